/*
 * Static helper class whose equality test treats two nulls as equal.
 */
package com.music.gurisongs;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null-safe equality. */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
