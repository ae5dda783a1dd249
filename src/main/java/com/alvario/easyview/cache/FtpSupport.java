package com.alvario.easyview.cache;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.alvario.easyview.support.ConflictMode;
import com.alvario.easyview.support.DocumentFiles;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import app.book.nav.FileTypes;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;
import app.book.nav.StatusHolder;
import app.book.nav.FileUtils;
import q.b.a.encoding.BytesCodec;

/**
 * FtpSupport handles file operations over an FTP server.
 */
public class FtpSupport extends RemoteBrowser {
    /**
     * The single FTP connection used by every operation here. Connect opens and logs it in,
     * prepare logs out and disconnects it, and all listing, transfer, rename and delete calls run
     * on whatever session it holds at that moment.
     */
    private final FTPClient client;
    // The location key of the last login; setLocation gives locationKey the new location's key.
    private String loginKey = "";

    /**
     * Fills the protocol fields inherited from RemoteBrowser: the location type, the suffix, and a
     * cache name built from that suffix, giving "easyview.ftp.cache.FTP". It also tags the
     * location with the FTP protocol so that the profile matches this browser.
     */
    public FtpSupport() {
        super();
        client = new FTPClient();
        locationType = ServerProfile.ProtocolType.FTP;
        baseSuffix = "FTP";
        cacheName = "easyview.ftp.cache." + baseSuffix;
        getLocation().setProtocol(locationType);
    }

