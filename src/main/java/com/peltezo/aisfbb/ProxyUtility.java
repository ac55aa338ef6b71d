package com.peltezo.aisfbb;

import android.content.Context;
import android.webkit.WebView;

public class ProxyUtility {
    public static boolean setProxy(String applicationClassName, Context appContext, WebView webView, String host, int port) {
        return false;
    }

    public static boolean resetProxy(String applicationClassName, Context appContext, int port) {
        return false;
    }
}
