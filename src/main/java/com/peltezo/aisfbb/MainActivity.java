/*
 * Hosts one WebView page and exposes this activity to the page's JavaScript as aisNative, so the
 * page can drive native features: ID card reading over USB, location, printing, camera, signature
 * and barcode capture, downloads, sharing and a screenshot watermark. Bridge calls start other
 * activities or readers. Results come back through onActivityResult, through Handler messages from
 * IDCardManager, or through the IDReaderListener callbacks of UsbIDReader, and most replies reach
 * the page by loading a javascript: URL that calls a named callback. Card state lives in shared
 * fields (docFields, bytesPhoto, lastProgress, isCardPresented, isReader); both reader paths write
 * them and sendIccCommand reads them when the page polls. Several large payloads pass between
 * activities through the static GlobarClass.base64Str.
 */
package com.peltezo.aisfbb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.peltezo.acs_idcard.IDReaderInterface;
import com.peltezo.acs_idcard.IDReaderListener;
import com.peltezo.acs_idcard.UsbIDReader;
import com.peltezo.aisfbb.camera.cameraActivity;
import com.peltezo.aisfbb.camera.cameraAlienActivity;
import com.peltezo.aisfbb.camera.cameraFaceActivity;
import com.peltezo.aisfbb.camera.cameraIdCardActivity;
import com.peltezo.aisfbb.camera.cameraPassPortActivity;
import com.peltezo.aisfbb.config.Config;
import com.peltezo.aisfbb.print.PrintActivity;
import com.peltezo.aisfbb.print.PrintIPThermalActivity;
import com.peltezo.aisfbb.print.PrintPDFActivity;
import com.peltezo.aisfbb.print.PrintPdfFromUrlActivity;
import com.peltezo.aisfbb.signPad.SignatureActivity;
import com.peltezo.aisfbb.signPad.signatureMyChannelActivity;
import com.peltezo.aisfbb.util.DownloadFile;
import com.peltezo.aisfbb.watermark.ScreenshotDetectionActivity;
import com.peltezo.aisfbb.watermark.WatermarkOverlay;
import com.peltezo.aisfbb.widget.BitmapUtil;
import com.peltezo.idcard.IDCardManager;
import com.peltezo.idthaibaselib.IDCardData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending ScreenshotDetectionActivity supplies the onScreenCaptured callbacks that drive the
 * watermark. Implementing IDReaderListener lets UsbIDReader report plug, card and read events
 * straight to this activity.
 */
public class MainActivity extends ScreenshotDetectionActivity implements IDReaderListener {
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult. Value 6 is
     * shared by every camera-style activity (photo, ID card crop, passport, alien card, face), and
     * their results are all handled the same way. REQUEST_IMAGE_CAPTURE also serves as the
     * permission request code in onCreate.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_SIGNATURE = 2;
    private static final int REQUEST_CAPTURE_ID = 3;
    private static final int REQUEST_SIGNATURE_MYCHANNEL = 5;
    private static final int REQUEST_PdfFromUrl = 7;
    private static final int REQUEST_IMAGE_CAPTURE_Sign = 6;
    private static final int REQUEST_ImageFromAlbum = 8;
    private static final String TAG = "MainActivity";
    /**
     * One-shot start URL. When it is non-empty, initWebView loads it instead of the saved setting
     * and resets it to empty, so it affects only the next WebView created.
     */
    public static String urlLogin = "";
    AlertDialog alertDialog;
    CountDownTimer myCountdownTimer;
    String packageName = "";
    String appVersion = "";
    String playStoreVersion = "";
    String channel = "";
    /**
     * Starting coordinates that onGetPosition reports until a last-known location or a listener
     * update overwrites them. They are kept as strings because they are only put into JSON.
     */
    String latitude = "13.7858029";
    String longitude = "100.5463687";
    /**
     * Set by getLocation once the GPS provider is found enabled. While it stays false, each
     * onResume retries getLocation.
     */
    Boolean processLocation = false;

    private static final int REQUEST_READ_ID = 1234;
    /**
     * Equal to the code IntentIntegrator uses when it starts the scanner, so the scan result
     * arrives in onActivityResult under this value.
     */
    private static final int REQUEST_SCAN_BARCODE = IntentIntegrator.REQUEST_CODE;

    private IDCardManager idManager;
    /**
     * Last card profile, keyed by field name (DocID, ThaiFirstName, Birthdate and so on). The
     * Handler fills it on a completed read, or setProfileASC does. It is set back to null on card
     * insert or removal, and null tells getResultReadCardUSB that no profile is ready.
     */
    private HashMap<String, String> docFields;
    /**
     * Raw photo bytes from the last read. Commands 4 and 5 and both JSON builders read it
     * alongside docFields.
     */
    private byte[] bytesPhoto;
    private ProgressBar progressBar;
    /**
     * The view where the webview will live.
     */
    private FrameLayout webViewPlaceholder;
    /**
     * WebView that is always added to the placeholder.
     */
    private WebView webview = null;

    private String imageFilePath;
    private Context context;
    private String weburl;
    /**
     * Last reported read progress. It is kept so onConfigurationChanged can restore the progress
     * bar and command 3 can report it, and it is reset to 0 when a card or reader event ends or
     * restarts a read.
     */
    private int lastProgress = 0;
    private int StartState = 0;
    /**
     * Card state as the literal text that command 2 returns to the page, either Presented or
     * Absent.
     */
    private String isCardPresented = "Absent";

    private UsbManager usbManager;
    private PendingIntent mPermissionIntent;
    /**
     * Broadcast action of the PendingIntent handed to UsbManager.requestPermission. mReceiver
     * listens for it to learn whether access was granted.
     */
    private String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Vendor and product id of the reader that initIdCard asks permission for. findReader
     * overwrites them with the pair of the device it matched.
     */
    private int ccid_vendor_id = 1423;
    private int ccid_product_id = 38208;
    private ProgressDialog progressDialog;
    private String Position;
    private String wifiMac;
    private UserSettings settings = null;
    /**
     * UsbIDReader used on the ASC path. It is null whenever that path is closed, and initIdCard
     * opens a new one only while it is null.
     */
    private IDReaderInterface _reader;
    /**
     * True once a reader has been matched, opened or granted. Command 0 reports it as Presented or
     * Absent.
     */
    private boolean isReader = false;
    private String readerUSB = "";
    public LocationManager mLocationManager;
    private AlertDialog alert;

    // #Watermark
    RelativeLayout relWaterMark;
    WatermarkOverlay watermarkOverlay;
    Bitmap bitMapWaterMark;
    Date dateWaterMark;
    long sizeWaterMark = 0;
    /**
     * Path of the last screenshot handled. onScreenCaptured skips a repeated callback for the same
     * path, and waterMark rewrites the file at this path.
     */
    String pathWaterMark = "";
    /**
     * Watches the watermarked screenshot file. It is stopped and cleared in onPause and onDestroy.
     */
    FileObserver fileObserver = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setColorStatusBar();

        // Runtime permissions exist from Android M on. The request dialog appears only when at
        // least one of the storage, camera or location permissions is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

