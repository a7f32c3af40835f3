/*
 * Deletes the given paths on a background thread and hands one combined result to an optional
 * callback on the main thread.
 */
package com.obtano.akkisingh;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onDeleted(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // Every path is tried even after one fails. A file that does not exist also makes delete
        // return false, so it counts as a failure. With no paths the result stays true.
        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.callback != null) {
            this.callback.onDeleted(success);
        }
    }
}
