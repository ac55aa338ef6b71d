package com.peltezo.aisfbb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What the screens share: the data handed between them and small helpers.
 */
public class GlobarClass {
    /** The document or image handed to a screen, or its result handed back. */
    public static String base64Str = "";
    /** The image that a print preview shows. */
    public static String base64StrShow = "";

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The bitmap as JPEG in base64 without line breaks: it goes into a JavaScript string. */
    public static String ImgTo64BaseString(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static void displayDialog(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity).setMessage(msg).setCancelable(false)
                        .setPositiveButton("OK", null).show();
            }
        });
    }

    /** Asks the user to confirm, then closes the app. */
    public static void exitApp(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the application?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finishAffinity();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** yyyyMMdd → dd-MM-yyyy; any other value comes back as it is. */
    public static String formatDate(String date) {
        if (date == null || !date.matches("\\d{8}")) {
            return date;
        }
        return date.substring(6) + "-" + date.substring(4, 6) + "-" + date.substring(0, 4);
    }

    /** Writes the bitmap to path, as PNG when the path says so, else as JPEG. */
    public static void saveImage(Bitmap bitmap, String path) throws IOException {
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(format, 100, out);
        }
    }
}
