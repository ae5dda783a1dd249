package com.alvario.easyview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.alvario.easyview.res.R;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class MainJobsTest {
    @org.junit.Before
    public void fresh() {
        // Statics outlive an activity: a new start begins from an empty remembered folder.
        com.alvario.easyview.support.ViewerHelper.lastFolder = "";
        com.alvario.easyview.support.ViewerHelper.lastSearch = "";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitIdle() throws Exception {
        for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(); }
    }

    static <T extends View> List<T> all(View v, Class<T> type, int id, List<T> out) {
        if (type.isInstance(v) && (id == 0 || v.getId() == id) && v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) out.add(type.cast(v));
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

    static View row(actMain m, String name) {
        ExpandableListView lv = list(m);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.txtFileName_Group);
            if (t != null && name.equalsIgnoreCase(t.getText().toString())) return lv.getChildAt(i);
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
        android.widget.PopupMenu pm = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        android.view.Menu mm = pm.getMenu();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mm.size(); i++) {
            sb.append(mm.getItem(i).getTitle()).append("|");
            if (mm.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(mm.getItem(i));
                waitIdle();
                return;
            }
        }
        throw new AssertionError("no item " + title + " in " + sb);
    }

    static void key(actMain m, int code) throws Exception {
        m.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        m.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        waitIdle();
    }

    static void tab(actMain m, int i) throws Exception {
        shown(m.getWindow().getDecorView(), com.google.android.material.tabs.TabLayout.class, R.id.tabMain).getTabAt(i).select();
        waitIdle();
    }

    static void rowMenu(actMain m, String name, String item) throws Exception {
        row(m, name).findViewById(R.id.imgFileMenu_Group).performClick();
        waitIdle();
        menu(item);
    }

    static String entry(File f, int pos) {
        app.book.nav.LibraryEntry e = app.book.nav.LibraryEntry.parse(f.getAbsolutePath());
        e.setFloor(pos);
        e.setFileSize(f.length());
        return e.toString();
    }

    @Test
    public void probe3() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        File dir = new File(root, "Dir"); dir.mkdirs();
        File a = new File(root, "a.txt"), b = new File(root, "b.txt");
        Files.writeString(a.toPath(), "a".repeat(1000));
        Files.writeString(b.toPath(), "b".repeat(1000));
        actMain m = Start.launch(root);
        waitIdle();
        com.alvario.easyview.support.ViewerHelper.addLastFile(m, entry(a, 500), false);
        com.alvario.easyview.support.ViewerHelper.addLastFile(m, entry(b, 1000), false);
        com.alvario.easyview.support.ViewerHelper.addBookmarkEntry(entry(a, 100), "line one");
        com.alvario.easyview.support.ViewerHelper.addBookmarkEntry(entry(a, 700), "line two");
        tab(m, 1);
        System.out.println("history: " + names(m));
        for (TextView t : all(list(m), TextView.class, R.id.txtFileSize_Group, new ArrayList<>())) System.out.println("  size/state: " + t.getText());
        rowMenu(m, "a.txt", m.getString(R.string.history_del));
        System.out.println("history after del: " + names(m) + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        rowMenu(m, "b.txt", m.getString(R.string.history_clear));
        AlertDialog ad = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (ad != null && ad.isShowing()) { ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); waitIdle(); }
        System.out.println("history after clear: " + names(m));
        tab(m, 0);
        rowMenu(m, "Dir", m.getString(R.string.favor_add));
        rowMenu(m, "b.txt", m.getString(R.string.favor_add));
        tab(m, 2);
        System.out.println("favor: " + names(m));
        click(m, R.id.btnFavor_Folder);
        System.out.println("favor folders: " + names(m));
        click(m, R.id.btnFavor_File);
        System.out.println("favor files: " + names(m) + " recent=" + java.util.Arrays.toString(com.alvario.easyview.support.ViewerHelper.getRecentNames(false)));
        waitIdle(); Thread.sleep(500); waitIdle();
        android.widget.ExpandableListAdapter ea = list(m).getExpandableListAdapter();
        for (int i = 0; i < ea.getGroupCount(); i++) System.out.println("  group " + ea.getGroup(i));
        System.out.println("favor files later: " + names(m) + " titleAt=" + com.alvario.easyview.support.ViewerHelper.titleAt() + " pos=" + com.alvario.easyview.support.ViewerHelper.positionAt());
        click(m, R.id.btnFavor_All);
        rowMenu(m, "Dir", m.getString(R.string.def_path_add));
        System.out.println("default path: " + com.alvario.easyview.support.ViewerHelper.getDefaultPath());
        rowMenu(m, "b.txt", m.getString(R.string.favor_del));
        System.out.println("favor after del: " + names(m));
        tab(m, 3);
        Start.shot(m, new File("/tmp/w1/m7.png"));
        System.out.println("bookmarks: " + names(m) + " visible rows " + list(m).getChildCount());
        click(m, R.id.btnToolBar_Expand);
        System.out.println("bookmarks toggled: " + names(m) + " visible rows " + list(m).getChildCount());
        click(m, R.id.btnToolBar_Expand);
        System.out.println("bookmarks toggled2: " + names(m));
        Start.shot(m, new File("/tmp/w1/m7.png"));
    }

}
