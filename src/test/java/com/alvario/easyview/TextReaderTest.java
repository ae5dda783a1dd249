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
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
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

/** The text reader's jobs T1-T8, each started from the Files list of actMain. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class TextReaderTest {
    /** One storage root for the class: the main screen keeps its folder across tests. */
    static File root;

    static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    static void idle() {
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String story(int lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines; i++) sb.append("Line ").append(i).append(" of the story. It goes on.\n");
        return sb.toString();
    }

    static File file(String name, byte[] data) throws Exception {
        if (root == null) root = Files.createTempDirectory("root").toFile();
        Files.write(new File(root, name).toPath(), data);
        return root;
    }

    /** Launches actMain, taps the row of name in the Files list and starts the viewer it asks for. */
    static actViewText open(String name) throws Exception {
        actMain main = Start.launch(root);
        View item = find(main.getWindow().getDecorView(), name);
        for (int i = 0; i < 200 && item == null; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); item = find(main.getWindow().getDecorView(), name); }
        while (!(item.getParent() instanceof AdapterView)) item = (View) item.getParent();
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        int pos = list.getPositionForView(item);
        list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
        idle();
        actViewText viewer = Robolectric.buildActivity(actViewText.class, shadowOf(main).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 300 && (view(viewer).getFileBufLen() <= 0 || !view(viewer).getFileName().contains(name)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
        return viewer;
    }

    static TEzViewText view(actViewText a) { return a.findViewById(R.id.EzViewText); }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void t1_opensTextInEachEncodingHtmlAndZip() throws Exception {
        String[][] cases = {{"u16.txt", "UTF-16", "한국어 日本語 中文"}, {"sj.txt", "Shift_JIS", "日本語のテキストです。これは読み物。"},
                {"kr.txt", "EUC-KR", "한국어 문장입니다. 읽을 거리."}};
        for (String[] c : cases) file(c[0], (c[2] + "\n" + story(2)).getBytes(Charset.forName(c[1])));
        file("p.html", "<html><body><p>Tom &amp; Jerry</p></body></html>".getBytes("UTF-8"));
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(root, "z.zip")))) {
            z.putNextEntry(new ZipEntry("in.txt"));
            z.write("Zipped text inside.\n".getBytes("UTF-8"));
        }
        for (String[] c : cases) { String t = view(open(c[0])).getPageText(0); assertTrue(c[1], t.startsWith(c[2].substring(0, 6))); }
        // The entity stands where it was written (HtmlConverter prepended it to the text).
        actViewText html = open("p.html");
        assertTrue(view(html).getPageText(0).startsWith("Tom & Jerry"));
        Start.shot(html, new File("target/text-html.png"));
        assertTrue(view(open("z.zip")).getPageText(0).startsWith("Zipped text inside."));
    }

    @Test
    public void t2_pageMovesByTapKeyPageNumberAndSeekBar() throws Exception {
        file("a.txt", story(300).getBytes("UTF-8"));
        actViewText a = open("a.txt");
        TEzViewText v = view(a);
        assertTrue(v.getInfo_PageMax() > 5);
        tap(v, v.getWidth() / 2f, v.getHeight() * 0.9f);
        assertEquals(1, v.getInfo_Page());
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        assertEquals(2, v.getInfo_Page());
        EditText page = a.findViewById(R.id.edPageMove_Text);
        page.setText("5");
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(4, v.getInfo_Page());
        SeekBar seek = a.findViewById(R.id.seekPageMove_Text);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3, true);
        idle();
        assertEquals(3, v.getInfo_Page());
        assertTrue(v.getPageText(v.getPageStart(-1)).startsWith("Line " + v.getRow() + " "));
    }

    @Test
    public void t3_lineSpacingAndColourPresetRelayout() throws Exception {
        file("a.txt", story(300).getBytes("UTF-8"));
        actViewText a = open("a.txt");
        TEzViewText v = view(a);
        int lines = v.getPageLine();
        a.btnTextViewOptionClick(null);
        idle();
        a.btnOptLineIncClick(null);
        idle();
        assertTrue(v.getPageLine() < lines);
        a.btnOptLineDecClick(null); // settings are static: the link test taps by position
        a.btnOptColor_WhiteClick(null);
        a.onViewOptionCloseClick(null);
        idle();
        assertNotEquals(v.getBackColor(), "#FF000000");
        Start.shot(a, new File("target/text-white.png"));
    }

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
        assertEquals("No match found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void t5_bookmarkIsAddedAndListed() throws Exception {
        file("a.txt", story(300).getBytes("UTF-8"));
        actViewText a = open("a.txt");
        view(a).setPage(2);
        idle();
        a.onBookmark_AddClick(null);
        assertEquals("Bookmark added.", ShadowToast.getTextOfLatestToast());
        a.onBookmark_ListClick(null);
        idle();
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "#Phone/a.txt"));
    }

    @Test
    public void t6_readAloudSpeaksThePageAndStopsFromTheNotification() throws Exception {
        file("a.txt", story(300).getBytes("UTF-8"));
        actViewText a = open("a.txt");
        NotificationHelper.cancelAll(a); // its manager is static and would still be the previous test's
        a.btnTTSClick(null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        AlertDialog lang = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(lang).clickOnItem(1);
        idle();
        assertEquals("Line 0 of the story. It goes on.", shadowOf(tts).getSpokenTextList().get(0));
        assertEquals(1, shadowOf((NotificationManager) a.getSystemService("notification")).size());
        a.onNewIntent(new Intent("TTS_STOP"));
        idle();
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals("Reading stopped.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void t7_autoScrollStartsAndStops() throws Exception {
        file("a.txt", story(300).getBytes("UTF-8"));
        actViewText a = open("a.txt");
        TEzViewText v = view(a);
        a.btnTextView_Side_AutoScrollClick(null);
        assertTrue(v.isGesturing());
        a.btnTextView_Side_AutoScrollClick(null);
        assertFalse(v.isGesturing());
    }

    @Test
    public void t8_linkInHtmlOpensItsTarget() throws Exception {
        file("p.html", "<html><body><p>Hello</p><p><a href=\"q.html\">next part</a></p></body></html>".getBytes("UTF-8"));
        file("q.html", "<html><body><p>Second page text</p></body></html>".getBytes("UTF-8"));
        ViewerHelper.setViewLink(true);
        actViewText a = open("p.html");
        tap(view(a), 60, 200);
        for (int i = 0; i < 200 && !view(a).getFileName().contains("q.html"); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(view(a).getFileName().contains("q.html"));
        assertTrue(view(a).getPageText(0).startsWith("Second page text"));
    }
}
