/*
 * Plain holder for three tag strings, each null until set.
 */
package com.obtano.akkisingh;

/**
 * The tags read from a track's file.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
