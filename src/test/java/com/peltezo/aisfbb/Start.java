/*
 * Starts the app's launcher activity under Robolectric and prints what it shows: the title, the
 * URL the WebView loaded, the JavaScript interface registered as aisNative, the options menu items
 * and the view tree. It asserts nothing, so it only fails if the start itself throws.
 */
package com.peltezo.aisfbb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, from the manifest's launcher intent, with Robolectric as its host, and prints
 * what MainActivity's screen holds. Run: mvn -q test -Dtest=Start [-Durl=https://your.page/]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = System.getProperty("url", "");
        // A url given with -Durl is saved as the URL setting before the start, so MainActivity
        // loads it.
        if (!url.isEmpty()) {
            new UserSettings(context).set(context.getString(R.string.urlnameconfig), url);
        }
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the manifest's launcher intent, not from a fixed class.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();

        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        System.out.println("Activity: " + type.getName() + ", title: " + activity.getTitle());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridge aisNative: " + shadowOf(webView).getJavascriptInterface("aisNative"));
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, webView).getMenu();
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String[] visibility = {"visible", "invisible", "gone"};
        // VISIBLE, INVISIBLE and GONE are 0, 4 and 8, so dividing by 4 gives the index 0, 1 or 2
        // into the names.
        System.out.println(indent + view.getClass().getSimpleName() + id + " " + visibility[view.getVisibility() / 4]);
        if (view instanceof ViewGroup) {
            // Each level of children is printed two spaces further in.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
