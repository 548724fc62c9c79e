package com.fenvanix.washingtonusa;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's playback preferences.
 */
final class PodcastPreferences
{
    /** Preference key holding a PlaybackMode name. */
    static final String PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences()
    {
    }

    /** The stored playback mode; STREAM when none, or an unknown one, is stored. */
    static PlaybackMode getPlaybackMode(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYBACK_MODE, null);
        for (PlaybackMode mode : PlaybackMode.values())
            if (mode.name().equals(name))
                return mode;
        return PlaybackMode.STREAM;
    }
}
