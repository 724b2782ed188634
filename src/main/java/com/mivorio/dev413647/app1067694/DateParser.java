package com.mivorio.dev413647.app1067694;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of feed items, given in RFC 822 form as RSS writes them, for example
 * "Tue, 02 Jan 2024 08:00:00 +0000" or "... GMT".
 */
public final class DateParser {

    static final String RFC_822_PATTERN = "EEE, dd MMM yyyy HH:mm:ss Z";

    private DateParser() {
    }

    /**
     * Returns null when the text is null or not such a date.
     */
    public static Date parse(final String text) {
        if (text == null) {
            return null;
        }
        final SimpleDateFormat format = new SimpleDateFormat(RFC_822_PATTERN, Locale.US);
        return format.parse(text.trim(), new ParsePosition(0));
    }
}
