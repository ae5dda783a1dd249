/*
 * Starts a MINA SSHD server with server(), whose virtual file system is rooted at a temp folder
 * seeded with books/a.txt and books/sub/old.txt, and points an SFTP ServerProfile at it. job runs
 * the shared operation chain. The test then taps into books/sub, moves books/mine.txt there, goes
 * up and taps back in, and checks that both files are listed. Last, the server is restarted on the
 * same port with a newly generated host key, and connect on the client that ctl used must fail.
 * The finally block stops whichever server is current at that point.
 */
package com.alvario.easyview.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.book.nav.ServerProfile;
import com.alvario.easyview.res.R;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.alvario.easyview.HostRunner;

/** An SFTP entry against MINA SSHD on 127.0.0.1 (ephemeral port, password sign-in, a temp folder as its file system). */
@RunWith(HostRunner.class)
public class SftpJobTest extends JobSteps {
    @Test
    public void listOpenCopyRenameMoveDelete() throws Exception {
        File home = Files.createTempDirectory("sftp").toFile(), root = Files.createTempDirectory("root").toFile();
        new File(home, "books").mkdir();
        Files.writeString(new File(home, "books/a.txt").toPath(), "hello");
        new File(home, "books/sub").mkdir();
        Files.writeString(new File(home, "books/sub/old.txt").toPath(), "old");
        // Port 0 lets SSHD pick a free port, which sshd.getPort() then reads back for the profile
        // and for the restart.
        SshServer sshd = server(home, 0);
        try {
            ServerProfile p = new ServerProfile();
            p.setProtocol(ServerProfile.ProtocolType.SFTP);
            p.setDisplayName("sftp");
            p.setUrl("127.0.0.1");
            p.setPort(sshd.getPort());
            p.setAccount("user");
            // The password goes in through setCloudName, and the server accepts only user and
            // pass.
            p.setCloudName("pass");
            p.setPath("books");
            FileTaskController ctl = start(root);
            job(ctl, p, home);
            // A folder reached by tapping its row: after a move into it, it lists the moved file too.
            tapListed("books");
            tapListed("sub");
            assertTrue(shows("old.txt"));
            ctl.moveFiles(main, h, "sftp/books/sub", List.of("sftp/books/mine.txt"));
            expect(5070, 5079);
            // Going up and tapping sub again makes the folder be visited anew before both names
            // are checked.
            main.findViewById(R.id.btnToolBar_FolderUp).performClick();
            tapListed("sub");
            assertTrue(shows("old.txt") && shows("mine.txt"));
            // The server comes back on its port with another host key: the app refuses it.
            SftpClient client = ctl.getSftpProvider();
            sshd.stop(true);
            sshd = server(home, p.getPort());
            // Waits up to 10 seconds for the client to drop the old connection, so that connect
            // below opens a new session and meets the new key.
            for (long end = System.currentTimeMillis() + 10000; client.isConnected() && System.currentTimeMillis() < end; ) Thread.sleep(50);
            assertFalse(client.connect(main, h, ""));
        } finally {
            sshd.stop(true);
        }
    }

    static SshServer server(File home, int port) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        // Built with no key file, this provider generates its key pair in memory, so each call to
        // server() presents a different host key.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, pass, session) -> "user".equals(user) && "pass".equals(pass));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        sshd.start();
        return sshd;
    }
}
