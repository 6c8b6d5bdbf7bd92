package com.fenreto.opa.remote;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the push trigger times ("yyyy-MM-dd HH:mm:ss", or without seconds, or a date alone). */
final class DateParser {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private DateParser() {
    }

    /** An unreadable time gives the epoch, so a window with it is already over. */
    static Date parse(String text) {
        if (text != null) {
            for (String pattern : PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                try {
                    return format.parse(text.trim());
                } catch (ParseException ignored) {
                    // next pattern
                }
            }
        }
        return new Date(0);
    }
}
