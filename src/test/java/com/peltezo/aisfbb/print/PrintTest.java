package com.peltezo.aisfbb.print;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.peltezo.aisfbb.Page;
import com.peltezo.aisfbb.UserSettings;
import com.peltezo.aisfbb.config.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(UTF_8);
    private static final String PDF64 = Base64.encodeToString(PDF, Base64.DEFAULT);
    private ServerSocket printer;
    private final Page page = new Page();

    @Before
    public void setUp() throws IOException {
        UserSettings settings = new UserSettings(RuntimeEnvironment.getApplication());
        settings.set("ip-address", "127.0.0.1");
        settings.set(Config.KEY_IP_THERMAL, "127.0.0.1");
        printer = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws IOException {
        printer.close();
    }

    @Test
    public void printBase64PdfSendsThePdf() throws Exception {
        page.activity.printBase64PDF(PDF64, "false");
        assertArrayEquals(PDF, job(Page.open(PrintPDFActivity.class, page.nextStartedActivity()).get()));
    }

    @Test
    public void printIPPdfThermalShowsThePngThenSendsOnPrint() throws Exception {
        Bitmap png = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        byte[] data = {0x1b, 0x40, 'B', 'i', 'l', 'l', '\n', 0x1d, 0x56, 0};
        page.activity.printIPPdfThermal(Base64.encodeToString(data, Base64.DEFAULT),
                Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT), "true");
        Activity screen = Page.open(PrintIPThermalActivity.class, page.nextStartedActivity()).get();
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        ImageView image = (ImageView) ((ScrollView) shadowOf(preview).getView()).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
        assertEquals(2, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(1, 1));
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(data, job(screen));
    }

    @Test
    public void printDirectPdfFromUrlSendsTheDownloadedPdfThenCallsBack() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bill.pdf", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, PDF.length);
                exchange.getResponseBody().write(PDF);
                exchange.close();
            }
        });
        server.start();
        try {
            page.activity.printDirectPdfFromUrl(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/bill.pdf", "false");
            Intent started = page.nextStartedActivity();
            assertArrayEquals(PDF, job(Page.open(PrintPdfFromUrlActivity.class, started).get()));
            page.returnResult(started, Activity.RESULT_CANCELED, null);
            assertEquals("javascript:onCallback()", page.lastUrl());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void printToNetworkSendsTheBytesAndWithOrientationAPjlLineBeforeTheHtml() throws Exception {
        page.activity.printToNetwork(PDF64);
        assertArrayEquals(PDF, job(Page.open(PrintActivity.class, page.nextStartedActivity()).get()));
        page.activity.printToNetworkOrientation("<p>Bill</p>", "landscape");
        assertEquals("\u001B%-12345X@PJL SET ORIENTATION=LANDSCAPE\r\n<p>Bill</p>",
                new String(job(Page.open(PrintActivity.class, page.nextStartedActivity()).get()), UTF_8));
    }

    @Test
    public void noPrinterListeningTellsTheUser() throws Exception {
        printer.close();
        page.activity.printBase64PDF(PDF64, "false");
        closed(Page.open(PrintPDFActivity.class, page.nextStartedActivity()).get());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot reach the printer 127.0.0.1"));
    }

    /** The job that reaches the printer port from the screen (waiting at most 10 s); the screen has closed. */
    private byte[] job(Activity screen) throws Exception {
        printer.setSoTimeout(50);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try (Socket socket = printer.accept()) {
                socket.setSoTimeout(5000);
                byte[] job = socket.getInputStream().readAllBytes();
                closed(screen);
                return job;
            } catch (SocketTimeoutException e) {
                // no job yet
            }
        }
        throw new AssertionError("no job reached the printer");
    }

    /** Idles the main looper until the screen closes, at most 5 s. */
    private static void closed(Activity screen) throws InterruptedException {
        for (int i = 0; i < 250 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
    }
}
