package com.peltezo.aisfbb.print;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.peltezo.aisfbb.Page;
import com.peltezo.aisfbb.UserSettings;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(UTF_8);
    private static final String PDF64 = Base64.encodeToString(PDF, Base64.DEFAULT);
    private ServerSocket printer;
    private final Page page = new Page();

    @Before
    public void setUp() throws Exception {
        UserSettings settings = new UserSettings(page.activity);
        settings.set("ip-address", "127.0.0.1");
        settings.set("ip-thermal", "127.0.0.1");
        printer = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    @Test
    public void printBase64PdfSendsThePdfOrTellsThatNoPrinterListens() throws Exception {
        page.activity.printBase64PDF(PDF64, "false");
        assertArrayEquals(PDF, job(page.openStarted(PrintPDFActivity.class)));

        printer.close();
        page.activity.printBase64PDF(PDF64, "false");
        closed(page.openStarted(PrintPDFActivity.class));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot reach the printer 127.0.0.1"));
    }

    @Test
    public void printIPPdfThermalShowsThePngThenSendsOnPrint() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] data = "\u001B@Bill\n\u001DV\u0000".getBytes(UTF_8);
        page.activity.printIPPdfThermal(Base64.encodeToString(data, Base64.DEFAULT),
                Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), "true");
        Activity screen = page.openStarted(PrintIPThermalActivity.class);
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        ImageView image = (ImageView) ((ScrollView) shadowOf(preview).getView()).getChildAt(0);
        assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertArrayEquals(data, job(screen));
    }

    @Test
    public void printDirectPdfFromUrlSendsTheDownloadedPdfThenCallsBack() throws Exception {
        HttpServer server = Page.serve(PDF);
        page.activity.printDirectPdfFromUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/bill.pdf", "false");
        Intent started = page.nextStartedActivity();
        try {
            assertArrayEquals(PDF, job(Page.open(PrintPdfFromUrlActivity.class, started).get()));
        } finally {
            server.stop(0);
        }
        page.returnResult(started, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:onCallback()", page.lastUrl());
    }

    @Test
    public void printToNetworkSendsTheBytesAndWithOrientationAPjlLineBeforeTheHtml() throws Exception {
        page.activity.printToNetwork(PDF64);
        assertArrayEquals(PDF, job(page.openStarted(PrintActivity.class)));
        page.activity.printToNetworkOrientation("<p>Bill</p>", "landscape");
        assertEquals("\u001B%-12345X@PJL SET ORIENTATION=LANDSCAPE\r\n<p>Bill</p>",
                new String(job(page.openStarted(PrintActivity.class)), UTF_8));
    }

    /** The job that the screen sent to the printer port, once the screen closed. */
    private byte[] job(Activity screen) throws Exception {
        closed(screen);
        printer.setSoTimeout(5000);
        try (Socket socket = printer.accept()) {
            socket.setSoTimeout(5000);
            return socket.getInputStream().readAllBytes();
        }
    }

    /** Waits, at most 5 s, until the screen closes. */
    private static void closed(Activity screen) throws InterruptedException {
        for (int i = 0; i < 250 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            Page.idle();
        }
        assertTrue(screen.isFinishing());
    }
}
