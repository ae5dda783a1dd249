package com.alvario.easyview.cache;

import app.book.nav.ServerProfile;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.alvario.easyview.HostRunner;

/** An SMB entry against Debian's smbd (installed by .ci/run), started here on 127.0.0.1 with its config in a temp folder. */
@RunWith(HostRunner.class)
public class SmbJobTest extends JobSteps {
    @Test
    public void listOpenCopyRenameMoveDelete() throws Exception {
        File home = Files.createTempDirectory("smb").toFile(), root = Files.createTempDirectory("root").toFile();
        File run = Files.createTempDirectory("smbd").toFile(), conf = new File(run, "smb.conf");
        new File(home, "books").mkdir();
        Files.writeString(new File(home, "books/a.txt").toPath(), "hello");
        int port;
        // Opening a socket on port 0 gets a port from the system; the socket is closed again
        // before smbd binds that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String r = run.getPath();
        Files.writeString(conf.toPath(), "[global]\nsmb ports = " + port + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\n"
                + "private dir = " + r + "\nlock directory = " + r + "\nstate directory = " + r + "\ncache directory = " + r
                + "\npid directory = " + r + "\nncalrpc dir = " + r + "/rpc\nlog file = " + r + "/log\nload printers = no\n"
                + "passdb backend = tdbsam:" + r + "/passdb.tdb\nmap to guest = Bad User\nserver role = standalone server\n"
                + "[share]\npath = " + home.getPath() + "\nread only = no\nguest ok = yes\nforce user = root\n");
        // With --foreground, smbd stays the child Process, so destroy below reaches it; its
        // combined output goes to out in the run folder.
        Process smbd = new ProcessBuilder("setsid", "smbd", "--foreground", "--no-process-group", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(r, "out")).start();
        try {
            awaitPort(port);
            ServerProfile p = new ServerProfile();
            p.setProtocol(ServerProfile.ProtocolType.SMB);
            p.setDisplayName("smb");
            p.setUrl("127.0.0.1");
            p.setPort(port);
            p.setAccount("user");
            p.setCloudName("pass");
            job(start(root), p, home, "smb/share", "share");
        } finally {
            smbd.destroy();
            smbd.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
