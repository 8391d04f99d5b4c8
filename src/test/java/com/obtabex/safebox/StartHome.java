/*
 * Single test that starts the app the way the platform does and renders Home to a file. It first
 * registers the free flavour's content provider under the provider authority, then builds Home
 * through its full lifecycle and runs the main looper's pending work. Native graphics mode makes
 * drawing produce real pixels. The decor view is drawn into an ARGB bitmap and written as a PNG
 * under the working directory's target folder, so that folder must already exist.
 */
package com.obtabex.safebox;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does: the manifest's content provider first, then the launcher
 * activity. Saves a picture of Home's window as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(com.obtabex.safebox.free.provider.SafeBoxContentProvider.class,
                com.obtabex.safebox.provider.SafeBoxContentProvider.AUTHORITY);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The wait gives work from other threads time to post results before the main looper is
        // drained, so the picture shows its effects.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        View window = home.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the window has not been laid out and
        // reports a zero width or height.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        FileOutputStream out = new FileOutputStream("target/home.png");
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
