/*
 * Reads the stored player type from the app's default shared preferences.
 */
package com.mivorio.dev241078.app226431;

import android.content.Context;
import android.preference.PreferenceManager;

import unnamed.PlayerType;

/**
 * The app's stored playback settings.
 */
public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * How the screens play their items: the stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A missing key falls back to STREAM's name, but a stored name that is not a PlayerType
        // constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
