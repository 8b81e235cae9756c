package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for SafeDK's Logger (SafeDK is an ad-monitoring SDK that no registry here serves):
 * writes the line to android.util.Log.
 */
public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
