package com.garvevik.caralarm;

import java.util.Locale;

public final class TimeUtils
{
    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on. A negative time reads as 0:00.
     */
    public static String formatTime(int milliseconds)
    {
        int seconds = Math.max(0, milliseconds) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        return hours > 0
            ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
            : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
