/*
 * Checks bookmarks end to end. Two bookmarks are added at pages 2 and 4, and the list dialog shows
 * them under their file. Collapsing the tree and tapping the file's name brings the same rows
 * back. Picking the last row returns the viewer to page 4. A last check opens a plain file right
 * after a zip entry and confirms that its bookmark label names the plain file.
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

public class TextBookmarkTest extends TextReaderSteps {
    @Test
    public void t5_bookmarkIsAddedAndListed() throws Exception {
        file("a.txt", story(300).getBytes("UTF-8"));
        actViewText a = open("a.txt");
        view(a).setPage(2);
        idle();
        a.onBookmark_AddClick(null);
        // Adding a bookmark is confirmed by a toast with this text.
        assertEquals("Bookmark added.", ShadowToast.getTextOfLatestToast());
        view(a).setPage(4);
        idle();
        a.onBookmark_AddClick(null);
        a.onBookmark_ListClick(null);
        idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Bookmarks are grouped under a row labelled #Phone/a.txt.
        assertNotNull(find(dialog, "#Phone/a.txt"));
        // The reader leaves page 4 first, so reaching page 4 later can only come from the
        // bookmark.
        view(a).setPage(0);
        idle();
        android.widget.ExpandableListView tree = dialog.findViewById(R.id.lvFile_Bookmark);
        // rows is the count of the expanded tree's visible rows: the file group plus its
        // bookmarks. The same count must come back once the group is opened again.
        int rows = tree.getChildCount();
        find(dialog, "Collapse").performClick(); // then expand again by the file's group
        idle();
        assertEquals(1, tree.getChildCount());
        View name = tree.getChildAt(0).findViewById(R.id.txtFileName_Group); // the user taps the file's name
        int[] at = new int[2];
        name.getLocationInWindow(at);
        // The tap goes to the dialog at the centre of the name, in window coordinates, so it
        // travels down to the list the way a finger would.
        tap(dialog, at[0] + name.getWidth() / 2f, at[1] + name.getHeight() / 2f);
        idle();
        assertEquals(rows, tree.getChildCount());
        assertTrue(rows > 1);
        // The last visible row is clicked. The loop then waits up to 100 rounds of 50 ms of real
        // time, about 5 s, idling the looper each round until the page is 4.
        tree.performItemClick(tree.getChildAt(rows - 1), rows - 1, tree.getItemIdAtPosition(rows - 1));
        for (int i = 0; i < 100 && view(a).getInfo_Page() != 4; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals(4, view(a).getInfo_Page()); // the last row is the bookmark at page 4
        file("z.zip", zip("e.txt", "Entry e.\n"));
        file("after.txt", "After the zip.\n".getBytes("UTF-8"));
        // Opening the zip first makes an archive entry the previous file, whose cache copy must
        // not carry into the next bookmark's label.
        open("z.zip");
        a = open("after.txt");
        a.onBookmark_AddClick(null);
        a.onBookmark_ListClick(null);
        idle();
        // A plain file opened after an archive entry labels its bookmark with its own path, not the entry's cache copy.
        String label = "<" + new File(root, "after.txt").getAbsolutePath() + ">\nAfter the zip.";
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label));
    }
}
