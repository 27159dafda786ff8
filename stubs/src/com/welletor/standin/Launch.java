package com.welletor.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.qj.ipai.camera.R;
import com.welletor.panoraman.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The launcher: starts the app's MainActivity under Robolectric against the stand-in server, waits for the
 * first feed page and its first picture, prints the texts on the screen and saves a screenshot to target/screenshot.png.
 * Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        Host.boot();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View root = activity.getWindow().getDecorView();
        Host.waitFor("the first feed page", () -> {
            RecyclerView list = root.findViewById(R.id.recyclerViewNearmeGallery);
            return list != null && list.getChildCount() > 0 && ((ImageView) list.getChildAt(0)
                    .findViewById(R.id.partialImageViewPanoFeedGalleryPanoItem)).getDrawable() != null;
        });
        for (String text : Host.texts(root)) {
            System.out.println(text);
        }
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
