/*
 * Coordinates listing, opening, copying, moving, deleting, renaming and previous/next lookup
 * across nine storage providers, one of which is current at a time. Public entry points check the
 * intent, permissions, availability and Wi-Fi rules, then call prepareFile so the path's provider
 * becomes current. They then build a FileTask, make it the only pending task and send the CONNECT
 * code to a main-looper Handler. handleMessage runs executeConnect; on CONNECT_OK it snapshots the
 * task onto TaskQueues, and runTask picks an execute method that posts numeric result codes to the
 * caller's handler. Results travel in one shared Intent's extras and in a status code written by
 * setResultCode and read by getProviderResult.
 */
package com.alvario.easyview.cache;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvario.easyview.support.ContentType;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;

import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.KeyValueStore;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;
import app.book.nav.ShuffledListCache;
import app.book.nav.StatusHolder;
import app.task.TaskAction;
import app.task.TaskQueues;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The pending-task list never holds more than one task here, because every enqueue method clears
 * it before adding. Every execute path reads the provider through getCurrentProvider, so the
 * provider selected by the last prepareFile decides where work happens.
 */
public class FileTaskController {
    /**
     * When handleMessage receives this code it calls launchActivity on the last task it read,
     * instead of running the connect/dispatch flow.
     */
    private static final int MSG_RESTART = 30000;
    static public ServerProfile.ProtocolType defaultDomain = ServerProfile.ProtocolType.GDRIVE;
    /**
     * Holds normalized, slash-stripped source-to-target pairs written by linkPaths after each
     * copied or moved file. mapPath reads it, and deleteFiles (the move entry point) empties it
     * first, so after a move it holds only that move's pairs.
     */
    final public KeyValueStore pathMover = new KeyValueStore();
    /**
     * A single Intent used as a result bag. Extras such as "file_name", "file_list",
     * "file_list_path" and the count keys are overwritten per operation and never cleared as a
     * whole, so readers see the latest value written for each key.
     */
    private final Intent intent = new Intent();
    private final FileCache localProvider = new FileCache();
    private final FtpSupport sdCardProvider = new FtpSupport();
    private final SftpClient sftpProvider = new SftpClient();
    private final SmbCacheStore smbProvider = new SmbCacheStore();
    private final Smb2Cache smb2Provider = new Smb2Cache();
    private final GoogleDriveClient googleDriveProvider = new GoogleDriveClient();
    private final DropboxFileService dropboxProvider = new DropboxFileService();
    private final WebDavStorage webDavProvider = new WebDavStorage();
    private final OneDriveStorage oneDriveProvider = new OneDriveStorage();
    /**
     * Used as a single-slot queue. Enqueue methods clear it and add one task; handleMessage reads
     * index 0 and removes it on CONNECT_OK or CONNECT_ERROR.
     */
    private final Vector<FileTask> tasks = new Vector<>();
    /**
     * Starts as the local provider and changes only through switchProvider, which rejects null, so
     * getCurrentProvider never returns null in the shown code.
     */
    private RemoteBrowser currentProvider;
    /**
     * Created lazily by bindHandlers on the main looper. Every provider is given this same
     * handler, so messages sent on it by any provider reach handleMessage.
     */
    private Handler handler = null;
    /**
     * The task most recently read from the list by handleMessage. It is read only when MSG_RESTART
     * arrives, and may be a task already removed and dispatched.
     */
    private FileTask currentTask = null;

    static {
        System.currentTimeMillis();
    }

    /**
     * bindHandlers runs before any enqueue can happen, so every provider already holds this
     * class's handler when the first CONNECT message is sent.
     */
    public FileTaskController() {
        bindHandlers();
        currentProvider = localProvider;
    }

    public static void warmUp() {
        System.currentTimeMillis();
    }

    /**
     * Posts 5010 with "file_list" and "file_list_path" on success, or 5019 on failure. A cached
     * listing is answered at once without a task. Otherwise remote paths pass the availability and
     * Wi-Fi checks, and the path is handed to enqueueList.
     */
    private void listDirectory(RemoteBrowser browser, Context context, Handler h, String path, String extensions, boolean refresh) {
        if(getIntent() == null)
            return;
        if(context == null || browser== null || h == null)
            return;
        try {
            FileUtils.resetState();
            // -1005 is the pending failure status, so every early return reports failure; only the
            // cached-listing branch sets 0 here.
            setResultCode(-1005);
            String basePath = FileUtils.storageRoot(context).toLowerCase();
            String listPath = path;
            // The storage root itself, compared case-insensitively, is replaced by the "#SD"
            // location before parsing; folders under it are listed as they are.
            if(listPath != null && !listPath.isEmpty() && FileUtils.removeTrailingSlash(listPath).equalsIgnoreCase(FileUtils.removeTrailingSlash(basePath))) {
                listPath = FileUtils.resolveToken(context, "#SD");
            }
            LibraryEntry entry = LibraryEntry.parse(listPath);
            // An unparsable path still reports which path was asked for, through "file_list_path",
            // before 5019 is posted.
            if(entry == null) {
                putStringExtra("file_list_path", listPath);
                FileUtils.postCode(h, 5019);
                return;
            }
            browser.getLocationType();
            ServerProfile.ProtocolType defaulttype = ServerProfile.ProtocolType.FILE;
            String folderPath = PathResolver.normalizePath(context, entry.getPath());
            if(refresh)
                clearCacheFor(context, folderPath);
            // The folder is compared in lowercase with slashes trimmed against the FILE, FTP and
            // CACHE roots. Matching any of them turns the folder into the absolute form of the
            // "#SD" location and drops that location's entry through removeFromCache.
            String trimmedPath = FileUtils.trimSlash(folderPath).toLowerCase();
            String fileRoot = FileUtils.trimSlash(FileUtils.rootFor(context, defaulttype)).toLowerCase();
            String ftpRoot = FileUtils.trimSlash(FileUtils.rootFor(context, ServerProfile.ProtocolType.FTP)).toLowerCase();
            String cacheRoot = FileUtils.trimSlash(FileUtils.rootFor(context, ServerProfile.ProtocolType.CACHE)).toLowerCase();
            if (trimmedPath.equals(fileRoot) || trimmedPath.equals(ftpRoot) || trimmedPath.equals(cacheRoot)) {
                folderPath = PathResolver.toAbsolutePath(context, FileUtils.resolveToken(context, "#SD"));
                removeFromCache(context, PathResolver.normalizePath(context, folderPath));
            }
            // The cache is cleared a second time because folderPath may have just been replaced by
            // the "#SD" form, which the first clear did not cover.
            if(refresh)
                clearCacheFor(context, folderPath);
            try {
                // On a refresh an SFTP browser is prepared again. A failure is swallowed so the
                // listing still goes ahead.
                if (refresh) {
                    if (browser.getLocation().getProtocol() == ServerProfile.ProtocolType.SFTP)
                        browser.prepare(context);
                }
            } catch (Exception ignored) {
            }
            // listFolder asks the current provider, not the browser argument, for a cached
            // listing. A non-null list is delivered at once with status 0 and code 5010, and no
            // task is queued.
            List<String> list = listFolder(context, folderPath);
            if (list != null) {
                setResultCode(0);
                putStringExtra("file_list_path", folderPath);
                putFileList("file_list", list);
                FileUtils.postCode(h, 5010);
                return;
            }
            // The availability and Wi-Fi checks apply only to paths PathResolver reports as
            // absolute. Other paths go straight to enqueueList.
            if(PathResolver.isAbsolutePath(context, folderPath)) {
                if (!RemoteBrowser.isAvailable(context, FileTaskController.this.getCurrentProvider())) {
                    FileUtils.postCode(h, 5019);
                    return;
                }
                // -901 marks a listing stopped by the Wi-Fi-only listing setting while Wi-Fi is
                // not connected.
                if (ViewerHelper.isNetworkListWifi() && !RemoteBrowser.isWifiConnected(context)) {
                    setResultCode(-901);
                    FileUtils.postCode(h, 5019);
                    return;
                }
            }

            // OneDrive locations are listed by the requested path, the others by the resolved folder path
            if (refresh && browser.getLocation().getProtocol() == ServerProfile.ProtocolType.GDRIVE) {
                // On a Drive refresh isSupported is called first; if it throws, the listing still
                // goes ahead.
                try {
                    browser.isSupported(context);
                } catch (Exception ignored){
                }
                listPath = folderPath;
            } else if (browser.getLocation().getProtocol() == ServerProfile.ProtocolType.DROPBOX
                    || browser.getLocation().getProtocol() != ServerProfile.ProtocolType.ONEDRIVE) {
                listPath = folderPath;
            }

            // For a OneDrive location listPath is still the requested (or "#SD"-mapped) path;
            // every other protocol gets the resolved folderPath.
            enqueueList(browser,context, h, listPath, extensions,refresh);
        }
        catch(Exception e) {
            // Any exception in the steps above ends as status -1005 with code 5019, the same as a
            // failed listing.
            setResultCode(-1005);
            FileUtils.postCode(h, 5019);
        }
    }

