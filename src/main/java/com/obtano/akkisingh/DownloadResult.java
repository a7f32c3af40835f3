/*
 * Carries the fields parsed from a stream status page. Fields that were not filled in stay at
 * zero.
 */
package com.obtano.akkisingh;

/**
 * What a live stream's server says of itself on its status page: whether the stream is on, its
 * listeners, its bitrate and the song being played.
 */
class DownloadResult {
    /**
     * empty() always hands out this one shared instance, so callers can test for it by identity.
     * Writing to its fields would change every later empty result.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    /** Non-zero while the stream is on the air. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String streamTitle = "";

    /**
     * The one result that stands for "nothing was learned".
     */
    static DownloadResult empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
