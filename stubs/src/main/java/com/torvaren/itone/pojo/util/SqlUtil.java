/*
 * Stand-in for the platform's SQL value helpers.
 */
package com.torvaren.itone.pojo.util;

public final class SqlUtil {
    private SqlUtil() {
    }

    /** A LIKE pattern matching the value anywhere, with \, % and _ escaped (backslash escape). */
    public static String likeVal(String value) {
        String escaped = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return "%" + escaped + "%";
    }
}
