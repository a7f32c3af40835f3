/*
 * A Runnable for a failed track info lookup on the activity. It closes dialog 3 and tells the user
 * with a long toast.
 */
package com.obtano.akkisingh;

import android.widget.Toast;

final class Audio286807TrackInfoFailure implements Runnable {
    final Audio286807 audio;

    Audio286807TrackInfoFailure(Audio286807 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Removes dialog 3 and shows a long toast. No track info fields change.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
