/*
 * Drives the text reader's auto scroll. It opens a 300-line story, picks a scroll type in the
 * options dialog, starts scrolling, raises the time five times while it runs, then stops it.
 * Files, the viewer and looper idling come from TextReaderSteps, and each check reads state back
 * from the TEzViewText view.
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

public class TextAutoScrollTest extends TextReaderSteps {
    @Test
    public void t7_autoScrollStartsAndStops() throws Exception {
        file("a.txt", story(300).getBytes("UTF-8"));
        actViewText a = open("a.txt");
        TEzViewText v = view(a);
        a.btnTextView_Side_AutoScroll_OptionClick(null);
        idle();
        // The options dialog's decor view is kept so its time button can still be clicked later,
        // while scrolling runs.
        View options = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView type = options.findViewById(R.id.btnTextView_Side_AutoScrollType);
        type.performClick();
        idle();
        // Item 3 of the type list is picked; the assert below ties that position to the label By
        // page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        assertEquals("By page", type.getText().toString()); // the type chosen is the type read back
        a.btnTextView_Side_AutoScrollClick(null);
        assertTrue(v.isGesturing()); // no idling while it runs: each frame posts the next at once under the host
        // The page is read right before the clicks with no idle in between, so only the clicks
        // could move it.
        int page = v.getInfo_Page();
        for (int i = 0; i < 5; i++) options.findViewById(R.id.btnTextView_Side_AutoScrollTime_Inc).performClick();
        assertEquals(page, v.getInfo_Page()); // a time change restarts the scroller without a step
        // The same button clicked a second time turns scrolling off.
        a.btnTextView_Side_AutoScrollClick(null);
        assertFalse(v.isGesturing());
    }
}
