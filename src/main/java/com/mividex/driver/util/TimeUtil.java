/*
 * Gives a millisecond tick for timing intervals, taken from System.nanoTime.
 */
package com.mividex.driver.util;

public class TimeUtil {

    /**
     * Milliseconds from a monotonic clock; only differences between two calls mean anything.
     */
    public static long GetTickCount() {
        return System.nanoTime() / 1000000;
    }
}
