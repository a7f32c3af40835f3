/*
 * Names each stage of loading, expanding and saving a playlist with its in-progress, done, failed
 * or cancelled outcome, plus UNKNOWN, STALE and NOT_FOUND.
 */
package com.obtano.akkisingh;

/**
 * What a playlist manager last did with its playlist. The name is stored in preferences, so the
 * constants keep their names.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
