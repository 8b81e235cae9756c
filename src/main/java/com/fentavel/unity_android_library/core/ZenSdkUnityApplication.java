/*
 * MultiDex application class. attachBaseContext installs MultiDex once the base context is
 * attached. onCreate logs, calls DexBridge.appClassOnCreateBefore, and then reaches the superclass
 * onCreate through the static wrapper and the private super$onCreate helper, in that order.
 */
package com.fentavel.unity_android_library.core;

import android.content.Context;
import android.support.multidex.MultiDex;

import androidx.multidex.MultiDexApplication;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class ZenSdkUnityApplication extends MultiDexApplication {
    public static void safedk_ZenSdkUnityApplication_onCreate_9ffceedac121c252a25f0e2a2f8af94f(ZenSdkUnityApplication application) {
        application.super$onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/fentavel/unity_android_library/core/ZenSdkUnityApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_ZenSdkUnityApplication_onCreate_9ffceedac121c252a25f0e2a2f8af94f(this);
    }

    /**
     * Lets the static wrapper, which cannot use super itself, run MultiDexApplication.onCreate.
     */
    private void super$onCreate() {
        super.onCreate();
    }
}
