/*
 * Points WebView traffic at a proxy by setting http and https proxyHost/proxyPort system
 * properties, or clearing them, and then faking the proxy-change broadcast. The broadcast is faked
 * by walking, through reflection, the receivers that the Application's LoadedApk has registered
 * and calling onReceive directly on those whose class name contains ProxyChangeListener. setProxy
 * and resetProxy differ only in what they do to the properties. Both report whether the reflective
 * walk got through.
 */
package com.peltezo.aisfbb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Points the app's WebView at an HTTP(S) proxy, or back to none: sets the proxy system properties, then
 * tells the WebView's proxy listener, found among the receivers registered on the Application, that the
 * proxy changed.
 */
public class ProxyUtility {
    private static final String[] PROTOCOLS = {"http", "https"};

    /**
     * Host and port are set for both protocols before the notification, so the listener finds the
     * new values when it reacts. On false the properties stay set all the same.
     */
    public static boolean setProxy(String applicationClassName, Context appContext, WebView webView, String host, int port) {
        for (String protocol : PROTOCOLS) {
            System.setProperty(protocol + ".proxyHost", host);
            System.setProperty(protocol + ".proxyPort", String.valueOf(port));
        }
        return sendProxyChange(applicationClassName, appContext);
    }

    /**
     * Clears the same four properties, so the notified listener finds no proxy configured.
     */
    public static boolean resetProxy(String applicationClassName, Context appContext, int port) {
        for (String protocol : PROTOCOLS) {
            System.clearProperty(protocol + ".proxyHost");
            System.clearProperty(protocol + ".proxyPort");
        }
        return sendProxyChange(applicationClassName, appContext);
    }

    private static boolean sendProxyChange(String applicationClassName, Context appContext) {
        try {
            // getField only finds public fields, inherited ones included, so applicationClassName
            // must name a class that exposes mLoadedApk that way. A wrong name or missing field
            // ends in false.
            Object loadedApk = Class.forName(applicationClassName).getField("mLoadedApk").get(appContext);
            // mReceivers is private, hence getDeclaredField and setAccessible. It is read as a map
            // whose values are maps keyed by receiver.
            Field receiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            Map<?, ?> receivers = (Map<?, ?>) receiversField.get(loadedApk);
            for (Object contextReceivers : receivers.values()) {
                for (Object receiver : ((Map<?, ?>) contextReceivers).keySet()) {
                    // Every receiver whose class name matches is called, on the caller's thread.
                    if (receiver.getClass().getName().contains("ProxyChangeListener")) {
                        ((BroadcastReceiver) receiver).onReceive(appContext, new Intent(Proxy.PROXY_CHANGE_ACTION));
                    }
                }
            }
            // True once the walk ends, even when no receiver matched.
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A reflective failure, a value that is not a map, or an exception thrown inside
            // onReceive all land here.
            return false;
        }
    }
}
