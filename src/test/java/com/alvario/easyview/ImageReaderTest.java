package com.alvario.easyview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import com.alvario.easyview.ezview.TEzViewImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ImageReaderTest {
    static void png(File f, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(20); } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(actMain main, String name) throws Exception {
        View row = find(main.getWindow().getDecorView(), name);
        assertNotNull(name, row);
        View v = row;
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        idle(300);
    }

    /** From the storage root, taps the folder rows then the file row of the Files list and starts the viewer it asks for. */
    static actViewImage open(File file) throws Exception {
        File root = file.getParentFile();
        String path = file.getName();
        while (root.getParentFile() != null && !root.getName().startsWith("root")) { path = root.getName() + "/" + path; root = root.getParentFile(); }
        actMain main = Start.launch(root);
        for (String name : path.split("/")) click(main, name);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        actViewImage a = Robolectric.buildActivity(actViewImage.class, intent).setup().get();
        idle(1500);
        return a;
    }

    static TEzViewImage view(actViewImage a) { return a.findViewById(R.id.EzViewImg); }

    static void tap(View v, float fx, float fy) throws Exception {
        float x = v.getWidth() * fx, y = v.getHeight() * fy;
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, x, y, 0));
        idle(700);
    }
    static void swipe(View v, float dx) throws Exception {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0));
        for (int i = 1; i <= 5; i++) v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, 2, x + dx * i / 5, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, 1, x + dx, y, 0));
        idle(700);
    }

    static byte[] pngBytes(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    /** A RAR 4 archive of stored entries (as in app.archive.ArchiveTest). */
    static void rar(File f, String... names) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        block(out, 0x73, 0, new byte[6]);
        for (int k = 0; k < names.length; k++) {
            byte[] name = names[k].getBytes("US-ASCII"), body = pngBytes(300, 400, COLORS[k % 3]);
            java.util.zip.CRC32 crc = new java.util.zip.CRC32(); crc.update(body);
            java.io.ByteArrayOutputStream h = new java.io.ByteArrayOutputStream();
            le(h, body.length, 4); le(h, body.length, 4); h.write(0); le(h, crc.getValue(), 4);
            le(h, (40L << 25) | (1 << 21) | (1 << 16), 4); h.write(20); h.write(0x30); le(h, name.length, 2); le(h, 0x20, 4);
            h.write(name);
            block(out, 0x74, 0x8000, h.toByteArray());
            out.write(body);
        }
        block(out, 0x7B, 0x4000, new byte[0]);
        Files.write(f.toPath(), out.toByteArray());
    }

    static void block(java.io.ByteArrayOutputStream out, int type, int flags, byte[] rest) throws Exception {
        java.io.ByteArrayOutputStream h = new java.io.ByteArrayOutputStream();
        h.write(type); le(h, flags, 2); le(h, 7 + rest.length, 2); h.write(rest);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32(); crc.update(h.toByteArray());
        le(out, crc.getValue(), 2); out.write(h.toByteArray());
    }

    static void le(java.io.ByteArrayOutputStream out, long v, int n) { for (int i = 0; i < n; i++) out.write((int) (v >> (8 * i))); }

    static void zip(File f, String... names) throws Exception {
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(f))) {
            for (int k = 0; k < names.length; k++) {
                out.putNextEntry(new java.util.zip.ZipEntry(names[k]));
                out.write(names[k].endsWith(".txt") ? "hello".getBytes() : pngBytes(300, 400, COLORS[k % 3]));
            }
        }
    }

    static void tar(File f, String... names) throws Exception {
        try (org.apache.commons.compress.archivers.tar.TarArchiveOutputStream out = new org.apache.commons.compress.archivers.tar.TarArchiveOutputStream(new FileOutputStream(f))) {
            for (int k = 0; k < names.length; k++) {
                byte[] d = pngBytes(300, 400, COLORS[k % 3]);
                org.apache.commons.compress.archivers.tar.TarArchiveEntry e = new org.apache.commons.compress.archivers.tar.TarArchiveEntry(names[k]);
                e.setSize(d.length); out.putArchiveEntry(e); out.write(d); out.closeArchiveEntry();
            }
        }
    }

    public void explore2() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        zip(new File(root, "book.cbz"), "001.png", "002.png", "003.png", "readme.txt");
        rar(new File(root, "book.cbr"), "c\\p1.png", "c\\p2.png", "c\\p3.png");
        tar(new File(root, "book.tar"), "b/p1.png", "b/p2.png", "b/p3.png");
        for (String n : new String[] {"book.cbz", "book.cbr", "book.tar"}) {
            actViewImage a = open(new File(root, n));
            TEzViewImage ez = view(a);
            System.out.println(n + " start " + ez.getPage() + "/" + ez.getPageMax() + " " + ez.getFileName());
            a.findViewById(R.id.btnPageNext).performClick(); idle(800);
            System.out.println(n + " next " + ez.getPage() + "/" + ez.getPageMax() + " " + ez.getFileName());
            Start.shot(a, new File("/tmp/w4/" + n + ".png"));
            a.finish();
        }
    }

    static void pick(int which) throws Exception {
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        d.getListView().performItemClick(null, which, which);
        idle(1000);
    }

    static void spread(File f, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b); c.drawColor(Color.RED);
        android.graphics.Paint p = new android.graphics.Paint(); p.setColor(Color.BLUE);
        c.drawRect(w / 2f, 0, w, h, p);
        p.setColor(Color.GREEN); c.drawRect(0, 0, w, h / 8f, p);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    static float redShare(actViewImage a) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int red = 0, all = 0;
        for (int y = 0; y < b.getHeight(); y += 10) for (int x = 0; x < b.getWidth(); x += 10) { all++; if (b.getPixel(x, y) == Color.RED) red++; }
        return red / (float) all;
    }

    static float share(actViewImage a, int color) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int n = 0, all = 0;
        for (int y = 0; y < b.getHeight(); y += 10) for (int x = 0; x < b.getWidth(); x += 10) { all++; if (b.getPixel(x, y) == color) n++; }
        return n / (float) all;
    }

    static int centre(actViewImage a) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(b.getWidth() / 2, 300);
    }
    static int edge(actViewImage a) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(b.getWidth() / 2, b.getHeight() - 60);
    }

    static void gif(File f, int... colors) throws Exception {
        javax.imageio.ImageWriter w = javax.imageio.ImageIO.getImageWritersByFormatName("gif").next();
        try (javax.imageio.stream.ImageOutputStream out = javax.imageio.ImageIO.createImageOutputStream(f)) {
            w.setOutput(out); w.prepareWriteSequence(null);
            for (int c : colors) {
                java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(300, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = im.createGraphics(); g.setColor(new java.awt.Color(c & 0xffffff)); g.fillRect(0, 0, 300, 400); g.dispose();
                javax.imageio.ImageTypeSpecifier t = javax.imageio.ImageTypeSpecifier.createFromRenderedImage(im);
                javax.imageio.metadata.IIOMetadata md = w.getDefaultImageMetadata(t, null);
                String fmt = md.getNativeMetadataFormatName();
                javax.imageio.metadata.IIOMetadataNode root = (javax.imageio.metadata.IIOMetadataNode) md.getAsTree(fmt);
                javax.imageio.metadata.IIOMetadataNode gce = (javax.imageio.metadata.IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                gce.setAttribute("delayTime", "10");
                javax.imageio.metadata.IIOMetadataNode apps = new javax.imageio.metadata.IIOMetadataNode("ApplicationExtensions");
                javax.imageio.metadata.IIOMetadataNode app = new javax.imageio.metadata.IIOMetadataNode("ApplicationExtension");
                app.setAttribute("applicationID", "NETSCAPE"); app.setAttribute("authenticationCode", "2.0");
                app.setUserObject(new byte[] {1, 0, 0}); apps.appendChild(app); root.appendChild(apps);
                md.mergeTree(fmt, root);
                w.writeToSequence(new javax.imageio.IIOImage(im, null, md), null);
            }
            w.endWriteSequence();
        }
    }

    public void explore6() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        File dir = new File(root, "fx"); dir.mkdirs();
        png(new File(dir, "1.png"), 300, 400, Color.rgb(200, 100, 50));
        png(new File(dir, "2.png"), 300, 400, Color.rgb(200, 100, 50));
        gif(new File(dir, "3.gif"), Color.RED, Color.BLUE, Color.GREEN);
        actViewImage a = open(new File(dir, "1.png"));
        TEzViewImage ez = view(a);
        System.out.printf("start %08x edge %08x%n", centre(a), edge(a));
        a.btnOptionViewClick(null); idle(300);
        ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.tabOption_image)).getTabAt(2).select(); idle(500);
        int[] ids = {R.id.btnOptEffect_Reverse, R.id.btnOptEffect_Gray, R.id.btnOptEffect_Sepia, R.id.btnOptEffect_Sharp, R.id.btnOptEffect_Thick, R.id.btnOptEffect_Dark, R.id.btnOptEffect_Gamma};
        String[] names = {"reverse", "gray", "sepia", "sharp", "thick", "dark", "gamma"};
        for (int k = 0; k < ids.length; k++) {
            View b = a.findViewById(ids[k]);
            if (b == null) { System.out.println(names[k] + " no button"); continue; }
            b.performClick(); idle(1000);
            System.out.printf("%s %08x%n", names[k], centre(a));
            b.performClick(); idle(1000);
            System.out.printf("%s off %08x%n", names[k], centre(a));
        }
        a.onViewOptionCloseClick(null); idle(300);
        for (int m = 0; m < 4; m++) { a.onBackColorClick(null); pick(m); System.out.printf("back %d %08x%n", m, edge(a)); }
        ez.setZoom(2f); idle(300);
        System.out.println("zoom " + ez.getCurrentZoom() + " keep " + com.alvario.easyview.support.ViewerHelper.isZoomKeep());
        tap(ez, 0.5f, 0.9f); idle(800);
        System.out.println("next page " + ez.getPage() + " zoom " + ez.getCurrentZoom());
        tap(ez, 0.5f, 0.9f); idle(800);
        System.out.println("gif page " + ez.getPage() + " drawable " + ez.getDrawable());
        a.btnOptionViewClick(null); idle(300);
        ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.tabOption_image)).getTabAt(0).select(); idle(500);
        View ani = a.findViewById(R.id.chkImageAni);
        ani.performClick(); idle(1500);
        System.out.println("ani " + ez.getFileName() + com.alvario.easyview.support.ViewerHelper.isViewAni() + " drawable " + ez.getDrawable());
        tap(ez, 0.5f, 0.9f); idle(1500);
        System.out.println("ani " + com.alvario.easyview.support.ViewerHelper.isViewAni() + " drawable " + ez.getDrawable());
        Start.shot(a, new File("/tmp/w4/g1.png"));
    }

    static String entry(TEzViewImage ez) { return ez.getFileName().split("\t")[1]; }

    @Test
    public void explore7() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        File dir = new File(root, "ss"); dir.mkdirs();
        File zdir = new File(root, "zz"); zdir.mkdirs();
        png(new File(dir, "1.png"), 300, 400, Color.RED);
        png(new File(dir, "2.png"), 300, 400, Color.BLUE);
        png(new File(dir, "3.png"), 300, 400, Color.GREEN);
        zip(new File(zdir, "z.cbz"), "01.png", "02.png", "03.png", "04.png", "05.png", "06.png");
        com.alvario.easyview.support.Settings.setAutoScrollTimeImage(1000);
        actViewImage a = open(new File(dir, "1.png"));
        TEzViewImage ez = view(a);
        System.out.println("type " + ez.getAutoScrollType() + " time " + ez.getAutoScrollTime());
        System.out.println("before " + ez.getPage() + " pt " + f(ez, "pendingTime") + " now " + System.currentTimeMillis());
        a.findViewById(R.id.btnImageView_Side_AutoScroll).performClick();
        System.out.println("after " + ez.getPage() + " pt " + f(ez, "pendingTime") + " px " + f(ez, "pendingX") + " now " + System.currentTimeMillis() + " gest " + ez.isGesturing());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("idle " + ez.getPage() + " pt " + f(ez, "pendingTime") + " px " + f(ez, "pendingX") + " now " + System.currentTimeMillis() + " gest " + ez.isGesturing());
        for (int k = 0; k < 40; k++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(30); System.out.println("t " + System.currentTimeMillis() + " page " + ez.getPage() + "/" + ez.getPageMax() + " gest " + ez.isGesturing() + " " + entry(ez)); }
        a.finish();
        a = open(new File(zdir, "z.cbz"));
        ez = view(a);
        System.out.println("zip " + entry(ez) + " ziplist " + ez.getZipList());
        a.findViewById(R.id.btnOption_Zip_Reverse).performClick(); idle(1000);
        System.out.println("rev " + ez.getPage() + " " + entry(ez));
        tap(ez, 0.5f, 0.9f); System.out.println("rev next " + ez.getPage() + " " + entry(ez));
        tap(ez, 0.5f, 0.9f); System.out.println("rev next " + ez.getPage() + " " + entry(ez));
        a.findViewById(R.id.btnOption_Zip_Reverse).performClick(); idle(1000);
        a.btnOptionViewClick(null); idle(300);
        ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.tabOption_image)).getTabAt(3).select(); idle(500);
        a.findViewById(R.id.chkImageSuffle).performClick(); idle(300);
        a.onViewOptionCloseClick(null); idle(300);
        StringBuilder seq = new StringBuilder();
        for (int k = 0; k < 6; k++) { tap(ez, 0.5f, 0.9f); seq.append(ez.getPage()).append(":").append(entry(ez)).append(" "); }
        System.out.println("shuffle " + seq);
    }

    static Object f(Object o, String n) throws Exception {
        java.lang.reflect.Field fl = o.getClass().getDeclaredField(n); fl.setAccessible(true);
        Object v = fl.get(o);
        if (v != null && n.endsWith("State")) { java.lang.reflect.Method m = v.getClass().getMethod("getPath"); m.setAccessible(true); return m.invoke(v); }
        return v;
    }

    public void explore5() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        File dir = new File(root, "tp"); dir.mkdirs();
        png(new File(dir, "1.png"), 300, 400, Color.RED);
        png(new File(dir, "2.png"), 300, 400, Color.BLUE);
        png(new File(dir, "3.png"), 300, 400, Color.GREEN);
        png(new File(dir, "4.png"), 300, 400, Color.YELLOW);
        actViewImage a = open(new File(dir, "1.png"));
        TEzViewImage ez = view(a);
        a.onSplitModeClick(null); pick(5); idle(1500);
        System.out.println("st " + f(ez, "secondState") + " loading " + f(ez, "pageLoading") + " pair " + f(ez, "pairCounter") + " act " + ez.getOption().activeSplitMode);
        System.out.println("two " + ez.getPage() + "/" + ez.getPageMax() + " red " + share(a, Color.RED) + " blue " + share(a, Color.BLUE));
        Start.shot(a, new File("/tmp/w4/u1.png"));
        tap(ez, 0.5f, 0.9f); idle(1500);
        System.out.println("st " + f(ez, "secondState") + " loading " + f(ez, "pageLoading") + " pair " + f(ez, "pairCounter"));
        System.out.println("two next " + ez.getPage() + "/" + ez.getPageMax() + " green " + share(a, Color.GREEN) + " yellow " + share(a, Color.YELLOW));
        Start.shot(a, new File("/tmp/w4/u2.png"));
    }

    public void explore4() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        File dir = new File(root, "sp"); dir.mkdirs();
        spread(new File(dir, "a.png"), 800, 500);
        spread(new File(dir, "b.png"), 800, 500);
        spread(new File(dir, "c.png"), 800, 500);
        actViewImage a = open(new File(dir, "a.png"));
        TEzViewImage ez = view(a);
        System.out.println("start " + ez.getPage() + "/" + ez.getPageMax() + " split " + ez.getSplitPage() + " count " + com.alvario.easyview.support.ViewerHelper.getSplitCount() + " red " + redShare(a));
        tap(ez, 0.5f, 0.9f);
        System.out.println("tapnext " + ez.getPage() + "/" + ez.getPageMax() + " split " + ez.getSplitPage() + " red " + redShare(a));
        Start.shot(a, new File("/tmp/w4/t1.png"));
        tap(ez, 0.5f, 0.9f);
        System.out.println("tapnext " + ez.getPage() + "/" + ez.getPageMax() + " split " + ez.getSplitPage() + " red " + redShare(a));
        a.onSplitDirectClick(null); pick(1);
        System.out.println("dir " + ez.getPage() + "/" + ez.getPageMax() + " split " + ez.getSplitPage() + " red " + redShare(a));
        Start.shot(a, new File("/tmp/w4/t2.png"));
        a.onSplitDirectClick(null); pick(0);
        a.onSplitModeClick(null); pick(0);
        System.out.println("none red " + redShare(a));
        a.btnOptionViewClick(null); idle(500);
        View inc = a.findViewById(R.id.btnMarginLeftInc_Image);
        System.out.println("inc button " + inc + " shown " + (inc != null && inc.isShown()));
        for (int k = 0; k < 20 && inc != null; k++) inc.performClick();
        idle(1000);
        System.out.println("margin " + ez.getMarginLeft() + " red " + redShare(a));
        Start.shot(a, new File("/tmp/w4/t3.png"));
        a.onSplitModeClick(null); pick(5);
        System.out.println("two " + ez.getPage() + "/" + ez.getPageMax());
        Start.shot(a, new File("/tmp/w4/t4.png"));
    }

    public void explore3() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        File dir = new File(root, "sp"); dir.mkdirs();
        spread(new File(dir, "a.png"), 800, 500);
        spread(new File(dir, "b.png"), 800, 500);
        actViewImage a = open(new File(dir, "a.png"));
        TEzViewImage ez = view(a);
        System.out.println("start " + ez.getPage() + "/" + ez.getPageMax() + " split " + ez.getSplitPage());
        Start.shot(a, new File("/tmp/w4/s0.png"));
        a.onSplitModeClick(null); pick(2);
        System.out.println("half " + ez.getPage() + "/" + ez.getPageMax() + " split " + ez.getSplitPage() + " " + com.alvario.easyview.support.ViewerHelper.getSplitType());
        Start.shot(a, new File("/tmp/w4/s1.png"));
        a.findViewById(R.id.btnPageNext).performClick(); idle(800);
        System.out.println("next " + ez.getPage() + "/" + ez.getPageMax() + " split " + ez.getSplitPage());
        Start.shot(a, new File("/tmp/w4/s2.png"));
        a.onSplitDirectClick(null); pick(1);
        System.out.println("dir " + ez.getPage() + "/" + ez.getPageMax() + " split " + ez.getSplitPage() + " right " + com.alvario.easyview.support.ViewerHelper.isViewRight());
        Start.shot(a, new File("/tmp/w4/s3.png"));
        a.onSplitModeClick(null); pick(0);
        a.btnRotate_RightClick(null); idle(1000);
        Start.shot(a, new File("/tmp/w4/s4.png"));
        a.btnRotate_NoneClick(null); idle(500);
        a.btnMarginLeftInc_ImageClick(null); a.btnMarginLeftInc_ImageClick(null); idle(1000);
        System.out.println("margin " + ez.getMarginLeft());
        Start.shot(a, new File("/tmp/w4/s5.png"));
    }

    public void xexplore() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        File dir = new File(root, "pics"); dir.mkdirs();
        png(new File(dir, "1.png"), 300, 400, Color.RED);
        png(new File(dir, "2.png"), 300, 400, Color.GREEN);
        png(new File(dir, "10.png"), 300, 400, Color.BLUE);
        png(new File(dir, "11.png"), 300, 400, Color.YELLOW);
        actViewImage a = open(new File(dir, "1.png"));
        TEzViewImage ez = view(a);
        System.out.println("start " + ez.getPage() + "/" + ez.getPageMax() + " mode " + com.alvario.easyview.support.ViewerHelper.getPageMoveImage());
        tap(ez, 0.5f, 0.9f); System.out.println("tap bottom " + ez.getPage());
        tap(ez, 0.5f, 0.1f); System.out.println("tap top " + ez.getPage());
        tap(ez, 0.9f, 0.5f); System.out.println("tap right " + ez.getPage());
        swipe(ez, -300); System.out.println("swipe left " + ez.getPage());
        swipe(ez, 300); System.out.println("swipe right " + ez.getPage());
        a.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_VOLUME_DOWN)); idle(500);
        System.out.println("voldown " + ez.getPage() + " volkey " + com.alvario.easyview.support.ViewerHelper.isVolumeKeyPage());
        a.findViewById(R.id.btnPageNext).performClick(); idle(500); System.out.println("btnNext " + ez.getPage());
        a.findViewById(R.id.btnPagePrev).performClick(); idle(500); System.out.println("btnPrev " + ez.getPage());
        android.widget.SeekBar sb = a.findViewById(R.id.seekPageMove_Image);
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 3, true); idle(500); System.out.println("seek3 " + ez.getPage());
        android.widget.EditText ed = a.findViewById(R.id.edPageMove_Image);
        ed.setText("2"); ed.dispatchKeyEvent(new android.view.KeyEvent(1, android.view.KeyEvent.KEYCODE_ENTER)); idle(500); System.out.println("ed2 " + ez.getPage());
        Start.shot(a, new File("/tmp/w4/p2.png"));
        System.out.println("title " + ((TextView) a.findViewById(R.id.txtFileName_TitleBar)).getText());
    }
}
