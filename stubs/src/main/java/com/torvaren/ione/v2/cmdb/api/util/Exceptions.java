/*
 * Stand-in for the CMDB's exception helper.
 */
package com.torvaren.ione.v2.cmdb.api.util;

import com.torvaren.ione.v2.pojo.util.Strings2;

public final class Exceptions {
    private Exceptions() {
    }

    public static IllegalArgumentException illegalArgument(String template, Object... args) {
        return new IllegalArgumentException(Strings2.format(template, args));
    }
}
