/*
 * Each request is handled on the IntentService worker thread: the map is taken from the service
 * registry or built from the file, the KEY entry is set to downloaded at PATH, and the whole map
 * is written back over the file. A registered map is changed in place, so anyone holding it sees
 * the update, and setStatus notifies that map's listener.
 */
package com.obtano.akkisingh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download finished for a cache file other than the current one: KEY is marked
 * downloaded at PATH in the file AUDIO_CACHE_FILENAME, which is then written. The map registered
 * under that name is used when there is one, otherwise the file is read. SAVED or ERROR is
 * broadcast with the extras of the request.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so each start enters the foreground at once, on the
     * channel AudioCacheService creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_updating_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        // The base class queues the intent for onHandleIntent; skipping this call would drop the
        // request.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obtano.akkisingh.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obtano.akkisingh.extra.KEY");
        String path = intent.getStringExtra("com.obtano.akkisingh.extra.PATH");
        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A map read here has no delete callback and is never registered, so it lives only
                // for this request.
                cacheMap = new AudioCacheMap(null);
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        cacheMap.readFrom(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // a cache file never saved starts empty
                }
            }
            // Each setter creates the KEY entry when the map has none and takes the lock on its
            // own, so another thread may see the path before the downloaded flag; setStatus comes
            // last, so its listener fires once path and flag are set.
            cacheMap.setFilePath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            // The file is rewritten even when the map came from the registry, and MODE_PRIVATE
            // replaces its content.
            OutputStream out = new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE));
            try {
                cacheMap.writeTo(out);
            } finally {
                out.close();
            }
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent();
        broadcast.setAction("com.obtano.akkisingh.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras returns AUDIO_CACHE_FILENAME, KEY and PATH along with the result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
