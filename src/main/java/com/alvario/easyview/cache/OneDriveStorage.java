/*
 * Connects the app's remote browser to a cloud drive account, and lists, downloads, uploads,
 * renames and deletes its items. notifyConnected either reuses the signed-in service held in
 * serviceRef or starts authenticate, whose callback stores the new service there. The list, upload
 * and download operations copy serviceRef into the service field before calling it, while moveItem
 * and deleteFile take it through getService. Listings built by fetchItems put each item's id in
 * the entry's tags, and copyItem, moveItem and deleteFile read that id back from the tags.
 * isSupported(Context), and so resetAccount, can clear serviceRef, so the next connect signs in
 * again.
 */
package com.alvario.easyview.cache;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.alvario.easyview.cache.binder.ContextBinder;
import com.alvario.easyview.res.R;
import com.alvario.easyview.support.DocumentFiles;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;
import app.book.nav.StatusHolder;
import q.g.a.a.f;
import q.g.a.b.c;
import q.g.a.c.b;
import q.g.a.c.e;
import q.g.a.d.f0;
import q.g.a.d.p_2;
import q.g.a.d.v_2;

public class OneDriveStorage extends RemoteBrowser {

    /**
     * Working copy of the service, refreshed from serviceRef or getService at the start of most
     * operations that call it.
     */
    private p_2 service;
    /**
     * Built once by the first notifyConnected call and reused afterwards, so it stays bound to the
     * context passed on that first call.
     */
    private c<Void> connectCallback;
    /**
     * Holds the signed-in service. It is set only by authenticate's success callback and cleared
     * by isSupported(Context), and it is the value that hasSession and getService test.
     */
    private final AtomicReference<p_2> serviceRef = new AtomicReference<p_2>();

    /**
     * Marks the location with the cloud-drive protocol and derives the cache name from baseSuffix,
     * giving "easyview.ftp.cache.OneDrive"; itemWait starts at 0.
     */
    public OneDriveStorage() {
        locationType = ServerProfile.ProtocolType.ONEDRIVE;
        baseSuffix = "OneDrive";
        cacheName = "easyview.ftp.cache." + baseSuffix;
        getLocation().setProtocolType(locationType);
        itemWait = 0;
    }

    /**
     * Records the account on the current location and registers a matching ServerProfile with
     * ViewerHelper. Message 5009 goes to the inherited handler only when addDevice returns true.
     * Any exception is ignored, so a connect that calls this still goes on to report success.
     */
    private void setupAccount() {
        try {
            getLocation().setProtocolType(ServerProfile.ProtocolType.ONEDRIVE);
            getLocation().setAccount("onedrive");
            ServerProfile new_device = new ServerProfile();
            new_device.setProtocolType(ServerProfile.ProtocolType.ONEDRIVE);
            new_device.setAccount("onedrive");
            if (ViewerHelper.addDevice(new_device))
                FileUtils.sendMessage(handler, 5009);
        } catch (Exception ex) {
        }
    }

    /**
     * The anonymous configuration supplies the client id from the string resources through i() and
     * the four requested scopes through j(). The built client is then passed the Debug constant
     * before it is returned to authenticate.
     */
    private e buildClient(final Activity activity) {
        e oneDriveClient = q.g.a.c.c.f(new f() {

            @Override
            public String i() {
                return FileUtils.getString(activity, R.string.onedrive_client_id);
            }

            @Override
            public String[] j() {
                return new String[]{"offline_access",
                        "wl.offline_access",
                        "onedrive.readwrite",
                        "onedrive.appfolder"};
            }
        });
        oneDriveClient.d().d(q.g.a.g.c.Debug);
        return oneDriveClient;
    }

