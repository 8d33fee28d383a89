/*
 * Draws the launched main screen's decor view into an ARGB_8888 bitmap the size of its layout and
 * saves it as a PNG. NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.priroza.downloadervideo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start: does the host's part (Android's, here Robolectric's) and no more. It launches
 * MainActivity, lets it lay out, and writes its screen to target/screen.png.
 * Not a test: surefire runs it only when asked with -Dtest=ScreenLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
    @Test
    public void launch() throws Exception {
        // TestHost.start runs frames, so the decor view already has the nonzero size that
        // createBitmap requires.
        View screen = TestHost.start(MainActivity.class, null).getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
