package com.alvario.easyview.cache;

import app.book.nav.ServerProfile;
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

/** R3: an SFTP entry against MINA SSHD on 127.0.0.1 (ephemeral port, password sign-in, a temp folder as its file system). */
@RunWith(HostRunner.class)
public class SftpJobTest extends JobSteps {
    @Test
    public void listOpenCopyRenameMoveDelete() throws Exception {
        File home = Files.createTempDirectory("sftp").toFile(), root = Files.createTempDirectory("root").toFile();
        new File(home, "books").mkdir();
        Files.writeString(new File(home, "books/a.txt").toPath(), "hello");
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, pass, session) -> "user".equals(user) && "pass".equals(pass));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        sshd.start();
        try {
            ServerProfile p = new ServerProfile();
            p.setProtocol(ServerProfile.ProtocolType.SFTP);
            p.setDisplayName("sftp");
            p.setUrl("127.0.0.1");
            p.setPort(sshd.getPort());
            p.setAccount("user");
            p.setCloudName("pass");
            p.setPath("books");
            job(start(root), p, home);
        } finally {
            sshd.stop(true);
        }
    }
}
