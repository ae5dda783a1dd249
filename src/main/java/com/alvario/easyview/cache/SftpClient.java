/*
 * Browses, uploads, downloads, renames and deletes files on an SFTP server through JSch, as the
 * SFTP kind of RemoteBrowser. connect opens a session and an "sftp" channel, which the other
 * members then reach through the shared sftp field; prepare closes all three connection fields and
 * is called before reconnecting and after failures. fetchItems lists a directory, decodes names by
 * the profile's encoding, and caches the serialized LibraryEntry strings under the server URL plus
 * that directory; copyItem later reads that cache back to find a file before downloading it.
 * Transfers count expected and moved bytes in lastRequestTime and lastLoadTime, and report through
 * StatusHolder codes and handler messages.
 */
package com.alvario.easyview.cache;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.alvario.easyview.sftp.params.SshUserInfo;
import com.alvario.easyview.support.ConflictMode;
import com.alvario.easyview.support.DocumentFiles;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.KeyAgreement;

import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;
import app.book.nav.StatusHolder;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Remote browser implementation for SFTP. */
public class SftpClient extends RemoteBrowser {
    /**
     * One JSch instance per client; connect points its known_hosts at the app's files directory
     * each time before it creates a session.
     */
    private final JSch jsch = new JSch();

    /**
     * Live connection state: once connect succeeds, channel and sftp refer to the same object.
     * prepare sets all three back to null, so a call on sftp after prepare throws, and the
     * caller's own catch turns that into a failure result.
     */
    private Session session = null;
    private Channel channel = null;
    private ChannelSftp sftp = null;

    /**
     * Gives the cache the name "easyview.ftp.cache.SFTP", built from the base suffix, and marks
     * the location with the same SFTP protocol type.
     */
    public SftpClient() {
        this.locationType = ServerProfile.ProtocolType.SFTP;
        this.baseSuffix = "SFTP";
        this.cacheName = "easyview.ftp.cache." + this.baseSuffix;
        this.getLocation().setProtocolType(this.locationType);
    }

    /**
     * Returns the remote size from stat, or -1 when stat yields null or throws, which includes the
     * case where sftp is null. copyItem treats -1 as "unknown" and uses the size the caller passed
     * instead.
     */
    private long getRemoteFileSize(final Context context, final String path) {
        try {
            StatusHolder.setStatus(-1);

            StatusHolder.setStatus(-1);

            // The path is taken as given, so it must already be in remote form, as resolvePath
            // produces in copyItem.
            SftpATTRS attrs = this.sftp.stat(path);
            if (attrs == null) {
                return -1L;
            }

            StatusHolder.setStatus(0);

            return attrs.getSize();
        } catch (final Exception e) {
            return -1L;
        }
    }

