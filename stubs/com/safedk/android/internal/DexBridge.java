package com.safedk.android.internal;

import android.app.Application;

/**
 * Stand-in for SafeDK's DexBridge (SafeDK is an ad-monitoring SDK that no registry here serves):
 * the hook that runs before the application's onCreate does nothing.
 */
public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
    }
}
