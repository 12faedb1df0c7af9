/*
 * Hosts a full-screen web game page in an X5WebView and bridges it to the HuoUnion SDK in both
 * directions. Page script calls the annotated methods through the object exposed as "android", and
 * Java answers by loading javascript: URLs through callJs, which drops every script until the
 * first page load finishes. The page must call SdkInit before anything else works. A successful
 * init reveals the login button, a click starts login, and the single SDK callback then updates
 * sdkInited, isLogin and the button. Main-frame load errors open a retry dialog guarded by tips.
 */
package com.taltetia.x5webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.huosdk.huounion.sdk.HuoUnionHelper;
import com.huosdk.huounion.sdk.domain.pojo.UserToken;
import com.huosdk.huounion.sdk.pay.Order;
import com.huosdk.huounion.sdk.plugin.IHuoUnionSDKCallback;
import com.huosdk.huounion.sdk.user.HuoUnionUserInfo;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
{
    /**
     * Holds this activity for the anonymous SDK callback, where `this` is the callback object.
     * onExitGameResult passes it to killGame.
     */
    private MainActivity activity;

    private X5WebView mX5WebView;

    public HuoUnionHelper sdkHelper;
    /**
     * Set only by onInitResult with code 1, and read by doInitSdk.
     */
    private boolean sdkInited = false;
    /**
     * Set true on login success and false when logout finishes.
     */
    private boolean isLogin = false;
    private int state = 1;

    /**
     * Non-null while the dialog from loadingError is showing, which is why it also serves as that
     * method's guard.
     */
    public AlertDialog.Builder tips = null;

    /**
     * Loads a class by name through reflection and invokes its static hasNotchInScreen. Any
     * exception, including the class not existing on the device, leaves the result false.
     */
    public static boolean hasNotchInHuawei(Context ctx) {
        boolean ret = false;
        try {
            ClassLoader cl = ctx.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * True only if the package manager reports this system feature; otherwise, or on any
     * exception, false.
     */
    public static boolean hasNotchInOppo(Context ctx) {
        boolean ret = false;
        try {
            ret = ctx.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Scans the declared methods for the first one named isFeatureSupport, ignoring case, and
     * calls it with a fixed flag. If the class is absent or no method matches, the result stays
     * false.
     */
    private static boolean hasNotchInVivo(Context ctx) {
        boolean ret = false;
        try {
            ClassLoader cl = ctx.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            Method[] methods = ftFeature.getDeclaredMethods();
            if (methods != null) {
                for (int i = 0; i < methods.length; i++) {
                    Method function = methods[i];
                    if (function.getName().equalsIgnoreCase("isFeatureSupport")) {
                        ret = (boolean) function.invoke(ftFeature, 0x00000020);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Reads a system property through the hidden SystemProperties.getInt by reflection, with
     * default 0. Only a value of exactly 1 gives true.
     */
    private static boolean hasNotchXiaoMi(Activity activity) {
        boolean ret = false;
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method getInt = SystemProperties.getMethod("getInt", String.class, int.class);
            int notch = (int) getInt.invoke(SystemProperties, "ro.miui.notch", 0);
            if (notch == 1) {
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Runs the probes in order and stops at the first true one. For example, if hasNotchXiaoMi is
     * false and hasNotchInHuawei is true, the last two are skipped and the page receives
     * javascript:notchCallback("true"). The answer is a string, not a JS boolean.
     */
    @JavascriptInterface
    public void checkNotch(){
        try {
            Context context = getApplicationContext();
            boolean hasNotch = hasNotchXiaoMi(this);
            if (!hasNotch) {
                hasNotch = hasNotchInHuawei(context);
            }
            if (!hasNotch) {
                hasNotch = hasNotchInOppo(context);
            }
            if (!hasNotch) {
                hasNotch = hasNotchInVivo(context);
            }
            callJs("notchCallback",hasNotch+"");
        } catch (Exception e) {
            callJs("notchCallback","false");
        }
    }

    /**
     * Only starts the SDK exit flow. Its outcome arrives later in onExitGameResult.
     */
    @JavascriptInterface
    public void JSCallExit(){
        HuoUnionHelper.getInstance().exitGame();
        System.out.println("JSCallExit...");
    }

    @JavascriptInterface
    public void logout(){
        HuoUnionHelper.getInstance().logout();
    }

    /**
     * Expects JSON with order, price, goodId and goodsName. A missing key or malformed text throws
     * JSONException, which is only logged, and no payment starts.
     */
    @JavascriptInterface
    public void payReport(String data){
        System.out.println(data);
        try {
            JSONObject params = new JSONObject(data);
            Order order = new Order();
            order.setIsStandard(1);
            order.setCurrency("CNY");
            order.setCpOrderId(params.getString("order"));
            // price is an integer in hundredths of a yuan, since the currency is CNY. For example,
            // 648 becomes 6.48.
            float rmb = params.getInt("price")/100f ;
            System.out.println("price" + rmb);

            order.setProductPrice(rmb);
            order.setProductId(params.getString("goodId"));
            order.setProductCnt(1);
            order.setProductName(params.getString("goodsName"));
            order.setProductDesc(params.getString("goodsName"));
            order.setExt(params.getString("order"));
            HuoUnionHelper.getInstance().pay(order);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the one callback object that receives every later SDK result: init, login, logout,
     * pay, exit and role report. This ties the SDK's state changes to the flags and the login
     * button.
     */
    @JavascriptInterface
    public void SdkInit() {
        // 初始化SDK
        HuoUnionHelper.getInstance().init(this, new IHuoUnionSDKCallback() {
            @Override
            public void onInitResult(int code, String huoNiuId) {
                System.out.println("SDK init code " + code + "  "+ huoNiuId);
                // Any code other than 1 leaves the button hidden, so the player cannot start a
                // login.
                if(code == 1){
                    sdkInited = true;
                    loginBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoginSuccess(UserToken userToken){
                System.out.println("SDK onLoginSuccess " + userToken.cp_mem_id);
                isLogin = true;
                // 显示悬浮框
                HuoUnionHelper.getInstance().showFloatButton();
                // The JSON text is placed into the call as a JS object literal, not as a quoted
                // string. For example,
                // javascript:javaCallMeLoginBack({"uid":"123","token":"abc"}). Like every callJs,
                // it is dropped if the page has not finished loading.
                JSONObject json = new JSONObject();
                try {
                    json.put("uid",userToken.cp_mem_id);
                    json.put("token",userToken.cp_user_token);
                    callJs("javascript:javaCallMeLoginBack("+json.toString()+")");
                    loginBtn.setVisibility(View.INVISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onLoginFail(int code, String msg){
                System.out.println("SDK onLoginFail ");
            }
            @Override
            public void onLogoutFinished(int code){
                System.out.println("SDK onLogoutFinished ");
                // The button shows again so the player can log back in.
                isLogin = false;
                loginBtn.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPaySuccess(){
                System.out.println("SDK onPaySuccess ");
            }
            @Override
            public void onPayFail(int code, String msg){
                System.out.println("SDK onPayFail ");
            }
            @Override
            public void onExitGameResult(int code) {
                System.out.println("SDK onExitGameResult ");
                // Code 1 kills the game through the saved activity, and -1 shows the SDK's own
                // exit UI. Any other code does nothing, and the game keeps running.
                if(code == 1){
                    HuoUnionHelper.getInstance().killGame(activity);
                }else if(code == -1){
                    HuoUnionHelper.getInstance().showDefaultExitUI();
                }

            }
            @Override
            public void submitRoleEventResult(int code,String msg){
                System.out.println("SDK submitRoleEventResult " + code+"+"+msg);
            }
        }, true);
    }
    /**
     * Set on every finished page load and never reset in this class. callJs and the HTTP-error
     * handler both depend on it.
     */
    public boolean loadingFinish = false;
    /**
     * Page-bridge methods run on a thread other than the UI thread, so loadUrl is posted to the
     * WebView's thread. Scripts sent before loadingFinish are discarded, not queued.
     */
    public void callJs(final String script){
        if(!loadingFinish){
           return;
        }
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>2  callllljs  " + script);
        mX5WebView.post(new Runnable() {
            @Override
            public void run() {
                mX5WebView.loadUrl(script);
            }
        });

    }

    /**
     * Builds "javascript:name(literal)". For example, ("javaCallMeSdkInited", "1") loads
     * javascript:javaCallMeSdkInited("1"). The log line shows param unescaped, so it can differ
     * from the script actually loaded.
     */
    public void callJs(String script,String param){
        System.out.println( "javascript:" + script+"(\""+param+"\")");
        callJs("javascript:" + script+"("+jsString(param)+")");
    }

    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    /**
     * Parsing only logs "pp1", and a parse failure or a missing key is caught. The raw text is
     * echoed to javacalljs as a quoted string in every case.
     */
    @JavascriptInterface
    public void jsCallAndroidArgs(String json){
        try {
            JSONObject args = new JSONObject(json);
            System.out.println(args.get("pp1"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(">>>>>>>>>>>>>>>>>>>>>>> js call me "+json);
        callJs("javascript:javacalljs("+jsString(json)+")");

    }

    /**
     * All seven keys are required, and role_level and vip must be numeric. Any failure throws, the
     * event is not submitted, and no submitRoleEventResult follows.
     */
    @JavascriptInterface
    public void callRoleReport(String data){
        try {
            HuoUnionUserInfo huoNiuUserInfo = new HuoUnionUserInfo();
            JSONObject json = new JSONObject(data);
            huoNiuUserInfo.setEvent(json.getString("event"));
            // 当前服务器Id
            huoNiuUserInfo.setServerId(json.getString("server_id"));
            // 服务器名称
            huoNiuUserInfo.setServerName(json.getString("server_name"));
            // 角色Id
            huoNiuUserInfo.setRoleId(json.getString("role_id"));
            // 角色名称
            huoNiuUserInfo.setRoleName(json.getString("role_name"));

            // 角色等级
            huoNiuUserInfo.setRoleLevel(json.getInt("role_level"));
            // 角色vip等级
            huoNiuUserInfo.setRoleVip(json.getInt("vip"));
            HuoUnionHelper.getInstance().submitRoleEvent(huoNiuUserInfo);
            System.out.println("callRoleReport--->>>>" + data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an SDK login on every call, and the result arrives in onLoginSuccess or onLoginFail.
     * Because the button shows only after a successful init, sdkInited is normally true here, so
     * the page is also told javaCallMeSdkInited("1").
     */
    public void doInitSdk(){
        HuoUnionHelper.getInstance().login();

        if(sdkInited){
            if(isLogin){
                loginBtn.setVisibility(View.INVISIBLE);
            }
            callJs("javaCallMeSdkInited","1");
        }
    }

    /**
     * Visible only after a successful init or a finished logout. Hidden on login success and on
     * main-frame load errors.
     */
    private ImageButton loginBtn;

    /**
     * Loaded in onCreate and again from the retry dialog.
     */
    public final String GAME_URL ="https://game.example/play/index.html?r=5";
    private static MainActivity instance;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();

        sdkHelper = HuoUnionHelper.getInstance();


        // Hides the status and navigation bars and lays content out behind them. With
        // IMMERSIVE_STICKY, a swipe shows the bars only briefly.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        activity = this;
        instance = this;
        setContentView(R.layout.activity_main);
        mX5WebView = findViewById(R.id.mX5WebView);
        if(null==mX5WebView) {
            mX5WebView = new X5WebView(this);
        }

        // Set before loadUrl so the first load's callbacks reach this client.
        mX5WebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingFinish = true;
                System.out.println("加载成功");

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                System.out.println("加载失败2");
                // Only the game page's own failure counts; a failed image or script does not.
                if(!request.isForMainFrame())return;
                loginBtn.setVisibility(View.INVISIBLE);
                loadingError();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                System.out.println("加载失败1");
                // HTTP errors after the first finished load, or for a subresource, are ignored.
                // Before that the page's own error only hides the login button, without the retry dialog.
                if(loadingFinish || !request.isForMainFrame())return;
                loginBtn.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // The default implementation cancels the request, so a certificate error stops
                // that load. This override only adds a log line.
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                System.out.println("加载失败3");

            }
        });
        mX5WebView.loadUrl(GAME_URL);

        // Page script reaches this activity as window.android. Only methods marked
        // @JavascriptInterface are callable from it.
        mX5WebView.addJavascriptInterface(this, "android");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        loginBtn = findViewById(R.id.loginBtn);
        // Stays hidden until onInitResult reports success.
        loginBtn.setVisibility(View.INVISIBLE);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doInitSdk();
                System.out.println("init Click");
            }
        });
    }

    public void loadingError(){
        // While a dialog is open, further load errors show nothing. The positive button (before
        // reloading) and cancelling with Back or a tap outside clear tips, so a new error can show
        // the dialog again.
        if(tips != null){
            return;
        }
        tips = new AlertDialog.Builder(this)
                .setTitle("错误")
                .setMessage("网络错误加载失败，重新加载")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        tips = null;
                        mX5WebView.loadUrl(GAME_URL);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Ends the process at once, without finishing the activity through its
                        // lifecycle.
                        System.exit(0);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        tips = null;
                    }
                });
        tips.show();
    }

    @Override
    protected void onDestroy()
    {
        System.out.println(">>>释放资源");
        // Destroys the WebView before super.onDestroy. No callJs should run after this.
        if (mX5WebView != null) {
            mX5WebView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HuoUnionHelper.getInstance().exitGame();
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This and the next two overrides forward the event to the SDK after the superclass call.
        super.onActivityResult(requestCode, resultCode, data);
        HuoUnionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        HuoUnionHelper.getInstance().onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        HuoUnionHelper.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
