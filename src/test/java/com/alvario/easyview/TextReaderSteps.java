/*
 * Shared steps for the text reader tests. file and zip write content under a single temporary
 * root. open launches the main screen there, taps the file's row and builds the viewer from the
 * intent it starts. tapRow, find and tap act on views the way a user would, and idle advances the
 * main looper. The waits combine real sleeps with looper idling, so work done away from the main
 * looper has time to finish.
 */
package com.alvario.easyview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.noti.NotificationHelper;
import com.alvario.easyview.o.R;
import com.alvario.easyview.support.ViewerHelper;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Steps of the text reader's job tests (T1-T8), each started from the Files list of actMain; one job a class. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public abstract class TextReaderSteps {
    /** One storage root for the class: the main screen keeps its folder across tests. */
    static File root;

    /**
     * Searches depth first in child order and returns the first shown TextView whose text equals
     * text exactly, or null if there is none.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    /**
     * Twenty steps of 100 ms advance the main looper's clock by 2 s, so delayed posts within that
     * span run; no real time passes.
     */
    static void idle() {
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Line i reads "Line i of the story. It goes on." and i counts from 0; 300 lines fill several
     * pages.
     */
    static String story(int lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines; i++) sb.append("Line ").append(i).append(" of the story. It goes on.\n");
        return sb.toString();
    }

    /**
     * The root is created on the first call and then reused for the class. A file of the same name
     * is overwritten, parent folders must already exist, and the root is returned rather than the
     * file.
     */
    static File file(String name, byte[] data) throws Exception {
        if (root == null) root = Files.createTempDirectory("root").toFile();
        Files.write(new File(root, name).toPath(), data);
        return root;
    }

    /** A zip of the named entries, each holding the text after its name. */
    static byte[] zip(String... nameAndText) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(out)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                z.putNextEntry(new java.util.zip.ZipEntry(nameAndText[i]));
                z.write(nameAndText[i + 1].getBytes("UTF-8"));
            }
        }
        return out.toByteArray();
    }

    /** Launches actMain, taps the row of name in the Files list and starts the viewer it asks for. */
    static actViewText open(String name) throws Exception {
        actMain main = Start.launch(root);
        tapRow(main, name);
        // The viewer is built from the intent the main screen asked to start, so it receives
        // exactly what the app would pass it.
        actViewText viewer = Robolectric.buildActivity(actViewText.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits up to 300 rounds of 50 ms, about 15 s, until the buffer has content and the file
        // name contains name.
        for (int i = 0; i < 300 && (view(viewer).getFileBufLen() <= 0 || !view(viewer).getFileName().contains(name)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
        return viewer;
    }

    /** Taps the row of name in the main screen's list, once it shows. */
    static void tapRow(actMain main, String name) throws Exception {
        View item = find(main.getWindow().getDecorView(), name);
        // Waits up to about 10 s of real time for the row to show, searching again after each
        // idle.
        for (int i = 0; i < 200 && item == null; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); item = find(main.getWindow().getDecorView(), name); }
        while (!(item.getParent() instanceof AdapterView)) item = (View) item.getParent();
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        // The position comes from the list itself, so the click reaches the item listener with the
        // same position, and id, as a real tap.
        int pos = list.getPositionForView(item);
        list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    static TEzViewText view(actViewText a) { return a.findViewById(R.id.EzViewText); }

    /**
     * The down and the up share one down time at one point, 50 ms apart, with meta state 0, so the
     * view reads a single short tap.
     */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
