package com.valneria.gpm.gem.base.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps sized for an expected number of entries, so they don't grow while filled.
 */
public class CollectionCompat {
    public static <K, V> HashMap<K, V> newHashMap(int expectedSize) {
        return new HashMap<K, V>(Math.max(4, (int) (expectedSize / 0.75f) + 1));
    }

    public static <K, V> Map<K, V> newMap(int expectedSize) {
        return newHashMap(expectedSize);
    }
}
