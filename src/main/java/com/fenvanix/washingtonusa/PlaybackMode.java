package com.fenvanix.washingtonusa;

/**
 * How the station screens play their items; PodcastPreferences reads it from the settings.
 */
public enum PlaybackMode {
    STREAM
}
