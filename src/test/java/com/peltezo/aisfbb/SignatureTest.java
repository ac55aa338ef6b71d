package com.peltezo.aisfbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.peltezo.aisfbb.signPad.SignatureActivity;
import com.peltezo.aisfbb.signPad.signatureMyChannelActivity;
import com.peltezo.aisfbb.widget.BitmapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {

    /** Opens the screen MainActivity started, signs a horizontal stroke across the middle of the pad, and saves. */
    private static View sign(Page page, Class<? extends Activity> type) {
        Intent started = page.nextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        Activity screen = Page.open(type, started).get();
        View pad = screen.findViewById(R.id.signaturePad);
        float y = pad.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad.getWidth() / 10f, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, pad.getWidth() / 2f, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, pad.getWidth() * 0.9f, y, 0));
        screen.findViewById(R.id.btnSave).performClick();
        assertTrue(screen.isFinishing());
        page.returnResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return pad;
    }

    /** The images in the javascript: call back to the page, each "<signature>base64</signature>". */
    private static Bitmap[] images(String url) {
        Matcher m = Pattern.compile("<signature>([^<]*)</signature>").matcher(url);
        Bitmap[] images = new Bitmap[2];
        for (int i = 0; m.find(); i++) {
            images[i] = BitmapUtil.getInstance().convertToBitmap(Base64.decode(m.group(1), Base64.DEFAULT));
        }
        return images;
    }

    @Test
    public void captureSignatureGivesTheStroke() {
        Page page = new Page();
        page.activity.captureSignature();
        View pad = sign(page, SignatureActivity.class);
        String url = page.lastUrl();
        assertTrue(url, url.startsWith("javascript:onSignatureCallback('<signature>"));
        Bitmap signature = images(url)[0];
        assertEquals(Color.BLACK, signature.getPixel(pad.getWidth() / 2, pad.getHeight() / 2));
        assertEquals(Color.TRANSPARENT, signature.getPixel(pad.getWidth() / 2, pad.getHeight() / 4));
    }

    @Test
    public void captureSignatureWithCardImageSignsOverTheCard() {
        Bitmap card = Bitmap.createBitmap(300, 190, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.BLUE);
        Page page = new Page();
        page.activity.captureSignatureWithCardImage(BitmapUtil.getInstance().convertToBase64(card));
        sign(page, signatureMyChannelActivity.class);
        String url = page.lastUrl();
        assertTrue(url, url.startsWith("javascript:onSignatureWithCardImageCallback('<signature>"));
        Bitmap withCard = images(url)[0];
        assertEquals(300 * 190, withCard.getWidth() * withCard.getHeight());
        assertEquals(Color.BLACK, withCard.getPixel(150, 95));
        assertEquals(Color.BLUE, withCard.getPixel(150, 40));
        Bitmap alone = images(url)[1];
        assertEquals(Color.BLACK, alone.getPixel(alone.getWidth() / 2, alone.getHeight() / 2));
        assertEquals(Color.TRANSPARENT, alone.getPixel(alone.getWidth() / 2, alone.getHeight() / 4));

        // Back: no callback
        page.activity.captureSignatureMyChannel();
        Intent started = page.nextStartedActivity();
        Activity screen = Page.open(signatureMyChannelActivity.class, started).get();
        screen.onBackPressed();
        page.returnResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(url, page.lastUrl());
    }
}
