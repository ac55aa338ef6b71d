/*
 * Robolectric tests of the signature screens MainActivity starts: each test draws one stroke on
 * the pad, saves or goes back, and hands the result back to MainActivity. Since Robolectric's
 * legacy graphics draw no pixels, the stroke is checked through the shadow canvas's text
 * description. The images called back to the page are decoded from their signature tags and
 * checked for size.
 */
package com.peltezo.aisfbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.peltezo.aisfbb.signPad.SignatureActivity;
import com.peltezo.aisfbb.signPad.signatureMyChannelActivity;
import com.peltezo.aisfbb.widget.BitmapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
    /** Opens the screen MainActivity started, signs a stroke across the middle of the pad, then saves or goes back. */
    private static View sign(Page page, Class<? extends Activity> type, boolean save) {
        Intent started = page.nextStartedActivity();
        // The screen is opened only if it is the class expected, so a wrong target fails here.
        assertEquals(type.getName(), started.getComponent().getClassName());
        Activity screen = Page.open(type, started).get();
        View pad = screen.findViewById(R.id.signaturePad);
        // The stroke is horizontal at mid-height, from 10% to 90% of the width; on a 480 px pad it
        // runs from 48 to 432.
        float y = pad.getHeight() / 2f, from = pad.getWidth() / 10f, to = pad.getWidth() * 0.9f;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        // The pad records the down event as MOVE_TO and the up event, 50 ms later, as LINE_TO,
        // which the description must end with.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, to, y, 0));
        assertTrue(shown(pad).endsWith("Path [Point(" + from + "," + y + ",MOVE_TO), Point(" + to + "," + y
                + ",LINE_TO)]"));
        if (save) {
            screen.findViewById(R.id.btnSave).performClick();
        } else {
            screen.onBackPressed();
        }
        // The screen's result code and intent go back to MainActivity as Android would deliver
        // them, including the cancel when going back.
        page.returnResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return pad;
    }

    /** What the pad shows: LEGACY graphics draw no strokes, but the canvas describes each drawing. */
    private static String shown(View pad) {
        Canvas canvas = new Canvas();
        pad.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    /** The PNG number index called back to the page in "<signature>base64</signature>"; it must be width x height. */
    private static Bitmap image(String url, int index, int width, int height) {
        // A wrong tag or index makes the split or decode fail before the size is checked.
        Bitmap image = Page.sentImage(url, "signature", index);
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
        return image;
    }

    @Test
    public void captureSignatureGivesTheSignature() {
        Page page = new Page();
        page.activity.captureSignature();
        View pad = sign(page, SignatureActivity.class, true);
        String url = page.lastUrl();
        assertTrue(url, url.startsWith("javascript:onSignatureCallback('<signature>"));
        // A plain signature comes back as a PNG the size of the pad.
        image(url, 0, pad.getWidth(), pad.getHeight());
    }

    @Test
    public void captureSignatureWithCardImageSignsOverTheCard() {
        // The card is solid blue, so its centre pixel in the callback shows whether it was kept.
        Bitmap card = Bitmap.createBitmap(300, 190, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.BLUE);
        Page page = new Page();
        page.activity.captureSignatureWithCardImage(BitmapUtil.getInstance().convertToBase64(card));
        View pad = sign(page, signatureMyChannelActivity.class, true);
        // the card fills the pad, under the stroke
        assertTrue(shown(pad).contains(" at (0,0) with height=" + pad.getHeight() + " and width=" + pad.getWidth()
                + "\nPath"));
        String url = page.lastUrl();
        assertTrue(url, url.startsWith("javascript:onSignatureWithCardImageCallback('<signature>"));
        // The first tag holds the card at its own 300x190 size, and the second holds the signature
        // at the pad's size.
        assertEquals(Color.BLUE, image(url, 0, 300, 190).getPixel(150, 95));
        image(url, 1, pad.getWidth(), pad.getHeight());

        // Back: no callback
        page.activity.captureSignatureMyChannel();
        sign(page, signatureMyChannelActivity.class, false);
        // Going back sends no callback, so the last loaded URL is still the one from the save.
        assertEquals(url, page.lastUrl());
    }
}
