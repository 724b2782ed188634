/*
 * Turns byte counts, progress, percentages and seconds into display strings. The byte methods scan
 * BYTE_UNIT_VALUES from largest to smallest and stop at the first unit the value reaches at least
 * once. They take labels from the bytesizes resource when it has enough entries, and otherwise
 * fall back to BYTE_UNIT_LABELS. The caller supplies the format string, whose arguments must match
 * the order these methods pass.
 */
package com.mivorio.dev413647.app1067694;

import android.content.Context;
import android.content.res.Resources;

public final class TimeFormatter
{
    /**
     * Ordered largest first, with the same indexes as the labels; the L on the last factor makes
     * the TB product the long 1099511627776.
     */
    static final long[] BYTE_UNIT_VALUES = {1024 * 1024 * 1024 * 1024L, 1024 * 1024 * 1024L, 1024 * 1024L, 1024L, 1L };
    static final String[] BYTE_UNIT_LABELS = { "TB", "GB", "MB", "KB", "bytes" };

    public static int toIntExact(long value) {
        // A value outside the int range changes when cast back, for example 2147483648 becomes
        // -2147483648, so the comparison fails and the method throws.
        if ((int)value != value)
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        return (int)value;
    }

    public static String formatByteSize(final Context context, long bytes, final String formatString) {
        String outputText = "<unknown> bytes";
        String[] textUnits = BYTE_UNIT_LABELS;
        if (context != null) {
            Resources res = context.getResources();
            if (res != null) {
                try {
                    String[] testUnits = res.getStringArray(R.array.bytesizes);
                    // The resource array is used only if it has at least five entries, so every
                    // index the loop reaches exists.
                    if (testUnits != null && testUnits.length >= BYTE_UNIT_VALUES.length) {
                        textUnits = testUnits;
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // For 1536 bytes, TB, GB and MB give less than 1, and KB gives 1.5, which is chosen. Zero
        // or negative counts never reach 1.0 and keep "<unknown> bytes".
        for (int i = 0, n = BYTE_UNIT_VALUES.length; i < n; i++) {
            double unit = (double) bytes / BYTE_UNIT_VALUES[i];
            if (unit >= 1.0) {
                // The format receives a double and then a label, so "%.1f %s" gives "1.5 KB".
                outputText = String.format(formatString, unit, textUnits[i]);
                break;
            }
        }
        return outputText;
    }

    /**
     * Formats the byte count and the size of a file, as in "0.5 of 2.7MB".
     *
     * @param context The context to access resource identifiers.
     * @param current The count so far.
     * @param total The total size.
     * @param formatString The format string.
     * @return The formatted text.
     */
    public static String formatByteProgress(final Context context, final long current, final long total, final String formatString) {
        String outputText = "0 of <unknown> bytes";
        String[] textUnits = BYTE_UNIT_LABELS;
        if (context != null) {
            Resources res = context.getResources();
            if (res != null) {
                try {
                    String[] testUnits = res.getStringArray(R.array.bytesizes);
                    if (testUnits != null && testUnits.length >= BYTE_UNIT_VALUES.length) {
                        textUnits = testUnits;
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        for (int i = 0, n = BYTE_UNIT_VALUES.length; i < n; i++) {
            // The unit is chosen from total alone, and current is scaled by that same unit: total
            // 2831155 and current 524288 both use MB, giving 2.7 and 0.5. A total of zero keeps
            // the default text.
            double unit = (double)total / BYTE_UNIT_VALUES[i];
            if (unit >= 1.0) {
                outputText = String.format(formatString, (double)current / BYTE_UNIT_VALUES[i], unit, textUnits[i]);
                break;
            }
        }
        return outputText;
    }

    /**
     * Formats the count as a whole-number percentage of the total.
     *
     * @param current The count so far.
     * @param total The total size.
     * @return The formatted text.
     */
    public static String formatPercent(int current, int total) {
        // The division happens in double, so 1 of 3 gives 33.33, which prints as "33%".
        return String.format("%.0f%%", (double) current / total * 100.0);
    }

    public static String formatDuration(int duration) {
        String text;
        // 3725 seconds gives "1:02:05", 125 gives "2:05", and zero or negative gives "0:00".
        if (duration >= 3600) {
            text = String.format("%d:%02d:%02d", duration/3600, (duration%3600)/60, (duration%60));
        } else if (duration > 0) {
            text = String.format("%d:%02d", duration/60, (duration%60));
        } else {
            text = "0:00";
        }
        return text;
    }

    public static String formatDurationMillis(int duration) {
        // Integer division truncates, so 1999 ms becomes 1 second and "0:01".
        return formatDuration(duration / 1000);
    }
}
