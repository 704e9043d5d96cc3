/*
 * Starts the connected app and writes the drawn window to a PNG file. It makes no assertions and
 * fails only if starting, connecting or writing throws.
 */
package com.bravevel.rkeqchart_application_12;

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
 * The app's start under Robolectric (README: the start command). Not an assertion test: it starts
 * MainActivity with its services bound and the DSP stand-in in reach, connects to it through the
 * title bar's toggle, and saves the screen to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHarness harness = new AppHarness(true);
        harness.startConnected();
        View decor = harness.activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The qualifiers fix the screen at 411 x
        // 891 dp, and native graphics mode makes drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // mkdirs returns false when the folder already exists, and the result is ignored.
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/start.png")) {
            // PNG is lossless, so the quality of 100 has no effect; try-with-resources closes the
            // file even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screenshots/start.png");
    }
}
