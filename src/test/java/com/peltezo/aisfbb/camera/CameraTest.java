/*
 * Robolectric tests of MainActivity's camera calls, with the test standing in for the camera app.
 * Each call must start the expected screen, and that screen starts an image-capture intent. The
 * test writes a blue 1600x1200 JPEG, tagged with an EXIF orientation, to the capture's
 * EXTRA_OUTPUT uri. It then feeds the result back through the screen to MainActivity and decodes
 * the image sent to the page's onCropPhotoCallback. The checks cover each crop size, a turned
 * photo and a cancel.
 */
package com.peltezo.aisfbb.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.peltezo.aisfbb.GlobarClass;
import com.peltezo.aisfbb.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /** Runs the screen MainActivity started as the camera app would: a blue 1600x1200 photo, or a cancel. */
    private static Bitmap shoot(Page page, Class<?> screenType, String orientation, int code) throws Exception {
        Intent started = page.nextStartedActivity();
        assertEquals(screenType.getName(), started.getComponent().getClassName());
        Activity screen = Page.open((Class<? extends Activity>) screenType, started).get();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File file = File.createTempFile("photo", ".jpg");
        GlobarClass.saveImage(photo, file.getPath());
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        // The photo must go to the uri the screen handed the camera, since that is where the
        // screen reads it back.
        try (OutputStream out = screen.getContentResolver()
                .openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(file.toPath(), out);
        }
        String before = page.lastUrl();
        shadowOf(screen).receiveResult(capture, code, null);
        // The screen's own result code and intent go back to MainActivity as the result of the
        // intent that started the screen.
        page.returnResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        String url = page.lastUrl();
        // An unchanged last URL means MainActivity sent the page nothing, as on a cancel.
        if (url.equals(before)) {
            return null;
        }
        String prefix = "javascript:onCropPhotoCallback('<camera>", suffix = "</camera>')";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(suffix));
        return Page.sentImage(url, "camera", 0);
    }

    @Test
    public void eachCallCutsThePhotoToItsFrame() throws Exception {
        Page page = new Page();
        // Each row holds the method, the screen it must start and the size it must send back.
        // Every frame keeps the full 1600 width except the face, which keeps the full 1200 height
        // at 900 wide.
        Object[][] calls = {
            {"takePhotoFromCamera", cameraActivity.class, "1600x1200"},
            {"cropPhotoFromCamera", cameraIdCardActivity.class, "1600x1009"},
            {"cropPassPortFromCamera", cameraPassPortActivity.class, "1600x1126"},
            {"cropAlienFromCamera", cameraAlienActivity.class, "1600x1009"},
            {"takeFacePhoto", cameraFaceActivity.class, "900x1200"},
        };
        for (Object[] call : calls) {
            // Reflection calls the public no-argument method named in the row.
            page.activity.getClass().getMethod((String) call[0]).invoke(page.activity);
            Bitmap image = shoot(page, (Class<?>) call[1], "1", Activity.RESULT_OK);
            assertEquals(call[2], image.getWidth() + "x" + image.getHeight());
            // Pixel (450, 500) lies inside even the smallest frame, 900x1009, so a strong blue
            // there shows the photo's own pixels survived the cut.
            assertTrue(Color.blue(image.getPixel(450, 500)) > 200);
        }
    }

    @Test
    public void turnsAPhotoUprightAndGivesNothingWhenCancelled() throws Exception {
        Page page = new Page();
        page.activity.takePhotoFromCamera();
        // EXIF orientation 6 asks for a quarter turn, so the 1600x1200 photo comes back as
        // 1200x1600.
        Bitmap image = shoot(page, cameraActivity.class, "6", Activity.RESULT_OK);
        // LEGACY graphics turn only the size: the pixels of a turned bitmap are lost
        assertEquals("1200x1600", image.getWidth() + "x" + image.getHeight());
        page.activity.takeFacePhoto();
        // On a cancel, shoot returns null because no callback reached the page.
        assertNull(shoot(page, cameraFaceActivity.class, "1", Activity.RESULT_CANCELED));
    }
}
