/*
 * Holds one int constant; the private constructor blocks instantiation.
 */
package com.talvetix.util;

public class ViewUtils {
    public static final int initFlag = 0;

    private ViewUtils() {
        // does nothing.
    }
}
