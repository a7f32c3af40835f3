/*
 * IntentService that handles each request on its worker thread: the named file is opened with
 * openFileInput, parsed into a fresh map with no delete callback, and the outcome becomes the last
 * part of the broadcast action.
 */
package com.obtano.akkisingh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache file from the app's private files into a new map, registers the map with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each
 * broadcast carries the extras of the request (FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obtano.akkisingh.extra.FILENAME");
        String result;
        try {
            InputStream in = openFileInput(filename);
            try {
                // A new map for every load; putCacheMap is reached only after readFrom returns, so
                // a read that throws registers nothing.
                AudioCacheMap cacheMap = new AudioCacheMap(null);
                cacheMap.readFrom(new BufferedInputStream(in));
                // Registered before LOADED goes out: the service takes the map from the registry.
                AudioCacheService.putCacheMap(filename, cacheMap);
            } finally {
                // Closed in finally, so the file is released even when readFrom throws.
                in.close();
            }
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // A file never saved is reported as FILE_NOT_FOUND rather than ERROR, and no map is
            // registered.
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent();
        broadcast.setAction("com.obtano.akkisingh.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        // Local broadcast: only receivers registered in this app's process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
