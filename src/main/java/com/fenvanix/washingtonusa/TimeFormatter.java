package com.fenvanix.washingtonusa;

import java.util.Locale;

/**
 * Formats a playback position for the time display: m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** 0 gives "0:00", 65000 gives "1:05", 3725000 gives "1:02:05"; a negative position gives "0:00". */
    static String format(long milliseconds)
    {
        long seconds = Math.max(0L, milliseconds) / 1000L;
        long hours = seconds / 3600L;
        long minutes = seconds / 60L % 60L;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60L);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60L);
    }
}
