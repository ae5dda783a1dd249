/*
 * Drives a Dropbox entry end to end on a temp folder named by the easyview.dropbox.dir property.
 * Choosing the entry from the add menu starts AuthActivity. A result is then placed on the static
 * AuthActivity.result, and a pause and resume of actMain must make the entry appear in the server
 * list and the saved devices file. The test then lists, opens, uploads, renames, moves and deletes
 * through the FileTaskController that start returns, and checks each effect in the folder on disk.
 * Last, it taps a file deleted after it was listed and expects the download error toast. The
 * finally block clears both the property and the static result, since each of them outlives the
 * test.
 */
package com.alvario.easyview.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.alvario.easyview.HostRunner;
import com.alvario.easyview.actViewText;
import com.alvario.easyview.res.R;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.Settings;
import com.dropbox.core.android.AuthActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Dropbox from the add menu, its sign-in completed as the Dropbox app does, on the local replacement of Dropbox's servers (a temp folder, -Deasyview.dropbox.dir). */
@RunWith(HostRunner.class)
public class DropboxJobTest extends JobSteps {
    @Test
    public void signInListOpenUploadMoveDelete() throws Exception {
        // home is the folder served as the Dropbox account. root is handed to start and also holds
        // the local file that is uploaded later.
        File home = Files.createTempDirectory("dropbox").toFile(), root = Files.createTempDirectory("root").toFile();
        new File(home, "books").mkdir();
        Files.writeString(new File(home, "books/a.txt").toPath(), "hello");
        Files.writeString(new File(home, "books/gone.txt").toPath(), "gone");
        Files.writeString(new File(home, "top.txt").toPath(), "top");
        // Set before start so the launched app already sees it.
        System.setProperty("easyview.dropbox.dir", home.getPath());
        try {
            FileTaskController ctl = start(root);
            main.btnMainDevice_AddClick(main.findViewById(R.id.btnMainDevice_Add));
            PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
            Menu menu = pm.getMenu();
            // The menu item with id 44 is the one whose tap must start AuthActivity, as the next
            // assertion checks. Its listener is called directly through the shadow.
            shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(44));
            idle();
            assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // The Dropbox app hands AuthActivity its result; then actMain is back in front.
            AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "token-1").putExtra("UID", "1");
            // performPause and then performResume, reached through ReflectionHelpers, replay
            // actMain coming back to the front after the sign-in.
            ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
            ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "resume"));
            // The entry name is built from the owner of the temp folder. For example, a folder
            // owned by "tester" gives "dropbox_tester@localhost".
            String n = "dropbox_" + Files.getOwner(home.toPath()).getName() + "@localhost";
            assertTrue(shows(n)); // the entry, in the server list
            // ... and in the devices file, so it is there after a restart
            String saved = ReflectionHelpers.callStaticMethod(Settings.class, "readDeviceFile", ClassParameter.from(Context.class, main));
            assertTrue(saved.contains(Files.getOwner(home.toPath()).getName() + "@localhost"));
            assertTrue(shows("top.txt"));
            tap("books");
            // Inside books, gone.txt must show and top.txt must show nowhere in the window, which
            // proves the list moved into the subfolder.
            assertTrue(shows("gone.txt") && !shows(main.getWindow().getDecorView(), "top.txt"));

            while (shadowOf(main).getNextStartedActivity() != null) ;
            tap("a.txt");
            Intent view = null;
            // Polls for up to 20 s, idling the main looper every 20 ms, because the download and
            // viewer start complete after the tap returns.
            for (long end = System.currentTimeMillis() + 20000; view == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                idle();
                view = shadowOf(main).getNextStartedActivity();
            }
            assertEquals(actViewText.class.getName(), view.getComponent().getClassName());
            // The downloaded copy is read at the local path that PathResolver maps the entry path
            // to.
            assertEquals("hello", Files.readString(new File(PathResolver.toAbsolutePath(main, n + "/books/a.txt")).toPath()));

            File mine = new File(root, "mine.txt");
            Files.writeString(mine.toPath(), "upload");
            // Each operation is followed by expect with its success and failure codes. If the
            // failure code arrives instead, the assertion message carries StatusHolder's status.
            ctl.copyFiles(main, h, n + "/books", List.of(mine.getPath()));
            expect(5060, 5069);
            assertEquals("upload", Files.readString(new File(home, "books/mine.txt").toPath()));
            ctl.renameFile(main, h, n + "/books/mine.txt", n + "/books/mine.txt", n + "/books/b.txt");
            expect(5020, 5029);
            assertTrue(new File(home, "books/b.txt").exists());
            // The target is the entry's top folder n, so b.txt must leave books and land directly
            // in home.
            ctl.moveFiles(main, h, n, List.of(n + "/books/b.txt"));
            expect(5070, 5079);
            assertTrue(new File(home, "b.txt").exists() && !new File(home, "books/b.txt").exists());
            ctl.deleteList(main, h, List.of(n + "/b.txt"));
            expect(5030, 5039);
            assertFalse(new File(home, "b.txt").exists());

            // A file removed from the folder after it was listed: Dropbox answers path/not_found.
            Files.delete(new File(home, "books/gone.txt").toPath());
            ShadowToast.reset();
            tap("gone.txt");
            // Waits for any toast at all, then requires it to be the download error message.
            for (long end = System.currentTimeMillis() + 20000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
            assertEquals(main.getString(R.string.msg_ftp_error_down), ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("easyview.dropbox.dir");
            AuthActivity.result = null;
        }
    }

    /** A tap on the row of the Files list showing this name, once it shows. */
    void tap(String name) throws Exception {
        // Re-scans the visible rows every 20 ms for up to 20 s, because rows only appear once the
        // listing completes. Only the first matching row is clicked. If none shows in time, an
        // AssertionError names the row.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            ExpandableListView lv = main.findViewById(R.id.lvFile_File);
            for (int i = 0; i < lv.getChildCount(); i++) {
                View r = lv.getChildAt(i);
                TextView t = r.findViewById(R.id.txtFileName_Group);
                if (t != null && name.equals(t.getText().toString())) {
                    // The loop index only counts visible children, so the list itself is asked for
                    // the row's flat position and id before the click.
                    int p = lv.getPositionForView(r);
                    lv.performItemClick(r, p, lv.getItemIdAtPosition(p));
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + name);
    }
}
