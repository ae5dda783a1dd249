package com.alvario.easyview.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.book.nav.ServerProfile;
import com.alvario.easyview.Start;
import com.alvario.easyview.actMain;
import com.alvario.easyview.actViewText;
import com.alvario.easyview.res.R;
import com.alvario.easyview.support.ViewerHelper;
import app.book.nav.FileUtils;
import app.book.nav.StatusHolder;
import com.alvario.easyview.support.ContentType;
import com.alvario.easyview.support.PathResolver;
import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The user's steps shared by the storage job tests: start, add a server entry and tap it, await a result code. */
public abstract class JobSteps {
    actMain main;
    final List<Integer> codes = new CopyOnWriteArrayList<>();
    Handler h;

    FileTaskController start(File root) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Start.launch(root);
        h = new Handler(Looper.getMainLooper(), m -> codes.add(m.what));
        return ViewerHelper.transferStateHolder();
    }

    /** As actMain's onSave does, then a tap on the new row of the server list. */
    void addAndTap(ServerProfile p) throws Exception {
        for (ServerProfile d : new ArrayList<>(ViewerHelper.getDevices())) ViewerHelper.removeDevice(main, d);
        assertTrue(ViewerHelper.addDevice(p));
        ViewerHelper.saveDevices(main);
        Method m = actMain.class.getDeclaredMethod("refreshDeviceList");
        m.setAccessible(true);
        m.invoke(main);
        tap(p);
    }

    /** A tap on the entry's row of the server list. */
    void tap(ServerProfile p) {
        idle();
        RecyclerView rv = main.findViewById(R.id.lvDevice);
        rv.measure(1000, 1000);
        rv.layout(0, 0, 1000, 1000);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (shows(rv.getChildAt(i), p.getDisplayName())) rv.getChildAt(i).performClick();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (bounded) until one of the wanted codes reaches the test's handler and returns it. */
    int await(Integer... wanted) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            for (Integer c : codes)
                if (Arrays.asList(wanted).contains(c)) {
                    codes.clear();
                    return c;
                }
        }
        fail("none of " + Arrays.toString(wanted) + " in " + codes);
        return 0;
    }

    /** Awaits the job's success or failure code and asks for success (a failure tells the status). */
    void expect(int ok, int failed) throws InterruptedException {
        int code = await(ok, failed);
        assertEquals("status " + StatusHolder.getStatus(), ok, code);
    }

    /** Waits (bounded) until the window shows a row with this text. */
    boolean shows(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (shows(main.getWindow().getDecorView(), text)) return true;
        }
        return false;
    }

    /** Waits up to 10 s for a server started outside the JVM to take connections on 127.0.0.1:port. */
    static void awaitPort(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(100))
            try (java.net.Socket c = new java.net.Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException notYet) {
            }
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.isShown();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The user's job on a server entry whose folder "books" (on the server: home/books) holds a.txt = "hello" (entry names differ per test, as statics outlive a test): list, open, copy up and down, rename, move, reload, delete. */
    void job(FileTaskController ctl, ServerProfile p, File home) throws Exception {
        job(ctl, p, home, p.getDisplayName(), "a.txt");
    }

    /** The same job with the server folder at path n, and the row the tap on the entry shows. */
    void job(FileTaskController ctl, ServerProfile p, File home, String n, String shownOnTap) throws Exception {
        File root = new File(Environment.getExternalStorageDirectory().getPath());
        addAndTap(p);
        assertTrue(shows(shownOnTap));
        // Away to the phone's storage and a tap on the entry again: its start folder opens again.
        main.findViewById(R.id.layerMainDevice_SD).performClick();
        awaitRow(shownOnTap, false);
        tap(p);
        awaitRow(shownOnTap, true);
        ctl.listFiles(main, h, n + "/books", false);
        expect(5010, 5019);

        String row = ctl.getStringListExtra("file_list").stream().filter(r -> r.contains("a.txt")).findFirst().get();
        ctl.openFileWithMode(main, h, row, ContentType.AUTO, false);
        expect(5040, 5049);
        assertEquals("hello", Files.readString(new File(PathResolver.toAbsolutePath(main, n + "/books/a.txt")).toPath()));

        File mine = new File(root, "mine.txt");
        Files.writeString(mine.toPath(), "upload");
        ctl.copyFiles(main, h, n + "/books", List.of(mine.getPath()));
        expect(5060, 5069);
        assertEquals("upload", Files.readString(new File(home, "books/mine.txt").toPath()));
        new File(root, "Download").mkdir();
        ctl.copyFiles(main, h, FileUtils.trimSlashes(root.getPath() + "/Download"), List.of(n + "/books/a.txt"));
        expect(5060, 5069);
        assertEquals("hello", Files.readString(new File(root, "Download/a.txt").toPath()));

        ctl.renameFile(main, h, n + "/books/a.txt", n + "/books/a.txt", n + "/books/b.txt");
        expect(5020, 5029);
        assertTrue(new File(home, "books/b.txt").exists());
        assertTrue(listed(ctl, n + "/books", "b.txt") && !listed(ctl, n + "/books", "a.txt"));
        ctl.moveFiles(main, h, n, List.of(n + "/books/b.txt"));
        expect(5070, 5079);
        assertTrue(new File(home, "b.txt").exists() && !new File(home, "books/b.txt").exists());
        assertTrue(listed(ctl, n, "b.txt") && !listed(ctl, n + "/books", "b.txt"));
        // The moved file sits in the top folder: the user taps the entry (back in books), goes up and taps the file.
        tap(p);
        main.findViewById(R.id.btnToolBar_FolderUp).performClick();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        tapListed("b.txt");
        assertViewer();
        assertEquals("hello", Files.readString(new File(PathResolver.toAbsolutePath(main, n + "/b.txt")).toPath()));
        // Reload re-reads the folder: a file added on the server shows, and b.txt changed there opens with its new text.
        Files.writeString(new File(home, "new.txt").toPath(), "new");
        Files.writeString(new File(home, "b.txt").toPath(), "changed on the server");
        main.findViewById(R.id.btnToolBar_Reload).performClick();
        assertTrue(shows("new.txt"));
        tapListed("b.txt");
        assertViewer();
        assertEquals("changed on the server", Files.readString(new File(PathResolver.toAbsolutePath(main, n + "/b.txt")).toPath()));
        ctl.deleteList(main, h, List.of(n + "/b.txt"));
        expect(5030, 5039);
        assertFalse(new File(home, "b.txt").exists());
        assertFalse(listed(ctl, n, "b.txt"));
    }

    /** Waits (bounded) until the tap's file reaches the text viewer. */
    void assertViewer() throws InterruptedException {
        Intent view = null;
        for (long end = System.currentTimeMillis() + 20000; view == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            view = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(actViewText.class.getName(), view == null ? null : view.getComponent().getClassName());
    }

    /** A tap on the row of the Files tab that shows this name, once the list shows it (the path bar may show it sooner). */
    void tapListed(String name) throws InterruptedException {
        ExpandableListView lv = main.findViewById(R.id.lvFile_File);
        awaitRow(name, true);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.txtFileName_Group);
            if (t != null && t.isShown() && name.equals(t.getText().toString())) {
                int at = lv.getPositionForView(lv.getChildAt(i));
                lv.performItemClick(lv.getChildAt(i), at, lv.getItemIdAtPosition(at));
                idle();
            }
        }
    }

    /** Waits (bounded) until the Files tab's list shows, or no longer shows, a row with this name. */
    void awaitRow(String name, boolean shown) throws InterruptedException {
        ExpandableListView lv = main.findViewById(R.id.lvFile_File);
        for (long end = System.currentTimeMillis() + 20000; shows(lv, name) != shown && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        assertEquals(name, shown, shows(lv, name));
    }

    /** A refused login is reported: the entry again under another name with a wrong password, tapped, shows the login message. */
    void refusedLogin(ServerProfile p) throws Exception {
        ServerProfile w = ServerProfile.parse(p.toString());
        w.setDisplayName(p.getDisplayName() + "-wrong");
        w.setCloudName("wrong");
        addAndTap(w);
        String msg = main.getString(R.string.msg_ftp_error_login);
        for (long end = System.currentTimeMillis() + 20000; !ShadowToast.showedToast(msg) && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        // Still the latest toast, and not cancelled, once the tap's work has settled.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        assertEquals("status " + StatusHolder.getStatus(), msg, ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    /** Lists the folder as the Files tab does on a reload (a cached listing answers first) and tells whether a row shows this name. */
    boolean listed(FileTaskController ctl, String folder, String name) throws InterruptedException {
        ctl.listFiles(main, h, folder, false);
        expect(5010, 5019);
        return ctl.getStringListExtra("file_list").stream().anyMatch(r -> r.contains(name));
    }
}
