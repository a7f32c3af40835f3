/*
 * For each request the saver looks up the map registered under FILENAME and writes it through a
 * buffered private file with writeTo; onStartCommand enters the foreground before the base class
 * queues the intent for onHandleIntent on the worker thread.
 */
package com.obtano.akkisingh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * private files, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so each start enters the foreground at once, on the
     * channel AudioCacheService creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        // The base IntentService.onStartCommand queues the intent; without this call
        // onHandleIntent would never run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obtano.akkisingh.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so both a map that is not registered and a failed write end as
        // ERROR.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                // MODE_PRIVATE replaces the file's content rather than appending to it.
                OutputStream out = new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE));
                try {
                    cacheMap.writeTo(out);
                } finally {
                    // Closing the buffered stream flushes it and closes the file stream, also when
                    // writeTo has thrown.
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent();
        broadcast.setAction("com.obtano.akkisingh.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, not the whole request as the loader does.
        broadcast.putExtra("com.obtano.akkisingh.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
