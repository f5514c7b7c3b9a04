package com.garrivan.scriptit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches Ide as the launcher does, lets its splash hand over to
 * Editor, and writes the Editor screen to target/editor.png. Not a test: surefire runs it only
 * when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Editor editor = StartTest.start(StartTest.launch()).get();
        View decor = editor.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Robolectric draws no frames by itself: the first draw lets LinedEdit size its line-number
        // gutter, the second shows it, as a device's next frame would.
        decor.draw(new Canvas(screen));
        shadowOf(Looper.getMainLooper()).idle();
        decor.draw(new Canvas(screen));
        File png = new File("target/editor.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(screen.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Editor screen written to " + png.getAbsolutePath());
    }
}
