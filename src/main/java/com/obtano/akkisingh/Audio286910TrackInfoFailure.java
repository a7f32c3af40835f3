/*
 * A Runnable that closes dialog 3 and shows a long toast after a failed lookup; no track info
 * state changes.
 */
package com.obtano.akkisingh;

import android.widget.Toast;

final class Audio286910TrackInfoFailure implements Runnable {
  final Audio286910 owner;

  Audio286910TrackInfoFailure(Audio286910 audio) {
    this.owner = audio;
  }

  @Override
public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
