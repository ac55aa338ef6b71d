package com.peltezo.aisfbb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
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

    /** The last URL the WebView loaded: a "javascript:" call back to the page, once the main looper ran. */
    public String lastUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView()).getLastLoadedUrl();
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
}