    /**
     * Starts sign-in from the activity; the outcome arrives later on setupCallback rather than as
     * a return value. On success the result is stored in serviceRef before callback.a(null) runs,
     * so a caller reacting to that callback already finds the service through getService. Errors
     * are forwarded unchanged. If starting the flow throws, the exception is swallowed and no
     * callback is made.
     */
    private synchronized void authenticate(final Activity activity, c<Void> callback) {
        c<p_2> setupCallback = new ContextBinder<p_2>(activity) {
            @Override
            public void c(b e) {
                if (callback != null)
                    callback.c(e);
            }

            @Override
            public void a(p_2 result) {
                // reuse this service instance later using serviceRef.get() through OneDriveStorage.getService().
                serviceRef.set(result);
                if (callback != null)
                    callback.a(null);
            }

        };
        try {
            f0.a authConfig = new f0.a();
            authConfig.e(buildClient(activity));
            authConfig.i(activity, setupCallback);
        } catch (Exception ex) {
        }
    }

    /**
     * Throws UnsupportedOperationException instead of returning null when no service is held.
     * notifyConnected catches exactly that exception to decide to start authenticate.
     */
    private synchronized p_2 getService() {
        if (serviceRef.get() == null)
            throw new UnsupportedOperationException("Unable to generate a new service object");
        return serviceRef.get();
    }

    public static boolean isSupported() { return isSdkSupported(); }

    /**
     * True on API level 19 and later.
     */
    public static boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * The context is unused; the answer depends only on whether serviceRef currently holds a
     * service.
     */
    public boolean hasSession(Context context) {
        boolean status = false;
        try {
            status = serviceRef.get() != null;
        } catch (Exception ex) {
        }
        return status;
    }

    /**
     * Deletes each target through deleteFile. Targets that don't parse as a LibraryEntry are
     * skipped, as are any whose deletion fails or throws, so one bad target doesn't stop the rest.
     * It returns true only when getItemCount() is positive after the loop; an empty or null list,
     * a null service field or any outer exception gives false.
     */
    public boolean deleteFiles(Context context, Handler handler, List<String> targets) {
        try {

            setOnline(false);
            resetCounts();
            StatusHolder.setStatus(-1030);

            if (service == null)
                return false;

            if (targets == null || targets.size() == 0)
                return false;

            StatusHolder.setStatus(-1000);
            FileUtils.sendMessage(handler, 5031);
            StatusHolder.setStatus(-1030);

            for (String file_path : targets) {

                LibraryEntry source = LibraryEntry.parse(file_path);
                if (source == null)
                    continue;

                try {
                    if (deleteFile(context, handler, file_path))
                        addSelectedItem(file_path);
                } catch (Exception ex) {
                }
            }
            if (getItemCount() > 0) {
                StatusHolder.setStatus(0);
                return true;
            }

        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Requests GET_ACCOUNTS only on Android M and later, and only when it isn't granted yet; it
     * records the cloud-drive protocol in FileTaskController.defaultDomain first. The context must
     * be an Activity or the cast throws.
     */
    public void requestAccountPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(
                    Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                FileTaskController.defaultDomain = ServerProfile.ProtocolType.ONEDRIVE;
                ((Activity) context).requestPermissions(
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        30003);
            }
        }
    }

    /**
     * Builds rootDir from the location's display name followed by the resolved path, with no
     * separator added here.
     */
    public void setCurrentPath2(String path_name) {
        rootDir = getLocation().getDisplayName() + resolvePath(null, path_name);
    }

    public void setRootPath(String path_name) { setCurrentPath2(path_name); }

    // Signing out drops the stored client, so the next connect signs in again.
    public boolean resetAccount() { return isSupported(null); }

    /**
     * Lists with the filter of every extension FileTypes knows; folders are kept regardless of the
     * filter.
     */
    @Override
    public List<String> fetchList(Context context, Handler handler, String path_name) {

        return fetchItems(context, handler, path_name, FileTypes.getAllExtensions());
    }

