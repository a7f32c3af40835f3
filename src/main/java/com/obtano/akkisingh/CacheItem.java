/*
 * Holds one track's cache record: whether its file is kept, the file's path, its status and a
 * saved playback position. empty() gives a blank record for lookups that fail.
 */
package com.obtano.akkisingh;

/**
 * State of one track in an audio cache map, keyed by the track's URI.
 */
public class CacheItem {

    /**
     * Download and playback states of a track. The names are broadcast and saved as they are.
     */
    public enum CacheItemStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /** True while the downloaded file is kept for this track. */
    public boolean downloaded;
    /** Full path of the downloaded file, or "" when none was chosen yet. */
    public String fileName = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    /** Playback position kept for the track. */
    public int progress;

    /**
     * An item with no file and status NONE, for lookups that find nothing.
     */
    public static CacheItem empty() {
        // Each call makes a new instance, so a caller may fill in the returned item without
        // changing any other.
        return new CacheItem();
    }
}
