/*
 * Keeps, for one remote location, a recency-ordered cache of directory listings and a list of
 * path-to-display-name pairs, each persisted to its own file and read in lazily by loadCache.
 * Listings are stored as newline-joined text under normalized path keys; getList and
 * findAdjacentItem read them back, drop favourite entries and sort them for display or for
 * stepping to the previous or next item. Timestamp pairs tie each in-memory list to its file, so
 * saveCache and saveNamedPaths write only after a change. Network operations such as fetchList
 * throw in this class, and status leaves through StatusHolder codes and Handler messages carrying
 * Operation codes.
 */
package com.alvario.easyview.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Pair;

import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.easyview.support.DocumentFiles;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.book.nav.FileUtils;
import app.book.nav.KeyValueStore;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;
import app.book.nav.ShuffledListCache;
import app.book.nav.StatusHolder;

public class RemoteBrowser {

    /**
     * Display name to canonical path; registerName fills it together with pathToName.
     */
    public final KeyValueStore nameToPath = new KeyValueStore();

    /**
     * Canonical path to display name, read by getNameForPath; registerName stores an empty name as
     * "root".
     */
    public final KeyValueStore pathToName = new KeyValueStore();
    /**
     * Parallel to cacheValues, so the same index holds one listing's normalized path key; order is
     * recency, oldest first, capped at 100 entries.
     */
    protected final List<String> cacheKeys = new ArrayList<>();
    /**
     * Each value is one listing joined by joinLines, one entry per line.
     */
    protected final List<String> cacheValues = new ArrayList<>();
    // control characters separating records and the key/value fields of a record in the cache files
    protected final String recordSeparator = String.format(Locale.getDefault(), "%c", (char) 1);
    protected final String fieldSeparator = String.format(Locale.getDefault(), "%c", (char) 2);
    /**
     * Pairs of (canonical path, display name), oldest first, capped at 2500 by putNamedPath and
     * matched ignoring case.
     */
    protected final List<Pair<String, String>> namedPaths = new ArrayList<>();
    /**
     * Static, so shared by every RemoteBrowser; setOnline(false) also clears pending.
     */
    private static boolean online = false;
    private static boolean pending = false;
    /**
     * Final: setLocation calls copyFrom on this object rather than replacing it, so getLocation
     * always returns the same instance.
     */
    private final ServerProfile location = new ServerProfile();
    /**
     * Paired with itemCount: addSelectedItem grows both and resetCounts clears both.
     */
    private final List<String> selectedItems = new ArrayList<>();
    public String baseSuffix = ".base";
    public String extra = "";
    public boolean cancelled = false;
    /**
     * Zero makes waitList return at once; any other value makes it sleep about 200 ms, and
     * resetWait sets -99.
     */
    public int listWait = 0;
    /**
     * Same rule as listWait, for waitItem.
     */
    public int itemWait = 0;
    public Handler handler = null;
    public ServerProfile.ProtocolType locationType = ServerProfile.ProtocolType.NONE;
    /**
     * isReady reports the inverse of this flag.
     */
    public boolean needsLogin = false;
    protected String rootDir = "";
    /**
     * Set by setChanged and recomputed by setLocation.
     */
    protected boolean changed = false;
    protected boolean busy = false;
    protected String locationKey = "";
    protected String cacheName = "easyview.cache";
    /**
     * Set at the start of the first loadCache, so the cache and id files are read at most once per
     * instance.
     */
    protected boolean initialized = false;
    /**
     * Equal to namedModified when namedPaths matches the id file; changes set namedModified to the
     * current time, which makes saveNamedPaths write.
     */
    private long idModified = 0;
    private long namedModified = 0;
    /**
     * Equal to lastSaved when cacheKeys matches the cache file; putCache, removeCache and
     * clearCache move lastSaved, which makes saveCache write.
     */
    private long cacheModified = 0;
    private long lastSaved = 0;
    /**
     * Memo for getList: the filtered, sorted listing for cachedKey, where an empty key means no
     * memo.
     */
    private List<String> cachedList;
    private String cachedKey = "";
    private long lastRequestTime = 0;
    private long lastLoadTime = 0;
    private String currentPath = "";
    private int itemCount = 0;
    private int openCount = 0;

