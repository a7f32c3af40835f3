package com.obtano.akkisingh;

import android.widget.Toast;

final class Audio298244$19 implements Runnable {
    final Audio298244 this$0;
    
    Audio298244$19(Audio298244 owner) {
   	this$0 = owner;
    }
    
    /**
     * Closes the progress dialog and tells the user that track info could not be fetched.
     */
    @Override
    public final void run() {
   	this$0.removeDialog(3);
   	Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
