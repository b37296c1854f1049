package com.torvaren.ione.v2.web.util;

/**
 * Boolean 参数的默认值处理。
 */
public final class Booleans {

    /**
     * @return b 为 null 时为 true，否则为 b
     */
    public static boolean defaultTrue(Boolean b) {
        return b == null || b;
    }

    private Booleans() {
    }
}
