/*
 * Sets up the game's WebView in its constructors; the one-argument form passes null attributes to
 * the two-argument one, so both paths turn on JavaScript and DOM storage before anything loads.
 */
package com.taltetia.x5webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The WebView that shows the game page, with what the page needs turned on: JavaScript, since its
 * scripts call the android bridge, and DOM storage.
 */
public class X5WebView extends WebView {

    public X5WebView(Context context) {
        this(context, null);
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
