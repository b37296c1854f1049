/*
 * Stand-in for the CMDB's deep copy through a fastjson round-trip (keeps the runtime class).
 */
package com.torvaren.ione.v2.cmdb.api.util;

import com.alibaba.fastjson.JSON;

public class JsonCopier<T> {
    private final T source;

    public JsonCopier(T source) {
        this.source = source;
    }

    @SuppressWarnings("unchecked")
    public T copy() {
        return source == null ? null : (T) JSON.parseObject(JSON.toJSONString(source), source.getClass());
    }
}