    /**
     * Resolves the folder's id, pulls every page of its children, and turns each kept child into a
     * LibraryEntry string whose tags hold the child's id and whose note holds the folder's id. A
     * null context or handler, or no signed-in service, returns null. Any other failure, including
     * a null children request, returns an empty list after publishing it and sending message 5019,
     * with itemWait set to -99.
     */
    @Override
    public List<String> fetchItems(Context context, Handler handler, String path_name, String filter) {

        List<String> contents = new ArrayList<String>();

        if (context == null || handler == null)
            return null;

        service = serviceRef.get();
        if (service == null)
            return null;

        try {
            String current_path;
            String current_id = "";
            String current_item;
            LibraryEntry source;

            StatusHolder.setStatus(-1005);

            // itemWait is reset to 0 for the duration of the listing; it becomes 1 at the end on
            // success or -99 on failure.
            waitList();
            waitItem();
            itemWait = 0;

            contents.clear();
            // An entry string carries its own id in the tags, which is tried first; path_name is
            // then reduced to its plain path for the lookups below.
            source = LibraryEntry.parse(path_name);
            if (source != null) {
                current_id = source.getTags();
                path_name = source.getPath();
            }

            current_item = FileUtils.toPathKey(PathResolver.normalizePath(context, path_name));

            // The folder that equals the root path is addressed by the id "root", even when tags
            // supplied another id.
            if (current_item.equals(getRootPath())) {
                current_id = "root";
            }

            // The lookups below each run only while the id is still empty: the named-path store,
            // then findPath, then the cached listing of the parent folder, whose matching entry's
            // tags give the id.
            if (current_id == null || current_id.isEmpty()) {
                // name For path
                current_id = getNameForPath(context, current_item);
            }
            if (current_id == null || current_id.isEmpty()) {
                // find Path
                current_id = findPath(context, current_item);
            }
            if (current_id == null || current_id.isEmpty()) {
                // item from contents using parent
                List<String> _contents = loadList(context, FileUtils.getParentDirectory(PathResolver.normalizePath(context, path_name)));
                if (_contents != null) {
                    int itemPosition = indexOfItem(context, _contents, path_name);
                    if (itemPosition >= 0) {
                        source = LibraryEntry.parse(_contents.get(itemPosition));
                        if (source != null) {
                            current_id = source.getTags();
                        }
                    }
                }
            }
            // When every lookup fails the root folder is listed, so an unknown path shows the root
            // contents instead of failing.
            if (current_id == null || current_id.isEmpty()) {
                current_id = "root";
            }

            FileUtils.sendMessage(handler, 5003);

            // Paths of the listed items are built under current_path, which becomes the root path
            // whenever the id is "root", including the fallback above.
            current_path = PathResolver.normalizePath(context, path_name);
            if (current_id.equals("root")) {
                current_path = getRootPath();
            }
            LibraryEntry entry;
            entry = new LibraryEntry();

            FileUtils.joinPath(current_id, "files");

            List<v_2> list = new ArrayList<v_2>();
            q.g.a.e.o0 children = service.c().c(current_id).getChildren();
            if (children != null) {

                q.g.a.f.i nextPage;
                // Each pass adds one page and continues with the request that nextPage.a()
                // returns. A null page, a null item list, a null next request or an exception ends
                // paging, and the items gathered so far are still listed.
                do {
                    try {
                        nextPage = children.a().get();
                        if (nextPage == null)
                            break;

                        List<v_2> currentPage = nextPage.b();
                        if (currentPage == null)
                            break;

                        list.addAll(currentPage);

                        children = (q.g.a.d.k) nextPage.a();
                    } catch (Exception ex) {
                        break;
                    }
                } while (children != null);

                boolean valid;
                for (v_2 item : list) {

                    // One LibraryEntry is reused for every child, so it is cleared first to keep
                    // values from the previous child out of the string added to contents.
                    entry.clearValues();

                    current_item = item.i;
                    // Items with a non-null q count as folders; folders skip the extension filter
                    // and are flagged through setFavorite.
                    boolean directory = (item.q != null);

                    valid = true;
                    if (!directory) {
                        // A null or empty filter keeps every file; otherwise
                        // FileUtils.matchesFilter decides from the item name.
                        if (filter != null && !filter.isEmpty()) {
                            valid = FileUtils.matchesFilter(current_item, filter);
                        }
                    }

                    if (!valid)
                        continue;
                    String item_path = FileUtils.joinPath(current_path, current_item);

                    entry.setValue(0, item_path);
                    entry.setFileSize(item.k);
                    entry.setStamp(item.k);
                    entry.setModifiedAt(item.h.getTimeInMillis());
                    entry.setCreatedAt(item.h.getTimeInMillis());
                    entry.setFavorite(directory);
                    entry.setTags(item.f);
                    entry.setNote(current_id);

                    // Each child's id is recorded with its path here, and the folder's own id with
                    // current_path after the loop, so both are known after one listing.
                    putNamedPath(context, item.f, item_path);
                    contents.add(entry.toString());
                }

                // On success itemWait becomes 1 and rootDir and the cache are updated for
                // current_path. Then the list, and a path entry tagged with the folder id, are
                // published on the transfer state holder before message 5010 is sent.
                itemWait = 1;
                putNamedPath(context, current_id, current_path);
                setCurrentPath2(current_path);
                putCache(context, current_path, contents);

                ViewerHelper.transferStateHolder().setResultCode(0);
                entry = new LibraryEntry();
                entry.setValue(0, ViewerHelper.transferStateHolder().getCurrentPath());
                entry.setTags(current_id);
                ViewerHelper.transferStateHolder().putStringExtra("file_list_path", entry.toString());
                ViewerHelper.transferStateHolder().putFileList("file_list", contents);
                FileUtils.sendMessage(handler, 5010);

                // A copy is returned, so callers can change it without altering contents, the list
                // passed to putCache and putFileList.
                return new ArrayList<String>(contents);
            }

        } catch (Exception ex) {
        }
        // Reached on any exception and when the children request is null. The published list is
        // empty, and the path published is the holder's current path, not an entry string.
        itemWait = (-99);
        contents.clear();
        ViewerHelper.transferStateHolder().putStringExtra("file_list_path", ViewerHelper.transferStateHolder().getCurrentPath());
        ViewerHelper.transferStateHolder().putFileList("file_list", contents);
        FileUtils.sendMessage(handler, 5019);
        return contents;

    }

