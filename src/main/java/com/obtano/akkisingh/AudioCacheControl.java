/*
 * Contract between the screens and the cache service for downloads kept per track. Apart from
 * setFile and mergeAndDeleteFile, which take a cache file name, every method is keyed by the
 * track's URI, and StatusListener carries status changes back to the caller that registered it.
 */
package com.obtano.akkisingh;

import android.app.PendingIntent;

/**
 * What the screens use of a bound AudioCacheService. Every track is keyed by its URI.
 */
public interface AudioCacheControl {

    /**
     * Told of every status change of a track in the current cache map.
     */
    interface StatusListener {
        void onStatusChanged(String fromURI, CacheItem.CacheItemStatus status);
    }

    boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromURI);

    void cancelDownload(String fromURI);

    boolean deleteCachedFile(String fromURI);

    void setProgress(String fromURI, int progress);

    boolean isTracked(String fromURI);

    CacheItem getItem(String fromURI);

    void setDownloaded(String fromURI, boolean downloaded);

    void setStatus(String fromURI, CacheItem.CacheItemStatus status);

    String getFilePath(String fromURI);

    void setFile(String filename);

    void mergeAndDeleteFile(String filename);
}
