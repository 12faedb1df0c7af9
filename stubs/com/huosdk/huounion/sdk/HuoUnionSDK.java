/*
 * Each lifecycle method only logs the step and keeps no state.
 */
package com.huosdk.huounion.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

/** Stand-in for the game-channel SDK: takes the application's lifecycle and logs each step. */
public class HuoUnionSDK {
    private static final HuoUnionSDK INSTANCE = new HuoUnionSDK();

    public static HuoUnionSDK getInstance() {
        return INSTANCE;
    }

    public void onAppAttachBaseContext(Application application, Context base) {
        Log.i(HuoUnionHelper.TAG, "onAppAttachBaseContext " + application.getClass().getName());
    }

    public void onAppCreate(Application application) {
        Log.i(HuoUnionHelper.TAG, "onAppCreate " + application.getClass().getName());
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(HuoUnionHelper.TAG, "onConfigurationChanged " + newConfig);
    }

    public void onAppTerminate() {
        Log.i(HuoUnionHelper.TAG, "onAppTerminate");
    }
}
