/*
 * Runs the app's main screen on the host without a device. launch points external storage at a
 * folder, builds actMain and drains the main looper. shot draws the window into a PNG. The start
 * test chains the two, and the text reader tests reuse launch to reach the Files list and shot to
 * keep pictures of their screens.
 */
package com.alvario.easyview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of the start command: launches actMain under Robolectric with the storage root
 * at -Deasyview.root, lets the main looper run and writes the window to -Deasyview.shot (a PNG).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start {
    /**
     * mkdirs runs first so the folder exists before storage points at it. setup() takes the
     * activity through creation to a resumed, visible state, and the idle then runs whatever those
     * steps posted to the main looper.
     */
    public static actMain launch(File root) {
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The bitmap takes the decor view's current size, so the window must already be laid out;
     * createBitmap rejects a width or height of 0. PNG is lossless, so the quality argument of 100
     * does not change the picture.
     */
    public static void shot(Activity activity, File png) throws Exception {
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        // Without the system properties the root is target/storage and the picture is
        // target/start.png, both relative to the working directory; only the root is made
        // absolute.
        actMain main = launch(new File(System.getProperty("easyview.root", "target/storage")).getAbsoluteFile());
        shot(main, new File(System.getProperty("easyview.shot", "target/start.png")));
    }
}
