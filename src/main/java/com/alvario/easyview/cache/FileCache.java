/*
 * Carries out the browser operations (listing, copying, deleting, renaming) directly on the
 * device's local storage. Deleting walks a directory depth-first, and for each item it tries
 * several removal routes in turn: DocumentFile, MediaStore and then plain File calls. Copying
 * rebuilds a source tree under a destination folder and streams each file in 64 KiB chunks. It
 * reports progress through the handler and through the inherited lastLoadTime/lastRequestTime
 * counters. Outcomes are published as StatusHolder codes, and long loops poll
 * RemoteBrowser.isOnline and isPending between steps, stopping as soon as either is true. Listing
 * first settles rootDir with findRootDir, then fills a reusable FileSearch index and hands back a
 * sorted copy of its results.
 */
package com.alvario.easyview.cache;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.easyview.support.ConflictMode;
import com.alvario.easyview.support.DocumentFiles;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

import app.book.nav.FileSearch;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile.ProtocolType;
import app.book.nav.StatusHolder;
import app.book.nav.FileProviderUtils;

public class FileCache extends RemoteBrowser {

    /**
     * Kept for the whole life of the object; fetchItems resets it before and after each search, so
     * no results carry over between calls.
     */
    private final FileSearch index;

    public FileCache() {
        this.index = new FileSearch();
        this.locationType = ProtocolType.FILE;
        this.baseSuffix = "FILE";
        // The location is reset first and only then given the FILE protocol, so the protocol is
        // what remains set after construction.
        this.getLocation().reset();
        this.getLocation().setProtocol(this.locationType);
    }

