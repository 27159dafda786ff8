/*
 * Renders a BorderImageView holding a black drawable into a 100×100 bitmap and checks its pixels.
 * The border is white near each edge at the default thickness, a narrower white band after
 * setBorderThickness(8), and black right to the edges once setIsDrawBorder(false) is called.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The white border over the image, none when off, as thick as set (half of the stroke falls outside). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BorderImageViewTest {

    @Test
    public void drawsTheBorderAsSet() {
        BorderImageView view = new BorderImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new ColorDrawable(Color.BLACK));
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);

        Bitmap drawn = draw(view);
        // These points sit on every edge and up to 11 pixels in, so the default border reaches at
        // least that far inward, while x 13 below is already image.
        for (int[] p : new int[][] {{0, 50}, {11, 50}, {99, 50}, {88, 50}, {50, 0}, {50, 11}, {50, 99}})
            assertEquals(Color.WHITE, drawn.getPixel(p[0], p[1]));
        assertEquals(Color.BLACK, drawn.getPixel(13, 50));
        assertEquals(Color.BLACK, drawn.getPixel(50, 50));

        // Only half of the 8-pixel stroke lies inside the view, so white ends at 4 pixels: x 3 is
        // border and x 5 is image.
        view.setBorderThickness(8);
        drawn = draw(view);
        assertEquals(Color.WHITE, drawn.getPixel(3, 50));
        assertEquals(Color.BLACK, drawn.getPixel(5, 50));

        view.setIsDrawBorder(false);
        drawn = draw(view);
        assertEquals(Color.BLACK, drawn.getPixel(0, 50));
        assertEquals(Color.BLACK, drawn.getPixel(50, 99));
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
