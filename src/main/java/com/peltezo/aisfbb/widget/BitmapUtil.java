package com.peltezo.aisfbb.widget;

import android.graphics.Bitmap;

public class BitmapUtil {
    public static BitmapUtil getInstance() {
        return new BitmapUtil();
    }

    public Bitmap convertToBitmap(byte[] bytes) {
        return null;
    }

    public String convertToBase64(Bitmap bitmap) {
        return "";
    }
}
