/*
 * Drives the main activity through whole user flows under Robolectric: browsing and sorting,
 * opening files, check-mode file jobs, the History, Favourites, Bookmarks and Find tabs, server
 * entries, the back key and pinned shortcuts. Static helpers walk the window's view tree for views
 * that are actually on screen, poll the main looper until an expected name shows up, and then act
 * as a user would by tapping rows, choosing popup-menu items and pressing dialog buttons.
 * ViewerHelper and Settings hold static state that outlives each activity, so fresh() resets it
 * before every test. The two FTP tests run a local server and remove their device entries in
 * finally blocks.
 */
package com.alvario.easyview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;
import com.alvario.easyview.res.R;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.Settings;
import com.alvario.easyview.support.ViewerHelper;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs M2-M11, run from the start with taps, keys and intents. */
@RunWith(HostRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class MainJobsTest {
    /**
     * Storage root handed to Start.launch. Every file that file() creates lands under it, so each
     * test's Files tab starts out showing only that test's own files.
     */
    File root;

    /**
     * Resets shared static state and grants both storage permissions on the shadow application
     * before any activity starts, so the activity's permission checks see them as already granted.
     */
    @Before
    public void fresh() throws Exception {
        // Statics outlive an activity: each start begins with no remembered or default folder.
        ViewerHelper.lastFolder = "";
        ViewerHelper.lastSearch = "";
        // defaultPath is a private static field, so it is reached by reflection: setAccessible
        // must come before set, and the null target works only because the field is static.
        java.lang.reflect.Field def = Settings.class.getDeclaredField("defaultPath");
        def.setAccessible(true);
        def.set(null, "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // A new temporary directory for every test, so no file or folder from an earlier test can
        // appear in this test's listing.
        root = Files.createTempDirectory("root").toFile();
    }

    static void waitIdle() throws Exception {
        // Twenty rounds of a 50 ms sleep followed by draining the main looper, about one second in
        // all. The sleep gives work on other threads, such as folder walks and FTP transfers, real
        // time to post back, and idle() then runs what they posted.
        for (int i = 0; i < 20; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
    }

    /**
     * Depth-first, parent before children, so matches come out in layout order. An id of 0 matches
     * any id. A view counts only when it is shown and has a non-empty visible rectangle, which
     * drops views on hidden tabs or scrolled out of sight.
     */
    static <T extends View> List<T> all(View v, Class<T> type, int id, List<T> out) {
        if (type.isInstance(v) && (id == 0 || v.getId() == id) && v.isShown() && v.getGlobalVisibleRect(new Rect())) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, id, out);
        return out;
    }

    static <T extends View> T shown(View root, Class<T> type, int id) {
        // The first visible match in walk order, or null if none is on screen. Callers that chain
        // a call onto the result need the view to be present.
        List<T> l = all(root, type, id, new ArrayList<>());
        return l.isEmpty() ? null : l.get(0);
    }

    static ExpandableListView list(actMain m) {
        // Every tab in these tests is read through this one list id, so the visibility filter in
        // all() is what picks the current tab's list.
        return shown(m.getWindow().getDecorView(), ExpandableListView.class, R.id.lvFile_File);
    }

    static List<String> names(actMain m) {
        List<String> out = new ArrayList<>();
        // Reads only the rows that are on screen, top to bottom. A row scrolled out of view is
        // missing from the result rather than reported.
        for (TextView t : all(list(m), TextView.class, R.id.txtFileName_Group, new ArrayList<>())) out.add(t.getText().toString());
        return out;
    }

    static List<String> settled(actMain m, String expect) throws Exception {
        // Polls up to 30 waitIdle rounds, about 30 seconds, until the joined names contain expect
        // in any letter case; History shows "B.TXT" for b.txt, for example. It never fails by
        // itself and returns the names either way, so callers assert on the result. A term that
        // matches nothing, like "xx", simply serves as the longest wait.
        for (int k = 0; k < 30 && !names(m).toString().toLowerCase().contains(expect.toLowerCase()); k++) waitIdle();
        return names(m);
    }

    /**
     * Finds the on-screen child row whose name equals the given name in any case. Only the list's
     * current children are searched, so the row must be visible; otherwise the error lists what
     * was shown instead.
     */
    static View row(actMain m, String name) throws Exception {
        settled(m, name);
        ExpandableListView lv = list(m);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.txtFileName_Group);
            if (t != null && t.isShown() && name.equalsIgnoreCase(t.getText().toString())) return lv.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + names(m));
    }

    static void tap(actMain m, String name) throws Exception {
        ExpandableListView lv = list(m);
        View r = row(m, name);
        // Goes through the list's own item-click path with the row's real flat position and id, as
        // a finger tap would, so a folder opens or a file starts its viewer.
        int p = lv.getPositionForView(r);
        lv.performItemClick(r, p, lv.getItemIdAtPosition(p));
        waitIdle();
    }

    static void click(actMain m, int id) throws Exception {
        // The first visible view of any class with this id anywhere in the window; the control has
        // to be on screen when this runs.
        shown(m.getWindow().getDecorView(), View.class, id).performClick();
        waitIdle();
    }

    static void menu(String title) throws Exception {
        // Only the most recent popup is searched, so the caller must have opened it just before.
        // The title must match exactly, and the match is passed straight to the popup's click
        // listener, as a selection would be.
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        Menu mm = pm.getMenu();
        for (int i = 0; i < mm.size(); i++)
            if (mm.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(mm.getItem(i));
                waitIdle();
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    static void rowMenu(actMain m, String name, int item) throws Exception {
        // The row's menu icon opens that row's popup. The item is looked up by its string resource
        // so the title matches the app's own text.
        row(m, name).findViewById(R.id.imgFileMenu_Group).performClick();
        waitIdle();
        menu(m.getString(item));
    }

    static void tab(actMain m, int i) throws Exception {
        // Indexes as these tests use them: 0 lists files, 1 History, 2 Favourites, 3 Bookmarks and
        // 4 Find.
        shown(m.getWindow().getDecorView(), TabLayout.class, R.id.tabMain).getTabAt(i).select();
        waitIdle();
    }

    static void back(actMain m) throws Exception {
        // Sends both halves of one key press straight to the activity's handlers, then waits, so
        // whatever the back setting triggers has time to run.
        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        m.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitIdle();
    }

    /**
     * For AlertDialog-based dialogs only; presses the positive button and waits for the resulting
     * job.
     */
    static void ok(Dialog d) throws Exception {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitIdle();
    }

    actMain start() throws Exception {
        // Start.launch opens the activity on root, and the wait lets the first listing load before
        // the test reads it.
        actMain m = Start.launch(root);
        waitIdle();
        return m;
    }

    File file(String path, String text) throws Exception {
        // Creates missing parent folders first, so nested paths like "Books/Sub/x.txt" work. The
        // File is returned so a test can adjust it, for instance its modified time.
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** A history or bookmark line as the viewers build it: the path with its reading position. */
    static String entry(File f, int pos) {
        // The viewers' line format: the parsed path carrying a position (floor) and the file's
        // byte length. m5 stores position 500 of a 1000-byte file and expects History to show
        // "50.1%" for it.
        LibraryEntry e = LibraryEntry.parse(f.getAbsolutePath());
        e.setFloor(pos);
        e.setFileSize(f.length());
        return e.toString();
    }

    /**
     * Books holds folder Sub, a 5000-byte a_big.txt and a 1-byte z_small.txt. The test checks the
     * default order, sorting by size and by date with a name filter, resetting the filter, going
     * up a folder and reloading.
     */
    @Test
    public void m2BrowseSortFilterAndGoUp() throws Exception {
        file("Books/Sub/x.txt", "x");
        file("Books/a_big.txt", "x".repeat(5000));
        // A fixed old timestamp makes z_small.txt the oldest file, so the date-sort order does not
        // depend on how fast the files were written.
        file("Books/z_small.txt", "x").setLastModified(1000000L);
        actMain m = start();
        tap(m, "Books");
        // Default order puts the folder first, then files by name.
        assertEquals(Arrays.asList("Sub", "a_big.txt", "z_small.txt"), settled(m, "a_big"));
        List<String> bar = new ArrayList<>();
        // The path bar is a RecyclerView of crumbs; every visible TextView in it is collected, and
        // the last one must name the current folder.
        for (TextView t : all(shown(m.getWindow().getDecorView(), RecyclerView.class, R.id.lvCurPath), TextView.class, 0, new ArrayList<>()))
            bar.add(t.getText().toString());
        assertEquals("Books", bar.get(bar.size() - 1));
        click(m, R.id.btnToolBar_Sort);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rgFileSort_size).performClick();
        ok(d);
        // By size, 1 byte before 5000 bytes; the folder still leads.
        assertEquals(Arrays.asList("Sub", "z_small.txt", "a_big.txt"), names(m));
        click(m, R.id.btnToolBar_Sort);
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rgFileSort_date).performClick();
        ((TextView) d.findViewById(R.id.edFileSort_FindText)).setText("txt");
        ok(d);
        assertEquals(Arrays.asList("z_small.txt", "a_big.txt"), names(m));
        click(m, R.id.btnToolBar_Sort);
        // Reset alone restores the full list: the dialog is dismissed without OK and all three
        // entries come back.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFileSort_FindText_Reset).performClick();
        waitIdle();
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(3, names(m).size());
        // Going up returns to root, where Books is listed; a reload keeps it.
        click(m, R.id.btnToolBar_FolderUp);
        assertTrue(settled(m, "Books").contains("Books"));
        click(m, R.id.btnToolBar_Reload);
        assertTrue(names(m).contains("Books"));
    }

    /**
     * One file kind per viewer: text goes to actViewText and a PNG to actViewImage, whether
     * reached by a list tap, an ACTION_VIEW intent or a "file" extra like the one a pinned
     * shortcut carries.
     */
    @Test
    public void m3OpenInTheRightViewerFromListIntentAndShortcut() throws Exception {
        File txt = file("notes.txt", "hello");
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        // A real 4x4 PNG, so the file is a genuine image rather than just an image name.
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(new File(root, "p.png"))) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        actMain m = start();
        tap(m, "notes.txt");
        // getNextStartedActivity consumes the intent it returns, so each check sees only the
        // viewer started by the tap just before it.
        assertEquals(actViewText.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        tap(m, "p.png");
        assertEquals(actViewImage.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(txt));
        // A second activity built from the intent alone is expected to hand the file straight to a
        // viewer.
        actMain v = Robolectric.buildActivity(actMain.class, view).setup().get();
        waitIdle();
        assertEquals(actViewText.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
        Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), actMain.class).putExtra("file", new File(root, "p.png").getPath());
        actMain s = Robolectric.buildActivity(actMain.class, shortcut).setup().get();
        waitIdle();
        assertEquals(actViewImage.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Copies two files into Dest through the folder picker, deletes in check mode, then renames a
     * file from its row menu.
     */
    @Test
    public void m4CheckModeCopyDeleteAndRename() throws Exception {
        new File(root, "Dest").mkdirs();
        file("a.txt", "aaa");
        file("b.txt", "bbb");
        actMain m = start();
        settled(m, "b.txt");
        // The delete button enters check mode; CheckAll then opens the selection popup, and its
        // entries are chosen by position in arrSelect.
        click(m, R.id.btnToolBar_FileDel);
        click(m, R.id.btnToolBar_CheckAll);
        menu(m.getResources().getStringArray(R.array.arrSelect)[1]);
        row(m, "a.txt").findViewById(R.id.checkedTextView).performClick();
        row(m, "b.txt").findViewById(R.id.checkedTextView).performClick();
        click(m, R.id.btnToolBar_Copy);
        Dialog picker = ShadowDialog.getLatestDialog();
        ExpandableListView plv = picker.findViewById(R.id.lvFile_File);
        // The picker has its own file list; waiting for three rows (Dest, a.txt, b.txt) means it
        // has loaded before Dest is searched for.
        for (int k = 0; k < 30 && plv.getChildCount() < 3; k++) waitIdle();
        for (int i = 0; i < plv.getChildCount(); i++)
            if (((TextView) plv.getChildAt(i).findViewById(R.id.txtFileName_Group)).getText().toString().equals("Dest"))
                plv.performItemClick(plv.getChildAt(i), i, 0);
        waitIdle();
        ok(picker);
        // The copy finishes on its own schedule, so this polls until Dest holds both files.
        for (int k = 0; k < 30 && new File(root, "Dest").list().length < 2; k++) waitIdle();
        assertEquals(2, new File(root, "Dest").list().length);
        // The picker browsed Dest; the Files tab stays where the user was.
        assertEquals(root.getPath(), ViewerHelper.lastFolder);
        click(m, R.id.btnToolBar_FileDel);
        click(m, R.id.btnToolBar_CheckAll);
        // The assertions expect b.txt to be the one deleted and a.txt to survive for the rename,
        // so after this popup choice and the two toggles below, b.txt is the checked entry.
        menu(m.getResources().getStringArray(R.array.arrSelect)[2]);
        row(m, "a.txt").findViewById(R.id.checkedTextView).performClick();
        row(m, "Dest").findViewById(R.id.checkedTextView).performClick();
        click(m, R.id.btnToolBar_Del);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        for (int k = 0; k < 30 && new File(root, "b.txt").exists(); k++) waitIdle();
        assertFalse(new File(root, "b.txt").exists());
        // "xx" matches no name, so this is the full wait of about 30 seconds before the list is
        // read again.
        assertFalse(settled(m, "xx").contains("b.txt"));
        rowMenu(m, "a.txt", R.string.file_rename);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edFileRenameNew)).setText("c.txt");
        ok(d);
        assertTrue(settled(m, "c.txt").contains("c.txt"));
        assertTrue(new File(root, "c.txt").exists() && !new File(root, "a.txt").exists());
    }

    /**
     * Two History entries, b.txt added last and listed first, in upper case. The test checks the
     * shown reading position, then removes one entry and clears the rest.
     */
    @Test
    public void m5HistoryShowsStateRemovesAndClears() throws Exception {
        File a = file("a.txt", "a".repeat(1000)), b = file("b.txt", "b".repeat(1000));
        actMain m = start();
        ViewerHelper.addLastFile(m, entry(a, 500), false);
        ViewerHelper.addLastFile(m, entry(b, 1000), false);
        tab(m, 1);
        assertEquals(Arrays.asList("B.TXT", "A.TXT"), settled(m, "a.txt"));
        assertEquals("50.1%", ((TextView) row(m, "a.txt").findViewById(R.id.txtFileSize_Group)).getText().toString());
        rowMenu(m, "a.txt", R.string.history_del);
        assertEquals(Arrays.asList("B.TXT"), names(m));
        rowMenu(m, "b.txt", R.string.history_clear);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing may ask for confirmation; it is confirmed only if an AlertDialog is actually
        // showing.
        if (ask != null && ask.isShowing()) ok(ask);
        assertEquals(0, names(m).size());
    }

    /**
     * Adds a folder and a file to Favourites, switches between the folder, file and all filters,
     * makes Dir the default path and removes the file.
     */
    @Test
    public void m6FavouritesFilterRemoveAndDefaultPath() throws Exception {
        new File(root, "Dir").mkdirs();
        file("b.txt", "b");
        actMain m = start();
        rowMenu(m, "Dir", R.string.favor_add);
        rowMenu(m, "b.txt", R.string.favor_add);
        tab(m, 2);
        assertEquals(Arrays.asList("B.TXT", "DIR"), settled(m, "dir"));
        click(m, R.id.btnFavor_Folder);
        assertEquals(Arrays.asList("DIR"), names(m));
        // One row in, one row out: the list must still change.
        click(m, R.id.btnFavor_File);
        assertEquals(Arrays.asList("B.TXT"), names(m));
        click(m, R.id.btnFavor_All);
        rowMenu(m, "Dir", R.string.def_path_add);
        // The stored default path holds the folder path followed by a tab, so the check looks for
        // "/Dir" ending in that tab.
        assertTrue(ViewerHelper.getDefaultPath().contains("/Dir\t"));
        rowMenu(m, "b.txt", R.string.favor_del);
        assertEquals(Arrays.asList("DIR"), names(m));
    }

    /**
     * Two bookmarks on one file form a tree: one group row and two child rows, three rows in all
     * while expanded.
     */
    @Test
    public void m7BookmarksTreeExpandsAndDeletes() throws Exception {
        File a = file("a.txt", "a".repeat(1000));
        actMain m = start();
        ViewerHelper.addBookmarkEntry(entry(a, 100), "line one");
        ViewerHelper.addBookmarkEntry(entry(a, 700), "line two");
        tab(m, 3);
        settled(m, "a.txt");
        assertEquals(3, list(m).getChildCount());
        // The expand button toggles: the first press collapses to the group row alone and the
        // second brings all three rows back.
        click(m, R.id.btnToolBar_Expand);
        assertEquals(1, list(m).getChildCount());
        click(m, R.id.btnToolBar_Expand);
        assertEquals(3, list(m).getChildCount());
        // Child row 2 is the second bookmark, at position 700; deleting it leaves a single
        // bookmark.
        list(m).getChildAt(2).findViewById(R.id.imgFileMenu_Group).performClick();
        waitIdle();
        menu(m.getString(R.string.bookmark_del));
        assertEquals(1, ViewerHelper.getBookmarkPaths().length);
        // another book's bookmarks at the same places leave this one's be
        File b = file("b.txt", "b".repeat(1000));
        ViewerHelper.addBookmarkEntry(entry(b, 100), "line one");
        ViewerHelper.addBookmarkEntry(entry(b, 700), "line two");
        // The count spans all books: a.txt's remaining bookmark plus b.txt's two makes 3.
        assertEquals(3, ViewerHelper.getBookmarkPaths().length);
    }

    /**
     * Finds a file first by name, then by contents, and opens a result. Results are listed by full
     * path.
     */
    @Test
    public void m8FindByNameAndContentsThenOpen() throws Exception {
        file("Sub/readme.txt", "hello world");
        File notes = file("notes.txt", "the secret word");
        actMain m = start();
        tab(m, 4);
        TextView ed = shown(m.getWindow().getDecorView(), TextView.class, R.id.edFile_FindText);
        ed.setText("readme");
        click(m, R.id.btnFile_Find);
        assertEquals(Arrays.asList(new File(root, "Sub/readme.txt").getPath()), settled(m, "readme"));
        TextView find = shown(m.getWindow().getDecorView(), TextView.class, R.id.btnFile_Find);
        // The find button's label returns to the find text once the walk ends; the next search
        // starts only after that.
        for (int k = 0; k < 30 && !m.getString(R.string.find).contentEquals(find.getText()); k++) waitIdle(); // the walk ends
        click(m, R.id.btnFile_FindType);
        // The find-type popup, second entry, switches to the contents search used for "secret".
        menu(m.getResources().getStringArray(R.array.arrFindType)[1]);
        ed.setText("secret");
        click(m, R.id.btnFile_Find);
        assertEquals(Arrays.asList(notes.getPath()), settled(m, "notes"));
        tap(m, notes.getPath());
        assertEquals(actViewText.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Uses port 21 when the test does not need a real server.
     */
    static Dialog addServer(actMain m, String name, String host) throws Exception {
        return addServer(m, name, host, 21);
    }

    static Dialog addServer(actMain m, String name, String host, int port) throws Exception {
        // Calls the add-button handler directly, then chooses "FTP" and fills every field with
        // user "u" and password "p". The dialog is returned because it stays open when the input
        // is rejected and closes on success, as m9 asserts.
        m.btnMainDevice_AddClick(m.findViewById(R.id.btnMainDevice_Add));
        menu("FTP");
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edDeviceName)).setText(name);
        ((TextView) d.findViewById(R.id.edDeviceHost)).setText(host);
        ((TextView) d.findViewById(R.id.edDevicePort)).setText("" + port);
        ((TextView) d.findViewById(R.id.edDeviceUserID)).setText("u");
        ((TextView) d.findViewById(R.id.edDeviceUserPW)).setText("p");
        d.findViewById(R.id.btnDeviceAdd_Ok).performClick();
        waitIdle();
        return d;
    }

    static List<String> devices() {
        List<String> out = new ArrayList<>();
        // Device names in stored order, which is also the order of the device list on screen.
        for (ServerProfile p : ViewerHelper.getDevices()) out.add(p.getName());
        return out;
    }

    /**
     * Checks server input rules, moving, editing and deleting entries, and adding an installed app
     * as an entry.
     */
    @Test
    public void m9ServerListAddEditReorderDeleteAndAppShortcut() throws Exception {
        actMain m = start();
        ViewerHelper.getDevices().clear();
        // A name containing "/" is refused, and so is an empty host on the next line; the dialog
        // stays open for both.
        assertTrue(addServer(m, "a/b", "localhost").isShowing());
        assertTrue(addServer(m, "srv", "").isShowing());
        assertFalse(addServer(m, "srv", "localhost").isShowing());
        // "dup" differs from "srv" only in name, with the same host, port, user and password, yet
        // it is refused with the already-exists message.
        assertTrue(addServer(m, "dup", "localhost").isShowing());
        assertEquals(m.getString(R.string.msg_device_ftp_data_exist), ShadowToast.getTextOfLatestToast());
        addServer(m, "srv2", "otherhost");
        assertEquals(Arrays.asList("srv", "srv2"), devices());
        RecyclerView lv = shown(m.getWindow().getDecorView(), RecyclerView.class, R.id.lvDevice);
        // A long press opens the entry's popup; arrPopupFtp is used here by position as move (3),
        // edit (1) and delete (2).
        lv.getChildAt(1).performLongClick();
        menu(m.getResources().getStringArray(R.array.arrPopupFtp)[3]);
        m.findViewById(R.id.imgDeviceMoveLeft).performClick();
        waitIdle();
        assertEquals(Arrays.asList("srv2", "srv"), devices());
        lv.getChildAt(0).performLongClick();
        menu(m.getResources().getStringArray(R.array.arrPopupFtp)[1]);
        Dialog d = ShadowDialog.getLatestDialog();
        // The edit dialog opens prefilled with the stored password.
        assertEquals("p", ((TextView) d.findViewById(R.id.edDeviceUserPW)).getText().toString());
        ((TextView) d.findViewById(R.id.edDeviceName)).setText("renamed");
        d.findViewById(R.id.btnDeviceAdd_Ok).performClick();
        waitIdle();
        assertEquals(Arrays.asList("renamed", "srv"), devices());
        lv.getChildAt(devices().indexOf("srv")).performLongClick();
        menu(m.getResources().getStringArray(R.array.arrPopupFtp)[2]);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("renamed"), devices());
        // A fake installed package on the shadow package manager gives the app chooser one entry
        // to show.
        android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
        pi.packageName = "org.example.reader";
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.name = "Reader";
        pi.applicationInfo.nonLocalizedLabel = "Reader";
        shadowOf(m.getPackageManager()).installPackage(pi);
        m.btnMainDevice_AddClick(m.findViewById(R.id.btnMainDevice_Add));
        menu(m.getResources().getStringArray(R.array.arrPopupFtpAdd)[0]);
        Dialog apps = ShadowDialog.getLatestDialog();
        RecyclerView al = shown(apps.getWindow().getDecorView(), RecyclerView.class, 0);
        al.getChildAt(0).findViewById(R.id.layerAppInfoMain).performClick();
        waitIdle();
        // The app entry is added after the remaining server, at index 1; its URL is the package
        // name and its row shows the app label.
        ServerProfile app = ViewerHelper.getDevices().get(1);
        assertEquals(ServerProfile.ProtocolType.APP, app.getProtocol());
        assertEquals("org.example.reader", app.getUrl());
        assertTrue(MainScreenTest.shows(lv.getChildAt(1), "Reader"));
    }

    /**
     * Changing only the password of a server keeps its cached file and its History, Bookmarks and
     * Favourites rows, and the next connection logs in with the new password.
     */
    @Test
    public void m9EditingAServerKeepsItsHistoryBookmarksFavouritesAndCache() throws Exception {
        File home = Files.createTempDirectory("ftp").toFile();
        new File(home, "books").mkdir();
        Files.writeString(new File(home, "books/book.txt").toPath(), "hello");
        Files.writeString(new File(home, "books/other.txt").toPath(), "other");
        FtpServerFactory sf = new FtpServerFactory();
        // A local FTP server over home with user "u" and password "p"; its port comes from the
        // "default" listener.
        FtpServer server = com.alvario.easyview.cache.FtpJobTest.startFtp(sf, home, "u", "p");
        actMain m = start();
        try {
            // The list and its index: an earlier test's server on 127.0.0.1 would refuse this one.
            ViewerHelper.getDevices().clear();
            Settings.getDeviceIndex().clear();
            addServer(m, "home", "127.0.0.1", sf.getListener("default").getPort());
            RecyclerView lv = shown(m.getWindow().getDecorView(), RecyclerView.class, R.id.lvDevice);
            lv.getChildAt(0).performClick();
            tap(m, "books");
            tap(m, "book.txt");
            // What the reader records for the file it was handed: a History row and a bookmark.
            String opened = shadowOf(m).getNextStartedActivity().getStringExtra("file");
            ViewerHelper.addLastFile(m, opened, false);
            ViewerHelper.addBookmarkEntry(opened, "mark");
            rowMenu(m, "book.txt", R.string.favor_add);
            // Cache paths start with the device name, so the copy of book.txt lives under
            // "home/books/book.txt".
            File cached = new File(PathResolver.toAbsolutePath(m, "home/books/book.txt"));
            for (int k = 0; k < 30 && !cached.exists(); k++) waitIdle();
            lv.getChildAt(0).performLongClick();
            menu(m.getResources().getStringArray(R.array.arrPopupFtp)[1]);
            Dialog d = ShadowDialog.getLatestDialog();
            ((TextView) d.findViewById(R.id.edDeviceUserPW)).setText("p2");
            d.findViewById(R.id.btnDeviceAdd_Ok).performClick();
            waitIdle();
            assertTrue(cached.exists());
            // Tabs 1 to 3 (History, Favourites, Bookmarks) must each still list book.txt after the
            // edit.
            for (int t = 1; t <= 3; t++) {
                tab(m, t);
                assertTrue("tab " + t, settled(m, "book.txt").toString().toLowerCase().contains("book.txt"));
            }
            // The next connect logs in with the new password: a file not fetched before downloads.
            org.apache.ftpserver.usermanager.impl.BaseUser u = (org.apache.ftpserver.usermanager.impl.BaseUser) sf.getUserManager().getUserByName("u");
            // The server now accepts only "p2". other.txt was never fetched, so no cached copy can
            // stand in and the download has to log in anew.
            u.setPassword("p2");
            sf.getUserManager().save(u);
            tab(m, 0);
            lv.getChildAt(0).performClick();
            tap(m, "other.txt");
            File other = new File(PathResolver.toAbsolutePath(m, "home/books/other.txt"));
            for (int k = 0; k < 30 && !other.exists(); k++) waitIdle();
            assertTrue(other.exists());
        } finally {
            // The delete-row path: the later tests find no History, bookmark or favourite of it.
            Settings.removeDeviceByPath(m, "home");
            // Returns the activity to phone storage before the server stops.
            m.findViewById(R.id.layerMainDevice_SD).performClick();
            waitIdle();
            server.stop();
        }
    }

    /**
     * Back-key behaviour under setting 2, going up one folder per press until an exit question
     * appears, and under setting 3, which needs presses in quick succession.
     */
    @Test
    public void m10BackKeyBySettingAndExitConfirmation() throws Exception {
        file("Sub/x.txt", "x");
        actMain m = start();
        tap(m, "Sub");
        settled(m, "x.txt");
        ViewerHelper.setKeyBack(2);
        back(m);
        assertTrue(settled(m, "Sub").contains("Sub"));
        assertFalse(m.isFinishing());
        // Up goes on above the storage root (the temporary root lies deep under target/); at "/" the exit is asked.
        for (int k = 0; k < 20 && ShadowDialog.getLatestDialog() == null; k++) back(m);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing() && !m.isFinishing());
        // Confirming the exit dialog finishes the activity.
        ask.findViewById(R.id.btnOk).performClick();
        assertTrue(m.isFinishing());
        m = start();
        ViewerHelper.setKeyBack(3);
        back(m);
        assertFalse(m.isFinishing());
        // Under setting 3 a single press followed by a one-second wait leaves the activity
        // running, while two presses with no wait between them finish it.
        for (int k = 0; k < 2; k++) {
            m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            m.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        assertTrue(m.isFinishing());
    }

    /**
     * Pins a shortcut for a local file, then fills and clears the cache of a remote file.
     */
    @Test
    public void m11RowMenuShortcutAndCacheClear() throws Exception {
        file("a.txt", "a");
        actMain m = start();
        rowMenu(m, "a.txt", R.string.file_shortcut_add);
        ShortcutManager sm = m.getSystemService(ShortcutManager.class);
        // The pinned shortcut carries the file's path in its "file" extra, the same extra m3
        // opens, and its label is the name without the extension.
        assertEquals(new File(root, "a.txt").getPath(), sm.getPinnedShortcuts().get(0).getIntent().getStringExtra("file"));
        assertEquals("a", sm.getPinnedShortcuts().get(0).getShortLabel().toString());
        // A remote file opened once has a copy in the cache; its row menu clears it.
        File home = Files.createTempDirectory("ftp").toFile();
        new File(home, "books").mkdir();
        Files.writeString(new File(home, "books/book.txt").toPath(), "hello");
        FtpServerFactory sf = new FtpServerFactory();
        FtpServer server = com.alvario.easyview.cache.FtpJobTest.startFtp(sf, home, "u", "p");
        try {
            ViewerHelper.getDevices().clear();
            // The entry is named ftp11, so its cache lives under "ftp11/books".
            addServer(m, "ftp11", "127.0.0.1", sf.getListener("default").getPort());
            shown(m.getWindow().getDecorView(), RecyclerView.class, R.id.lvDevice).getChildAt(0).performClick();
            tap(m, "books");
            tap(m, "book.txt");
            File cached = new File(PathResolver.toAbsolutePath(m, "ftp11/books/book.txt"));
            for (int k = 0; k < 30 && !cached.exists(); k++) waitIdle();
            assertTrue(cached.exists());
            // Clearing through the row menu removes the cached copy and reports how many cache
            // files were deleted.
            rowMenu(m, "book.txt", R.string.file_cache_clear);
            assertFalse(cached.exists());
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("of cache files deleted."));
        } finally {
            // Back to the phone's storage: the next start finds the local domain.
            m.findViewById(R.id.layerMainDevice_SD).performClick();
            waitIdle();
            // Stopped only after the activity is back on local storage.
            server.stop();
        }
    }
}
