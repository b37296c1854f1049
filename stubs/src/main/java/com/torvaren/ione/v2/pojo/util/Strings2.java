/*
 * Stand-in for the CMDB's shared string helper: lenient %s formatting (null arguments allowed).
 */
package com.torvaren.ione.v2.pojo.util;

import com.google.common.base.Strings;

public final class Strings2 {
    private Strings2() {
    }

    public static String format(String template, Object... args) {
        return Strings.lenientFormat(template, args);
    }
}