    /**
     * Tries each removal route in order and stops at the first one that works. On any success it
     * sets status 0, drops the absolute path from the cache and returns true. Exceptions from a
     * route are swallowed so the next route still runs. The method returns false only when every
     * route has failed or the target was already missing.
     */
    private boolean deleteLocalFile(File target, Context ctx) {
        int sdkVersion = Build.VERSION.SDK_INT;
        try {
            this.clearBusy();
            // Stays -1030 unless some route succeeds, so callers that read the status after a
            // false return see this code.
            StatusHolder.setStatus(-1030);
            if (sdkVersion >= 21) {
                try {
                    // A success here ends the method; otherwise the routes below decide the
                    // return value.
                    DocumentFile df = DocumentFiles.getDocumentFile(target, false, ctx);
                    if (df != null && df.delete()) {
                        StatusHolder.setStatus(0);
                        this.removeFromCache(target.getAbsolutePath());
                        return true;
                    }
                } catch (Exception error) {
                }
            }
            if (sdkVersion >= 19) {
                DocumentFile df = DocumentFile.fromFile(target);
                if (df != null && df.delete()) {
                    StatusHolder.setStatus(0);
                    this.removeFromCache(target.getAbsolutePath());
                    return true;
                }
                // MediaStore route: the path is matched against the _data column of the external
                // files table. The app first grants itself read/write access on the FileProvider
                // URI, and on API 21+ tries to make that grant persistable.
                String absPath = target.getAbsolutePath();
                Uri fileUri = FileProviderUtils.getUri(ctx, absPath);
                if (fileUri != null) {
                    ctx.grantUriPermission(ctx.getPackageName(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if (sdkVersion >= 21) {
                        try {
                            ctx.getContentResolver().takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (Exception error) {
                        }
                    }
                    try {
                        int deleted = ctx.getContentResolver().delete(
                                MediaStore.Files.getContentUri("external"),
                                "_data=?", new String[]{absPath});
                        if (deleted > 0) {
                            StatusHolder.setStatus(0);
                            this.removeFromCache(target.getAbsolutePath());
                            return true;
                        }
                    } catch (Exception error) {
                    }
                }
            }
            if (target.exists()) {
                boolean deleted = target.delete();
                if (deleted) {
                    StatusHolder.setStatus(0);
                    this.removeFromCache(target.getAbsolutePath());
                    return true;
                } else if (target.exists()) {
                    try {
                        File canonical = target.getCanonicalFile();
                        if (canonical.delete()) {
                            StatusHolder.setStatus(0);
                            this.removeFromCache(target.getAbsolutePath());
                            return true;
                        }
                    } catch (IOException error) {
                    }
                    if (target.exists()) {
                        // Falls back to Context.deleteFile only when the target sits directly in
                        // the app's private files directory. That call takes a bare name, so the
                        // path check keeps it from removing a different file of the same name.
                        if (new File(ctx.getFilesDir(), target.getName()).getAbsolutePath().equals(target.getAbsolutePath())
                                && ctx.deleteFile(target.getName())) {
                            StatusHolder.setStatus(0);
                            this.removeFromCache(target.getAbsolutePath());
                            return true;
                        }
                    }
                }
            }
        } catch (Exception error) {
        }
        return false;
    }

    /**
     * Removes one file, or a whole directory bottom-up. Success is judged in the end by the target
     * no longer existing, so a failed delete of something already gone still returns true. A false
     * result from a recursive call does not stop the walk over the siblings.
     */
    private boolean deleteRecursive(Context ctx, Handler handler, File target) {
        boolean isDirectory = target.isDirectory();
        try {
            // Abort checks run before any work and again before each child. That lets a long
            // delete stop part-way, with status -1031 or -1.
            if (RemoteBrowser.isOnline()) {
                StatusHolder.setStatus(-1031);
                return false;
            }
            if (RemoteBrowser.isPending(ctx, this)) {
                StatusHolder.setStatus(-1);
                return false;
            }
            StatusHolder.setStatus(-1030);
            if (target.isFile()) {
                try {
                    this.setCurrentPath(target.getAbsolutePath());
                    // Each file tells the handler (code 5033) after setCurrentPath, so the UI can
                    // show which path is being removed.
                    FileUtils.sendProgress(handler, 5033);
                    boolean deleted = this.deleteLocalFile(target, ctx);
                    if (deleted) {
                        StatusHolder.setStatus(0);
                        ViewerHelper.removeHistoryEntry(ctx, target.getAbsolutePath(), false);
                        return true;
                    }
                } catch (Exception error) {
                }
                if (!target.exists()) {
                    StatusHolder.setStatus(0);
                    ViewerHelper.removeRecent(ctx, target.getAbsolutePath(), target.isDirectory(), false);
                    return true;
                }
                return false;
            }
            // listFiles returns null on an I/O error or when access is denied. In that case the
            // loop is skipped and the method goes straight to deleting the directory itself.
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (RemoteBrowser.isOnline()) {
                        StatusHolder.setStatus(-1031);
                        return false;
                    }
                    if (RemoteBrowser.isPending(ctx, this)) {
                        StatusHolder.setStatus(-1);
                        return false;
                    }
                    boolean childIsDir = child.isDirectory();
                    String childPath = child.getAbsolutePath();
                    if (childIsDir) {
                        this.deleteRecursive(ctx, handler, child);
                    } else {
                        this.setCurrentPath(childPath);
                        FileUtils.sendProgress(handler, 5033);
                    }
                    // This runs for directories as well as files, after recursion has emptied
                    // them. The history entry is removed for files, and the recent entry for
                    // directories.
                    boolean removed = this.deleteLocalFile(child, ctx);
                    if (removed) {
                        if (!childIsDir) {
                            ViewerHelper.removeHistoryEntry(ctx, childPath, false);
                        } else {
                            ViewerHelper.removeRecent(ctx, childPath, childIsDir, false);
                        }
                    }
                }
            }
            boolean deleted = this.deleteLocalFile(target, ctx);
            if (deleted) {
                StatusHolder.setStatus(0);
                ViewerHelper.removeRecent(ctx, target.getAbsolutePath(), isDirectory, false);
                return true;
            }
        } catch (Exception error) {
        }
        if (!target.exists()) {
            StatusHolder.setStatus(0);
            ViewerHelper.removeRecent(ctx, target.getAbsolutePath(), isDirectory, false);
            return true;
        }
        return false;
    }

    /**
     * Copies one file into target, tracking progress in the inherited counters: lastRequestTime
     * holds the source length, and lastLoadTime the bytes written so far. Status -3 means a
     * missing source and -1050 means an I/O failure. Once the output stream is open, any failed
     * run deletes the partial target in the finally block.
     */
    private boolean copyFile(Context ctx, Handler handler, File source, File target) throws IOException {
        boolean success = false;
        // only a target that was being written is removed when the copy fails
        boolean copying = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            StatusHolder.setStatus(-1050);
            if (!source.exists()) {
                StatusHolder.setStatus(-3);
                return false;
            }
            this.setLastLoadTime(0L);
            this.setCurrentPath(source.getAbsolutePath());
            // In SKIP conflict mode, an existing target of the same length counts as already
            // copied. Progress is marked as complete and the streams are never opened.
            if (target.exists()) {
                if (ConflictMode.SKIP.getCode() == ViewerHelper.getFileOverwrite()
                        && target.length() == source.length()) {
                    this.setLastRequestTime(source.length());
                    StatusHolder.setStatus(0);
                    return true;
                }
            }
            in = DocumentFiles.openInputStream(ctx, source.getAbsolutePath());
            if (in == null) {
                return false;
            }
            out = DocumentFiles.openOutputStream2(ctx, target.getAbsolutePath());
            if (out == null) {
                return false;
            }
            copying = true;
            this.setLastRequestTime(source.length());
            FileUtils.sendProgress(handler, 5061);

            // Each read is capped at the bytes still expected. Example: a 100000-byte source reads
            // 65536 and then 34464; lastLoadTime then equals lastRequestTime and the loop ends.
            byte[] buffer = new byte[65536];
            long lastPulse = 0L;
            long totalRead = 0L;
            int stallCount = 0;
            while (true) {
                if (RemoteBrowser.isOnline()) {
                    StatusHolder.setStatus(-1051);
                    return false;
                }
                if (RemoteBrowser.isPending(ctx, this)) {
                    StatusHolder.setStatus(-1);
                    return false;
                }
                long remaining = this.getLastRequestTime() - this.getLastLoadTime();
                if (remaining <= 0L) {
                    break;
                }
                int chunk = (int) (remaining > 65536L ? 65536L : remaining);
                long bytesRead = in.read(buffer, 0, chunk);
                if (bytesRead < 0L) {
                    break;
                }
                // Zero-length reads are counted over the whole copy, and more than 10000 of them
                // fail the copy. This stops a stream that never advances from looping forever.
                if (bytesRead == 0L) {
                    ++stallCount;
                    if (stallCount > 10000) {
                        StatusHolder.setStatus(-1050);
                        return false;
                    }
                }
                out.write(buffer, 0, (int) bytesRead);
                this.setLastLoadTime(this.getLastLoadTime() + bytesRead);
                // The handler gets code 5063 each time at least 32768 more bytes have been
                // written. With 64 KiB chunks that happens on nearly every chunk.
                if (this.getLastLoadTime() - lastPulse >= 32768L) {
                    lastPulse = this.getLastLoadTime();
                    FileUtils.sendProgress(handler, 5063);
                }
                totalRead += bytesRead;
                if (totalRead >= this.getLastRequestTime()) {
                    break;
                }
            }
            // Both streams are closed and nulled before success is set. That way the finally block
            // neither closes them twice nor deletes the finished target.
            in.close();
            in = null;
            out.close();
            out = null;
            success = true;
            StatusHolder.setStatus(0);
            return true;
        } catch (Exception error) {
            StatusHolder.setStatus(-1050);
            return false;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (copying && !success) {
                try {
                    target.delete();
                } catch (Exception error) {
                }
            }
        }
    }

