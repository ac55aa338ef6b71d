/*
 * A custom view that keeps a single Path for all strokes. Touches extend the path; onDraw paints
 * the optional card stretched over the view and then the path on top. getSignatureBitmap redraws
 * only the path into a new bitmap. Setting a card makes the measured height follow the card's
 * aspect, so the pad and the card share proportions.
 */
package com.peltezo.aisfbb.signPad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The pad the user signs on with a finger, over an optional card image (shown at the card's proportions).
 */
public class SignaturePad extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap card;

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // Four density-independent pixels, for example 12 px at density 3.0.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setCard(Bitmap card) {
        this.card = card;
        // The height depends on the card, so a new layout pass is needed, not only a redraw.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (card != null) {
            // Height is width times card height divided by card width, in integer arithmetic. For
            // example, a 1080-wide pad over a 1000 x 630 card gives 680400 / 1000 = 680.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() * card.getHeight() / card.getWidth());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (card != null) {
            canvas.drawBitmap(card, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action other than DOWN, including UP and CANCEL, draws a line to the touch point.
        // DOWN only moves the pen, so separate strokes are not joined.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else {
            path.lineTo(event.getX(), event.getY());
        }
        invalidate();
        // Returning true after DOWN is what keeps the rest of the gesture coming to this view.
        return true;
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    /** The signature alone on a transparent ground, at the pad's size. */
    public Bitmap getSignatureBitmap() {
        // Uses the view's current size, so it only gives a usable bitmap after layout. The card is
        // left out.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPath(path, paint);
        return bitmap;
    }
}
