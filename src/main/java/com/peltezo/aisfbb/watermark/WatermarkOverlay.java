package com.peltezo.aisfbb.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

public class WatermarkOverlay extends View {
    public String waterMarkText = "";
    public String waterMarkColor = "";
    public String waterMarkAlpha = "";

    public WatermarkOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Bitmap getOverlayBitmap(Context context, Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
