/*
 * Turns feed date text into a Date by trying a fixed list of SimpleDateFormat patterns in order
 * and taking the first one that consumes the whole trimmed text.
 */
package cloud.torviria.yusufkalo;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds give: RFC 822 (an RSS pubDate such as "Tue, 09 Jan 2024 08:00:00 GMT"
 * or "... +0100", with or without the weekday and the seconds) and ISO 8601
 * ("2024-01-09T08:00:00Z", with or without milliseconds, or a date alone).
 */
final class DateParser {

    /**
     * The ISO patterns use XXX, which reads Z as well as offsets such as +01:00.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date, or null when the text is null or in none of the forms. */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String pattern : PATTERNS) {
            ParsePosition position = new ParsePosition(0);
            // Each attempt builds a new formatter, since SimpleDateFormat is not thread-safe;
            // Locale.US keeps English day and month names readable whatever the device language.
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(text, position);
            // The whole text must match, so a date-only pattern does not take a prefix.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
