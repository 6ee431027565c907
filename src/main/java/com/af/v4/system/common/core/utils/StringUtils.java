/*
 * Static string helper that cannot be instantiated.
 */
package com.af.v4.system.common.core.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        // Only null and "" count as empty; whitespace such as " " does not.
        return str == null || str.isEmpty();
    }
}
