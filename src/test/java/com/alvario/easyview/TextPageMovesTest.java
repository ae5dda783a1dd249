/*
 * Checks every way the text reader moves between pages and files. In one story it turns by tap, by
 * the volume key, by page number and by seek bar. Past either end of a file it confirms the
 * neighbouring file in the same folder. In a zip it moves between entries. Past a folder's last
 * file it moves into the next folder. turnToNeighbour carries out the key press, the confirm and
 * the wait that each file change needs.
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class TextPageMovesTest extends TextReaderSteps {
    @Test
    public void t2_pageMovesByTapKeyPageNumberAndSeekBar() throws Exception {
        file("a.txt", story(300).getBytes("UTF-8"));
        actViewText a = open("a.txt");
        TEzViewText v = view(a);
        assertTrue(v.getInfo_PageMax() > 5);
        // A tap at 90% of the height, the lower part of the page, turns one page forward from page
        // 0.
        tap(v, v.getWidth() / 2f, v.getHeight() * 0.9f);
        assertEquals(1, v.getInfo_Page());
        // Volume down turns one page forward.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        assertEquals(2, v.getInfo_Page());
        EditText page = a.findViewById(R.id.edPageMove_Text);
        // The field is 1-based and getInfo_Page is 0-based: entering 5 and pressing Enter gives
        // page 4.
        page.setText("5");
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(4, v.getInfo_Page());
        SeekBar seek = a.findViewById(R.id.seekPageMove_Text);
        // The listener is called as if the user moved the bar; progress 3 lands on page 3, so the
        // bar maps to the 0-based page directly.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3, true);
        idle();
        assertEquals(3, v.getInfo_Page());
        // The shown page must start with the story line whose number is the view's row, so getRow
        // names the first line on the page.
        assertTrue(v.getPageText(v.getPageStart(-1)).startsWith("Line " + v.getRow() + " "));
        // Past the end of f2 the reader offers f3; before the start of f2 it offers f1.
        file("f1.txt", "First file.\n".getBytes("UTF-8"));
        file("f2.txt", "Second file.\n".getBytes("UTF-8"));
        file("f3.txt", "Third file.\n".getBytes("UTF-8"));
        // Each file change opens f2 afresh, so both turns start from the middle file of three
        // sorted by name.
        a = open("f2.txt");
        turnToNeighbour(a, true);
        assertTrue(view(a).getFileName().contains("f3.txt"));
        assertTrue(view(a).getPageText(0).startsWith("Third file."));
        a = open("f2.txt");
        turnToNeighbour(a, false);
        assertTrue(view(a).getFileName().contains("f1.txt"));
        assertTrue(view(a).getPageText(0).startsWith("First file."));
        // In a zip the reader turns on to the next entry at its start and back to the last page of the one before.
        file("z.zip", zip("a.txt", story(300), "b.txt", "Entry b.\n"));
        a = open("z.zip");
        v = view(a);
        // Pages count from 0, so last is the final page of entry a.txt.
        int last = v.getInfo_PageMax() - 1;
        v.setPage(last);
        idle();
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Waits up to about 5 s of real time for the next entry's text, which must appear at its
        // page 0.
        for (int i = 0; i < 100 && !v.getPageText(0).startsWith("Entry b."); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(v.getPageText(0).startsWith("Entry b."));
        assertEquals(0, v.getInfo_Page());
        // Volume up from page 0 of b.txt goes back to the last page of a.txt, not its start.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        for (int i = 0; i < 100 && v.getInfo_Page() != last; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals(last, v.getInfo_Page());
        assertTrue(v.getFileName().contains("a.txt"));
        // Past a folder's last file the reader offers the next folder's first file, not its sub-folder.
        new File(root, "W1/x").mkdirs();
        new File(root, "W1/y/sub").mkdirs();
        file("W1/x/w.txt", "File w.\n".getBytes("UTF-8"));
        file("W1/y/sub/b.txt", "File b.\n".getBytes("UTF-8"));
        file("W1/y/c.txt", "File c.\n".getBytes("UTF-8"));
        // A fresh main screen is stepped into W1/x, and open's own launch then finds w.txt in that
        // same folder.
        actMain main = Start.launch(root);
        tapRow(main, "W1");
        tapRow(main, "x");
        a = open("w.txt");
        // ViewerHelper.lastFolder is static and outlives each viewer; it is emptied right before
        // the turn.
        ViewerHelper.lastFolder = "";
        turnToNeighbour(a, true);
        assertTrue(view(a).getFileName(), view(a).getFileName().contains("W1/y/c.txt"));
        assertTrue(view(a).getPageText(0).startsWith("File c."));
    }

    /** Turns past an end of the open file and confirms the file the reader offers. */
    static void turnToNeighbour(actViewText a, boolean next) throws Exception {
        TEzViewText v = view(a);
        String name = v.getFileName();
        int key = next ? KeyEvent.KEYCODE_VOLUME_DOWN : KeyEvent.KEYCODE_VOLUME_UP;
        // The key turns past an end of a file that fits on one page, which brings up the dialog
        // offering the neighbour.
        a.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        idle();
        // btnOk accepts the offered file; without the click the file does not change.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // Waits up to 200 rounds of 50 ms, about 10 s, for the name to change. If it never does,
        // the loop ends and the caller's assert fails.
        for (int i = 0; i < 200 && v.getFileName().equals(name); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        idle();
    }
}
