package com.talvetix.util;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {
    /**
     * Always 0; the class has no instances.
     */
    public static final int initFlag;
    static {
        initFlag = 0;
        new AtomicInteger(1);
    }

    private ViewUtils() {
        // does nothing.
    }
}
