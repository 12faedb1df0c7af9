/*
 * Logs each call and, once init has stored a callback, posts the matching answer to the main
 * thread; calls before init are only logged, and login keeps one member id for the object's life.
 */
package com.huosdk.huounion.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huosdk.huounion.sdk.domain.pojo.UserToken;
import com.huosdk.huounion.sdk.pay.Order;
import com.huosdk.huounion.sdk.plugin.IHuoUnionSDKCallback;
import com.huosdk.huounion.sdk.user.HuoUnionUserInfo;

import java.util.UUID;

/**
 * Stand-in for the game-channel SDK (sign-in and billing are not rebuilt): logs what it gets and
 * answers each call through the game's callback on the main thread. Pay always answers unpaid.
 */
public class HuoUnionHelper {
    public static final String TAG = "HuoUnionSDK";
    private static final HuoUnionHelper INSTANCE = new HuoUnionHelper();

    private Activity activity;
    private IHuoUnionSDKCallback callback;
    private String memberId;

    public static HuoUnionHelper getInstance() {
        return INSTANCE;
    }

    private void answer(String what, Runnable call) {
        if (callback == null) {
            Log.i(TAG, what + " before init: no answer");
            return;
        }
        Log.i(TAG, what);
        new Handler(Looper.getMainLooper()).post(call);
    }

    public void init(Activity activity, final IHuoUnionSDKCallback callback, boolean debug) {
        this.activity = activity;
        this.callback = callback;
        final String id = "huo-" + UUID.randomUUID();
        answer("init debug=" + debug + " id=" + id, () -> callback.onInitResult(1, id));
    }

    public void login() {
        if (memberId == null) {
            memberId = "mem-" + UUID.randomUUID();
        }
        final UserToken token = new UserToken();
        token.cp_mem_id = memberId;
        token.cp_user_token = UUID.randomUUID().toString();
        answer("login " + token.cp_mem_id, () -> callback.onLoginSuccess(token));
    }

    public void logout() {
        answer("logout", () -> callback.onLogoutFinished(1));
    }

    public void pay(Order order) {
        // Pay always answers onPayFail(-1, "unpaid"); nothing here calls onPaySuccess.
        answer("pay " + order + " -> unpaid", () -> callback.onPayFail(-1, "unpaid"));
    }

    public void submitRoleEvent(HuoUnionUserInfo info) {
        answer("submitRoleEvent " + info, () -> callback.submitRoleEventResult(1, "reported"));
    }

    public void exitGame() {
        answer("exitGame", () -> callback.onExitGameResult(-1));
    }

    public void showDefaultExitUI() {
        Log.i(TAG, "showDefaultExitUI");
        new AlertDialog.Builder(activity)
                .setMessage("Leave the game?")
                .setPositiveButton("Exit", (dialog, which) ->
                        answer("exit confirmed", () -> callback.onExitGameResult(1)))
                .setNegativeButton("Stay", null)
                .show();
    }

    public void killGame(Activity activity) {
        Log.i(TAG, "killGame");
        activity.finish();
    }

    public void showFloatButton() {
        Log.i(TAG, "showFloatButton");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onRestart() {
        Log.i(TAG, "onRestart");
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }
}
