/*
 * Lists one folder into sorted entry strings, and separately runs a background walk that matches
 * files by name or text content and streams hits to a listener. searchFolder fills the instance's
 * results list, which configureSort and applySort reorder and getResults and getValidResults hand
 * out as copies. startSearch builds exclusion strings and hands the arguments to a SearchWorker on
 * a new thread, recorded in the static searchThread. The walk through searchAll, dispatchSearch
 * and searchDirectory keeps going only while its thread is still recorded and the static cancelled
 * flag is clear. Because cancelled, searchThread, currentPath and scope are static, cancelSearch,
 * reset and setScope reach every instance's walk at once.
 */
package app.book.nav;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class FileSearch {

    public enum SortOrder {
        NAME, DATE, SIZE, MODIFY_DATE
    }

    /**
     * Called on the thread that runs searchAll: onFileFound for each file that passes the hidden,
     * extension and scope checks (before any match test), onResultsBatch with a fresh copy of the
     * hits from one file, and onSearchFinished once per dispatchSearch even when nothing was
     * searched. Exceptions thrown by any callback are swallowed.
     */
    public interface SearchListener {
        void onFileFound(FileSearch fileSearch, String fileName);

        void onResultsBatch(FileSearch fileSearch, List<String> batch);

        void onSearchFinished(FileSearch fileSearch);
    }

    /**
     * Static so cancelSearch, which has no instance, can stop any walk; it stays set until
     * clearCancelled, reset or startSearch clears it.
     */
    private static volatile boolean cancelled = false;

    private boolean foldersFirst;

    private SortOrder sortOrder;

    private boolean ascending;

    private boolean keepDirectories;

    /**
     * The one thread whose walk may continue; searchDirectory returns as soon as the running
     * thread differs, so nulling or replacing this ends a walk at its next entry.
     */
    private static volatile Thread searchThread = null;

    private int searchFlags;

    /**
     * Filled only by searchFolder; the background walk reports through the listener and never adds
     * here.
     */
    private List<String> results;

    /**
     * Semicolon-separated and compared in lower case; empty means no extension filter.
     */
    private String extensions;

    private boolean showHidden;

    private boolean recursive;

    /**
     * Last file path the walk reached, readable from other threads through getCurrentPath.
     */
    private static volatile String currentPath = "";

    /**
     * Shared by every walk: NONE stops descent, FILENAME and CONTENTS pick one kind of match, ALL
     * tries contents first and then the name.
     */
    private static SearchScope scope = SearchScope.ALL;

    /**
     * Defaults: directories included, hidden entries skipped, no extension filter, name order
     * ascending with folders first.
     */
    public FileSearch() {
        searchFlags = -1;
        results = new ArrayList<String>();
        foldersFirst = true;
        sortOrder = SortOrder.NAME;
        ascending = true;
        keepDirectories = false;
        extensions = "";
        showHidden = false;
        recursive = true;
    }

    /**
     * Lists only the folder's direct children, never descending, into results as LibraryEntry
     * strings, then sorts them with the stored options. Returns false with results empty when the
     * path resolves to nothing, is not a directory, cannot be listed, or anything throws. With
     * recursive off only files are kept.
     */
    public boolean searchFolder(Context context, String folder) {
        try {
            // Clears earlier results only; a running background search keeps its thread and cancel state.
            results.clear();
            folder = TextUtils.resolvePath(context, folder);
            folder = TextUtils.normalizePath(folder);
            if (folder.isEmpty())
                return false;
            File dir = new File(folder);
            if (!dir.isDirectory())
                return false;
            try {
                KeyValueStore exts = null;
                File[] files = dir.listFiles();
                if (files == null) {
                    // the folder cannot be listed: if it is the parent of the SD root, offer the SD root itself
                    if (this.isRecursive()) {
                        String sd = TextUtils.resolvePath(context, "#SD");
                        // The contains test is a quick pre-filter; the SD root is offered only
                        // when the unreadable folder equals the normalized parent of the
                        // normalized SD path.
                        if (sd.contains(folder)) {
                            String parent = TextUtils.getParentPath(TextUtils.normalizePath(sd));
                            if (folder.equals(TextUtils.normalizePath(parent))) {
                                try {
                                    results.clear();
                                    File file = new File(sd);
                                    LibraryEntry entry = createEntry(file);
                                    if (entry != null) {
                                        String entryData = entry.toString();
                                        results.add(entryData);
                                        return true;
                                    }
                                } catch (Exception exc) {
                                    results.clear();
                                }
                            }
                        }
                    }
                    return false;
                }
                // For example "EPUB;txt" becomes keys "epub" and "txt", each stored as "1"; a file
                // passes only when getInt gives a positive value for its lowercased extension.
                if (!getExtensions().isEmpty()) {
                    String[] exts_ = getExtensions().toLowerCase().split(";");
                    exts = new KeyValueStore();
                    for (String ext : exts_) {
                        exts.put(ext, "1");
                    }
                }
                for (File file : files) {
                    // Hidden means the name starts with a dot.
                    if (isShowHidden() || !file.getName().startsWith(".")) {
                        boolean isFile;
                        try {
                            // A permission error here skips only that entry instead of failing the
                            // whole listing.
                            isFile = file.isFile();
                        } catch (Exception exc) {
                            // skip entries we don't have access to
                            continue;
                        }
                        if (!isFile && !isRecursive())
                            continue;
                        // Directories are never extension-filtered.
                        if (isFile && exts != null) {
                            String ext = TextUtils.getExtension(file.getName()).toLowerCase();
                            if (exts.getInt(ext) <= 0)
                                continue;
                        }
                        LibraryEntry entry = createEntry(file);
                        if (entry != null) {
                            String entryData = entry.toString();
                            results.add(entryData);
                        }
                    }
                }
                // Uses the stored options, so the list order follows the last configureSort call.
                applySort(this.foldersFirst, this.sortOrder, this.ascending, this.keepDirectories);
                return true;
            } catch (Exception exc) {
                results.clear();
                return false;
            }
        } catch (Exception exc) {
            results.clear();
            return false;
        }
    }

    /**
     * The filter is stored on the instance and stays in force for later searchFolder calls.
     */
    public boolean searchFolderWithExtensions(Context context, String folder, String extensions) {
        setExtensions(extensions);
        return searchFolder(context, folder);
    }

    public boolean scan(Context context, String folder, String extensions) { return searchFolderWithExtensions(context, folder, extensions); }

    /** Sort order for the next listing; the other sort options keep their values. */
    public void setSortType(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    /** The setting the callers pass here is the one FindPage and FileCache use for hidden files. */
    public FileSearch setSortDone(boolean showHidden) { return setShowHidden(showHidden); }

    /** Drops this instance's results; a running background search is left alone. */
    public void close() {
        results.clear();
    }

    /**
     * Stores the four options for later listings and reorders the current results right away.
     */
    public void configureSort(boolean foldersFirst, SortOrder sortOrder, boolean ascending, boolean keepDirectories) {
        this.foldersFirst = foldersFirst;
        this.sortOrder = sortOrder;
        this.ascending = ascending;
        this.keepDirectories = keepDirectories;
        applySort(foldersFirst, sortOrder, ascending, keepDirectories);
    }

    /**
     * Sorts with the given options without storing them, so the next searchFolder goes back to the
     * stored ones.
     */
    public void applySort(boolean foldersFirst, SortOrder sortOrder, boolean ascending, boolean keepDirectories) {
        TextUtils.sortEntries(results, foldersFirst, sortOrder, ascending, keepDirectories);
    }

    /**
     * Walks one folder of the background search, recursing depth-first on the same thread. A
     * folder is skipped when its path is empty, lies under the app's own folder, or contains any
     * non-empty exclude string anywhere in it. Hits for a file are collected in batch and sent to
     * the listener right after that file. Any exception calls reset, which clears searchThread, so
     * every enclosing level also stops at its next ownership check.
     */
    private void searchDirectory(Context context, String excludeFolders, String excludeFolders2, String excludeFolders3, String folder, String extString, String mimeFilter, String query, SearchListener listener) {
        if (isCancelled())
            return;
        if (folder.isEmpty()) {
            return;
        }
        try {
            // Rechecked per folder so setScope(NONE) from another thread stops descent into
            // further folders.
            if (getScope() == SearchScope.NONE)
                return;
            folder = TextUtils.resolvePath(context, folder);
            if (folder.isEmpty())
                return;
            String appPrefix = TextUtils.getAppFolder(context, ServerProfile.ProtocolType.NONE);
            if (!appPrefix.isEmpty()) {
                if (folder.startsWith(appPrefix)) {
                    return;
                }
            }
            // Substring test, so an exclude string also removes every folder nested below a path
            // that contains it.
            if (!excludeFolders.isEmpty()) {
                if (folder.contains(excludeFolders))
                    return;
            }
            if (!excludeFolders2.isEmpty()) {
                if (folder.contains(excludeFolders2))
                    return;
            }
            if (!excludeFolders3.isEmpty()) {
                if (folder.contains(excludeFolders3))
                    return;
            }
            File dir = new File(folder);
            File[] files = dir.listFiles();
            if (files == null)
                return;
            KeyValueStore exts = null;
            if (!extString.isEmpty()) {
                String[] exts_ = extString.toLowerCase().split(";");
                exts = new KeyValueStore();
                for (String ext : exts_) {
                    exts.put(ext, "1");
                }
            }
            List<String> batch = new ArrayList<String>();
            for (File file : files) {
                // A 50 ms pause per entry; an interrupt throws InterruptedException, which reaches
                // the outer catch and resets the search.
                Thread.sleep(50);
                if (isCancelled())
                    return;
                // Stops a walk whose thread is not the recorded one, including after cancelSearch
                // or reset cleared it.
                if (searchThread != Thread.currentThread())
                    return;
                if (isShowHidden() || !file.getName().startsWith(".")) {
                    boolean isDir = file.isDirectory();
                    if (isDir) {
                        // The subfolder is searched before the remaining entries here, and the
                        // directory itself is never reported.
                        if (isRecursive()) {
                            searchDirectory(context, excludeFolders, excludeFolders2, excludeFolders3, file.getAbsolutePath(), extString, mimeFilter, query, listener);
                            continue;
                        }
                        if (getScope() != SearchScope.NONE || !isRecursive())
                            continue;
                    } else if (exts != null) {
                        String ext = TextUtils.getExtension(file.getName()).toLowerCase();
                        if (exts.getInt(ext) <= 0)
                            continue;
                    }
                    boolean isFile = file.isFile();
                    if (getScope() == SearchScope.NONE || !isFile)
                        continue;
                    String path = file.getAbsolutePath();
                    currentPath = path;
                    if (listener != null) {
                        try {
                            listener.onFileFound(this, path);
                        } catch (Exception exc) {

                        }
                    }
                    boolean added = false;
                    // Under ALL the content search runs first, and the name is tried only when it
                    // added nothing.
                    if (getScope() == app.book.nav.SearchScope.ALL || getScope() == app.book.nav.SearchScope.CONTENTS) {
                        Thread.sleep(50);
                        // mimeFilter decides which paths are worth reading for content.
                        boolean supported = TextUtils.matchesFilter(file.getAbsolutePath(), mimeFilter);
                        if (supported) {
                            if (searchContents(context, batch, file, query)) {
                                added = true;
                            }
                        }
                    }
                    if (!added) {
                        Thread.sleep(50);
                        if (getScope() == app.book.nav.SearchScope.ALL || getScope() == app.book.nav.SearchScope.FILENAME) {
                            if (matchFileName(context, batch, file, query))
                                added = true;
                        }
                    }
                    // A copy is sent and batch emptied, so each callback carries only the entries
                    // of one file; without a listener the entries stay in batch.
                    if (added) {
                        if (listener != null) {
                            try {
                                List<String> toSend = new ArrayList<String>(batch);
                                batch.clear();
                                listener.onResultsBatch(this, toSend);
                                Thread.sleep(50);
                            } catch (Exception lexc) {

                            }
                        }
                    }
                }
            }
        } catch (Exception exc) {
            reset();
        }
    }

    /**
     * Compares the lowercased file name with query as given, so a query containing upper-case
     * letters never matches. A null or empty query counts as a match but adds no entry. A hit gets
     * floor -1, whereas content hits carry the match offset there.
     */
    private boolean matchFileName(Context context, List<String> batch, File file, String query) {
        try {
            if (query == null || query.isEmpty())
                return true;
            String fileName = file.getName();
            fileName = fileName.toLowerCase();
            if (fileName.contains(query)) {
                LibraryEntry entry = new LibraryEntry();
                entry.setValue(0, file.getAbsolutePath());
                entry.setFloor(-1);
                entry.setCreatedAt(0);
                entry.setFileSize((int) file.length());
                String entryData = entry.toString();
                batch.add(entryData);
                return true;
            }
            return false;
        } catch (Exception exc) {
            return false;
        }
    }

    /**
     * Reads only files detected as TEXT; other formats and a null or empty query return false so
     * the caller can fall back to the name match. One LibraryEntry is reused, serialized into
     * batch per hit with floor set to the hit offset and a title taken from the text around it.
     * Returns true once at least one hit was added.
     */
    private boolean searchContents(Context context, List<String> batch, File file, String query) {
        try {
            if (query == null || query.isEmpty())
                return false;
            FileFormat fileFormat = FileFormat.detectFormat(file.getAbsolutePath());
            if (fileFormat == FileFormat.IMAGE || fileFormat == FileFormat.PDF || fileFormat == FileFormat.ZIP || fileFormat == FileFormat.TIFF)
                return false;
            if (fileFormat != FileFormat.TEXT)
                return false;
            CharBuilder cb = new CharBuilder(query);
            int queryLen = cb.getLength();
            StringBuilder stringBuilder = new StringBuilder(file.getAbsolutePath());
            // Size argument passed to TextUtils.readChars.
            int chunkSize = 8192000;
            CharBuilder fullContents = new CharBuilder();
            LibraryEntry entry = new LibraryEntry();
            int count = 0;
            for (int i = 0; i < 1 && !isCancelled(); i++) {
                FileInputStream fis = null;
                char[] chars = null;
                try {
                    fis = new FileInputStream(stringBuilder.toString());
                    chars = TextUtils.readChars(context, fis, chunkSize);
                } catch (Exception exc) {
                    // an unreadable file is treated as empty
                } finally {
                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }
                }
                // An empty or unreadable file gives no hit.
                if (chars == null || chars.length <= 0)
                    return false;
                fullContents.assignChars(chars);
                int foundPos = fullContents.indexOfRegion(0, -1, cb.data, cb.getLength(), true);
                if (foundPos < 0)
                    return false;
                entry.setValue(0, file.getAbsolutePath());
                entry.setCreatedAt(0);
                entry.setFileSize((int) file.length());
                // report at most five hits per file
                while (foundPos >= 0) {
                    entry.setFloor(foundPos);
                    entry.setCreatedAt(0);
                    String title = fullContents.contextAround(context, foundPos, 20, 45);
                    entry.setTitle(title);
                    String entryData = entry.toString();
                    batch.add(entryData);
                    count++;
                    if (count >= 5)
                        break;
                    // Cancelling after a hit still returns true, so hits already in batch are
                    // sent.
                    if (isCancelled())
                        return true;
                    // The next search begins 50 characters past the end of this hit, so nearby
                    // repeats are skipped; for a 4-character query found at 100, mark is 154 and
                    // end 158, and the search goes on only while 158 is below the content length.
                    int mark = foundPos + queryLen + 50;
                    int end = mark + queryLen;
                    try {
                        if (end < fullContents.getLength()) {
                            foundPos = fullContents.indexOfRegion(mark, -1, cb.data, cb.getLength(), true);
                        } else
                            break;
                    } catch (Exception iexc) {
                        break;
                    }
                }
            }
            return true;
        } catch (Exception exc) {
            return false;
        }

    }

    @Override
    protected void finalize() {
        if (results != null) {
            results.clear();
            results = null;
        }
    }

    /**
     * Clears this instance's results plus the shared searchThread and cancel flag, so it also ends
     * a walk in progress, even one started by another instance.
     */
    public void reset() {
        try {
            results.clear();
            searchThread = null;
            clearCancelled();
        } catch (Exception exc) {

        }
    }

    /**
     * Runs a search on the calling thread. The caller becomes searchThread only when none is
     * recorded, and is cleared afterwards only if still recorded. If another thread is recorded,
     * the walk stops at its first entry and only onSearchFinished is reported.
     */
    public void searchAll(String excludeFolders, String baseFolder, Context context, String ignored, String ignored2, String ignored3, String folder, String extString, String mimeFilter, String query, SearchListener listener, String sideCar1, String sideCar2) {
        boolean own = searchThread == null;
        if (own)
            searchThread = Thread.currentThread();
        dispatchSearch(excludeFolders, baseFolder, context, ignored, ignored2, ignored3, folder, extString, mimeFilter, query, listener, sideCar1, sideCar2);
        if (own && searchThread == Thread.currentThread())
            searchThread = null;
    }

    /**
     * Sets the shared flag, wakes any thread waiting on the recorded thread's monitor and clears
     * searchThread; a running walk notices at its next entry.
     */
    public static void cancelSearch() {
        try {
            cancelled = true;
            Thread t = searchThread;
            if (t != null) {
                synchronized (t) {
                    t.notify();
                }
            }
            searchThread = null;
        } catch (Exception exc) {

        }
    }

    public static void cancelAll() { cancelSearch(); }

    public static void clearCancelled() {
        cancelled = false;
    }

    /**
     * The favorite field carries the directory flag that getValidResults relies on; created and
     * modified both get lastModified.
     */
    private LibraryEntry createEntry(File file) {
        if (file == null)
            return null;
        LibraryEntry entry = new LibraryEntry();
        entry.setValue(0, file.getAbsolutePath());
        entry.setFileSize(file.length());
        entry.setFavorite(file.isDirectory()); // Flag: directory entry
        entry.setModifiedAt(file.lastModified());
        entry.setCreatedAt(file.lastModified());
        return entry;
    }

    public static String getCurrentPath() {
        return currentPath;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static SearchScope getScope() {
        return scope;
    }

    /**
     * Returns a copy so callers cannot change results; the list is recreated if finalize nulled
     * it.
     */
    public List<String> getResults() {
        if (results == null)
            results = new ArrayList<String>();
        return new ArrayList<String>(results);
    }

    /**
     * Walks backwards so a removal does not shift entries not yet checked.
     */
    public List<String> getValidResults() {
        List<String> results = getResults();
        // drop entries that cannot be parsed and directory entries
        for (int i = results.size() - 1; i >= 0; i--) {
            LibraryEntry entry = LibraryEntry.parse(results.get(i));
            if (entry != null) {
                if (entry.isFavorite()) {
                    results.remove(i);
                    continue;
                }
            } else {
                results.remove(i);
                continue;
            }
        }
        return results;
    }

    public String getExtensions() {
        return extensions;
    }

    public int getSearchFlags() {
        return searchFlags;
    }

    public boolean isShowHidden() {
        return showHidden;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public FileSearch setExtensions(String extensions) {
        this.extensions = extensions;
        return this;
    }

    public FileSearch setSearchFlags(int searchFlags) {
        this.searchFlags = searchFlags;
        return this;
    }

    public FileSearch setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
        return this;
    }

    public FileSearch setRecursive(boolean recursive) {
        this.recursive = recursive;
        return this;
    }

    public static void setScope(SearchScope scope) {
        FileSearch.scope = scope;
    }

    /**
     * An empty excludeFolders ends the dispatch before any folder is searched, yet
     * onSearchFinished still fires from the finally block. With "#ALL" in any case, folder,
     * sideCar1 and sideCar2 are walked in turn, an empty root returning at once; otherwise only
     * baseFolder is walked. The ignored strings become searchDirectory's exclude substrings.
     */
    private void dispatchSearch(String excludeFolders, String baseFolder, Context context, String ignored, String ignored2, String ignored3, String folder, String extString, String mimeFilter, String query, SearchListener listener, String sideCar1, String sideCar2) {
        try {
            if (excludeFolders.isEmpty()) {
                return;
            }
            if (baseFolder.equalsIgnoreCase("#ALL")) {
                searchDirectory(context, ignored, ignored2, ignored3, folder, extString, mimeFilter, query, listener);
                searchDirectory(context, ignored, ignored2, ignored3, sideCar1, extString, mimeFilter, query, listener);
                searchDirectory(context, ignored, ignored2, ignored3, sideCar2, extString, mimeFilter, query, listener);
            } else {
                searchDirectory(context, ignored, ignored2, ignored3, baseFolder, extString, mimeFilter, query, listener);
            }
        } catch (Exception exc) {
        } finally {
            if (listener != null) {
                try {
                    listener.onSearchFinished(this);
                } catch (Exception exc) {

                }
            }
        }
    }

    /**
     * Resets shared state, builds exclude strings from the SD, external SD and USB roots plus
     * "Android/", and hands them, with the query and its lowercase form, to a SearchWorker on a
     * new thread. An external SD or USB root that is missing or equals the SD root is dropped, so
     * its exclude string stays empty. Any exception is swallowed, and if it comes before start no
     * search runs.
     */
    public void startSearch(Context context, String baseFolder, String extString, String mimeFilter, String query, SearchListener listener) {
        try {
            reset();
            clearCancelled();
            setScope(getScope());
            String sd = TextUtils.resolvePath(context, "#SD");
            String ignored = sd + "Android/";
            String extSd = TextUtils.resolvePath(context, "#EXT_SD");
            if (extSd == null || extSd.isEmpty() || extSd.equalsIgnoreCase(sd)) {
                extSd = "";
            }
            String ignored2 = "";
            if (!extSd.isEmpty()) {
                ignored2 = extSd + "Android/";
            }
            String usb = TextUtils.resolvePath(context, "#USB");
            if (usb == null || usb.isEmpty() || usb.equalsIgnoreCase(sd)) {
                usb = "";
            }
            String ignored3 = "";
            if (usb.isEmpty())
                if (usb.equalsIgnoreCase(sd)) {
                    usb = "";
                }
            if (!usb.isEmpty()) {
                ignored3 = usb + "Android/";
            }
            String queryLower = query.toLowerCase();
            SearchWorker worker = new SearchWorker(this, query, baseFolder, context, ignored, ignored2, ignored3, sd, extString, mimeFilter, queryLower, listener, extSd, usb);
            // Set before start so the worker's thread check does not end the walk at once.
            searchThread = new Thread(worker);
            searchThread.start();
        } catch (Exception exc) {
        }
    }
}
