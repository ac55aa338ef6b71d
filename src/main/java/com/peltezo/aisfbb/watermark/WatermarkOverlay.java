/*
 * Draws a text watermark, repeated in rows rotated 30 degrees, either over this view's own area
 * when it is drawn or onto a copy of a given bitmap. Both paths go through drawWaterMark, which
 * reads the three public string fields at each draw, so changes take effect at the next draw or
 * copy. An empty field falls back to a fixed default.
 */
package com.peltezo.aisfbb.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The watermark over the page: the text repeated in slanted rows; "" values take the defaults below.
 */
public class WatermarkOverlay extends View {
    /**
     * None of these three may be null: drawWaterMark calls equals("") on each of them, which would
     * throw a NullPointerException.
     */
    public String waterMarkText = "";
    public String waterMarkColor = "";
    /**
     * A decimal string handed to Paint.setAlpha, so it should be in 0 to 255; a non-numeric value
     * makes Integer.parseInt throw a NumberFormatException during drawing.
     */
    public String waterMarkAlpha = "";

    public WatermarkOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWaterMark(canvas, getWidth(), getHeight());
    }

    /** A new bitmap: the image with the same watermark on it. */
    public Bitmap getOverlayBitmap(Context context, Bitmap bitmap) {
        // The copy is mutable, because a Canvas can only draw into a mutable bitmap, and the
        // caller's bitmap stays unmarked.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawWaterMark(new Canvas(result), result.getWidth(), result.getHeight());
        return result;
    }

    private void drawWaterMark(Canvas canvas, int width, int height) {
        String text = waterMarkText.equals("") ? "CONFIDENTIAL" : waterMarkText;
        String color = waterMarkColor.equals("") ? "#808080" : waterMarkColor;
        if (color.length() == 4) {
            // #rgb → #rrggbb, which Color.parseColor takes
            color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2)
                    + color.charAt(3) + color.charAt(3);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor(color));
        paint.setAlpha(waterMarkAlpha.equals("") ? 60 : Integer.parseInt(waterMarkAlpha));
        paint.setFakeBoldText(true);
        // The text is a tenth of the shorter side, so for 1080x1920 it is 108 px high, with rows
        // 324 px apart.
        paint.setTextSize(Math.min(width, height) / 10f);

        float rowStep = paint.getTextSize() * 3;
        float columnStep = paint.measureText(text) + paint.getTextSize() * 2;
        // The grid covers a square as wide as the diagonal, centred on the area, so that after
        // rotation the text still reaches every corner; for 300x400 the diagonal is 500, y runs
        // from -50 to 450 and x from -100 to 400.
        float diagonal = (float) Math.hypot(width, height);
        canvas.save();
        canvas.rotate(-30, width / 2f, height / 2f);
        for (float y = (height - diagonal) / 2; y < (height + diagonal) / 2; y += rowStep) {
            for (float x = (width - diagonal) / 2; x < (width + diagonal) / 2; x += columnStep) {
                canvas.drawText(text, x, y, paint);
            }
        }
        // This undoes the rotation, so nothing drawn later on the same canvas is tilted.
        canvas.restore();
    }
}
