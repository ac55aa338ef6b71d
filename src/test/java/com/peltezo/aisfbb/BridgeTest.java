package com.peltezo.aisfbb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.Base64;

import javax.imageio.ImageIO;

/** The bridge calls that MainActivity answers by itself, as the page makes them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /** Answers MediaStore's DATA column with the picked file's path. */
    public static class Gallery extends ContentProvider {
        static String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[]{path});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String image(Page page, int width, int height) throws Exception {
        File file = new File(page.activity.getCacheDir(), width + ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    /** The image the page got between the tags. */
    static BufferedImage sent(String url, String open, String close) throws Exception {
        String b64 = url.substring(url.indexOf(open) + open.length(), url.indexOf(close));
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
    }

    static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void scanBarcode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Page page = new Page();
        page.activity.scanBarcode();
        Intent scan = page.nextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        ActivityController<CaptureActivity> capture = Page.open(CaptureActivity.class, scan);
        DecoratedBarcodeView scanner = capture.get().findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner);
        assertEquals("Scan Barcode/QR Code", scanner.getStatusView().getText().toString());
        for (int i = 0; i < 100 && scanner.getBarcodeView().getFramingRect() == null; i++) {
            Thread.sleep(50);   // zxing's camera thread opens and sets up the camera
            idle();
        }
        assertNotNull(scanner.getBarcodeView().getFramingRect());
        capture.pause();

        page.returnResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8850999320007")
                .putExtra("SCAN_RESULT_FORMAT", "EAN_13").putExtra("SCAN_RESULT_IMAGE_PATH", image(page, 320, 160)));
        String url = page.lastUrl();
        assertTrue(url, url.startsWith("javascript:onBarcodeCallback('<barcode>8850999320007</barcode><format>EAN_13</format><base64>"));
        assertEquals(160, sent(url, "<base64>", "</base64>").getHeight());

        page.returnResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:onCallback()", page.lastUrl());
    }

    @Test
    public void galleryImage() throws Exception {
        Page page = new Page();
        page.activity.onSelectImageFromGallery();
        Intent pick = page.nextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertArrayEquals(new String[]{"image/jpeg", "image/png"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Gallery.path = image(page, 300, 200);
        page.returnResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        String url = page.lastUrl();
        assertTrue(url, url.startsWith("javascript:onSelectImageFromGalleryCallback('<image>"));
        BufferedImage img = sent(url, "<image>", "</image>");
        assertEquals(600, img.getWidth());   // landscape turned upright, 600 wide
        assertEquals(900, img.getHeight());
    }

    @Test
    public void location() throws Exception {
        Page page = new Page();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) page.activity.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location gps = new Location("gps");
        gps.setLatitude(18.7883);
        gps.setLongitude(98.9853);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);

        page.activity.onStartLocation();
        assertEquals("{\"Latitude\":\"18.7883\",\"Longitude\":\"98.9853\"}", page.activity.onGetPosition());
        assertEquals("CloseSuccess", page.activity.onCloseLocation());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        page.activity.onStartLocation();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // "ตกลง"
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, page.nextStartedActivity().getAction());
    }

    @Test
    public void appAndDeviceInfo() throws Exception {
        Page page = new Page();
        JSONObject app = new JSONObject(page.activity.getAppNameVersion());
        assertEquals("FBB", app.getString("AppName"));
        assertEquals("1.0", app.getString("Version"));
        assertEquals("Android", app.getString("OsName"));
        assertEquals("Shop", app.getString("AppType"));
        assertEquals("FBB", page.activity.onGetChannel());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:1a:2b:3c:4d:5e");
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 5}));
        shadowOf((WifiManager) page.activity.getSystemService(Activity.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("021A2B3C4D5E", page.activity.getMacAddress());
        assertEquals("127.0.0.5", page.activity.getIpAddress());

        page.activity.downloadApp();   // a Shop build is not in the store
        assertEquals("ติดต่อ CMIT เพื่อติดตั้ง AIS ", dialogMessage());
    }

    @Test
    public void pageLinksAndSslError() {
        Page page = new Page();
        WebView web = page.webView();
        WebViewClient client = shadowOf(web).getWebViewClient();

        String deep = "https://gotofbb.app/order?id=7";
        ResolveInfo fibre = new ResolveInfo();
        fibre.activityInfo = new ActivityInfo();
        fibre.activityInfo.packageName = "fibre";
        fibre.activityInfo.name = "fibre.Main";
        shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(deep)), fibre);
        assertTrue(client.shouldOverrideUrlLoading(web, deep));
        assertView(deep, page.nextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.app/bill.pdf"));
        assertView("https://shop.app/bill.pdf", page.nextStartedActivity());
        page.activity.openWebUrl("https://shop.app/help");
        assertView("https://shop.app/help", page.nextStartedActivity());
        page.activity.openExternalWeb("");
        assertEquals("ไม่พบ Url กรุณาลองใหม่อีกครั้ง!", dialogMessage());

        client.onLoadResource(web, "https://shop.app/");   // the loading dialog, as Android calls it first
        final boolean[] proceeded = {false};
        client.onReceivedSslError(web, new SslErrorHandler() {
            public void proceed() { proceeded[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://shop.app/"));
        assertEquals("The certificate authority is not trusted. Do you want to continue anyway?", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // "continue"
        idle();
        assertTrue(proceeded[0]);

        assertTrue(client.shouldOverrideUrlLoading(web, "https://fbbback.app/"));
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void downloadFile() {
        Page page = new Page();
        page.activity.downloadFileUrl("http://127.0.0.1:8080/file.pdf");
        DownloadManager dm = (DownloadManager) page.activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Ais-fibre/file.pdf");
        assertEquals(Uri.fromFile(target), shadowOf(shadowOf(dm).getRequest(0)).getDestination());

        page.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsWebViewPageAndProgress() {
        new UserSettings(RuntimeEnvironment.getApplication()).set("web-url", "https://shop.app/start");
        Page page = new Page();
        WebView web = page.webView();
        assertEquals("https://shop.app/start", page.lastUrl());
        page.activity.onCardLoadProgress(40);   // the card reader's progress
        assertEquals("javascript:onProgressCallback('40')", page.lastUrl());

        Configuration landscape = new Configuration(page.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        page.controller.configurationChange(landscape);
        assertSame(web, page.webView());
        assertEquals("javascript:onProgressCallback('40')", page.lastUrl());   // nothing reloaded
        ProgressBar bar = page.activity.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
    }
}