    /**
     * Copies source into dest under the source's own name, so the destination mirrors the tree.
     * Example: source /a/docs with dest /b gives /b/docs; the child /a/docs/x.txt then recurses
     * with dest /b/docs and becomes /b/docs/x.txt. The first failing child makes the whole call
     * return false. An empty directory returns true without copying anything.
     */
    private boolean copyTree(Context ctx, Handler handler, String source, String dest) {
        try {
            StatusHolder.setStatus(-1050);
            source = PathResolver.toAbsolutePath(ctx, source);
            dest = PathResolver.toAbsolutePath(ctx, dest);
            StatusHolder.setStatus(-1050);
            File sourceFile = new File(source);
            // The target is built from the name of the source, so the dest argument is always the
            // parent folder.
            File destFile = new File(dest, sourceFile.getName());
            if (!sourceFile.exists()) {
                StatusHolder.setStatus(-3);
                return false;
            }
            if (sourceFile.isDirectory()) {
                String[] names = sourceFile.list();
                if (names != null) {
                    for (String name : names) {
                        StatusHolder.setStatus(-1050);
                        if (RemoteBrowser.isOnline()) {
                            StatusHolder.setStatus(-1051);
                            return false;
                        }
                        if (RemoteBrowser.isPending(ctx, this)) {
                            StatusHolder.setStatus(-1);
                            return false;
                        }
                        File child = new File(sourceFile, name);
                        String childPath = child.getPath();
                        boolean ok = this.copyTree(ctx, handler, childPath, destFile.getPath());
                        if (!ok) {
                            return false;
                        }
                    }
                }
            } else {
                StatusHolder.setStatus(-1050);
                boolean ok = this.copyFile(ctx, handler, sourceFile, destFile);
                if (!ok) {
                    return false;
                }
            }
            StatusHolder.setStatus(0);
            return true;
        } catch (Exception error) {
            StatusHolder.setStatus(-1050);
            return false;
        }
    }

