package com.obtano.akkisingh;

import android.widget.Toast;

final class Audio286910$19 implements Runnable {
  final Audio286910 owner;

  Audio286910$19(Audio286910 audio) {
    this.owner = audio;
  }

  @Override
public final void run() {
    this.owner.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
