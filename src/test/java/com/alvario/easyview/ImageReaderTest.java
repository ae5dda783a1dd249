/*
 * Drives the image viewer from end to end under Robolectric. Each test builds pages (PNG, GIF,
 * TIFF) or books (zip, RAR from ArchiveTest.rar4, tar) in a folder under ROOT and opens them
 * through open. open starts actMain, taps the folder and file rows, and builds actViewImage from
 * the intent that the taps start. Tests then act through the viewer's click handlers, touch events
 * and dialogs, and check the page index of TEzViewImage and the colours of a drawing of the
 * window. Pages decode off the main thread, so until polls while idle advances both the main
 * looper and real time. The statics main and shown, and the ViewerHelper settings reset in
 * defaults, carry over between tests.
 */
package com.alvario.easyview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import app.book.nav.FileUtils;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.android.material.tabs.TabLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The image reader's jobs, each run from the Files list of actMain as a user would. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ImageReaderTest {
    /** One storage root for the class: the program binds its storage roots once per process. */
    static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "imagereader" + System.nanoTime());
    /**
     * Page i of a folder or book is drawn in COLORS[i % 4], so the colour on screen tells which
     * page is shown: index 0 red, 1 blue, 2 green, 3 yellow.
     */
    static final int[] COLORS = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};

    /** The settings the tests change go back to their defaults: the program keeps them between runs. */
    @org.junit.Before
    public void defaults() {
        // The split mode, rotation, margin, animation, shuffle, reading direction, touch zones and
        // next-file prompt go back to the values every test assumes, as does back colour mode 2.
        ViewerHelper.setSplitType(com.alvario.easyview.ezview.ZoomMode.AUTO);
        ViewerHelper.setViewRotate(0);
        ViewerHelper.setMarginLeft(0);
        ViewerHelper.setViewAni(false);
        ViewerHelper.setViewShuffle(false);
        ViewerHelper.setViewRight(false);
        ViewerHelper.setPageMoveImage(0);
        ViewerHelper.setFileNext(com.alvario.easyview.support.ConfirmPolicy.CONFIRM);
        com.alvario.easyview.support.Settings.setColorBackMode(2);
    }

    static byte[] png(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(color);
        // A landscape page gets its right half painted blue, so an 800 × 500 red page is red on
        // the left and blue on the right, which lets the split tests tell its halves apart.
        if (w > h) { Paint p = new Paint(); p.setColor(Color.BLUE); c.drawRect(w / 2f, 0, w, h, p); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A folder "pics" in a fresh storage root holding one page per colour (or landscape spreads). */
    static File folder(int w, int h, int pages) throws Exception {
        ROOT.mkdirs();
        File[] earlier = ROOT.listFiles((d, n) -> n.startsWith("pics")); // a longer list would hide the new row below the screen
        if (earlier != null) for (File e : earlier) FileUtils.deleteFolder(RuntimeEnvironment.getApplication(), e.getPath());
        // createTempDirectory adds a unique suffix to "pics", so each call gives a folder name
        // that no earlier listing has seen.
        File dir = Files.createTempDirectory(ROOT.toPath(), "pics").toFile();
        dir.mkdirs();
        // Pages are named from 1.png up; with pages set to 0 the folder stays empty for books
        // written into it later.
        for (int i = 0; i < pages; i++) Files.write(new File(dir, (i + 1) + ".png").toPath(), png(w, h, COLORS[i % 4]));
        return dir;
    }

    static void zip(File f, String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            // putNextEntry closes the previous entry, so no closeEntry is needed; each entry is a
            // 300 × 400 page coloured by its position.
            for (int i = 0; i < names.length; i++) { out.putNextEntry(new ZipEntry(names[i])); out.write(png(300, 400, COLORS[i % 4])); }
        }
    }

    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Advances the main looper's clock by 20 ms and also sleeps 20 ms, so that both posted
        // main-thread work and real background threads make progress; the loop runs at least once,
        // even for 0 ms.
        do { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20); } while (System.currentTimeMillis() < end);
    }

    static View find(View v, String text) {
        // Searches depth first and returns the first view whose whole text matches, whether shown
        // or not.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * The latest actMain started by open; it is non-null once any test has opened something, and
     * open checks this before clearing history.
     */
    static actMain main;

    /**
     * Taps the folder's row, then the file's row in the Files list, and starts the viewer that asks for. The list
     * starts at the storage root, or, after a book was read in this test, at that book's folder.
     */
    static actViewImage open(File file) throws Exception {
        // Statics outlive an activity: no remembered folder or history from an earlier test
        ViewerHelper.lastFolder = "";
        ViewerHelper.lastSearch = "";
        if (main != null) ViewerHelper.clearHistory(RuntimeEnvironment.getApplication()); // none before the first start (and no settings folder yet)
        main = Start.launch(ROOT);
        main.findViewById(R.id.btnToolBar_Reload).performClick(); // a folder made since an earlier test listed it
        // A tap while that listing still runs would be overwritten by it when it ends
        for (long end = System.currentTimeMillis() + 20000; app.task.TaskQueues.hasPending() && System.currentTimeMillis() < end; ) idle(50);
        // The folder's row is tapped first, then the file's row inside it.
        String[] names = {file.getParentFile().getName(), file.getName()};
        for (int i = 0; i < names.length; i++) {
            View v = null;
            for (long end = System.currentTimeMillis() + 20000; v == null && System.currentTimeMillis() < end; idle(50)) {
                v = row(main.getWindow().getDecorView(), names[i]);
                // When the folder row is missing but the file row is already shown, as after
                // reading a book from this folder, the folder step is skipped by moving i to 1.
                if (v == null && i == 0 && (v = row(main.getWindow().getDecorView(), names[1])) != null) i = 1;
            }
            // The message lists every shown text so that a missing row can be traced.
            if (v == null) throw new AssertionError("no row " + names[i] + " in " + texts(main.getWindow().getDecorView(), new StringBuilder()));
            // row returns a direct child of the list, so its parent is the AdapterView and
            // getPositionForView finds its position.
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            while (shadowOf(main).getNextStartedActivity() != null) ; // the start's permission request
            // The item id comes from the adapter, as a real tap would pass it.
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent may appear only after more looper work, so it is polled for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; intent == null && System.currentTimeMillis() < end; intent = shadowOf(main).getNextStartedActivity()) idle(50);
        // setup runs the viewer through create, start and resume, and the extra 1.5 s lets its
        // first page load.
        actViewImage a = Robolectric.buildActivity(actViewImage.class, intent).setup().get();
        idle(1500);
        return a;
    }

    /** The shown row of a list holding the text. */
    static View row(View v, String text) {
        // Only a shown list is searched, so rows of a hidden list are not returned.
        if (v instanceof AdapterView && v.isShown()) {
            View t = find(v, text);
            if (t == null) return null;
            while (t.getParent() != v) t = (View) t.getParent();
            return t;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = row(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    static StringBuilder texts(View v, StringBuilder out) {
        // Collects the shown texts in brackets, depth first, for the failure message in open.
        if (v instanceof TextView && v.isShown()) out.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static TEzViewImage view(actViewImage a) { return a.findViewById(R.id.EzViewImg); }

    /**
     * The viewer's file name holds the book path and the entry name separated by a tab; index 1 is
     * the entry, while book reads index 0.
     */
    static String entry(TEzViewImage ez) { return ez.getFileName().split("\t")[1]; }

    static void tap(View v, float fx, float fy) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Positions are fractions of the view's size. The up comes 50 ms after the down at the
        // same spot, making a short tap, and 700 ms of idling lets the page turn finish.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * fx, v.getHeight() * fy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() * fx, v.getHeight() * fy, 0));
        idle(700);
    }

    /**
     * A tap near the bottom centre turns to the next page, while one near the top centre, tap(ez,
     * 0.5f, 0.1f) in the tests, goes back.
     */
    static void next(View v) throws Exception { tap(v, 0.5f, 0.9f); }

    static void pick(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        idle(1000);
    }

    static void tab(actViewImage a, int index) throws Exception {
        // Opens the view option panel, whose tabs are then chosen by index.
        a.btnOptionViewClick(null);
        ((TabLayout) a.findViewById(R.id.tabOption_image)).getTabAt(index).select();
        idle(500);
    }

    static actViewImage shown; // the viewer whose screen was drawn last, described when a check times out

    static Bitmap screen(actViewImage a) {
        shown = a;
        View v = a.getWindow().getDecorView();
        // Draws the whole window, so checks see the page, the background and any overlays
        // together.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Share of the screen showing the colour. */
    static float share(actViewImage a, int color) {
        Bitmap b = screen(a);
        int n = 0, all = 0;
        // Samples every tenth pixel in each direction and counts only exact matches, so a check of
        // > 0.5f needs more than half of the samples in that colour.
        for (int y = 0; y < b.getHeight(); y += 10) for (int x = 0; x < b.getWidth(); x += 10) { all++; if (b.getPixel(x, y) == color) n++; }
        return n / (float) all;
    }

    /** Runs the main looper until the check holds, for up to 20 s: pages decode off the main thread. */
    static boolean until(java.util.function.BooleanSupplier check) throws Exception {
        // Polls about every 50 ms for up to 20 s, then checks once more.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle(50)) if (check.getAsBoolean()) return true;
        boolean held = check.getAsBoolean();
        // A check that still fails after a screen was drawn throws an error describing what was
        // shown instead of returning false; with no screen drawn yet, false is returned.
        if (held || shown == null) return held;
        TEzViewImage ez = view(shown);
        Bitmap b = screen(shown);
        StringBuilder seen = new StringBuilder("not seen; shown " + ez.getFileName().replace('\t', '|') + " page " + ez.getPage() + " on " + b.getWidth() + "x" + b.getHeight() + ", centre column");
        // Adds the colours of the screen's centre column at 10, 30, 50, 70 and 90 percent of its
        // height.
        for (int i = 1; i < 10; i += 2) seen.append(" #").append(Integer.toHexString(b.getPixel(b.getWidth() / 2, b.getHeight() * i / 10)));
        throw new AssertionError(seen);
    }

    /** The screen at fx of its width, half its height, comes to show nearly the colour. */
    static boolean near(actViewImage a, float fx, int color) throws Exception {
        return until(() -> {
            Bitmap b = screen(a);
            int c = b.getPixel((int) (b.getWidth() * fx), b.getHeight() / 2);
            // Sums the channel differences: a reading of (250, 5, 3) against red (255, 0, 0) gives
            // 5 + 5 + 3 = 13, under 24, so it passes.
            return Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color)) + Math.abs(Color.blue(c) - Color.blue(color)) < 24;
        });
    }

    @Test
    public void folderPagesMoveByTapSwipeKeySeekBarAndNumber() throws Exception {
        File dir = folder(300, 400, 4);
        actViewImage a = open(new File(dir, "1.png"));
        TEzViewImage ez = view(a);
        // getPageMax is the page count, 4, while getPage runs from 0 to 3.
        assertEquals(4, ez.getPageMax());
        assertTrue(until(() -> share(a, Color.RED) > 0.5f));
        next(ez);
        assertEquals(1, ez.getPage());
        tap(ez, 0.5f, 0.1f);
        assertEquals(0, ez.getPage());
        long t = SystemClock.uptimeMillis();
        float x = ez.getWidth() / 2f, y = ez.getHeight() / 2f;
        // A drag of 300 px to the left moves to the next page, as the bottom tap did.
        ez.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ez.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x - 150, y, 0));
        ez.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 300, y, 0));
        idle(700);
        assertEquals(1, ez.getPage());
        // Volume down also turns to the next page.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle(500);
        assertEquals(2, ez.getPage());
        SeekBar seek = a.findViewById(R.id.seekPageMove_Image);
        // The seek bar's progress is the page index, so 3 shows the fourth page, the yellow one.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3, true);
        idle(500);
        assertEquals(3, ez.getPage());
        assertTrue(until(() -> share(a, Color.YELLOW) > 0.5f));
        EditText number = a.findViewById(R.id.edPageMove_Image);
        number.setText("2");
        // A typed number counts from 1, so "2" shows index 1, the blue page.
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle(500);
        assertEquals(1, ez.getPage());
        assertTrue(until(() -> share(a, Color.BLUE) > 0.5f));
    }

    /** A RAR 4 archive of stored PNG pages. */
    static void rar(File f, String... names) throws Exception {
        // Pages take COLORS by position, as in zip; the bytes come from ArchiveTest.rar4, so the
        // names keep '\' here.
        java.util.Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) entries.put(names[i], png(300, 400, COLORS[i % 4]));
        Files.write(f.toPath(), app.archive.ArchiveTest.rar4(entries));
    }

    @Test
    public void zipRarAndTarOpenAsBooks() throws Exception {
        File dir = folder(300, 400, 0);
        zip(new File(dir, "book.cbz"), "01.png", "02.png", "03.png");
        rar(new File(dir, "book.cbr"), "c\\p1.png", "c\\p2.png", "c\\p3.png");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(new File(dir, "book.tar")))) {
            for (int i = 0; i < 3; i++) {
                byte[] d = png(300, 400, COLORS[i]);
                TarArchiveEntry e = new TarArchiveEntry("b/p" + (i + 1) + ".png");
                e.setSize(d.length); out.putArchiveEntry(e); out.write(d); out.closeArchiveEntry();
            }
        }
        // After one next, each book shows its second entry, which is blue; the RAR entry is
        // expected with '/' although it was written with '\'.
        String[][] expect = {{"book.cbz", "02.png"}, {"book.cbr", "c/p2.png"}, {"book.tar", "b/p2.png"}};
        for (String[] book : expect) {
            actViewImage a = open(new File(dir, book[0]));
            TEzViewImage ez = view(a);
            assertEquals(3, ez.getPageMax());
            next(ez);
            assertEquals(book[0], book[1], entry(ez));
            assertTrue(book[0], until(() -> share(a, Color.BLUE) > 0.5f));
            // Each viewer is finished before the next book is opened from actMain.
            a.finish();
        }
    }

    @Test
    public void splitHalvesSpreadsTwoPagesMarginsAndRotation() throws Exception {
        // Three 800 × 500 spreads (red|blue, all blue, green|blue), then a tall magenta page and a
        // wide cyan page at indexes 3 and 4.
        File dir = folder(800, 500, 3);
        Files.write(new File(dir, "4.png").toPath(), png(300, 1500, Color.MAGENTA));
        Files.write(new File(dir, "5.png").toPath(), png(1500, 300, Color.CYAN));
        actViewImage a = open(new File(dir, "1.png"));
        TEzViewImage ez = view(a);
        a.onSplitModeClick(null);
        // Option 2 shows each half of a spread on its own: first the red half, then next stays on
        // page 0 with split page 1, the blue half.
        pick(2);
        assertTrue(until(() -> share(a, Color.RED) > 0.5f));
        next(ez);
        assertEquals(0, ez.getPage());
        assertEquals(1, ez.getSplitPage());
        assertTrue(until(() -> share(a, Color.BLUE) > 0.5f));
        a.onSplitModeClick(null);
        pick(0);
        assertTrue(until(() -> share(a, Color.RED) > 0.1f && share(a, Color.BLUE) > 0.1f)); // the whole spread is drawn again
        float red = share(a, Color.RED);
        tab(a, 1);
        // Twenty clicks of the left margin button give a margin of 20, after which the red share
        // must fall below half of what it was.
        for (int i = 0; i < 20; i++) a.findViewById(R.id.btnMarginLeftInc_Image).performClick();
        idle(1000);
        assertEquals(20, ez.getMarginLeft());
        assertTrue(until(() -> share(a, Color.RED) < red / 2));
        a.onViewOptionCloseClick(null);
        a.btnRotate_RightClick(null);
        idle(1000);
        // Turned right, the spread stands with its red left half at the top and its blue right
        // half at the bottom.
        assertTrue(until(() -> { Bitmap b = screen(a); return b.getPixel(b.getWidth() / 2, b.getHeight() / 3) == Color.RED && b.getPixel(b.getWidth() / 2, b.getHeight() * 2 / 3) == Color.BLUE; }));
        a.btnRotate_NoneClick(null);
        a.onSplitModeClick(null);
        // Option 5 shows two pages at once, so next from page 0 goes to page 2.
        pick(5);
        next(ez);
        assertEquals(2, ez.getPage());
        // Fit width: a tall page is as wide as the view, starts at its top, and next scrolls it
        a.btnMarginReset_ImageClick(null);
        a.onSplitModeClick(null);
        pick(3);
        next(ez);
        assertEquals(3, ez.getPage());
        assertTrue(until(() -> { Bitmap b = screen(a); return b.getPixel(2, b.getHeight() / 2) == Color.MAGENTA && b.getPixel(b.getWidth() - 3, b.getHeight() / 2) == Color.MAGENTA; }));
        // At its top the page cannot scroll up; next then scrolls it instead of turning, so it
        // stays page 3 and can afterwards scroll up.
        assertFalse(ez.canScrollVertically(-1));
        next(ez);
        assertEquals(3, ez.getPage());
        assertTrue(ez.canScrollVertically(-1));
        // Zoomed into a wide page: back past the left edge stops at it; right to left, next scrolls from the right edge
        a.onSplitModeClick(null);
        pick(0);
        next(ez);
        assertEquals(4, ez.getPage());
        assertTrue(until(() -> share(a, Color.CYAN) > 0.02f));
        // After zooming in, a top tap for the previous page stays on page 4 and leaves the scroll
        // position under 0.2 across.
        ez.zoomTo(3f, 0.3f, 0.5f);
        tap(ez, 0.5f, 0.1f);
        assertEquals(4, ez.getPage());
        assertTrue(ez.getScrollPosition().x < 0.2f);
        a.onSplitDirectClick(null);
        // Option 1 of the direction dialog gives right to left; zoomed at the right edge, next
        // stays on page 4 and moves the scroll position below 0.8.
        pick(1);
        idle(1000);
        ez.zoomTo(3f, 1f, 0.5f);
        next(ez);
        assertEquals(4, ez.getPage());
        assertTrue(ez.getScrollPosition().x < 0.8f);
    }

    static void gif(File f, int... colors) throws Exception {
        javax.imageio.ImageWriter w = javax.imageio.ImageIO.getImageWritersByFormatName("gif").next();
        try (javax.imageio.stream.ImageOutputStream out = javax.imageio.ImageIO.createImageOutputStream(f)) {
            w.setOutput(out);
            w.prepareWriteSequence(null);
            for (int c : colors) {
                java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(300, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
                // Masking drops the alpha so that java.awt.Color gets a plain RGB value; each
                // colour becomes one 300 × 400 frame.
                java.awt.Graphics2D g = im.createGraphics(); g.setColor(new java.awt.Color(c & 0xffffff)); g.fillRect(0, 0, 300, 400); g.dispose();
                w.writeToSequence(new javax.imageio.IIOImage(im, null, null), null);
            }
            w.endWriteSequence();
        }
    }

    @Test
    public void effectsBackColoursAndAnimatedGif() throws Exception {
        File dir = folder(300, 400, 1);
        // The page is rewritten in (200, 100, 50) so that each effect gives a distinct, known
        // colour.
        Files.write(new File(dir, "1.png").toPath(), png(300, 400, Color.rgb(200, 100, 50)));
        gif(new File(dir, "2.gif"), Color.RED, Color.BLUE, Color.GREEN);
        actViewImage a = open(new File(dir, "1.png"));
        TEzViewImage ez = view(a);
        tab(a, 2);
        int[] buttons = {R.id.btnOptEffect_Reverse, R.id.btnOptEffect_Gray, R.id.btnOptEffect_Sepia};
        // Reverse takes each channel from 255, so (200, 100, 50) gives (55, 155, 205); the grey
        // and sepia values are those this page must show.
        int[] shown = {Color.rgb(55, 155, 205), Color.rgb(118, 118, 118), Color.rgb(118, 106, 82)};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            idle(1000);
            int want = shown[i];
            assertTrue(until(() -> { Bitmap b = screen(a); return b.getPixel(b.getWidth() / 2, 300) == want; }));
            // Each effect is clicked off again so the next one starts from the plain page.
            a.findViewById(buttons[i]).performClick();
        }
        a.onViewOptionCloseClick(null);
        int[] backs = {Color.rgb(200, 100, 50), Color.BLACK, Color.WHITE};
        for (int i = 0; i < backs.length; i++) {
            a.onBackColorClick(null);
            // Back colour options 0, 2 and 3 must show the page's own colour, black and white at a
            // spot 60 px above the bottom.
            pick(new int[] {0, 2, 3}[i]);
            int want = backs[i];
            assertTrue(until(() -> { Bitmap b = screen(a); return b.getPixel(b.getWidth() / 2, b.getHeight() - 60) == want; }));
        }
        tab(a, 0);
        // With animation turned on, the next page, 2.gif, is shown through Glide's GifDrawable.
        a.findViewById(R.id.chkImageAni).performClick();
        a.onViewOptionCloseClick(null);
        next(ez);
        idle(1000);
        assertTrue(until(() -> ez.getDrawable() instanceof GifDrawable));
    }

    @Test
    public void slideshowTurnsPagesUntilTheLast() throws Exception {
        File dir = folder(300, 400, 3);
        com.alvario.easyview.support.Settings.setAutoScrollTimeImage(1000);
        actViewImage a = open(new File(dir, "1.png"));
        TEzViewImage ez = view(a);
        a.findViewById(R.id.btnImageView_Side_AutoScroll).performClick();
        // isGesturing is true while the show runs.
        assertTrue(ez.isGesturing());
        shadowOf(Looper.getMainLooper()).idle(); // runs the frame loop until the show ends
        assertFalse(ez.isGesturing());
        // The show stops on the last page, index 2 and green, and is no longer gesturing.
        assertEquals(2, ez.getPage());
        assertTrue(until(() -> share(a, Color.GREEN) > 0.5f));
    }

    /** With shuffle on, next page followed the shuffled order for one step, then ran off the end. */
    @Test
    public void shuffleVisitsEveryPageOfAnArchive() throws Exception {
        File dir = folder(300, 400, 0);
        zip(new File(dir, "s.cbz"), "1.png", "2.png", "3.png", "4.png", "5.png", "6.png");
        actViewImage a = open(new File(dir, "s.cbz"));
        TEzViewImage ez = view(a);
        tab(a, 3);
        a.findViewById(R.id.chkImageSuffle).performClick();
        a.onViewOptionCloseClick(null);
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 1; i < 6; i++) {
            next(ez);
            // Each step raises the page index by one while the entry shown follows the shuffle;
            // five distinct entries prove that none repeats.
            assertEquals(i, ez.getPage());
            seen.add(entry(ez));
        }
        assertEquals(5, seen.size());
    }

    @Test
    public void bookmarkAddedOnAPageReopensThatPage() throws Exception {
        File dir = folder(300, 400, 0);
        zip(new File(dir, "f.cbz"), "1.png", "2.png", "3.png", "4.png", "5.png", "6.png");
        actViewImage a = open(new File(dir, "f.cbz"));
        TEzViewImage ez = view(a);
        // Index 4 is the fifth entry, 5.png, and the bookmark must bring it back after moving to
        // page 0.
        ez.setPage(4);
        idle(800);
        a.onBookmark_AddClick(null);
        assertEquals(a.getString(R.string.msg_bookmark_add_ok), ShadowToast.getTextOfLatestToast());
        ez.setPage(0);
        idle(800);
        a.onBookmark_ListClick(null);
        idle(300);
        android.widget.ExpandableListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lvFile_Bookmark);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // Clicking the single bookmark row reopens page 4.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(1500);
        assertEquals(4, ez.getPage());
        assertEquals("5.png", entry(ez));
        a.finish();
        // The folder list of a zip of zips names each row by its folder inside the archive
        File c1 = new File(ROOT, "ch1.zip"), c2 = new File(ROOT, "ch2.zip");
        zip(c1, "1.png", "2.png");
        zip(c2, "1.png", "2.png");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "series.zip")))) {
            for (File c : new File[] {c1, c2}) { out.putNextEntry(new ZipEntry(c.getName())); out.write(Files.readAllBytes(c.toPath())); }
        }
        a = open(new File(dir, "series.zip"));
        a.btnFolderListClick(null);
        idle(500);
        androidx.recyclerview.widget.RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.lvZipFolder);
        // The zip of two zips gives four rows, three labelled ch1.zip and one ch2.zip, compared in
        // lower case.
        assertEquals(4, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            String label = ((TextView) rows.getChildAt(i).findViewById(R.id.txtZipFolder)).getText().toString();
            assertEquals(i < 3 ? "ch1.zip" : "ch2.zip", label.toLowerCase());
        }
        // and the folder list of a zip of folders by each folder
        a.finish();
        zip(new File(dir, "parts.zip"), "c1/1.png", "c1/2.png", "c2/1.png", "c2/2.png");
        a = open(new File(dir, "parts.zip"));
        a.btnFolderListClick(null);
        idle(500);
        rows = ShadowDialog.getLatestDialog().findViewById(R.id.lvZipFolder);
        assertEquals(4, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++)
            assertEquals(i < 2 ? "c1" : "c2", ((TextView) rows.getChildAt(i).findViewById(R.id.txtZipFolder)).getText().toString().toLowerCase());
        // The third row is the first page of folder c2, so c2/1.png opens.
        rows.getChildAt(2).findViewById(R.id.layerZipFolderMain).performClick();
        idle(1500);
        assertEquals("c2/1.png", entry(view(a)));
    }

    @Test
    public void savePageAndTiffPagesAsZip() throws Exception {
        File dir = folder(300, 400, 2);
        File tiff = new File(dir, "t.tif");
        javax.imageio.ImageWriter w = javax.imageio.ImageIO.getImageWritersByFormatName("tiff").next();
        try (javax.imageio.stream.ImageOutputStream out = javax.imageio.ImageIO.createImageOutputStream(tiff)) {
            w.setOutput(out);
            w.prepareWriteSequence(null);
            for (int i = 0; i < 3; i++) {
                java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(300, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = im.createGraphics(); g.setColor(new java.awt.Color(COLORS[i] & 0xffffff)); g.fillRect(0, 0, 300, 400); g.dispose();
                w.writeToSequence(new javax.imageio.IIOImage(im, null, null), null);
            }
            w.endWriteSequence();
        }
        actViewImage a = open(new File(dir, "2.png"));
        a.btnCaptureClick(null);
        idle(2000);
        assertEquals(a.getString(R.string.msg_capture_ok), ShadowToast.getTextOfLatestToast());
        File pictures = new File(PathResolver.getPicturePath(a));
        File[] saved = pictures.listFiles();
        // Saving the shown page writes a single file into the pictures folder, with a name
        // starting "2_0002_".
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().startsWith("2_0002_") && saved[0].length() > 0);
        a.finish();
        a = open(tiff);
        assertEquals(3, view(a).getPageMax());
        assertTrue(near(a, 0.5f, Color.RED)); // pages are cached as JPEG, so colours are near, not equal
        next(view(a));
        assertTrue(near(a, 0.5f, Color.BLUE));
        a.btnCaptureClick(null);
        idle(300);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // For a multi-page file the capture button opens a dialog; saving all pages as zip gives
        // one archive of 3 entries.
        d.findViewById(R.id.rgSaveRange_All).performClick();
        d.findViewById(R.id.rgSaveType_Zip).performClick();
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(3000);
        File[] zips = pictures.listFiles((f, n) -> n.endsWith(".zip"));
        assertEquals(1, zips.length);
        try (ZipFile z = new ZipFile(zips[0])) { assertEquals(3, z.size()); }
        // Two pages: the first page beside the second
        tap(view(a), 0.5f, 0.1f);
        a.onSplitModeClick(null);
        pick(5);
        // The top tap went back to page 0, so two pages show red at a quarter of the width and
        // blue at three quarters.
        assertTrue(near(a, 0.25f, Color.RED) && near(a, 0.75f, Color.BLUE));
    }

    @Test
    public void openingAPageWritesTheFileListThumbnail() throws Exception {
        File dir = folder(300, 400, 0);
        zip(new File(dir, "x.cbz"), "1.png", "2.png");
        open(new File(dir, "x.cbz"));
        // The thumbnail appears only after some waiting, hence the polling, and it must come out
        // square.
        assertTrue(until(() -> !app.thumbnail.ThumbnailUtils.findThumbnail(RuntimeEnvironment.getApplication(), new File(dir, "x.cbz").getPath(), false).isEmpty()));
        String thumb = app.thumbnail.ThumbnailUtils.findThumbnail(RuntimeEnvironment.getApplication(), new File(dir, "x.cbz").getPath(), false);
        byte[] jpg = Files.readAllBytes(new File(thumb).toPath());
        Bitmap b = android.graphics.BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals(b.getWidth(), b.getHeight());
    }

    static String book(TEzViewImage ez) { return new File(ez.getFileName().split("\t")[0]).getName(); }

    @Test
    public void nextAndPreviousFileShortcutAndDelete() throws Exception {
        File dir = folder(300, 400, 0);
        for (String n : new String[] {"x.cbz", "y.cbz", "z.cbz"}) zip(new File(dir, n), "1.png", "2.png");
        actViewImage a = open(new File(dir, "y.cbz"));
        TEzViewImage ez = view(a);
        next(ez);
        // y.cbz has two pages: the first next shows page 1, and the second runs past the end and,
        // with the default confirm policy, offers the next file.
        next(ez);
        View offer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(offer, a.getString(R.string.dlg_open_next)));
        offer.findViewById(R.id.btnOk).performClick();
        idle(1500);
        assertEquals("z.cbz", book(ez));
        // User touch zones: previous file at the left, next file at the right, delete at the top
        ViewerHelper.setPageMoveImage(7);
        ViewerHelper.setTouchAction(app.book.nav.FileFormat.IMAGE, 0, 1, com.alvario.easyview.ezview.KeyAction.FILE_PREV.getCode());
        ViewerHelper.setTouchAction(app.book.nav.FileFormat.IMAGE, 2, 1, com.alvario.easyview.ezview.KeyAction.FILE_NEXT.getCode());
        ViewerHelper.setTouchAction(app.book.nav.FileFormat.IMAGE, 1, 0, com.alvario.easyview.ezview.KeyAction.FILE_DELETE.getCode());
        // NO_ASK opens the next or previous file without the offer.
        ViewerHelper.setFileNext(com.alvario.easyview.support.ConfirmPolicy.NO_ASK);
        // From z.cbz, left goes to y, left again goes to x, and right goes back to y.
        String[] expect = {"y.cbz", "x.cbz", "y.cbz"};
        float[] zone = {0.1f, 0.1f, 0.9f};
        for (int i = 0; i < expect.length; i++) {
            tap(ez, zone[i], 0.5f);
            idle(1000);
            assertEquals(expect[i], book(ez));
        }
        a.btnShortCutClick(null);
        android.content.pm.ShortcutManager shortcuts = a.getSystemService(android.content.pm.ShortcutManager.class);
        // The pinned shortcut is labelled with the book's name without its extension.
        assertEquals("y", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());
        // The read and write storage permissions are granted before deleting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        tap(ez, 0.5f, 0.1f);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(2000);
        assertFalse(new File(dir, "y.cbz").exists());
        assertEquals(a.getString(R.string.msg_file_del), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aZipOfTextReachesTheTextReader() throws Exception {
        File dir = folder(300, 400, 0);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "t.zip")))) {
            for (String n : new String[] {"a.txt", "b.txt"}) { out.putNextEntry(new ZipEntry(n)); out.write(("Text of " + n + "\n").getBytes("UTF-8")); }
        }
        actViewImage a = open(new File(dir, "t.zip"));
        // A zip of text files is handed on: the image viewer finishes, and the next started
        // activity is the text reader.
        assertTrue(a.isFinishing());
        org.robolectric.android.controller.ActivityController<actViewText> c = Robolectric.buildActivity(actViewText.class, shadowOf(main).getNextStartedActivity()).setup();
        com.alvario.easyview.ezview.TEzViewText text = c.get().findViewById(R.id.EzViewText);
        // Waits up to 100 × 50 ms for the reader to load the text.
        for (int i = 0; i < 100 && text.getFileBufLen() <= 0; i++) idle(50);
        idle(500);
        assertTrue(text.getPageText(0).startsWith("Text of a.txt"));
        c.pause().stop().destroy(); // the reader is closed before the next book opens
    }
}
