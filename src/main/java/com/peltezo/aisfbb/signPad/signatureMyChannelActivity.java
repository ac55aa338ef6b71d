/*
 * Returns two PNGs as byte extras in the result instead of the shared base64 field. With a card,
 * the signature is scaled onto a mutable copy of the card at the card's own resolution. Without
 * one, it is flattened onto white at the pad's size. Because the pad's proportions follow the
 * card, stretching the signature over the card's rectangle keeps the strokes where they were
 * drawn.
 */
package com.peltezo.aisfbb.signPad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;

import com.peltezo.aisfbb.GlobarClass;
import com.peltezo.aisfbb.widget.BitmapUtil;

import java.io.ByteArrayOutputStream;

/**
 * The same pad, over the card image in GlobarClass.base64Str (extra "base64") or on white (extra "image").
 * Save ends with the PNGs key_signature_image (signature alone) and key_signature_image_with_card.
 */
public class signatureMyChannelActivity extends SignatureActivity {
    Bitmap card;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the presence of the extra is checked. The card image itself is read from
        // GlobarClass.base64Str, which the caller must fill before starting this screen.
        if (getIntent().hasExtra("base64")) {
            card = BitmapUtil.getInstance().convertToBitmap(Base64.decode(GlobarClass.base64Str, Base64.DEFAULT));
            signaturePad.setCard(card);
        }
    }

    @Override
    protected void save() {
        Bitmap signature = signaturePad.getSignatureBitmap();
        Bitmap withCard;
        if (card != null) {
            // The copy is the one drawn on, so the card bitmap the pad shows stays untouched.
            withCard = card.copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(withCard).drawBitmap(signature, null, new Rect(0, 0, card.getWidth(), card.getHeight()), null);
        } else {
            withCard = Bitmap.createBitmap(signature.getWidth(), signature.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(withCard);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(signature, 0, 0, null);
        }
        Intent data = new Intent();
        // Both images go back in the result intent as raw PNG bytes.
        data.putExtra("key_signature_image", png(signature));
        data.putExtra("key_signature_image_with_card", png(withCard));
        setResult(RESULT_OK, data);
        finish();
    }

    private byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }
}