    /**
     * On a successful cd, the path also becomes the current dir through setCurrentDir. Any
     * exception gives false and leaves StatusHolder at the code set before the cd. fetchItems
     * chains several of these calls as fallbacks.
     */
    private boolean tryChangeDirectory(final String path) {
        boolean ok = false;
        try {
            StatusHolder.setStatus(-1004);
            this.sftp.cd(path);

            // 연결 상태 업데이트
            StatusHolder.setStatus(0);

            this.setCurrentDir(path);
            ok = true;
        } catch (final Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Support depends only on the API level being at least 21.
     */
    public static boolean isSupported() { return isSdkAtLeast21(); }

    public static boolean isSdkAtLeast21() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }

    /**
     * Returns the entries of dir without "." and "..", or null when ls fails or yields null. An
     * entry that throws while being examined is skipped and does not end the listing.
     */
    private List<LsEntry> listEntries(final Context context, final String dir, final String suffix) {
        Vector<?> vec = null;

        try {
            vec = this.sftp.ls(dir);
            if (vec == null) {
                return null;
            }

            // The raw Vector is untyped, so only LsEntry elements are kept.
            List<ChannelSftp.LsEntry> entries = new ArrayList<ChannelSftp.LsEntry>();
            for (Object obj : vec) {
                try {
                    if (obj instanceof ChannelSftp.LsEntry) {
                        ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry)obj;
                        if ((entry.getFilename().equals(".") == true) ||
                                (entry.getFilename().equals("..") == true)) {
                            continue;
                        }

                        // The extension filter applies to files only, and directories are always
                        // kept so they stay browsable. An empty or null suffix keeps every entry,
                        // which the delete methods rely on by passing "".
                        if ((suffix != null) && (suffix.isEmpty() == false)) {
                            if (entry.getAttrs().isDir() == false) {
                                String name = this.decodeName(context,
                                        entry.getFilename().getBytes());
                                if (FileUtils.matchesExtensions(FileUtils.combine(this.getRootDir(), name), suffix) == false) {
                                    continue;
                                }
                            }
                        }
                        entries.add(entry);
                    }
                } catch (final Exception e) {
                    continue;
                }
            }
            return entries;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Needs a location key that is already non-empty, and a url and port greater than zero. Every
     * failure sends CONNECT_ERROR and returns false. An exception anywhere inside, including a
     * JSch auth or host-key refusal, is caught and gives the same result.
     */
    public boolean connect(final Context context, final Handler handler,
                           final String path) {
        if (this.getLocationKey().isEmpty() == true) {
            this.sendStatus(Operation.CONNECT_ERROR);
            return false;
        }

        try {
            StatusHolder.setStatus(-1000);

            // The port must be greater than 0; 0 or a negative value fails before any network
            // call.
            final String url = this.getLocation().getUrl();
            final int port = this.getLocation().getPort();

            String userName = this.getLocation().getAccount();
            String secret = this.getLocation().getCloudName();
            final boolean isAnonymous = this.getLocation().isSecure();

            if ((url.isEmpty() == true) || (port <= 0)) {
                this.sendStatus(Operation.CONNECT_ERROR);
                return false;
            }

            // When the profile's isSecure flag is set, fixed anonymous credentials replace the
            // stored account and secret, so the two emptiness checks below then always pass.
            if (isAnonymous == true) {
                userName = "anonymous";
                secret = "anonymous@viewer.example";
            }

            if (userName.isEmpty() == true) {
                StatusHolder.setStatus(-1002);
                // 연결 상태 업데이트
                this.sendStatus(Operation.CONNECT_ERROR);
                return false;
            }

            if (secret.isEmpty() == true) {
                StatusHolder.setStatus(-1003);
                // 연결 상태 업데이트
                this.sendStatus(Operation.CONNECT_ERROR);
                return false;
            }

            this.prepare(context);

            // locKey is stored into locationKey only after the channel connects, so a failed
            // attempt leaves the previous key in place.
            final String locKey = this.makeKey(this.getLocation());
            if ((this.changed == true) || (this.getLocationKey().isEmpty() == true) ||
                    (locKey.equals(this.getLocationKey()) == false)) {
                this.prepare(context);
            }

            // Clearing changed here means the next call compares only the location key.
            this.changed = false;

            StatusHolder.setStatus(-1000);

            if (this.isConnected() == true) {
                StatusHolder.setStatus(0);

                // 연결 상태 업데이트
                this.sendStatus(Operation.CONNECT_OK);
                return true;
            }

            this.prepare(context);

            // Registers BouncyCastle and checks that DH key generation and agreement are
            // available. Security.addProvider returns -1 rather than adding a second copy when the
            // provider is already installed. Failures are ignored, so JSch then uses whatever
            // providers exist.
            try {
                Security.addProvider(new BouncyCastleProvider());
                KeyPairGenerator.getInstance("DH");
                KeyAgreement.getInstance("DH");
            } catch (final Exception e) {
            }

            // Connection
            StatusHolder.setStatus(-1000);

            final SshUserInfo info = new SshUserInfo(url, port, userName, secret);
            // Host keys are kept in the app's known_hosts: a server's first key is recorded, and
            // a key that differs from the recorded one is refused (SshUserInfo.promptYesNo).
            this.jsch.setKnownHosts(new File(context.getFilesDir(), "known_hosts").getPath());
            this.session = this.jsch.getSession(info.getUser(),
                    info.getHost(), info.getPort());
            this.session.setUserInfo(info);

            final Properties config = new Properties();
            // With "ask", JSch passes an unknown or changed host key to the UserInfo given to the
            // session, instead of accepting it or rejecting it on its own.
            config.setProperty("StrictHostKeyChecking", "ask");

            this.session.setConfig(config);
            this.session.setPassword(info.getPassword());

            // Both the session and the channel get a 5000 ms connect timeout.
            this.session.connect(5000);

            StatusHolder.setStatus(-1001);

            this.channel = this.session.openChannel("sftp");
            this.sftp = (ChannelSftp) this.channel;

            this.channel.connect(5000);
            // Recording the key here is what later makes isConnected report true.
            this.locationKey = locKey;

            // The initial cd is best effort: a bad path still gives a successful connect, left in
            // the server's default directory.
            if (path != null && (path.isEmpty() == false)) {
                try {
                    this.sftp.cd(path);
                } catch (final Exception e) {
                }
            }

            // 연결 상태 업데이트
            StatusHolder.setStatus(0);

            // 연결 상태 업데이트
            this.sendStatus(Operation.CONNECT_OK);
            return true;
        } catch (final Exception e) {
            this.sendStatus(Operation.CONNECT_ERROR);
            return false;
        } finally {
            // Any return from the try without success leaves a nonzero status. This includes the
            // url, port and credential checks, which set their codes inside the try. In that case
            // the half-built session is closed. Success paths set status 0 and keep the
            // connection.
            try {
                if (StatusHolder.getStatus() != 0) {
                    this.prepare(context);
                }
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Each path is a serialized LibraryEntry whose isFavorite flag marks a directory, as
     * fetchItems sets it from isDir. Returns true only when this call recorded at least one
     * removed item, because resetCounts clears the count first. Errors on single items are
     * swallowed, and the loop moves on to the next path.
     */
    public boolean deleteEntries(final Context context, final Handler handler,
                               final List<String> paths) {
        boolean hasItems = false;
        try {
            // Resets the shared online flag, the same flag the transfer loops check to stop early.
            RemoteBrowser.setOnline(false);
            this.resetCounts();

            StatusHolder.setStatus(-1030);

            // A null or empty list returns false before any message is sent.
            if ((paths == null) || (paths.size() == 0)) {
                return hasItems;
            }

            StatusHolder.setStatus(-1000);
            FileUtils.sendMessage(handler, 5031);

            StatusHolder.setStatus(-1030);

            for (final String path : paths) {
                final LibraryEntry entry = LibraryEntry.parse(path);
                if (entry == null) {
                    continue;
                }

                // subPath is the remote form of the entry. fullPath below is computed the same
                // way, and child names are joined onto it.
                final boolean isdir = entry.isFavorite();
                final String subPath = PathResolver.toRemotePath(context, entry.getPath());

                if (isdir == true) {
                    String fullPath = PathResolver.toRemotePath(context, entry.getPath());
                    final List<LsEntry> entries = this.listEntries(context,
                            subPath, "");
                    if (entries != null) {
                        for (final LsEntry e : entries) {
                            final String name = FileUtils.combine(fullPath,
                                    e.getFilename());
                            if (e.getAttrs().isDir() == true) {
                                // The trailing "/" lets deleteRecursive build child paths by plain
                                // concatenation. rmdir is tried afterwards because a directory can
                                // only be removed once it is empty.
                                this.deleteRecursive(context, handler, name + "/", e);
                                try {
                                    this.sftp.rmdir(name);
                                } catch (final Exception ee) {
                                }
                                continue;
                            }

                            try {
                                this.setCurrentPath(this.getServerUrl() + "/" + name);
                                FileUtils.sendMessage(handler, 5033);
                            } catch(final Exception ee) {

                            }

                            try {
                                this.sftp.rm(name);

                                this.addSelectedItem(name);
                            } catch (final Exception ee) {
                            }
                        }
                    }
                }

                // If setting the progress path or sending the message throws, this entry is
                // skipped without any delete attempt.
                try {
                    this.setCurrentPath(subPath);
                    FileUtils.sendMessage(handler, 5033);
                } catch(final Exception ee) {
                    continue;
                }

                // rm is tried first for every entry. rm fails on a directory, and that failure
                // sends the code on to rmdir below.
                boolean deleted = true;
                try {
                    this.sftp.rm(subPath);
                } catch (final Exception e) {
                    deleted = false;
                }

                if (deleted == true) {
                    try {
                        this.addSelectedItem(subPath);
                    } catch (final Exception ee) {
                    }
                }

                // rmdir succeeds only for an empty directory, which is why the children were
                // removed first.
                try {
                    // Not a file: remove it as a directory
                    if (deleted == false) {
                        this.sftp.rmdir(subPath);
                        this.addSelectedItem(subPath);
                    }
                } catch (final Exception e) {
                }
            }

            // Status becomes 0 only when something was removed. Otherwise it keeps the last code
            // set above.
            if (this.getItemCount() > 0) {
                hasItems = true;
                StatusHolder.setStatus(0);
            }
        } catch (final Exception e) {
        }
        return hasItems;
    }

    /**
     * Chooses the charset from the profile encoding: EUC_KR uses MS949. The UTF-16 and ISO-8859-1
     * choices use StandardCharsets constants from KitKat on, and Charset.forName before that.
     * UTF8, any other setting, and any exception all fall through to the platform default charset.
     */
    public String decodeName(final Context context, byte[] buf) {
        final int sdk = Build.VERSION.SDK_INT;

        try {
            if (this.getLocation().getEncoding() == ServerProfile.EncodingType.EUC_KR) {
                return new String(buf, Charset.forName("MS949"));
            } else if (this.getLocation().getEncoding() == ServerProfile.EncodingType.UNICODE) {
                if (sdk >= Build.VERSION_CODES.KITKAT) {
                    return new String(buf, StandardCharsets.UTF_16);
                }
                return new String(buf, Charset.forName("UTF_16"));
            } else if (this.getLocation().getEncoding() == ServerProfile.EncodingType.UNICODE_BE) {
                if (sdk >= Build.VERSION_CODES.KITKAT) {
                    return new String(buf, StandardCharsets.UTF_16BE);
                }
                return new String(buf, Charset.forName("UTF_16BE"));
            } else if (this.getLocation().getEncoding() == ServerProfile.EncodingType.ISO_8859_1) {
                if (sdk >= Build.VERSION_CODES.KITKAT) {
                    return new String(buf, StandardCharsets.ISO_8859_1);
                }
                return new String(buf, Charset.forName("ISO_8859_1"));
            } else if (this.getLocation().getEncoding() == ServerProfile.EncodingType.UTF8) {

            }
        } catch (final Exception e) {
        }
        // Shared fallback: platform default decoding of the bytes.
        return new String(buf);
    }

    /**
     * Builds the root lazily from server URL plus profile path only while rootDir is null or
     * empty. After any setCurrentDir, it holds display name plus resolved path instead.
     */
    @Override
    public String getRootDir() {
        if ((this.rootDir == null) || (this.rootDir.isEmpty() == true)) {
            this.rootDir = FileUtils.combine(this.getServerUrl(), this.getLocation().getPath());
        }
        return this.rootDir;
    }

    /**
     * Reports true only when a location key is set and the JSch session says it is connected. A
     * null session, or any exception, gives false.
     */
    public boolean isConnected() {
        boolean connected = false;
        try {
            if (this.getLocationKey().isEmpty() == true) {
                return connected;
            }
            if (this.session != null) {
                connected = this.session.isConnected();
            }
        } catch (final Exception e) {
        }
        return connected;
    }

    /**
     * Returns rootDir as stored, ignoring clear and skipping the lazy fill done by getRootDir, so
     * it can be null.
     */
    @Override
    public String getRootDirFor(boolean clear) {
        return rootDir;
    }

    /**
     * The display name is joined with the resolved path. getRootDir and each listing entry built
     * in fetchItems take their prefix from this.
     */
    public void setCurrentDir(final String dir) {
        this.rootDir = FileUtils.combine(this.getLocation().getDisplayName(),
                this.resolvePath(null, dir));
    }

    /**
     * Lists with every known file extension as the filter, so unsupported files are hidden but
     * folders still show.
     */
    @Override
    public List<String> fetchList(final Context context,
                                  final Handler handler, final String path) {
        final String suffix = FileTypes.getAllExtensions();
        return this.fetchItems(context, handler, path, suffix);
    }

    /**
     * Returns serialized LibraryEntry strings for the directory that could actually be entered, or
     * null when no connection or directory works or something throws. The cd attempts run in
     * order: the requested path, its parent, the requested path again after a full reconnect, the
     * parent again, and finally "/". If the path named a file, for example, its folder gets listed
     * instead.
     */
    @Override
    public List<String> fetchItems(final Context context,
                                 final Handler handler, final String path, final String suffix) {
        List<String> child = null;

        try {
            StatusHolder.setStatus(-1005);

            // An empty or null remote path is treated as the server root "/".
            String parent = PathResolver.normalize(context, path);
            String endPoint = PathResolver.toRemotePath(context, path);
            if (endPoint == null) {
                endPoint = "";
            }
            if (endPoint.isEmpty() == true) {
                endPoint = "/";
            }

            StatusHolder.setStatus(-1000);

            // Check the connection
            if ((this.isConnected() == false) && (this.connect(context, handler, "") == false)) {
                return child;
            }

            // Tells the handler that listing has started, once a connection exists.
            FileUtils.sendMessage(handler, 5003);

            StatusHolder.setStatus(-1004);
            // next is the parent of endPoint with any trailing slash removed. It is the fallback
            // when endPoint names a file or a missing child.
            final String next = FileUtils.getParentPath(FileUtils.removeTrailingSlash(endPoint));

            boolean canChange = false;
            canChange = this.tryChangeDirectory(endPoint);
            if (canChange != true) {
                canChange = this.tryChangeDirectory(next);
                if (canChange == true) {
                    endPoint = next;
                }
            }
            // Rebuilds the session from scratch. connect's result is not checked here, because the
            // cd that follows reveals whether the reconnect worked.
            if (canChange != true) {
                this.prepare(context);
                this.connect(context, handler, "");

                canChange = this.tryChangeDirectory(endPoint);
            }
            if ((canChange != true) && (this.tryChangeDirectory(next) == true)) {
                // 하위 경로로 잘 못 접근한 경우
                endPoint = next;
                canChange = true;
            }
            if (canChange != true) {
                // 경로가 잘 못된 경우
                canChange = this.tryChangeDirectory("/");
                if (canChange != true) {
                    return child;
                }
                endPoint = "/";
            }

            // From here on, parent is the canonical form of the directory actually entered, so the
            // listing, current dir and cache key all agree.
            parent = FileUtils.canonical(PathResolver.normalize(context, endPoint));
            if (parent.isEmpty() == true) {
                parent = "/";
            }
            if (parent.isEmpty() == true) {
                parent = "/";
            }

            StatusHolder.setStatus(-1005);

            // A failed listing returns null without updating the current dir or the cache.
            final List<LsEntry> entries = this.listEntries(context,
                    parent, suffix);
            if (entries == null) {
                return child;
            }

            // 현재 경로 업데이트
            this.setCurrentDir(parent);

            child = new ArrayList<>();
            LibraryEntry item = null;

            // Each entry is re-serialized as a LibraryEntry string. Names are decoded per profile
            // encoding, and directory paths end in "/".
            for (final LsEntry e : entries) {
                final String name = this.decodeName(context, e.getFilename().getBytes());
                // Joined onto the root dir that setCurrentDir just set, so each path starts with
                // the display name.
                String check = FileUtils.combine(this.getRootDir(), name);
                if (e.getAttrs().isDir() == true) {
                    check += "/";
                }

                item = new LibraryEntry();
                item.setValue(0, check);
                // The stamp holds the byte size, and copyItem compares a local file's length
                // against it to spot a stale copy.
                item.setStamp(e.getAttrs().getSize());
                item.setFileSize((int)e.getAttrs().getSize());
                item.setFavorite(e.getAttrs().isDir());
                // SFTP mtime is in seconds, so it is scaled to milliseconds; for example, 100
                // becomes 100000. The creation time reuses it because these attributes carry no
                // creation time.
                item.setModifiedAt(e.getAttrs().getMTime() * 1000L);
                item.setCreatedAt(e.getAttrs().getMTime() * 1000L);
                child.add(item.toString());
            }

            // 현재 경로 업데이트
            this.setCurrentDir(parent);

            // The cache key is server URL plus directory. copyItem reads it back with getList
            // under the same combination.
            this.putCache(context, FileUtils.combine(this.getServerUrl(),
                    parent), child);

            // 연결 상태 업데이트
            StatusHolder.setStatus(0);

            FileUtils.sendMessage(handler, 5001);
        } catch (final Exception e) {
            return null;
        }
        return child;
    }

    /**
     * Uploads the local file target into the remote directory given by the entry in path, keeping
     * target's file name. Returns true when the full length was written, or when the file already
     * exists remotely under the SKIP conflict mode. The finally removes a remote file that was not
     * fully written.
     */
    @Override
    public boolean fetchFile(final Context context,
                             final Handler handler, final String path, final String target,
                             final long timeout) {
        StatusHolder.setStatus(-1020);

        OutputStream os = null;
        InputStream is = null;

        boolean result = false;
        RemoteBrowser.setOnline(false);

        // A null or empty path means the root entry "/".
        final String key = (path == null || path.isEmpty() == true) ? "/" : path;
        final LibraryEntry entry = LibraryEntry.parse(key);
        if (entry == null) {
            return false;
        }

        // The relative path with "/" added is both the initial cd for connect and the directory
        // created below.
        final String parent = PathResolver.getRelativePath(context, entry.getPath()) + "/";
        final String targetFile = parent + FileUtils.getFileName(target);

        // A missing local file ends the call before any connection is made.
        final File file = new File(target);
        if (file.exists() == false) {
            // 연결 상태 업데이트
            StatusHolder.setStatus(-3);
            return result;
        }

        // 복사할 파일을 기억
        this.setCurrentPath(target);

        try {
            StatusHolder.setStatus(-1020);

            RemoteBrowser.setOnline(false);
            if (this.connect(context, handler, parent) == false) {
                return result;
            }

            // mkdir is best effort, and an existing directory makes it throw, which is ignored.
            try {
                this.sftp.mkdir(parent);
            } catch (final Exception e) {
            }

            // The expected byte count is the local file length. The loop below counts up to it in
            // lastLoadTime.
            this.setLastRequestTime(file.length());

            try {
                this.setLastLoadTime(0);
                this.setCurrentPath(target);

                FileUtils.sendMessage(handler, 5051);

                RemoteBrowser.setOnline(false);
                // In SKIP mode, an existing remote file counts as success with no upload. Because
                // result is true, the finally does not delete it.
                if (ViewerHelper.getFileOverwrite() == ConflictMode.SKIP.getCode()) {
                    try {
                        if (this.sftp.stat(targetFile) != null) {
                            // 연결 상태 업데이트
                            StatusHolder.setStatus(0);
                            result = true;
                            return result;
                        }
                    } catch (final Exception e) {
                    }
                }

                is = DocumentFiles.openInputStream(context, file.getAbsolutePath());
                // put opens the remote file for writing, and a partial write is cleaned up in the
                // finally if the upload fails.
                os = this.sftp.put(targetFile);
                if (is != null && os != null) {
                    // A 64 KiB buffer for the upload.
                    final byte[] buf = new byte[65536];

                    int len = 0;
                    long total = 0L;
                    long wait = 0L;

                    int count = 0;

                    while (true) {
                        if (RemoteBrowser.isOnline() == true) {
                            StatusHolder.setStatus(-1021);
                            return result;
                        }

                        if (RemoteBrowser.isPending(context, this) == true) {
                            // 연결 상태 업데이트
                            StatusHolder.setStatus(-1);
                            return result;
                        }

                        final long remain = this.getLastRequestTime() - this.getLastLoadTime();
                        if (remain <= 0) {
                            // 복사 중지
                            break;
                        }

                        // Full 64 KiB reads are used while more than 65536 bytes remain, and reads
                        // of up to 16 bytes after that. For a 65540-byte file, a full first read
                        // leaves 4 bytes, which one read of 16 finishes.
                        final int size = (remain > 65536L) ? buf.length : 16;
                        len = is.read(buf, 0, size);
                        if (len < 0) {
                            return result;
                        } else if (len == 0) {
                            // Reads of zero bytes are counted. After 10000 of them the loop stops,
                            // and the size check below decides the result.
                            if (++count > 10000) {
                                break;
                            }
                        } else {
                            os.write(buf, 0, len);
                        }

                        this.setLastLoadTime(this.getLastLoadTime() + len);
                        // A progress message goes out each time at least 32768 more bytes have
                        // moved since the last one.
                        if ((this.getLastLoadTime() - wait) >= 32768L) {
                            wait = this.getLastLoadTime();

                            FileUtils.sendMessage(handler, 5053);
                        }

                        total += len;
                        if (total >= this.getLastRequestTime()) {
                            // 복사 종료
                            break;
                        }
                    }

                    // Streams are closed and set to null here so the finally does not close them
                    // again.
                    is.close();
                    is = null;
                    os.close();
                    os = null;

                    // 복사 종료, 파일 크기 확인
                    if (this.getLastLoadTime() == this.getLastRequestTime()) {
                        // 연결 상태 업데이트
                        StatusHolder.setStatus(0);

                        result = true;
                    }
                }
            } finally {
                if (is != null) {
                    is.close();
                    is = null;
                }
                if (os != null) {
                    os.close();
                    os = null;
                }

                // 실패한 경우는 삭제
                if (result != true) {
                    try {
                        this.sftp.rm(targetFile);
                    } catch (final Exception e) {
                    }
                }
            }
        } catch (final IOException e) {
            // Any I/O or other failure closes the connection, so the next operation reconnects.
            // The outer finally clears the online flag in every case.
            this.prepare(context);
        } catch (final Exception e) {
            this.prepare(context);
        } finally {
            RemoteBrowser.setOnline(false);
        }
        return result;
    }

    /**
     * Connects and starts in the profile's configured path.
     */
    @Override
    public boolean notifyConnected(final Context context, final Handler handler) {
        return this.connect(context, handler, this.getLocation().getPath());
    }

    /**
     * Closes the sftp channel, then the channel, then the session, ignoring each failure, and
     * always returns true. Setting the current dir to "/" first resets rootDir for the next
     * listing.
     */
    @Override
    public boolean prepare(final Context context) {
        this.setCurrentDir("/");

        try {
            if (this.sftp != null) {
                this.sftp.exit();
            }
        } catch (final Exception e) {
        }
        this.sftp = null;

        try {
            if (this.channel != null) {
                this.channel.disconnect();
            }
        } catch (final Exception e) {
        }
        this.channel = null;

        try {
            if (this.session != null) {
                this.session.disconnect();
            }
        } catch (final Exception e) {
        }
        this.session = null;
        return true;
    }

    /**
     * Wraps the varargs in a list for deleteEntries. A null array throws inside the try and gives
     * false.
     */
    @Override
    public boolean deleteItems(Context context, Handler handler, String... paths) {
        boolean hasItems = false;
        try {
            List<String> paramList = new ArrayList<>(Arrays
                    .asList(paths));
            hasItems = this.deleteEntries(context, handler, paramList);
        } catch (final Exception e) {
        }
        return hasItems;
    }

    /**
     * Downloads serverPath to localPath and returns true when the local file ends up complete. A
     * local file whose length differs from the cached listing's stamp is deleted first. A local
     * file that is non-empty and matches nodeSize is accepted with no network access at all.
     * Otherwise the remote size and the parent listing decide whether a transfer runs.
     */
    @Override
    public boolean copyItem(final Context context, final Handler handler,
                            final String nodePath, final String serverPath,
                            final long nodeSize, final String localPath,
                            final boolean forced) {
        StatusHolder.setStatus(-1010);
        RemoteBrowser.setOnline(false);

        final String dst = localPath;
        // localPath must parse as a LibraryEntry; its path is used to find the cached listing of
        // its directory.
        final LibraryEntry entry = LibraryEntry.parse(dst);
        if (entry == null) {
            return false;
        }

        final File exist = new File(dst);
        if (exist.exists() == true && exist.isFile() == true) {
            try {
                final long diff = exist.length();

                String target = entry.getPath();
                target = PathResolver.normalize(context, target);

                final List<String> files = this.loadList(context, FileUtils.getDirectory(target));
                if (files != null) {
                    int pos = this.indexOfItem(context, files, target);
                    if (pos >= 0) {
                        final LibraryEntry temp = LibraryEntry.parse(files.get(pos));
                        if (temp != null) {
                            // A local copy whose size differs from the listing is stale
                            if (diff != temp.getStamp()) {
                                exist.delete();
                            }
                        }
                    }
                }
            } catch (final Exception e) {
            }
        }

        // This short-cut needs no connection and only refreshes the file's modified time.
        final File file = new File(dst);
        if (file.exists() == true && file.isFile() == true &&
                file.length() > 0 && file.length() == nodeSize) {
            file.setLastModified(System.currentTimeMillis());
            return true;
        }

        boolean result = false;

        InputStream is = null;
        OutputStream os = null;

        try {
            int pos = -1;

            StatusHolder.setStatus(-1010);

            RemoteBrowser.setOnline(false);
            this.setCurrentPath(serverPath);

            // fixedPath is the remote path that stat and get use. fixedParent is its directory,
            // and fetchList is given it when the cache is empty.
            final String fixedPath = this.resolvePath(context, serverPath);
            final String fixedParent = FileUtils.getDirectory(FileUtils.removeTrailingSlash(fixedPath));
            // The parent listing is cached under the key fetchItems builds: "name/" for the top folder.
            final String parent = FileUtils.combine(this.getServerUrl(), fixedParent);

            StatusHolder.setStatus(-1010);
            // The remote size is preferred; when stat fails, nodeSize becomes the expected length.
            this.setLastRequestTime(this.getRemoteFileSize(context, fixedPath));
            if (this.getLastRequestTime() < 0) {
                this.setLastRequestTime(nodeSize);
            }

            try {
                // 이미 받은 파일은 다시 다운로드 하지 않는다.
                final File temp = new File(localPath);
                // A local file already at the expected length is kept when forced is set or the
                // overwrite setting equals 0.
                if (temp.exists() == true && temp.length() == this.getLastRequestTime() &&
                        (forced == true || ViewerHelper.getFileOverwrite() == 0)) {
                    StatusHolder.setStatus(0);

                    result = true;
                    return result;
                }
            } catch (final Exception e) {
            }

            // On a cache miss, fetchList lists fixedParent, which stores the result under the same
            // server URL plus path key, and the cache is read again.
            List<String> files = this.getList(context, parent);
            if (files == null) {
                this.fetchList(context, handler, fixedParent);
                files = this.getList(context, parent);
            }
            if (files == null) {
                // 목록을 가져올 수 없음
                StatusHolder.setStatus(-1005);
                return result;
            }

            // The server path must appear in the parent listing; otherwise the call fails before
            // opening any stream.
            pos = this.indexOfItem(context, files, serverPath);
            if (pos < 0) {
                StatusHolder.setStatus(-3);
                return result;
            }

            try {
                this.setLastLoadTime(0);
                // The local parent directories are created before the output stream is opened.
                FileUtils.makeDirs(FileUtils.getDirectory(localPath));

                if (ViewerHelper.getFileOverwrite() == ConflictMode.SKIP.getCode()) {
                    final File dest = new File(localPath);
                    if (dest.exists() == true && dest.length() == this.getLastRequestTime()) {
                        StatusHolder.setStatus(0);

                        result = true;
                        return result;
                    }
                }

                is = this.sftp.get(fixedPath);
                // A null stream from either side fails with status -1010 before any progress
                // message.
                if (is == null) {
                    StatusHolder.setStatus(-1010);
                    return result;
                }

                os = DocumentFiles.openOutputStream(context, localPath);
                if (os == null) {
                    StatusHolder.setStatus(-1010);
                    return result;
                }

                FileUtils.sendMessage(handler, 5041);

                // Download
                final byte[] buf = new byte[8192];

                // len, count, total and wait play the same roles as in the upload loop: the last
                // read, zero-read count, bytes moved and bytes at the last progress message.
                int len = 0;
                int count = 0;
                long total = 0L;
                long wait = 0L;

                do {
                    if (RemoteBrowser.isOnline() == true) {
                        StatusHolder.setStatus(-1011);
                        return result;
                    }

                    if (RemoteBrowser.isPending(context, this) == true) {
                        StatusHolder.setStatus(-1);
                        return result;
                    }

                    final long remain = this.getLastRequestTime() - this.getLastLoadTime();
                    if (remain <= 0) {
                        break;
                    }

                    // Full 8 KiB reads are used while more than 8192 bytes remain, and up to 16
                    // bytes after that. For a 10000-byte file: one full read leaves 1808, which
                    // 113 reads of 16 cover.
                    final int size = (remain > 8192L) ? buf.length : 16;
                    len = is.read(buf, 0, size);
                    if (len < 0) {
                        // 복사 종료
                        return result;
                    } else if (len == 0) {
                        // After 10000 reads of zero bytes the loop stops, and the size check below
                        // decides the result.
                        if (++count > 10000) {
                            break;
                        }
                    } else {
                        os.write(buf, 0, len);
                    }

                    this.setLastLoadTime(this.getLastLoadTime() + len);
                    if ((this.getLastLoadTime() - wait) >= 32768L) {
                        wait = this.getLastLoadTime();

                        // 다운로드 진행 상태를 송신
                        FileUtils.sendMessage(handler, 5043);
                    }

                    // The loop stops once the expected byte count is reached, so bytes beyond the
                    // expected size are never read.
                    total += len;
                } while (total < this.getLastRequestTime());

                // 자원 해제
                is.close();
                is = null;
                os.close();
                os = null;

                // Success requires the loaded count to equal the expected size exactly; an early
                // end of stream returns false above.
                if (this.getLastLoadTime() == this.getLastRequestTime()) {
                    result = true;

                    StatusHolder.setStatus(0);
                }
            } finally {
                if (is != null) {
                    is.close();
                    is = null;
                }
                if (os != null) {
                    os.close();
                    os = null;
                }

                // 실패한 경우는 삭제
                if (result != true) {
                    // Any failed or aborted download removes the partial local file, so the
                    // short-cuts above never accept a truncated copy.
                    final File test = new File(localPath);
                    if (test.exists()) {
                        test.delete();
                    }
                }
            }
        } catch (final IOException e) {
            this.prepare(context);
        } catch (final Exception e) {
            this.prepare(context);
        } finally {
            RemoteBrowser.setOnline(false);
        }
        return result;
    }

    /**
     * The normalized path becomes the current dir, with no call to the server.
     */
    @Override public void findRootDir(final Context context, final String path) {
        final String clean = PathResolver.normalize(context, path);
        this.setCurrentDir(clean);
    }

    /**
     * Renames on the server using the sftp channel as it stands, with no connect. If sftp is null,
     * the exception is caught and the result is false. Only the cached listing of the source's
     * parent is removed; the destination directory's cache is left as is.
     */
    @Override
    public boolean moveItem(final Context context, final Handler handler,
                            final String titleName, final String serverPath,
                            final String targetPath) {
        boolean accepted = false;
        try {
            StatusHolder.setStatus(-1);

            StatusHolder.setStatus(-1000);

            StatusHolder.setStatus(-1006);

            // current is used only to find the parent whose cached listing is dropped after the
            // rename.
            final String current = PathResolver.normalize(context, serverPath);
            final String fixedTarget = this.resolvePath(context, serverPath);
            final String fixedDest = this.resolvePath(context, targetPath);

            this.sftp.rename(fixedTarget, fixedDest);
            this.removeCache(context, FileUtils.getParentPath(current));

            StatusHolder.setStatus(0);
            accepted = true;
        } catch (final Exception e) {
        }
        return accepted;
    }

    /**
     * parent is the directory path ending in "/", as deleteEntries passes it, or a file path.
     * Subdirectories are emptied by recursion and then removed with rmdir, and files are removed
     * with rm. Each attempt raises the open count, and each removal is recorded with
     * addSelectedItem. Always returns true, whatever was actually removed.
     */
    public boolean deleteRecursive(final Context context, final Handler handler,
                                   final String parent, final LsEntry entry) {
        this.incrementOpenCount();

        if (entry.getAttrs().isDir() == true) {
            try {
                String fullPath = parent;
                final List<LsEntry> entries = this.listEntries(context,
                        fullPath, "");
                if (entries != null) {
                    for (final LsEntry e : entries) {
                        final String name = this.decodeName(context, e.getFilename().getBytes());
                        // parent already ends in "/", so plain concatenation gives the child path.
                        final String full = fullPath + name;
                        if (e.getAttrs().isDir() == true) {
                            this.deleteRecursive(context, handler, full + "/", e);
                            try {
                                this.sftp.rmdir(fullPath + name);
                            } catch (final Exception ee) {
                            }
                        }

                        // Progress path and message come before the rm, so the handler shows the
                        // item about to be removed.
                        try {
                            this.incrementOpenCount();
                            this.setCurrentPath(fullPath + name);

                            FileUtils.sendMessage(handler, 5033);

                            this.sftp.rm(full);
                            this.addSelectedItem(full);
                        } catch (final Exception ee) {
                        }
                    }
                }
            } catch (final Exception e) {
            }
        }

        try {
            if (entry.getAttrs().isDir() != true) {
                this.setCurrentPath(parent);

                FileUtils.sendMessage(handler, 5033);
            }

            // For a directory entry this rm targets the path ending in "/". That call fails and is
            // ignored, and the caller's rmdir removes the directory.
            this.sftp.rm(parent);

            this.addSelectedItem(parent);
        } catch (final Exception e) {
        }
        return true;
    }
}
