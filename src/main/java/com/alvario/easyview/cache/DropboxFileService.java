/*
 * Connects the viewer to a Dropbox account: it signs in through a DropboxManager, lists remote
 * folders as LibraryEntry strings, uploads and downloads files with progress messages sent to a
 * Handler, and moves and deletes remote items through the shared DbxClientV2 from
 * DropboxClientStore. notifyConnected starts sign-in and marks the service busy, and a later
 * requiresLogin call finishes it; the session listener then records the account and reports
 * CONNECT_OK. fetchItems caches each listing under a path built from the location's display name.
 * copyItem reads that cache back to decide whether a local copy is still current, comparing its
 * length with each entry's stamp. itemWait and listWait carry progress codes: 0 while working, 1
 * when done, -99 on failure.
 */
package com.alvario.easyview.cache;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.alvario.easyview.app.R;
import com.alvario.easyview.cache.dropbox.AccountTask;
import com.alvario.easyview.cache.dropbox.DropboxClientStore;
import com.alvario.easyview.cache.dropbox.DropboxManager;
import com.alvario.easyview.support.DocumentFiles;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.users.FullAccount;
import com.google.api.client.util.IOUtils;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;
import app.book.nav.StatusHolder;

public class DropboxFileService extends RemoteBrowser {

    /**
     * Its listener is set in the constructor, so any account read it finishes updates this
     * service's location and status.
     */
    public final DropboxManager session = new DropboxManager();
    // DropboxManager.completeLogin reads the sign-in state through getTransferState():
    // needsLogin skips the stored tokens once, and itemWait 1 (account read) reports CONNECT_OK.
    public DropboxFileService getFileSort() { return this; }

    // The preference key of the signed-in account's token.
    public String getKey() { return getLocation().getAccount(); }

    public void notifyOperation(Operation operation) { sendStatus(operation); }

    public static boolean isSupported() { return isKitKatOrNewer(); }

    public static boolean isKitKatOrNewer() {
        // API level 19 is Android 4.4 (KitKat).
        return Build.VERSION.SDK_INT >= 19;
    }

    public DropboxFileService() {
        locationType = ServerProfile.ProtocolType.DROPBOX;
        baseSuffix = "Dropbox";
        // The cache name becomes "easyview.ftp.cache.Dropbox"; itemWait stays 0 until the account
        // has been read.
        cacheName = "easyview.ftp.cache." + baseSuffix;
        getLocation().setProtocol(locationType);
        itemWait = 0;

        session.setListener(new AccountTask.AccountTaskCallback() {
            @Override
            public void onSuccess(FullAccount account) {
                String str = account.getEmail();
                // Only a non-empty string containing "@" is stored as the location's account and
                // registered as a device, and message 5009 is sent only then. itemWait 1 and
                // CONNECT_OK follow in every case.
                if (str != null && !str.isEmpty() && str.contains("@")) {
                    getLocation().setProtocol(ServerProfile.ProtocolType.DROPBOX);
                    getLocation().setAccount(str);

                    ServerProfile serverProfile = new ServerProfile();
                    serverProfile.setProtocol(ServerProfile.ProtocolType.DROPBOX);
                    serverProfile.setAccount(str);
                    ViewerHelper.addDevice(serverProfile);
                    FileUtils.sendMessage(handler, 5009);
                }
                itemWait = 1;
                sendStatus(Operation.CONNECT_OK);
            }

            @Override
            public void onError(Exception e) {
                // listWait -99 marks the sign-in as failed for code that checks it.
                listWait = -99;
                sendStatus(Operation.CONNECT_ERROR);
            }
        });
    }

