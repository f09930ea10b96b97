package com.solvelin.appsupport.helper;

/**
 * Object helper.
 */
public class OH {

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
