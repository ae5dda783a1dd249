package com.alvario.easyview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.o.R;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class TextReaderTest {
    static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    static void dump(View v) {
        if (v instanceof TextView && v.isShown()) System.out.println("TV [" + ((TextView) v).getText() + "] " + v.getId());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i));
    }
    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(10); }
    }

    static String story(int lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines; i++) sb.append("Line ").append(i).append(" of the story. It goes on.\n");
        return sb.toString();
    }

    /** Launches actMain on root, taps the row of name in the Files list and starts the viewer it asks for. */
    static actViewText open(File root, String name) throws Exception {
        actMain main = Start.launch(root);
        View item = find(main.getWindow().getDecorView(), name);
        if (item == null) { dump(main.getWindow().getDecorView()); System.out.println("NOTFOUND [" + name + "]"); }
        for (View x = item; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) System.out.println("UP " + x);
        while (!(item.getParent() instanceof AdapterView)) item = (View) item.getParent();
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        int pos = list.getPositionForView(item);
        list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        actViewText viewer = Robolectric.buildActivity(actViewText.class, next).setup().get();
        idle();
        return viewer;
    }

    static TEzViewText view(actViewText a) { return a.findViewById(R.id.EzViewText); }

    static File shared;
    static File root(String name, byte[] data) throws Exception {
        if (shared == null) shared = Files.createTempDirectory("root").toFile();
        File root = shared;
        Files.write(new File(root, name).toPath(), data);
        return root;
    }

    @org.junit.Ignore @Test
    public void probeEncodings() throws Exception {
        String text = "한국어 日本語のテキスト 中文文本 " + story(3);
        String[][] cases = {{"u16.txt", "UTF-16"}, {"sj.txt", "Shift_JIS"}, {"kr.txt", "EUC-KR"}, {"gb.txt", "GB18030"}, {"u8.txt", "UTF-8"}};
        File root = root("a.txt", story(300).getBytes("UTF-8"));
        for (String[] c : cases) {
            String t = c[1].equals("Shift_JIS") ? "日本語のテキストです。これは読み物。" : c[1].equals("EUC-KR") ? "한국어 문장입니다. 읽을 거리." : c[1].equals("GB18030") ? "中文文本，这是一个故事。" : text;
            Files.write(new File(root, c[0]).toPath(), (t + "\n" + story(2)).getBytes(Charset.forName(c[1])));
        }
        for (String[] c : cases) {
            actViewText a = open(root, c[0]);
            System.out.println(c[1] + " -> [" + view(a).getPageText(0) + "] enc=" + view(a).getEncodeType());
        }
    }

    @org.junit.Ignore @Test
    public void probeHtmlZip() throws Exception {
        File root = root("a.txt", story(300).getBytes("UTF-8"));
        Files.writeString(new File(root, "p.html").toPath(), "<html><body><h1>Title</h1><p>Hello <b>world</b> &amp; more.</p><a href=\"q.html\">next part</a></body></html>");
        Files.writeString(new File(root, "q.html").toPath(), "<html><body><p>Second page text</p></body></html>");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(root, "z.zip")))) {
            z.putNextEntry(new ZipEntry("in.txt")); z.write("Zipped text inside.\n".getBytes("UTF-8")); z.closeEntry();
            z.putNextEntry(new ZipEntry("in2.txt")); z.write("Second zipped.\n".getBytes("UTF-8")); z.closeEntry();
        }
        actViewText a = open(root, "p.html");
        System.out.println("html -> [" + view(a).getPageText(0) + "]");
        Start.shot(a, new File("/tmp/w3/html.png"));
        actViewText b = open(root, "z.zip");
        System.out.println("zip -> [" + view(b).getPageText(0) + "] name=" + view(b).getFileName());
    }

    @Test
    public void probeScroll() throws Exception {
        actViewText a = open(root("a.txt", story(300).getBytes("UTF-8")), "a.txt");
        TEzViewText v = view(a);
        System.out.println("astype=" + v.getAutoScrollType() + " time=" + v.getAutoScrollTime() + " gest=" + v.isGesturing());
        a.btnTextView_Side_AutoScrollClick(null);
        System.out.println("sync row=" + v.getRow() + " g=" + v.isGesturing());
        for (int i = 0; i < 10; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(i < 5 ? 16 : 300)); System.out.println("as row=" + v.getRow() + " g=" + v.isGesturing()); }
        a.btnTextView_Side_AutoScrollClick(null); idle();
        System.out.println("after stop gest=" + v.isGesturing());
    }

    @org.junit.Ignore @Test
    public void probeTtsScroll() throws Exception {
        actViewText a = open(root("a.txt", story(300).getBytes("UTF-8")), "a.txt");
        TEzViewText v = view(a);
        a.btnTTSClick(null); idle();
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        System.out.println("tts=" + tts);
        if (tts != null) { shadowOf(tts).getOnInitListener().onInit(0); idle(); System.out.println("spoken=" + shadowOf(tts).getSpokenTextList());
            android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("langdlg=" + d + " shown=" + (d != null && d.isShowing()) + " sel=" + com.alvario.easyview.support.ViewerHelper.isTtsLangSelect());
            if (d != null && d.isShowing()) { shadowOf(d).clickOnItem(1); idle(); }
            System.out.println("spoken1=" + shadowOf(tts).getSpokenTextList());
            android.app.NotificationManager nm = (android.app.NotificationManager) a.getSystemService("notification");
            System.out.println("notis=" + shadowOf(nm).getAllNotifications());
            shadowOf(tts).getUtteranceProgressListener().onDone("x"); idle(); Thread.sleep(500); idle();
            System.out.println("spoken2=" + shadowOf(tts).getSpokenTextList() + " hl row=" + v.getRow());
            java.lang.reflect.Field f = actViewText.class.getDeclaredField("ttsController"); f.setAccessible(true); Object c = f.get(a);
            System.out.println("active=" + c.getClass().getField("active").get(c));
            System.out.println("before stop row=" + v.getRow() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            a.onNewIntent(new Intent("TTS_STOP")); System.out.println("after stop row=" + v.getRow() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); idle(); System.out.println("after stop isStopped=" + shadowOf(tts).isStopped() + " shut=" + shadowOf(tts).isShutdown() + " row=" + v.getRow() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " n=" + shadowOf(tts).getSpokenTextList().size() + " notis=" + shadowOf((android.app.NotificationManager) a.getSystemService("notification")).getAllNotifications().size());
            return;
        }
        int row = v.getRow();
        System.out.println("astype=" + v.getAutoScrollType() + " time=" + v.getAutoScrollTime() + " gest=" + v.isGesturing());
        a.btnTextView_Side_AutoScrollClick(null);
        System.out.println("sync row=" + v.getRow() + " g=" + v.isGesturing());
        for (int i = 0; i < 10; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(i < 5 ? 16 : 300)); System.out.println("as row=" + v.getRow() + " g=" + v.isGesturing()); }
        System.out.println("autoscroll row " + row + " -> " + v.getRow() + " gest=" + v.isGesturing());
        a.btnTextView_Side_AutoScrollClick(null); idle();
        System.out.println("after stop gest=" + v.isGesturing());
        a.btnTextView_Side_AutoScroll_OptionClick(null); idle();
        System.out.println("asdialog=" + org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @org.junit.Ignore @Test
    public void probeOptions() throws Exception {
        actViewText a = open(root("a.txt", story(300).getBytes("UTF-8")), "a.txt");
        TEzViewText v = view(a);
        int pm = v.getInfo_PageMax();
        a.btnTextViewOptionClick(null); idle();
        Start.shot(a, new File("/tmp/w3/opt.png"));
        a.btnOptFontSizeIncClick(null); idle(); System.out.println("font+ pages " + pm + " -> " + v.getInfo_PageMax());
        pm = v.getInfo_PageMax(); a.btnOptLineIncClick(null); idle(); System.out.println("line+ pages " + pm + " -> " + v.getInfo_PageMax());
        pm = v.getInfo_PageMax(); a.btnOptMarginIncClick(null); idle(); System.out.println("margin+ pages " + pm + " -> " + v.getInfo_PageMax());
        pm = v.getInfo_PageMax(); a.btnOptCharIncClick(null); idle(); System.out.println("char+ pages " + pm + " -> " + v.getInfo_PageMax());
        a.btnOptColor_WhiteClick(null); idle();
        a.onVertModeClick(null); idle(); System.out.println("vert dialog=" + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        a.onViewOptionCloseClick(null); idle();
        Start.shot(a, new File("/tmp/w3/white.png"));
    }

    @org.junit.Ignore @Test
    public void probeLink() throws Exception {
        File root = root("p.html", "<html><body><p>Hello</p><p><a href=\"q.html\">next part</a></p></body></html>".getBytes("UTF-8"));
        Files.writeString(new File(root, "q.html").toPath(), "<html><body><p>Second page text</p></body></html>");
        actViewText a = open(root, "p.html");
        TEzViewText v = view(a);
        Start.shot(a, new File("/tmp/w3/link.png"));
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 60, 125, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, 60, 125, 0));
        idle(); Thread.sleep(500); idle();
        System.out.println("after link name=" + v.getFileName() + " text=" + v.getPageText(0));
    }

    @org.junit.Ignore @Test
    public void probePaging() throws Exception {
        actViewText a = open(root("a.txt", story(300).getBytes("UTF-8")), "a.txt");
        TEzViewText v = view(a);
        System.out.println("row0=" + v.getRow() + " pageLine=" + v.getPageLine() + " page=" + v.getInfo_Page() + "/" + v.getInfo_PageMax());
        v.turnPage(true); idle();
        System.out.println("after turn row=" + v.getRow() + " page=" + v.getInfo_Page());
        a.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_VOLUME_DOWN)); idle();
        System.out.println("after voldown row=" + v.getRow() + " page=" + v.getInfo_Page());
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, v.getWidth() / 2f, v.getHeight() * 0.9f, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, v.getWidth() / 2f, v.getHeight() * 0.9f, 0));
        idle(); Thread.sleep(400); idle();
        System.out.println("after tap bottom row=" + v.getRow() + " page=" + v.getInfo_Page());
        android.widget.SeekBar sb = a.findViewById(R.id.seekPageMove_Text);
        System.out.println("seek=" + sb + " max=" + (sb == null ? -1 : sb.getMax()));
        android.widget.EditText ed = a.findViewById(R.id.edPageMove_Text);
        System.out.println("ed=" + ed);
        ed.setText("5"); ed.dispatchKeyEvent(new android.view.KeyEvent(0, 66)); ed.dispatchKeyEvent(new android.view.KeyEvent(1, 66)); idle(); System.out.println("after goto 5 page=" + v.getInfo_Page());
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 9, true); idle(); System.out.println("after seek 9 page=" + v.getInfo_Page());
        v.turnPage(true); idle(); v.turnPage(true); idle(); System.out.println("after end page=" + v.getInfo_Page() + " name=" + v.getFileName() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " dlg=" + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        Start.shot(a, new File("/tmp/w3/p5.png"));
        // search
        a.btnFind_TextClick(null); idle();
        ((android.widget.EditText) a.findViewById(R.id.edFindText)).setText("Line 200 ");
        a.btnTextFindClick(null); idle();
        System.out.println("after find page=" + v.getInfo_Page() + " row=" + v.getRow() + " findPos=" + a.findPosition + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Start.shot(a, new File("/tmp/w3/find.png"));
        a.onBookmark_AddClick(null); idle();
        System.out.println("bm toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        a.onBookmark_ListClick(null); idle();
        System.out.println("dialog=" + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        Start.shot(a, new File("/tmp/w3/bm.png"));
    }
}
