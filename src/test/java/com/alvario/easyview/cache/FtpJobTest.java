package com.alvario.easyview.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import app.book.nav.ServerProfile;
import com.alvario.easyview.res.R;
import com.alvario.easyview.support.ContentType;
import com.alvario.easyview.support.ViewerHelper;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import com.alvario.easyview.HostRunner;

/** An FTP entry against Apache FtpServer on 127.0.0.1 (ephemeral port). */
@RunWith(HostRunner.class)
public class FtpJobTest extends JobSteps {
    /**
     * home is the FTP user's home directory on the server side; root is the storage handed to
     * start.
     */
    File home, root;
    FtpServer server;
    ServerProfile p = new ServerProfile();

    /** Starts Apache FtpServer from sf on 127.0.0.1 at a free port (sf's listener "default"), with one user who may write in home. */
    public static FtpServer startFtp(FtpServerFactory sf, File home, String user, String pass) throws Exception {
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick any free port; the caller reads the real port from sf's
        // "default" listener once the server has started.
        lf.setPort(0);
        sf.addListener("default", lf.createListener());
        UserManager um = new PropertiesUserManagerFactory().createUserManager();
        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(pass);
        u.setHomeDirectory(home.getPath());
        // WritePermission lets the user upload, rename, move and delete, all of which the job
        // performs.
        u.setAuthorities(List.of(new WritePermission()));
        um.save(u);
        sf.setUserManager(um);
        FtpServer server = sf.createServer();
        server.start();
        return server;
    }

    @Before
    public void startServer() throws Exception {
        home = Files.createTempDirectory("ftp").toFile();
        root = Files.createTempDirectory("root").toFile();
        new File(home, "books").mkdir();
        Files.writeString(new File(home, "books/a.txt").toPath(), "hello");
        FtpServerFactory sf = new FtpServerFactory();
        server = startFtp(sf, home, "user", "pass");
        p.setProtocol(ServerProfile.ProtocolType.FTP);
        p.setDisplayName("ftp");
        p.setUrl("127.0.0.1");
        // Read after startFtp has returned, because only then does the listener hold the port the
        // system picked.
        p.setPort(sf.getListener("default").getPort());
        p.setAccount("user");
        // The password goes into the cloud name field; refusedLogin changes that same field to
        // make a wrong password.
        p.setCloudName("pass");
        p.setActive(true);
        // Start folder books, so a tap on the entry shows a.txt, which is the row the job waits
        // for by default.
        p.setPath("books");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void listOpenCopyRenameMoveDelete() throws Exception {
        job(start(root), p, home);
        // Adds the entry again as "ftp-wrong" with a bad password and expects the login error
        // toast.
        refusedLogin(p);
    }

    /** List-only- and download-only-on-Wi-Fi refuse off Wi-Fi, a download reports progress and stops on cancel, the listing cache is written at pause and read back. */
    @Test
    public void wifiRuleProgressCancelAndListingCache() throws Exception {
        // 64 << 20 = 67,108,864 zero bytes, so the download lasts long enough to be cancelled part
        // way through.
        Files.write(new File(home, "books/big.txt").toPath(), new byte[64 << 20]);
        FileTaskController ctl = start(root);
        // A name different from the other test's "ftp", since the device statics outlive a test.
        p.setDisplayName("ftp2");
        addAndTap(p);
        assertTrue(shows("big.txt"));
        ViewerHelper.setNetworkListWifi(true);
        ctl.listFiles(main, h, "ftp2/books", true);
        // The arguments are swapped from the usual listing pair (5010, 5019), so here the refusal
        // code 5019 is the one required.
        expect(5019, 5010);
        assertEquals(-901, ctl.getProviderResult());
        // Either rule refuses a tap on a listed file off Wi-Fi: its message shows and the transfer layer closes.
        refusedTap(R.string.msg_error_wifi);
        ViewerHelper.setNetworkListWifi(false);
        ViewerHelper.setNetworkDownWifi(true);
        refusedTap(R.string.msg_ftp_error_down_wifi);
        ViewerHelper.setNetworkDownWifi(false);

        HandlerThread t = new HandlerThread("progress");
        t.start();
        List<Integer> seen = new CopyOnWriteArrayList<>();
        // The handler runs on its own thread, so progress messages are recorded while the test
        // thread polls. The first 5043 message sets the controller's cancelled flag.
        Handler ph = new Handler(t.getLooper(), m -> {
            seen.add(m.what);
            if (m.what == 5043) ctl.setCancelled(true);
            return true;
        });
        String row = ctl.getStringListExtra("file_list").stream().filter(r -> r.contains("big.txt")).findFirst().get();
        ctl.openFileWithMode(main, ph, row, ContentType.AUTO, false);
        // Waits up to 20 s for 5042, then requires that 5041, 5043 and 5042 were all seen.
        for (long end = System.currentTimeMillis() + 20000; !seen.contains(5042) && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        t.quit();
        assertTrue(seen.toString(), seen.containsAll(List.of(5041, 5043, 5042)));

        // Pausing actMain must write the listing cache file under ViewerHelper.baseDir().
        main.onPause();
        assertTrue(new File(ViewerHelper.baseDir(), "easyview.ftp.cache.FTP").exists());
        // A new controller, switched to the same profile, must list big.txt in ftp2/books.
        FileTaskController fresh = new FileTaskController();
        fresh.switchToDomain(main, p);
        assertTrue(fresh.listFolder(main, "ftp2/books").stream().anyMatch(r -> r.contains("big.txt")));
    }

    /**
     * Taps big.txt, waits up to 20 s for the given message as a toast, then requires the download
     * layer to be hidden.
     */
    void refusedTap(int message) throws InterruptedException {
        tapListed("big.txt");
        String msg = main.getString(message);
        for (long end = System.currentTimeMillis() + 20000; !ShadowToast.showedToast(msg) && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        assertTrue(msg, ShadowToast.showedToast(msg));
        assertFalse(main.findViewById(R.id.layerFtp_Download).isShown());
    }
}
