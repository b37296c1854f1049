/*
 * Stand-in for the platform's value conversions: dates from request strings.
 */
package com.torvaren.itone.pojo.util;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class JavaTypes {
    private static final DateTimeFormatter[] FORMATS = {
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormat.forPattern("yyyy-MM-dd")
    };

    private JavaTypes() {
    }

    /** Epoch milliseconds or yyyy-MM-dd[ HH:mm[:ss]] (local time); null for null or blank. */
    public static Date getDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String text = value.trim();
        if (text.matches("-?\\d+")) {
            return new Date(Long.parseLong(text));
        }
        for (DateTimeFormatter format : FORMATS) {
            try {
                return format.parseDateTime(text).toDate();
            } catch (IllegalArgumentException e) {
                // try the next form
            }
        }
        throw new IllegalArgumentException("not a date: " + value);
    }
}
