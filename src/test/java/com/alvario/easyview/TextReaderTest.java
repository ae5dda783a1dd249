/*
 * Checks that the text reader opens HTML and EPUB from the Files list. An HTML file with named
 * entities must read as decoded text. An EPUB of three chapters is built with a container, package
 * file and NCX. The first chapter must show on opening, and picking Chapter Three from the
 * Contents dialog must load that chapter. entry writes each member of the EPUB.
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

public class TextReaderTest extends TextReaderSteps {
    @Test
    public void t1_opensHtmlFromTheFilesList() throws Exception {
        // The paragraph mixes an escaped ampersand with two Greek letter entities.
        file("p.html", "<html><body><p>Tom &amp; Jerry &alpha;&beta;</p></body></html>".getBytes("UTF-8"));
        actViewText html = open("p.html");
        // The entity stands where it was written (HtmlConverter prepended it to the text).
        assertTrue(view(html).getPageText(0).startsWith("Tom & Jerry \u03b1\u03b2")); // lower-case entities stay lower case
        Start.shot(html, new File("target/text-html.png"));
        // An EPUB of three chapters with an NCX: the first chapter reads as text, Contents lists and jumps.
        String[] names = {"One", "Two", "Three"};
        StringBuilder items = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        java.io.ByteArrayOutputStream epub = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(epub)) {
            // One pass fills the manifest items, the spine order and the NCX points, and writes
            // each chapter, so all three stay in step.
            for (int i = 1; i <= 3; i++) {
                items.append("<item id=\"c" + i + "\" href=\"c" + i + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c" + i + "\"/>");
                nav.append("<navPoint id=\"n" + i + "\" playOrder=\"" + i + "\"><navLabel><text>Chapter " + names[i - 1]
                        + "</text></navLabel><content src=\"c" + i + ".xhtml\"/></navPoint>");
                entry(z, "OEBPS/c" + i + ".xhtml", "<html><body><p>Text of chapter " + names[i - 1] + ".</p></body></html>");
            }
            entry(z, "mimetype", "application/epub+zip");
            // container.xml points to OEBPS/content.opf, whose manifest lists the NCX and the
            // chapters and whose spine names the NCX as its toc.
            entry(z, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\"><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            entry(z, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package version=\"2.0\"><metadata/><manifest>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + items
                    + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
            entry(z, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx><navMap>" + nav + "</navMap></ncx>");
        }
        file("b.epub", epub.toByteArray());
        actViewText book = open("b.epub");
        assertTrue(view(book).getPageText(0).startsWith("Text of chapter One."));
        // The file list button opens the Contents dialog, whose labels come from the NCX.
        book.btnFileListClick(null);
        idle();
        View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Chapter Three");
        while (row.getId() != R.id.layerZipFolderMain) row = (View) row.getParent();
        row.performClick();
        idle();
        // Waits up to about 5 s of real time for chapter Three's text.
        for (int i = 0; i < 100 && !view(book).getPageText(0).startsWith("Text of chapter Three."); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(view(book).getPageText(0).startsWith("Text of chapter Three."));
    }

    /**
     * Writes one entry as UTF-8 and closes it before the next one is opened.
     */
    static void entry(java.util.zip.ZipOutputStream z, String name, String text) throws Exception {
        z.putNextEntry(new java.util.zip.ZipEntry(name));
        z.write(text.getBytes("UTF-8"));
        z.closeEntry();
    }
}
