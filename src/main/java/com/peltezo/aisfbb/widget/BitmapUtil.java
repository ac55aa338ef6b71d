package com.peltezo.aisfbb.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns image bytes into a bitmap and a bitmap into PNG base64 (no line breaks: it goes into JavaScript).
 */
public class BitmapUtil {
    private static final BitmapUtil instance = new BitmapUtil();

    public static BitmapUtil getInstance() {
        return instance;
    }

    public Bitmap convertToBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public String convertToBase64(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
