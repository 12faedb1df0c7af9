/*
 * Tests MainActivity by replaying the same steps as Launch and reading the results through
 * Robolectric shadows. The results are the last URL loaded into the WebView (the game page or a
 * javascript: reply), the login button's visibility, the shown dialog, and the lines the SDK stub
 * logs under its tag. Each test starts from a fresh resumed activity built in launch(). Every step
 * drains the main looper, so answers the stub posts have run before the next assertion.
 */
package com.taltetia.x5webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.huosdk.huounion.sdk.HuoUnionHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so lifecycleCallbacksReachTheSdk can pause, stop, restart and send a new intent to the
     * same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private View loginBtn;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.mX5WebView);
        loginBtn = activity.findViewById(R.id.loginBtn);
    }

    private void steps(String... steps) throws Exception {
        for (String step : steps) {
            Launch.step(activity, step);
        }
    }

    private String page() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Strips "javascript:javaCallMeLoginBack(" and the closing ")" from the last URL, leaving the
     * JSON argument. If the last URL is some other call, it is left whole and JSONObject throws,
     * so call this right after a login answer.
     */
    private JSONObject loginBack() throws Exception {
        return new JSONObject(page().replaceAll("^javascript:javaCallMeLoginBack\\((.*)\\)$", "$1"));
    }

    /**
     * Joins every message under the helper's tag, one per line. This includes the application
     * lifecycle lines, which HuoUnionSDK logs under the same tag.
     */
    private static String sdkLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(HuoUnionHelper.TAG)) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    private static String dialogMessage() {
        AlertDialog dialog = Launch.shownDialog();
        return dialog != null ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void appStartsFullScreenWithGamePageAndBridge() {
        // Robolectric builds the application named in the manifest. The first two SDK lines show
        // that attachBaseContext came before onCreate.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        assertTrue(sdkLog().startsWith("onAppAttachBaseContext " + GameApplication.class.getName()
                + "\nonAppCreate "));
        assertEquals(activity.GAME_URL, page());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The bridge the page calls as "android" is the activity object itself.
        assertSame(activity, shadowOf(web).getJavascriptInterface("android"));
        assertEquals(View.INVISIBLE, loginBtn.getVisibility());
        assertNull(activity.getActionBar());
        // A non-zero masked value means the fullscreen flag is set on the decor view.
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void loadErrorShowsOneRetryDialogWhoseOkReloadsTheGame() throws Exception {
        // A subresource error after SdkInit leaves the login button visible and opens no dialog.
        steps("SdkInit", "error https://game.example/play/missing.png");
        assertEquals(View.VISIBLE, loginBtn.getVisibility());
        assertNull(dialogMessage());
        // A page error opens the retry dialog and back closes it, so the next check finds nothing
        // showing.
        steps("error", "back");
        assertNull(dialogMessage());
        steps("error");
        assertEquals(View.INVISIBLE, loginBtn.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络错误加载失败，重新加载", dialogMessage());
        // A further page error while the dialog is up must not build a second one; the latest
        // dialog is still the same object.
        steps("error");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // Loads another URL first, so finding GAME_URL afterwards proves the OK button reloaded it
        // rather than leaving the old URL.
        web.loadUrl("about:blank");
        steps("ok");
        assertEquals(activity.GAME_URL, page());
        assertNull(dialogMessage());
    }

    @Test
    public void httpErrorHidesLoginOnlyBeforePageFinished() throws Exception {
        steps("SdkInit", "httpError https://game.example/play/missing.js");
        assertEquals(View.VISIBLE, loginBtn.getVisibility());
        // A main-frame HTTP error hides the login button but, unlike a load error, builds no
        // dialog at all.
        steps("httpError");
        assertEquals(View.INVISIBLE, loginBtn.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Once the page has finished loading, the same HTTP error leaves the login button visible.
        steps("SdkInit", "finished", "httpError");
        assertEquals(View.VISIBLE, loginBtn.getVisibility());
    }

    @Test
    public void sslErrorCancelsTheLoad() throws Exception {
        // The first line under the tag "Launch" comes from the faked handler, so it shows that the
        // client called cancel().
        steps("sslError");
        assertEquals("SSL error: load cancelled", ShadowLog.getLogsForTag("Launch").get(0).msg);
    }

    @Test
    public void pageCallsAreDroppedUntilFinishedThenEchoedEscaped() throws Exception {
        // Before "finished", a page call gets no reply; the last URL stays GAME_URL.
        steps("jsCallAndroidArgs {\"pp1\":\"x\"}");
        assertEquals(activity.GAME_URL, page());
        // The argument is echoed as a JavaScript string literal: {"pp1":"x"} becomes
        // "{\"pp1\":\"x\"}", with each quote escaped by a backslash.
        steps("finished", "jsCallAndroidArgs {\"pp1\":\"x\"}");
        assertEquals("javascript:javacalljs(\"{\\\"pp1\\\":\\\"x\\\"}\")", page());
        steps("jsCallAndroidArgs 100% \"bad");
        assertEquals("javascript:javacalljs(\"100\\u0025 \\\"bad\")", page());
    }

    @Test
    public void notchProbesReportFalseUntilOppoFeatureIsPresent() throws Exception {
        steps("finished", "checkNotch");
        assertEquals("javascript:notchCallback(\"false\")", page());
        // Turns on the system feature this probe looks for, which flips the answer from "false" to
        // "true".
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        steps("checkNotch");
        assertEquals("javascript:notchCallback(\"true\")", page());
    }

    @Test
    public void initShowsLoginWhichSignsInAndLogoutLetsThePlayerSignInAgain() throws Exception {
        // The stub's init line reports debug=true and an id beginning "huo-". Its answer has run
        // by now, and the login button is visible.
        steps("finished", "SdkInit");
        assertTrue(sdkLog().contains("init debug=true id=huo-"));
        assertEquals(View.VISIBLE, loginBtn.getVisibility());

        loginBtn.performClick();
        // Runs two tasks one at a time, because idle() would overwrite the last URL. This is how
        // the intermediate javaCallMeSdkInited("1") call can be seen before the login reply.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.runOneTask();
        looper.runOneTask();
        assertEquals("javascript:javaCallMeSdkInited(\"1\")", page());
        looper.idle();
        JSONObject first = loginBack();
        assertTrue(sdkLog().contains("showFloatButton"));
        assertEquals(View.INVISIBLE, loginBtn.getVisibility());

        // Logout makes the login button visible again.
        steps("logout");
        assertEquals(View.VISIBLE, loginBtn.getVisibility());
        steps("login");
        JSONObject second = loginBack();
        // The stub makes its member id once and a new token per login, so a second sign-in keeps
        // the uid but gets a fresh token.
        assertEquals(first.getString("uid"), second.getString("uid"));
        assertNotEquals(first.getString("token"), second.getString("token"));
    }

    @Test
    public void payReportSendsTheOrderInYuanAndIsAnsweredUnpaid() throws Exception {
        // A price that is not a number gets no pay call, so the stub logs no "pay " line.
        steps("finished", "SdkInit", "payReport {\"order\":\"A1\",\"price\":\"free\",\"goodId\":\"g1\",\"goodsName\":\"Gems\"}");
        assertFalse(sdkLog().contains("pay "));
        // The price is divided by 100, so 648 becomes productPrice=6.48. The order id fills both
        // cpOrderId and ext, and the goods name fills both name and description. The stub's answer
        // is always unpaid.
        steps("payReport {\"order\":\"A1\",\"price\":648,\"goodId\":\"g1\",\"goodsName\":\"Gems\"}");
        assertTrue(sdkLog().contains("pay Order{isStandard=1, currency=CNY, cpOrderId=A1, productPrice=6.48,"
                + " productId=g1, productCnt=1, productName=Gems, productDesc=Gems, ext=A1} -> unpaid"));
    }

    @Test
    public void roleReportNeedsEveryKey() throws Exception {
        // A report missing server_name, role_id, role_name, role_level or vip reaches no
        // submitRoleEvent.
        steps("finished", "SdkInit", "callRoleReport {\"event\":\"levelup\",\"server_id\":\"s1\"}");
        assertFalse(sdkLog().contains("submitRoleEvent"));
        steps("callRoleReport {\"event\":\"levelup\",\"server_id\":\"s1\",\"server_name\":\"S1\",\"role_id\":\"r1\","
                + "\"role_name\":\"Ann\",\"role_level\":3,\"vip\":1}");
        assertTrue(sdkLog().contains("submitRoleEvent HuoUnionUserInfo{event=levelup, serverId=s1, serverName=S1,"
                + " roleId=r1, roleName=Ann, roleLevel=3, roleVip=1}"));
    }

    @Test
    public void backAndPageExitAskFirstAndConfirmEndsTheActivity() throws Exception {
        // Back opens the stub's exit dialog, "Leave the game?"; cancel closes it without finishing
        // the activity.
        steps("finished", "SdkInit", "back");
        assertEquals("Leave the game?", dialogMessage());
        steps("cancel");
        assertNull(dialogMessage());
        assertFalse(activity.isFinishing());
        // The page's JSCallExit opens the same dialog.
        steps("JSCallExit");
        assertEquals("Leave the game?", dialogMessage());
        // OK makes the stub post onExitGameResult(1), which the step's idle runs, and the activity
        // ends up finishing.
        steps("ok");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleCallbacksReachTheSdk() {
        // Request code 7 with RESULT_OK, which is -1, is expected as "onActivityResult 7 -1".
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);
        controller.pause().stop().restart();
        controller.newIntent(new Intent("next"));
        RuntimeEnvironment.getApplication().onConfigurationChanged(new Configuration());
        RuntimeEnvironment.getApplication().onTerminate();
        String log = sdkLog();
        for (String call : new String[] {"onActivityResult 7 -1", "onRestart", "onNewIntent Intent { act=next }",
                "onConfigurationChanged", "onAppTerminate"}) {
            // Each check uses the expected line as its message, so a failure names the call that
            // never reached the SDK.
            assertTrue(call, log.contains(call));
        }
    }
}