    /**
     * Uploads the local file named by filename into the remote folder given by the path entry.
     * Both arguments must parse as LibraryEntry strings and the local file must exist, otherwise
     * false is returned; no signed-in service also gives false. The remote name is the local
     * file's name, placed under the destination's relative path.
     */
    @Override
    public boolean fetchFile(Context context, Handler handler, String path, String filename, long filesize) {

        // A null or empty path is treated as "/" before parsing.
        if (path == null || path.isEmpty())
            path = "/";

        StatusHolder.setStatus(-1020);
        setOnline(false);
        setLastRequestTime(1);
        setLastLoadTime((-1));

        boolean status = false;

        LibraryEntry source = LibraryEntry.parse(filename);
        if (source == null)
            return status;

        LibraryEntry destination = LibraryEntry.parse(path);
        if (destination == null)
            return status;

        String local_path = destination.getPath();

        local_path = PathResolver.getRelativePath(context, local_path);
        String target = FileUtils.withTrailingSlash(local_path) + FileUtils.getFileName(filename);

        // The existence check uses filename as a plain file path, while the bytes are read through
        // DocumentFiles from the same string.
        File file = new File(filename);
        if (!file.exists()) {
            StatusHolder.setStatus(-3);
            return status;
        }

        service = serviceRef.get();
        if (service == null)
            return status;

        setCurrentPath(filename);

        setOnline(false);
        setLastRequestTime(1);
        setLastLoadTime((-1));

        InputStream inputStream = null;
        String fileName;
        String parentPath;

        try {

            StatusHolder.setStatus(-1020);
            setOnline(false);
            setLastRequestTime(1);
            setLastLoadTime((-1));

            fileName = FileUtils.getFileName(target);
            parentPath = FileUtils.getParentPath(target);

            inputStream = DocumentFiles.openInputStream(context, filename);
            if (inputStream == null) {
                return status;
            }

            // The whole file is read into memory and sent in one call, under the name taken from
            // target, into the destination folder's item, its id found as the listing records it
            // ("root" when unknown).
            byte[] bytes = FileUtils.readBytes(inputStream);
            inputStream.close();
            inputStream = null;

            // An empty id from findPath sends the upload to "root".
            String parentId = findPath(context, resolveFullPath(context, parentPath));
            service.c().c(parentId.isEmpty() ? "root" : parentId).
                    getChildren().
                    b(fileName).
                    getContent().
                    a().
                    b(bytes);

            status = true;

            StatusHolder.setStatus(0);

        } catch (Exception ex) {
            // prepare only returns true here, so a failed upload just returns false.
            prepare(context);
        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
            try {
                setOnline(false);
            } catch (Exception ex) {
                prepare(context);
            }
        }

        return status;

    }

