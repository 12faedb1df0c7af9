package com.huosdk.huounion.sdk;

import android.app.Application;

/** Stand-in for the game-channel SDK: the application class the game's application extends. */
public class HuoUnionApplication extends Application {
}