    // Copies a file shared by the Dropbox app into the local cache and returns its path.
    private String copyUriToCache(Uri uri, Context context) throws IOException {
        Cursor cursor = null;
        InputStream inputStream = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // The provider's display-name column gives the file name the Dropbox app offered.
            int columnIndex = cursor.getColumnIndex("_display_name");
            cursor.moveToFirst();
            String str = cursor.getString(columnIndex);

            inputStream = context.getContentResolver().openInputStream(uri);
            String cacheDir = FileUtils.getCacheRoot(context, ServerProfile.ProtocolType.DROPBOX) + getLocation().getDisplayName();
            FileUtils.ensureDirectory(cacheDir);
            File dir = new File(cacheDir);
            // getName() keeps only the last path component. A name of ".." still yields dir/..,
            // whose canonical path is the parent of dir, so the check below rejects it.
            File file = new File(dir, new File(str).getName());
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + str);
            }
            try (OutputStream fileOutputStream = new FileOutputStream(file)) {
                IOUtils.copy(inputStream, fileOutputStream);
            } catch (IOException e) {
                // A partly written file is removed before the error is rethrown, so no truncated
                // copy stays in the cache.
                file.delete();
                throw e;
            }
            return file.getAbsolutePath();
        } finally {
            // Errors while closing are swallowed so they cannot replace the returned path or the
            // original exception.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e3) {
                }
            }
        }
    }

    public void setBasePath(String str) {
        // rootDir is the display name followed by the resolved form of str.
        rootDir = getLocation().getDisplayName() + resolvePath(null, str);
    }

    // Listed paths are relative to the location, so the base is its display name, not the listed folder.
    @Override
    public String getBasePath() { return getLocation().getDisplayName(); }

    @Override
    public List<String> fetchList(Context context, Handler handler, String str) {
        // Every known extension is passed as the filter, so files of any supported type are
        // listed.
        return fetchItems(context, handler, str, FileTypes.getAllExtensions());
    }

    @Override
    public List<String> fetchItems(Context context, Handler handler, String requestPath, String filter) {
        List<String> arrayList = new ArrayList<>();
        try {
            // waitList and waitItem run before itemWait is reset to 0, which marks this listing as
            // in progress.
            StatusHolder.setStatus(-1005);
            waitList();
            waitItem();
            itemWait = 0;
            arrayList.clear();
            ListFolderResult dbxEntryWithChildren = null;
            if (context == null || handler == null) {
                // Missing context or handler returns null, while a failed listing below returns an
                // empty list.
                return null;
            }
            FileUtils.sendMessage(handler, 5003);
            String relativePath = PathResolver.getRelativePath(context, requestPath);
            // Dropbox API v2 names the root folder with the empty string, so null and "/" both
            // become "".
            if (relativePath == null || relativePath.equals("/")) {
                relativePath = "";
            }
            // normalizedPath is the key the listing is cached and published under.
            String normalizedPath = PathResolver.normalizePath(context, FileUtils.joinPath(getBasePath(), relativePath));
            ViewerHelper.transferStateHolder().setListPath(context, normalizedPath);
            try {
                // Any listing error leaves the result null, which leads to the failure branch
                // after the try.
                dbxEntryWithChildren = DropboxClientStore.getClient().files().listFolder(relativePath);
            } catch (Exception ignored) {
            }
            if (dbxEntryWithChildren != null) {
                for (Metadata dbxEntry : dbxEntryWithChildren.getEntries()) {
                    String childPath = FileUtils.joinPath(relativePath, dbxEntry.getName());
                    String fullPath = FileUtils.joinPath(getBasePath(), childPath);
                    try {
                        LibraryEntry item;
                        // Only FileMetadata entries are checked against filter and given size, source and
                        // times. Every other entry is kept with favorite set to true.
                        if (dbxEntry instanceof FileMetadata) {
                            FileMetadata fileMetadata = (FileMetadata) dbxEntry;
                            // The filter is matched against the full display path; an empty filter
                            // keeps every file.
                            if (!filter.isEmpty() && !FileUtils.containsText(fullPath, filter)) {
                                continue;
                            }
                            item = new LibraryEntry();
                            item.setValue(0, fullPath);
                            item.setFavorite(false);
                            item.setTags(fileMetadata.getId());
                            // The revision is kept as the source, and deleteFileList later passes
                            // it to deleteFile.
                            item.setSource(fileMetadata.getRev());
                            item.setFileSize(fileMetadata.getSize());
                            // The stamp also holds the size; copyItem compares a local file's
                            // length against it.
                            item.setStamp(fileMetadata.getSize());
                            // Both the modified and created times take the server-modified time.
                            item.setModifiedAt(fileMetadata.getServerModified().getTime());
                            item.setCreatedAt(fileMetadata.getServerModified().getTime());
                            arrayList.add(item.toString());
                        } else {
                            item = new LibraryEntry();
                            item.setValue(0, fullPath);
                            item.setFavorite(true);
                            arrayList.add(item.toString());
                        }
                    } catch (Exception ignored) {}
                }
                // On success itemWait becomes 1, the base path moves to the listed folder, and the
                // list is cached and published in the transfer state before message 5010 is sent.
                // A copy is returned, so callers that change it leave the cached list as it was.
                itemWait = 1;
                setBasePath(normalizedPath);
                putCache(context, normalizedPath, arrayList);
                ViewerHelper.transferStateHolder().setListState(0);
                ViewerHelper.transferStateHolder().putValue("file_list_path", ViewerHelper.transferStateHolder().getListPath());
                ViewerHelper.transferStateHolder().putList("file_list", arrayList);
                FileUtils.sendMessage(handler, 5010);
                return new ArrayList<>(arrayList);
            }
        } catch (Exception ignored) {
            arrayList.clear();
        }


        // On failure itemWait becomes -99, an empty list is published under the last list path,
        // and message 5019 is sent.
        itemWait = -99;
        arrayList.clear();
        ViewerHelper.transferStateHolder().putValue("file_list_path", ViewerHelper.transferStateHolder().getListPath());
        ViewerHelper.transferStateHolder().putList("file_list", arrayList);
        FileUtils.sendMessage(handler, 5019);

        return arrayList;
    }

    @Override
    public boolean fetchFile(Context context, Handler handler, String targetDir, String localPath, long size) {
        if (targetDir == null || targetDir.isEmpty()) {
            // A missing target folder means the Dropbox root.
            targetDir = "/";
        }
        StatusHolder.setStatus(-1020);
        boolean ok = false;
        setOnline(false);
        LibraryEntry vp = LibraryEntry.parse(targetDir);
        if (vp == null) {
            return false;
        }
        String keyName = FileUtils.joinPath("/", FileUtils.joinPath(PathResolver.getRelativePath(context, vp.getPath()), FileUtils.getLeafName(localPath)));
        File file = new File(localPath);
        if (!file.exists()) {
            // A local file that does not exist ends with status -3 before any network call.
            StatusHolder.setStatus(-3);
            return false;
        }
        setCurrentPath(localPath);
        try {
            try {
                StatusHolder.setStatus(-1020);
                setOnline(false);
                DbxClientV2 dropboxClient = DropboxClientStore.getClient();
                InputStream inputStream = DocumentFiles.openInputStream(context, localPath);
                if (inputStream == null) {
                    return false;
                }
                UploadUploader uploader = null;
                OutputStream outputStream = null;
                // If upload() or getOutputStream() throws or yields nothing, the finally block
                // closes the input and the uploader; an exception then reaches the outer catch.
                try {
                    uploader = dropboxClient.files().upload(keyName);
                    outputStream = uploader.getOutputStream();
                } finally {
                    if (outputStream == null) {
                        inputStream.close();
                        if (uploader != null) {
                            uploader.close();
                        }
                    }
                }
                if (outputStream == null) {
                    return false;
                }
                boolean sent = false;
                // lastRequestTime holds the total bytes to send and lastLoadTime the bytes sent so
                // far; the loop and the progress messages use both.
                setLastRequestTime(file.length());
                try {
                    setLastLoadTime(0);
                    setCurrentPath(localPath);
                    FileUtils.sendMessage(handler, 5051);
                    setOnline(false);

                    byte[] buf = new byte[65536];
                    long report = 0;
                    long uploaded = 0;
                    int emptyReads = 0;
                    do {
                        // When isOnline() reports true the upload stops with status -1021; a
                        // pending state reported by isPending stops it with status -1.
                        if (isOnline()) {
                            StatusHolder.setStatus(-1021);
                            return false;
                        }
                        if (isPending(context, this)) {
                            StatusHolder.setStatus(-1);
                            return false;
                        }
                        long remaining = getLastRequestTime() - getLastLoadTime();
                        if (remaining <= 0) {
                            break;
                        }
                        // Example for a 100,000-byte file: the first read asks for 65,536 bytes.
                        // After that 34,464 bytes remain, which is at most 65,536, so each later
                        // read asks for 16 bytes.
                        long chunk = 65536;
                        if (remaining <= 65536) {
                            chunk = 16;
                        }
                        int len = inputStream.read(buf, 0, (int) chunk);
                        if (len < 0) {
                            break;
                        }
                        // Zero-length reads write nothing and are counted; after 10,000 of them
                        // the loop ends early.
                        if (len == 0) {
                            if (++emptyReads > 10000) {
                                break;
                            }
                        } else {
                            outputStream.write(buf, 0, len);
                        }
                        setLastLoadTime(getLastLoadTime() + (long) len);
                        // Message 5053 is sent each time at least 32,768 more bytes have been
                        // counted since the last report.
                        if (getLastLoadTime() - report >= 32768) {
                            report = getLastLoadTime();
                            FileUtils.sendMessage(handler, 5053);
                        }
                        uploaded += len;
                    } while (uploaded < getLastRequestTime());
                    inputStream.close();
                    inputStream = null;
                    outputStream.close();
                    outputStream = null;
                    // The upload is committed only when exactly the expected byte count was read;
                    // otherwise ok stays false.
                    if (getLastLoadTime() == getLastRequestTime()) {
                        // sent is set before finish(), so if finish() throws, the cleanup below
                        // does not delete a file that may already be committed.
                        sent = true;
                        uploader.finish();
                        ok = true;
                        StatusHolder.setStatus(0);
                    }
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    // The uploader is closed on every path that reached this block.
                    uploader.close();
                    // An incomplete upload is removed from the server.
                    if (!ok && !sent) {
                        try {
                            dropboxClient.files().deleteV2(keyName);
                        } catch (Exception ignored) {}
                    }
                }
                return ok;
            } finally {
                setOnline(false);
            }
        } catch (Exception e) {
            // On any exception prepare is called and ok is returned, which is true only if the
            // commit succeeded before the error.
            prepare(context);
            return ok;
        }
    }

    @Override
    public boolean isSupported(Context context) {
        try {
            DropboxClientStore.getClient();
        } catch (Exception ignored) {}
        return true;
    }

    @Override
    public boolean requiresLogin(Context context) {
        boolean result = false;
        if (!isBusy()) {
            return false;
        }
        try {
            clearBusy();
            session.completeLogin(context, true);
        } catch (Exception ignored) {}
        return result;
    }

    @Override
    public boolean notifyConnected(Context context, Handler handler) {
        String str = null;
        try {
            StatusHolder.setStatus(-1005);
            waitList();
            listWait = 0;
            itemWait = 0;

            if (context == null) {
                return false;
            }
            markBusy();

            try {
                str = session.getUserId(context);
                if (str != null) {
                    str.equals(getLocation().getAccount());
                }
                DropboxClientStore.reset();
                session.clearCredentials(context);
            } catch (Exception ignored) {}
            // If needsLogin is off and completeLogin(context, false) succeeds, CONNECT_OK is sent
            // at once. Otherwise the Dropbox sign-in is started with the app key from resources,
            // and its result arrives later through requiresLogin and the session listener. True is
            // returned in both cases.
            if (!needsLogin && session.completeLogin(context, false)) {
                sendStatus(Operation.CONNECT_OK);
            } else {
                DropboxManager.startAuth(context, FileUtils.getString(context, R.string.dropbox_app_key), null);
            }
            return true;
        } catch (Exception ignored) {
            listWait = -99;
            sendStatus(Operation.CONNECT_ERROR);
            return false;
        }
    }

    @Override
    public boolean deleteItems(Context context, Handler handler, String... strArr) {
        try {
            // The varargs are copied into a list so deleteFileList can iterate over them.
            return deleteFileList(context, handler, new ArrayList<>(Arrays.asList(strArr)));
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public boolean copyItem(Context context, Handler handler, String arg1, String arg2, long remoteSize, String arg4, boolean localExist) {
        StatusHolder.setStatus(-1010);
        setOnline(false);
        cancelled = false;
        extra = "";

        LibraryEntry serverFile = LibraryEntry.parse(arg4);
        if (serverFile == null) {
            return false;
        }
        File localFile = new File(arg4);
        // A cached copy whose size no longer matches the listing is dropped.
        if (localFile.exists() && (localFile.isFile())){
            try {
                long localSize = localFile.length();
                // Example: a local copy of 1,000 bytes whose cached entry has a stamp of 1,200 is
                // deleted and fetched again. With no cached listing or no matching entry, the file
                // is kept.
                String remotePath = PathResolver.normalizePath(context, serverFile.getPath() );
                List<String> cachePastList = loadList(context, FileUtils.parentPath(remotePath));
                if (cachePastList != null) {
                    int cacheIndex = indexOfItem(context, cachePastList, remotePath);
                    if (cacheIndex >= 0) {
                        LibraryEntry cacheSeverFile = LibraryEntry.parse(cachePastList.get(cacheIndex));
                            if (cacheSeverFile != null && localSize != cacheSeverFile.getStamp()){
                                localFile.delete();
                            }
                    }
                }
            } catch (Exception ignored) {}
        }

        localFile = new File(arg4);
        // A download happens when arg4 is missing, is not a file, is empty, or differs in length
        // from remoteSize. With remoteSize 0, any non-empty local file differs and is fetched
        // again.
        if (!(localFile.exists() && localFile.isFile()) || localFile.length() <= 0 || localFile.length() != remoteSize){
            StatusHolder.setStatus(-1010);

            // A URI from the Dropbox app is copied into the cache instead of downloaded; cancelled
            // becomes true and extra holds the cached path.
            if ( arg2.startsWith("content://com.dropbox")) {
                cancelled = true;
                try {
                    extra = copyUriToCache(Uri.parse(arg2), context);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            } else {
                try {
                    DbxClientV2 dropboxClient = DropboxClientStore.getClient();
                    OutputStream outputStream = null;
                    InputStream inputStream = null;
                    boolean downloadOk = true;
                    long report = 0;
                    try {
                        if (LibraryEntry.parse(arg1) == null) {
                            return false;
                        }
                        String remotePath = FileUtils.joinPath("/", resolvePath(context, arg2));
                        setCurrentPath(arg2);
                        // A remoteSize of zero or less is stored as 1 so the expected total is
                        // never zero.
                        setLastRequestTime(remoteSize > 0 ? remoteSize : 1);
                        setLastLoadTime(0);
                        FileUtils.sendMessage(handler, 5041);
                        inputStream = dropboxClient.files().download(remotePath).getInputStream();
                        if (inputStream == null) {
                            downloadOk = false;
                            return false;
                        }
                        outputStream = DocumentFiles.openOutputStream2(context, arg4);
                        if (outputStream == null) {
                            downloadOk = false;
                            return false;
                        }

                        byte[] buf = new byte[65536];
                        int emptyReads = 0;
                        while (true) {
                            // The same stop checks as the upload apply here, with status -1011 for
                            // isOnline() and -1 for a pending state.
                            if (isOnline()) {
                                StatusHolder.setStatus(-1011);
                                downloadOk = false;
                                return false;
                            }
                            if (isPending(context, this)) {
                                StatusHolder.setStatus(-1);
                                downloadOk = false;
                                return false;
                            }

                            int len = inputStream.read(buf);
                            if (len < 0) {
                                break;
                            }
                            // Zero-length reads are skipped, and after 10,000 of them the download
                            // is treated as ended.
                            if (len == 0) {
                                if (++emptyReads > 10000) {
                                    break;
                                }
                                continue;
                            }
                            outputStream.write(buf, 0, len);
                            setLastLoadTime(getLastLoadTime() + (long) len);
                            if (getLastLoadTime() - report >= 32768) {
                                report = getLastLoadTime();
                                FileUtils.sendMessage(handler, 5043);
                            }
                        }
                        inputStream.close();
                        inputStream = null;
                        outputStream.close();
                        outputStream = null;
                    } catch (Exception ignored) {
                        downloadOk = false;
                    } finally {
                        setOnline(false);
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception ignored) {}
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (Exception ignored) {}
                        }
                        // After any failure the file at arg4 is deleted so no partial copy stays
                        // behind.
                        if (!downloadOk) {
                            try {
                                File brokenFile = new File(arg4);
                                if (brokenFile.exists()) {
                                    brokenFile.delete();
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                    return downloadOk;
                } catch (Exception ignored) {
                    return false;
                }
            }

        }
        // An existing copy that passed the checks is only touched, so its last-modified time shows
        // when it was last used.
        localFile.setLastModified(System.currentTimeMillis());
        return true;
    }

    @Override
    public void findRootDir(Context context, String arg2) {
        String rootDir = PathResolver.normalizePath(context, arg2);
        setBasePath(rootDir);
    }

    @Override
    public boolean moveItem(Context context, Handler handler, String arg1, String arg2, String arg3) {
        try {
            StatusHolder.setStatus(-1006);
            String relFrom = PathResolver.getRelativePath(context, arg2);
            String relTo = PathResolver.getRelativePath(context, arg3);
            if (DropboxClientStore.getClient().files().moveV2(relFrom, relTo) != null) {
                StatusHolder.setStatus(0);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Deletes one remote path and records it with addSelectedItem when Dropbox returns a result.
     * Returns false on any error.
     */
    public boolean deleteFile(Context context, Handler handler, String filePath, String serverRevision) {
        boolean result = false;

        try {
            incrementOpenCount();
            setCurrentPath(filePath);
            FileUtils.sendMessage(handler, 5033);

            DbxClientV2 dropboxClient = DropboxClientStore.getClient();

            // With a revision, deleteV2 removes the file only if its latest revision matches, so a
            // file changed since the listing is left in place.
            if ((serverRevision != null && !serverRevision.isEmpty()
                    ? dropboxClient.files().deleteV2(filePath, serverRevision)
                    : dropboxClient.files().deleteV2(filePath)) != null) {
                addSelectedItem(filePath);
                result = true;
            }
        } catch (Exception ignored) {}

        return result;
    }

    /**
     * Deletes every parsable LibraryEntry string in fileList, passing each one's relative path and
     * stored revision. resetCounts runs first, and the call succeeds with status 0 only if
     * getItemCount() is above zero afterwards. A null or empty list returns false.
     */
    public boolean deleteFileList(Context context, Handler handler, List<String> fileList) {
        List<String> sourceList = fileList;
        try {
            setOnline(false);
            resetCounts();
            StatusHolder.setStatus(-1030);
            if (sourceList != null && sourceList.size() != 0) {
                StatusHolder.setStatus(-1000);
                FileUtils.sendMessage(handler, 5031);

                StatusHolder.setStatus(-1030);
                 // A failure on one item is ignored so the remaining items are still tried.
                 for (String srcPath : sourceList) {
                     LibraryEntry filePath = LibraryEntry.parse(srcPath);
                     if (filePath == null) {
                         continue;
                     }
                     filePath.isFavorite();
                     String relativePath = PathResolver.getRelativePath(context, filePath.getPath());
                     try {
                         deleteFile(context, handler, relativePath, filePath.getSource());
                     } catch (Exception ignored) {}
                }

                if (getItemCount() > 0) {
                    StatusHolder.setStatus(0);
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    @Override
    public boolean prepare(Context arg1) {
        return true;
    }
}
