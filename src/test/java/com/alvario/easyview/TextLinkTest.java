/*
 * Checks that a link in HTML opens its target. Two linked pages are written, links are switched on
 * in the shared ViewerHelper setting, and the first page is opened. The link check box in the
 * Other tab is clicked off and on again, a tap on the link's text follows, and the test waits
 * until the viewer holds the second file and shows its text.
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

public class TextLinkTest extends TextReaderSteps {
    @Test
    public void t8_linkInHtmlOpensItsTarget() throws Exception {
        file("p.html", "<html><body><p>Hello</p><p><a href=\"q.html\">next part</a></p></body></html>".getBytes("UTF-8"));
        file("q.html", "<html><body><p>Second page text</p></body></html>".getBytes("UTF-8"));
        // The setting is turned on before the file opens, so p.html loads with links active.
        ViewerHelper.setViewLink(true);
        actViewText a = open("p.html");
        // Links off and on again in the Other tab: each closes and reloads the file, and the app runs on.
        a.btnTextViewOptionClick(null);
        idle();
        ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.tabOption)).getTabAt(4).select();
        idle();
        a.findViewById(R.id.chkLinkUse).performClick();
        idle();
        // The second click undoes the first, so the assert below finds links on again.
        a.findViewById(R.id.chkLinkUse).performClick();
        idle();
        assertTrue(ViewerHelper.isViewLink());
        a.onViewOptionCloseClick(null);
        idle();
        // The tap is at (60, 200) in the view's own coordinates, where the test expects the link
        // text of the laid-out page.
        tap(view(a), 60, 200);
        // Waits up to 200 rounds of 50 ms, about 10 s of real time, for the file name to change,
        // idling the looper each round.
        for (int i = 0; i < 200 && !view(a).getFileName().contains("q.html"); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(view(a).getFileName().contains("q.html"));
        assertTrue(view(a).getPageText(0).startsWith("Second page text"));
    }
}
