package com.peltezo.aisfbb.watermark;

import android.app.Activity;

public abstract class ScreenshotDetectionActivity extends Activity {
    public abstract void onScreenCaptured(String path);

    public abstract void onScreenCapturedWithDeniedPermission();
}
