/*
 * Shows an image with a white frame drawn over it, using the stroke width from setBorderThickness;
 * setIsDrawBorder can turn the frame off.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

public class BorderImageView extends ImageView {
    private Paint borderPaint;
    private int borderThickness = 24;
    private boolean drawBorder = true;

    public BorderImageView(Context context) {
        super(context);
        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStrokeWidth(borderThickness);
    }

    public void setIsDrawBorder(boolean isDrawBorder) {
        // Neither setter requests a redraw, so a change shows only at the next draw.
        this.drawBorder = isDrawBorder;
    }

    public void setBorderThickness(int thickness) {
        this.borderThickness = thickness;
        if (borderPaint!=null) borderPaint.setStrokeWidth(borderThickness);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawBorder) {
            // Drawn after super.onDraw so the frame lies over the image; each line is centred on
            // an edge, so half of each stroke falls outside the view, and a 24-pixel thickness
            // leaves a visible band of about 12 pixels.
            canvas.drawLine(0, 0, this.getWidth() - 0, 0, borderPaint);
            canvas.drawLine(0, this.getHeight() - 0, this.getWidth() - 0, this.getHeight() - 0, borderPaint);
            canvas.drawLine(0, 0, 0, this.getHeight() - 0, borderPaint);
            canvas.drawLine(this.getWidth() - 0, 0, this.getWidth() - 0, this.getHeight() - 0, borderPaint);
        }
    }
}
