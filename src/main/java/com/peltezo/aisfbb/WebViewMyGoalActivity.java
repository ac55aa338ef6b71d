/*
 * Builds the WebView in code with JavaScript on and a plain WebViewClient, so followed links stay
 * inside it. The intent's URL is loaded once, on create.
 */
package com.peltezo.aisfbb;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the MyGoal web page named by the extra "urlMyGoal".
 */
public class WebViewMyGoalActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("urlMyGoal"));
    }
}
