package com.peltezo.aisfbb.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.peltezo.aisfbb.MainActivity;
import com.peltezo.aisfbb.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    /** Runs the screen MainActivity started as the camera app would: a 1600x1200 photo (left half red) or a cancel. */
    private static Bitmap shoot(Page page, Class<? extends Activity> screenType, String orientation, int code)
            throws Exception {
        Intent started = page.nextStartedActivity();
        assertEquals(screenType.getName(), started.getComponent().getClassName());
        Activity screen = Page.open(screenType, started).get();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap shot = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        int[] red = new int[800 * 1200];
        Arrays.fill(red, Color.RED);
        shot.setPixels(red, 0, 800, 0, 0, 800, 1200);
        File file = File.createTempFile("shot", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            Files.copy(file.toPath(), out);
        }
        String before = page.lastUrl();
        shadowOf(screen).receiveResult(capture, code, null);
        assertTrue(screen.isFinishing());
        page.returnResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        String url = page.lastUrl();
        if (Objects.equals(url, before)) {
            return null;
        }
        String prefix = "javascript:onCropPhotoCallback('<camera>";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("</camera>')"));
        byte[] jpeg = Base64.decode(url.substring(prefix.length(), url.length() - "</camera>')".length()), 0);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static void assertSize(int width, int height, Bitmap image) {
        assertEquals(width, image.getWidth(), 1);
        assertEquals(height, image.getHeight(), 1);
    }

    @Test
    public void eachCallCutsThePhotoToItsFrame() throws Exception {
        Page page = new Page();
        Object[][] calls = {
            {"takePhotoFromCamera", cameraActivity.class, 1600, 1200},
            {"cropPhotoFromCamera", cameraIdCardActivity.class, 1600, 1009},
            {"cropPassPortFromCamera", cameraPassPortActivity.class, 1600, 1126},
            {"cropAlienFromCamera", cameraAlienActivity.class, 1600, 1009},
            {"takeFacePhoto", cameraFaceActivity.class, 900, 1200},
        };
        for (Object[] call : calls) {
            MainActivity.class.getMethod((String) call[0]).invoke(page.activity);
            Bitmap image = shoot(page, (Class<? extends Activity>) call[1], "1", Activity.RESULT_OK);
            assertSize((Integer) call[2], (Integer) call[3], image);
        }
    }

    @Test
    public void exifOrientationSixComesBackUpright() throws Exception {
        Page page = new Page();
        page.activity.takePhotoFromCamera();
        Bitmap image = shoot(page, cameraActivity.class, "6", Activity.RESULT_OK);
        assertSize(1200, 1600, image);
        int top = image.getPixel(600, 400), bottom = image.getPixel(600, 1200);
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60 && Color.blue(bottom) > 200 && Color.red(bottom) < 60);
    }

    @Test
    public void cancelledGivesThePageNothing() throws Exception {
        Page page = new Page();
        page.activity.takeFacePhoto();
        assertEquals(null, shoot(page, cameraFaceActivity.class, "1", Activity.RESULT_CANCELED));
    }
}
