package com.fentavel.unity_android_library.core;

/**
 * Resource ids held as static fields that any caller can set.
 */
public class AppConfig {
    /*
     * The app icon resource id.
     * */
    public static int appIconRes;

    /*
     * The notification icon resource id.
     * */
    public static int notifyIconRes;
}
