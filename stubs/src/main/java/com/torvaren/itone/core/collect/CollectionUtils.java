/*
 * Stand-in for the platform's collection helpers.
 */
package com.torvaren.itone.core.collect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** A new, mutable list of the mapped elements. */
    public static <F, T> List<T> transformList(List<F> from, Function<? super F, ? extends T> fn) {
        List<T> result = new ArrayList<>(from.size());
        for (F item : from) {
            result.add(fn.apply(item));
        }
        return result;
    }

    /**
     * Keys only in incoming come first, in incoming order; then the keys of existing in their own
     * order, taking the incoming value where incoming has one.
     */
    public static <K, V> Map<K, V> updateExistInsertHead(Map<K, V> existing, Map<K, V> incoming) {
        Map<K, V> merged = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : incoming.entrySet()) {
            if (existing == null || !existing.containsKey(entry.getKey())) {
                merged.put(entry.getKey(), entry.getValue());
            }
        }
        if (existing != null) {
            for (Map.Entry<K, V> entry : existing.entrySet()) {
                K key = entry.getKey();
                merged.put(key, incoming.containsKey(key) ? incoming.get(key) : entry.getValue());
            }
        }
        return merged;
    }
}
