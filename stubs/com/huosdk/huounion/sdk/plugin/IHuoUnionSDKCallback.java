package com.huosdk.huounion.sdk.plugin;

import com.huosdk.huounion.sdk.domain.pojo.UserToken;

/** Stand-in for the game-channel SDK: the answers the SDK gives the game. */
public interface IHuoUnionSDKCallback {
    void onInitResult(int code, String huoNiuId);

    void onLoginSuccess(UserToken userToken);

    void onLoginFail(int code, String msg);

    void onLogoutFinished(int code);

    void onPaySuccess();

    void onPayFail(int code, String msg);

    void onExitGameResult(int code);

    void submitRoleEventResult(int code, String msg);
}
