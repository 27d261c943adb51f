package net.mivorio.dev710560.app831901;

import java.util.Locale;

/**
 * Turns a play position in milliseconds into "m:ss" text.
 */
public final class TimeFormatter {
    public static String format(long millis) {
        // A negative position shows as 0:00, and minutes are not capped, e.g. 3,725,000 ms gives
        // "62:05".
        long seconds = Math.max(0L, millis) / 1000L;
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
