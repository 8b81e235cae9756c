package com.fentavel.unity_android_library.core;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;

/**
 * Base activity that forwards activity results to its own Facebook callback manager.
 */
public class ZenSdkUnityActivity extends AppCompatActivity {
    private CallbackManager m_callbackManager = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, so onActivityResult relies on onCreate having already run.
        m_callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("ZSA.onActivityResult", "requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Passes the result on so that Facebook flows started with this manager can complete; any
        // other callback manager does not receive it.
        m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