    public RemoteBrowser() {
        super();
    }

    /**
     * Returns a new mutable list, since getList removes entries from it. Java's split drops
     * trailing empty strings, so joinLines of ["a", ""] gives "a\n\n" and comes back as ["a"];
     * null or empty input gives an empty list.
     */
    public static List<String> splitLines(String value) {
        if (value != null && !value.isEmpty()) {
            String[] parts = value.split("\\n");
            return new ArrayList<>(Arrays.asList(parts));
        }
        return new ArrayList<>();
    }

    /**
     * Both arguments are ignored; the result is the static flag set by markPending or requestSync
     * and cleared by setOnline(false).
     */
    public static boolean isPending(Context context, RemoteBrowser remote) {
        return pending;
    }

    public static boolean isOnline() {
        return online;
    }

    /**
     * Any exception while asking the connectivity service is swallowed and reported as not
     * connected.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean result = false;

        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            if (network != null && network.isConnected()) {
                result = true;
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * True only when the active network is connected or connecting and its type is Wi-Fi; no
     * active network or an exception gives false.
     */
    public static boolean isWifiConnected(Context context) {
        boolean result = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isWiFi = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
            if (!isWiFi) {
                return false;
            }

            boolean isWiFi2 = activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            if (isWiFi2) {
                result = true;
            }
        } catch (Exception exception) {
        }

