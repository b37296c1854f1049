/*
 * Stand-in for the platform's lazy log argument: renders the object as JSON only when printed,
 * falling back to String.valueOf when it can't be serialized.
 */
package com.torvaren.itone.core.util;

import com.alibaba.fastjson.JSON;

public final class ToJsonWrapper {
    private final Object target;

    private ToJsonWrapper(Object target) {
        this.target = target;
    }

    public static ToJsonWrapper wrap(Object target) {
        return new ToJsonWrapper(target);
    }

    @Override
    public String toString() {
        try {
            return JSON.toJSONString(target);
        } catch (Throwable t) {
            return String.valueOf(target);
        }
    }
}
