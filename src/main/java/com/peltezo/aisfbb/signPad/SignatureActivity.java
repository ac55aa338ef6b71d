/*
 * Connects the layout's SignaturePad to Clear and Save. Save converts the drawn strokes to base64
 * through BitmapUtil, stores them in the shared GlobarClass field before setting the result, and
 * closes. save is protected so subclasses can return something else.
 */
package com.peltezo.aisfbb.signPad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.peltezo.aisfbb.GlobarClass;
import com.peltezo.aisfbb.R;
import com.peltezo.aisfbb.widget.BitmapUtil;

/**
 * The user signs; Save ends with status "done" and the signature as PNG base64 in GlobarClass.base64Str.
 */
public class SignatureActivity extends Activity {
    /**
     * Package-visible so subclasses can reach the pad once super.onCreate has looked it up.
     */
    SignaturePad signaturePad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        signaturePad = (SignaturePad) findViewById(R.id.signaturePad);
        findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * The static field is written before finish, so the caller can read it in onActivityResult.
     * Leaving without Save keeps the default RESULT_CANCELED and leaves the field unchanged.
     */
    protected void save() {
        GlobarClass.base64Str = BitmapUtil.getInstance().convertToBase64(signaturePad.getSignatureBitmap());
        Intent data = new Intent();
        data.putExtra("status", "done");
        setResult(RESULT_OK, data);
        finish();
    }
}
