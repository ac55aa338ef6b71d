/*
 * Robolectric tests of bridge calls that MainActivity handles itself, checking either the activity
 * it starts or the "javascript:" URL it loads back into the page. Results of started activities
 * are fed back through Page.returnResult, and images sent back are decoded from base64 tags to
 * check their size. Test images are black PNGs written to the cache directory.
 */
package com.peltezo.aisfbb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.Settings;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Bridge calls that MainActivity answers by itself. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * ImageIO writes the file with the JVM's own image code, so the PNG exists on disk whatever
     * Robolectric does with Android graphics.
     */
    private static String image(Page page, int width, int height) throws Exception {
        File file = new File(page.activity.getCacheDir(), "image.png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The string that the page's callback gets: the one argument of the javascript: call, a JS string literal. */
    private static String argument(String url) throws Exception {
        // The argument is everything between the first '(' and the last ')', parsed as one JSON
        // value; JSONTokener also reads single-quoted strings, so javascript:f('a\'b') gives a'b,
        // and more() being false proves there was only that one argument.
        JSONTokener literal = new JSONTokener(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
        String value = (String) literal.nextValue();
        assertFalse(url, literal.more());
        return value;
    }

    @Test
    public void scanBarcode() throws Exception {
        Page page = new Page();
        page.activity.scanBarcode();
        Intent scan = page.nextStartedActivity();
        // Building the scanner activity with that intent checks that it can actually start.
        Page.open(CaptureActivity.class, scan);
        page.returnResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "885")
                .putExtra("SCAN_RESULT_FORMAT", "EAN_13").putExtra("SCAN_RESULT_IMAGE_PATH", image(page, 320, 160)));
        String url = page.lastUrl();
        assertTrue(url, url.startsWith("javascript:onBarcodeCallback("));
        String xml = argument(url);
        assertTrue(xml, xml.startsWith("<barcode>885</barcode><format>EAN_13</format>"));
        // The image in the <base64> tag keeps the 160 px height of the 320x160 file.
        assertEquals(160, Page.sentImage(xml, "base64", 0).getHeight());
        // a QR code's text with quotes reaches the page as it is
        page.returnResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Shop 'A' \"B\" 5%")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE").putExtra("SCAN_RESULT_IMAGE_PATH", image(page, 100, 100)));
        // After the JS literal is parsed, the quotes and the percent sign arrive exactly as
        // scanned, which shows the escaping is right.
        assertTrue(argument(page.lastUrl()).startsWith("<barcode>Shop 'A' \"B\" 5%</barcode><format>QR_CODE</format>"));
        page.returnResult(scan, Activity.RESULT_CANCELED, null);
        // A cancelled scan calls back with no argument at all.
        assertEquals("javascript:onCallback()", page.lastUrl());
    }

    @Test
    public void galleryImage() throws Exception {
        Page page = new Page();
        page.activity.onSelectImageFromGallery();
        final String path = image(page, 300, 200);
        // This cursor answers the gallery lookup: every column holds the path of the written
        // image.
        shadowOf(page.activity.getContentResolver()).setCursor(new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return path; }
            public void close() { }
        });
        page.returnResult(page.nextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        // The 300x200 image, turned to 200x300 and scaled to 600 wide, is 900 high.
        assertEquals(900, Page.sentImage(page.lastUrl(), "image", 0).getHeight());   // landscape turned upright, 600 wide
    }

    @Test
    public void location() {
        Page page = new Page();
        assertEquals("CloseSuccess", page.activity.onCloseLocation());   // nothing to close yet
        // With the permission granted, the GPS provider enabled and a last known fix set,
        // onGetPosition reports the fix with both numbers as strings.
        shadowOf(page.activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager manager = (LocationManager) page.activity.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location gps = new Location("gps");
        gps.setLatitude(18.5);
        gps.setLongitude(98.5);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        assertEquals("{\"Latitude\":\"18.5\",\"Longitude\":\"98.5\"}", page.activity.onGetPosition());
        assertEquals("CloseSuccess", page.activity.onCloseLocation());

        // With GPS off, starting location shows a dialog whose negative button opens the location
        // source settings.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        page.activity.onStartLocation();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // "ตกลง"
        Page.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, page.nextStartedActivity().getAction());
    }

    @Test
    public void appInfoAndDownloadApp() throws Exception {
        Page page = new Page();
        JSONObject app = new JSONObject(page.activity.getAppNameVersion());
        assertEquals("FBB", app.getString("AppName"));
        assertEquals("1.0", app.getString("Version"));
        // The message is compared exactly, down to its trailing space.
        page.activity.downloadApp();   // a Shop build is not in the store
        assertEquals("ติดต่อ CMIT เพื่อติดตั้ง AIS ", dialogMessage());
    }

    @Test
    public void pageLinksAndSslError() {
        Page page = new Page();
        WebView web = page.webView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        String deep = "https://gotofbb.app/7";
        // A resolve info is registered so that an app handles the deep link; with it, the WebView
        // client starts a VIEW intent for the link instead of loading it.
        shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(deep)),
                ShadowResolveInfo.newResolveInfo("Fibre", "fibre", "fibre.Main"));
        client.shouldOverrideUrlLoading(web, deep);
        assertEquals(deep, page.nextStartedActivity().getDataString());
        // Links to PDF files also leave the WebView through a VIEW intent.
        client.shouldOverrideUrlLoading(web, "https://shop.app/bill.pdf");
        assertEquals("https://shop.app/bill.pdf", page.nextStartedActivity().getDataString());
        page.activity.openWebUrl("https://shop.app/help");
        assertEquals("https://shop.app/help", page.nextStartedActivity().getDataString());
        // An empty URL only shows a message dialog.
        page.activity.openExternalWeb("");
        assertEquals("ไม่พบ Url กรุณาลองใหม่อีกครั้ง!", dialogMessage());

        client.onLoadResource(web, "https://shop.app/");   // the loading dialog, as Android calls it first
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://shop.app/"));
        // The positive button of the SSL dialog cancels the handler and never lets the load
        // proceed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertFalse(shadowOf(handler).wasProceedCalled());

        // Navigating to this URL finishes the activity.
        client.shouldOverrideUrlLoading(web, "https://fbbback.app/");
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void downloadFile() {
        Page page = new Page();
        page.activity.downloadFileUrl("http://127.0.0.1:8080/file.pdf");
        DownloadManager manager = (DownloadManager) page.activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        // The first request queued with DownloadManager has a destination under the public
        // Download folder, in a subfolder, with the file name taken from the URL.
        Uri target = shadowOf(shadowOf(manager).getRequest(0)).getDestination();
        assertTrue(target.toString(), target.getPath().endsWith("/Download/Ais-fibre/file.pdf"));
        // The completion broadcast is handled on the main looper, which shows the toast.
        page.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Page.idle();
        assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsWebViewPageAndProgress() {
        Page page = new Page();
        WebView web = page.webView();
        // A load progress of 40 makes the progress bar visible; after the configuration change,
        // the placeholder still holds the same WebView and the bar stays visible.
        page.activity.onCardLoadProgress(40);
        Configuration landscape = new Configuration(page.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        page.controller.configurationChange(landscape);
        assertSame(web, page.webView());
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.progress_bar).getVisibility());
    }
}
