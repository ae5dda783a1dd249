/*
 * Runs rclone's WebDAV server on a free port over a temp folder holding books/a.txt and books/my
 * notes.txt, with basic auth set to user and pass. It overrides addAndTap from JobSteps, so the
 * entry is added through the UI rather than directly. addAndTap removes every existing device,
 * picks WebDAV from the add menu, fills DeviceEditDialog from the profile, presses OK and then
 * taps the new row. The test runs the shared chain through job, then opens the file whose name has
 * a space, checks its content and calls refusedLogin.
 */
package com.alvario.easyview.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.widget.TextView;
import app.book.nav.ServerProfile;
import com.alvario.easyview.HostRunner;
import com.alvario.easyview.res.R;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** A WebDAV entry, added through the add menu and DeviceEditDialog, against Debian's rclone (installed by .ci/run) serving a temp folder on 127.0.0.1 with basic auth and no directory cache (a file put in the folder lists at once). */
@RunWith(HostRunner.class)
public class WebDavJobTest extends JobSteps {
    /** The entry goes in as the user adds it: the add menu's WebDAV item, the dialog's fields, OK; then a tap on its row. */
    @Override
    void addAndTap(ServerProfile p) throws Exception {
        // Iterates over a copy, so removeDevice may change ViewerHelper's own list during the
        // loop; afterwards findDevice below can match only the entry added here.
        for (ServerProfile d : new ArrayList<>(ViewerHelper.getDevices())) ViewerHelper.removeDevice(main, d);
        main.btnMainDevice_AddClick(main.findViewById(R.id.btnMainDevice_Add));
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals("WebDAV"))
                shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
        // Runs between the menu click and getLatestDialog, just as idle runs between OK and the
        // check below.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edDeviceName)).setText(p.getDisplayName());
        ((TextView) d.findViewById(R.id.edDeviceHost)).setText(p.getUrl());
        ((TextView) d.findViewById(R.id.edDevicePort)).setText("" + p.getPort());
        ((TextView) d.findViewById(R.id.edDeviceUserID)).setText(p.getAccount());
        ((TextView) d.findViewById(R.id.edDeviceUserPW)).setText(p.getCloudName());
        ((TextView) d.findViewById(R.id.edDeviceInitPath)).setText(p.getPath());
        d.findViewById(R.id.btnDeviceAdd_Ok).performClick();
        idle();
        // The dialog must have closed and the device must be found by its display name before its
        // row is tapped.
        assertTrue(!d.isShowing() && ViewerHelper.findDevice(main, p.getDisplayName()) != null);
        tap(p);
    }

    @Test
    public void listOpenCopyRenameMoveDelete() throws Exception {
        File home = Files.createTempDirectory("dav").toFile(), root = Files.createTempDirectory("root").toFile();
        File run = Files.createTempDirectory("rclone").toFile();
        new File(home, "books").mkdir();
        Files.writeString(new File(home, "books/a.txt").toPath(), "hello");
        Files.writeString(new File(home, "books/my notes.txt").toPath(), "spaced");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // With --dir-cache-time 0s, rclone rereads the folder on each listing, so files that
        // change under home show at once. --config points rclone at a file in the temp run folder.
        Process rclone = new ProcessBuilder("rclone", "serve", "webdav", home.getPath(), "--addr", "127.0.0.1:" + port,
                "--user", "user", "--pass", "pass", "--dir-cache-time", "0s", "--config", new File(run, "rclone.conf").getPath())
                .redirectErrorStream(true).redirectOutput(new File(run, "out")).start();
        try {
            awaitPort(port);
            // No protocol is set on the profile; the entry's type comes from the WebDAV menu item
            // chosen in addAndTap.
            ServerProfile p = new ServerProfile();
            p.setDisplayName("dav");
            p.setUrl("127.0.0.1");
            p.setPort(port);
            p.setAccount("user");
            p.setCloudName("pass");
            p.setPath("books");
            job(start(root), p, home);
            // A name with a space opens (the job ends in the top folder).
            tapListed("books");
            tapListed("my notes.txt");
            assertViewer();
            // The file is read where PathResolver maps the in-app path, with the space in the name
            // kept as it is.
            assertEquals("spaced", Files.readString(new File(PathResolver.toAbsolutePath(main, "dav/books/my notes.txt")).toPath()));
            refusedLogin(p);
        } finally {
            rclone.destroy();
            rclone.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
