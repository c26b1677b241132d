/*
 * Keeps the application context in a static field for code that is not handed one.
 */
package com.mividex.transmit.util;

import android.content.Context;

/**
 * The application context, kept for the parts of the library that are not handed one.
 */
public class LibUtil {

    private static Context sApplicationContext;

    public static void setApplicationContext(Context context) {
        // Stores the application context rather than the one passed, so an activity given here is
        // not the one held; the field stays null until this first runs.
        sApplicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }
}
