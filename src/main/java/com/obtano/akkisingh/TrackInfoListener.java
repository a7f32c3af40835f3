/*
 * Single-method callback, so a lambda can stand in for it.
 */
package com.obtano.akkisingh;

/**
 * Gets a track's tags once they are read; null when they could not be.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
