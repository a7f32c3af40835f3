/*
 * Runnable for an Audio298244 owner that ends a failed track info fetch; unlike the success paths
 * it leaves pendingTask, pendingItem and the trackInfo fields as they are.
 */
package com.obtano.akkisingh;

import android.widget.Toast;

final class Audio298244TrackInfoFailure implements Runnable {
    final Audio298244 audio;
    
    Audio298244TrackInfoFailure(Audio298244 owner) {
   	audio = owner;
    }
    
    /**
     * Closes the progress dialog and tells the user that track info could not be fetched.
     */
    @Override
    public final void run() {
   	audio.removeDialog(Audio298244.PROGRESS_TRACK_INFO);
   	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
