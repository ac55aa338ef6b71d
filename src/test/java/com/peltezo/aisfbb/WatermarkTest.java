package com.peltezo.aisfbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.peltezo.aisfbb.watermark.WatermarkOverlay;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The media store: its newest image is the file named in newestImage. */
    public static class MediaStoreProvider extends ContentProvider {
        static String newestImage;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{newestImage});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** How many pixels are about this colour (alpha aside), and their highest alpha. */
    private static int[] pixelsOf(Bitmap bitmap, int color) {
        int[] countAndAlpha = new int[2];
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y);
                if (Color.alpha(p) > 0 && Math.abs(Color.green(p) - Color.green(color)) + Math.abs(Color.red(p)
                        - Color.red(color)) + Math.abs(Color.blue(p) - Color.blue(color)) < 40) {
                    countAndAlpha[0]++;
                    countAndAlpha[1] = Math.max(countAndAlpha[1], Color.alpha(p));
                }
            }
        }
        return countAndAlpha;
    }

    private static Bitmap drawn(View overlay) {
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void showsAndHidesTheWatermark() {
        Page page = new Page();
        View overlay = page.activity.findViewById(R.id.WaterMarkOverlay);
        page.activity.visibleWaterMark("CONFIDENTIAL", "#ff0000", "80");
        assertEquals("visible", page.activity.getVisibilityWaterMark());
        assertEquals(80, pixelsOf(drawn(overlay), Color.RED)[1]);

        page.activity.inVisibleWaterMark();
        assertEquals("inVisible", page.activity.getVisibilityWaterMark());
        // #rgb is a colour too
        page.activity.initWaterMark("DRAFT", "#00f", "200");
        assertEquals("inVisible", page.activity.getVisibilityWaterMark());
        assertEquals(200, pixelsOf(drawn(overlay), Color.BLUE)[1]);

        shadowOf(page.activity).clickMenuItem(R.id.action_refresh);
        assertEquals("visible", page.activity.getVisibilityWaterMark());
        shadowOf(page.activity).clickMenuItem(R.id.action_exit);
        assertEquals("inVisible", page.activity.getVisibilityWaterMark());
    }

    @Test
    public void refusesABadColourOrAlpha() {
        Page page = new Page();
        WatermarkOverlay overlay = (WatermarkOverlay) page.activity.findViewById(R.id.WaterMarkOverlay);
        page.activity.visibleWaterMark("CONFIDENTIAL", "#ff0000", "80");
        page.activity.visibleWaterMark("x", "red", "80");
        assertEquals("Invalid color\nred", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        page.activity.visibleWaterMark("x", "#ff0000", "eighty");
        assertEquals("Invalid Alpa\neighty", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("CONFIDENTIAL #ff0000 80",
                overlay.waterMarkText + " " + overlay.waterMarkColor + " " + overlay.waterMarkAlpha);
    }

    @Test
    public void stampsAScreenshotTakenWhileInFront() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Page page = new Page();
        assertEquals("Please grant read external storage permission for screenshot detection",
                ShadowToast.getTextOfLatestToast());

        File shot = new File(folder.newFolder("Pictures", "Screenshots"), "Screenshot_20240101.png");
        Bitmap white = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        GlobarClass.saveImage(white, shot.getPath());
        MediaStoreProvider.newestImage = shot.getPath();
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        page.controller.pause().resume();

        page.activity.initWaterMark("CONFIDENTIAL", "#ff0000", "80");
        application.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap stamped = BitmapFactory.decodeFile(shot.getPath());
        assertEquals(240, stamped.getWidth());
        assertEquals(320, stamped.getHeight());
        assertTrue(pixelsOf(stamped, Color.rgb(255, 175, 175))[0] > 500);
        page.controller.pause();
    }
}
