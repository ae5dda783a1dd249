package com.alvario.easyview.cache;

import app.book.nav.ServerProfile;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** R2: an FTP entry against Apache FtpServer on 127.0.0.1 (ephemeral port). */
@RunWith(RobolectricTestRunner.class)
public class FtpJobTest extends JobSteps {
    @Test
    public void listOpenCopyRenameMoveDelete() throws Exception {
        File home = Files.createTempDirectory("ftp").toFile(), root = Files.createTempDirectory("root").toFile();
        new File(home, "books").mkdir();
        Files.writeString(new File(home, "books/a.txt").toPath(), "hello");
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(0);
        sf.addListener("default", lf.createListener());
        UserManager um = new PropertiesUserManagerFactory().createUserManager();
        BaseUser u = new BaseUser();
        u.setName("user");
        u.setPassword("pass");
        u.setHomeDirectory(home.getPath());
        u.setAuthorities(List.of(new WritePermission()));
        um.save(u);
        sf.setUserManager(um);
        FtpServer server = sf.createServer();
        server.start();
        try {
            ServerProfile p = new ServerProfile();
            p.setProtocol(ServerProfile.ProtocolType.FTP);
            p.setDisplayName("srv");
            p.setUrl("127.0.0.1");
            p.setPort(sf.getListener("default").getPort());
            p.setAccount("user");
            p.setCloudName("pass");
            p.setActive(true);
            p.setPath("books");
            job(start(root), p, home);
        } finally {
            server.stop();
        }
    }
}