        return result;
    }

    /**
     * FILE locations count as available with no network. Otherwise a missing connection sets
     * status -900 through reportError, which records nothing for a null browser, and an exception
     * while checking yields true.
     */
    public static boolean isAvailable(Context context, RemoteBrowser remote) {
        try {
            if (remote != null && remote.getLocation().getProtocol() == ServerProfile.ProtocolType.FILE) {
                return true;
            }
            if (isNetworkConnected(context)) {
                return true;
            }

            reportError(remote, -900);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public static void markPending() {
        pending = true;
    }

    /**
     * Going offline also drops the pending flag; going online leaves it as it is.
     */
    public static void setOnline(boolean isOnline) {
        online = isOnline;
        if (!isOnline) {
            pending = false;
        }
    }

    /**
     * A null browser records nothing; otherwise the code goes to the shared StatusHolder.
     */
    public static void reportError(RemoteBrowser remote, int error) {
        if (remote == null) {
            return;
        }

        StatusHolder.setStatus(error);
    }

    /**
     * Every value, the last included, is followed by '\n'; a null list gives "" and a null element
     * is appended as "null".
     */
    public static String joinLines(List<String> values) {
        if (values == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(value);
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Parses path as a LibraryEntry, canonicalizes its normalized path and returns the display
     * name of the first namedPaths pair whose path matches ignoring case; null, empty, unparsable,
     * unmatched or failing input all give "".
     */
    public String findPath(Context context, String path) {
        if (path == null) {
            return "";
        }

        try {
            if (path.isEmpty()) {
                return "";
            }

            LibraryEntry entry = LibraryEntry.parse(path);
            if (entry == null) {
                return "";
            }

            String resolved = FileUtils.canonical(PathResolver.normalizePath(context, entry.getPath()));
            for (Pair<String, String> item : namedPaths) {
                if (item.first.equalsIgnoreCase(resolved)) {
                    return item.second;
                }
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The context is unused; the file sits under ViewerHelper.baseDir() with the name cacheName.
     */
    public String getCacheFilePath(Context context) {
        return FileUtils.joinPaths(ViewerHelper.baseDir(), cacheName);
    }

    /**
     * The named-path list lives next to the cache file, with ".id" appended to its path.
     */
    public String getIdFilePath(Context context) {
        return getCacheFilePath(context) + ".id";
    }

    protected String getLocationKey() {
        return locationKey;
    }

    /**
     * Joins protocol code, URL, port, account and cloud name with '#', lowercases the result and
     * hashes it, so profiles that differ only in letter case get the same key. A null profile uses
     * the FILE code, empty strings and port 0.
     */
    protected String makeKey(ServerProfile location) {
        int type = ServerProfile.ProtocolType.FILE.getCode();
        String url = "";
        int port = 0;
        String cloudName = "";
        String account = "";
        if (location != null) {
            type = location.getProtocolCode();
            url = location.getUrl();
            port = location.getPort();
            account = location.getAccount();
            cloudName = location.getCloudName();
        }
        String key = type + "#" + url + "#" + port + "#" + account + "#" + cloudName;
        return FileUtils.hashText(key.toLowerCase());
    }

    public String getRootDir() {
        return getRootDirFor(false);
    }

    /**
     * The flag is ignored; both variants return rootDir as set by findRootDir.
     */
    public String getRootDirFor(boolean isContent) {
        return rootDir;
    }

    public ServerProfile.ProtocolType getLocationType() {
        return locationType;
    }

    public List<String> getSelectedItems() {
        return selectedItems;
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getOpenCount() {
        return openCount;
    }

    /**
     * Normalizes and canonicalizes the path before lookup, so it meets keys in the form
     * registerName stores them.
     */
    public String getNameForPath(Context context, String path) {
        path = PathResolver.normalizePath(context, path);
        path = FileUtils.canonical(path);
        if (path == null || path.isEmpty()) {
            return "";
        }
        return pathToName.getString(path);
    }

    public ServerProfile getLocation() {
        return location;
    }

    /**
     * On an exception the input comes back unchanged.
     */
    public String resolvePath(Context context, String value) {
        try {
            value = PathResolver.getRelativePath(context, value);
            return FileUtils.canonical(value);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * A plain string-prefix check decides whether the location's display name is prepended. If a
     * later step throws, the value returned is whatever it held at that point, possibly already
     * joined.
     */
    public String resolveFullPath(Context context, String value) {
        try {
            if (!value.startsWith(getLocationName())) {
                value = FileUtils.joinPaths(getLocationName(), value);
            }
            value = PathResolver.normalizePath(context, value);
            return FileUtils.canonical(value);
        } catch (Exception e) {
            return value;
        }
    }

    public String getLocationName() {
        return getLocation().getDisplayName();
    }

    public void addSelectedItem(String value) {
        ++itemCount;
        selectedItems.add(value);
    }

    public void incrementOpenCount() {
        ++openCount;
    }

    /**
     * Loads the cache first, then compares each entry's parsed path with the normalized display
     * path ignoring case and returns the first match; unparsable entries are skipped, and a null
     * or empty list or no match gives -1.
     */
    public int indexOfItem(Context context, List<String> items, String display) {
        loadCache(context);

        if (items != null && items.size() > 0) {
            display = PathResolver.normalizePath(context, display);

            for (int i = 0; i < items.size(); i++) {
                LibraryEntry entry = LibraryEntry.parse(items.get(i));
                if (entry != null && entry.getPath().equalsIgnoreCase(display)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Matches the same way as findPath but returns the index into namedPaths, or -1 when nothing
     * matches or the path cannot be parsed.
     */
    public int indexOfName(Context context, String path) {
        LibraryEntry entry = LibraryEntry.parse(path);
        if (entry == null) {
            return -1;
        }

        String resolved = FileUtils.canonical(PathResolver.normalizePath(context, entry.getPath()));
        for (int i = 0; i < namedPaths.size(); i++) {
            if (namedPaths.get(i).first.equalsIgnoreCase(resolved)) {
                return i;
            }
        }

        return -1;
    }

    public void clearWait() {
        listWait = 0;
        itemWait = 0;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Stores the listing under the normalized path, moving an existing key to the end. Past 100
     * keys the oldest at the front are dropped, so adding a 101st key evicts index 0. The getList
     * memo is cleared whatever the path, and lastSaved moves so the next saveCache writes.
     */
    public void putCache(Context context, String path, List<String> value) {
        loadCache(context);
        path = PathResolver.normalizePath(context, path);
        lastSaved = System.currentTimeMillis();
        int index = cacheKeys.indexOf(path);
        if (index >= 0) {
            cacheKeys.remove(index);
            cacheValues.remove(index);
        }
        cacheKeys.add(path);
        cacheValues.add(joinLines(value));

        while (cacheKeys.size() > 100) {
            cacheValues.remove(0);
            cacheKeys.remove(0);
        }

        clearCachedList();
    }

    /**
     * Keeps one pair per canonical path: a match is removed and re-added at the end, so the newest
     * pairs survive the 2500 cap, which trims from the front. Null or empty arguments are ignored
     * and exceptions are swallowed.
     */
    public void putNamedPath(Context context, String display, String value) {
        try {
            if (display == null || value == null || display.isEmpty() || value.isEmpty()) {
                return;
            }

            loadCache(context);
            String resolved = FileUtils.canonical(PathResolver.normalizePath(context, value));
            int index = indexOfName(context, resolved);
            // Local flag, separate from the changed field.
            boolean changed = true;

            if (index >= 0) {
                // Re-adding the entry that is already last under the same name changes nothing on
                // disk, so namedModified is bumped only when the order or the name really changes.
                changed = index != namedPaths.size() - 1 || !display.equals(namedPaths.get(index).second);
                namedPaths.remove(index);
            }

            namedPaths.add(new Pair<>(resolved, display));
            if (changed) {
                namedModified = System.currentTimeMillis();
            }

            while (namedPaths.size() > 2500) {
                namedPaths.remove(0);
            }
        } catch (Exception ignored) {
        }
    }

    public void markBusy() {
        busy = true;
    }

    /**
     * Compares hashed keys from makeKey, so a difference only in letter case in URL or account
     * does not count as a change; null gives false.
     */
    public boolean isLocationChanged(ServerProfile location) {
        if (location == null) {
            return false;
        }

        String currentKey = makeKey(getLocation());
        String newKey = makeKey(location);

        return !currentKey.equals(newKey);
    }

    /**
     * Calls prepare(null), which in this class does nothing but return true.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        prepare(null);
    }

    public boolean isSupported(Context context) {
        return true;
    }

    public boolean isReady(Context context) {
        return !needsLogin;
    }

    public boolean initialize(Context context) {
        return prepare(context);
    }

    public static void requestSync() {
        markPending();
    }

    // The location's root: its display name, followed by its start path when it has one.
    public String getRootPath() {
        String path = getLocation().getPath();
        return path == null || path.isEmpty() ? getLocationName() : FileUtils.joinPaths(getLocationName(), path);
    }

    public String getRootId() { return getRootPath(); }

    public String getStartPath() { return getRootPath(); }

    public ServerProfile getProfile() { return getLocation(); }

    public String getLastSharePath() { return getLocationName(); }

    public String getServerUrl() { return getLocationName(); }

    public String getBasePath() { return getRootDir(); }

    public void beginOperation() { resetWait(); }

    public void removeFromCache(String path) { removeCache(null, path); }

    public List<String> findCachedList(Context context, String path) { return loadList(context, path); }

    public boolean onActivityResult(Context context, final int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean requiresLogin(Context context) {
        return false;
    }

    public void onStart(final Activity activity) {

    }

    public boolean prepare(Context context) {
        return true;
    }

    /**
     * Throws NullPointerException unconditionally in this class, as do fetchItems, deleteItems,
     * fetchFile, copyItem and moveItem below; findAdjacentItem reaches it only when no cached
     * listing exists and cached is false.
     */
    public List<String> fetchList(Context context, Handler handler, String path) {
        throw new NullPointerException();
    }

    public List<String> fetchItems(Context context, Handler handler, String requestPath, String currentPath) {
        throw new NullPointerException();
    }

    public boolean deleteItems(Context context, Handler handler, String... paths) {
        throw new NullPointerException();
    }

    public boolean fetchFile(Context context, Handler handler, String requestPath, String name, long size) {
        throw new NullPointerException();
    }

    public boolean copyItem(Context context, Handler handler, String requestPath, String name, long size, String to, boolean move) {
        throw new NullPointerException();
    }

    public boolean moveItem(Context context, Handler handler, String from, String to, String name) {
        throw new NullPointerException();
    }

    /**
     * Removes one listing by normalized path; an unknown path changes nothing, not even lastSaved.
     * The getList memo is dropped only when it holds this same path, and unlike putCache this does
     * not call loadCache first.
     */
    public void removeCache(Context context, String path) {
        String normalized = PathResolver.normalizePath(context, path);
        int index = cacheKeys.indexOf(normalized);
        if (index < 0) {
            return;
        }

        lastSaved = System.currentTimeMillis();
        cacheKeys.remove(index);
        cacheValues.remove(index);

        if (normalized.equals(cachedKey)) {
            clearCachedList();
        }
    }

    /**
     * Reads the cache file once per instance: initialized is set before anything else, so later
     * calls return true at once even when the first read failed. The id file is loaded first
     * through loadNamedPaths.
     */
    public boolean loadCache(Context context) {
        if (initialized) {
            return true;
        }

        try {
            initialized = true;
            loadNamedPaths(context);
            String cachePath = getCacheFilePath(context);
            File item = new File(cachePath);
            if (!item.exists()) {
                return false;
            }

            long modified = item.lastModified();
            if (cacheModified == modified) {
                return true;
            }

            cacheModified = modified;
            FileInputStream stream = DocumentFiles.openInputStream(context, cachePath);
            if (stream == null) {
                return false;
            }

            byte[] bytes = FileUtils.readAll(stream);
            if (bytes == null) {
                return false;
            }

            // Entries are dropped only after the file has been read, so a missing or unreadable
            // file leaves the in-memory lists in place.
            clearCache();
            // The whole text is decoded here and each value again below, the reverse of saveCache,
            // which encodes each value and then the whole text; keys are stored without encoding.
            String cacheText = FileUtils.decodeText(new String(bytes));
            String[] records = cacheText.split(recordSeparator);

            for (String record : records) {
                if (record == null || record.isEmpty()) {
                    continue;
                }

                int separator = record.indexOf(fieldSeparator);
                // A record with no field separator, or with an empty key where the separator sits
                // at 0, is skipped.
                if (separator <= 0) {
                    continue;
                }

                String key = record.substring(0, separator);
                String value = FileUtils.decodeText(record.substring(separator + 1));
                cacheKeys.add(key);
                cacheValues.add(value);
            }

            cacheModified = modified;
            // Matching stamps mark the loaded data as already saved, so saveCache skips until
            // something changes.
            lastSaved = modified;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Counts as a change: lastSaved moves, so the next saveCache writes the emptied cache.
     */
    public void clearCache() {
        lastSaved = System.currentTimeMillis();
        cacheKeys.clear();
        cacheValues.clear();
        clearCachedList();
    }

    /**
     * Same format and stamp logic as loadCache, except that both path and name are decoded;
     * loadCache calls it on its first run.
     */
    public boolean loadNamedPaths(Context context) {
        try {
            String idPath = getIdFilePath(context);
            File item = new File(idPath);
            if (!item.exists()) {
                return false;
            }

            long modified = item.lastModified();
            if (idModified == modified) {
                return true;
            }

            idModified = modified;
            FileInputStream stream = DocumentFiles.openInputStream(context, idPath);
            if (stream == null) {
                return false;
            }

            byte[] bytes = FileUtils.readAll(stream);
            if (bytes == null) {
                return false;
            }

            // clearNamedPaths sets namedModified to now, but both stamps are set equal again after
            // the loop.
            clearNamedPaths();
            String idText = FileUtils.decodeText(new String(bytes));
            String[] records = idText.split(recordSeparator);

            for (String record : records) {
                if (record == null || record.isEmpty()) {
                    continue;
                }

                int separator = record.indexOf(fieldSeparator);
                if (separator <= 0) {
                    continue;
                }

                String key = FileUtils.decodeText(record.substring(0, separator));
                String value = FileUtils.decodeText(record.substring(separator + 1));
                namedPaths.add(new Pair<>(key, value));
            }

            idModified = modified;
            namedModified = modified;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Counts as a change, so the next saveNamedPaths writes the emptied list.
     */
    public void clearNamedPaths() {
        namedPaths.clear();
        namedModified = System.currentTimeMillis();
    }

    public void clearCachedList() {
        cachedKey = "";
        cachedList = null;
    }

    public void resetCounts() {
        itemCount = 0;
        openCount = 0;
        selectedItems.clear();
    }

    /**
     * Sends CONNECT_OK, which also clears busy, and reports success.
     */
    public boolean notifyConnected(Context context, Handler handler) {
        sendStatus(Operation.CONNECT_OK);
        return true;
    }

    /**
     * Flushes named paths first, then writes the listing cache only when lastSaved differs from
     * cacheModified. Records are key, field separator, encoded value, record separator, and the
     * whole text is encoded again. Returns false when nothing changed, the stream can't be opened,
     * the write fails or anything throws.
     */
    public boolean saveCache(Context context) {
        try {
            loadCache(context);
            saveNamedPaths(context);
            if (cacheModified == lastSaved) {
                return false;
            }

            String cachePath = getCacheFilePath(context);
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < cacheKeys.size(); i++) {
                buffer.append(cacheKeys.get(i));
                buffer.append(fieldSeparator);
                buffer.append(FileUtils.encodeText(cacheValues.get(i)));
                buffer.append(recordSeparator);
            }

            String text = FileUtils.encodeText(buffer.toString());
            OutputStream stream = DocumentFiles.openOutputStream2(context, cachePath);
            if (stream == null) {
                return false;
            }

            long time = System.currentTimeMillis();
            // After a successful write both stamps get the same time, so the next save is skipped
            // until the cache changes again.
            boolean written = FileUtils.writeAll(context, stream, text.getBytes());
            if (written) {
                lastSaved = time;
                cacheModified = time;
            }
            return written;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Skips when idModified equals namedModified. Each pair is written as encoded path, field
     * separator, encoded name, record separator, the whole text is encoded once more, and on
     * success both stamps take the write time.
     */
    public boolean saveNamedPaths(Context context) {
        try {
            if (idModified == namedModified) {
                return false;
            }

            String idPath = getIdFilePath(context);
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < namedPaths.size(); i++) {
                Pair<String, String> item = namedPaths.get(i);
                buffer.append(FileUtils.encodeText(item.first));
                buffer.append(fieldSeparator);
                buffer.append(FileUtils.encodeText(item.second));
                buffer.append(recordSeparator);
            }

            String text = FileUtils.encodeText(buffer.toString());
            OutputStream stream = DocumentFiles.openOutputStream2(context, idPath);
            if (stream == null) {
                return false;
            }

            long time = System.currentTimeMillis();
            boolean written = FileUtils.writeAll(context, stream, text.getBytes());
            if (written) {
                namedModified = time;
                idModified = time;
            }
            return written;
        } catch (Exception e) {
            return false;
        }
    }

    public void clearBusy() {
        busy = false;
    }

    /**
     * CONNECT_OK and CONNECT_ERROR end the busy state even with no handler; the message carries
     * only the Operation code as its what value, such as 1 for CONNECT_OK.
     */
    public void sendStatus(Operation status) {
        try {
            if (status == Operation.CONNECT_OK || status == Operation.CONNECT_ERROR) {
                clearBusy();
            }
            if (handler != null) {
                handler.sendEmptyMessage(status.getCode());
            }
        } catch (Exception ignored) {
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Walks from the relative form of directory toward the root, taking the parent of the
     * canonical candidate each step, and keeps the first candidate that exists as a directory. The
     * walk stops on an empty path, "/" or a path without '/', and rootDir then falls back to
     * FileUtils.resolveRoot with "#SD".
     */
    public void findRootDir(Context context, String directory) {
        String candidate = PathResolver.getRelativePath(context, directory);

        while (candidate != null && !candidate.isEmpty() && !candidate.equals("/") && candidate.contains("/")) {
            File file = new File(candidate);
            if (file.exists() && file.isDirectory()) {
                rootDir = candidate;
                return;
            }

            candidate = FileUtils.canonical(candidate);
            candidate = FileUtils.parentPath(candidate);
        }

        rootDir = FileUtils.resolveRoot(context, "#SD");
    }

    /**
     * Returns a fresh list split from the stored text, or null when the normalized path has no
     * entry. The reorder below does not move lastSaved, so it alone does not make saveCache write.
     */
    public List<String> loadList(Context context, String path) {
        loadCache(context);
        String normalized = PathResolver.normalizePath(context, path);
        int index = cacheKeys.indexOf(normalized);
        if (index < 0) {
            return null;
        }

        String cacheText = cacheValues.get(index);
        List<String> list = splitLines(cacheText);

        // move the entry to the end so it is evicted last
        cacheKeys.remove(index);
        cacheValues.remove(index);
        cacheKeys.add(normalized);
        cacheValues.add(cacheText);

        return list;
    }

    /**
     * Returns the memo when the normalized path equals cachedKey. Otherwise it loads the listing,
     * drops unparsable and favourite entries, and sorts with ascending set only when the
     * viewed-file sort setting is 0. The returned list is the memo itself, and the key is set even
     * when no listing exists, so a null result is also remembered until clearCachedList runs.
     */
    public List<String> getList(Context context, String path) {
        loadCache(context);
        String key = PathResolver.normalizePath(context, path);
        if (!cachedKey.isEmpty() && key.equals(cachedKey)) {
            return cachedList;
        }

        clearCachedList();
        cachedList = loadList(context, key);
        cachedKey = key;
        if (cachedList == null || cachedList.size() == 0) {
            return cachedList;
        }

        // Walking backwards keeps the indices of entries not yet visited valid while removing.
        for (int i = cachedList.size() - 1; i >= 0; i--) {
            LibraryEntry entry = LibraryEntry.parse(cachedList.get(i));
            if (entry == null || entry.isFavorite()) {
                cachedList.remove(i);
            }
        }

        boolean ascending = ViewerHelper.getFileSortViewed() == 0;
        FileRowRenderer.sortList(cachedList, ascending);
        return cachedList;
    }

    /**
     * Finds the entry before or after path in its directory listing, taken from the cache or, when
     * absent and cached is false, from fetchList. With random the shuffled order ShuffledListCache
     * keeps for that path is used; otherwise any stored shuffle is dropped and the list is sorted
     * as in getList. The scan steps one at a time from the current index, skipping favourite and
     * unparsable lines: in [A, favourite B, C] the next after A is C. StatusHolder ends at 0 on
     * success, -10 or -11 when no previous or next item exists; any failure gives "".
     */
    public String findAdjacentItem(Context context, Handler handler, String path, String sortOrder, boolean next, boolean cached, boolean random) {
        try {
            StatusHolder.setStatus(-1);
            LibraryEntry entry = LibraryEntry.parse(path);
            if (entry == null) {
                return "";
            }

            String current = PathResolver.normalizePath(context, entry.getPath());
            String requestPath = FileUtils.canonical(FileUtils.toFileKey(entry.getPath()));
            StatusHolder.setStatus(-1005);

            List<String> list = loadList(context, requestPath);
            if (list == null && !cached) {
                list = fetchList(context, handler, requestPath);
            }

            if (list == null) {
                return "";
            }

            StatusHolder.setStatus(-3);
            if (list.size() == 0) {
                return "";
            }

            if (random) {
                list = ShuffledListCache.getShuffledStrings(requestPath, list);
            } else {
                ShuffledListCache.removeEntry(requestPath);
                boolean ascending = ViewerHelper.getFileSortViewed() == 0;
                FileRowRenderer.sortList(list, ascending);
            }

            int index = indexOfItem(context, list, current);
            if (index < 0) {
                return "";
            }

            int delta = next ? 1 : -1;
            String result = "";
            // There is no wraparound: stepping past either end leaves result empty.
            for (int i = index + delta; i >= 0 && i < list.size(); i += delta) {
                LibraryEntry item = LibraryEntry.parse(list.get(i));
                if (item != null && !item.isFavorite()) {
                    result = list.get(i);
                    break;
                }
            }

            if (result.isEmpty()) {
                if (!next) {
                    StatusHolder.setStatus(-10);
                } else {
                    StatusHolder.setStatus(-11);
                }
                return "";
            }

            StatusHolder.setStatus(0);
            return result;
        } catch (Exception e) {
            return "";
        }
    }

    public void setChanged(Context context) {
        changed = true;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public long getLastRequestTime() {
        return lastRequestTime;
    }

    /**
     * Maps the canonical path to value and back; a null or empty value is stored as "root", and an
     * empty key is ignored.
     */
    public void registerName(Context context, String path, String value) {
        String key = FileUtils.canonical(PathResolver.normalizePath(context, path));
        if (key == null || key.isEmpty()) {
            return;
        }

        if (value == null || value.isEmpty()) {
            value = "root";
        }

        pathToName.put(key, value);
        nameToPath.put(value, key);
    }

    public long getLastLoadTime() {
        return lastLoadTime;
    }

    /**
     * changed is computed before the copy, while the stored profile is still the old one; a null
     * profile leaves everything as it is.
     */
    public RemoteBrowser setLocation(ServerProfile location) {
        if (location == null) {
            return this;
        }

        changed = isLocationChanged(location);
        this.locationKey = makeKey(location);
        this.location.copyFrom(location, true);
        return this;
    }

    public void setCurrentPath(String value) {
        currentPath = value;
    }

    public void setLastRequestTime(long time) {
        lastRequestTime = time;
    }

    /**
     * -99 makes the next waitList and waitItem sleep; clearWait sets 0 so they return at once.
     */
    public void resetWait() {
        listWait = -99;
        itemWait = -99;
    }

    public void setLastLoadTime(long time) {
        lastLoadTime = time;
    }

    /**
     * When itemWait is non-zero, sets it to -99, sleeps four times 50 ms, about 200 ms, on the
     * calling thread, then sets it to 0 so a second call returns at once.
     */
    public void waitItem() {
        try {
            if (itemWait == 0) {
                return;
            }

            itemWait = -99;
            for (int i = 0; i < 4; i++) {
                try {
                    Thread.sleep(50);
                } catch (Exception ignored) {
                }
            }
            itemWait = 0;
        } catch (Exception ignored) {
        }
    }

    /**
     * Same steps as waitItem, applied to listWait.
     */
    public void waitList() {
        try {
            if (listWait == 0) {
                return;
            }

            listWait = -99;
            for (int i = 0; i < 4; i++) {
                try {
                    Thread.sleep(50);
                } catch (Exception ignored) {
                }
            }
            listWait = 0;
        } catch (Exception ignored) {
        }
    }
}
