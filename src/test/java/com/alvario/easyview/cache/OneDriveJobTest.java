/*
 * Adds the OneDrive entry by clicking the item with that title in the add menu's popup. The drive
 * is the onedrive folder under the app's files directory, which the test fills with books/a.txt
 * beforehand. After a denied GET_ACCOUNTS answer, the drive must still show books. The same ctl
 * then opens, uploads into books, renames and deletes, and each step is checked against the folder
 * on disk and against the listing. In-app paths are the device's display name followed by the
 * folder, as in n + "/books". The last assert compares the last requested permission by identity,
 * so any later request fails it.
 */
package com.alvario.easyview.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.Menu;
import com.alvario.easyview.HostRunner;
import com.alvario.easyview.res.R;
import com.alvario.easyview.support.ContentType;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPopupMenu;

/** The OneDrive entry from the add menu (sign-in stand-in, drive = a local folder, stubs/q/g/a), GET_ACCOUNTS denied: list, open, upload into a folder, rename, delete. */
@RunWith(HostRunner.class)
public class OneDriveJobTest extends JobSteps {
    @Test
    public void listOpenUploadIntoFolderRenameDelete() throws Exception {
        FileTaskController ctl = start(Files.createTempDirectory("root").toFile());
        File home = new File(main.getFilesDir(), "onedrive");
        new File(home, "books").mkdirs();
        Files.writeString(new File(home, "books/a.txt").toPath(), "hello");
        main.btnMainDevice_AddClick(main.findViewById(R.id.btnMainDevice_Add));
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Items are matched by their visible title, not their position; if no item matches,
        // nothing is clicked and the assert below fails.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals("OneDrive"))
                shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
        assertTrue(shows("books"));
        // The sign-in asked for GET_ACCOUNTS; the user denies it, and the drive opens again.
        main.onRequestPermissionsResult(30003, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shows("books"));
        // Read after the denial so that the final assertSame can tell whether any later connect
        // asked again.
        Object asked = shadowOf(main).getLastRequestedPermission();
        // The first device in ViewerHelper's list is taken as the OneDrive entry.
        String n = ViewerHelper.getDevices().get(0).getDisplayName();

        assertTrue(listed(ctl, n + "/books", "a.txt"));
        // openFileWithMode, renameFile and deleteList get the listing row for the file here, not
        // its in-app path.
        String row = ctl.getStringListExtra("file_list").stream().filter(r -> r.contains("a.txt")).findFirst().get();
        ctl.openFileWithMode(main, h, row, ContentType.AUTO, false);
        expect(5040, 5049);
        // PathResolver maps the in-app path to a local file, and the opened content is checked in
        // that file.
        assertEquals("hello", Files.readString(new File(PathResolver.toAbsolutePath(main, n + "/books/a.txt")).toPath()));

        File mine = new File(Environment.getExternalStorageDirectory(), "mine.txt");
        Files.writeString(mine.toPath(), "upload");
        ctl.copyFiles(main, h, n + "/books", List.of(mine.getPath()));
        expect(5060, 5069);
        // The upload must land in books and not in the drive's top folder.
        assertTrue(new File(home, "books/mine.txt").exists() && !new File(home, "mine.txt").exists());

        ctl.renameFile(main, h, row, n + "/books/a.txt", n + "/books/b.txt");
        expect(5020, 5029);
        assertTrue(new File(home, "books/b.txt").exists());
        assertTrue(listed(ctl, n + "/books", "b.txt") && !listed(ctl, n + "/books", "a.txt"));
        // After the rename, the row read earlier still names a.txt, so the row for b.txt is looked
        // up again before the delete.
        row = ctl.getStringListExtra("file_list").stream().filter(r -> r.contains("b.txt")).findFirst().get();
        ctl.deleteList(main, h, List.of(row));
        expect(5030, 5039);
        assertFalse(new File(home, "books/b.txt").exists());
        assertFalse(listed(ctl, n + "/books", "b.txt"));
        // Once signed in, no connect asks for GET_ACCOUNTS again.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
    }
}
