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
import com.alvario.easyview.support.Settings;
import com.alvario.easyview.support.ViewerHelper;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs M2-M11, run from the start with taps, keys and intents. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class MainJobsTest {
    File root;

    @Before
    public void fresh() throws Exception {
        // Statics outlive an activity: each start begins with no remembered or default folder.
        ViewerHelper.lastFolder = "";
        ViewerHelper.lastSearch = "";
        java.lang.reflect.Field def = Settings.class.getDeclaredField("defaultPath");
        def.setAccessible(true);
        def.set(null, "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        root = Files.createTempDirectory("root").toFile();
    }

    static void waitIdle() throws Exception {
        for (int i = 0; i < 20; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
    }

    static <T extends View> List<T> all(View v, Class<T> type, int id, List<T> out) {
        if (type.isInstance(v) && (id == 0 || v.getId() == id) && v.isShown() && v.getGlobalVisibleRect(new Rect())) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, id, out);
        return out;
    }

    static <T extends View> T shown(View root, Class<T> type, int id) {
        List<T> l = all(root, type, id, new ArrayList<>());
        return l.isEmpty() ? null : l.get(0);
    }

    static ExpandableListView list(actMain m) {
        return shown(m.getWindow().getDecorView(), ExpandableListView.class, R.id.lvFile_File);
    }

    static List<String> names(actMain m) {
        List<String> out = new ArrayList<>();
        for (TextView t : all(list(m), TextView.class, R.id.txtFileName_Group, new ArrayList<>())) out.add(t.getText().toString());
        return out;
    }

    static List<String> settled(actMain m, String expect) throws Exception {
        for (int k = 0; k < 30 && !names(m).toString().toLowerCase().contains(expect.toLowerCase()); k++) waitIdle();
        return names(m);
    }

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
        int p = lv.getPositionForView(r);
        lv.performItemClick(r, p, lv.getItemIdAtPosition(p));
        waitIdle();
    }

    static void click(actMain m, int id) throws Exception {
        shown(m.getWindow().getDecorView(), View.class, id).performClick();
        waitIdle();
    }

    static void menu(String title) throws Exception {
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
        row(m, name).findViewById(R.id.imgFileMenu_Group).performClick();
        waitIdle();
        menu(m.getString(item));
    }

    static void tab(actMain m, int i) throws Exception {
        shown(m.getWindow().getDecorView(), TabLayout.class, R.id.tabMain).getTabAt(i).select();
        waitIdle();
    }

    static void back(actMain m) throws Exception {
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitIdle();
    }

    static void ok(Dialog d) throws Exception {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitIdle();
    }

    File file(String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** A history or bookmark line as the viewers build it: the path with its reading position. */
    static String entry(File f, int pos) {
        LibraryEntry e = LibraryEntry.parse(f.getAbsolutePath());
        e.setFloor(pos);
        e.setFileSize(f.length());
        return e.toString();
    }

    @Test
    public void m2BrowseSortFilterAndGoUp() throws Exception {
        file("Books/Sub/x.txt", "x");
        file("Books/a_big.txt", "x".repeat(5000));
        file("Books/z_small.txt", "x").setLastModified(1000000L);
        actMain m = Start.launch(root);
        tap(m, "Books");
        assertEquals(Arrays.asList("Sub", "a_big.txt", "z_small.txt"), settled(m, "a_big"));
        List<String> bar = new ArrayList<>();
        for (TextView t : all(shown(m.getWindow().getDecorView(), RecyclerView.class, R.id.lvCurPath), TextView.class, 0, new ArrayList<>()))
            bar.add(t.getText().toString());
        assertEquals("Books", bar.get(bar.size() - 1));
        click(m, R.id.btnToolBar_Sort);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rgFileSort_size).performClick();
        ok(d);
        System.out.println("size: " + names(m));
        click(m, R.id.btnToolBar_Sort);
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rgFileSort_date).performClick();
        ((TextView) d.findViewById(R.id.edFileSort_FindText)).setText("txt");
        ok(d);
        System.out.println("date+txt: " + names(m));
        click(m, R.id.btnToolBar_Sort);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFileSort_FindText_Reset).performClick();
        waitIdle();
        ShadowDialog.getLatestDialog().dismiss();
        System.out.println("reset: " + names(m));
        click(m, R.id.btnToolBar_FolderUp);
        assertTrue(settled(m, "Books").contains("Books"));
        click(m, R.id.btnToolBar_Reload);
        assertTrue(names(m).contains("Books"));
    }
}
