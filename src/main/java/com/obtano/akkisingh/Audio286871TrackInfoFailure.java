/*
 * A Runnable for a failed lookup. It closes the DIALOG_GET_TRACK_INFO dialog and shows a long
 * toast, leaving metadataTask, trackInfoItem and the track info fields untouched.
 */
package com.obtano.akkisingh;

import android.widget.Toast;

final class Audio286871TrackInfoFailure implements Runnable {
    final Audio286871 outer;

    Audio286871TrackInfoFailure(Audio286871 audio286871) {
        this.outer = audio286871;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio286871.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