    /**
     * Status -1004 is set while the change is pending. Only a successful change resets the status
     * to 0 and rebuilds rootDir through setWorkingPath. A refused change or an exception returns
     * false and leaves both the status and rootDir untouched, which lets fetchItems try its
     * fallbacks one after another.
     */
    private boolean changeDirectory(String directory) {
        try {
            StatusHolder.setStatus(-1004);
            boolean flag = client.changeWorkingDirectory(directory);
            if( flag ) {
                StatusHolder.setStatus(0);
                setWorkingPath(directory);
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }
    /**
     * Support depends only on the platform level: API 14 and above, as tested by isIcsOrNewer.
     */
    public static boolean isSupported() { return isIcsOrNewer(); }

    public static boolean isIcsOrNewer() {
        return Build.VERSION.SDK_INT >= 14;
    }

    /**
     * Lists the single path and takes the size only when exactly one regular file comes back. A
     * directory, a missing path, several matches or any exception all yield -1, which copyItem
     * replaces with the caller's length.
     */
    private long getFileSize(Context context, String path) {
        try {
            StatusHolder.setStatus(-1);
            StatusHolder.setStatus(-1);
            FTPFile[] list = client.listFiles(path);
            if (list != null && list.length == 1 && list[0].isFile()) {
                StatusHolder.setStatus(0);
                return list[0].getSize();
            }
        } catch (Exception ex) {
            return -1;
        }
        return -1;
    }

    /**
     * Connects and logs in to the server, reusing an open session when possible.
     * @return true if connected
     */
    public boolean connect(Context context, Handler handler, String currentPath) {
        // An empty location key means no server is set, so the call fails before any network
        // activity.
        String key = getLocationKey();
        if( key.isEmpty() ) {
            sendStatus(Operation.CONNECT_ERROR);
            return false;
        }
        try {
            StatusHolder.setStatus(-1000);
            // Host, port and credentials all come from the current location profile. A blank host
            // or a port of zero or below skips to CONNECT_ERROR further down.
            String text1 = getLocation().getUrl();
            int port = getLocation().getPort();
            String userName = getLocation().getAccount();
            String password = getLocation().getCloudName();
            boolean isPassive = getLocation().isActive();	// use passive mode
            boolean isNoLogin = getLocation().isSecure();	// use anonymous login
            if( !text1.isEmpty() && port > 0) {
                // Anonymous login replaces whatever account and password the profile holds, so the
                // empty checks below can fail only for non-anonymous profiles.
                if( isNoLogin ) {
                    userName = "anonymous";
                    password = "anonymous@viewer.example";
                }
                // Each missing credential leaves its own status, -1002 for the account and -1003
                // for the password, so the caller can tell them apart after CONNECT_ERROR.
                if( userName.isEmpty() ) {
                    StatusHolder.setStatus(-1002);
                    sendStatus(Operation.CONNECT_ERROR);
                    return false;
                }
                if( password.isEmpty() ) {
                    StatusHolder.setStatus(-1003);
                    sendStatus(Operation.CONNECT_ERROR);
                    return false;
                }
                // The key is rebuilt from the profile. If the profile is marked changed, or its
                // key differs from the stored one, the old session is torn down so it is not
                // reused for a different server.
                key = makeKey(this.getLocation());
                if( this.changed || getLocationKey().isEmpty() || !key.equals(getLocationKey())) {
                    prepare(context);
                }
                this.changed = false;
                StatusHolder.setStatus(-1000);
                // An existing session is reused only when isSessionOpen finds a matching login key
                // and a connected socket. Otherwise prepare closes any stale connection before a
                // fresh connect.
                if (isSessionOpen()) {
                    StatusHolder.setStatus(0);
                    sendStatus(Operation.CONNECT_OK);

                    return true;
                } else {
                    prepare(context);
                }
                StatusHolder.setStatus(-1000);
                // The control encoding is set before connect so that commands and replies use the
                // profile's encoding from the first exchange.
                client.setControlEncoding(getLocation().getEncodingName());
                client.setConnectTimeout(3000);	// 3 seconds
                client.connect(text1, port);
                // A positive completion reply to the greeting is required before login. Any other
                // reply ends in CONNECT_ERROR, and finally disconnects because the status is still
                // nonzero.
                if (FTPReply.isPositiveCompletion(client.getReplyCode())) {
                    StatusHolder.setStatus(-1001);
                    // A rejected login closes the session at once, and the status stays at -1001
                    // so the failure reads as a login error.
                    if(!client.login(userName, password)) {
                        prepare(context);
                        sendStatus(Operation.CONNECT_ERROR);
                        return false;
                    }
                    if(isPassive) {
                        client.enterLocalPassiveMode();
                    }
                    // Both keys are set together only after a successful login, so isSessionOpen
                    // reports an open session only for a connection that really logged in.
                    locationKey = loginKey = key;
                    // A failed change to currentPath does not fail the connect; the session simply
                    // stays in the server's default directory.
                    if( currentPath != null && !currentPath.isEmpty() ) {
                        try {
                            changeDirectory(currentPath);
                        } catch (Exception ex) {
                            // do nothing
                        }
                    }
                    StatusHolder.setStatus(0);
                    sendStatus(Operation.CONNECT_OK);
                    return true;
                }
                sendStatus(Operation.CONNECT_ERROR);
                return false;
            }
            sendStatus(Operation.CONNECT_ERROR);
            return false;
        } catch (Exception ex) {
        } finally {
            // Any exit that leaves a nonzero status, including a caught exception, disconnects
            // here so a half-open connection is not reused. Successful returns have already set
            // status 0, so their session stays open.
            if( StatusHolder.getStatus() != 0 ) {
                try {
                    prepare(context);
                } catch(Exception ex) {
                    // do nothing!
                }
            }
        }
        // Reached only after an exception, once finally has cleaned up.
        sendStatus(Operation.CONNECT_ERROR);
        return false;
    }

    /**
     * Deletes the given entries on the server, including directory contents.
     * @return true if at least one item was deleted
     */
    public boolean deleteFileList(Context context, Handler handler, List<String> filelist) {
        String parentPath = null;
        String remotePath = null;
        try {
            // isOnline is polled by the transfer loops, and a true value aborts them. It is
            // cleared here too, and resetCounts makes the final getItemCount test count only the
            // deletions made by this call.
            setOnline(false);
            resetCounts();
            StatusHolder.setStatus(-1030);
            // A null or empty list returns false with status -1030.
            if( filelist == null || filelist.size() == 0 ) {
                return false;
            }
            StatusHolder.setStatus(-1000);
            FileUtils.sendProgress(handler, 5031);
            StatusHolder.setStatus(-1030);
            for( String selPath : filelist ) {
                // Entries that fail to parse are skipped silently.
                LibraryEntry entry = LibraryEntry.parse(selPath);
                if( entry == null ) {
                    continue;
                }
                // The favorite flag marks a directory, matching fetchItems, which sets it for
                // every entry that is not a file.
                boolean isDirectory = entry.isFavorite();
                remotePath = PathResolver.getRelativePath(context, entry.getPath());

                // A directory's direct children go first. Subdirectories are emptied recursively
                // through deleteFile and then removed, and plain files are deleted one by one,
                // each success adding to the count.
                if( isDirectory ) {
                    parentPath = PathResolver.getRelativePath(context, entry.getPath());
                    FTPFile[] list = client.listFiles(remotePath);
                    if( list != null ) {
                        for (FTPFile ftpfile : list) {
                            String name = ftpfile.getName();
                            String pathname = FileUtils.joinPath(parentPath, name);
                            if( ftpfile.isDirectory() ) {
                                deleteFile(context, handler, pathname + "/", ftpfile);
                                try {
                                    client.removeDirectory(pathname);
                                } catch (Exception ex) {
                                    // do nothing!
                                }
                                continue;
                            }
                            try {
                                setCurrentPath(pathname);
                                FileUtils.sendProgress(handler, 5033);
                            } catch (Exception ex) {
                                // do nothing!
                            }
                            try {
                                if (client.deleteFile(pathname)) {
                                    addSelectedItem(pathname);
                                }
                            } catch (Exception ex) {
                                // do nothing!
                            }
                        }
                    }
                }
                // The entry itself is removed after its contents. Errors are swallowed so that one
                // failing entry does not stop the rest of the list.
                try {
                    setCurrentPath(remotePath);
                    FileUtils.sendProgress(handler, 5033);
                    // Only a successful delete adds to the count. When DELE fails, the path is
                    // tried as a directory.
                    if (client.deleteFile(remotePath) || client.removeDirectory(remotePath)) {
                        addSelectedItem(remotePath);
                    }
                } catch (Exception ex) {
                    // do nothing!
                }
            }
            // The result is true only when at least one delete succeeded.
            if( getItemCount() > 0 ) {
                StatusHolder.setStatus(0);
                return true;
            }
            return false;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Turns the name the client returned back into bytes and reads them according to the profile's
     * encoding. For EUC-KR the bytes pass through BytesCodec.decodeBytes; for UTF-16, UTF-16BE and
     * ISO-8859-1 the default-charset bytes are read in that charset. UTF-8 and any other setting
     * return the name unchanged, and any exception keeps the original name.
     */
    public String decodeName(Context context, String name) {
        final int nAPI = Build.VERSION.SDK_INT;
        byte[] data = null;
        try {
            if( getLocation().getEncoding() == ServerProfile.EncodingType.EUC_KR ) {
                data = name.getBytes("euc-kr");
            } else {
                data = name.getBytes();
            }
            if( getLocation().getEncoding() == ServerProfile.EncodingType.EUC_KR ) {
                byte[] bytes = BytesCodec.decodeBytes(context, data, -1);
                name = new String( bytes );
            } else if ( getLocation().getEncoding() == ServerProfile.EncodingType.UNICODE ) {
                // API 19 and above use the StandardCharsets constants; older levels look the
                // charset up by name, and the same split repeats in each branch below.
                if( nAPI >= 19 ) {
                    name = new String(data, StandardCharsets.UTF_16);
                } else {
                    name = new String(data, Charset.forName("UTF_16"));
                }
            } else if ( getLocation().getEncoding() == ServerProfile.EncodingType.UNICODE_BE ) {
                if( nAPI >= 19 ) {
                    name = new String(data, StandardCharsets.UTF_16BE);
                } else {
                    name = new String(data, Charset.forName("UTF_16BE"));
                }
            } else if ( getLocation().getEncoding() == ServerProfile.EncodingType.ISO_8859_1 ) {
                if( nAPI >= 19 ) {
                    name = new String(data, StandardCharsets.ISO_8859_1);
                } else {
                    name = new String(data, Charset.forName("ISO_8859_1"));
                }
            } else if ( getLocation().getEncoding() == ServerProfile.EncodingType.UTF8 ) {
            }
        } catch (Exception ex) {
            // do nothing!
        }
        return name;
    }

    /**
     * isSessionOpen
     * @return true if session is open
     */
    public boolean isSessionOpen() {
        // A session counts as open only when a location is set, a login has succeeded, and the
        // current location key still equals that login's key; only then is the socket state asked.
        // Switching location without reconnecting therefore reports a closed session.
        try {
            if( getLocationKey().isEmpty() ) {
                return false;
            }
            if( !loginKey.isEmpty() && getLocationKey().equals(loginKey) ) {
                return client.isConnected();
            }
        } catch(Exception ex) {
            // do nothing!
        }
        return false;
    }
    /**
     * getRootDir
     * @return root path of the current location
     */
    @Override
    public String getRootDir() {
        // rootDir is filled lazily from the current path and the location's path only while it is
        // empty. setWorkingPath normally sets it first, so this fallback matters only before any
        // listing.
        if( rootDir == null || rootDir.isEmpty() ) {
            rootDir = FileUtils.joinPath(getCurrentPath(), getLocation().getPath());
        }
        return rootDir;
    }

    @Override
    public String getRootDirFor(boolean isFile) {
        // Returns whatever rootDir holds, without the lazy fallback of getRootDir; isFile has no
        // effect.
        return rootDir;
    }

    /**
     * Sets the root directory from the given working directory
     * @param text	current directory
     */
    public void setWorkingPath(String text) {
        // Every cached listing is stored under this value (see fetchItems), and each entry path in
        // a listing is joined onto it. Any change here therefore changes the cache keys that
        // copyItem looks up.
        rootDir = FileUtils.joinPath(getLocation().getDisplayName(), resolvePath(null, text));
    }
    @Override
    public List<String> fetchList(Context context, Handler handler, String currentPath) {
        // Uses every extension FileTypes knows as the filter, so directories and all files of
        // known types are kept.
        return fetchItems(context, handler, currentPath, FileTypes.getAllExtensions());
    }
    /**
     * Lists the given directory on the server.
     * @return list of path
     */
    @Override
    public List<String> fetchItems(Context context, Handler handler, String currentPath, String fileTypes) {
        try {
            StatusHolder.setStatus(-1005);
            // The requested path is normalized and made relative to the location; null or empty
            // maps to the server root "/".
            String directory = PathResolver.getRelativePath(context, PathResolver.normalizePath(context,	currentPath));
            if( directory == null ) {
                directory = "";
            }
            if( directory.isEmpty() ) {// root as "/"
                directory = "/";
            }
            StatusHolder.setStatus(-1000);
            // Connects only when no session is open. A failed connect returns null with whatever
            // status connect left.
            if( !isSessionOpen() && !connect(context, handler, "") ) {
                return null;
            }
            FileUtils.sendProgress(handler, 5003);
            StatusHolder.setStatus(-1004);
            // The parent is computed up front as the first fallback target.
            String parentPath = FileUtils.alternatePath(FileUtils.parentPath(directory));
            // The working directory is tried in this order: the requested directory, its parent,
            // then both again after a full reconnect, and finally "/". When only the root works,
            // the listing is of "/" instead of the request; when even that fails, the result is
            // null.
            boolean success = changeDirectory(directory);
            if( !success ) {
                success = changeDirectory(parentPath);
            }
            // Failing both the directory and its parent may mean a stale connection, so the
            // session is dropped and reopened once before retrying.
            if( !success ) {
                prepare(context);
                if( !connect(context, handler, "") ) {
                    return null;
                }
                success = changeDirectory(directory);
            }
            if( !success ) {
                success = changeDirectory(parentPath);
            }
            if( !success ) {
                success = changeDirectory("/");
                if( !success ) {
                    return null;
                }
                directory = "/";
            }

            StatusHolder.setStatus(-1005);
            // Turns on the client's UTF-8 detection before listing; the names returned are then
            // passed through decodeName.
            client.setAutodetectUTF8(true);
            FTPFile[] list = client.listFiles(directory);
            if( list == null ) {
                return null;
            }
            // Set before the loop so that getRootDir below already reflects this directory for
            // every entry path.
            setWorkingPath(directory);
            List<String> files = new ArrayList<String>();

            for (FTPFile ftpfile : list) {
                // The self and parent entries that some servers return are dropped.
                if( ftpfile.getName().equals(".") || ftpfile.getName().equals("..") ) {
                    continue;
                }
                String name = decodeName(context, ftpfile.getName());
                String path = FileUtils.joinPath(getRootDir(), name);
                // Files that do not match a non-empty filter are skipped, and an empty fileTypes
                // keeps every file. Directories are never filtered and get a trailing slash, which
                // marks them as folders in the cached paths.
                if( ftpfile.isFile() ) {
                    // apply filter if defined and match
                    if(!fileTypes.isEmpty() && !FileUtils.matchesFilter(path, fileTypes)) {
                        continue;
                    }
                } else {
                    // add a slash for directory paths
                    path += "/";
                }
                // Each entry is stored as a LibraryEntry string. The size is narrowed to int and
                // also stored as the stamp, which copyItem compares with a local file's length.
                // Favorite marks a directory, and both times come from the server timestamp.
                LibraryEntry entry = new LibraryEntry();
                entry.setValue(0, path);
                entry.setFileSize((int)ftpfile.getSize());
                entry.setStamp((int) ftpfile.getSize());
                entry.setFavorite(!ftpfile.isFile());
                entry.setModifiedAt(ftpfile.getTimestamp().getTimeInMillis());
                entry.setCreatedAt(ftpfile.getTimestamp().getTimeInMillis());
                files.add(entry.toString());
            }
            setWorkingPath(directory);
            // The listing is cached under rootDir; this is how copyItem later finds a file's entry
            // through findCachedList.
            putCache(context, getRootDir(), files);
            StatusHolder.setStatus(0);
            FileUtils.sendProgress(handler, 5001);
            return files;
        } catch(Exception ex) {
            // do nothing
        }
        return null;
    }

    @Override
    public boolean fetchFile(Context context, Handler handler, String sourceUri, String targetPath, long length) {
        // Uploads the local file at targetPath into the remote folder named by sourceUri. Status
        // -1020 marks the upload and stays set on any early failure.
        StatusHolder.setStatus(-1020);
        setOnline(false);

        // A null or empty source means the server root.
        String source = "/";
        if( sourceUri != null && !sourceUri.isEmpty() ) {
            source = sourceUri;
        }
        LibraryEntry sourceEntry = LibraryEntry.parse(source);
        if( sourceEntry == null ) {
            return false;
        }
        // The remote directory is the source entry's folder, and the uploaded name comes from the
        // local target path.
        String remote = PathResolver.getRelativePath(context, sourceEntry.getPath());
        // remote2 is the full remote file path: the folder plus the local file's name as produced
        // by nameWithSeparator.
        String remote2 = remote + FileUtils.nameWithSeparator(targetPath);
        File file = new File(targetPath);
        // A missing local file returns false with status -3 before any connection is made.
        if (!file.exists()) {
            StatusHolder.setStatus(-3);
            return false;
        }
        setCurrentPath(targetPath);
        try {
            StatusHolder.setStatus(-1020);
            setOnline(false);
            // connect also changes into the remote folder. makeDirectory is then attempted anyway,
            // and its failure, for example when the folder exists, is ignored.
            if( !connect(context, handler, remote) ) {
                setOnline(false);
                return false;
            }
            try {
                client.makeDirectory(remote);
            } catch (Exception ex) {
                // do nothing!
            }
            // The request-time field holds the number of bytes to send and the load-time field
            // counts bytes sent. Their difference drives the copy loop.
            setLastRequestTime(file.length());
        } catch (Exception ex) {
            setOnline(false);
            prepare(context);
            return false;
        }
        InputStream in  = null;
        OutputStream out = null;
        // the uploaded remote file is kept only when the transfer completed
        boolean isCompleted = false;
        // failed makes finally disconnect. transferOpen records that a data transfer started, so
        // finally must read the final reply and may remove a partial remote file.
        boolean failed = false;
        boolean transferOpen = false;
        try {
            setLastLoadTime(0L);
            setCurrentPath(targetPath);
            client.setFileType(FTP.BINARY_FILE_TYPE);
            client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
            FileUtils.sendProgress(handler, 5051);
            setOnline(false);
            // check existence of same file name
            if( ViewerHelper.getFileOverwrite() == ConflictMode.SKIP.getCode() ) {
                InputStream inf = null;
                try {
                    inf = client.retrieveFileStream(remote2);
                } catch (Exception ex) {
                    // do nothing!
                }
                if( inf != null ) {
                    // Opening the retrieve stream started a transfer, so finally must complete the
                    // pending command; isCompleted keeps the existing remote file from being
                    // deleted.
                    transferOpen = true;
                    try {
                        inf.close();
                    } catch (Exception ex) {
                        // do nothing
                    }
                    StatusHolder.setStatus(0);
                    isCompleted = true;
                    return true;
                }
            }
            // get source stream from DocumentFiles
            in = DocumentFiles.openInputStream(context, file.getAbsolutePath());
            if( in == null ) {
                return false;
            }
            // get target stream from FTP
            out = client.storeFileStream(remote2);
            if( out == null ) {
                return false;
            }
            transferOpen = true;
            byte[] buffer = new byte[65536];
            int len = 0;
            long lastNotified = 0;
            long totalRead = 0;
            int nError = 0;
            // Each pass first checks the two stop conditions: isOnline ends with -1021 and
            // isPending with -1. Either return goes through finally, which removes the partial
            // remote file.
            while( true ) {
                if( RemoteBrowser.isOnline() ) {
                    StatusHolder.setStatus(-1021);
                    return false;
                }
                if( RemoteBrowser.isPending(context, this) ) {
                    StatusHolder.setStatus(-1);
                    return false;
                }
                long nRemaining = getLastRequestTime() - getLastLoadTime();
                if( nRemaining <= 0 )
                    break;
                // Reads up to 64 KiB while more than 65536 bytes remain, then 16 bytes at a time.
                // For a 70000-byte file, that is one 65536-byte read and then 4464 bytes in up to
                // 279 reads of 16.
                len = in.read(buffer, 0, (nRemaining > 65536)? 65536: 16);
                // End of stream before the expected length fails the upload.
                if( len < 0 ) {
                    return false;
                }
                // Zero-byte reads are tolerated up to 100 times. After that the loop ends, and the
                // length check below fails the upload.
                if( len == 0 ) {
                    nError++;
                    if( nError > 100 ) {
                        break;
                    }
                } else {
                    out.write(buffer, 0, len);
                }
                setLastLoadTime(getLastLoadTime()+len);
                // Progress message 5053 is sent each time at least 32 KiB more has been written
                // since the last one.
                if( (getLastLoadTime()-lastNotified) >= (32 * 1024) ) {
                    lastNotified = getLastLoadTime();
                    FileUtils.sendProgress(handler, 5053);
                }
                totalRead += len;
                // totalRead follows the same total as the load time, so the loop stops as soon as
                // the expected length has been sent.
                if( totalRead >= getLastRequestTime() )
                    break;
            }
            // The streams are closed and nulled here so finally does not close them again. Closing
            // the output ends the STOR data transfer before completePendingCommand runs.
            in.close();
            in = null;
            out.close();
            out = null;

            // A short total, such as after 100 empty reads, fails, and finally deletes the partial
            // remote file.
            if( getLastLoadTime() != getLastRequestTime() ) {
                return false;
            }
            StatusHolder.setStatus(0);
            isCompleted = true;
            return true;
        } catch(Exception ex) {
            failed = true;
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                // The server's final reply for an opened transfer must be read before the control
                // connection accepts another command, so this runs before the listFiles check.
                if (transferOpen) {
                    try {
                        client.completePendingCommand();
                    } catch (Exception ex) {
                        // do nothing!
                    }
                }
                // An unfinished upload that opened a transfer is removed from the server so no
                // truncated file remains.
                if (!isCompleted && transferOpen && client.listFiles(remote2) != null) {
                    client.deleteFile(remote2);
                }
            } catch (Exception ex) {
                failed = true;
            }
            setOnline(false);
            // Only exceptions disconnect; a plain false return keeps the session for the next
            // call.
            if( failed ) {
                prepare(context);
            }
        }
    }


    @Override
    public boolean notifyConnected(Context context, Handler handler) {
        // Connects and changes into the location's configured path.
        return connect(context, handler, getLocation().getPath());
    }
    /**
     * Logs out and disconnects the current session.
     * @return always true
     */
    @Override
    public boolean prepare(Context context) {
        // rootDir is reset to the root before teardown. Logout and disconnect are tried
        // separately, so a failed logout still closes the socket. The stored keys are kept, and
        // the session then reads as closed through the client's connection state.
        setWorkingPath("/");
        if( changed || client.isConnected() ) {
            try {
                client.logout();
            } catch (Exception ex) {
                // do nothing!
            }
            try {
                client.disconnect();
            } catch (Exception ex) {
                // do nothing!
            }
        }
        return true;
    }
    @Override
    public boolean deleteItems(Context context, Handler handler, String... sourcePaths) {
        try {
            // The varargs are copied into a list and handed to deleteFileList; any exception gives
            // false.
            List<String> list = new ArrayList<String>(Arrays.asList(sourcePaths));
            return deleteFileList(context, handler, list);
        } catch(Exception ex) {
            // do nothing!
        }
        return false;
    }

    /**
     * Downloads the remote file to the given local path, retrying up to five times.
     * @return true if the local file is complete
     */
    @Override
    public boolean copyItem(Context context, Handler handler, String remoteUri, String displayName, long length, String localUri,
                             boolean overridable)
    {
        // Status -1010 marks the download and remains set on any early failure.
        StatusHolder.setStatus(-1010);
        setOnline(false);
        LibraryEntry localEntry = LibraryEntry.parse(localUri);
        if( localEntry == null ) {
            return false;
        }
        File file = new File(localUri);
        // An existing local copy is checked against the stamp in its cached listing. When the
        // local length differs from the recorded size, the file is deleted so it is fetched again.
        // Errors here are ignored.
        if( file.exists() && file.isFile() ) {
            try {
                long localLength = file.length();
                String localPath = PathResolver.normalizePath(context, localEntry.getPath());
                List<String> nl = loadList(context, FileUtils.toDirPath(localPath));
                if( nl != null ) {
                    int index = indexOfItem(context, nl, localPath);
                    if( index >= 0 ) {
                        LibraryEntry nit = LibraryEntry.parse(nl.get(index));
                        if( nit != null && localLength != nit.getStamp() ) {
                            file.delete();
                        }
                    }
                }
            } catch (Exception ex) {
                // do nothing
            }
        }
        file = new File(localUri);
        // A non-empty local file whose length already equals the caller's length is kept: its
        // modified time is refreshed and no connection is made. For example, a length of 4096 and
        // a 4096-byte file return true at once.
        if( file.exists() && file.isFile() && file.length() > 0 && file.length() == length ) {
            file.setLastModified(System.currentTimeMillis());
            return true;
        }
        boolean success = false;
        String relativeTarget;
        String path;
        try {
            StatusHolder.setStatus(-1010);
            setOnline(false);
            setCurrentPath(displayName);
            path = resolvePath(context, displayName);
            // The parent listing is cached under the key setWorkingPath builds: "name/" for the top folder.
            relativeTarget = FileUtils.joinPath(getLocationName(), FileUtils.parentPath(path));
            FileUtils.toDirPath(FileUtils.parentPath(path));
            StatusHolder.setStatus(-1010);
            // The server's size is preferred. When it cannot be read (-1), the caller's length is
            // used instead, and this value becomes the byte target of the copy loop.
            setLastRequestTime(getFileSize(context, path));
            if( getLastRequestTime() < 0 ) {
                setLastRequestTime(length);
            }
            try {
                file = new File(localUri);
                // A local file already of that size is accepted when the caller allows overriding
                // or the overwrite setting is 0.
                if( file.exists() && file.length() == getLastRequestTime() &&
                        (overridable || ViewerHelper.getFileOverwrite() == 0) ) {
                    StatusHolder.setStatus(0);
                    setOnline(false);
                    return true;
                }
            } catch (Exception ex) {
                // do nothing!
            }
            // The file must appear in its parent's listing. The cache is consulted first; on a
            // miss the parent is listed once, which refills the cache under the same key.
            List<String> list = findCachedList(context, relativeTarget);
            if( list == null ) {
                fetchList(context, handler, relativeTarget);
                list = findCachedList(context, relativeTarget);
            }
            if( list == null ) {
                StatusHolder.setStatus(-1005);
                setOnline(false);
                return false;
            }
            int index = indexOfItem(context, list, displayName);
            // A file missing from the listing gives status -3.
            if( index < 0 ) {
                StatusHolder.setStatus(-3);
                setOnline(false);
                return false;
            }
        } catch (Exception ex) {
            setOnline(false);
            prepare(context);
            return false;
        }
        // Up to five attempts. Only an incomplete byte count leads to another attempt; success,
        // cancel, a missing output stream or an exception ends the method at once.
        for( int attempt = 0; attempt < 5; attempt++ ) {
            InputStream in = null;
            OutputStream out = null;
            boolean retry = false;
            boolean failed = false;
            boolean opened = false;
            try {
                setLastLoadTime(0L);
                // The local parent directories are created before the output stream is opened.
                FileUtils.makeDirectories(FileUtils.toDirPath(localUri));
                client.setFileType(FTP.BINARY_FILE_TYPE);
                client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                if( ViewerHelper.getFileOverwrite() == ConflictMode.SKIP.getCode() ) {
                    File localFile = new File(localUri);
                    if( localFile.exists() && localFile.length() == getLastRequestTime() ) {
                        StatusHolder.setStatus(0);
                        success = true;
                        return true;
                    }
                }
                setLastLoadTime(0L);
                in = client.retrieveFileStream(path);
                opened = in != null;
                out = DocumentFiles.openOutputStream(context, localUri);
                if( out == null ) {
                    StatusHolder.setStatus(-1010);
                    return false;
                }
                FileUtils.sendProgress(handler, 5041);
                byte[] buffer = new byte[65536];
                long lastNotified = 0;
                long totalRead = 0;
                int nError = 0;
                do {
                    if( RemoteBrowser.isOnline() ) {
                        StatusHolder.setStatus(-1011);
                        return false;
                    }
                    if( RemoteBrowser.isPending(context, this) ) {
                        StatusHolder.setStatus(-1);
                        return false;
                    }
                    long nRemaining = getLastRequestTime() - getLastLoadTime();
                    if( nRemaining <= 0 )
                        break;
                    // The read size shrinks near the end: 64 KiB while more than 65536 bytes
                    // remain, then half the remainder, but at least 1. For 100000 bytes, the reads
                    // go up to 65536, then 17232 of the 34464 left, then 8616, and so on down to
                    // single bytes.
                    long chunk;
                    if( nRemaining > 65536 ) {
                        chunk = 65536;
                    } else {
                        long half = nRemaining / 2;
                        chunk = half <= 1 ? 1 : half;
                    }
                    int len = in.read(buffer, 0, (int) chunk);
                    // End of stream leaves the loop; the count comparison below then decides
                    // between success and another attempt.
                    if( len < 0 ) {
                        break;
                    }
                    // Empty reads are allowed up to 100000 times before the loop gives up.
                    if( len == 0 ) {
                        nError++;
                        if( nError > 100000 ) {
                            break;
                        }
                    } else {
                        out.write(buffer, 0, len);
                    }
                    setLastLoadTime(getLastLoadTime()+len);
                    if( (getLastLoadTime()-lastNotified) >= (32 * 1024) ) {
                        lastNotified = getLastLoadTime();
                        FileUtils.sendProgress(handler, 5043);
                    }
                    totalRead += len;
                } while( totalRead < getLastRequestTime() );
                in.close();
                in = null;
                out.close();
                out = null;

                if( getLastLoadTime() != getLastRequestTime() ) {
                    // incomplete download: remove the partial file and try again
                    try {
                        // Waits 200 ms, deletes the partial file and reads the transfer's final
                        // reply before the next attempt. retry makes finally skip its cleanup for
                        // this pass.
                        Thread.sleep(200L);
                    } catch (Exception ex) {
                        // do nothing!
                    }
                    File localFile = new File(localUri);
                    if( localFile.exists() ) {
                        localFile.delete();
                    }
                    try {
                        client.completePendingCommand();
                    } catch (Exception ex) {
                        // do nothing!
                    }
                    retry = true;
                    continue;
                }
                StatusHolder.setStatus(0);
                success = true;
                return true;
            } catch (Exception ex) {
                failed = true;
                return false;
            } finally {
                // On every exit except a retry, the streams are closed, a partial local file is
                // deleted unless the download succeeded, and the pending reply is read if a
                // transfer was opened.
                if( !retry ) {
                    try {
                        if( in != null ) {
                            in.close();
                        }
                        if( out != null ) {
                            out.close();
                        }
                        if( !success ) {
                            File localFile = new File(localUri);
                            if( localFile.exists() ) {
                                localFile.delete();
                            }
                        }
                        if( opened ) {
                            try {
                                client.completePendingCommand();
                            } catch (Exception ex) {
                                // do nothing!
                            }
                        }
                    } catch (Exception ex) {
                        failed = true;
                    }
                    setOnline(false);
                    // Only an exception disconnects; other failures keep the session.
                    if( failed ) {
                        prepare(context);
                    }
                }
            }
        }
        // Reached after five incomplete attempts.
        setOnline(false);
        return false;
    }

    /**
     * Sets the root directory from the given path.
     * @param currentPath
     */
    @Override
    public void findRootDir(Context context, String currentPath) {
        // The path is normalized and handed to setWorkingPath, which rebuilds rootDir with the
        // location name.
        setWorkingPath(PathResolver.normalizePath(context, currentPath));
    }

    /**
     * Renames relativePath to toPath on the server.
     * @return true if renamed
     */
    @Override
    public boolean moveItem(Context context, Handler handler, String fromUri, String relativePath, String toPath) {
        try {
            StatusHolder.setStatus(-1);
            StatusHolder.setStatus(-1000);
            StatusHolder.setStatus(-1006);
            // Both paths are resolved the same way and passed to the server's rename. A refusal or
            // exception returns false with status -1006 left set.
            String from = resolvePath(context, relativePath);
            String to = resolvePath(context, toPath);
            if( client.rename(from, to) ) {
                StatusHolder.setStatus(0);
                return true;
            }
        } catch (Exception ex) {
            // do nothing!
        }
        return false;
    }

    /**
     * Deletes the given file, or a directory with all of its contents.
     * @return always true
     */
    public boolean deleteFile(Context context, Handler handler, String path, FTPFile file) {
        // For a directory, path must end with a slash, because child paths are built by appending
        // the name directly. Subdirectories recurse with a trailing slash and are removed once
        // emptied.
        resetWait();
        if( file.isDirectory() ) {
            try {
                FTPFile[] ftpfiles = client.listFiles(path);
                if( ftpfiles != null ) {
                    for (FTPFile ftpfile : ftpfiles) {
                        String name = ftpfile.getName();
                        String pathname = path + name;
                        if( ftpfile.isDirectory() ) {
                            deleteFile(context, handler, pathname + "/", ftpfile);
                            try {
                                client.removeDirectory(pathname);
                            } catch (Exception ex) {
                                // do nothing!
                            }
                        }
                        // Every child, including a subdirectory just removed, is then sent a plain
                        // delete; only successful deletes are counted through addSelectedItem.
                        try {
                            resetWait();
                            setCurrentPath(pathname);
                            FileUtils.sendProgress(handler, 5033);
                            if (client.deleteFile(pathname)) {
                                addSelectedItem(pathname);
                            }
                        } catch (Exception ex) {
                            // do nothing!
                        }
                    }
                }
            } catch (Exception ex) {
                // do nothing!
            }
        }


        try {
            // Progress is reported only for files. The final delete is tried for directories too
            // and its failure is ignored, so callers learn what was removed from the item count
            // rather than from the return value.
            if( !file.isDirectory() ) {
                setCurrentPath(path);
                FileUtils.sendProgress(handler, 5033);
            }
            if (client.deleteFile(path)) {
                addSelectedItem(path);
            }
        } catch (Exception ex) {
            // do nothing!
        }
        return true;
    }


}
