/*
 * Emptiness checks for strings and maps that also accept null.
 */
package com.fenvitix.foundation;

import java.util.Map;

public class EmptyUtils {
    /** null and "" are empty. */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * A null map counts as empty, as does one with no entries.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNonEmpty(String str) {
        return !isEmpty(str);
    }
}
