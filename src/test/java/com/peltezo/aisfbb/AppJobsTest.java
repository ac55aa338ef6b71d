package com.peltezo.aisfbb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /** A new start of MainActivity, its permission request taken off the started intents. */
    private static Page start() {
        Page page = new Page();
        page.nextStartedActivity();
        return page;
    }

    /** Opens Settings from the menu, fills the form as the user would and saves. */
    private static void saveSettings(String url, String printer, boolean proxy, String host, String port) {
        Page page = start();
        shadowOf(page.activity).clickMenuItem(R.id.action_settings);
        Intent started = page.nextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        Activity form = Page.open(SettingActivity.class, started).get();
        ((EditText) form.findViewById(R.id.url)).setText(url);
        ((EditText) form.findViewById(R.id.printer)).setText(printer);
        ((CheckBox) form.findViewById(R.id.proxy)).setChecked(proxy);
        ((EditText) form.findViewById(R.id.host)).setText(host);
        ((EditText) form.findViewById(R.id.port)).setText(port);
        form.findViewById(R.id.save).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void settingsSavedAreUsedAtTheNextStart() {
        saveSettings("http://127.0.0.1:8080/app", "127.0.0.1", false, "", "");
        Page page = start();
        assertEquals("http://127.0.0.1:8080/app", shadowOf(page.webView()).getLastLoadedUrl());
        page.activity.printBase64PDF("JVBERi0=", "false");
        assertEquals("127.0.0.1", page.nextStartedActivity().getStringExtra("printer"));
    }

    @Test
    public void shopStartSetsOrResetsTheProxy() {
        assertNotNull(start().webView()); // no settings at all
        saveSettings("", "", true, "127.0.0.1", "3128");
        start();
        assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        saveSettings("", "", false, "127.0.0.1", "3128");
        start();
        assertNull(System.getProperty("http.proxyHost"));
        assertNull(System.getProperty("https.proxyPort"));
    }

    /** Waits for DownloadFile's thread: the chooser it starts, or null once its toast shows. */
    private static Intent awaitShare(Page page) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = page.nextStartedActivity();
            if (started != null || String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Download failed")) {
                return started;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no share and no toast");
    }

    @Test
    public void shareContentUrlSharesTheDownloadedFileOrText() throws Exception {
        final byte[] served = "%PDF-1.4 served file".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, served.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(served);
                }
            }
        });
        server.start();
        Page page = start();
        Intent send;
        try {
            page.activity.shareContentUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf", "3");
            send = awaitShare(page).getParcelableExtra(Intent.EXTRA_INTENT);
        } finally {
            server.stop(0);
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.peltezo.aisfbb.fileprovider/cache/doc.pdf", uri.toString());
        assertArrayEquals(served, Files.readAllBytes(new File(page.activity.getCacheDir(), "doc.pdf").toPath()));

        page.activity.shareContentUrl("some text", "1");
        send = page.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("some%20text", send.getStringExtra(Intent.EXTRA_TEXT));

        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        page.activity.shareContentUrl("http://127.0.0.1:" + closed + "/gone.pdf", "3");
        assertNull(awaitShare(page));
    }

    @Test
    public void openMyGoalShowsTheUrlOrADialog() {
        Page page = start();
        page.activity.openMyGoal("{\"urlMyGoal\":\"http://127.0.0.1:8080/goal\"}");
        Intent started = page.nextStartedActivity();
        assertEquals(WebViewMyGoalActivity.class.getName(), started.getComponent().getClassName());
        Activity goal = Page.open(WebViewMyGoalActivity.class, started).get();
        WebView web = (WebView) ((ViewGroup) goal.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:8080/goal", shadowOf(web).getLastLoadedUrl());

        page.activity.openMyGoal("not json");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void exitAppAndBackKeyAskBeforeClosing() {
        Page page = start();
        page.activity.exitApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(page.activity.isFinishing());

        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.activity.isFinishing());
    }
}