    /**
     * Deletes every entry and returns true only when all of them are gone. The context must be an
     * Activity, because the permission request casts it; any other context ends in the catch block
     * and a false result. Each deleted absolute path is recorded with addSelectedItem.
     */
    public boolean deleteFiles(Context ctx, Handler handler, List<String> paths) {
        try {
            // Clears the shared flag that the delete loops poll. Only a change made during this
            // call can then stop the walk.
            RemoteBrowser.setOnline(false);
            this.resetCounts();
            StatusHolder.setStatus(-1030);
            if (paths == null) {
                return false;
            }
            if (paths.size() > 0) {
                String firstPath = paths.get(0);
                // Only the first path is checked for storage access. If a request for that access
                // was started, the method returns false so the caller can retry once it is
                // granted.
                boolean hasPerm = ViewerHelper.hasStoragePerm(ctx, firstPath);
                if (!hasPerm) {
                    boolean requested = ViewerHelper.requestStoragePerm(ctx, firstPath);
                    if (requested) {
                        return false;
                    }
                }
            }
            // On API 23+ a missing WRITE_EXTERNAL_STORAGE grant starts a runtime request with code
            // 0x77 and returns false without deleting anything.
            if (Build.VERSION.SDK_INT > 22
                    && ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ((Activity) ctx).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x77);
                return false;
            }
            for (String encoded : paths) {
                // Entries that cannot be parsed are skipped. A failed delete stops the loop, and
                // the remaining entries are left untouched.
                LibraryEntry item = LibraryEntry.parse(encoded);
                if (item == null) {
                    continue;
                }
                String local = item.getPath();
                local = PathResolver.getRelativePath(ctx, local);
                File target = new File(local);
                boolean ok = this.deleteRecursive(ctx, handler, target);
                if (!ok) {
                    return false;
                }
                this.addSelectedItem(target.getAbsolutePath());
            }
            // Counts the entries whose file no longer exists. Skipped entries never count, so with
            // 3 paths of which 1 cannot be parsed, the count is at most 2, which is less than 3,
            // and the result is false.
            int surviving = 0;
            for (String encoded : paths) {
                LibraryEntry item = LibraryEntry.parse(encoded);
                if (item == null) {
                    continue;
                }
                String local = item.getPath();
                local = PathResolver.getRelativePath(ctx, local);
                File target = new File(local);
                if (!target.exists()) {
                    ++surviving;
                }
            }
            if (surviving >= paths.size()) {
                StatusHolder.setStatus(0);
                return true;
            }
        } catch (Exception error) {
        }
        return false;
    }

    @Override
    public String getRootDir() {
        return this.getRootDirFor(false);
    }

    @Override
    public String getRootDirFor(boolean recursive) {
        return rootDir;
    }

    @Override
    public List<String> fetchList(Context ctx, Handler handler, String path) {
        return this.fetchItems(ctx, handler, path, FileTypes.getAllExtensions());
    }

    /**
     * Lists the files under path whose extensions match extPattern, sorted by the viewer's
     * settings. It returns null if the connection check, the search or any step throws.
     */
    @Override
    public List<String> fetchItems(Context ctx, Handler handler, String path, String extPattern) {
        try {
            boolean ok = this.notifyConnected(ctx, handler);
            if (!ok) {
                return null;
            }
            StatusHolder.setStatus(-1005);
            this.findRootDir(ctx, path);
            String searchRoot = this.getRootDir();
            searchRoot = PathResolver.toAbsolutePath(ctx, searchRoot);
            this.index.reset();
            this.index.configureSort(
                    ViewerHelper.isSortAscending(),
                    ViewerHelper.getSortType(),
                    true,
                    ViewerHelper.isFoldersFirst()
            );
            // Paths are compared after cleaning and lower-casing. When the root is one of the
            // FILE, FTP or CACHE profile folders, the search moves to the location the "#SD" alias
            // resolves to.
            String rootKey = FileUtils.cleanPath(searchRoot).toLowerCase();
            String fileProfile = FileUtils.cleanPath(
                    FileUtils.getProfilePath(ctx, ProtocolType.FILE)).toLowerCase();
            String ftpProfile = FileUtils.cleanPath(
                    FileUtils.getProfilePath(ctx, ProtocolType.FTP)).toLowerCase();
            String cacheProfile = FileUtils.cleanPath(
                    FileUtils.getProfilePath(ctx, ProtocolType.CACHE)).toLowerCase();
            if (rootKey.equals(fileProfile) || rootKey.equals(ftpProfile)
                    || rootKey.equals(cacheProfile)) {
                searchRoot = FileUtils.resolveAlias(ctx, "#SD");
                searchRoot = PathResolver.toAbsolutePath(ctx, searchRoot);
                this.findRootDir(ctx, PathResolver.normalizePath(ctx, searchRoot));
            }
            // Hidden entries are shown according to ViewerHelper.isSortDone.
            this.index.setShowHidden(ViewerHelper.isSortDone());
            ok = this.index.searchFolderWithExtensions(ctx, searchRoot, extPattern);
            if (!ok) {
                return null;
            }
            this.findRootDir(ctx, searchRoot);
            // The results are copied into a new list before the index's own list is cleared and
            // the index is reset. The caller therefore keeps its data after the index is reused.
            List<String> rawResults = this.index.getResults();
            ArrayList<String> results = new ArrayList<>(rawResults);
            rawResults.clear();
            this.index.reset();
            FileRowRenderer.sortList(results, false);
            StatusHolder.setStatus(0);
            return results;
        } catch (Exception error) {
        }
        return null;
    }

    @Override
    public boolean fetchFile(Context ctx, Handler handler, String destDir, String remotePath, long fileSize) {
        return this.copyTree(ctx, handler, remotePath, destDir);
    }

    @Override
    public boolean deleteItems(Context ctx, Handler handler, String... paths) {
        try {
            List<String> pathList = new ArrayList<>(Arrays.asList(paths));
            return this.deleteFiles(ctx, handler, pathList);
        } catch (Exception error) {
        }
        return false;
    }

    /**
     * Nothing is copied here. The result is true only when outputBase already names an existing
     * regular file.
     */
    @Override
    public boolean copyItem(Context ctx, Handler handler, String remoteFile, String localFile,
            long fileSize, String outputBase, boolean recursive) {
        boolean copied = false;
        RemoteBrowser.setOnline(false);
        File source = new File(outputBase);
        if (source.exists() && source.isFile()) {
            copied = true;
        }
        return copied;
    }

    /**
     * Walks up from path to the nearest existing directory and stores it in rootDir. Example: an
     * existing file /sdcard/Books/a.epub gives /sdcard/Books, and a missing /sdcard/x/y climbs to
     * /sdcard/x, then to /sdcard. The walk stops at null, empty, "/" or a path without "/". In
     * those cases rootDir becomes the location's display name with "/" appended, so "/" itself is
     * never chosen.
     */
    @Override
    public void findRootDir(Context ctx, String path) {
        boolean found = false;
        path = PathResolver.toAbsolutePath(ctx, path);
        while (!found) {
            if (path == null) {
                break;
            }
            if (path.isEmpty()) {
                break;
            }
            if (path.equals("/")) {
                break;
            }
            if (!path.contains("/")) {
                break;
            }
            File current = new File(path);
            if (current.exists()) {
                if (current.isDirectory()) {
                    rootDir = path;
                    found = true;
                } else {
                    path = FileUtils.trimTrailingSlash(path);
                    path = FileUtils.parentPath(path);
                }
            } else {
                path = FileUtils.trimTrailingSlash(path);
                path = FileUtils.parentPath(path);
            }
        }
        if (!found) {
            this.rootDir = FileUtils.appendSeparator(this.getLocation().getDisplayName(), "/");
        }
    }

    // Settings moves its old ini file to the config path through this name.
    public boolean convert(Context ctx, Handler handler, String sourceDir, String destDir, String fileName) {
        return moveItem(ctx, handler, sourceDir, destDir, fileName);
    }

    /**
     * destDir names the existing item and fileName its full new path. The move fails with -3 if
     * the item is missing and with -14 if the new path is taken. A plain File rename is tried
     * first.
     */
    @Override
    public boolean moveItem(Context ctx, Handler handler, String sourceDir, String destDir, String fileName) {
        try {
            StatusHolder.setStatus(-1006);
            File source = new File(destDir);
            File target = new File(fileName);
            if (!source.exists()) {
                StatusHolder.setStatus(-3);
                return false;
            }
            if (target.exists()) {
                StatusHolder.setStatus(-14);
                return false;
            }
            try {
                boolean renamed = source.renameTo(target);
                if (renamed) {
                    StatusHolder.setStatus(0);
                    return true;
                }
            } catch (Exception error) {
            }
            DocumentFile documentFile = null;
            // On API 21+ a null from the helper ends the method with false. Only an exception from
            // the helper falls through to DocumentFile.fromFile.
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    documentFile = DocumentFiles.getDocumentFile(source, false, ctx);
                    if (documentFile == null) {
                        return false;
                    }
                } catch (Exception error) {
                }
            }
            if (documentFile == null) {
                documentFile = DocumentFile.fromFile(source);
            }
            if (documentFile == null) {
                return false;
            }
            // DocumentFile.renameTo takes a bare name, so only the last segment of fileName is
            // used. This fallback renames the item inside its current parent.
            String newName = FileUtils.trimTrailingSlash(fileName);
            newName = FileUtils.baseName(newName);
            boolean renamed = documentFile.renameTo(newName);
            if (renamed) {
                StatusHolder.setStatus(0);
                return true;
            }
        } catch (Exception error) {
        }
        return false;
    }

}
