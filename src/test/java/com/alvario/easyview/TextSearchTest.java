/*
 * Checks the text viewer's find bar on a 300-line story. A forward search moves the view to the
 * row of the hit and records the offset just past it. Stepping on past the last hit reports no
 * match by toast. Stepping back with the previous button returns to a hit at offset zero.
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

public class TextSearchTest extends TextReaderSteps {
    @Test
    public void t4_findJumpsToTheHit() throws Exception {
        file("a.txt", story(300).getBytes("UTF-8"));
        actViewText a = open("a.txt");
        TEzViewText v = view(a);
        a.btnFind_TextClick(null);
        ((EditText) a.findViewById(R.id.edFindText)).setText("line 200 ");
        a.btnTextFindClick(null);
        idle();
        assertEquals(200, v.getRow());
        String text = story(300);
        assertEquals(text.indexOf("Line 200 ") + 9, a.findPosition);
        a.btnTextFindNextClick(null);
        // There is no later match after that hit, and the viewer reports this only through a
        // toast.
        assertEquals("No match found.", ShadowToast.getTextOfLatestToast());
        // backwards, a hit at the very start of the text is found too
        ((EditText) a.findViewById(R.id.edFindText)).setText("line ");
        v.setRow(0);
        a.btnTextFindClick(null);
        a.btnTextFindNextClick(null);
        a.btnTextFindPrevClick(null);
        idle();
        // Find lands on the "line " at offset 0, next moves beyond it, and prev steps back to it.
        // So the position is 0 + 5 (the query's length) and the view is on row 0.
        assertEquals(5, a.findPosition);
        assertEquals(0, v.getRow());
    }
}
