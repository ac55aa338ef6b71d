package com.peltezo.aisfbb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;

/** Drives MainActivity as the web page and the phone would: start it, read what it sends the page. */
public class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public Page() {
        forgetFileProviderRoots();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** FileProvider keeps its roots in a static map, but each test has a new data directory. */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public WebView webView() {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
    }

    /** Runs what is due on the main looper (it is paused: posted work waits for this). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last URL the WebView loaded: a "javascript:" call back to the page, once the main looper ran. */
    public String lastUrl() {
        idle();
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The image sent to the page base64-encoded in the index-th <tag>…</tag> of that javascript: URL. */
    public static Bitmap sentImage(String url, String tag, int index) {
        byte[] bytes = Base64.decode(url.split("</?" + tag + ">")[2 * index + 1], Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Hands the result of the activity MainActivity started for a result back to it, as Android does. */
    public void returnResult(Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
    }

    /** Builds the activity that MainActivity asked for, with that intent, as Android would start it. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Builds the activity that MainActivity started last, with its intent, as Android would start it. */
    public <T extends Activity> T openStarted(Class<T> type) {
        return open(type, nextStartedActivity()).get();
    }

    /** An HTTP server on this machine that answers every path with body, until it is stopped. */
    public static HttpServer serve(final byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
