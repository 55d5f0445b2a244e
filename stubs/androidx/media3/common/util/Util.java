// Stand-in for a media3 type: media utility functions.
package androidx.media3.common.util;

import java.util.Locale;

public final class Util {
    /** String.format with Locale.US, so numbers never take a local form. */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * timestamp * multiplier / divisor, dividing first when one divides the other exactly so the
     * product cannot overflow, else in double.
     */
    public static long scaleLargeTimestamp(long timestamp, long multiplier, long divisor) {
        if (divisor >= multiplier && divisor % multiplier == 0) {
            return timestamp / (divisor / multiplier);
        }
        if (divisor < multiplier && multiplier % divisor == 0) {
            return timestamp * (multiplier / divisor);
        }
        return (long) (timestamp * ((double) multiplier / divisor));
    }
}
