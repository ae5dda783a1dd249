/*
 * Checks that text options change the layout. More line spacing leaves fewer lines on a page, and
 * the white colour preset applies once the options close. It then turns ruby on for a file with a
 * bracketed reading and confirms that the reading leaves the line text. Shots of both screens are
 * written to target for looking at.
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

public class TextLayoutTest extends TextReaderSteps {
    @Test
    public void t3_lineSpacingAndColourPresetRelayout() throws Exception {
        file("a.txt", story(300).getBytes("UTF-8"));
        actViewText a = open("a.txt");
        TEzViewText v = view(a);
        // lines is the page's line count before any option changes; the increment must make it
        // smaller.
        int lines = v.getPageLine();
        a.btnTextViewOptionClick(null);
        idle();
        a.btnOptLineIncClick(null);
        idle();
        assertTrue(v.getPageLine() < lines);
        a.btnOptLineDecClick(null); // settings are static: the link test taps by position
        // The white preset is chosen while the options panel is still open, and it takes effect
        // through the close below.
        a.btnOptColor_WhiteClick(null);
        a.onViewOptionCloseClick(null);
        idle();
        assertNotEquals(v.getBackColor(), "#FF000000");
        // The shot only writes the picture; it asserts nothing.
        Start.shot(a, new File("target/text-white.png"));
        // A reading in 《》 stands over its base as ruby: the brackets leave the text.
        file("r.txt", "\u543e\u8f29\u300a\u308f\u304c\u306f\u3044\u300b\u306f\u732b\u3067\u3042\u308b\u3002\n".getBytes("UTF-8"));
        a = open("r.txt");
        a.btnTextViewOptionClick(null);
        idle();
        ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.tabOption)).getTabAt(0).select();
        idle();
        // The click toggles ruby on, and per the note the file reloads, so idling follows before
        // the panel closes.
        a.findViewById(R.id.chkRubyUse).performClick(); // ruby on: the file reloads
        idle();
        a.onViewOptionCloseClick(null);
        idle();
        assertTrue(view(a).isRubyAware());
        // The expected text is the two base characters followed straight by the characters after
        // the closing bracket: the reading and both brackets are gone.
        assertTrue(view(a).getLineText_Bookmark().contains("\u543e\u8f29\u306f\u732b"));
        Start.shot(a, new File("target/text-ruby.png"));
    }
}