    /**
     * When a service is held and its b() value is non-null, this calls a() on that value, then
     * clears serviceRef and the service field and returns true. Without a service, or when b() is
     * null, nothing is cleared and false is returned; resetAccount relies on this.
     */
    @Override
    public boolean isSupported(Context context) {

        boolean status = false;

        try {

            // This returns false while serviceRef holds no service.
            if (serviceRef.get() == null)
                return false;

            service = getService();

            if (service.b() == null)
                return status;
            service.b().a();
            status = true;

            try {
                serviceRef.set(null);
            } catch (Exception ex) {
            }
            service = null;

        } catch (Exception e) {
        }

        return status;
    }

    /**
     * Resets the wait flags and returns false for a null context. The callback, created once,
     * handles the result of a later sign-in: an error sets itemWait to -99 and sends
     * CONNECT_ERROR, while success runs setupAccount, sets itemWait to 1 and sends CONNECT_OK.
     */
    @Override
    public boolean notifyConnected(Context context, Handler handler) {

        try {
            StatusHolder.setStatus(-1005);
            waitList();
            listWait = 0;
            itemWait = 0;
            if (context == null)
                return false;

            markBusy();

            if (connectCallback == null) {
                connectCallback = new ContextBinder<Void>(context) {

                    @Override
                    public void c(b e) {
                        itemWait = -99;
                        OneDriveStorage.this.sendStatus(Operation.CONNECT_ERROR);
                    }

                    @Override
                    public void a(Void null_obj) {

                        setupAccount();
                        itemWait = 1;
                        OneDriveStorage.this.sendStatus(Operation.CONNECT_OK);
                    }
                };
            }
        } catch (Exception e) {
            listWait = -99;
            sendStatus(Operation.CONNECT_ERROR);
            return false;
        }
        // Without a session the account permission is requested first; the sign-in below still
        // starts in the same call.
        try {

            if (!hasSession(context))
                requestAccountPermission(context);
        } catch (Exception ex) {

        }
        try {
            // When a service is already held the connection completes at once. Otherwise
            // getService throws and authenticate starts, and true then means only that sign-in
            // began, with the outcome reported later through connectCallback. The context must be
            // an Activity for that cast.
            try {
                service = getService();
                setupAccount();
                listWait = 1;
                sendStatus(Operation.CONNECT_OK);
                return true;
            } catch (UnsupportedOperationException ex) {
                // not signed in yet: start the login flow
                authenticate((Activity) context, connectCallback);
                return true;
            }
        } catch (Exception ex) {
            listWait = -99;
            sendStatus(Operation.CONNECT_ERROR);
            return false;
        }

    }

