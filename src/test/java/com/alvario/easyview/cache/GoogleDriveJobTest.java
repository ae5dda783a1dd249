/*
 * Signs in to Google Drive from the add menu against a temp folder named by easyview.gdrive.dir.
 * It first cancels the sign-in and checks that no entry is added, then completes it. It then
 * browses, opens, uploads, renames, moves, lists a folder of 120 files and deletes, checking each
 * effect in the folder on disk. The ShadowGoogleAuthUtil installed by @Config replaces
 * GoogleAuthUtil.getToken for the whole class. addDrive plays the sign-in screen: it waits for the
 * SignInHubActivity start and feeds a result back through receiveResult. row lists a folder and
 * returns the listing row that the controller's rename, move and delete take. @After clears the
 * property.
 */
package com.alvario.easyview.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.book.nav.ServerProfile;
import com.alvario.easyview.HostRunner;
import com.alvario.easyview.actViewText;
import com.alvario.easyview.res.R;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Google Drive from the add menu. The host plays Google's sign-in screen (it answers the
 * sign-in intent the app starts with the chosen account, or cancels it) and Play services' token
 * call; the drive is the local stand-in serving a temp folder (easyview.gdrive.dir).
 */
@RunWith(HostRunner.class)
@Config(shadows = GoogleDriveJobTest.ShadowGoogleAuthUtil.class)
public class GoogleDriveJobTest extends JobSteps {
    /**
     * The signed-in account; the entry is named "gdrive_" plus this address.
     */
    static final String MAIL = "reader@example.com";

