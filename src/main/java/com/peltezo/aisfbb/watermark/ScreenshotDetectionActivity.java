/*
 * Gives subclasses two callbacks while the screen is resumed. onScreenCaptured receives the file
 * path of a new screenshot. onScreenCapturedWithDeniedPermission is called on each resume that
 * lacks storage read access. The observer is registered in onResume and removed in onPause, so
 * detection only runs while the activity is in front. Each change notification looks up the newest
 * image by date added and checks its path for "screenshot".
 */
package com.peltezo.aisfbb.watermark;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

/**
 * While in front, watches the media store for new images; one whose path says it is a screenshot is
 * handed to onScreenCaptured.
 */
public abstract class ScreenshotDetectionActivity extends Activity {
    private ContentObserver contentObserver;

    public abstract void onScreenCaptured(String path);

    public abstract void onScreenCapturedWithDeniedPermission();

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Called on every resume without the permission, before any capture happens. No
            // observer is registered in that case.
            onScreenCapturedWithDeniedPermission();
            return;
        }
        // The main-looper Handler makes onChange, and so onScreenCaptured, run on the main thread.
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                String path = newestImagePath();
                // The match ignores case and can fall anywhere in the path, so a folder name
                // counts too.
                if (path != null && path.toLowerCase().contains("screenshot")) {
                    onScreenCaptured(path);
                }
            }
        };
        // true also watches descendant URIs, such as the rows of single images.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The observer is null when onResume returned early, so there is nothing to unregister.
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    private String newestImagePath() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return null;
        }
        try {
            // Reads the DATA column, which holds the file path. The DATE_ADDED descending sort
            // makes the first row the newest image, and an empty result gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
