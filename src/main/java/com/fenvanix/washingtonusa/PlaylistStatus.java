package com.fenvanix.washingtonusa;

/**
 * Status of a station's playlist manager (load, expand, save), stored by name in its
 * SharedPreferences and sent in its broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
