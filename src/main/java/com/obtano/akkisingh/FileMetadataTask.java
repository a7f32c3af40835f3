/*
 * Reads the tags of a bundled asset track on a background thread and passes the TrackInfo to the
 * listener on the main thread, or null when the file can't be read.
 */
package com.obtano.akkisingh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
class FileMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to the asset's own bytes, since the
            // descriptor can cover the whole package file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return StreamMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A failure to open or parse the source surfaces as a runtime exception and becomes a
            // null result instead of ending the task.
            return null;
        } finally {
            try {
                retriever.release();
                // Only the first descriptor is used, and it is closed here whether or not reading
                // succeeded.
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
