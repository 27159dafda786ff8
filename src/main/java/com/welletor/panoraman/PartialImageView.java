package com.welletor.panoraman;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the part of a wide panorama that fits the frame. The picture is scaled to cover the frame
 * and shifted inside its overflow by the shared offsets (-1 .. 1 each, 0 = centred), which the
 * screens' gyroscope listeners change; every instance pans together and redraws when they change.
 */
public class PartialImageView extends ImageView {
    public static float offsetX, offsetY;

    private float shownX, shownY;
    private final Matrix matrix = new Matrix();

    // about once a frame: keeps the offsets in range and redraws when they moved
    private final Runnable watcher = new Runnable() {
        @Override
        public void run() {
            offsetX = Math.max(-1, Math.min(1, offsetX));
            offsetY = Math.max(-1, Math.min(1, offsetY));
            if (offsetX != shownX || offsetY != shownY) {
                shownX = offsetX;
                shownY = offsetY;
                invalidate();
            }
            postDelayed(this, 16);
        }
    };

    public PartialImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public PartialImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(watcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(watcher);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float scale = Math.max((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
            float overflowX = d.getIntrinsicWidth() * scale - getWidth();
            float overflowY = d.getIntrinsicHeight() * scale - getHeight();
            matrix.setScale(scale, scale);
            matrix.postTranslate(-overflowX * (1 + shownX) / 2, -overflowY * (1 + shownY) / 2);
            setImageMatrix(matrix);
        }
        super.onDraw(canvas);
    }
}
