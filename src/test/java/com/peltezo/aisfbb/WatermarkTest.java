/*
 * Robolectric tests of MainActivity's watermark overlay. The first test drives the overlay's
 * visibility, text, colour and alpha through the activity's methods and its exit and refresh menu
 * items, and reads back what the overlay draws. It also checks that a bad colour or alpha opens a
 * dialog and changes nothing. The second test plays a media store whose newest image is a
 * screenshot file and checks that the activity rewrites that file at its own size.
 */
package com.peltezo.aisfbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {
    /** The overlay's text, colour and alpha as drawn: LEGACY graphics draw no text, but the canvas keeps it. */
    private static String drawn(MainActivity activity) {
        Canvas canvas = new Canvas();
        activity.findViewById(R.id.WaterMarkOverlay).draw(canvas);
        // The canvas is new, so event 0 is the first and only text the overlay drew on it.
        ShadowCanvas.TextHistoryEvent text = shadowOf(canvas).getDrawnTextEvent(0);
        // Masking with 0xffffff drops the alpha byte from the colour, so alpha is reported on its
        // own; toHexString also drops leading zeros, e.g. "#00f" gives 0x0000ff and prints as
        // "ff".
        return text.text + " " + Integer.toHexString(text.paint.getColor() & 0xffffff) + " " + text.paint.getAlpha();
    }

    @Test
    public void showsAndHidesTheWatermark() {
        Page page = new Page();
        page.activity.visibleWaterMark("CONFIDENTIAL", "#ff0000", "80");
        assertEquals("visible", page.activity.getVisibilityWaterMark());
        assertEquals("CONFIDENTIAL ff0000 80", drawn(page.activity));
        page.activity.inVisibleWaterMark();
        assertEquals("inVisible", page.activity.getVisibilityWaterMark());
        // The text, colour and alpha change while the overlay stays hidden: initWaterMark does not
        // make it visible.
        page.activity.initWaterMark("DRAFT", "#00f", "200");
        assertEquals("inVisible", page.activity.getVisibilityWaterMark());
        // a bad colour or alpha: a dialog, and the watermark stays as it was
        page.activity.visibleWaterMark("x", "red", "80");
        assertEquals("Invalid color\nred", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        page.activity.visibleWaterMark("x", "#ff0000", "eighty");
        assertEquals("Invalid Alpa\neighty",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The overlay still draws DRAFT from the initWaterMark call, so both rejected calls left
        // it unchanged; calling draw directly paints the view even while it is hidden.
        assertEquals("DRAFT ff 200", drawn(page.activity));
        shadowOf(page.activity).clickMenuItem(R.id.action_exit);
        assertEquals("inVisible", page.activity.getVisibilityWaterMark());
        shadowOf(page.activity).clickMenuItem(R.id.action_refresh);
        assertEquals("visible", page.activity.getVisibilityWaterMark());
    }

    @Test
    public void stampsAScreenshotTakenWhileInFront() throws Exception {
        // The permission is denied before Page builds the activity, so its start-up check finds no
        // permission and shows the toast.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Page page = new Page();
        assertEquals("Please grant read external storage permission for screenshot detection",
                ShadowToast.getTextOfLatestToast());

        File shot = File.createTempFile("Screenshot_", ".png");
        GlobarClass.saveImage(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888), shot.getPath());
        // The modification time is reset to 0 so the check below can only pass if the activity
        // wrote the file again.
        shot.setLastModified(0);
        // the media store, its newest image the screenshot (any provider will do: only query is asked)
        ShadowContentResolver.registerProviderInternal("media", new FileProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                // The cursor has one row, whatever columns were asked for, and the path fills its
                // first column.
                cursor.addRow(new Object[]{shot.getPath()});
                return cursor;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // This runs the activity through onPause and onResume again, now with the permission
        // granted.
        page.controller.pause().resume();
        page.activity.initWaterMark("CONFIDENTIAL", "#ff0000", "80");
        // This reports a change to the images table, as a new screenshot would; idling the main
        // looper then delivers it and any work it posts.
        page.activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        // rewritten at its size (LEGACY graphics leave no trace of the text drawn on it)
        assertTrue(shot.lastModified() > 0);
        Bitmap stamped = BitmapFactory.decodeFile(shot.getPath());
        assertEquals("240x320", stamped.getWidth() + "x" + stamped.getHeight());
    }
}
