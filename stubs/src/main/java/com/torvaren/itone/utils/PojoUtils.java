/*
 * Stand-in for the platform's bean conversion: a fastjson round trip into exactly the target class.
 */
package com.torvaren.itone.utils;

import com.alibaba.fastjson.JSON;

public final class PojoUtils {
    private PojoUtils() {
    }

    public static <T> T convert(Object source, Class<T> targetType) {
        return JSON.parseObject(JSON.toJSONString(source), targetType);
    }
}
