/*
 * Robolectric tests that drive MainActivity through Page, the way the page and the user would, for
 * the settings form, sharing, the goal screen and closing the app. Each new Page starts a fresh
 * activity, and settings saved by one start are read by the next. Downloads run off the main
 * thread, so those tests poll while running the paused main looper.
 */
package com.peltezo.aisfbb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /** Fills and saves the Settings form opened from the menu of a new start. */
    private static void saveSettings(boolean proxy, String... fields) {
        // Each call starts a new activity, opens the settings screen from its menu, and fills the
        // fields in the order url, printer, host, port; if fewer values are passed, the remaining
        // fields keep their current text.
        Page page = new Page();
        shadowOf(page.activity).clickMenuItem(R.id.action_settings);
        Activity form = page.openStarted(SettingActivity.class);
        int[] ids = {R.id.url, R.id.printer, R.id.host, R.id.port};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(fields[i]);
        }
        ((CheckBox) form.findViewById(R.id.proxy)).setChecked(proxy);
        form.findViewById(R.id.save).performClick();
        // Saving finishes the form; without this check, a save that failed would go unnoticed.
        assertTrue(form.isFinishing());
    }

    @Test
    public void settingsSavedAreUsedAtTheNextStart() {
        saveSettings(true, "http://127.0.0.1:8080/app", "127.0.0.1", "127.0.0.1", "3128");
        Page page = new Page();
        assertEquals("http://127.0.0.1:8080/app", shadowOf(page.webView()).getLastLoadedUrl());
        // With the proxy checked, the next start sets these JVM system properties from the saved
        // host and port.
        assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        // The saved printer goes as an extra in the intent that printing starts.
        page.activity.printBase64PDF("JVBERi0=", "false");
        assertEquals("127.0.0.1", page.nextStartedActivity().getStringExtra("printer"));

        // With no fields passed and the proxy unchecked, the next start clears the proxy host
        // property.
        saveSettings(false);
        new Page();
        assertNull(System.getProperty("https.proxyHost"));
    }

    @Test
    public void shareContentUrlSharesTheDownloadedFileOrText() throws Exception {
        byte[] served = "%PDF-1.4".getBytes("UTF-8");
        HttpServer server = Page.serve(served);
        Page page = new Page();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf";
        page.activity.shareContentUrl(url, "3");
        Intent chooser = null;
        // The download finishes on another thread, so the test waits up to 400 x 25 ms, which is
        // 10 s, running the main looper each time, until a chooser intent has been started.
        for (int i = 0; i < 400 && (chooser == null || !Intent.ACTION_CHOOSER.equals(chooser.getAction())); i++) {
            Thread.sleep(25);
            Page.idle();
            chooser = page.nextStartedActivity();
        }
        server.stop(0);
        // The chooser wraps a SEND intent, and the file behind its stream URI, read back through
        // the content resolver, must hold exactly the bytes that were served.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream shared = page.activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(served, shared.readAllBytes());
        }

        // Text that is not a URL, with type "1", is shared as text in URL-encoded form, so a space
        // becomes %20.
        page.activity.shareContentUrl("some text", "1");
        send = page.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("some%20text", send.getStringExtra(Intent.EXTRA_TEXT));

        // The server is stopped by now, so the same download fails and shows a toast naming the
        // URL; the test polls for it in the same way.
        page.activity.shareContentUrl(url, "3");
        for (int i = 0; i < 400 && !ShadowToast.showedToast("Download failed: " + url); i++) {
            Thread.sleep(25);
            Page.idle();
        }
        assertTrue(ShadowToast.showedToast("Download failed: " + url));
    }

    @Test
    public void openMyGoalShowsTheUrlOrADialog() {
        Page page = new Page();
        // A JSON object with urlMyGoal opens the goal screen, whose WebView loads that URL; input
        // that is not JSON shows an alert dialog instead.
        page.activity.openMyGoal("{\"urlMyGoal\":\"http://127.0.0.1:8080/goal\"}");
        Activity goal = page.openStarted(WebViewMyGoalActivity.class);
        WebView web = (WebView) ((ViewGroup) goal.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:8080/goal", shadowOf(web).getLastLoadedUrl());

        page.activity.openMyGoal("not json");
        Page.idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void exitAppAndBackKeyAskBeforeClosing() {
        Page page = new Page();
        page.activity.exitApp();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Pressing back shows a new confirmation dialog instead of closing.
        assertNotSame(exit, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(page.activity.isFinishing());
        // Only the positive button of the exit dialog finishes the activity.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertTrue(page.activity.isFinishing());
    }
}