    /**
     * Opens a file by reusing its local cache copy when its size matches the parent listing's
     * stamp. Otherwise it checks availability and the Wi-Fi rules and queues an OPEN task. Codes:
     * 5040 opened, 5049 failed, 25039 local file missing.
     */
    private void downloadFile(Context context, Handler H, String path, long size, String targetname, String display, boolean noCache) {
        if(getIntent() == null)
            return;
        if(context == null || H == null)
            return;
        try {
            warmUp();
            // Sets the pending status to -1010 and clears the stop flag (setCancelled writes
            // RemoteBrowser.setOnline), so an earlier stop() does not abort this download.
            setResultCode(-1010);
            setCancelled(false);
            // size is the listing stamp, or -1 when openFileWithMode found a stamp of zero or
            // less.
            long stamp = size;
            putStringExtra("file_name", display);
            FileUtils.resetState();
            LibraryEntry entry = LibraryEntry.parse(targetname);
            if(entry == null) {
                FileUtils.postCode(H, 5049);
                return;
            }
            prepareFile(context, path);
            File cachefile = new File(targetname);
            // A cache file that is missing (or is a directory) for a non-absolute path cannot be
            // downloaded, so the code reports -3 with 25039 right away.
            if (cachefile.exists() == false || cachefile.isFile() == false) {
                if (!PathResolver.isAbsolutePath(context, path)) {
                    setResultCode(-3);
                    FileUtils.postCode(H, 25039);
                    return;
                }
            } else {
                try {
                    // If the cached file's length differs from the parent listing's stamp, the
                    // file is deleted so it is fetched again. For example, a 1000-byte cache file
                    // listed with stamp 1200 is removed; with stamp 1000 it is kept.
                    long szfile = cachefile.length();
                    String entryPath = PathResolver.normalizePath(context, entry.getPath());
                    // The parent listing is looked up as it is cached: an FTP or SFTP server's top
                    // folder under "name/", other folders without the slash.
                    String parentDir = FileUtils.parentPath(entryPath);
                    List<String> filelist = listFolder(context, parentDir);
                    if (filelist == null) filelist = listFolder(context, parentDir + "/");
                    if(filelist != null) {
                        // findIndex uses the current provider's indexOfItem. A negative index, a
                        // missing listing or an exception leaves the cache file untouched.
                        int idx = findIndex(context, filelist, entryPath);
                        if(idx >= 0) {
                            LibraryEntry tg = LibraryEntry.parse(filelist.get(idx));
                            if (tg != null) {
                                if (szfile != tg.getStamp()) {
                                    cachefile.delete();
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
                // The file is checked again after the possible delete. If it is still present it
                // is current, so 5040 is posted with status 0 and nothing is downloaded.
                cachefile = new File(targetname);
                if (cachefile.exists() && cachefile.isFile()) {
                    setResultCode(0);
                    FileUtils.postCode(H, 5040);
                    return;
                }
            }
            // Reached only when no valid cache copy exists for an absolute path.
            if (!RemoteBrowser.isAvailable(context, getCurrentProvider())) {
                FileUtils.postCode(H, 5049);
                return;
            }
            // Both Wi-Fi rules end the download as a failure (5049), so the -901 or -1012
            // message shows and the transfer layer closes.
            if (ViewerHelper.isNetworkListWifi() && !RemoteBrowser.isWifiConnected(context)) {
                setResultCode(-901);
                FileUtils.postCode(H, 5049);
                return;
            }
            // The listing rule is tested first, so with both Wi-Fi settings on and no Wi-Fi the
            // status is -901, not -1012.
            if (ViewerHelper.isNetworkDownWifi() && !RemoteBrowser.isWifiConnected(context)) {
                setResultCode(-1012);
                FileUtils.postCode(H, 5049);
                return;
            }
            // The display string (the original listing entry) becomes the task key, path the
            // source and targetname the cache file to write.
            enqueueOpen(getCurrentProvider(), context, H, path, stamp, targetname, display, noCache);
        }
        catch(Exception e) {
            // On an exception the status becomes -1 and "file_name" is overwritten with the cache
            // path instead of the display name.
            setResultCode(-1);
            putStringExtra("file_name", targetname);
            FileUtils.postCode(H,5049);
        }
    }

    /**
     * Can be called any number of times: the handler is built once, but it is handed to all nine
     * providers on every call. Each enqueue method calls this before sending CONNECT.
     */
    private void bindHandlers() {
        if (handler == null) {
            // The callback returns handleMessage's result, so per Handler.Callback a true value
            // marks the message as handled.
            handler = new Handler(Looper.getMainLooper(),
                    msg -> handleMessage(msg));
        }
        localProvider.setHandler(handler);
        sdCardProvider.setHandler(handler);
        sftpProvider.setHandler(handler);
        smbProvider.setHandler(handler);
        smb2Provider.setHandler(handler);
        googleDriveProvider.setHandler(handler);
        dropboxProvider.setHandler(handler);
        webDavProvider.setHandler(handler);
        oneDriveProvider.setHandler(handler);
    }

    /**
     * The pattern shared by every enqueue method: reject null arguments, rebind handlers, give the
     * browser this class's handler, fill a fresh FileTask, replace any pending task, then send the
     * CONNECT code to start the connect step.
     */
    private void enqueueCopy(RemoteBrowser browser, Context context, Handler h, String target, List<String> filelist) {
        if (browser == null || context == null || h == null) return;
        bindHandlers();
        browser.setHandler(this.handler);
        FileTask t = new FileTask();
        t.operation = Operation.COPY;
        t.browser = browser;
        t.context = context;
        t.handler = h;
        t.destDir = target;
        t.copySources = filelist;
        // Clearing drops any earlier task that has not reached CONNECT_OK yet, so only the newest
        // request runs.
        tasks.clear();
        tasks.add(t);
        this.handler.sendEmptyMessage(Operation.CONNECT.getCode());
    }

    /**
     * Finds the previous or next file. Non-absolute paths are searched synchronously through
     * findAdjacentItem, posting 5101 when one is found, 5103 when none is found going back and
     * 5104 when none is found going forward. Remote paths fall back to a cached listing when the
     * provider is unavailable, or else queue a PREV_NEXT task.
     */
    private void fetchFile(Context context, Handler H, String path,String extension, boolean getnext, boolean loop) {
        if(getIntent() == null)
            return;
        if(context == null || H == null)
            return;
        try {
            FileUtils.resetState();
            LibraryEntry entry = LibraryEntry.parse(path);
            if(entry == null)
                return;
            prepareFile(context, path);
            if(!PathResolver.isAbsolutePath(context, path)) {
                String outpath = getCurrentProvider().findAdjacentItem(context, H, path, extension, getnext , false, loop);
                putStringExtra("file_name",outpath);
                // An empty result means no neighbour; getnext picks between 5103 (backward) and
                // 5104 (forward).
                if(outpath.isEmpty()) {
                    if(getnext == false)
                        FileUtils.postCode( H, 5103);
                    else
                        FileUtils.postCode( H, 5104);
                } else {
                    FileUtils.postCode( H, 5101);
                }
                return;
            }
            // When the provider is unavailable but the parent folder's listing is cached, the
            // search runs with its fifth argument true against that listing, and the answer uses
            // the same codes as the local case.
            if (!RemoteBrowser.isAvailable(context, getCurrentProvider())) {
                setResultCode(-1);
                entry = LibraryEntry.parse(path);
                if(entry != null) {
                    String parentDir = FileUtils.parentPath(PathResolver.normalizePath(context, entry.getPath()));
                    setResultCode(-1005);
                    List<String> templist = getCurrentProvider().loadList(context, parentDir);
                    if (templist != null) {
                        String outpath = getCurrentProvider().findAdjacentItem(context, H, path, extension, getnext, true, loop);
                        putStringExtra("file_name",outpath);
                        if(outpath.isEmpty()) {
                            if(getnext == false)
                                FileUtils.postCode( H, 5103);
                            else
                                FileUtils.postCode( H, 5104);
                        } else {
                            FileUtils.postCode( H, 5101);
                        }
                        return;
                    }
                }
            }
            // Unavailable with no cached parent listing: 5004, the same code notifyConnectError
            // sends.
            if (!RemoteBrowser.isAvailable(context, getCurrentProvider())) {
                FileUtils.postCode( H, 5004);
                return;
            }
            if (ViewerHelper.isNetworkListWifi() && !RemoteBrowser.isWifiConnected(context)) {
                setResultCode(-901);
                FileUtils.postCode( H, 5051);
                return;
            }
            enqueuePrevNext(getCurrentProvider(), context, H, path, extension, getnext, loop);
        }
        catch(Exception e) {
            // Exceptions share 5051 with the Wi-Fi block, so the caller cannot tell them apart by
            // code.
            FileUtils.postCode( H, 5051);
        }
    }

    /**
     * Same queueing pattern as enqueueCopy; the paths are kept in deletePaths for executeDelete.
     */
    private void enqueueDelete(RemoteBrowser browser, Context context, Handler h, List<String> filelist) {
        if (browser == null || context == null || h == null) return;
        bindHandlers();
        browser.setHandler(this.handler);
        FileTask t = new FileTask();
        t.operation = Operation.DELETE;
        t.browser = browser;
        t.context = context;
        t.handler = h;
        t.deletePaths = filelist;
        tasks.clear();
        tasks.add(t);
        this.handler.sendEmptyMessage(Operation.CONNECT.getCode());
    }

    /**
     * Same queueing pattern as enqueueCopy; target and sources go into moveDest and moveSources
     * for executeMove.
     */
    private void enqueueMove(RemoteBrowser browser, Context context, Handler h, String target, List<String> filelist) {
        if (browser == null || context == null || h == null) return;
        bindHandlers();
        browser.setHandler(this.handler);
        FileTask t = new FileTask();
        t.operation = Operation.MOVE;
        t.browser = browser;
        t.context = context;
        t.handler = h;
        t.moveDest = target;
        t.moveSources = filelist;
        tasks.clear();
        tasks.add(t);
        this.handler.sendEmptyMessage(Operation.CONNECT.getCode());
    }

    /**
     * The parameter named path is downloadFile's display string and becomes t.key. source is the
     * normalized remote path, target the local cache file and m the expected size (-1 when
     * unknown).
     */
    private void enqueueOpen(RemoteBrowser browser, Context context, Handler h, String source, long m, String target, String path, boolean noCache) {
        if(getIntent() == null)
            return;
        if (browser == null || context == null || h == null) return;
        bindHandlers();
        browser.setHandler(this.handler);
        FileTask t = new FileTask();
        t.operation = Operation.OPEN;
        t.browser = browser;
        t.context = context;
        t.handler = h;
        t.key = path;
        t.source = source;
        t.target = target;
        t.size = m;
        t.noCache = noCache;
        tasks.clear();
        tasks.add(t);
        this.handler.sendEmptyMessage(Operation.CONNECT.getCode());
    }

    /**
     * aux is the extension filter; getnext and loop become the task's forward and wrap flags for
     * executePrevNext.
     */
    private void enqueuePrevNext(RemoteBrowser browser, Context context, Handler h, String path, String aux, boolean getnext, boolean loop) {
        if (browser == null || context == null || h == null) return;
        bindHandlers();
        browser.setHandler(this.handler);
        FileTask t = new FileTask();
        t.operation = Operation.PREV_NEXT;
        t.browser = browser;
        t.context = context;
        t.handler = h;
        t.key = path;
        t.filter = aux;
        t.forward = getnext;
        t.wrap = loop;
        tasks.clear();
        tasks.add(t);
        this.handler.sendEmptyMessage(Operation.CONNECT.getCode());
    }

    /**
     * Unlike the other enqueue methods there is no null check here; renameFile has already checked
     * context and handler, and the browser is the current provider.
     */
    private void enqueueRename(RemoteBrowser browser, Context context, Handler h, String pathExt, String original, String newname) {
        bindHandlers();
        browser.setHandler(this.handler);
        FileTask t = new FileTask();
        t.operation = Operation.RENAME;
        t.browser = browser;
        t.context = context;
        t.handler = h;
        t.key = pathExt;
        t.sourcePath = original;
        t.newName = newname;
        tasks.clear();
        tasks.add(t);
        this.handler.sendEmptyMessage(Operation.CONNECT.getCode());
    }

    /**
     * Every provider's wait state is reset before the new one becomes current and has its own
     * cleared. An exception stops the resets partway, yet the switch still happens. A null browser
     * leaves everything unchanged.
     */
    private void switchProvider(RemoteBrowser browser) {
        if (browser == null) return;
        if (currentProvider != null) {
            try {
                localProvider.resetWait();
                sdCardProvider.resetWait();
                sftpProvider.resetWait();
                googleDriveProvider.resetWait();
                dropboxProvider.resetWait();
                smbProvider.resetWait();
                smb2Provider.resetWait();
                webDavProvider.resetWait();
                oneDriveProvider.resetWait();
            } catch (Exception e) {
            }
        }
        currentProvider = browser;
        browser.clearWait();
    }

    private void putBoolExtra(String key, boolean value) {
        getIntent().putExtra(key,value);
    }

    private void putIntExtra(String key, int value) {
        getIntent().putExtra(key,value);
    }

    /**
     * Runs on a task queue. It posts 5061 at the start and copies the sources in order. It stops
     * at the first failure with 5062 when the status is -1051 (stop requested) or 5069 otherwise,
     * and posts 5060 when all succeed. Unparsable entries are skipped; an exception posts nothing.
     */
    private void executeCopy(FileTask t) {
        try {
            setResultCode(-1050);
            if (t == null || t.browser == null || t.context == null || t.handler == null) {
                return;
            }
            t.handler.sendEmptyMessage(5061);
            for (String source : t.copySources) {
                LibraryEntry entry = LibraryEntry.parse(source);
                if (entry == null) continue;
                // prepareFile makes each source's provider current, so copyEntry's
                // getCurrentProvider calls act on that source's provider.
                prepareFile(t.context, source);
                String srcPath = PathResolver.normalizePath(t.context, entry.getPath());

                setResultCode(-1050);
                // The entry's isFavorite flag is passed as copyEntry's isDirectory argument,
                // choosing between the recursive folder branch and the single-file branches.
                boolean ok = copyEntry(t.browser, t.context, t.handler, srcPath, t.destDir, srcPath, entry.isFavorite());
                if (!ok) {
                    if (getProviderResult() == -1051) {
                        t.handler.sendEmptyMessage(5062);
                    } else {
                        t.handler.sendEmptyMessage(5069);
                    }
                    return;
                }
            }
            setResultCode(0);
            t.handler.sendEmptyMessage(5060);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes each path through the current provider after prepareFile selects it. Failure means a
     * false return or a nonzero status: -1031 gives 5032, anything else 5039, and the loop stops.
     * After all succeed, the selected items and counts go into the intent and 5030 is posted.
     */
    private void executeDelete(FileTask t) {
        try {
            setResultCode(-1030);
            if (t == null || t.browser == null || t.context == null || t.handler == null) {
                return;
            }
            t.handler.sendEmptyMessage(5031);
            for (String pathExt : t.deletePaths) {
                prepareFile(t.context, pathExt);
                String target = pathExt;
                boolean ok = getCurrentProvider().deleteItems(t.context, t.handler, target);
                // A true return with a nonzero status still counts as failure, so a provider can
                // report an error without returning false.
                if (!ok || getProviderResult() != 0) {
                    if (getProviderResult() == -1031) {
                        t.handler.sendEmptyMessage(5032);
                    } else {
                        t.handler.sendEmptyMessage(5039);
                    }
                    return;
                }
                // The deleted entry's folder listing is dropped, as copy and move do.
                LibraryEntry entry = LibraryEntry.parse(pathExt);
                if (entry != null)
                    clearCacheFor(t.context, FileUtils.parentPath(PathResolver.normalizePath(t.context, entry.getPath())));
            }
            setResultCode(0);
            // These three extras come from whichever provider the last prepareFile selected, which
            // is the last path's provider.
            putFileList("file_list", getCurrentProvider().getSelectedItems());
            putIntExtra("file_count", getCurrentProvider().getItemCount());
            putIntExtra("file_count_all", getCurrentProvider().getOpenCount());
            t.handler.sendEmptyMessage(5030);
        } catch (Exception e) {
        }
    }

    /**
     * The LIST task's fields are passed straight to listAndNotify.
     */
    private void executeList(FileTask t) {
        if (t == null || t.browser == null || t.context == null || t.handler == null) {
            return;
        }
        listAndNotify(t.browser, t.context, t.handler, t.listPath, t.extensions, t.refresh);
    }

    /**
     * Fetches with the browser's fetchItems and stores the provider's root dir and the list (empty
     * when null) in the intent. Posts 5010 and returns true on success; posts 5019 and returns
     * false otherwise. For a Dropbox browser it returns false with nothing posted or stored, even
     * when a list came back.
     */
    public boolean listAndNotify(RemoteBrowser browser, Context context, Handler h, String path, String extensions, boolean b) {
        try {
            noop(5010);
            setResultCode(-1005);
            if (browser == null || context == null || h == null) {
                setResultCode(-1005);
                FileUtils.postCode(h, 5019);
                return false;
            }
            List<String> templist;
            try {
                onListStart();
                templist = listProvider(browser, context, h, path, extensions);
            } finally {
                onListEnd();
            }
            if (browser.getLocationType() == ServerProfile.ProtocolType.DROPBOX) {
                return false;
            }
            int msgcode;
            if (templist == null) {
                msgcode = 5019;
            } else {
                setResultCode(0);
                msgcode = 5010;
            }

            // "file_list_path" is the current provider's root dir, not the path argument, so a
            // caller reading it gets the provider's view of where the list came from.
            putStringExtra("file_list_path", getCurrentProvider().getRootDir());
            putFileList("file_list", templist);

            FileUtils.postCode(h, msgcode);
            return (msgcode == 5010);
        } catch (Exception e) {
            setResultCode(-1005);
            FileUtils.postCode(h, 5019);
            return false;
        }
    }

    /**
     * Mirrors executeCopy with move codes: 5071 at the start, 5072 when a failed entry leaves
     * status -1041, 5079 for other failures, 5070 when every source has moved. moveEntry also
     * posts 5073 for each entry.
     */
    private void executeMove(FileTask t) {
        try {
            setResultCode(-1040);
            if (t == null || t.browser == null || t.context == null || t.handler == null) {
                return;
            }
            t.handler.sendEmptyMessage(5071);
            for (String source : t.moveSources) {
                LibraryEntry entry = LibraryEntry.parse(source);
                if (entry == null) continue;
                prepareFile(t.context, source);
                String srcPath = PathResolver.normalizePath(t.context, entry.getPath());

                // The entry goes on as given (with its Drive file id), as rename and delete get it.
                boolean ok = moveEntry(t.browser, t.context, t.handler, source, t.moveDest, srcPath, entry.isFavorite());
                if (!ok) {
                    if (getProviderResult() == -1041) {
                        t.handler.sendEmptyMessage(5072);
                    } else {
                        t.handler.sendEmptyMessage(5079);
                    }
                    return;
                }
            }
            setResultCode(0);
            t.handler.sendEmptyMessage(5070);
        } catch (Exception e) {
        }
    }

    /**
     * Has three paths: a Drive content URI, download-all (the chosen file and the later files in
     * its folder), and a single transfer. finished records whether a code has already been posted;
     * if not, the finally posts code, which starts at 5049 and becomes 5042 when the status is
     * -1011.
     */
    private void executeOpen(FileTask t) {
        boolean finished = false;
        int code = 5049;
        try {
            setCancelled(false);
            noop(5040);
            setResultCode(-1010);
            // These returns come before the try/finally below, so no code is posted and
            // TaskQueues.startAll is left to runTask's own finally.
            if (t == null || t.browser == null || t.context == null) return;
            if(t.handler == null) return;
        } catch (Exception e) {
            return;
        }
        try {
            try {
                // "two_page" is true only for OPEN_TWOPAGE tasks. The other extras are reset so
                // values from an earlier open do not carry over.
                putBoolExtra("two_page", t.operation == Operation.OPEN_TWOPAGE);
                putIntExtra("file_count_all", 0);
                putIntExtra("file_count", 0);
                putStringExtra("file_dest", "");
                putIntExtra("file_domain", 0);
                putStringExtra("file_name", t.key);

                long expectedSize = t.size;
                boolean downloadAll = ViewerHelper.isNetworkDownAll();
                // noCache turns download-all off, so such a task always takes the single-transfer
                // branch unless it is a Drive URI.
                if (t.noCache) downloadAll = false;
                if (t.browser == null) {
                    setResultCode(-1);
                    putStringExtra("file_name", t.target);
                    t.handler.sendEmptyMessage(5049);
                    return;
                }
                // A Drive browser with a Google content URI copies through the task's own browser,
                // not the current provider. A non-empty browser.extra then replaces the target and
                // is reported as both "file_name" and "file_dest".
                if (t.browser.getLocationType() == ServerProfile.ProtocolType.GDRIVE && t.source.startsWith("content://com.google")) {
                    boolean ok = t.browser.copyItem(t.context, t.handler, t.key, t.source, expectedSize, t.target, true);
                    if(ok) {
                        if(t.browser.extra != null && !t.browser.extra.isEmpty()) {
                            t.target = t.browser.extra;
                            putStringExtra("file_name", t.target);
                            putStringExtra("file_dest", t.target);
                        }
                        t.handler.sendEmptyMessage(5040);
                    } else
                        t.handler.sendEmptyMessage(5049);
                    finished = true;
                } else if (downloadAll) {
                    LibraryEntry entry = LibraryEntry.parse(t.key);
                    if (entry == null) {
                        setResultCode(-1010);
                        // nothing is posted when the key cannot be parsed
                        finished = true;
                        return;
                    }
                    // The parent folder of the key is resolved to a full path and stored in
                    // ViewerHelper.pendingFile. Its entries come from getList; if that has
                    // nothing, the folder is fetched through listPath and read again.
                    String twoPath = getCurrentProvider().resolveFullPath(t.context, FileUtils.parentPath(FileUtils.stripSlashes(entry.getPath())));
                    ViewerHelper.pendingFile = twoPath;
                    List<String> templist = listEntries(getCurrentProvider(), t.context, twoPath);
                    if (templist == null) {
                        listPath(t.context, t.handler, twoPath);
                        templist = listEntries(getCurrentProvider(), t.context, twoPath);
                    }
                    // An empty or missing listing returns with finished still false, so the
                    // finally posts the default 5049.
                    if (templist == null || templist.size() == 0) {
                        setResultCode(-1010);
                        return;
                    }
                    // Entries before the chosen file are skipped; the chosen file and every later
                    // entry that is not a favorite are collected. For example, with [a,
                    // b(favorite), c, d] and source c, twosources is [c, d] and "file_count_all"
                    // is 2. If the source is not found, nothing is collected and the loop below
                    // downloads nothing.
                    int idx = -1;
                    List<String> twosources = new ArrayList<>();
                    String tempsource = PathResolver.normalizePath(t.context, t.source);
                    for (int i = 0; i < templist.size(); ++i) {
                        LibraryEntry twoentry = LibraryEntry.parse(templist.get(i));
                        if (twoentry == null) continue;
                        if (twoentry.isFavorite())
                            continue;
                        if (idx >= 0) {
                            twosources.add(twoentry.getPath());
                            continue;
                        }
                        if (twoentry.getPath().equalsIgnoreCase(tempsource)) {
                            twosources.add(twoentry.getPath());
                            idx = i;
                        }
                    }
                    putIntExtra("file_count_all", twosources.size());
                    putIntExtra("file_count", 1);
                    boolean downloadok = true;
                    // Each file is written to its absolute cache path, and "file_count" shows the
                    // 1-based position. Every transfer is given the chosen file's expected size,
                    // and the first failure stops the loop.
                    for (int i = 0; i < twosources.size(); ++i) {
                        String tmpsource = PathResolver.normalizePath(t.context, twosources.get(i));
                        String targetfile = PathResolver.toAbsolutePath(t.context, twosources.get(i));
                        putIntExtra("file_count", i + 1);
                        if (transferFile(t.context, t.handler, t.key, tmpsource, expectedSize, targetfile, true) == false) {
                            downloadok = false;
                            break;
                        }
                    }
                    if (downloadok == false) {
                        if (getProviderResult() == -1011)
                            code = 5042;
                        else
                            code = 5049;
                        finished = true;
                        t.handler.sendEmptyMessage(code);
                        return;
                    }
                    code = 5040;
                    finished = true;
                    setResultCode(0);
                    // A non-empty provider extra replaces the target in the reported extras, as in
                    // the Drive branch.
                    if(getCurrentProvider().extra != null && !getCurrentProvider().extra.isEmpty()) {
                        t.target = getCurrentProvider().extra;
                        putStringExtra("file_name", t.target);
                        putStringExtra("file_dest", t.target);
                    }
                    t.handler.sendEmptyMessage(5040);
                } else {
                    try {
                        // An exception in this branch is swallowed with finished still false, so
                        // the finally posts code, which is 5049 unless a failure already set 5042.
                        boolean ok = transferFile(t.context, t.handler, t.key, t.source, expectedSize, t.target, true);
                        if (!ok) {
                            int errcode = getProviderResult();
                            if(errcode == -1011)
                                code = 5042;
                            else
                                code = 5049;
                        } else {
                            code = 5040;
                            finished = true;
                            setResultCode(0);
                            // When the current provider's cancelled flag is set after a successful
                            // transfer, its extra is reported as the name and destination, and
                            // "file_domain" becomes 1.
                            if(getCurrentProvider().cancelled) {
                                putStringExtra("file_name", getCurrentProvider().extra);
                                putStringExtra("file_dest", getCurrentProvider().extra);
                                putIntExtra("file_domain", 1);
                            }
                            t.handler.sendEmptyMessage(5040);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                onOpenEnd();
                // posts the result code unless it was already delivered
                if (!finished) {
                    try {
                        t.handler.sendEmptyMessage(code);
                    } catch (Exception ignored) {
                    }
                }
                // Queued tasks are started whatever the outcome; a task still running on the other
                // queue is left to finish (restartAll would interrupt it).
                TaskQueues.startAll();
            }
        } catch (Exception e) {
            // Reached when an exception escapes the branches, after the finally block has already
            // run.
            setResultCode(-1);
            putStringExtra("file_name", t.target);
            t.handler.sendEmptyMessage(5049);
        }
    }

    /**
     * Runs the neighbour search with its fifth argument false. A result that cannot be parsed, or
     * that is a favorite entry, is treated as no neighbour. Codes match fetchFile: 5101 found,
     * 5103 none backward, 5104 none forward.
     */
    private void executePrevNext(FileTask t) {
        try {
            if(getIntent() == null)
                return;
            if (t == null || t.context == null || t.handler == null) return;
            String outpath = getCurrentProvider().findAdjacentItem(t.context, t.handler, t.key, t.filter, t.forward, false, t.wrap);
            LibraryEntry entry = LibraryEntry.parse(outpath);
            if(entry == null || entry.isFavorite())
                outpath = "";
            putStringExtra("file_name", outpath);
            if (outpath.isEmpty()) {
                if (!t.forward) {
                    t.handler.sendEmptyMessage(5103);
                } else {
                    t.handler.sendEmptyMessage(5104);
                }
            } else {
                t.handler.sendEmptyMessage(5101);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Renames through the current provider's moveItem with the key, the original path and the new
     * name. On success the parent folder's cached listing is dropped and 5020 is posted; otherwise
     * 5029 is posted and the status stays -1006.
     */
    private void executeRename(FileTask t) {
        try {
            setResultCode(-1006);
            if (t == null || t.browser == null || t.context == null || t.handler == null) return;
            boolean ok = getCurrentProvider().moveItem(t.context, t.handler, t.key, t.sourcePath, t.newName);
            if (ok) {
                clearCacheFor(t.context, FileUtils.parentPath(PathResolver.normalizePath(t.context, t.sourcePath)));
                t.handler.sendEmptyMessage(5020);
            } else {
                t.handler.sendEmptyMessage(5029);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies one file, or a folder recursively. It fails with -1051 when a stop is requested
     * (RemoteBrowser.isOnline), with -1 when isPending reports the browser busy, and with -1050
     * when an earlier step left -1051. On success it records the source-to-target pair in
     * pathMover and drops the destination's cached listing.
     */
    private boolean copyEntry(RemoteBrowser browser, Context context, Handler handler, String pathExt, String destDir, String sourcePath, boolean isDirectory) {
        try {
            if (RemoteBrowser.isOnline()) {
                setResultCode(-1051);
                return false;
            }
            if(RemoteBrowser.isPending(context, browser)) {
                setResultCode(-1);
                return false;
            }
            if (getProviderResult() == -1051) {
                setResultCode(-1050);
                return false;
            }
            setResultCode(-1050);
            putStringExtra("file_name", sourcePath);
            sourcePath = PathResolver.normalizePath(context, sourcePath);
            sourcePath = FileUtils.stripSlashes(sourcePath);
            destDir = FileUtils.stripSlashes(PathResolver.normalizePath(context, destDir));
            // An empty destination falls back to the current provider's base path.
            if (destDir == null || destDir.isEmpty())
                destDir = getRootPath();
            // Copying a file into its own folder, or a folder onto itself, is refused. For
            // example, source "a/b/x.pdf" with destination "a/b" compares parent "a/b" with "a/b"
            // and fails with -1050.
            String compareDir = isDirectory ? sourcePath : FileUtils.stripSlashes(FileUtils.parentPath(sourcePath));
            if (compareDir.equalsIgnoreCase(destDir)) {
                setResultCode(-1050);
                return false;
            }
            String rel = PathResolver.getRelativePath(context, sourcePath);
            if (isDirectory) {
                String childTargetDir = FileUtils.joinPaths(destDir, FileUtils.prefixSlash(FileUtils.stripSlashes(sourcePath)));
                prepareFile(context, sourcePath);
                // Folder contents are fetched with an empty extension filter through the source's
                // relative path. A null listing fails the copy without changing the status.
                List<String> templist = listProvider(browser, context, handler, rel, "");
                if (templist == null) {
                    return false;
                }
                for (String item : templist) {
                    // The stop and pending checks run again before each child, so a stop request
                    // ends a long folder copy between files.
                    if (RemoteBrowser.isOnline()) {
                        setResultCode(-1051);
                        return false;
                    }
                    if(RemoteBrowser.isPending(context, browser)) {
                        setResultCode(-1);
                        return false;
                    }
                    LibraryEntry entry = LibraryEntry.parse(item);
                    if(entry == null)
                        continue;
                    setResultCode(-1050);
                    // pathExt is passed on unchanged, and each child's isFavorite flag again
                    // chooses between the folder and file branches.
                    boolean ok = copyEntry(browser, context, handler, pathExt, childTargetDir, entry.getPath(), entry.isFavorite());
                    if (!ok) {
                        // A child that failed without setting a status gets -1050, so callers
                        // testing for a nonzero status see the failure.
                        if (getProviderResult() == 0)
                            setResultCode(-1050);
                        prepareFile(context, sourcePath);
                        return false;
                    }
                }
                prepareFile(context, sourcePath);
                setResultCode(0);
                return true;
            }
            // Three cases. Both ends remote: download to the local cache path, then upload from it
            // with fetchFile. Remote source with a non-remote destination: download straight to
            // finalPath. Otherwise the source is uploaded with fetchFile to the destination's
            // relative path.
            boolean isSourceRemote = PathResolver.isAbsolutePath(context, sourcePath);
            boolean isDestRemote = PathResolver.isAbsolutePath(context, destDir);
            if (isSourceRemote && isDestRemote) {
                String localCacheFile = PathResolver.toAbsolutePath(context, sourcePath);
                boolean resolved = PathResolver.isAbsolutePath(context, sourcePath);
                if (resolved) {
                    setResultCode(-1050);
                    prepareFile(context, sourcePath);
                    boolean downloaded = transferFileWith(getCurrentProvider(), context, handler, pathExt, sourcePath, -1L, localCacheFile, false);
                    if (!downloaded) {
                        if (getProviderResult() == 0)
                            setResultCode(-1050);
                        prepareFile(context, sourcePath);
                        return false;
                    }
                }
                setResultCode(-1050);
                // prepareFile on the destination makes its provider current, so the upload's
                // getCurrentProvider is the destination side.
                prepareFile(context, destDir);
                boolean fetchOk = getCurrentProvider().fetchFile(context, handler, PathResolver.normalizePath(context, destDir), localCacheFile, -1L);
                if (!fetchOk) {
                    if (getProviderResult() == 0)
                        setResultCode(-1050);
                    prepareFile(context, sourcePath);
                    return false;
                }
                // finalPath joins the slash-trimmed destination with the cache path. linkPaths
                // records cache path to finalPath in pathMover, and mapPath reads it later.
                String finalPath = FileUtils.trimSlash(PathResolver.normalizePath(context, destDir)) + FileUtils.prefixSlash(localCacheFile);
                String normalizedCache = PathResolver.normalizePath(context, localCacheFile);
                clearCacheFor(context, PathResolver.normalizePath(context, destDir));
                linkPaths(context, normalizedCache, finalPath);
            } else if (isSourceRemote && !isDestRemote) {
                setResultCode(-1050);
                prepareFile(context, sourcePath);
                String localCacheFile = PathResolver.toAbsolutePath(context, sourcePath);
                String finalPath = FileUtils.trimSlash(PathResolver.normalizePath(context, destDir)) + FileUtils.prefixSlash(localCacheFile);
                String normalizedCache = PathResolver.normalizePath(context, localCacheFile);
                try {
                    boolean downloaded = transferFileWith(getCurrentProvider(), context, handler, pathExt, normalizedCache, -1L, finalPath, false);
                    if (!downloaded) {
                        if (getProviderResult() == 0)
                            setResultCode(-1050);
                        prepareFile(context, sourcePath);
                        return false;
                    }
                } catch (Exception e) {
                }
                clearCacheFor(context, PathResolver.normalizePath(context, destDir));
                linkPaths(context, normalizedCache, finalPath);
            } else {
                setResultCode(-1050);
                prepareFile(context, destDir);
                String localCacheFile = PathResolver.toAbsolutePath(context, sourcePath);
                String finalPath = FileUtils.trimSlash(PathResolver.normalizePath(context, destDir)) + FileUtils.prefixSlash(localCacheFile);
                String normalizedCache = PathResolver.normalizePath(context, localCacheFile);
                boolean uploaded = getCurrentProvider().fetchFile(context, handler, PathResolver.getRelativePath(context, destDir), normalizedCache, -1L);
                if (!uploaded) {
                    if (getProviderResult() == 0)
                        setResultCode(-1050);
                    prepareFile(context, sourcePath);
                    return false;
                }
                clearCacheFor(context, PathResolver.normalizePath(context, destDir));
                linkPaths(context, normalizedCache, finalPath);
            }
            // Every exit selects the source's provider again, because the upload steps may have
            // switched to the destination's provider.
            prepareFile(context, sourcePath);
            setResultCode(0);
            return true;
        } catch (Exception e) {
            prepareFile(context, sourcePath);
            setResultCode(-1050);
            return false;
        }
    }

    /**
     * Same as transferFileWith with whatever provider is current.
     */
    private boolean transferFile(Context context, Handler handler, String aux, String localSource, long expectedSize, String localTarget, boolean newName) {
        return transferFileWith(getCurrentProvider(), context, handler, aux, localSource, expectedSize, localTarget, newName);
    }

    /**
     * Sets -1010 before copying, so a copyItem that returns false without its own status reads as
     * -1010. A null browser or an exception also yields false.
     */
    private boolean transferFileWith(RemoteBrowser browser, Context context, Handler handler, String pathExt, String localSource, long expectedSize, String localTarget, boolean newName) {
        try {
            setResultCode(-1010);
            if(browser == null)
                return false;
            return browser.copyItem(context, handler, pathExt, localSource, expectedSize, localTarget, newName);
        } catch (Exception e) {
            setResultCode(-1010);
            return false;
        }
    }

    /**
     * Moves one entry and posts 5073 first. A native move is used when source and destination are
     * on the same device and the joined target does not already exist as a local file. Otherwise,
     * or when the native move returns false, the entry is copied with copyEntry and the source is
     * then deleted.
     */
    private boolean moveEntry(RemoteBrowser browser, Context context, Handler handler, String pathExt, String destDir, String sourcePath, boolean isDirectory) {
        try {
            String internalKey = FileUtils.resolveToken(context, "#SD");
            String externalKey = FileUtils.resolveToken(context, "#EXT_SD");
            String source = "";
            String target = "";
            boolean samedevice = false;

            setResultCode(-1040);
            putStringExtra("file_name", sourcePath);
            FileUtils.postCode(handler, 5073);

            sourcePath = PathResolver.normalizePath(context, sourcePath);
            sourcePath = FileUtils.stripSlashes(sourcePath);
            destDir = FileUtils.stripSlashes(PathResolver.normalizePath(context, destDir));
            // An empty destination becomes "/", unlike copyEntry, which falls back to the
            // provider's base path.
            if (destDir == null || destDir.isEmpty())
                destDir = "/";
            String compareDir = isDirectory ? sourcePath : FileUtils.stripSlashes(FileUtils.parentPath(sourcePath));
            if(compareDir.equalsIgnoreCase(destDir)) {
                setResultCode(-1040);
                return false;
            }
            // Same device means one of three things: both paths are remote on devices with equal
            // display names, both lie under the "#SD" location, or both lie under a non-empty
            // "#EXT_SD" location.
            if (PathResolver.isAbsolutePath(context, sourcePath) && PathResolver.isAbsolutePath(context, destDir)) {
                ServerProfile src = ViewerHelper.findDevice(context, sourcePath);
                ServerProfile dest = ViewerHelper.findDevice(context, destDir);
                if (src == null || dest == null) {
                    setResultCode(-1040);
                    return false;
                }
                if (src.getDisplayName().equals(dest.getDisplayName())) {
                    String strx = FileUtils.joinPaths(destDir, FileUtils.prefixSlash(sourcePath));
                    // An existing local file at the joined target path skips the native move, so
                    // the copy-and-delete path handles the conflict.
                    if(!(new File(strx)).exists())
                        samedevice = true;
                }
            }  else if(sourcePath.startsWith(internalKey) && destDir.startsWith(internalKey)) {
                String strx = FileUtils.joinPaths(destDir, FileUtils.prefixSlash(sourcePath));
                if (!(new File(strx)).exists())
                    samedevice = true;
            } else if(!externalKey.isEmpty() && sourcePath.startsWith(externalKey) && destDir.startsWith(externalKey)) {
                String strx = FileUtils.joinPaths(destDir, FileUtils.prefixSlash(sourcePath));
                if (!(new File(strx)).exists())
                    samedevice = true;
            }
            if(samedevice) {
                prepareFile(context, sourcePath);
                source = PathResolver.getRelativePath(context, sourcePath);
                target = FileUtils.trimSlash(PathResolver.getRelativePath(context, destDir)) +
                        FileUtils.prefixSlash(sourcePath);
                // The native move gets relative paths. On success the normalized pair is recorded
                // and both the destination's and the source parent's cached listings are dropped.
                boolean moved = browser.moveItem(context, handler, pathExt, source, target);
                if (moved) {
                    target = FileUtils.trimSlash(PathResolver.normalizePath(context, destDir)) + FileUtils.prefixSlash(sourcePath);
                    source = PathResolver.normalizePath(context, sourcePath);
                    linkPaths(context, source, target);
                    clearCacheFor(context, destDir);
                    clearCacheFor(context, FileUtils.parentPath(sourcePath));
                    setResultCode(0);
                    return true;
                }
            }
            boolean copied = copyEntry(browser, context, handler, pathExt, destDir, sourcePath, isDirectory);
            if (!copied) {
                prepareFile(context, sourcePath);
                setResultCode(-1040);
                return false;
            }
            prepareFile(context, sourcePath);
            LibraryEntry entry = LibraryEntry.parse(sourcePath);
            if(entry == null)
                return false;
            // The entry is rebuilt with its favorite flag set to isDirectory, so deleteItems
            // receives the same directory marker that copyEntry used.
            entry.setFavorite(isDirectory);
            sourcePath = entry.toString();
            boolean deleted = browser.deleteItems(context, handler, sourcePath);
            // A failed delete returns false and leaves the status as the provider set it; the copy
            // already made stays in place.
            if (!deleted || getProviderResult() != 0) {
                prepareFile(context, sourcePath);
                return false;
            }
            prepareFile(context, sourcePath);
            // The selected items and counts come from the move's browser argument, not from the
            // current provider.
            putFileList("file_list", browser.getSelectedItems());
            putIntExtra("file_count", browser.getItemCount());
            putIntExtra("file_count_all", browser.getOpenCount());
            clearCacheFor(context, destDir);
            clearCacheFor(context, FileUtils.parentPath(entry.getPath()));
            setResultCode(0);
            return true;
        } catch (Exception e) {
            prepareFile(context, sourcePath);
            setResultCode(-1040);
            return false;
        }
    }

    /**
     * Null or empty gives false; otherwise a plain prefix test on the Google content-provider
     * authority.
     */
    private boolean isGoogleUri(String path) {
        if(path == null || path.isEmpty())
            return false;
        return path.startsWith("content://com.google");
    }

    /**
     * Null or empty gives false; otherwise a plain prefix test on the Dropbox content-provider
     * authority.
     */
    private boolean isDropboxUri(String path) {
        if(path == null || path.isEmpty())
            return false;
        return path.startsWith("content://com.dropbox");
    }

    /**
     * Picks the execute method for the task's operation; NONE and the connect operations do
     * nothing here. Task exceptions are swallowed here as well.
     */
    private void runTask(FileTask t) {
        try {
            if (t.operation == Operation.LIST) {
                executeList(t);
            } else if (t.operation == Operation.OPEN) {
                executeOpen(t);
            } else if (t.operation == Operation.OPEN_TWOPAGE) {
                executeOpen(t);
            } else if (t.operation == Operation.COPY) {
                executeCopy(t);
            } else if (t.operation == Operation.MOVE) {
                executeMove(t);
            } else if (t.operation == Operation.DELETE) {
                executeDelete(t);
            } else if (t.operation == Operation.RENAME) {
                executeRename(t);
            } else if (t.operation == Operation.PREV_NEXT) {
                executePrevNext(t);
            }
        } catch (Exception e) {
        } finally {
            // Queued tasks are started even when the task threw, and all task errors are swallowed
            // here.
            TaskQueues.startAll();
        }
    }

    /**
     * Browsers of type FILE, DROPBOX or ONEDRIVE get notifyConnected on the calling (main) thread.
     * Every other type gets it on a new background thread. The task moves on only when a code
     * decoded as CONNECT_OK or CONNECT_ERROR later reaches handleMessage.
     */
    private void executeConnect(FileTask fileTask) {
        if (fileTask == null || fileTask.handler == null) {
            return;
        }
        try {
            // A null browser throws here and is swallowed, and the task stays in the list until it
            // is replaced.
            if (fileTask.browser.getLocationType() == ServerProfile.ProtocolType.FILE) {
                fileTask.browser.notifyConnected(fileTask.context, fileTask.handler);
                return;
            } else if (fileTask.browser.getLocationType() == ServerProfile.ProtocolType.DROPBOX) {
                fileTask.browser.notifyConnected(fileTask.context, fileTask.handler);
                return;
            } else if (fileTask.browser.getLocationType() == ServerProfile.ProtocolType.ONEDRIVE) {
                fileTask.browser.notifyConnected(fileTask.context, fileTask.handler);
                return;
            }
            fileTask.browser.getLocationType();
            new Thread(() -> {
                try {
                    RemoteBrowser browser = fileTask.browser;
                    if(browser != null)
                        browser.notifyConnected(fileTask.context, fileTask.handler);
                } catch (Exception ignored) {}
            }).start();
        } catch (Exception e) {
        }
    }

    private void notifyConnectError(FileTask fileTask) {
        if (fileTask == null || fileTask.handler == null) {
            return;
        }
        // 5004 tells the caller's handler that the connection failed.
        fileTask.handler.sendEmptyMessage(5004);
    }

    private void notifyStart(FileTask fileTask) {
        if (fileTask == null || fileTask.handler == null) {
            return;
        }
        // 5009 is passed on to the caller's handler as the start notice.
        fileTask.handler.sendEmptyMessage(5009);
    }

    /**
     * Runs on the main looper. MSG_RESTART is handled before a task is needed. Otherwise the first
     * pending task is looked at (not removed), and 5009 is answered before the intent and task
     * checks. CONNECT runs executeConnect, CONNECT_ERROR removes the task and notifies, and
     * CONNECT_OK removes it and dispatches. Returns true only for handled messages.
     */
    private boolean handleMessage(Message msg) {
        try {
            if (msg.what == MSG_RESTART) {
                launchActivity(currentTask);
                return true;
            }
            FileTask task = null;
            if (!tasks.isEmpty()) {
                task = tasks.get(0);
                currentTask = task;
            }
            if (task == null) return false;
            if (msg.what == 5009) {
                notifyStart(task);
                return true;
            }
            if(getIntent() == null)
                return false;
            if (task.context == null || task.handler == null || task.operation == Operation.NONE) return false;
            if (Operation.fromCode(msg.what) == Operation.CONNECT) {
                executeConnect(task);
            } else if (Operation.fromCode(msg.what) == Operation.CONNECT_ERROR) {
                // The task is removed before the caller is notified, so a repeated error or OK
                // message cannot act on it twice.
                if (!tasks.isEmpty()) tasks.remove(0);
                notifyConnectError(task);
                return false;
            } else if (Operation.fromCode(msg.what) == Operation.CONNECT_OK) {
                if (!tasks.isEmpty()) tasks.remove(0);
                dispatchTask(task);
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The task is copied into runner before reset clears it, so the queued lambda keeps every
     * field (lists are shared by reference). OPEN and OPEN_TWOPAGE go to the OPEN queue and all
     * others to LIST; restartAll then runs the queues.
     */
    private void dispatchTask(FileTask task) {
        if (task == null || task.handler == null) return;
        try {
            final FileTask runner = new FileTask(task);
            task.reset();
            TaskAction action = TaskAction.LIST;
            if (runner.operation == Operation.OPEN || runner.operation == Operation.OPEN_TWOPAGE) {
                action = TaskAction.OPEN;
            }
            TaskQueues.enqueue(action, () -> runTask(runner));
            TaskQueues.restartAll();
        } catch (Exception e) {
        }
    }

    /**
     * Normalizes the path and selects its provider before listDirectory, so the listing runs on
     * the provider that owns the path.
     */
    public void listFilesFrom(Context context, Handler h, String path, String extensions,boolean b) {
        path = PathResolver.normalizePath(context, path);
        prepareFile(context,path);
        listDirectory(getCurrentProvider(), context, h, path, extensions, b);
    }

    /**
     * The task's context is cast to Activity; a non-Activity context throws inside the try and is
     * ignored.
     */
    public void launchActivity(FileTask t) {
        if(t == null)
            return;
        try {
            t.browser.onStart((Activity) t.context);
        } catch(Exception e) {
        }
    }

    /**
     * Lists with the full set of known extensions.
     */
    public void listFiles(Context context, Handler h, String path,boolean b) {
        listFilesFrom(context, h, path, FileTypes.getAllExtensions(), b);
    }

    /**
     * saveCache runs on the providers in a fixed order; one exception skips all those after it.
     */
    public void initProviders(Context context) {
        try {
            getLocalProvider().saveCache(context);
            getSdCardProvider().saveCache(context);
            getSftpProvider().saveCache(context);
            getSmbProvider().saveCache(context);
            getSmb2Provider().saveCache(context);
            getGoogleDriveProvider().saveCache(context);
            getDropboxProvider().saveCache(context);
            getWebDavProvider().saveCache(context);
            getOneDriveProvider().saveCache(context);
        } catch(Exception e) {
        }
    }

    /**
     * Despite the name this queues a MOVE of filelist into target, and moveFiles calls it. It
     * clears pathMover first, resets counts and the stop flag, and checks storage permissions:
     * first for the source, then for the target only when the source is permitted. A permission
     * request, an unavailable provider or the Wi-Fi rule ends it early.
     */
    public void deleteFiles(Context context, Handler h, String target, List<String> filelist) {
        if(getIntent() == null)
            return;
        if(context == null || h == null)
            return;
        try {
            FileUtils.resetState();
            setCancelled(false);
            getCurrentProvider().resetCounts();
            clearPathMover();
            putIntExtra("file_count_all", 0);
            putIntExtra("file_count", 0);
            setResultCode(-1040);
            // An empty or null list ends without posting a code, leaving status -1040.
            if(filelist == null || filelist.size()<= 0)
                return;
            prepareFile(context, filelist.get(0));
            PathResolver.toAbsolutePath(context, filelist.get(0));
            if (!ViewerHelper.hasStoragePerm(context, filelist.get(0))) {
                // When requestStoragePerm returns true the method returns, so the caller has to
                // start the move again after the user answers.
                if (ViewerHelper.requestStoragePerm(context, filelist.get(0)))
                    return;
            } else {
                if (!ViewerHelper.hasStoragePerm(context, target)) {
                    if (ViewerHelper.requestStoragePerm(context, target))
                        return;
                }
            }
            // On API 23 and above a missing WRITE_EXTERNAL_STORAGE grant is requested with code
            // 119 and the move stops. Context must be an Activity here, or the cast throws and the
            // catch posts 5079.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 119);
                    return;
                }
            }
            if (!RemoteBrowser.isAvailable(context, FileTaskController.this.getCurrentProvider())) {
                FileUtils.postCode(h, 5039);
                return;
            }
            if (ViewerHelper.isNetworkListWifi() && !RemoteBrowser.isWifiConnected(context)) {
                setResultCode(-901);
                FileUtils.postCode(h, 5051);
                return;
            }
            enqueueMove(getCurrentProvider(), context, h, target, filelist);
        }
        catch(Exception e) {
            setResultCode(-1040);
            FileUtils.postCode(h,5079);
        }
    }

    /**
     * Turns a listing entry into a download: the normalized path is the source, the absolute path
     * is the cache target, and the stamp is the expected size, with 0 or less turned into -1. For
     * example, stamp 0 becomes -1, stamp 2048 stays 2048. The open mode code goes into
     * "file_open_mode" first; an exception sets -5 with no code posted.
     */
    public void openFileWithMode(Context context, Handler H, String listPath, ContentType openmode,boolean noCache) {
        try {
            putIntExtra("file_open_mode", openmode.getCode());
            LibraryEntry entry = LibraryEntry.parse(listPath);
            if(entry == null)
                return;
            String path = PathResolver.normalizePath(context, entry.getPath());
            String targetname = PathResolver.toAbsolutePath(context, entry.getPath());
            long size = entry.getStamp();
            if(size <= 0) size = -1;
            downloadFile(context, H, path, size, targetname, listPath,noCache);
        }
        catch(Exception e) {
            setResultCode(-5);
        }
    }

    /**
     * Neighbour lookup over all known extensions.
     */
    public void downloadRemote(Context context, Handler h, String setpath, boolean getnext,boolean loop) {
        fetchFile(context, h, setpath, FileTypes.getAllExtensions(),getnext, loop);
    }

    /**
     * A refresh first removes this path's entry from ShuffledListCache, then the LIST task is
     * queued like the others.
     */
    public void enqueueList(RemoteBrowser browser, Context context, Handler h, String path, String extensions,boolean b) {
        if (browser == null || context == null || h == null) return;
        if (b) {
            ShuffledListCache.removeEntry(path);
        }
        bindHandlers();
        browser.setHandler(this.handler);
        FileTask t = new FileTask();
        t.operation = Operation.LIST;
        t.browser = browser;
        t.context = context;
        t.handler = h;
        t.listPath = path;
        t.extensions = extensions;
        t.refresh = b;
        tasks.clear();
        tasks.add(t);
        this.handler.sendEmptyMessage(Operation.CONNECT.getCode());
    }

    /**
     * prepareFile on the original path makes its provider current, and that provider is used both
     * to queue and to run the rename.
     */
    public void renameFile(Context context, Handler h, String pathExt, String original, String newname) {
        if(getIntent() == null)
            return;
        if(context == null || h == null)
            return;
        try {
            FileUtils.resetState();
            prepareFile(context, original);
            enqueueRename(getCurrentProvider(), context, h, pathExt,  original, newname);
        }
        catch(Exception e) {
            FileUtils.postCode(h,5029);
        }
    }

    public String getLastPath() {
        return getCurrentProvider().getCurrentPath();
    }

    public long getFileCount() {
        return getCurrentProvider().getLastRequestTime();
    }

    public long getFileCountAll() {
        return getCurrentProvider().getLastLoadTime();
    }

    /**
     * Reads the current provider's cached listing through loadList. Callers treat null as nothing
     * cached for that path.
     */
    public List<String> listFolder(Context context, String listPath) {
        return listWith(getCurrentProvider(), context, listPath);
    }

    /**
     * Passes the normalized path to the current provider's findRootDir, the same call setListPath
     * makes.
     */
    public void removeFromCache(Context context, String path) {
        RemoteBrowser provider = getCurrentProvider();
        provider.findRootDir(context, PathResolver.normalizePath(context, path));
    }

    public List<String> listWith(RemoteBrowser browser, Context context, String listPath) {
        if (browser == null) return null;
        return browser.loadList(context, listPath);
    }

    /**
     * Selects the provider for a path. A non-absolute path selects local. An absolute path with a
     * known device goes through switchToDomain. Without a device, a Google or Dropbox content URI
     * selects that provider, and any other path leaves the current provider unchanged.
     */
    public void prepareFile(Context context, String path) {
        path = PathResolver.normalizePath(context, path);
        if(PathResolver.isAbsolutePath(context, path)) {
            ServerProfile dev = ViewerHelper.findDevice(context, path);
            if (dev == null) {
                if (isGoogleUri(path)) {
                    switchProvider(googleDriveProvider);
                } else if (isDropboxUri(path)) {
                    switchProvider(dropboxProvider);
                }
                return;
            }
            switchToDomain(context, dev);
        } else {
            selectLocal(context);
        }
    }

    /**
     * Reads through getList, a different provider call from listFolder's loadList; executeOpen
     * uses this one for download-all.
     */
    public List<String> listEntries(RemoteBrowser browser, Context context, String listPath) {
        if (browser == null) return null;
        return browser.getList(context, listPath);
    }

    public String getCurrentPath() {
        return getPathName(false);
    }

    /**
     * The outgoing provider is given prepare() through unsetProvider only when it is not already
     * local; the result is always true.
     */
    public boolean selectLocal(Context context) {
        if(getCurrentProvider() != getLocalProvider())
            unsetProvider(context);
        switchProvider(localProvider);
        return true;
    }

    public String getPathName(boolean getfull) {
        return getCurrentProvider().getRootDir();
    }

    /**
     * setChanged on the current provider is the whole effect.
     */
    public void clearCache(Context context) {
        getCurrentProvider().setChanged(context);
    }

    public void releaseProviders() {
        RemoteBrowser.requestSync();
    }

    public RemoteBrowser getCurrentProvider() {
        return currentProvider;
    }

    /**
     * Maps a path to a provider the same way switchToDomain does, without switching. Non-absolute
     * paths, and absolute paths with no device and no Google or Dropbox URI, map to the local
     * provider.
     */
    public RemoteBrowser providerFor(Context context, String listPath) {
        listPath = PathResolver.normalizePath(context, listPath);
        if(PathResolver.isAbsolutePath(context, listPath)) {
            ServerProfile dev = ViewerHelper.findDevice(context, listPath);
            if (dev != null) {
                String domain = dev.getDisplayName();
                if ((dev.getProtocol() == ServerProfile.ProtocolType.GDRIVE) || (domain.startsWith("google_drive#") && domain.contains("@") || domain.startsWith("content://"))) {
                    return googleDriveProvider;
                } else if(dev.getProtocol() == ServerProfile.ProtocolType.DROPBOX) {
                    return dropboxProvider;
                } else if (dev.getProtocol() == ServerProfile.ProtocolType.SMB) {
                    return smbProvider;
                } else if (dev.getProtocol() == ServerProfile.ProtocolType.SMB2) {
                    return smb2Provider;
                } else if (dev.getProtocol() == ServerProfile.ProtocolType.SFTP) {
                    return sftpProvider;
                } else if (dev.getProtocol() == ServerProfile.ProtocolType.WEBDAV) {
                    return webDavProvider;
                }else if (dev.getProtocol() == ServerProfile.ProtocolType.ONEDRIVE) {
                    return oneDriveProvider;
                } else {
                    return sdCardProvider;
                }
            }
            if (isGoogleUri(listPath)) {
                return googleDriveProvider;
            } else if (isDropboxUri(listPath)) {
                return dropboxProvider;
            }
            return localProvider;
        }
        return localProvider;
    }

    /**
     * Writes the shared RemoteBrowser flag that copyEntry reads through isOnline. True (as stop()
     * sets) makes copies fail with -1051; the entry points pass false at their start.
     */
    public void setCancelled(boolean cancel) {
        RemoteBrowser.setOnline(cancel);
    }

    public GoogleDriveClient getGoogleDriveProvider() {
        return googleDriveProvider;
    }

    /**
     * Picks a provider for the device with the same precedence as providerFor. The outgoing
     * provider is prepared when it differs from the new one. The device is set on the new provider
     * both before and after switchProvider, and this instance is returned for chaining.
     */
    public FileTaskController switchToDomain(Context context, ServerProfile dev) {
        if(dev == null)
            return this;
        RemoteBrowser out = null;
        String domain = dev.getDisplayName();
        if((dev.getProtocol() == ServerProfile.ProtocolType.GDRIVE) || (domain.startsWith("google_drive#") && domain.contains("@") || domain.startsWith("content://")))
            out = googleDriveProvider;
        else if(dev.getProtocol() == ServerProfile.ProtocolType.DROPBOX)
            out = dropboxProvider;
        else if (dev.getProtocol() == ServerProfile.ProtocolType.SMB)
            out = smbProvider;
        else if (dev.getProtocol() == ServerProfile.ProtocolType.SMB2)
            out = smb2Provider;
        else if (dev.getProtocol() == ServerProfile.ProtocolType.SFTP)
            out = sftpProvider;
        else if(dev.getProtocol() == ServerProfile.ProtocolType.WEBDAV)
            out = webDavProvider;
        else if(dev.getProtocol() == ServerProfile.ProtocolType.ONEDRIVE)
            out = oneDriveProvider;
        else
            out = sdCardProvider;

        if(out != null) {
            RemoteBrowser org = currentProvider;
            if(org != null && org != out)
                unsetProvider(context);
            out.setLocation(dev);
            switchProvider(out);
            out.setLocation(dev);
        }
        return this;
    }

    public DropboxFileService getDropboxProvider() {
        return dropboxProvider;
    }

    /**
     * Null becomes an empty list. Any value that is not an ArrayList (such as a fixed-size
     * Arrays.asList result) fails the cast and throws.
     */
    public void putFileList(String key, List<String> value) {
        if(value == null) {
            value = new ArrayList<>();
        }
        ArrayList<String> temp = (ArrayList<String>) value;
        getIntent().putStringArrayListExtra(key, temp);
    }

    public FileCache getLocalProvider() {
        return localProvider;
    }

    public FtpSupport getSdCardProvider() {
        return sdCardProvider;
    }

    public OneDriveStorage getOneDriveProvider() {
        return oneDriveProvider;
    }

    public void putStringExtra(String key, String value) {
        getIntent().putExtra(key,value);
    }

    public SftpClient getSftpProvider() {
        return sftpProvider;
    }

    /**
     * Writes the status through RemoteBrowser.reportError; getProviderResult reads it back from
     * StatusHolder.
     */
    public void setResultCode(int result) {
        setProviderResult(getCurrentProvider(), result);
    }

    public SmbCacheStore getSmbProvider() {
        return smbProvider;
    }

    public void setProviderResult(RemoteBrowser browser, int result) {
        RemoteBrowser.reportError(browser, result);
    }

    public Smb2Cache getSmb2Provider() {
        return smb2Provider;
    }

    public WebDavStorage getWebDavProvider() {
        return webDavProvider;
    }

    /**
     * Fetches with all extensions on the current provider; executeOpen uses it when getList has
     * nothing cached.
     */
    private List<String> listPath(Context context, Handler h, String path) {
        return listProvider(getCurrentProvider(), context, h, path, FileTypes.getAllExtensions());
    }

    /**
     * A null browser gives null, which callers treat as a failed fetch.
     */
    private List<String> listProvider(RemoteBrowser browser, Context context, Handler h, String path, String extensions) {
        if (browser == null) return null;
        return browser.fetchItems(context, h, path, extensions);
    }

    public KeyValueStore getPathMover() {
        return pathMover;
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * A missing key yields a new empty list that is not stored in the intent.
     */
    public List<String> getStringListExtra(String key) {
        ArrayList<String> temp = getIntent().getStringArrayListExtra(key);
        if(temp == null)
            temp = new ArrayList<String>();
        return temp;
    }

    public boolean getBoolExtra(String key) {
        return getIntent().getBooleanExtra(key, false);
    }

    public boolean unsetProvider(Context context) {
        return unsetProviderWith(context, getCurrentProvider());
    }

    public int getIntExtra2(String key) {return getIntent().getIntExtra(key, 0);}

    /**
     * Calls prepare() on the browser and returns its result; null gives false.
     */
    public boolean unsetProviderWith(Context context, RemoteBrowser browser) {
        if (browser == null) return false;
        return browser.prepare(context);
    }

    /**
     * A missing key reads as "", so callers never see null.
     */
    public String getStringExtra2(String key) {
        String stemp = getIntent().getStringExtra(key);
        if(stemp == null)
            stemp = "";
        return stemp;
    }

    public int getProviderResult() {
        return getProviderResultFor(getCurrentProvider());
    }

    /**
     * Any non-null browser gets the single status from StatusHolder, whichever provider set it;
     * null gives 0, which reads as success.
     */
    public int getProviderResultFor(RemoteBrowser browser) {
        int out;
        if(browser == null)
            out = 0;
        else
            out = StatusHolder.getStatus();
        return out;
    }

    public String getCurrentName() {
        return getCurrentProvider().getRootDir();
    }

    public String getRootPath() {
        return getCurrentProvider().getBasePath();
    }

    /**
     * Both paths must parse as entries or nothing is stored. The stored pair is slash-stripped and
     * normalized, and a later pair with the same source replaces the earlier one.
     */
    public void linkPaths(Context context, String source, String target) {
        LibraryEntry tmpentry = LibraryEntry.parse(source);
        if(tmpentry == null)
            return;
        LibraryEntry tgentry = LibraryEntry.parse(target);
        if(tgentry == null)
            return;
        source = FileUtils.stripSlashes(tmpentry.getPath());
        target = FileUtils.stripSlashes(tgentry.getPath());
        source = PathResolver.normalizePath(context, source);
        target = PathResolver.normalizePath(context, target);
        pathMover.put(source, target);
    }

    /**
     * Callers treat a negative result as not found.
     */
    public int findIndex(Context context, List<String> filelist, String key) {
        return getCurrentProvider().indexOfItem(context, filelist, key);
    }

    /**
     * removeCache runs on all nine providers, because the caller may not know which one cached the
     * folder. One exception skips the providers after it.
     */
    public void clearCacheFor(Context context, String safeDir) {
        try {
            getLocalProvider().removeCache(context, safeDir);
            getSdCardProvider().removeCache(context, safeDir);
            getSftpProvider().removeCache(context, safeDir);
            getSmbProvider().removeCache(context, safeDir);
            getSmb2Provider().removeCache(context, safeDir);
            getGoogleDriveProvider().removeCache(context, safeDir);
            getDropboxProvider().removeCache(context, safeDir);
            getWebDavProvider().removeCache(context, safeDir);
            getOneDriveProvider().removeCache(context, safeDir);
        } catch(Exception e) {
        }
    }

    /**
     * Same order and exception behaviour as clearCacheFor, dropping every cached listing.
     */
    public void clearAll() {
        try {
            getLocalProvider().clearCachedList();
            getSdCardProvider().clearCachedList();
            getSftpProvider().clearCachedList();
            getSmbProvider().clearCachedList();
            getSmb2Provider().clearCachedList();
            getGoogleDriveProvider().clearCachedList();
            getDropboxProvider().clearCachedList();
            getWebDavProvider().clearCachedList();
            getOneDriveProvider().clearCachedList();
        } catch(Exception e) {
        }
    }

    public void clearPathMover() {
        pathMover.clear();
    }

    /**
     * Same checks as deleteFiles but queues a COPY and leaves pathMover as it is, so earlier pairs
     * stay until replaced. Failures post 5069 and the Wi-Fi rule posts 5051.
     */
    public void copyFiles(Context context, Handler h, String target, List<String> filelist) {
        if(getIntent() == null)
            return;
        if(context == null || h == null)
            return;
        try {
            FileUtils.resetState();
            setCancelled(false);
            getCurrentProvider().resetCounts();
            putIntExtra("file_count_all", 0);
            putIntExtra("file_count", 0);
            setResultCode(-1050);

            if(filelist == null || filelist.size()<= 0)
                return;
            prepareFile(context, filelist.get(0));
            PathResolver.toAbsolutePath(context, filelist.get(0));
            if (!ViewerHelper.hasStoragePerm(context, filelist.get(0))) {
                if (ViewerHelper.requestStoragePerm(context, filelist.get(0)))
                    return;
            } else {
                if (!ViewerHelper.hasStoragePerm(context, target)) {
                    if (ViewerHelper.requestStoragePerm(context, target))
                        return;
                }
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 119);
                    return;
                }
            }
            if (!RemoteBrowser.isAvailable(context, FileTaskController.this.getCurrentProvider())) {
                FileUtils.postCode(h, 5069);
                return;
            }
            if (ViewerHelper.isNetworkListWifi() && !RemoteBrowser.isWifiConnected(context)) {
                setResultCode(-901);
                FileUtils.postCode(h, 5051);
                return;
            }
            enqueueCopy(getCurrentProvider(), context, h, target, filelist);
        }
        catch(Exception e) {
            setResultCode(-1050);
            FileUtils.postCode(h,5069);
        }
    }

    /**
     * Only the current provider sees the result, so the provider that started the activity must
     * still be current when it returns.
     */
    public boolean onActivityResult(Context context, int requestcode, int resultcode, Intent intent) {
        RemoteBrowser temp = getCurrentProvider();
        if(temp == null)
            return false;
        return temp.onActivityResult(context, requestcode, resultcode, intent);
    }

    /**
     * Checks only the first source's storage permission, since there is no destination. Otherwise
     * it follows copyFiles, with 5039 for failures.
     */
    public void deleteList(Context context, Handler h, List<String> filelist) {
        if(getIntent() == null)
            return;
        if(context == null || h == null)
            return;
        try {
            FileUtils.resetState();
            setCancelled(false);
            getCurrentProvider().resetCounts();
            putIntExtra("file_count_all", 0);
            putIntExtra("file_count", 0);
            setResultCode(-1030);

            if(filelist == null || filelist.size()<= 0)
                return;
            prepareFile(context, filelist.get(0));
            if (!ViewerHelper.hasStoragePerm(context, filelist.get(0))) {
                if (ViewerHelper.requestStoragePerm(context, filelist.get(0)))
                    return;
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 119);
                    return;
                }
            }
            if (!RemoteBrowser.isAvailable(context, FileTaskController.this.getCurrentProvider())) {
                FileUtils.postCode(h, 5039);
                return;
            }
            if (ViewerHelper.isNetworkListWifi() && !RemoteBrowser.isWifiConnected(context)) {
                setResultCode(-901);
                FileUtils.postCode(h, 5051);
                return;
            }
            enqueueDelete(getCurrentProvider(), context, h, filelist);
        }
        catch(Exception e) {
            FileUtils.postCode(h,5039);
        }
    }

    /**
     * Returns the current provider's requiresLogin result directly; false only when there is no
     * provider.
     */
    public boolean isProviderReady(Context context) {
        RemoteBrowser temp = getCurrentProvider();
        if(temp == null)
            return false;
        return temp.requiresLogin(context);
    }

    public void deleteVarargs(Context context, Handler h, String... filelist) {
        try {
            // Arrays.asList is fixed-size, so the paths are copied into an ArrayList before
            // deleteList takes them.
            List<String> temp = new ArrayList<>(Arrays.asList(filelist));
            deleteList(context, h, temp);
        } catch(Exception e) {
            FileUtils.postCode(h,5039);
        }
    }

    /**
     * Always starts the Drive provider with the activity, whichever provider is current.
     */
    public void bindActivity(Activity targetActivity) {
        if(targetActivity == null)
            return;
        try {
            getGoogleDriveProvider().onStart(targetActivity);
        } catch(Exception e) {
        }
    }

    // The names the screens, dialogs and providers call for the members above.
    public void openFile(Context context, Handler h, String listPath, ContentType openmode, boolean noCache) { openFileWithMode(context, h, listPath, openmode, noCache); }

    public void openFileAsync(Context context, Handler h, String listPath, ContentType openmode, boolean noCache) { openFileWithMode(context, h, listPath, openmode, noCache); }

    public void openRemoteFile(Context context, Handler h, String listPath, ContentType openmode, boolean noCache) { openFileWithMode(context, h, listPath, openmode, noCache); }

    public void addHistoryEntry(Context context, Handler h, String listPath, ContentType openmode, boolean noCache) { openFileWithMode(context, h, listPath, openmode, noCache); }

    public void openNeighbor(Context context, Handler h, String path, boolean getnext, boolean loop) { downloadRemote(context, h, path, getnext, loop); }

    public void openAdjacent(Context context, Handler h, String path, boolean getnext, boolean loop) { downloadRemote(context, h, path, getnext, loop); }

    /**
     * Forwards to deleteFiles, which is the method that queues the move.
     */
    public void moveFiles(Context context, Handler h, String target, List<String> filelist) { deleteFiles(context, h, target, filelist); }

    /**
     * A single path is wrapped into a list through deleteVarargs.
     */
    public void deleteFile(Context context, Handler h, String path) { deleteVarargs(context, h, path); }

    public void loadFolder(Context context, Handler h, String path, boolean b) { listFiles(context, h, path, b); }

    public void loadFileList(Context context, Handler h, String path, String extensions, boolean b) { listFilesFrom(context, h, path, extensions, b); }

    public boolean startLoad(RemoteBrowser browser, Context context, Handler h, String path, String extensions, boolean b) { return listAndNotify(browser, context, h, path, extensions, b); }

    public List<String> getShuffledCacheLists(RemoteBrowser browser, Context context, String listPath) { return listEntries(browser, context, listPath); }

    public int indexOfBookmark(Context context, List<String> filelist, String key) { return findIndex(context, filelist, key); }

    public RemoteBrowser currentToken() { return getCurrentProvider(); }

    public RemoteBrowser getSortMode() { return getCurrentProvider(); }

    public void saveFolder(Context context, String path) { prepareFile(context, path); }

    public void setCurrentFolder(Context context, String path) { prepareFile(context, path); }

    public void onAuthComplete(Activity activity) { bindActivity(activity); }

    public void openMenu(Activity activity) { bindActivity(activity); }

    public void handlePending(Activity activity) { bindActivity(activity); }

    public boolean attach(Activity activity) { return isProviderReady(activity); }

    /**
     * Sets the flag copyEntry checks before each file, so a copy or move in progress stops between
     * files with -1051.
     */
    public void stop() { setCancelled(true); }

    public void setStopRequested(boolean cancel) { setCancelled(cancel); }

    /**
     * This and the setters after it all write the one shared status through setResultCode.
     */
    public void setState(int result) { setResultCode(result); }

    public void setStatus(int result) { setResultCode(result); }

    public void setMode(int result) { setResultCode(result); }

    public void setLastError(int result) { setResultCode(result); }

    public void setErrorCode(int result) { setResultCode(result); }

    public void setListState(int result) { setResultCode(result); }

    /**
     * These getters read the one shared status that the setters above write.
     */
    public int getState() { return getProviderResult(); }

    public int getLastError() { return getProviderResult(); }

    public int getErrorCode() { return getProviderResult(); }

    public String getString(String key) { return getStringExtra2(key); }

    public String getStringValue(String key) { return getStringExtra2(key); }

    public List<String> getStringList(String key) { return getStringListExtra(key); }

    public List<String> getListExtra(String key) { return getStringListExtra(key); }

    public List<String> getListValue(String key) { return getStringListExtra(key); }

    public int getInt(String key) { return getIntExtra2(key); }

    public int getIntExtra(String key) { return getIntExtra2(key); }

    public int getIntValue(String key) { return getIntExtra2(key); }

    public boolean getBoolean(String key) { return getBoolExtra(key); }

    public Intent getResultIntent() { return getIntent(); }

    public void putList(String key, List<String> value) { putFileList(key, value); }

    public void putString(String key, String value) { putStringExtra(key, value); }

    public void putValue(String key, String value) { putStringExtra(key, value); }

    public String getListPath() { return getCurrentPath(); }

    // The list path is the current provider's root dir, which getCurrentPath reads back.
    public void setListPath(Context context, String path) { getCurrentProvider().findRootDir(context, path); }

    // The Dropbox provider holds the sign-in state DropboxManager reads.
    public DropboxFileService getTransferState() { return dropboxProvider; }

    // Settings maps a path through the source-to-target pairs of the last copy or move.
    public FileTaskController getPathMapper() { return this; }

    /**
     * Keys are the normalized, slash-stripped source paths linkPaths stored, so path must be in
     * that form to match. A missing or empty target returns path unchanged.
     */
    public String mapPath(String path) {
        String target = pathMover.getString(path);
        return target == null || target.isEmpty() ? path : target;
    }

    /** What the file list shows beside a server entry: the protocol's name. */
    public static class ServerInfo {
        public final String title;

        ServerInfo(String title) { this.title = title; }
    }

    /**
     * An unknown device gives an empty title.
     */
    public ServerInfo getServerInfo(Context context, String path) {
        ServerProfile dev = ViewerHelper.findDevice(context, path);
        return new ServerInfo(dev == null ? "" : dev.getProtocolName());
    }

    // Empty hooks around list and open tasks.
    private void noop(int code) {}

    private void onListEnd() {}

    private void onOpenEnd() {}

    private boolean onListStart() {
        return true;
    }

    /**
     * Each operation reads its own fields: LIST uses listPath, extensions and refresh; OPEN uses
     * key, source, target, size and noCache; COPY uses destDir and copySources; MOVE uses moveDest
     * and moveSources; DELETE uses deletePaths; RENAME uses key, sourcePath and newName; PREV_NEXT
     * uses key, filter, forward and wrap.
     */
    public static class FileTask {
        public Operation operation = Operation.NONE;
        public RemoteBrowser browser = null;
        public Context context = null;
        public Handler handler = null;
        public String key = "";
        public String listPath = "";
        public String extensions = "";
        public boolean refresh = false;
        public String source = "";
        public String target = "";
        public long size = 0;
        public int lastCode = -1;
        public boolean noCache = false;
        public String destDir = "";
        public List<String> copySources = null;
        public String moveDest = "";
        public List<String> moveSources = null;
        public String sourcePath = "";
        public String newName = "";
        public List<String> deletePaths = null;
        public String filter = "";
        public boolean forward = false;
        public boolean wrap = false;

        public FileTask() {
        }

        /**
         * dispatchTask calls this on the original task right after copying it, so the queued copy
         * is the only one with live values.
         */
        public void reset() {
            operation = Operation.NONE;
            browser = null;
            context = null;
            handler = null;
            key = "";
            listPath = "";
            extensions = "";
            refresh = false;
            source = "";
            target = "";
            size = 0;
            lastCode = -1;
            noCache = false;
            destDir = "";
            copySources = null;
            moveDest = "";
            moveSources = null;
            sourcePath = "";
            newName = "";
            deletePaths = null;
            filter = "";
            forward = false;
        }

        /**
         * A field-by-field copy: the lists, browser, context and handler are shared by reference
         * with the original, not duplicated.
         */
        void copyFrom(FileTask other) {
            operation = other.operation;
            browser = other.browser;
            context = other.context;
            handler = other.handler;
            key = other.key;
            listPath = other.listPath;
            extensions = other.extensions;
            refresh = other.refresh;
            source = other.source;
            target = other.target;
            size = other.size;
            lastCode = other.lastCode;
            noCache = other.noCache;
            destDir = other.destDir;
            copySources = other.copySources;
            moveDest = other.moveDest;
            moveSources = other.moveSources;
            sourcePath = other.sourcePath;
            newName = other.newName;
            deletePaths = other.deletePaths;
            filter = other.filter;
            forward = other.forward;
            wrap = other.wrap;
        }

        /**
         * dispatchTask uses this to make the snapshot that runs on the task queue.
         */
        public FileTask(FileTask other) {
            copyFrom(other);
        }
    }

}
