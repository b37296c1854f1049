/*
 * Stand-in for the CMDB's UUID helper.
 */
package com.torvaren.ione.v2.cmdb.api.util;

import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

public final class UUIDUtils {
    private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

    private UUIDUtils() {
    }

    /**
     * Throws IllegalArgumentException unless value is a UUID; what names the value or the message.
     */
    public static void check(String value, String what) {
        Preconditions.checkArgument(value != null && UUID.matcher(value).matches(), "%s: %s", what, value);
    }
}
