/*
 * Reads the podcast player mode, which is stored under PLAYER_MODE as the name of a PlayerMode
 * constant.
 */
package com.obtano.akkisingh;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default preferences.
 */
final class PodcastPreferences {
    static final String PLAYER_MODE = "podcast_player_mode";

    private PodcastPreferences() {
    }

    static PlayerMode getPlayerMode(Context context) {
        // Falls back to STREAM when the preference is unset; a stored string that names no
        // constant makes valueOf throw.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
