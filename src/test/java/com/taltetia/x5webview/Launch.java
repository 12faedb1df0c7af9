/*
 * Runs the app under Robolectric as a scripted session. It prints the logs captured so far,
 * streams later ones to stdout, and builds a resumed MainActivity. It then replays each step from
 * the steps system property. A step calls a WebViewClient callback with a faked request, clicks
 * the login or a dialog button, sends back, or calls a public MainActivity method by reflection.
 * The main looper is drained after every step, so posted answers have run before the state line is
 * printed. MainActivityTest reuses step and shownDialog.
 */
package com.taltetia.x5webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches GameApplication and MainActivity through Robolectric, then plays the page's
 * and the player's part with the steps in -Dsteps, separated by |, printing the state after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        // Robolectric starts the application before the test method runs, so its log lines exist
        // only in the buffer; they are printed once here, before later lines are streamed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;
        // setup() carries the activity through create, start and resume, so its page and client
        // are in place before the first step.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no property the default "" splits to one empty step, which the isEmpty check skips,
        // as it does the empty step in "a||b".
        for (String step : System.getProperty("steps", "").split("\\|")) {
            if (!step.isEmpty()) {
                step(activity, step);
                System.out.println(step + " => " + state(activity));
            }
        }
    }

    /**
     * The split limit of 2 keeps the whole argument, spaces included. For example,
     * "jsCallAndroidArgs 100% \"bad" gives the word "jsCallAndroidArgs" and the argument "100%
     * \"bad".
     */
    static void step(MainActivity activity, String step) throws Exception {
        WebView web = activity.findViewById(R.id.mX5WebView);
        // Takes the client MainActivity installed from the shadow, so its callbacks are called
        // directly without any real network load.
        WebViewClient client = shadowOf(web).getWebViewClient();
        String[] parts = step.split(" ", 2);
        switch (parts[0]) {
            case "finished":
                // Always reports GAME_URL, whatever URL was loaded last.
                client.onPageFinished(web, activity.GAME_URL);
                break;
            case "error":
                // Without a URL this fakes a main-frame failure of the game page; with one it
                // fakes a subresource failure. Both report a host lookup error.
                client.onReceivedError(web, request(activity, parts), new WebResourceError() {
                    @Override
                    public int getErrorCode() {
                        return WebViewClient.ERROR_HOST_LOOKUP;
                    }

                    @Override
                    public CharSequence getDescription() {
                        return "net::ERR_NAME_NOT_RESOLVED";
                    }
                });
                break;
            case "httpError":
                client.onReceivedHttpError(web, request(activity, parts),
                        new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
                break;
            case "sslError":
                // Only cancel() leaves a trace, a log line under the tag "Launch"; the SslError
                // passed is null.
                client.onReceivedSslError(web, new SslErrorHandler() {
                    @Override
                    public void cancel() {
                        Log.i("Launch", "SSL error: load cancelled");
                    }
                }, null);
                break;
            case "login":
                activity.findViewById(R.id.loginBtn).performClick();
                break;
            case "back":
                // An open dialog takes the back key first, through Dialog.onBackPressed; only when
                // none is showing does the activity get a back key-down event.
                AlertDialog shown = shownDialog();
                if (shown != null) {
                    shown.onBackPressed();
                } else {
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                }
                break;
            case "ok":
            case "cancel":
                // Acts on the latest dialog even if it was already dismissed; if no dialog was
                // ever built, this throws a NullPointerException.
                ShadowAlertDialog.getLatestAlertDialog().getButton(parts[0].equals("ok")
                        ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            default:
                // Any other word must be the exact name of a public MainActivity method, or
                // getMethod throws. "SdkInit" calls SdkInit(), and "payReport {...}" calls
                // payReport(String) with the rest.
                if (parts.length == 1) {
                    MainActivity.class.getMethod(step).invoke(activity);
                } else {
                    MainActivity.class.getMethod(parts[0], String.class).invoke(activity, parts[1]);
                }
        }
        // Runs tasks posted to the main thread, such as the SDK stub's answers and dialog button
        // actions, so the printed state already includes them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's own request for GAME_URL in the main frame, or, given a URL, a subresource's. */
    private static WebResourceRequest request(MainActivity activity, String[] parts) {
        // For the page, getUrl gives GAME_URL and every boolean getter gives true; for a
        // subresource, all boolean getters give false. Every other method, such as getMethod,
        // gives null.
        boolean page = parts.length == 1;
        return (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl")
                        ? Uri.parse(page ? activity.GAME_URL : parts[1])
                        : method.getReturnType() == boolean.class ? (Object) page : null);
    }

    /** The latest dialog if it is still on screen, else null. */
    static AlertDialog shownDialog() {
        // Sees only the most recent dialog, so an older one still showing beneath it is not
        // reported.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * The page part is the last URL passed to loadUrl, including javascript: calls, so replies to
     * page calls show up there. INVISIBLE and GONE both print as hidden.
     */
    static String state(MainActivity activity) {
        AlertDialog dialog = shownDialog();
        return "page: " + shadowOf((WebView) activity.findViewById(R.id.mX5WebView)).getLastLoadedUrl()
                + " | login: " + (activity.findViewById(R.id.loginBtn).getVisibility() == View.VISIBLE
                        ? "visible" : "hidden")
                + " | dialog: " + (dialog != null ? shadowOf(dialog).getMessage() : "none")
                + " | finishing: " + activity.isFinishing();
    }
}
