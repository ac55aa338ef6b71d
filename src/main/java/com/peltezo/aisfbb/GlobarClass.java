package com.peltezo.aisfbb;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

public class GlobarClass {
    public static String base64Str = "";
    public static String base64StrShow = "";

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        return bitmap;
    }

    public static String ImgTo64BaseString(Context context, Bitmap bitmap) {
        return "";
    }

    public static void displayDialog(Activity activity, String msg) {
    }

    public static void exitApp(Activity activity) {
    }

    public static String formatDate(String date) {
        return date;
    }

    public static void saveImage(Bitmap bitmap, String path) throws Exception {
    }
}
