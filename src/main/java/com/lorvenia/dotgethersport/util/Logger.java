package com.lorvenia.dotgethersport.util;

import android.util.Log;

/**
 * Writes debug messages to the log.
 */
public class Logger {

    private static final String TAG = "dotgethersport";

    public static void log(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
