/*
 * Launches the screen named by the "screen" system property inside Robolectric with native
 * graphics, draws its whole window into a bitmap and saves it as a PNG under target/screenshots.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts one screen the way Android would, inside Robolectric, and writes its screenshot:
 * mvn -B test -Dtest=StartScreen -Dscreen=Audio548732 → target/screenshots/Audio548732.png.
 * It is the host's part, not a test of a job.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio548732");
        Device device = new Device();
        // The class name is package plus screen name; an unknown name throws
        // ClassNotFoundException, and a non-Activity class throws ClassCastException from
        // asSubclass.
        Activity activity = device.launch(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).get();
        View root = activity.getWindow().getDecorView();
        // The size comes from the @Config qualifiers: 360 by 640 dp at xhdpi, that is 2 px per dp,
        // gives 720 by 1280 px; createBitmap throws if the view has zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + screen + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + screen + ": " + file.getAbsolutePath());
        device.close();
    }
}
