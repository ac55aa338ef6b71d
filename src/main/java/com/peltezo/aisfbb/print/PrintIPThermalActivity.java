/*
 * The job is decoded before anything is shown, so Print in the preview sends exactly those bytes.
 * The preview picture comes from base64StrShow instead, so what is shown and what is printed are
 * separate data.
 */
package com.peltezo.aisfbb.print;

import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;

import com.peltezo.aisfbb.GlobarClass;
import com.peltezo.aisfbb.widget.BitmapUtil;

/** Prints GlobarClass.base64Str on the thermal printer; its preview shows the image in base64StrShow. */
public class PrintIPThermalActivity extends NetworkPrintActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        byte[] job = Base64.decode(GlobarClass.base64Str, Base64.DEFAULT);
        if (isPreview()) {
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setImageBitmap(BitmapUtil.getInstance().convertToBitmap(
                    Base64.decode(GlobarClass.base64StrShow, Base64.DEFAULT)));
            preview(image, job);
        } else {
            send(job);
        }
    }
}
