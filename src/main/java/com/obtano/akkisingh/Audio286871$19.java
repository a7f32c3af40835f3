package com.obtano.akkisingh;

import android.widget.Toast;

final class Audio286871$19 implements Runnable {
    final Audio286871 outer;

    Audio286871$19(Audio286871 audio286871) {
        this.outer = audio286871;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