    /** Play services' token call: an access token for the signed-in account. */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return "token-" + accountName;
        }
    }

    @After
    public void clear() {
        System.clearProperty("easyview.gdrive.dir");
    }

    /** Add menu -> Google Drive, then the sign-in screen the app starts, answered as Google's would. */
    void addDrive(boolean signIn) throws Exception {
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        // Pending starts-for-result were drained just before, so the wait below only sees the
        // start caused by this menu tap.
        main.btnMainDevice_AddClick(main.findViewById(R.id.btnMainDevice_Add));
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item with id 43 is the one whose tap must start SignInHubActivity.
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(43));
        ShadowActivity.IntentForResult started = null;
        for (long end = System.currentTimeMillis() + 20000; started == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            started = shadowOf(main).getNextStartedActivityForResult();
        }
        assertNotNull("no sign-in screen", started);
        assertEquals(SignInHubActivity.class.getName(), started.intent.getComponent().getClassName());
        // A success carries Status.RESULT_SUCCESS; a cancel carries a status with code 12501 and
        // RESULT_CANCELED.
        Intent result = new Intent().putExtra("googleSignInStatus", signIn ? Status.RESULT_SUCCESS : new Status(12501));
        if (signIn) {
            GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account(MAIL, "com.google"));
            // The screen records the account where GoogleSignIn.getLastSignedInAccount reads it.
            zbn.zbc(main).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
            result.putExtra("googleSignInAccount", account);
        }
        // The result code follows signIn, so a cancel reaches actMain as RESULT_CANCELED with no
        // account extra.
        shadowOf(main).receiveResult(started.intent, signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
    }

    /** A tap on the row of the Files list that shows this name. */
    void tapRow(String name) throws Exception {
        // Waits through shows first. Unlike the Dropbox test's tap, it clicks every shown matching
        // row and does not stop at the first.
        assertTrue(shows(name));
        ExpandableListView lv = main.findViewById(R.id.lvFile_File);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.txtFileName_Group);
            if (t != null && t.isShown() && name.equals(t.getText().toString())) {
                // The loop index only counts visible children, so the list is asked for the row's
                // flat position.
                int p = lv.getPositionForView(lv.getChildAt(i));
                lv.performItemClick(lv.getChildAt(i), p, lv.getItemIdAtPosition(p));
                idle();
            }
        }
    }

    /** The row record of a name in the folder's listing, as the row menus hand it on. */
    String row(FileTaskController ctl, String folder, String name) throws Exception {
        ctl.listFiles(main, h, folder, false);
        expect(5010, 5019);
        // Matching on "/" + name keeps "a.txt" from picking a row for "ba.txt", because "/ba.txt"
        // does not contain "/a.txt".
        return ctl.getStringListExtra("file_list").stream().filter(r -> r.contains("/" + name)).findFirst().get();
    }

    @Test
    public void signInListOpenUploadRenameDelete() throws Exception {
        File drive = Files.createTempDirectory("drive").toFile(), root = Files.createTempDirectory("root").toFile();
        new File(drive, "Books").mkdir();
        Files.writeString(new File(drive, "a.txt").toPath(), "hello");
        Files.writeString(new File(drive, "Books/b.txt").toPath(), "inside");
        new File(drive, "Many").mkdir();
        for (int i = 0; i < 120; i++) Files.writeString(new File(drive, "Many/f" + i + ".txt").toPath(), "" + i);
        System.setProperty("easyview.gdrive.dir", drive.getPath());
        FileTaskController ctl = start(root);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Removes every entry through a copy of the list, so that the check after the cancelled
        // sign-in can require an empty list.
        for (ServerProfile d : new ArrayList<>(ViewerHelper.getDevices())) ViewerHelper.removeDevice(main, d);

        addDrive(false);
        // A cancelled sign-in must add no entry.
        assertTrue(ViewerHelper.getDevices().isEmpty());

        addDrive(true);
        String n = "gdrive_" + MAIL;
        assertEquals(MAIL, ViewerHelper.getDevices().get(0).getAccount());
        assertTrue(shows("a.txt") && shows("Books"));
        RecyclerView rv = main.findViewById(R.id.lvDevice);
        // The list is measured and laid out by hand at 1000 by 1000 so that it has child views to
        // search for the entry's row.
        rv.measure(1000, 1000);
        rv.layout(0, 0, 1000, 1000);
        View entry = null;
        for (int i = 0; i < rv.getChildCount(); i++)
            if (shows(rv.getChildAt(i), n)) entry = rv.getChildAt(i);
        // Clicking the entry must open its top folder again, showing a.txt and Books.
        entry.performClick();
        assertTrue(shows("a.txt") && shows("Books"));
        tapRow("Books");
        assertTrue(shows("b.txt"));
        // Back up to the top folder so that a.txt is listed again.
        main.findViewById(R.id.btnToolBar_FolderUp).performClick();
        tapRow("a.txt");
        Intent viewer = null;
        for (long end = System.currentTimeMillis() + 20000; viewer == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            viewer = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(actViewText.class.getName(), viewer.getComponent().getClassName());
        assertEquals("hello", Files.readString(new File(PathResolver.toAbsolutePath(main, n + "/a.txt")).toPath()));

        File mine = new File(root, "mine.txt");
        Files.writeString(mine.toPath(), "upload");
        ctl.copyFiles(main, h, n, List.of(mine.getPath()));
        expect(5060, 5069);
        assertEquals("upload", Files.readString(new File(drive, "mine.txt").toPath()));
        // Rename takes the listing row of mine.txt, the old path and the new path.
        ctl.renameFile(main, h, row(ctl, n, "mine.txt"), n + "/mine.txt", n + "/done.txt");
        expect(5020, 5029);
        assertEquals("upload", Files.readString(new File(drive, "done.txt").toPath()));
        assertFalse(new File(drive, "mine.txt").exists());
        // Into the open folder: an upload lands there, and a move goes there with no copy left behind.
        ctl.copyFiles(main, h, n + "/Books", List.of(mine.getPath()));
        expect(5060, 5069);
        assertEquals("upload", Files.readString(new File(drive, "Books/mine.txt").toPath()));
        ctl.moveFiles(main, h, n + "/Books", List.of(row(ctl, n, "done.txt")));
        expect(5070, 5079);
        assertEquals("upload", Files.readString(new File(drive, "Books/done.txt").toPath()));
        assertFalse(new File(drive, "done.txt").exists());
        // A folder of more than one page (100 items) lists whole.
        ctl.listFiles(main, h, n + "/Many", false);
        expect(5010, 5019);
        // 120 files span more than one page of 100, so all of them must come back in a single
        // listing.
        assertEquals(120, ctl.getStringListExtra("file_list").size());
        // Delete takes the listing row, not the bare path.
        ctl.deleteList(main, h, List.of(row(ctl, n, "a.txt")));
        expect(5030, 5039);
        assertFalse(new File(drive, "a.txt").exists());
    }
}
