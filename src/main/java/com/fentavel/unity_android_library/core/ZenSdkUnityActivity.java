package com.fentavel.unity_android_library.core;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;

/**
 * Base activity that forwards activity results to its own Facebook callback manager, and
 * permission results to Utils.
 */
public class ZenSdkUnityActivity extends AppCompatActivity {
    CallbackManager m_callbackManager = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, so onActivityResult relies on onCreate having already run.
        m_callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Utils.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("ZSA.onActivityResult", "requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Passes the result on so that Facebook flows registered with this manager, Utils'
        // Messenger share among them, can complete.
        m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
