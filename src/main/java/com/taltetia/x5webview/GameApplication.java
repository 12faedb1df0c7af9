/*
 * Forwards the application's lifecycle events to the HuoUnion SDK singleton. Each override calls
 * the superclass first and then the matching SDK hook, so the SDK sees the base context,
 * configuration changes, creation and termination with the application already set up.
 */
package com.taltetia.x5webview;

import android.content.Context;
import android.content.res.Configuration;

import com.huosdk.huounion.sdk.HuoUnionApplication;
import com.huosdk.huounion.sdk.HuoUnionSDK;

public class GameApplication extends HuoUnionApplication {

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        HuoUnionSDK.getInstance().onAppAttachBaseContext(this,base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HuoUnionSDK.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HuoUnionSDK.getInstance().onAppCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        HuoUnionSDK.getInstance().onAppTerminate();
    }
}