    /**
     * Copies the varargs into a list for deleteFiles; a null array makes Arrays.asList throw,
     * which is caught and returns false.
     */
    @Override
    public boolean deleteItems(Context context, Handler handler, String... targets) {

        try {
            List<String> list = new ArrayList<String>(Arrays.<String>asList(targets));
            return deleteFiles(context, handler, list);

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Downloads the remote item to dest_path. An existing local file is first checked against the
     * cached listing, and it is deleted if its length differs from the listed stamp. A remaining
     * non-empty file whose length equals size is kept, its modification time is refreshed and true
     * is returned. For example, a 4096-byte file with stamp 4096 and size 4096 is reused, while
     * one with stamp 5000 is deleted and fetched again.
     */
    @Override
    public boolean copyItem(Context context, Handler handler,
                            String source_path, String cloud_path,
                            long size, String dest_path,
                            boolean replace) {

        StatusHolder.setStatus(-1010);
        setOnline(false);
        cancelled = false;
        extra = "";
        InputStream inputStream = null;
        OutputStream outputStream = null;

        LibraryEntry destination = LibraryEntry.parse(dest_path);
        if (destination == null)
            return false;

        File file = new File(dest_path);
        if (file.exists()) {
            if (file.isFile()) {
                long length = 0;
                try {
                    length = file.length();
                    String current_path;
                    List<String> contents;

                    current_path = PathResolver.normalizePath(context, destination.getPath());
                    contents = loadList(context, FileUtils.getParentPath(current_path));
                    if (contents != null) {

                        int position = indexOfItem(context, contents, current_path);
                        if (position >= 0) {
                            LibraryEntry item = LibraryEntry.parse(contents.get(position));
                            if (item != null) {
                                if (length != item.getStamp()) {
                                    file.delete();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
        boolean success = true;

        file = new File(dest_path);
        // Checked again because the comparison above may have deleted the file.
        if (file.exists()) {
            long length = file.length();
            if (file.isFile()) {
                if (length > 0) {
                    if (length == size) {
                        file.setLastModified(System.currentTimeMillis());
                        return true;
                    }
                }
            }
        }

        // The local checks above run before the service is needed, so a reusable file is returned
        // even when no service is held.
        service = serviceRef.get();
        if (service == null)
            return false;

        StatusHolder.setStatus(-1010);

        byte[] buffer = new byte[65536];

        int zeroBytes = 0;
        int readBytes = 0;

        long updateSize = 0;
        String parentPath = PathResolver.normalizePath(context, FileUtils.getParentPath(cloud_path));

        // Cloud paths starting with this prefix are not downloaded; cancelled is set and true is
        // returned.
        if (cloud_path.startsWith("a$a$a")) {
            cancelled = true;
            try {
                Uri uri = Uri.parse(cloud_path);
                return true;
            } catch (Exception ex) {
            }
            return false;
        }

        try {
            try {

                // The remote id comes from source_path's tags, then from findPath, then from a
                // case-insensitive match of cloud_path in the parent folder's listing. That
                // listing is taken from the cache, or fetched from the service when nothing is
                // cached.
                String fileId = "";
                LibraryEntry cloudSource = LibraryEntry.parse(source_path);
                if (cloudSource == null)
                    return false;

                fileId = cloudSource.getTags();
                if (fileId == null || fileId.isEmpty()) {
                    fileId = findPath(context, source_path);
                }
                if (fileId == null || fileId.isEmpty()) {
                    List<String> contents = loadList(context, parentPath);
                    if (contents == null) {
                        contents = fetchList(context, handler, parentPath);
                    }
                    if (contents == null)
                        return false;

                    LibraryEntry item;

                    for (String entry : contents) {
                        item = LibraryEntry.parse(entry);
                        if (item == null)
                            continue;

                        if (!item.getPath().equalsIgnoreCase(cloud_path))
                            continue;

                        fileId = item.getTags();
                        break;
                    }
                }
                if (fileId == null || fileId.isEmpty()) {
                    success = false;
                    return false;
                }

                // The request size is recorded as at least 1, even when the caller passes 0 or a
                // negative size.
                if (size <= 0)
                    size = 1;
                setCurrentPath(cloud_path);
                setLastRequestTime(size);
                setLastLoadTime(0);

                FileUtils.sendMessage(handler, 5041);

                try {
                    inputStream = service.c().c(fileId).getContent().a().get();
                } catch (Exception ex) {
                    success = false;
                    return false;
                }

                if (inputStream == null) {
                    success = false;
                    return false;
                }

                outputStream = DocumentFiles.openOutputStream2(context, dest_path);

                if (outputStream == null) {
                    success = false;
                    return false;
                }

                // Each pass first checks isOnline() and isPending. Either one aborts with false,
                // and because success is then false, the cleanup below deletes the partial file.
                while (true) {
                    if (isOnline()) {
                        StatusHolder.setStatus(-1011);
                        success = false;
                        return false;
                    }

                    if (isPending(context, this)) {
                        StatusHolder.setStatus(-1);
                        success = false;
                        return false;
                    }

                    readBytes = inputStream.read(buffer);
                    if (readBytes < 0)
                        break;

                    // Zero-length reads are retried. After more than 10000 of them in total, the
                    // loop ends as if the stream had finished, and the copy still counts as
                    // successful.
                    if (readBytes == 0) {
                        zeroBytes++;
                        if (zeroBytes > 10000)
                            break;
                        continue;
                    }

                    outputStream.write(buffer, 0, readBytes);
                    setLastLoadTime(getLastLoadTime() + readBytes);

                    // A progress message goes out once at least 32768 bytes have arrived since the
                    // last one. With 10000-byte reads the first is sent after the fourth read
                    // (40000 bytes) and the next after the eighth (80000).
                    if (getLastLoadTime() - updateSize >= 32768) {
                        updateSize = getLastLoadTime();
                        FileUtils.sendMessage(handler, 5043);
                    }
                }
                // The streams are closed and set to null here on success, so the finally block
                // closes nothing twice.
                inputStream.close();
                inputStream = null;
                outputStream.flush();
                outputStream.close();
                outputStream = null;


            } catch (Exception e) {
                success = false;
            } finally {

                // setOnline(false) runs on every exit path. The partial-file delete relies on
                // success being set false before each early return above.
                setOnline(false);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ex) {
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ex) {
                    }
                }

                // a failed or cancelled download leaves no partial file behind
                if (!success) {
                    try {
                        file = new File(dest_path);
                        if (file.exists())
                            file.delete();
                    } catch (Exception fe) {
                    }
                }
            }

        } catch (Exception e) {
            return false;
        }

        return success;
    }

    /**
     * Does no work and reports success; fetchFile calls it after a failure.
     */
    @Override
    public boolean prepare(Context context) {

        return true;
    }

    /**
     * Normalizes path and sets rootDir from it through setCurrentPath2.
     */
    @Override
    public void findRootDir(Context context, String path) {
        setCurrentPath2(PathResolver.normalizePath(context, path));
    }

    /**
     * Renames the item whose id is in current_name's tags: the request carries that id and the
     * last name component of new_path. True is returned only when the returned name equals that
     * name, ignoring case. A missing id returns false without contacting the service, any
     * exception also gives false, and itemWait stays 0 unless the rename is confirmed.
     */
    @Override
    public boolean moveItem(Context context, Handler handler, String current_name, String current_path, String new_path) {

        try {

            waitList();
            waitItem();
            StatusHolder.setStatus(-1000);

            service = getService();
            if (service == null)
                return false;

            StatusHolder.setStatus(-1006);

            LibraryEntry source = LibraryEntry.parse(current_name);
            if (source == null)
                return false;

            String fileId = source.getTags();
            if (fileId == null || fileId.isEmpty())
                return false;

            String sourceName = FileUtils.getFileName(resolvePath(context, current_path));
            String destName = FileUtils.getFileName(resolvePath(context, new_path));

            itemWait = 0;

            v_2 patch = new v_2();
            patch.f = fileId;
            patch.i = destName;

            v_2 result = service.c().c(patch.f).a().c(patch);
            if (result == null)
                return false;

            if (result.i.equalsIgnoreCase(patch.i)) {
                itemWait = 1;
                StatusHolder.setStatus(0);
                return true;
            }


        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Deletes the remote item whose id is in the entry's tags; an entry without tags returns false
     * without contacting the service. itemWait is 0 during the request and 1 after it. If the
     * request throws, itemWait stays 0 and false is returned.
     */
    public boolean deleteFile(Context context, Handler handler, String file) {

        try {

            waitList();
            waitItem();
            StatusHolder.setStatus(-1000);

            service = getService();
            if (service == null)
                return false;

            StatusHolder.setStatus(-1030);

            LibraryEntry source = LibraryEntry.parse(file);
            if (source == null)
                return false;

            String fileId = source.getTags();
            if (fileId == null || fileId.isEmpty())
                return false;

            itemWait = 0;

            service.c().c(fileId).a().delete();

            itemWait = 1;
            StatusHolder.setStatus(0);
            return true;

        } catch (Exception ex) {
        }

        return false;
    }

}