            if (!hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_IMAGE_CAPTURE);
            }

        }

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        settings = new UserSettings(this);

        String urlfdnameConfig = getResources().getString(R.string.urlnameconfig);
        // The start URL comes from UserSettings, under the key named by the urlnameconfig string
        // resource.
        weburl = settings.get(urlfdnameConfig);

        // The WebView must exist before anything below, or the Handler, loads javascript: URLs
        // into it.
        initWebView();

        imageFilePath = null;

        wifiMac = getWiFiMac();
        // Builds the card-error alert without showing it; the Handler later shows or dismisses it.
        // Until this runs, alert is null and the Handler's null checks skip it.
        showError(this);
        getVersionApp();

        // #Watermark
        relWaterMark = (RelativeLayout) findViewById(R.id.relWaterMark);
        // The watermark layer starts hidden; the page turns it on through visibleWaterMark.
        relWaterMark.setVisibility(View.INVISIBLE);
        watermarkOverlay = (WatermarkOverlay) findViewById(R.id.WaterMarkOverlay);

    }

    /**
     * Receives messages from IDCardManager, which initIdCard creates with this Handler. It is
     * built in a field initializer on the main thread, so its callbacks run there and can touch
     * views directly. Messages with what 9000 are reader events, and arg1 picks the kind: 9901
     * carries a status string, 9902 a progress value in arg2, 9903 a finished read with the
     * Document map and Photo bytes, and 9904 an error text. Returning true marks them handled; any
     * other what goes to default handling.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 9000) {
                Bundle bundle = msg.getData();
                switch (msg.arg1) {
                    case 9901: {
                        String status = bundle.getString("msg");
                        // Only these four exact status texts are acted on, and any other text
                        // changes no state. The status text itself is passed on to the page
                        // callback.
                        if (status.equals("Card inserted")) {
                            docFields = null;
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(0);
                            if (alert != null) {
                                alert.dismiss();
                            }
                            lastProgress = 0;
                            isCardPresented = "Presented";
                            Log.d("Card:", "Insert");
                            Toast.makeText(getApplicationContext(), "Card inserted!", Toast.LENGTH_LONG).show();
                            webview.loadUrl("javascript:onCardInsertedCallback('" + status + "')");
                        } else if (status.equals("Card removed")) {
                            progressBar.setVisibility(View.GONE);
                            progressBar.setProgress(0);
                            isCardPresented = "Absent";
                            docFields = null;
                            Log.d("Card:", "remove");
                            Toast.makeText(getApplicationContext(), "Card remove!", Toast.LENGTH_LONG).show();
                            webview.loadUrl("javascript:onCardRemovedCallback('" + status + "')");
                            if (alert != null) {
                                alert.dismiss();
                            }
                            lastProgress = 0;
                        } else if (status.equals("Reader open success")) {
                            progressBar.setVisibility(View.GONE);
                            progressBar.setProgress(0);
                            if (alert != null) {
                                alert.dismiss();
                            }
                            lastProgress = 0;
                            isCardPresented = "Absent";
                            isReader = true;
                            Toast.makeText(getApplicationContext(), "iCard plugged!", Toast.LENGTH_LONG).show();
                            webview.loadUrl("javascript:onReaderPluggedCallback('" + status + "')");
                        } else if (status.equals("Unable to open reader")) {
                            progressBar.setVisibility(View.GONE);
                            progressBar.setProgress(0);
                            if (alert != null) {
                                // Here the prebuilt alert is shown rather than dismissed, so a
                                // failed open is the one status that puts the card-error dialog on
                                // screen.
                                alert.show();
                            }
                            lastProgress = 0;
                            isCardPresented = "Absent";
                            isReader = false;
                            webview.loadUrl("javascript:onReadFailCallback('" + status + "')");
                        }

                    }
                    break;
                    case 9903: {
                        // The map and the photo must both be stored before convertProfileToJson
                        // runs below, because it reads both fields.
                        docFields = (HashMap<String, String>) bundle.getSerializable("Document");
                        bytesPhoto = bundle.getByteArray("Photo");
                        if (alert != null) {
                            alert.dismiss();
                        }
                        progressBar.setVisibility(View.GONE);
                        progressBar.setProgress(0);

                        Toast.makeText(getApplicationContext(), "Read Completed", Toast.LENGTH_LONG).show();
                        String jsonProfile = convertProfileToJson();
                        webview.loadUrl("javascript:onReadCompleteCallback('" + jsonProfile + "')");
                    }
                    break;
                    case 9904: {
                        String errorMsg = bundle.getString("msg");
                        Log.d("Error:", errorMsg);
                        progressBar.setVisibility(View.GONE);
                        progressBar.setProgress(0);
                        lastProgress = 0;
                        // An error resets progress but leaves docFields and the alert as they
                        // were.
                        webview.loadUrl("javascript:onReadFailCallback('" + errorMsg + "')");
                    }
                    break;
                    case 9902:
                        if (alert != null) {
                            alert.dismiss();
                        }
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(msg.arg2);
                        lastProgress = msg.arg2;
                        // lastProgress is saved so that a later poll with command 3, or a
                        // configuration change, reports the same value.
                        webview.loadUrl("javascript:onProgressCallback('" + String.format("%d", lastProgress) + "')");
                        break;
                }
                return true;
            }
            return false;
        }
    });

    /**
     * Registered in initIdCard on the CCID path for two actions. A granted USB permission
     * configures IDCardManager with the device and UsbManager under the Alcor setting and starts
     * it. A detach stops the manager and drops it and the UsbManager, so the next sendIccCommand
     * runs initIdCard's setup again. A denied permission, or a broadcast without a device, changes
     * nothing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            idManager.setConfig("Alcor", new Object[]{usbDevice, usbManager, true});
                            idManager.start();

                            isReader = true;
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (usbDevice != null) {
                        isCardPresented = "Absent";
                        isReader = false;
                        Toast.makeText(getApplicationContext(), "iCard unplugged!", Toast.LENGTH_LONG).show();
                        if (idManager != null) {
                            idManager.stop();
                            try {
                                idManager = null;
                                usbManager = null;
                            } catch (Exception ex) {
                            }
                        }
                        webview.loadUrl("javascript:onReaderUnpluggedCallback('" + "Unplugged" + "')");
                    }
                }

            }
        }

    };

    private void setColorStatusBar() {
        // Called only from onCreate. The window flags and color it sets belong to the window, so
        // they outlast the setContentView calls in onConfigurationChanged.
        Window window = this.getWindow();
        // Clear the FLAG_TRANSLUCENT_STATUS flag first
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Then add the FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Now finally change the status bar color.
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.bgBut));
    }

    // Show WaterMark
    @JavascriptInterface
    public void initWaterMark(final String waterMarkText, final String waterMarkColor, final String waterMarkAlpha) {
        // Bridge methods run on a WebView worker thread rather than the UI thread, so view changes
        // are posted with runOnUiThread. This variant hides the layer while it stores the new
        // text, color and alpha; they show once something makes the layer visible.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                relWaterMark.setVisibility(View.INVISIBLE);
                setWaterMark(waterMarkText, waterMarkColor, waterMarkAlpha);
            }
        });
    }

    /**
     * Shows the layer and applies the given settings in one UI-thread step. If the values are
     * rejected, the layer still becomes visible, with the overlay's earlier settings.
     */
    @JavascriptInterface
    public void visibleWaterMark(final String waterMarkText, final String waterMarkColor, final String waterMarkAlpha) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                relWaterMark.setVisibility(View.VISIBLE);
                setWaterMark(waterMarkText, waterMarkColor, waterMarkAlpha);
            }
        });
    }

    /**
     * Both INVISIBLE and GONE map to inVisible, so the page cannot tell a hidden layer from a
     * removed one.
     */
    @JavascriptInterface
    public String getVisibilityWaterMark() {
        return relWaterMark.getVisibility() == View.VISIBLE ? "visible" : "inVisible";
    }

    /**
     * An empty color or alpha skips its check and is stored as an empty string. A color must be #
     * plus 3, 6 or 8 hex digits in either case, so #f00 and #FF000080 pass while red and #12345
     * fail. An alpha must be digits only, so 128 passes and 0.5 fails. Alpha is checked first, so
     * when both are bad only the alpha error is shown, and a rejected pair leaves the overlay's
     * previous values in place. Any exception, such as a null color or alpha, is shown as a dialog
     * instead of propagating.
     */
    private void setWaterMark(final String waterMarkText, final String waterMarkColor, final String waterMarkAlpha) {
        try {
            Pattern colorPattern = Pattern.compile("#([0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8})", Pattern.CASE_INSENSITIVE);
            boolean matchColor = true;
            boolean matchAlfa = true;
            if (!waterMarkColor.equals(""))
                matchColor = colorPattern.matcher(waterMarkColor).matches();

            if (!waterMarkAlpha.equals(""))
                matchAlfa = TextUtils.isDigitsOnly(waterMarkAlpha);

            if (!matchAlfa) {
                displayDialog(this, "Invalid Alpa\n" + waterMarkAlpha);
            } else if (!matchColor) {
                displayDialog(this, "Invalid color\n" + waterMarkColor);
            } else {
                watermarkOverlay.waterMarkText = waterMarkText;
                watermarkOverlay.waterMarkColor = waterMarkColor;
                watermarkOverlay.waterMarkAlpha = waterMarkAlpha;
                // invalidate makes the overlay redraw with the new values on its next draw pass.
                watermarkOverlay.invalidate();
            }
        } catch (Exception e) {
            displayDialog(this, "Invalid\n" + e.toString());
        }
    }

    /**
     * GONE, unlike the INVISIBLE used by initWaterMark, also frees the layer's layout space.
     * onScreenCaptured treats both as not visible.
     */
    @JavascriptInterface
    public void inVisibleWaterMark() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                relWaterMark.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The screen layout has changed: remove the webview from the placeholder
        // before calling the default implementation of this event (which, in turn,
        // will load a new layout from the resources and this will again pick up the
        // WebView and add it once again to the placeholder.
        if (webview != null) {
            webViewPlaceholder.removeView(webview);
        }
        super.onConfigurationChanged(newConfig);
        // The fresh layout brings a new progress bar and new watermark views, so the state of the
        // old ones is carried over below. The WebView itself survives in its field, and
        // initWebView only re-attaches it.
        setContentView(R.layout.activity_main);
        initWebView();
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // A read in progress, for example lastProgress 40, reappears on the new bar. A value of 0
        // leaves the bar as the layout defines it.
        if(lastProgress > 0)
        {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(lastProgress);
        }
        // #Watermark: the new layout's views, showing what the old ones showed
        WatermarkOverlay oldOverlay = watermarkOverlay;
        watermarkOverlay = (WatermarkOverlay) findViewById(R.id.WaterMarkOverlay);
        setWaterMark(oldOverlay.waterMarkText, oldOverlay.waterMarkColor, oldOverlay.waterMarkAlpha);
        findViewById(R.id.relWaterMark).setVisibility(relWaterMark.getVisibility());
        relWaterMark = (RelativeLayout) findViewById(R.id.relWaterMark);
    }

    /**
     * The WebView's history state goes into the same bundle, so onRestoreInstanceState can hand it
     * back to restoreState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webview.saveState(outState);
        Log.d(TAG, "Save instant state");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webview.restoreState(savedInstanceState);
        Log.d(TAG, "Restore instant state");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent setting = new Intent(this, SettingActivity.class);
            startActivity(setting);
            return true;
        } else if (id == R.id.action_refresh) {
            // The refresh item shows the watermark layer with empty text, color and alpha; these
            // pass validation and replace the overlay's settings. The exit item only hides the
            // layer.
            visibleWaterMark("", "", "");
            return true;
        } else if (id == R.id.action_exit) {
            inVisibleWaterMark();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Tears down in this order: the screenshot observer stops, location updates are removed, and
     * the USB receiver is unregistered. The try block absorbs the IllegalArgumentException thrown
     * when the receiver was never registered or was already removed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
        onCloseLocation();
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception ex) {
        }
    }
    /**
     * Initialize a webview if it does not exist, or reuse it if it already exists.
     */
    private void initWebView() {
        // This is where we hold our webview.
        webViewPlaceholder = (FrameLayout) findViewById(R.id.webViewPlaceholder);
        // The WebView is built and configured only on the first call. Later calls, from
        // onConfigurationChanged, keep the same instance with its page and settings and only add
        // it to the new placeholder below.
        if (webview == null) {
            // We have not webview yet? Create it.
            webview = new WebView(this);
            // Create Layout Paramters for webview
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webview.setLayoutParams(params);

            // Configure the webview to our liking
            WebSettings setting = webview.getSettings();
            setting.setJavaScriptEnabled(true);

            //Enable Web pinch zoom
            setting.setSupportZoom(true);
            setting.setBuiltInZoomControls(true);
            setting.setDisplayZoomControls(false);

            setting.setLoadsImagesAutomatically(true);

            //Enable local storage
            setting.setDomStorageEnabled(true);

            setting.setCacheMode(WebSettings.LOAD_DEFAULT);
            setting.setAppCacheEnabled(true);

            webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webview.setScrollbarFadingEnabled(true);

            // Remote debugging is switched off first and then on again only for debuggable builds,
            // so other builds end with it off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            // Set Webs Chrome Client to receive better JS details.
            webview.setWebChromeClient(new WebChromeClient());

            // Each new WebView starts empty: its HTTP cache, the legacy WebView databases and all
            // web storage are wiped before the first load.
            webview.clearCache(true);
            this.deleteDatabase("webview.db");
            this.deleteDatabase("webviewCache.db");
            WebStorage.getInstance().deleteAllData();
            // For the Shop app type, the proxy is applied before the first page request and again
            // after each page finishes.
            if (this.getResources().getString(R.string.app_type).equals("Shop")) {
                setupProxy();
            }
            // A pending urlLogin replaces the configured start URL once and is then cleared, so
            // the next WebView uses the setting again.
            if (!urlLogin.equals("")) {
                weburl = urlLogin;
                urlLogin = "";
            }
            //Load this webview
            webview.loadUrl(weburl);

            // Exposes this activity's public methods marked @JavascriptInterface to page scripts
            // as window.aisNative.
            webview.addJavascriptInterface(this, "aisNative");
            webview.setWebViewClient(new WebViewClient() {
                boolean timeout = true;
                boolean loadPage = true;

                public void onLoadResource(WebView view, String url) {
                    // The spinner dialog is created and shown on the first resource load of this
                    // activity and is not recreated, because progressDialog is never set back to
                    // null. Later pages only dismiss it if it is still showing.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle(" Loading AIS Fibre... "); // Setting Title
                        progressDialog.setMessage("Please wait."); // Setting Message
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Shop builds reapply the proxy after every finished page, so the proxy toast
                    // also appears each time.
                    if (getResources().getString(R.string.app_type).equals("Shop")) {
                        setupProxy();
                    }
                    timeout = false;

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon){
                    super.onPageStarted(view, url, favicon);
                    final Runnable myRunnable = new Runnable() {
                        public void run() {
                            if (timeout){
                                loadPage = false;
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                    };
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse ){
                    // An HTTP error status on any resource, not only the main page, closes the
                    // loading spinner.
                    loadPage = false;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    int certificateId = error.getPrimaryError();
                    String message = "SSL Certificate error.";
                    switch (certificateId) {
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired.";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = "The certificate Hostname mismatch.";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid.";
                            break;
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted.";
                            break;
                    }
                    message += " The page can't be opened.";

                    builder.setTitle("SSL Certificate Error");
                    builder.setMessage(message);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // handler here is the SslErrorHandler parameter, which shadows the
                            // activity's message Handler field.
                            handler.cancel();
                        }
                    });
                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.contains("https://gotofbb")) {
                        //Go to Fibre App
                        Intent showDetailActivity = new Intent(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(url);
                        showDetailActivity.setData(uri);

                        if (showDetailActivity.resolveActivity(getPackageManager()) != null) {
                            startActivity(showDetailActivity);
                        }
                        Log.d("Deep link", url);
                        return true;
                    } else if (url.contains("https://fbbback")) {
                        Log.d("Deep link Back", url);
                        finish();
                        return true;

                    }
                    if (url.contains(".pdf")) {
                        openExternalWeb(url);
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, url);
                }


            });

        }

        // Add the stored webview to the placeholder in the view
        webViewPlaceholder.addView(webview);
    }

    /**
     * Reads the proxy mode, host and port from Config. The port is parsed before the try blocks,
     * so a non-numeric port throws NumberFormatException out of this method. Mode proxy routes the
     * WebView through host and port via ProxyUtility, and any other mode resets it. Both branches
     * show a toast, and failures are logged and toasted rather than thrown.
     */
    private void setupProxy() {
        Config mSetting = new Config(this);
        String proxy = mSetting.getProxy();
        String hostProxy = mSetting.getHost();
        int port = Integer.parseInt(mSetting.getPort());

        if (proxy.equals("proxy")) {

            try {
                Toast.makeText(getApplicationContext(), "Set Proxy", Toast.LENGTH_LONG).show();
                ProxyUtility.setProxy("android.app.Application", this.getApplicationContext(), webview, hostProxy, port);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "WebView proxy error", Toast.LENGTH_LONG).show();
                Log.e(this.getClass().getSimpleName(), "WebView proxy error", ex);
            }
        } else {
            try {
                ProxyUtility.resetProxy("android.app.Application", this.getApplicationContext(), port);
                Toast.makeText(getApplicationContext(), "Reset proxy", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Log.e(this.getClass().getSimpleName(), "WebView proxy error", ex);
                Toast.makeText(getApplicationContext(), "WebView proxy error", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Check if the user has granted all of the given permissions.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        // Returns true when the context or the list is null. It stops at the first permission not
        // granted; for example, a denied camera permission gives false without the rest being
        // checked.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Puts a non-cancelable card-error dialog with a Thai message into the alert field without
     * showing it; the Handler shows it when the reader fails to open and dismisses it on other
     * events. Called from onCreate on the UI thread, runOnUiThread runs the block at once, so
     * alert is set before onCreate returns.
     */
    private void showError(final Activity act) {
        act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                alert = new AlertDialog.Builder(act).create();
                alert.setMessage("ไม่สามารถอ่านบัตรได้!");

                alert.setCancelable(false);
                alert.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

            }
        });
    }


    /**
     * Returns the Wi-Fi MAC with colons removed and letters upper-cased; for example, a1:b2:c3
     * becomes A1B2C3. A null or empty value from WifiInfo yields null, which getMacAddress passes
     * straight to the page.
     */
    private String getWiFiMac() {
        WifiManager wifiMan = (WifiManager) getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddr = wifiInf.getMacAddress();
        if (macAddr == null || macAddr.isEmpty()) {
            macAddr = null;
        } else {
            macAddr = macAddr.replace(":", "");
            macAddr = macAddr.toUpperCase();
        }

        return macAddr;
    }

    /**
     * Fills packageName and appVersion from this package's PackageInfo. appVersion becomes error
     * if the lookup fails.
     */
    private void getVersionApp() {

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            packageName = pInfo.packageName;
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "error";
        }
    }

    /**
     * Only the GPS provider counts, so a device with network location on but GPS off is treated as
     * having location disabled.
     */
    private boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    //*******Javascript interface*******//
    //JavascriptInterface for open external Web
    @android.webkit.JavascriptInterface
    public void openExternalWeb(final String url) {
        //URL check empty
        if (url.equals("")) {
            // An empty URL shows a Thai-language dialog instead of starting an intent. Any other
            // string is parsed and handed to whichever app handles ACTION_VIEW for it;
            // shouldOverrideUrlLoading uses this same path for PDF links.
            displayDialog(this, "ไม่พบ Url กรุณาลองใหม่อีกครั้ง!");
        } else {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }

    //JavascriptInterface for share (internal and External)
    //options = 3 downloads and shares the file, other options share the content as text
    @android.webkit.JavascriptInterface
    public void shareContentUrl(String content, String options) throws UnsupportedEncodingException {
        if (options.equals("3")) {
            // The content and option string are handed to DownloadFile, which is started with
            // execute and not awaited here.
            DownloadFile downloadFile = new DownloadFile(content, options, MainActivity.this);
            downloadFile.execute();
        } else {
            // Only spaces are encoded; for example, a b.pdf becomes a%20b.pdf. The text is then
            // shared as plain text through the system chooser.
            String contentNew = content.replaceAll(" ", "%20");
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, contentNew);
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, "Share"));
        }
    }

    //JavascriptInterface for download file
    @android.webkit.JavascriptInterface
    public void downloadFileUrl(String contentFileUrl) {
        // DownloadManager saves the file in a fixed subfolder of the public Downloads directory,
        // named after the URL's last path segment. For example, a URL ending in /files/report.pdf
        // is saved as report.pdf in that subfolder, with report.pdf as the notification title.
        DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri Download_Uri = Uri.parse(contentFileUrl);
        String folderName = Download_Uri.getLastPathSegment();
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
        request.setTitle(folderName);
        request.setDescription("Downloading");
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Ais-fibre" + "/" + folderName);
        downloadManager.enqueue(request);
        // onComplete is registered on each call and unregisters itself on the first completion
        // broadcast it receives.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    BroadcastReceiver onComplete = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            Toast.makeText(getApplicationContext(), "Download Complete", Toast.LENGTH_LONG).show();
            unregisterReceiver(onComplete);
        }
    };

    //JavascriptInterface for open MyGoal Web
    @android.webkit.JavascriptInterface
    public void openMyGoal(String json) {
        // The JSON must hold a string urlMyGoal, which is forwarded as an extra to
        // WebViewMyGoalActivity. Bad JSON or a missing key raises JSONException, which is reported
        // in a dialog.
        try {
            JSONObject jsonOD = new JSONObject(json);
            String urlMyGoal = jsonOD.getString("urlMyGoal");
            Intent myGoal = new Intent(MainActivity.this, WebViewMyGoalActivity.class);
            myGoal.putExtra("urlMyGoal", urlMyGoal);
            startActivity(myGoal);
        } catch (JSONException e) {
            e.printStackTrace();
            GlobarClass.displayDialog(this, e.toString());
        }
    }

    /**
     * With GPS on, this starts location updates; otherwise it asks the user to open the location
     * settings.
     */
    @JavascriptInterface
    public void onStartLocation() {
        if (isGPSEnabled()) {
            Log.v(TAG, "GetLocation");
            getLocation();
        } else {
            showAlertConfirm();
        }

    }

    /**
     * Leaves updates untouched if getLocation never created the manager, and returns CloseSuccess
     * in both cases. onDestroy also calls it.
     */
    @JavascriptInterface
    public String onCloseLocation() {
        if (mLocationManager != null) mLocationManager.removeUpdates(mLocationListener);
        return "CloseSuccess";
    }

    /**
     * Starts or refreshes updates and returns the current strings at once, as JSON with Latitude
     * and Longitude. Fixes that arrive later only show up in the next call, so the first call can
     * return the built-in defaults or the last known fix. With GPS off, it shows the settings
     * prompt and returns an empty string.
     */
    @JavascriptInterface
    public String onGetPosition() {
        if (isGPSEnabled()) {
            getLocation();
            Map<String, String> positionMap = new HashMap<String, String>();
            positionMap.put("Latitude", latitude);
            positionMap.put("Longitude", longitude);

            JSONObject json = new JSONObject(positionMap);
            return json.toString();
        } else {
            showAlertConfirm();
            return "";
        }
    }


    private void getLocation() {

        Log.v(TAG, "GetLocation");

        if (isGPSEnabled()) {
            // If neither fine nor coarse location is granted, it only asks for them, with request
            // code 1, and reads no position this time. With either one granted, it registers for
            // updates.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                Log.v("FBB", "Has permission");
                mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
                boolean network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);


                // Each enabled provider is registered for updates every 3000 ms or 1 m of
                // movement, and seeds the fields from its last known fix. GPS is read second, so
                // when both providers have a fix the GPS one wins.
                if(network_enabled){
                    this.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 1, mLocationListener);
                    Location location = this.mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        latitude = String.valueOf(location.getLatitude());
                        longitude = String.valueOf(location.getLongitude());
                    }
                }
                if(gps_enabled){
                    this.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, mLocationListener);
                    Location location = this.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        latitude = String.valueOf(location.getLatitude());
                        longitude = String.valueOf(location.getLongitude());
                    }
                }
            }
            // processLocation becomes true even when only the permission request was made, so
            // onResume stops retrying after the first attempt with GPS on.
            processLocation = true;
        } else {
            showAlertConfirm();
        }
    }

    /**
     * Each update overwrites latitude and longitude; status and provider changes are ignored.
     * onCloseLocation removes this listener.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            Log.v("WEAVER_", "Location Change");
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Each resume retries getLocation until processLocation is set, so once the user comes back
     * from location settings with GPS on, updates start.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (processLocation == false) {
            getLocation();
        }

    }

    /**
     * Screenshot watching stops while the activity is paused. onScreenCaptured creates a new
     * observer for the next screenshot.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Back presses skip the default handling; GlobarClass.exitApp decides how to leave.
     */
    @Override
    public void onBackPressed() {
        GlobarClass.exitApp(this);
    }

    private void showAlertConfirm() {
        // A new builder is made on every call, but a dialog is created only when none from an
        // earlier call is still on screen, so repeated location calls do not stack prompts.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Setting Dialog Title
        builder.setTitle("Ais FBB");
        builder.setMessage("กรุณาเปิด location ก่อนใช้งาน");

        // Cancel button does nothing
        builder.setPositiveButton("ยกเลิก", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // OK button opens the location settings
        builder.setNegativeButton("ตกลง", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialog.cancel();
            }
        });


        // Only show the dialog if it is not already showing
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = builder.create();
            alertDialog.show();
        }

    }


    /**
     * Only reader 0 (USB) is handled; any other value returns null. Each call first runs
     * initIdCard, so polling status commands from the page also detects, opens or reopens the
     * reader before getResultReadCardUSB maps the command to a reply. The reader-name setting is
     * rewritten to iCard on every call.
     */
    @JavascriptInterface
    public String sendIccCommand(int reader, int command, String message) {
        String result = null;
        settings.set("reader-name", "iCard");

        if (reader == 0) // USB
        {
            initIdCard(command);
            result = getResultReadCardUSB(command);
        }

        return result;
    }

    /**
     * Command table: 0 gives reader Presented or Absent; 1 the fixed text CCID; 2 card Presented
     * or Absent; 3 progress as a decimal string; 4 the profile as 0000#000000#DocID#... from
     * convertProfile; 5 the photo as unwrapped Base64; 6 OK; 7 closes the reader and returns an
     * empty string; anything else an error text. Commands 4 and 5 return an empty string until a
     * read has filled docFields, and for 5 also bytesPhoto.
     */
    private String getResultReadCardUSB(int command) {
        String result = "";

        switch (command) {
            case 0:
                result = isReader ? "Presented" : "Absent";
                break;
            case 1:
                result = "CCID";
                break;
            case 2:
                result = isCardPresented;
                break;
            case 3:
                result = String.format("%d", lastProgress);
                break;
            case 4:
                if (docFields == null) break;
                String profile = convertProfile();
                result = "0000" + "#" + profile;
                break;
            case 5:
                if (docFields == null || bytesPhoto == null) break;
                result = Base64.encodeToString(bytesPhoto, Base64.NO_WRAP);
                break;
            case 6:
                result = "OK";
                break;
            case 7:
                closeIdCard();
                result = "";
                break;
            default:
                result = "ERROR! unknow command";
                break;
        }

        return result;
    }

    /**
     * Resets the card state and shuts down both reader paths. UsbIDReader stops detecting, is
     * closed and is dropped, and the USB receiver is unregistered, with the error ignored when it
     * was not registered. When this is reached through command 7, initIdCard has already run with
     * command 7; on the CCID path that registers the receiver and requests permission but skips
     * creating IDCardManager.
     */
    private void closeIdCard() {
        isCardPresented = "Absent";
        isReader = false;
        lastProgress = 0;
        handler.removeMessages(0);

        if (idManager != null) {
            idManager.stop();

            try {
                // The one-second sleep runs on whichever thread called. For command 7 that is the
                // JavaScript bridge thread, so the page's call blocks for that long before the
                // manager is dropped.
                Thread.sleep(1000);
                idManager = null;
            } catch (InterruptedException e) {
            }
        }
        if (_reader != null) {
            _reader.stopAutoDetect();
            _reader.close();
            _reader = null;
        }
        usbManager = null;

        try {
            unregisterReceiver(mReceiver);
        } catch (Exception ex) {
        }
        Toast.makeText(getApplicationContext(), "Close", Toast.LENGTH_LONG).show();
    }

    /**
     * Scans every attached USB device against three vendor and product pairs. The first two report
     * Ccid and the third reports ASC, and the matched pair is copied into ccid_vendor_id and
     * ccid_product_id. When several devices match, the last one in the device map's order wins. No
     * match returns an empty string and leaves isReader and the stored ids unchanged.
     */
    private String findReader(int readerIndex) {
        String reader = "";
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();

        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();

            if (device.getVendorId() == 1423 && device.getProductId() == 38208) {
                reader = "Ccid";
                ccid_vendor_id = 1423;
                ccid_product_id = 38208;
                isReader = true;
            } else if (device.getVendorId() == 1839 && device.getProductId() == 37068) {
                reader = "Ccid";
                ccid_vendor_id = 1839;
                ccid_product_id = 37068;
                isReader = true;
            } else if (device.getVendorId() == 1839 && device.getProductId() == 45312) {
                reader = "ASC";
                ccid_vendor_id = 1839;
                ccid_product_id = 45312;
                isReader = true;
            }
        }

        return reader;
    }

    private void initIdCard(int command) {
        handler.removeMessages(0);
        // On the CCID path, any open UsbIDReader is released first. If no IDCardManager exists
        // yet, the receiver is registered, a manager is created (except for command 7) and
        // permission is requested for the matched device; mReceiver then starts the manager once
        // permission arrives. With a manager already present, none of this repeats, so repeated
        // polls do not re-register or re-request.
        readerUSB = findReader(0);
        if (readerUSB.equals("Ccid")) {
            if (_reader != null) {
                _reader.removeListener(this);
                _reader.close();
                _reader = null;
            }

            if (idManager == null) {
                usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                Intent intent = new Intent(ACTION_USB_PERMISSION);
                mPermissionIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ACTION_USB_PERMISSION);
                intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                registerReceiver(mReceiver, intentFilter);

                if (command != 7) {
                    idManager = new IDCardManager(this, handler);
                }

                Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();

                while (iterator.hasNext()) {
                    UsbDevice device = iterator.next();

                    if (device.getVendorId() == ccid_vendor_id && device.getProductId() == ccid_product_id) {
                        usbManager.requestPermission(device, mPermissionIntent);
                        break;
                    }
                }
            }
        } else if (readerUSB.equals("ASC")) {
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception ex) {
            }

            if (idManager != null) {
                idManager.stop();
                idManager = null;
            }

            if (_reader == null) {
                mPermissionIntent = null;
                usbManager = null;

                _reader = new UsbIDReader(this);

                _reader.open();
                _reader.addListener(this);
            }
        } else {
            isCardPresented = "Absent";
            lastProgress = 0;
        }
    }

    @JavascriptInterface
    public void exitApp() {
        GlobarClass.exitApp(this);
    }

    /**
     * The printer address comes from the ip-address user setting and the preview flag travels as
     * an extra. The PDF Base64 goes through the static GlobarClass.base64Str, which other bridge
     * calls also overwrite.
     */
    @JavascriptInterface
    public void printBase64PDF(String base64Str, String isPreview) {
        Intent print = new Intent(this, PrintPDFActivity.class);
        UserSettings settings = new UserSettings(this);
        String printer = settings.get("ip-address");
        print.putExtra("printer", printer);
        print.putExtra("preview", isPreview);
        GlobarClass.base64Str = base64Str;
        startActivity(print);
    }


    /**
     * Thermal printing takes its IP from Config instead of the user settings, and passes two
     * payloads through GlobarClass: base64Str and base64StrShow.
     */
    @JavascriptInterface
    public void printIPPdfThermal(String base64Str, String base64StrShow, String isPreview) {
        Intent print = new Intent(this, PrintIPThermalActivity.class);
        Config config = new Config(this);
        String printerIP = config.getIpThermal();
        print.putExtra("printer", printerIP);
        print.putExtra("preview", isPreview);
        GlobarClass.base64Str = base64Str;
        GlobarClass.base64StrShow = base64StrShow;
        startActivity(print);
    }

    /**
     * The base64Str argument is passed as the url extra. The screen is started for a result, so
     * onActivityResult calls the page's onCallback when it closes, whatever its result code.
     */
    @JavascriptInterface
    public void printDirectPdfFromUrl(String base64Str, String isPreview) {
        Intent print = new Intent(this, PrintPdfFromUrlActivity.class);
        UserSettings settings = new UserSettings(this);
        String printer = settings.get("ip-address");
        print.putExtra("printer", printer);
        print.putExtra("preview", isPreview);
        print.putExtra("url", base64Str);
        startActivityForResult(print, REQUEST_PdfFromUrl);
    }

    /**
     * Sends the payload with empty html and orientation extras. printToNetworkOrientation below
     * differs only by passing an orientation and catching a failed start.
     */
    @JavascriptInterface
    public void printToNetwork(String base64Str) {
        Intent print = new Intent(this, PrintActivity.class);
        UserSettings settings = new UserSettings(this);
        String printer = settings.get("ip-address");
        print.putExtra("printer", printer);
        print.putExtra("html", "");
        print.putExtra("orientation", "");
        GlobarClass.base64Str = base64Str;
        startActivity(print);
    }


    //JavascriptInterface printToNetwork with Orientation
    @android.webkit.JavascriptInterface
    public void printToNetworkOrientation(String html, String orientation) {
        Intent print = new Intent(this, PrintActivity.class);
        UserSettings settings = new UserSettings(this);
        String printer = settings.get("ip-address");
        print.putExtra("printer", printer);
        print.putExtra("html", "");
        print.putExtra("orientation", orientation);
        GlobarClass.base64Str = html;
        try {
            startActivity(print);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The result returns as REQUEST_SIGNATURE; onActivityResult then reads the image from
     * GlobarClass.base64Str when the status is done.
     */
    @android.webkit.JavascriptInterface
    public void captureSignature() {
        final Intent signatureIntent = new Intent(this, SignatureActivity.class);
        startActivityForResult(signatureIntent, REQUEST_SIGNATURE);
    }

    /**
     * Both MyChannel variants return their images as byte-array extras under key_signature_image
     * and key_signature_image_with_card. This one passes an empty image extra.
     */
    @JavascriptInterface
    public void captureSignatureMyChannel() {
        Intent signatureIntent = new Intent(this, signatureMyChannelActivity.class);
        signatureIntent.putExtra("image", "");
        startActivityForResult(signatureIntent, REQUEST_SIGNATURE_MYCHANNEL);
    }

    /**
     * The card image drawn behind the signature goes through GlobarClass.base64Str, and the base64
     * extra is left empty.
     */
    @JavascriptInterface
    public void captureSignatureWithCardImage(String base64Image) {
        Intent signatureIntent = new Intent(this, signatureMyChannelActivity.class);
        signatureIntent.putExtra("base64", "");
        GlobarClass.base64Str = base64Image;
        startActivityForResult(signatureIntent, REQUEST_SIGNATURE_MYCHANNEL);
    }

    /**
     * Starts the scanner for all formats on camera 0, with beep, free orientation and a saved
     * barcode image. onActivityResult reads the image path back from SCAN_RESULT_IMAGE_PATH.
     */
    @android.webkit.JavascriptInterface
    public void scanBarcode() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("Scan Barcode/QR Code");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(true);
        integrator.setOrientationLocked(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }

    /**
     * Photo, ID card crop, passport, alien card and face capture all return under
     * REQUEST_IMAGE_CAPTURE_Sign. onActivityResult sends GlobarClass.base64Str to
     * onCropPhotoCallback once the status is done, so the reply does not say which capture
     * produced it.
     */
    @JavascriptInterface
    public void takePhotoFromCamera() {
        final Intent cameraIntent = new Intent(this, cameraActivity.class);
        startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE_Sign);
    }

    /**
     * This variant posts the activity start to the UI thread, while the other captures start it
     * from the bridge thread directly.
     */
    @JavascriptInterface
    public void cropPhotoFromCamera() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent cameraIdCardIntent = new Intent(MainActivity.this, cameraIdCardActivity.class);
                startActivityForResult(cameraIdCardIntent, REQUEST_IMAGE_CAPTURE_Sign);
            }
        });
    }

    /**
     * UsbIDReader reports the reader as opened. Card auto-detection starts, the state is reset to
     * a reader with no card, and the page gets onReaderPluggedCallback.
     */
    @Override
    public void onUsbDeviceConnected() {
        Toast.makeText(getApplicationContext(), "ReaderASC plugged!", Toast.LENGTH_LONG).show();
        _reader.startAutoDetect(true, true);
        isCardPresented = "Absent";
        isReader = true;
        progressBar.setProgress(0);
        lastProgress = 0;
        progressBar.setVisibility(View.GONE);
        webview.loadUrl("javascript:onReaderPluggedCallback('" + "Reader Plugged" + "')");
    }

    /**
     * The reader is stopped, closed and dropped here, so the next initIdCard on the ASC path opens
     * a new one.
     */
    @Override
    public void onUsbDeviceDisconnected() {
        Toast.makeText(getApplicationContext(), "ReaderASC unplugged!", Toast.LENGTH_LONG).show();
        isCardPresented = "Absent";
        docFields = null;
        isReader = false;
        progressBar.setProgress(0);

        _reader.stopAutoDetect();
        _reader.close();
        _reader = null;

        webview.loadUrl("javascript:onReaderUnpluggedCallback('" + "Unplugged" + "')");
    }

    /**
     * Mirrors the Handler's insert and remove cases for the ASC path. Both clear docFields, so no
     * earlier card's data can be polled; insert shows the progress bar from 0 and removal hides
     * it.
     */
    @Override
    public void onCardStatusChanged(boolean present) {
        if (present) {
            Toast.makeText(getApplicationContext(), "CardASC inserted!", Toast.LENGTH_LONG).show();
            progressBar.setProgress(0);
            lastProgress = 0;
            progressBar.setVisibility(View.VISIBLE);
            isCardPresented = "Presented";
            webview.loadUrl("javascript:onCardInsertedCallback('" + "Card inserted" + "')");
            docFields = null;
        } else {
            Toast.makeText(getApplicationContext(), "CardASC removed!", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
            lastProgress = 0;
            isCardPresented = "Absent";
            webview.loadUrl("javascript:onCardRemovedCallback('" + "Card removed" + "')");
            docFields = null;
        }
    }

    /**
     * Progress is applied on the UI thread and kept in lastProgress, for command 3 and for
     * configuration changes.
     */
    @Override
    public void onCardLoadProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
                lastProgress = progress;
                webview.loadUrl("javascript:onProgressCallback('" + lastProgress + "')");
            }
        });
    }

    /**
     * setProfileASC runs first so docFields and bytesPhoto are ready for commands 4 and 5;
     * setProfileASCJson then pushes the same data to the page.
     */
    @Override
    public void onCardLoadCompleted(final IDCardData data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Read Completed", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);

                setProfileASC(data);
                setProfileASCJson(data);
            }
        });
    }

    /**
     * Progress is cleared and the page notified on the UI thread. The Read Error dialog is posted
     * separately by displayDialog.
     */
    @Override
    public void onCardLoadError(final int errorCode, final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
                lastProgress = 0;
                webview.loadUrl("javascript:onReadFailCallback('" + "Card Load Error" + "')");

            }
        });
        displayDialog(this, "Read Error!");
    }


    /**
     * Builds the JSON that onReadCompleteCallback receives on the IDCardManager path. DocID is
     * renamed IdCardNo and the other keys keep their names. GlobarClass.formatDate is applied to
     * Birthdate, IssueDate, ExpireDate, RequestNo and LaserID, and the photo is added as unwrapped
     * Base64. docFields and bytesPhoto must both be set.
     */
    public String convertProfileToJson() {
        Map<String, String> jcardMap = new HashMap<String, String>();
        jcardMap.put("IdCardNo", docFields.get("DocID"));
        jcardMap.put("ThaiTitleName", docFields.get("ThaiTitleName"));
        jcardMap.put("ThaiFirstName", docFields.get("ThaiFirstName"));
        jcardMap.put("ThaiMiddleName", docFields.get("ThaiMiddleName"));
        jcardMap.put("ThaiLastName", docFields.get("ThaiLastName"));
        jcardMap.put("EnglishTitleName", docFields.get("EnglishTitleName"));
        jcardMap.put("EnglishFirstName", docFields.get("EnglishFirstName"));
        jcardMap.put("EnglishMiddleName", docFields.get("EnglishMiddleName"));
        jcardMap.put("EnglishLastName", docFields.get("EnglishLastName"));
        jcardMap.put("Birthdate", GlobarClass.formatDate(docFields.get("Birthdate")));
        jcardMap.put("Sex", docFields.get("Sex"));
        jcardMap.put("Address", docFields.get("Address"));
        jcardMap.put("Moo", docFields.get("Moo"));
        jcardMap.put("Trok", docFields.get("Trok"));
        jcardMap.put("Soi", docFields.get("Soi"));
        jcardMap.put("Thanon", docFields.get("Thanon"));
        jcardMap.put("Tumbol", docFields.get("Tumbol"));
        jcardMap.put("Amphur", docFields.get("Amphur"));
        jcardMap.put("Province", docFields.get("Province"));
        jcardMap.put("IssuePlace", docFields.get("IssuePlace"));
        jcardMap.put("IssueDate", GlobarClass.formatDate(docFields.get("IssueDate")));
        jcardMap.put("ExpireDate", GlobarClass.formatDate(docFields.get("ExpireDate")));
        jcardMap.put("ChipID", docFields.get("ChipID"));
        jcardMap.put("RequestNo", GlobarClass.formatDate(docFields.get("RequestNo")));
        jcardMap.put("LaserID", GlobarClass.formatDate(docFields.get("LaserID")));
        jcardMap.put("Base64Image", Base64.encodeToString(bytesPhoto, Base64.NO_WRAP));

        JSONObject json = new JSONObject(jcardMap);
        return json.toString();
    }

    /**
     * Joins 25 fields with # after the fixed prefix 000000, in the order below:
     * 000000#DocID#ThaiTitleName#...#LaserID. The meaning lies in each slot's position, so
     * reordering changes what every later slot holds. A missing field appears as the text null,
     * and only the three date fields pass through GlobarClass.formatDate.
     */
    private String convertProfile() {
        String profile = "000000#" + docFields.get("DocID");

        profile += "#" + docFields.get("ThaiTitleName");
        profile += "#" + docFields.get("ThaiFirstName");
        profile += "#" + docFields.get("ThaiMiddleName");
        profile += "#" + docFields.get("ThaiLastName");

        profile += "#" + docFields.get("EnglishTitleName");
        profile += "#" + docFields.get("EnglishFirstName");
        profile += "#" + docFields.get("EnglishMiddleName");
        profile += "#" + docFields.get("EnglishLastName");

        profile += "#" + GlobarClass.formatDate(docFields.get("Birthdate"));

        profile += "#" + docFields.get("Sex");

        profile += "#" + docFields.get("Address");

        profile += "#" + docFields.get("Moo");
        profile += "#" + docFields.get("Trok");
        profile += "#" + docFields.get("Soi");
        profile += "#" + docFields.get("Thanon");
        profile += "#" + docFields.get("Tumbol");
        profile += "#" + docFields.get("Amphur");
        profile += "#" + docFields.get("Province");

        profile += "#" + docFields.get("IssuePlace");
        profile += "#" + GlobarClass.formatDate(docFields.get("IssueDate"));
        profile += "#" + GlobarClass.formatDate(docFields.get("ExpireDate"));

        profile += "#" + docFields.get("ChipID");
        profile += "#" + docFields.get("RequestNo");
        profile += "#" + docFields.get("LaserID");

        return profile;
    }

    /**
     * Sends the ASC read straight to the page with the same keys as convertProfileToJson, but
     * reformats dates here: the text from index 6, then characters 4 and 5, then the first four,
     * joined by dashes. For example, 20200131 becomes 31-01-2020. A date shorter than six
     * characters throws StringIndexOutOfBoundsException. RequestNo and LaserID pass unchanged.
     */
    private void setProfileASCJson(IDCardData data) {
        Map<String, String> jcardMap = new HashMap<String, String>();
        jcardMap.put("IdCardNo", data.nationalID);
        jcardMap.put("ThaiTitleName", data.thaiTitleName);
        jcardMap.put("ThaiFirstName", data.thaiFirstName);
        jcardMap.put("ThaiMiddleName", data.thaiMiddleName);
        jcardMap.put("ThaiLastName", data.thaiLastName);
        jcardMap.put("EnglishTitleName", data.englishTitleName);
        jcardMap.put("EnglishFirstName", data.englishFirstName);
        jcardMap.put("EnglishMiddleName", data.englishMiddleName);
        jcardMap.put("EnglishLastName", data.englishLastName);
        String date = data.birthDate;
        String reformattedStr = date.substring(6) + "-" + date.substring(4, 6) + "-" + date.substring(0, 4);
        jcardMap.put("Birthdate", reformattedStr);
        jcardMap.put("Sex", data.sex);
        jcardMap.put("Address", data.address);
        jcardMap.put("Moo", data.moo);
        jcardMap.put("Trok", data.trok);
        jcardMap.put("Soi", data.soi);
        jcardMap.put("Thanon", data.thanon);
        jcardMap.put("Tumbol", data.tumbol);
        jcardMap.put("Amphur", data.amphur);
        jcardMap.put("Province", data.province);
        jcardMap.put("IssuePlace", data.issuePlace);

        date = data.issueDate;
        reformattedStr = date.substring(6) + "-" + date.substring(4, 6) + "-" + date.substring(0, 4);
        jcardMap.put("IssueDate", reformattedStr);
        date = data.expireDate;
        reformattedStr = date.substring(6) + "-" + date.substring(4, 6) + "-" + date.substring(0, 4);
        jcardMap.put("ExpireDate", reformattedStr);

        jcardMap.put("ChipID", data.chipID);
        jcardMap.put("RequestNo", data.requestNo);
        jcardMap.put("LaserID", data.laserID);
        bytesPhoto = data.getPhoto();
        jcardMap.put("Base64Image", Base64.encodeToString(bytesPhoto, Base64.NO_WRAP));

        JSONObject json = new JSONObject(jcardMap);
        webview.loadUrl("javascript:onReadCompleteCallback('" + json.toString() + "')");
    }

    /**
     * Copies the card data into docFields under the key names the Handler path uses, so
     * convertProfile and command 4 work for both readers. Dates stay raw here and are formatted
     * when read out.
     */
    private void setProfileASC(IDCardData data) {
        docFields = new HashMap<String, String>();
        docFields.put("DocID", data.nationalID);
        docFields.put("ThaiTitleName", data.thaiTitleName);
        docFields.put("ThaiFirstName", data.thaiFirstName);
        docFields.put("ThaiMiddleName", data.thaiMiddleName);
        docFields.put("ThaiLastName", data.thaiLastName);
        docFields.put("EnglishTitleName", data.englishTitleName);
        docFields.put("EnglishFirstName", data.englishFirstName);
        docFields.put("EnglishMiddleName", data.englishMiddleName);
        docFields.put("EnglishLastName", data.englishLastName);

        docFields.put("Birthdate", data.birthDate);
        docFields.put("Sex", data.sex);
        docFields.put("Address", data.address);

        docFields.put("Moo", data.moo);
        docFields.put("Trok", data.trok);
        docFields.put("Soi", data.soi);
        docFields.put("Thanon", data.thanon);
        docFields.put("Tumbol", data.tumbol);
        docFields.put("Amphur", data.amphur);
        docFields.put("Province", data.province);

        docFields.put("IssuePlace", data.issuePlace);
        docFields.put("IssueDate", data.issueDate);
        docFields.put("ExpireDate", data.expireDate);

        docFields.put("ChipID", data.chipID);
        docFields.put("RequestNo", data.requestNo);
        docFields.put("LaserID", data.laserID);

        bytesPhoto = data.getPhoto();
    }

    @JavascriptInterface
    public void cropBorderPhotoFromCamera() {
    }

    @JavascriptInterface
    public void cropPassPortFromCamera() {
        final Intent cameraPassportIntent = new Intent(this, cameraPassPortActivity.class);
        startActivityForResult(cameraPassportIntent, REQUEST_IMAGE_CAPTURE_Sign);
    }

    @JavascriptInterface
    public void cropAlienFromCamera() {
        final Intent cameraAlienIntent = new Intent(this, cameraAlienActivity.class);
        startActivityForResult(cameraAlienIntent, REQUEST_IMAGE_CAPTURE_Sign);
    }


    @JavascriptInterface
    public void takeFacePhoto() {
        final Intent cameraFaceIntent = new Intent(this, cameraFaceActivity.class);
        startActivityForResult(cameraFaceIntent, REQUEST_IMAGE_CAPTURE_Sign);
    }

    /**
     * Returns JSON with AppName, Version, OsName set to Android, and AppType. Version is null when
     * the package lookup fails.
     */
    @JavascriptInterface
    public String getAppNameVersion() {
        PackageInfo pInfo;
        String version = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appName = getResources().getString(R.string.app_name);
        Map<String, String> myMap = new HashMap<String, String>();
        myMap.put("AppName", appName);
        myMap.put("Version", version);
        myMap.put("OsName", "Android");
        myMap.put("AppType", getResources().getString(R.string.app_type));
        JSONObject json = new JSONObject(myMap);

        return json.toString();
    }

    @JavascriptInterface
    public String getMacAddress() {
        return getWiFiMac();
    }


    /**
     * Unlike openExternalWeb, this does not check for an empty URL and passes it straight into the
     * ACTION_VIEW intent.
     */
    @JavascriptInterface
    public void openWebUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(goToMarket);
    }

    @JavascriptInterface
    public void downloadApp() {
        String appType = getResources().getString(R.string.app_type);
        if (appType.equals("Shop")) {
            displayDialog(this, "ติดต่อ CMIT เพื่อติดตั้ง AIS ");
        } else {
            String mUrl = "market://details?id=" + getPackageName();
            Uri uri = Uri.parse(mUrl);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        }
    }

    /**
     * WifiInfo gives the address as an int, which is formatted as dotted IPv4 text. Without a
     * Wi-Fi connection the int is 0, shown as 0.0.0.0.
     */
    @JavascriptInterface
    public String getIpAddress() {
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    }

    /**
     * Each request code is tested in its own if block, and most replies go to the page as a
     * single-quoted string inside a javascript: URL. The REQUEST_READ_ID branch joins
     * SerialNumber, AtrString and each Profile entry with #, for example S#A#x#y. It wraps that
     * together with the Base64 photo as <profile>...</profile><photo>...</photo>, and the photo
     * part is empty when no bytes came back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_READ_ID) {
            Bundle b = data.getExtras();
            ArrayList<String> datas = b.getStringArrayList("Profile");
            String serialNumber = b.getString("SerialNumber");
            String atr = b.getString("AtrString");

            serialNumber = serialNumber + "#" + atr;
            Iterator<String> iterator = datas.iterator();
            while (iterator.hasNext()) {
                serialNumber += "#" + iterator.next();
            }

            byte[] bytes = b.getByteArray("Photo");

            String photo = "";
            if (bytes != null) {
                photo = Base64.encodeToString(bytes, Base64.NO_WRAP);
            }

            String dataResult = "<profile>" + serialNumber + "</profile><photo>" + photo + "</photo>";
            webview.loadUrl("javascript:jcardResultCallback('" + dataResult + "')");
        }

        // Shared result for every camera-style capture. Nothing is sent unless the returned status
        // is done, compared ignoring case.
        if (requestCode == REQUEST_IMAGE_CAPTURE_Sign && resultCode == Activity.RESULT_OK) {
            String strStatus = data.getExtras().getString("status");
            if (strStatus.equalsIgnoreCase("done")) {
                String dataResult = "<camera>" + GlobarClass.base64Str + "</camera>";
                webview.loadUrl("javascript:onCropPhotoCallback('" + dataResult + "')");
            }
        }

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            File imgFile = new File(imageFilePath);

            if (imgFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFilePath, options);
                final int width = options.outWidth;  // you have the width
                final int height = options.outHeight; // you have the height

                final int MAX_IMAGE_DIMENSION = 800;

                // Determine how much to scale down the image
                double scaleFactor = (double) MAX_IMAGE_DIMENSION / (double) Math.max(width, height);

                // Scale the image dimensions so the final image is not
                // larger than the max allowed dimension
                final int scaledWidth = (int) Math.round(width * scaleFactor);
                final int scaledHeight = (int) Math.round(height * scaleFactor);

                // The sample size aims for a longest side of about 800 px. For 3000x2000:
                // scaleFactor is 800/3000, the scaled size 800x533, and min(3000/800, 2000/533) =
                // min(3, 3) = 3. The decoder rounds this down to a power of two, so the bitmap
                // decodes at 1500x1000. Images already smaller than 800 give a quotient of 0,
                // which the decoder treats as 1.
                int inSampleSize = Math.min(width / scaledWidth, height / scaledHeight);

                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                options.inPurgeable = true;

                Bitmap myBitmap = BitmapFactory.decodeFile(imageFilePath, options);

                //Rotate
                ExifInterface exif;
                try {
                    exif = new ExifInterface(imageFilePath);
                    // EXIF orientations 6, 8 and 3 are undone by rotating 90, 270 and 180 degrees.
                    // A value of 0 is also rotated 90 degrees, and any other value leaves the
                    // bitmap as decoded.
                    Log.d("EXIF value", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                    if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("6")) {
                        myBitmap = GlobarClass.rotate(myBitmap, 90);
                    } else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("8")) {
                        myBitmap = GlobarClass.rotate(myBitmap, 270);
                    } else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("3")) {
                        myBitmap = GlobarClass.rotate(myBitmap, 180);
                    } else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("0")) {
                        myBitmap = GlobarClass.rotate(myBitmap, 90);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String base64Img = GlobarClass.ImgTo64BaseString(this, myBitmap);
                String dataResult = "<camera>" + base64Img + "</camera>";

                // The bitmap is recycled and the temporary file removed only after the Base64
                // string exists, because recycling first would leave nothing to encode.
                myBitmap.recycle();
                imgFile.delete();

                webview.loadUrl("javascript:onCameraCallback('" + dataResult + "')");

            }
        }
        if (requestCode == REQUEST_SIGNATURE && resultCode == Activity.RESULT_OK) {
            String strStatus = data.getExtras().getString("status");
            if (strStatus.equalsIgnoreCase("done")) {
                String dataResult = "<signature>" + GlobarClass.base64Str + "</signature>";
                // Line breaks are stripped because a raw newline inside the single-quoted
                // JavaScript string would end the call with a syntax error.
                dataResult = dataResult.replace("\n", "");
                webview.loadUrl("javascript:onSignatureCallback('" + dataResult + "')");
            }
        }


        //signature my channel callback
        if (requestCode == REQUEST_SIGNATURE_MYCHANNEL && resultCode == Activity.RESULT_OK) {

            // The two byte arrays become Base64 strings: the signature over the card image, and
            // the signature alone. They are passed as the first and second arguments of
            // onSignatureWithCardImageCallback.
            BitmapUtil bitmapUtil = BitmapUtil.getInstance();
            byte[] signatureImageBytes;
            byte[] signatureImageWithCardBytes;

            signatureImageBytes = data.getByteArrayExtra("key_signature_image");
            signatureImageWithCardBytes = data.getByteArrayExtra("key_signature_image_with_card");


            String imageSignWithBG = bitmapUtil.convertToBase64(bitmapUtil.convertToBitmap(signatureImageWithCardBytes));
            String imageSignNoBG = bitmapUtil.convertToBase64(bitmapUtil.convertToBitmap(signatureImageBytes));

            String resultAll = "<signature>" + imageSignWithBG + "</signature>";
            String resultSign = "<signature>" + imageSignNoBG + "</signature>";
            webview.loadUrl("javascript:onSignatureWithCardImageCallback('" + resultAll + "','" + resultSign + "')");
        }

        //barcode callback
        if (requestCode == REQUEST_SCAN_BARCODE && resultCode == Activity.RESULT_OK) {
            // parseActivityResult returns null when the code does not belong to the scanner.
            // Otherwise the contents and format name come from it, and the saved image path comes
            // from the intent.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                //Get barcode data
                String barcode = result.getContents();
                String formatName = result.getFormatName();
                String ImagePath = data.getStringExtra("SCAN_RESULT_IMAGE_PATH");
                String base64Img = "";

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(ImagePath, options);
                final int width = options.outWidth;  // you have the width
                final int height = options.outHeight; // you have the height

                final int MAX_IMAGE_DIMENSION = 800;

                // Determine how much to scale down the image
                double scaleFactor = (double) MAX_IMAGE_DIMENSION / (double) Math.max(width, height);

                // Scale the image dimensions so the final image is not
                // larger than the max allowed dimension
                final int scaledWidth = (int) Math.round(width * scaleFactor);
                final int scaledHeight = (int) Math.round(height * scaleFactor);

                // Same 800 px downsampling as the camera branch. A 1280x720 scan gives a scaled
                // size of 800x450 and min(1280/800, 720/450) = 1, so it decodes at full size.
                int inSampleSize = Math.min(width / scaledWidth, height / scaledHeight);

                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                options.inPurgeable = true;

                //scan bitmap from intent
                Bitmap barCodeImg = BitmapFactory.decodeFile(ImagePath, options);


                base64Img = GlobarClass.ImgTo64BaseString(this, barCodeImg);

                String resultXml = "<barcode>" + barcode + "</barcode><format>" + formatName + "</format>";
                resultXml += "<base64>" + base64Img + "</base64>";
                // a JS string literal; % escaped as well, since loadUrl decodes %XX in a javascript: URL
                webview.loadUrl("javascript:onBarcodeCallback(" + JSONObject.quote(resultXml).replace("%", "\\u0025") + ")");
                Log.d(TAG, "Barcode - " + resultXml);
            } else {
                Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_SCAN_BARCODE && resultCode != Activity.RESULT_OK) {
            // A cancelled or failed scan still reports back to the page, through onCallback with
            // no arguments.
            webview.loadUrl("javascript:onCallback()");
        }

        if (requestCode == REQUEST_PdfFromUrl) {
            // Any close of the PDF-from-URL print screen, successful or not, triggers onCallback.
            webview.loadUrl("javascript:onCallback()");
        }

        if (requestCode == REQUEST_CAPTURE_ID && resultCode == RESULT_OK) {
            Bundle b = data.getExtras();
            // The page receives ERROR! when the activity returns no IMAGE_FULL bytes; otherwise it
            // receives the Base64 image wrapped in <camera>.
            byte[] bytes = b.getByteArray("IMAGE_FULL");
            String photo = "ERROR!";

            if (bytes != null) {
                photo = "<camera>" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "</camera>";
            }

            webview.loadUrl("javascript:onCaptureIDCallback('" + photo + "')");
        }
        // ImageFromAlbum select
        if (requestCode == REQUEST_ImageFromAlbum && resultCode == RESULT_OK) {
            Uri selectedImageUri = data.getData();
            String[] column = {MediaStore.Images.ImageColumns.DATA};
            // The file path is read from the picked image's MediaStore DATA column.
            Cursor cursor = getContentResolver().query(selectedImageUri, column, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(column[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
            Bitmap scaledBitmap;
            // Landscape images are turned 90 degrees and scaled to width 600 with the aspect kept;
            // for example, 4000x3000 becomes 3000x4000 and then 600x800. Portrait and square
            // images are scaled to exactly 600x800 whatever their ratio, so 1000x2000 is stretched
            // to 600x800.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap bMapRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                scaledBitmap = Bitmap.createScaledBitmap(bMapRotate, 600, Math.round(600 / ((float) bMapRotate.getWidth() / (float) bMapRotate.getHeight())), false);
            } else {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, 600, 800, false);
            }
            // The page receives the GlobarClass Base64 of the scaled bitmap, wrapped in <image>.
            String base64Img = GlobarClass.ImgTo64BaseString(this, scaledBitmap);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] imageBytes = baos.toByteArray();
            String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            String dataResult = "<image>" + base64Img + "</image>";
            webview.loadUrl("javascript:onSelectImageFromGalleryCallback('" + dataResult + "')");
        }

    }

    /**
     * Finds the newest image in the external MediaStore by descending _id and deletes its file if
     * it exists. Errors are printed and otherwise ignored.
     */
    private void deleteTempFile() {
        String filePath = null;
        try {
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,};
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "_id DESC");//get a cursor to the multimedia file

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    Uri imagerUri = Uri.parse(imagePath);
                    filePath = imagerUri.toString();//the path of the last image in the media store
                    cursor.close();
                }

                if (filePath != null) {
                    File newFile = new File(filePath);
                    if (newFile.exists()) {
                        newFile.delete(); //if the image file exists, delete it
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to fileName under the external storage root.
     */
    private void saveBitmap(Bitmap bitmap, String fileName) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File f = null;
        byte[] bitmapdata = bytes.toByteArray();
        try {
            f = new File(Environment.getExternalStorageDirectory(), fileName);
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(bitmapdata);
            fos.close();

        } catch (IOException e1) {
        }
    }

    /**
     * Posts a non-cancelable dialog with one OK button to the UI thread, so bridge methods and
     * listener callbacks on other threads can call it. The local alert is separate from the
     * card-error alert field.
     */
    private void displayDialog(final Activity context, final String msg) {
        context.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setMessage(msg);
                alert.setCancelable(false);
                alert.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        });
    }

    /**
     * Full display size in pixels from the system resources, which needs no activity instance.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }


    @JavascriptInterface
    public String onGetChannel() {
        return "FBB";
    }

    // JavascriptInterface for Select Image Profile from gallery
    @JavascriptInterface
    public void onSelectImageFromGallery() {
        // Opens a picker for images, narrowed to JPEG and PNG by EXTRA_MIME_TYPES. The result
        // returns as REQUEST_ImageFromAlbum.
        Intent picIntentForProfile = new Intent(Intent.ACTION_PICK);

        picIntentForProfile.setType("image/*");
        picIntentForProfile.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        startActivityForResult(picIntentForProfile, REQUEST_ImageFromAlbum);
    }

    /**
     * ScreenshotDetectionActivity calls this with each new screenshot path, and a repeat of the
     * last path is ignored. The watermark is burned into the file only while the on-screen layer
     * is not visible; when the layer is visible, it already appears in the capture.
     */
    @Override
    public void onScreenCaptured(String path) {
        if (!pathWaterMark.equals(path)) {
            Log.d("onScreenCaptured", path);
            pathWaterMark = path;

            if (relWaterMark.getVisibility() != View.VISIBLE) {

                waterMark(openFileName());
                // Watch the screenshot file and re-apply the watermark if it gets replaced
                if (fileObserver != null) {
                    fileObserver.stopWatching();
                    fileObserver = null;
                }
                // When the observer gets DELETE_SELF for the watched file, it stops itself first,
                // so the delete inside waterMark cannot trigger it again. It then pauses 200 ms,
                // reopens the path and watermarks the image again. No new observer is started, so
                // one removal is handled per screenshot. onEvent runs on FileObserver's own
                // thread.
                fileObserver = new FileObserver(pathWaterMark) {
                    @Override
                    public void onEvent(int event, String path) {
                        Log.d("onEventObserver", event + " " + path);
                        // Masking with ALL_EVENTS drops any flag bits outside the event set, so
                        // the switch compares only the event type.
                        int action = event & FileObserver.ALL_EVENTS;
                        switch (action) {
                            case FileObserver.DELETE_SELF: {
                                Log.d("onEventObserver", "DELETE_SELF");
                                fileObserver.stopWatching();
                                fileObserver = null;
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Bitmap myBitmap = openFileName();
                                waterMark(myBitmap);
                                break;
                            }
                        }

                    }
                };
                fileObserver.startWatching();

            }
        }
    }

    @Override
    public void onScreenCapturedWithDeniedPermission() {
        Toast.makeText(this, "Please grant read external storage permission for screenshot detection", Toast.LENGTH_SHORT).show();
    }

    /**
     * Composes the overlay onto the screenshot and recycles the source, meaning the parameter,
     * which shadows the field of the same name. The file at pathWaterMark is then replaced with
     * the result through GlobarClass.saveImage, and the result is recycled after saving.
     */
    private void waterMark(Bitmap bitMapWaterMark) {
        Bitmap waterMark = watermarkOverlay.getOverlayBitmap(this, bitMapWaterMark);
        this.bitMapWaterMark = waterMark;
        bitMapWaterMark.recycle();

        File file = new File(pathWaterMark);
        if (file.exists())
            file.delete();
        try {
            GlobarClass.saveImage(waterMark, pathWaterMark);
        } catch (Exception e) {
            e.printStackTrace();
        }
        waterMark.recycle();
    }

    /**
     * Decodes the screenshot at pathWaterMark as ARGB_8888. BitmapFactory returns null when the
     * file cannot be decoded.
     */
    private Bitmap openFileName() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(pathWaterMark, options);
    }
}
