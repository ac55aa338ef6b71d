package com.peltezo.aisfbb.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.peltezo.aisfbb.GlobarClass;

import java.io.File;
import java.io.IOException;

/**
 * Takes a photo with the phone's camera app and hands it back upright, as JPEG base64 in GlobarClass.base64Str.
 * The whole photo here; the subclasses cut it to their document's frame.
 */
public class cameraActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;
    private File photo;

    /** Width over height of the frame the photo is cut to; 0 keeps the whole photo. */
    protected float frameRatio() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photo = new File(getCacheDir(), "camera.jpg");
        if (savedInstanceState == null) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, "com.peltezo.aisfbb.fileprovider", photo));
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(capture, REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                GlobarClass.base64Str = GlobarClass.ImgTo64BaseString(this, framed(upright()));
                setResult(RESULT_OK, new Intent().putExtra("status", "done"));
            } catch (IOException e) {
                // no photo to read: the result stays RESULT_CANCELED
            }
        }
        finish();
    }

    /** The photo turned as its EXIF orientation says, decoded at no more than about twice 1280 pixels a side. */
    private Bitmap upright() throws IOException {
        int orientation = new ExifInterface(photo.getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= 1280) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath(), options);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return GlobarClass.rotate(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return GlobarClass.rotate(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return GlobarClass.rotate(bitmap, 270);
            default:
                return bitmap;
        }
    }

    /** The largest centred box of frameRatio() in the bitmap, or the whole bitmap when there is no frame. */
    private Bitmap framed(Bitmap bitmap) {
        float ratio = frameRatio();
        if (ratio == 0) {
            return bitmap;
        }
        int width = Math.min(bitmap.getWidth(), Math.round(bitmap.getHeight() * ratio));
        int height = Math.min(bitmap.getHeight(), Math.round(bitmap.getWidth() / ratio));
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                width, height);
    }
}
