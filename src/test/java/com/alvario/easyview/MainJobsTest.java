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
        if (type.isInstance(v) && (id == 0 || v.getId() == id) && v.isShown()) out.add(type.cast(v));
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
            if (t != null && name.equals(t.getText().toString())) return lv.getChildAt(i);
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

    @Test
    public void probe2() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        new File(root, "Dest").mkdirs();
        Files.writeString(new File(root, "a.txt").toPath(), "aaa");
        Files.writeString(new File(root, "b.txt").toPath(), "bbb");
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(new File(root, "p.png"))) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        actMain m = Start.launch(root);
        System.out.println("root: " + names(m) + " lf=" + com.alvario.easyview.support.ViewerHelper.lastFolder);
        waitIdle(); Thread.sleep(1000); waitIdle();
        System.out.println("root: " + names(m) + " lf=" + com.alvario.easyview.support.ViewerHelper.lastFolder+ " started=" + shadowOf(m).peekNextStartedActivity());
        tap(m, "a.txt");
        android.content.Intent it = shadowOf(m).getNextStartedActivity();
        System.out.println("open a.txt -> " + it);
        tap(m, "p.png");
        it = shadowOf(m).getNextStartedActivity();
        System.out.println("open p.png -> " + it);
        // check mode
        click(m, R.id.btnToolBar_FileDel);
        click(m, R.id.btnToolBar_CheckAll);
        menu(m.getResources().getStringArray(R.array.arrSelect)[1]);
        row(m, "a.txt").findViewById(R.id.checkedTextView).performClick();
        row(m, "b.txt").findViewById(R.id.checkedTextView).performClick();
        waitIdle();
        click(m, R.id.btnToolBar_Copy);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("picker: " + d);
        ExpandableListView plv = shown(d.getWindow().getDecorView(), ExpandableListView.class, R.id.lvFile_File);
        for (int i = 0; i < plv.getChildCount(); i++) {
            TextView t = plv.getChildAt(i).findViewById(R.id.txtFileName_Group);
            System.out.println(" picker row " + t.getText());
            if (t.getText().toString().equals("Dest")) { plv.performItemClick(plv.getChildAt(i), i, 0); break; }
        }
        waitIdle();
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitIdle(); Thread.sleep(500); waitIdle();
        System.out.println("Dest: " + java.util.Arrays.toString(new File(root, "Dest").list()) + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("after copy list: " + names(m) + " lastFolder=" + com.alvario.easyview.support.ViewerHelper.lastFolder);
        // delete b.txt
        click(m, R.id.btnToolBar_FileDel);
        click(m, R.id.btnToolBar_CheckAll);
        menu(m.getResources().getStringArray(R.array.arrSelect)[1]);
        row(m, "b.txt").findViewById(R.id.checkedTextView).performClick();
        click(m, R.id.btnToolBar_Del);
        AlertDialog ad = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("del msg: " + shadowOf(ad).getMessage());
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitIdle(); Thread.sleep(500); waitIdle();
        System.out.println("b exists " + new File(root, "b.txt").exists() + " list " + names(m) + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // rename a.txt
        row(m, "a.txt").findViewById(R.id.imgFileMenu_Group).performClick();
        menu(m.getString(R.string.file_rename));
        d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edFileRenameNew)).setText("c.txt");
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitIdle(); Thread.sleep(300); waitIdle();
        System.out.println("renamed: " + java.util.Arrays.toString(root.list()) + " list " + names(m));
        // back keys
        tap(m, "Dest");
        com.alvario.easyview.support.ViewerHelper.setKeyBack(2);
        key(m, android.view.KeyEvent.KEYCODE_BACK);
        System.out.println("back(2) from Dest: " + names(m) + " finishing=" + m.isFinishing());
        key(m, android.view.KeyEvent.KEYCODE_BACK);
        System.out.println("back(2) at root: dialog=" + ShadowDialog.getLatestDialog() + " finishing=" + m.isFinishing());
        Start.shot(m, new File("/tmp/w1/m10.png"));
    }

    @Test
    public void probe() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        File books = new File(root, "Books");
        new File(books, "Sub").mkdirs();
        Files.writeString(new File(books, "big.txt").toPath(), "x".repeat(5000));
        Files.writeString(new File(books, "abc.txt").toPath(), "small");
        new File(books, "abc.txt").setLastModified(1000000L);
        actMain m = Start.launch(root);
        System.out.println("root: " + names(m));
        tap(m, "Books");
        System.out.println("books: " + names(m));
        RecyclerView bar = shown(m.getWindow().getDecorView(), RecyclerView.class, R.id.lvCurPath);
        List<String> segs = new ArrayList<>();
        for (TextView t : all(bar, TextView.class, 0, new ArrayList<>())) segs.add(t.getText().toString());
        System.out.println("segments: " + segs);
        click(m, R.id.btnToolBar_Sort);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + d);
        d.findViewById(R.id.rgFileSort_size).performClick();
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitIdle();
        System.out.println("size sorted: " + names(m));
        click(m, R.id.btnToolBar_Sort);
        d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edFileSort_FindText)).setText("abc");
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitIdle();
        System.out.println("filtered: " + names(m));
        click(m, R.id.btnToolBar_Sort);
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnFileSort_FindText_Reset).performClick();
        waitIdle();
        System.out.println("reset: " + names(m)+ " showing=" + d.isShowing());
        String lf = com.alvario.easyview.support.ViewerHelper.lastFolder;
        String base = app.book.nav.FileUtils.trimPath(com.alvario.easyview.support.PathResolver.normalizePath(m, lf));
        System.out.println("lastFolder=" + lf + " base=" + base + " abs=" + com.alvario.easyview.support.PathResolver.isAbsolutePath(m, base) + " parent=" + app.book.nav.FileUtils.parentOf(base)+ " norm=" + com.alvario.easyview.support.PathResolver.normalizePath(m, app.book.nav.FileUtils.trimPath(app.book.nav.FileUtils.parentOf(base))));
        click(m, R.id.btnToolBar_FolderUp);
        System.out.println("lastFolder=" + com.alvario.easyview.support.ViewerHelper.lastFolder);
        System.out.println("up: " + names(m));
        Start.shot(m, new File("/tmp/w1/m2.png"));
    }
}
