/*
 * Builds and walks a tree of documents in which a root node is a file and its children are the
 * entries of a ZIP archive, the spine chapters of an EPUB book, or the page indexes of a PDF or
 * TIFF file. openPath with isRoot true calls load, which picks a loader by detected format to fill
 * the children. Loading a child first loads its parent container and locates the child. It then
 * extracts the entry or renders the page into a cache file whose name comes from buildFullPath.
 * Static fields are shared by every node: one open PDF renderer or TIFF decoder with its path and
 * page count, the list of cache files kept near fifty, and the last cache path targeted;
 * cleanCache, reached through init, seeds that list from files already on disk.
 */
package app.book.nav;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import app.archive.ArchiveCache;
import app.thumbnail.ThumbnailUtils;
import app.thumbnail.TiffDecoder;

import com.alvario.easyview.support.DocumentFiles;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.ezlib.text.HtmlConverter;
import com.alvario.ezlib.text.HyphenationMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

public class TextChunk {
    /**
     * Child nodes, created on first use by getChildren; every getChildren call also points each
     * child's parent back at this node.
     */
    private List<TextChunk> children;
    /**
     * Entry name relative to the parent container (an archive entry, a chapter path or a page
     * number such as "3"), or the full file path on a root; buildFullPath joins the chain of these
     * into one path.
     */
    private String path = "";
    private TextChunk parent;
    /**
     * Sort key derived from path by CategoryResolver on the first getKey call; indexOfNode
     * binary-searches children by it, and clearTree sets it to null so it is derived again.
     */
    private String key = "";
    private String title = "";

    /**
     * Archive opened for this node when it is an EPUB or ZIP container; created lazily by
     * getArchive, closed and dropped by releaseArchive.
     */
    private ArchiveCache archive;
    private long timestamp = 0;
    /**
     * Image paths found in the chapter last converted by convertEpubPage; left unchanged when a
     * conversion finds no images.
     */
    private List<String> imagePaths;

    /**
     * Normalized folder of the OPF package inside the last parsed EPUB, shared by all nodes;
     * convertEpubPage resolves image URLs of plain-text chapters against it.
     */
    public static String basePath = "";
    /**
     * When true, buildFullPath puts "ez_thumb_" in front of the file name of nested cache paths,
     * so thumbnails get separate cache files.
     */
    private boolean thumbnailMode = false;
    /**
     * Same folder as basePath but stored on the node whose parseEpubBook call set it; namespaced
     * manifest hrefs, picture entries and image references resolve against it.
     */
    private String opfDir = "";

    /**
     * On the root, the node currently shown; setRootActive writes it there, and getPageIndex and
     * getPageCount start from it.
     */
    private TextChunk active = null;
    /**
     * Reading direction passed on to chapters and pages: HORZ unless the EPUB spine declares
     * page-progression-direction, which gives VERT_RTL or VERT_LTR; PDF and TIFF loading forces
     * HORZ.
     */
    public HyphenationMode layout = HyphenationMode.HORZ;

    /**
     * Only records the parent; the caller still has to add the node to the parent's children, as
     * every loader does.
     */
    public TextChunk(TextChunk parent) {
        this.parent = parent;
    }

    /**
     * Returns the cache file that load or convertEpubPage most recently targeted, empty until one
     * of them has run.
     */
    public static String getCurrentPath() { return currentPath; }

    /**
     * Prunes the cache folder at start-up and records the surviving files in cachedFiles so
     * trimCache can count them. Files whose names end in an EPUB, PDF or archive extension are
     * left alone, so only extracted entries and rendered pages can be removed. Any exception ends
     * the pass quietly, leaving whatever was already deleted or recorded.
     */
    public static void cleanCache(Context context) {
        // clean the old cached files
        try {
            // The cache folder is the root of the FILE protocol profile; if it is not a directory
            // or cannot be listed, the method returns without touching anything.
            String currentProtocolPath = FileUtils.withTrailingSlash(FileUtils.getProtocolRoot(context, ServerProfile.ProtocolType.FILE));
            File fCacheDir = new File(currentProtocolPath);
            if (!fCacheDir.isDirectory()) return;
            File[] arrayFiles = fCacheDir.listFiles();
            if (arrayFiles == null) return;

            // prepare map with the timestamps
            KeyValueStore map = new KeyValueStore();
            // Extensions of the container files the scan must keep, joined with ";" for
            // FileUtils.endsWithAny.
            String strExt = FileTypes.getEpubExtension() + ";" + FileTypes.getPdfExtension() + ";" + FileTypes.getArchiveExtensions();
            long tl;

            // Taken once so every file is measured against the same moment.
            long curTime = System.currentTimeMillis();

            for (File file : arrayFiles) {
                if (FileUtils.endsWithAny(file.getName(), strExt)) {
                    continue;
                }
                tl = file.lastModified();

                // 2 * 60 * 60 * 1000 is 7,200,000 ms, so a file last modified more than two hours
                // before curTime is deleted; with curTime at 10:00, a file from 07:59 goes and one
                // from 08:01 stays.
                if (tl < curTime - 2 * 60 * 60 * 1000L) {
                    file.delete();
                } else {
                    // The key starts with the modification time as yyyyMMddHHmmss, whose text
                    // order matches time order, and ends with the path so two files changed in the
                    // same second still get distinct keys; the value is the path itself.
                    map.put(FileUtils.formatTime(tl, "yyyyMMddHHmmss") + "_" + file.getAbsolutePath(), file.getAbsolutePath());
                }
            }

            // Keeps at most 50 files by removing entries from index 0, which holds the oldest
            // stamp when the store keeps its keys in order; 58 surviving files would lose their 8
            // oldest.
            if (map.size() > 50) {
                // purge cache - delete oldest files
                while (map.size() > 50) {
                    new File(map.valueAt(0)).delete();
                    map.removeAt(0);
                }
            }

            // Seeds the static list used by trimCache with the files that remain.
            for (int i = 0; i < map.size(); i++) cachedFiles.add(map.valueAt(i));

            map.clear();

        } catch (Exception e) {
        }
    }

    /**
     * Paths of cache files in the order they were recorded, shared by all nodes; trimCache deletes
     * from the front, trackCachedFile appends under a write lock, and cleanCache seeds it.
     */
    private static List<String> cachedFiles = new ArrayList<>();

    /**
     * Fills this EPUB node's children with one node per spine chapter through parseEpubBook.
     * Returns false if children already exist or the path is not an EPUB. A sourcePath on the
     * archive that differs from this node's path means another book used it, so the archive is
     * closed and the children dropped before parsing.
     */
    private boolean loadEpub(Context context) {
        try {
            if(getChildren().size() > 0) return false;

            if (FileFormat.detectFormat(getPath()) != FileFormat.EPUB) return false;

            try {
                String sourcePathOld = getArchive().sourcePath;
                // An empty or different sourcePath, compared without case, means the archive does
                // not hold this book.
                if (sourcePathOld == null || sourcePathOld.isEmpty() || !sourcePathOld.equalsIgnoreCase(getPath())) {
                    // another book was opened before
                    getArchive().close();
                    getChildren().clear();
                }
            } catch (Exception e) {
            }

            if(getChildren().size() > 0) return true;

            try {
                // On a root, resolvePath returns the node's own path, since nothing is prefixed
                // and no cache name is made when there is no parent.
                String path = resolvePath(context, this);
                // A false parse result returns false, but an exception during parsing is swallowed
                // and the book is still marked as loaded below.
                if (!parseEpubBook(context, this, path)) return false;
            } catch (Exception e) {
            }

            // set book entry
            getArchive().sourcePath = getPath();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fills this node's children with one node per PDF page, named "0", "1", … up to the page
     * count of the shared renderer. When this node is not itself a PDF, its parent stands in for
     * the null check, so a node with neither role and no parent fails. Children already present
     * are kept and reported as success.
     */
    private boolean loadPdf(Context context) {
        layout = HyphenationMode.HORZ;
        if (FileUtils.isCancelled()) {
            return false;
        }

        TextChunk parent = this;

        try {
            if (FileFormat.detectFormat(getPath()) != FileFormat.PDF) {
                parent = this.getParent();
            }

            if (parent == null) return false;
            if (getChildren().size() > 0) return true;

            // The root's own path, as in loadEpub; openPdf keeps the renderer open if it already
            // serves that file.
            String path = resolvePath(context, this);

            if (!openPdf(path)) return false;
            if (getChildren().size() > 0) return true;
            if (pageCount <= 0) return true;

            List<String> listChildren = new ArrayList<>();

            // Page n's child gets the decimal string of n as its path, which load later maps back
            // to an index; a 3-page file yields "0", "1", "2".
            for (int i = 0; i < pageCount; i++) listChildren.add(String.valueOf(i));

            for (String filePath : listChildren) {
                try {
                    TextChunk mDocument = new TextChunk(this);
                    // With isRoot false, openPath only stores the path and marks the child active;
                    // nothing is rendered until that child is loaded.
                    mDocument.openPath(context, filePath, false);
                    mDocument.parent = this;
                    getChildren().add(mDocument);
                } catch (Exception e) {
                    // Stops at the first page that fails, keeping the pages added before it.
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure closes the shared renderer, so the next open starts from a closed state.
            closeRenderers();
            return false;
        }
    }

    /**
     * One PDF renderer and its file descriptor serve the whole process; opening another file
     * closes these first.
     */
    private static PdfRenderer pdfRenderer = null;
    private static ParcelFileDescriptor pdfFile = null;
    /**
     * Page count of whatever openPdf or openTiff opened last; closeRenderers resets it to 0.
     */
    private static int pageCount = 0;
    /**
     * Path opened by openPdf or openTiff, compared without case to decide whether the open
     * renderer or decoder can be reused; empty means nothing is open.
     */
    private static String openedPdfPath = "";

    /**
     * Makes the shared renderer serve path. It returns true without reopening when that path is
     * already open and FileUtils.isFresh(path, 0) accepts it. Otherwise it closes what is open,
     * opens the file read-only and reads the page count. A null or empty path, a file with zero
     * pages, or any exception leaves everything closed and returns false.
     */
    private boolean openPdf(String path) {
        if (FileUtils.isCancelled()) return false;
        try {
            if (path == null || path.isEmpty()) {
                closeRenderers();
                return false;
            }
            if (openedPdfPath != null && !openedPdfPath.isEmpty() && openedPdfPath.equalsIgnoreCase(path) && FileUtils.isFresh(path, 0)) {
                return true;
            }

            closeRenderers();

            pdfFile = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(pdfFile);
            openedPdfPath = path;
            pageCount = pdfRenderer.getPageCount();
            if (pageCount <= 0) {
                closeRenderers();
                return false;
            }
            return true;
        } catch (Exception e) {
            closeRenderers();
            return false;
        }
    }

    private static TiffDecoder tiffDecoder = null;

    /**
     * Works like loadPdf, but for the pages (directories) of a TIFF file, counted by the shared
     * decoder.
     */
    private boolean loadTiff(Context context) {
        layout = HyphenationMode.HORZ;

        TextChunk parent = this;

        try {
            if (FileFormat.detectFormat(getPath()) != FileFormat.TIFF) {
                parent = this.getParent();
            }

            if (parent == null) return false;
            if (getChildren().size() > 0) return true;

            String path = resolvePath(context, this);

            if (!openTiff(path)) return false;
            if (getChildren().size() > 0) return true;
            if (pageCount <= 0) return true;

            List<String> listChildren = new ArrayList<>();

            for (int i = 0; i < pageCount; i++) listChildren.add(String.valueOf(i));

            for (String filePath : listChildren) {
                try {
                    TextChunk mDocument = new TextChunk(this);
                    mDocument.openPath(context, filePath, false);
                    mDocument.parent = this;
                    getChildren().add(mDocument);
                } catch (Exception e) {
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            closeRenderers();
            return false;
        }
    }

    /**
     * TIFF counterpart of openPdf. It shares openedPdfPath and pageCount with the PDF renderer,
     * and opening either one closes both first. The decoder object is created once and reused
     * across files.
     */
    private boolean openTiff(String path) {
        try {
            if (path == null || path.isEmpty()) {
                closeRenderers();
                return false;
            }
            
            if (openedPdfPath != null && !openedPdfPath.isEmpty() && openedPdfPath.equalsIgnoreCase(path) && FileUtils.isFresh(path, 0)) {
                return true;
            }

            closeRenderers();

            if (tiffDecoder == null) tiffDecoder = new TiffDecoder();
            // A failed open returns false with everything already closed by the call above.
            if (!tiffDecoder.open(path)) return false;

            openedPdfPath = path;
            pageCount = tiffDecoder.getDirectoryCount();
            if (pageCount <= 0) {
                closeRenderers();
                return false;
            }
            return true;
        } catch (Exception e) {
            closeRenderers();
            return false;
        }
    }

    /**
     * Marks nothing as open before closing, so the shared state reads as closed even if a close
     * call throws. PdfRenderer exists only from Lollipop on, hence the SDK check; the descriptor
     * and the decoder are closed at any API level.
     */
    private void closeRenderers() {
        openedPdfPath = "";
        pageCount = 0;
        try { if (pdfFile != null) pdfFile.close(); } catch (Exception ignored) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try { if (pdfRenderer != null) pdfRenderer.close(); } catch (Exception ignored) {}
        }
        if (tiffDecoder != null) tiffDecoder.close();
    }

    /**
     * Fills this ZIP node's children with one node per archive entry, in the order listEntries
     * returns them. The early exits and the archive reuse check match loadEpub.
     */
    private boolean loadZip(Context context) {
        try {
            if(getChildren().size() > 0) return false;

            if (FileFormat.detectFormat(getPath()) != FileFormat.ZIP) return false;

            try {
                String sourcePathOld = getArchive().sourcePath;
                if (sourcePathOld == null || sourcePathOld.isEmpty() || !sourcePathOld.equalsIgnoreCase(getPath())) {
                    // another archive was opened before
                    getArchive().close();
                    getChildren().clear();
                }
            } catch (Exception e) {
            }

            if(getChildren().size() > 0) return true;

            try {
                String path = resolvePath(context, this);
                // A false result returns false, but an exception here is swallowed, and the
                // entries are still listed from whatever the archive holds.
                if (!getArchive().loadArchive(path, true)) return false;
            } catch (Exception e) {
            }

            // set book entry
            getArchive().sourcePath = getPath();

            List<String> listChildren = getArchive().listEntries();

            for (String filePath : listChildren) {
                try {
                    TextChunk mDocument = new TextChunk(this);
                    mDocument.openPath(context, filePath, false);
                    mDocument.parent = this;
                    getChildren().add(mDocument);
                } catch (Exception e) {
                    break;
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //<editor-fold defaultstate="collapsed" desc="WORK WITH DOCUMENT CACHE">

    private boolean cacheResource(Context context, TextChunk modelDoc, String cachePath, String entryPath, TextChunk ioNode) {
        // cache document
        trimCache(cachePath);

        // Extracts entryPath from modelDoc's archive into cachePath, trimming the cache list
        // first. If BookNavigator.getNodeLabel names a thumbnail entry for ioNode, that entry is
        // extracted to its own cache path as well. A cache file that is fresh within 7,200 seconds
        // (two hours) is not extracted again; its time is renewed instead. Returns false only when
        // modelDoc or its archive is absent or the main entry cannot be extracted.
        if (modelDoc == null) return false;
        if (modelDoc.getArchive() == null) return false;

        String strEntryThumb = BookNavigator.getNodeLabel(context, ioNode);
        // When the thumbnail entry is the entry being cached, it is blanked so the same entry is
        // not extracted twice.
        if (strEntryThumb != null && !strEntryThumb.isEmpty() && strEntryThumb.equals(entryPath))
            strEntryThumb = "";

        // cache file
        if (strEntryThumb != null && !strEntryThumb.isEmpty()) {
            String strSourcePathThumb = resolveSubPath(context, ioNode, strEntryThumb);
            // cache thumbnail
            if (!FileUtils.isFresh(strSourcePathThumb, 2 * 60 * 60)) {
                try {
                    // A failed thumbnail extraction is ignored; only the main entry decides the
                    // result.
                    if (modelDoc.getArchive().cacheEntry(strSourcePathThumb, strEntryThumb)) {
                        trackCachedFile(strSourcePathThumb);
                    }
                } catch (Exception e) {
                }
            } else {
                // dates are set here to avoid frequent cleaning
                FileUtils.touchFile(strSourcePathThumb, System.currentTimeMillis());
            }
        }

        if (!FileUtils.isFresh(cachePath, 2 * 60 * 60)) {
            try {
                if (modelDoc.getArchive().cacheEntry(cachePath, entryPath)) {
                    trackCachedFile(cachePath);
                } else return false;
            } catch (Exception e) {
                return false;
            }
        } else {
            // dates are set here to avoid frequent cleaning
            FileUtils.touchFile(cachePath, System.currentTimeMillis());
        }

        return true;
    }

    /**
     * Adds path to cachedFiles once. A path already listed keeps the place where it was first
     * recorded in the deletion order. If the write lock cannot be acquired, the path is not
     * recorded.
     */
    public static void trackCachedFile(String path) {
        Lock lock = null;
        try {
            // Acquire a lock for synchronized access to the cache list
            lock = LockHelper.acquireWriteLock();

            // Exit if locking failed
            if (lock == null) return;

            if (cachedFiles == null) cachedFiles = new ArrayList<>();

            // Check if the file is already in the cache
            if (!cachedFiles.contains(path)) cachedFiles.add(path); // If file is not in the cache, add it

        } catch (Exception ignored) {
        } finally {
            // Ensure the lock is released
            if (lock != null) LockHelper.unlockQuietly(lock);
        }
    }

    /**
     * Makes room in cachedFiles before a new file is written. First, while more than 50 paths are
     * listed, entries are removed from the front and their files deleted, stepping over
     * strFilePath while it is still fresh so the file about to be used survives. Then entries are
     * dropped from the front until 49 remain, leaving room for the new path. For example, 53
     * entries become 50 in the first loop and 49 in the second.
     */
    private static void trimCache(String strFilePath) {
        if (cachedFiles == null) cachedFiles = new ArrayList<>();

        try {
            if (cachedFiles.size() > 50) {
                int i = 0;
                while (cachedFiles.size() > 50) {
                    String path = cachedFiles.get(i);

                    // The comparison ignores case, and the freshness test uses the same two-hour
                    // window as the extract calls.
                    if (path.equalsIgnoreCase(strFilePath) && FileUtils.isFresh(strFilePath, 2 * 60 * 60)) {
                        // keep the file that is about to be used
                        i++;
                        continue;
                    } else {
                        // Remove the element from the list
                        cachedFiles.remove(i);
                    }

                    try {
                        File file = new File(path);

                        // Delete cached file
                        if (file.exists()) file.delete();
                    } catch (Exception e) {
                    }
                }
            }
            if (cachedFiles.size() >= 50) {
                while (cachedFiles.size() >= 50) {
                    String path = cachedFiles.get(0);
                    try {
                        // Delete cached file
                        new File(path).delete();
                    } catch (Exception e) {
                    }
                    cachedFiles.remove(0);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Cache path last targeted by load or convertEpubPage; shared by all nodes and cleared by
     * reset.
     */
    private static String currentPath = "";

    //</editor-fold>

    private String pageMarker(int marker) {
        // Builds the prefix that records TOC nesting depth in a label. The level is clamped to
        // 0..2 and written as two digits after "_$_", so level 5 gives "_$_02" and level -1 gives
        // "_$_00".
        if(marker > 2) marker = 2;
        if(marker < 0) marker = 0;
        String strVal = "_$_" + String.format(Locale.getDefault(), "%02d", marker);
        return strVal;
    }

    /**
     * Creates the archive on first use, so this method never returns null.
     */
    public ArchiveCache getArchive() {
        if(archive == null) archive = new ArchiveCache();
        return archive;
    }

    /**
     * Finds the child whose key or path matches strPath and returns its index, or -1. The binary
     * search on keys only finds a match when list is ordered by getKey. If it fails, every entry's
     * path is compared without case, so a list in spine or entry order still resolves. A null
     * list, an empty path or any exception gives -1.
     */
    public int indexOfNode(List<TextChunk> list, String strPath) {
        if(list == null) return -1;

        try {
            if (strPath == null || strPath.isEmpty()) return -1;

            String strSearchKey = CategoryResolver.resolveCategory(strPath);
            int first = 0;
            int last = list.size() - 1;

            // Perform iterative binary search.
            while (first <= last) {
                int mid = (first + last) / 2;

                // Compare the key with the key of the current node.
                int comparison = strSearchKey.compareTo(list.get(mid).getKey());

                if (comparison == 0) {
                    return mid; // Key found.
                } else if (comparison < 0) {
                    // Key is in the left half, so adjust the `last` index.
                    last = mid - 1;
                } else {
                    // Key is in the right half, so adjust the `first` index.
                    first = mid + 1;
                }
            }

            // Key not found, fall back to a linear search.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getPath().equalsIgnoreCase(strPath)) return i;
            }
        } catch (Exception ignored) {
        }

        return -1;
    }

    /**
     * Loads this node. For a child of a ZIP, PDF, TIFF or EPUB container, the container is loaded
     * first. The child is then located by path or, failing that, by a numeric page index, and its
     * entry is extracted or its page rendered to the cache file from resolvePath. If nothing
     * matches, the container's first child is made active and loaded instead. Afterwards a node
     * that is itself a container gets its own children filled; any other node returns true.
     */
    public boolean load(Context context) {
        String path = getPath();
        if(getParent() != null){
            // load and cache the containing document
            TextChunk parent = getParent();
            FileFormat fileFormat = FileFormat.detectFormat(parent.getPath());

            if (fileFormat == FileFormat.ZIP || fileFormat == FileFormat.PDF || fileFormat == FileFormat.TIFF || fileFormat == FileFormat.EPUB) {
                // Only the loader for the container's format runs; each one returns early when the
                // container already has children.
                if (fileFormat == FileFormat.ZIP) parent.loadZip(context);
                else if (fileFormat == FileFormat.PDF) parent.loadPdf(context);
                else if (fileFormat == FileFormat.TIFF) parent.loadTiff(context);
                else if (fileFormat == FileFormat.EPUB) parent.loadEpub(context);

                // A container that ends up with no children makes the load fail.
                if (parent.getChildren().size() > 0) {
                    int childIndex = parent.indexOfNode(parent.getChildren(), path);
                    if (childIndex < 0) {
                        // there is no exact match, the path may be a page number
                        if (path.isEmpty()) path = "0";

                        // A numeric path is taken as a page index and kept only inside the
                        // container's range: "4" in a 10-child PDF selects index 4, while "12"
                        // gives -1 and falls back to the first child.
                        if (FileUtils.isNumeric(path)) {
                            try {
                                childIndex = Integer.parseInt(path);
                                if (childIndex < 0 || childIndex >= parent.getChildren().size()) {
                                    childIndex = -1;
                                }
                            } catch (Exception e) {
                                childIndex = -1;
                            }
                        }
                    }

                    if (childIndex < 0) {
                        // find first
                        TextChunk document = parent.getChildren().get(0);
                        document.setRootActive(document);
                        getRoot().active = document;
                        // The first child is loaded recursively, which activates it and extracts
                        // or renders its content; its result becomes this call's result.
                        return document.load(context);
                    } else {
                        // extract the entry into the cache
                        setRootActive(this);

                        // Paths of the container file and of this entry's cache file; the entry
                        // path gets .jpg or .txt appended and is mapped to a cache name, as
                        // buildFullPath describes.
                        final String strParentSourcePath = resolvePath(context, parent);
                        String sourcePath = resolvePath(context, this);
                        // Recorded before extraction, so it names this entry's cache file whether
                        // or not extraction succeeds, since the extract and render results below
                        // are not checked.
                        currentPath = sourcePath;

                        if (fileFormat == FileFormat.ZIP) {
                            this.prepareZipEntry(context, this, sourcePath, strParentSourcePath, this.getPath());
                            setRootActive(this);
                        } else if (fileFormat == FileFormat.EPUB) {
                            this.convertEpubPage(context, this, sourcePath, strParentSourcePath, this.getPath());
                            setRootActive(this);
                        } else if (fileFormat == FileFormat.PDF) {
                            // For pages, the index is recomputed from this node's path, with 0
                            // when the path is not among the children.
                            childIndex = parent.indexOfNode(parent.getChildren(), this.getPath());
                            if (childIndex < 0) childIndex = 0;

                            renderPdfPage(context, sourcePath, strParentSourcePath, childIndex);
                            setRootActive(this);
                        } else if (fileFormat == FileFormat.TIFF) {
                            childIndex = parent.indexOfNode(parent.getChildren(), this.getPath());
                            if (childIndex < 0) childIndex = 0;

                            renderTiffPage(context, sourcePath, strParentSourcePath, childIndex);
                            setRootActive(this);
                        }
                    }
                }
                else return false;
            }
        }

        // Marks this node as the root's active node before its own format is checked.
        setRootActive(this);
        // load current document
        FileFormat fileFormat = FileFormat.detectFormat(getPath());
        // A node that is itself a container fills its own children here; a page or entry node has
        // no container format and falls through to true.
        if (fileFormat == FileFormat.ZIP) return loadZip(context);
        else if (fileFormat == FileFormat.EPUB) return loadEpub(context);
        else if (fileFormat == FileFormat.PDF) {
            layout = HyphenationMode.HORZ;
            if (FileUtils.isCancelled()) {
                return false;
            }
            return loadPdf(context);
        }
        else if (fileFormat == FileFormat.TIFF) {
            layout = HyphenationMode.HORZ;
            return loadTiff(context);
        }

        return true;
    }


    /**
     * Parses the EPUB named by strEpubPathFull into chunk's children, one per spine item that the
     * manifest maps to an HTML or image file. The steps run in this order: open the archive, cache
     * an embedded font, read META-INF/container.xml for the OPF location, read the manifest and
     * spine, then read the TOC (EPUB 3 nav or NCX) for chapter titles. Returns true when at least
     * one chapter was added; any failure, including running out of memory, returns false.
     */
    public boolean parseEpubBook(Context context, TextChunk chunk, String strEpubPathFull) {
        try {
            // Sets the archive retained, then clears archive state and children left from a
            // previous book before anything is read.
            chunk.getArchive().setRetained(true);

            chunk.getArchive().reset();
            chunk.getChildren().clear();

            LibraryEntry ae = LibraryEntry.parse(strEpubPathFull);
            if (ae == null) return false;

            // The first field of the parsed library entry is the EPUB file itself; a value not
            // ending in .epub is rejected.
            String strEpubPath = ae.getValue(0);

            if (!FileUtils.endsWithAny(strEpubPath, ".epub")) return false;

            boolean blbOpen = chunk.getArchive().openArchive(strEpubPath);
            if (!blbOpen) {
                chunk.getArchive().close();
                return false;
            }

            // embedded fonts: the first TTF wins, otherwise the last OTF is used
            BookNavigator.setCurrentPath("");
            // The font path has just been cleared, so a book without fonts does not keep the
            // previous book's font. Entries are scanned in archive order: the first .ttf ends the
            // scan, while each .otf overwrites the one before. Entries a.otf, b.otf, c.ttf pick
            // c.ttf; a.otf, b.otf alone pick b.otf.
            List<String> arrFonts = chunk.getArchive().listEntries();
            if (arrFonts != null) {
                String strFontTTF = "";

                String strFontFile = "";

                for (int i = 0; i < arrFonts.size(); i++) {
                    String strEntry = arrFonts.get(i);
                    String strExt = FileUtils.getExtension(strEntry).toLowerCase();

                    if (strExt.equalsIgnoreCase(".ttf")) {
                        strFontTTF = strEntry;
                        break;
                    }
                    if (strExt.equalsIgnoreCase(".otf")) strFontFile = strEntry;
                }

                if (!strFontTTF.isEmpty()) strFontFile = strFontTTF;

                // extract the font into the cache
                if (!strFontFile.isEmpty()) {
                    BookNavigator.searchKey = strFontFile;
                    // Only the cache folder of this path is used: the next line swaps in the
                    // font's own file name, so the font keeps its name in the cache.
                    String fontFile = FileUtils.getCacheFilePath(context, FileUtils.getExtension(strFontFile));
                    fontFile = FileUtils.getParentDir(fontFile) + FileUtils.getFileName(strFontFile);
                    // A font already in the cache is reused without extracting it again.
                    if (FileUtils.isFresh(fontFile, 0)) {
                        BookNavigator.setCurrentPath(fontFile);
                    } else {
                        if (chunk.getArchive().cacheEntry(fontFile, strFontFile)) {
                            trackCachedFile(fontFile);
                            BookNavigator.setCurrentPath(fontFile);
                        }
                    }
                }
            }

            // One buffer is reused for the archive reads below.
            ByteBuilder byteBuilder = new ByteBuilder();

            // parse EPUB
            boolean bRes = chunk.getArchive().readEntry(byteBuilder, "META-INF/container.xml");

            if (!bRes) return false;

            TextBuffer bufValue = new TextBuffer(byteBuilder.data, byteBuilder.getSize());
            TextBuffer bufValue2 = new TextBuffer();

            // <rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/>
            bRes = bufValue.copyTagSection(bufValue2, 0, "<rootfile ", ">", true);
            // Without a rootfile tag the package cannot be located and parsing fails.
            if (!bRes) return false;

            KeyValueStore attrValues = new KeyValueStore();

            HtmlConverter.parseAttributes(bufValue2, attrValues, false);

            // full-path names the OPF package inside the archive; its parent folder, normalized,
            // becomes opfDir on this node and the static basePath.
            String strFullPath = FileUtils.unescapeXml(attrValues.getString("full-path"));
            if (strFullPath.isEmpty()) return false;


            String strOpfPath = FileUtils.getParentDir(strFullPath);
            basePath = opfDir = FileUtils.normalizeDir(strOpfPath);

            // read content.opf
            bRes = chunk.getArchive().readEntry(byteBuilder, strFullPath);
            if (!bRes) return false;

            bufValue.setBytes(byteBuilder.data, byteBuilder.getSize());
            // Backslashes in the package become forward slashes, so paths resolve with one
            // separator.
            bufValue.replaceAll(0, "\\", "/", false);

            // A package whose first 200 characters contain "<opf:" uses prefixed tags, which
            // parseNamespacedOpf handles with the same steps.
            if (bufValue.indexOfStringWithin(0, 200, "<opf:", true) >= 0) {
                return parseNamespacedOpf(context, chunk, strEpubPath, strFullPath, bufValue);
            }

            // find source paths
            chunk.layout = HyphenationMode.HORZ;

            // extract manifest
            HashMap<String, String> actualSourcePathMap = new HashMap<String, String>();

            List<Pair<String, String>> pairChapters = new ArrayList<>();

            KeyValueStore mapToc = new KeyValueStore();

            KeyValueStore subValues = new KeyValueStore();
            TextBuffer bufManifest = new TextBuffer();

            // Fallback TOC path used when the manifest names no nav document or NCX file; it is
            // not resolved against the package folder.
            String strNavPath = "toc.ncx";

            // <manifest>
            //  <item id="x1" href="x1.xhtml" media-type="application/xhtml+xml"/>
            //  .....................................................................................
            //  <item id="toc" href="toc.xhtml" media-type="application/xhtml+xml" properties="nav"/>
            // </manifest>

            bRes = bufValue.copyTagSection(bufManifest, 0, "<manifest", "</manifest>", true);
            if (!bRes) return false;

            KeyValueStore mapEpubToc = new KeyValueStore();
            TextBuffer bufSection = new TextBuffer();

            // Each <item> tag is copied in turn, and the scan position advances by the copied
            // length. Fragments after "#" are cut from href, and the rest is resolved against the
            // package folder. Items with an NCX media type or properties="nav" become TOC
            // candidates. Items whose media type mentions htm or image become chapter candidates
            // keyed by id; any other item, such as a stylesheet, is skipped.
            for (int posEpub = 0; bufManifest.copyTagSection(bufSection, posEpub, "<item", ">", true) && bufSection.size() > 0; posEpub += bufSection.size()) {
                if (!HtmlConverter.parseAttributes(bufSection, subValues, false)) continue;

                String strId = subValues.getString("id");
                String strMediaType = subValues.getString("media-type");

                if (strId == null || strMediaType == null) continue;

                String strSourcePath1 = FileUtils.unescapeXml(subValues.getString("href"));
                int idx = strSourcePath1.indexOf("#");
                if (idx >= 0) strSourcePath1 = strSourcePath1.substring(0, idx);
                // An item lacking any of href, id or media type is skipped.
                if (strSourcePath1.isEmpty() || strId.isEmpty() || strMediaType.isEmpty()) continue;

                strSourcePath1 = HtmlConverter.resolveUrl(strOpfPath, strSourcePath1);

                String strProperties = subValues.getString("properties");

                if (strMediaType.contains("dtbncx") || strProperties.equalsIgnoreCase("nav")) {
                    mapEpubToc.put(strId, strSourcePath1);
                } else {
                    if (strMediaType.toLowerCase().contains("htm") || strMediaType.toLowerCase().contains("image"))
                        actualSourcePathMap.put(strId, strSourcePath1);
                }
            }

            // subValues still holds the attributes of the last tag parsed, so an empty map means
            // no item tag could be parsed.
            if (subValues.size() == 0) return false;

            if (mapEpubToc.size() == 0) mapEpubToc.put("toc", strNavPath);

            // extract spine
            // <spine toc="ncx" page-progression-direction="rtl">
            //  <itemref idref="x01"/>
            //  .....................................
            // </spine>
            TextBuffer bufChunk = new TextBuffer();
            // The spine is required; a missing or empty spine fails the parse.
            bRes = bufValue.copyTagSection(bufChunk, 0, "<spine", "</spine>", true);
            if (!bRes) return false;
            if (bufChunk.size() <= 0) return false;
            String strSpine = bufChunk.toText();

            // The spine text is then removed from the package buffer.
            bufValue.replaceString(0, strSpine, null, false);

            bRes = bufChunk.copyTagSection(bufValue2, 0, "<spine", ">", true);
            if (bRes) {
                // A page-progression-direction attribute sets the layout, checked by searching the
                // whole opening tag for "rtl" before "ltr"; <spine toc="ncx"
                // page-progression-direction="rtl"> gives VERT_RTL.
                int idx = bufValue2.indexOfString(0, "page-progression-direction", true);
                if (idx >= 0) {
                    idx = bufValue2.indexOfString(0, "rtl", true);
                    if (idx >= 0) chunk.layout = HyphenationMode.VERT_RTL;
                    else {
                        idx = bufValue2.indexOfString(0, "ltr", true);
                        if (idx >= 0) chunk.layout = HyphenationMode.VERT_LTR;
                    }
                }
            }

            // fill the chapter list: key <-> full path

            String strPrevItemRef = "";
            int iiSpine = 0;
            // Walks the <itemref> tags in spine order. Each idref is looked up among the chapter
            // candidates, and itemrefs that point nowhere or to a non-HTML, non-image item are
            // skipped.
            while (true) {
                if (!(bufChunk.size() > 0)) break;

                if (!bufChunk.copyTagSection(bufSection, iiSpine, "<itemref", ">", true)) break;
                if (!(bufSection.size() > 0)) break;

                iiSpine += bufSection.size();

                if (!HtmlConverter.parseAttributes(bufSection, subValues, false)) continue;

                // key->idref
                String strKey = subValues.getString("idref");
                if (strKey == null || strKey.isEmpty()) {
                    continue;
                }

                String strItemPath = actualSourcePathMap.get(strKey);

                // path is mandatory
                if (strItemPath == null || strItemPath.isEmpty()) continue;

                strItemPath = FileUtils.unescapeXml(strItemPath).trim();

                // Only a repeat of the immediately preceding path is dropped: paths a, a, b, a
                // yield a, b, a.
                if (!strPrevItemRef.isEmpty() && strPrevItemRef.equals(strItemPath)) continue;

                strPrevItemRef = strItemPath;

                pairChapters.add(new Pair<>(strKey, strItemPath));
            }

            // Cleared so that a failed TOC read leaves the buffer empty rather than holding the
            // package bytes.
            byteBuilder.reset();

            String tocFile;
            // The first TOC candidate in the store's order is used.
            if (mapEpubToc.size() > 0) tocFile = mapEpubToc.valueAt(0);
            else tocFile = "";

            if (!tocFile.isEmpty()) chunk.getArchive().readEntry(byteBuilder, tocFile);

            if (byteBuilder.getSize() > 0) {
                bufValue = new TextBuffer(byteBuilder.data, byteBuilder.getSize());
                bufValue.replaceAll(0, "\\", "/", false);

                TextBuffer bufLi = new TextBuffer();
                TextBuffer bufNavs = new TextBuffer();

                boolean blbHasNav = false;
                int eNav = 0;
                // Gathers consecutive <nav> sections that carry epub:type into bufNavs. The loop
                // continues only while such sections keep being found, so the first nav without
                // epub:type, or one without a closing </nav>, ends the gathering.
                while (true) {
                    // collect the <nav epub:type=...> sections
                    int iNav = bufValue.indexOfString(eNav, "<nav", true);
                    if (iNav >= 0) {
                        eNav = bufValue.indexOfString(iNav + 4, "</nav>", true);
                        if (eNav >= 0) {
                            eNav = eNav + 5;

                            bufValue2.clear();
                            bufValue2.appendChars2(bufValue.data, iNav, eNav - iNav);

                            if (bufValue2.indexOfString(0, "epub:type", false) >= 0) {
                                bufNavs.appendBuffer(bufValue2);
                                blbHasNav = true;
                                continue;
                            }
                        }
                    }

                    // When any nav was gathered, the sections are appended after the whole
                    // document and the combined text is scanned; since a path keeps the first
                    // label found for it, the appended copies do not override earlier labels.
                    if (blbHasNav) {
                        // EPUB 3 navigation document
                        bufValue.appendBuffer(bufNavs);

                        // Links in a nav document are relative to its own folder.
                        String strTocPath = FileUtils.getParentDir(tocFile);

                        List<Integer> openLi = new ArrayList<>();

                        int ol = 0;
                        int order = 0;

                        // Walks every '<'. ol counts open <ol> lists, and openLi is a stack of
                        // <li> start positions with the newest first. A </li> pops the stack; only
                        // when the stack empties, meaning a top-level item closed, is that whole
                        // item processed. Its first <a> supplies the link, so nested entries get
                        // no label of their own.
                        for (int posCrt = 0; posCrt < bufValue.size(); posCrt++) {
                            if (bufValue.data[posCrt] != '<') continue;

                            if (posCrt + 3 < bufValue.size() && bufValue.compareString(posCrt, "<ol", 3, true) == 0) {
                                ol++;
                            }
                            if (posCrt + 4 < bufValue.size() && bufValue.compareString(posCrt, "</ol>", 4, true) == 0) {
                                ol--;
                            }
                            if (posCrt + 3 < bufValue.size() && bufValue.compareString(posCrt, "<li", 3, true) == 0) {
                                order++;
                                // positions
                                openLi.add(0, posCrt);
                            }
                            if (posCrt + 5 < bufValue.size() && bufValue.compareString(posCrt, "</li>", 5, true) == 0) {
                                // A </li> with no open <li> ends the scan.
                                if (!(openLi.size() > 0)) break;
                                int liStart = openLi.get(0);
                                openLi.remove(0);

                                order--;

                                int liEnd = posCrt + 5;
                                String strLi = bufValue.substring(liStart, liEnd - liStart);

                                if (openLi.size() > 0) continue;
                                if (order > 0) continue;

                                // actual nav point
                                bufLi.setString(strLi);

                                // Narrows bufLi to the item's first anchor.
                                if (!bufLi.copyTagSection(bufLi, 0, "<a", "</a>", true)) continue;

                                int idxBegin = bufLi.indexOfString(0, "href", true);
                                if (idxBegin < 0) continue;

                                // The href value must be quoted; an anchor whose href has no
                                // quoted value fails the whole parse.
                                if (!bufLi.copyTagSection(bufValue2, idxBegin, "\"", "\"", false)) return false;

                                // Moves past the href value so the link text search starts after
                                // it.
                                idxBegin = idxBegin + bufValue2.size();

                                bufValue2.removeChar(0, '\"', false);

                                int tempidx = bufValue2.indexOfString(0, "#", false);

                                if (tempidx >= 0) bufValue2.truncate(tempidx);
                                String strChunkPath = bufValue2.getString();
                                strChunkPath = FileUtils.unescapeXml(strChunkPath).trim();
                                // The key is the link target with its fragment removed
                                // ("ch1.xhtml#s2" becomes "ch1.xhtml"), resolved against the nav
                                // folder and lowercased.
                                strChunkPath = HtmlConverter.resolveLowerUrl(strTocPath, strChunkPath).toLowerCase();

                                if (!bufLi.copyTagSection(bufValue2, idxBegin, ">", "<", false)) return false;

                                // The copied section includes the '>' and '<' that bound the link
                                // text; TextBuffer.substring takes a start and a length, so this
                                // keeps everything but the first and last characters.
                                TextBuffer bufNodeName = new TextBuffer(bufValue2.substring(1, bufValue2.size() - 2));

                                if (bufNodeName.size() == 0) continue;

                                // A label spread over several lines is rejoined: each line is
                                // trimmed, blank lines are dropped, and the rest are joined by
                                // single spaces and prefixed with the depth marker. "\n Part\n
                                // One\n" at ol depth 1 gives "_$_00Part One"; single-line labels
                                // get no marker.
                                if (bufNodeName.indexOfChar(1, '\n', false) >= 0) {
                                    String[] strarr = bufNodeName.getString().split("\\n");
                                    bufNodeName.clear();

                                    for (String s : strarr) {
                                        String strTrim = s.trim();
                                        if (strTrim.isEmpty()) continue;
                                        if (bufNodeName.size() == 0) bufNodeName.appendString(strTrim);
                                        else {
                                            bufNodeName.appendChar(' ');
                                            bufNodeName.appendString(strTrim);
                                        }
                                    }

                                    bufNodeName.insertString(0, pageMarker(ol - 1));
                                }

                                // The first label found for a path wins.
                                if (mapToc.indexOfKey(strChunkPath.toLowerCase()) < 0)
                                    mapToc.put(strChunkPath.toLowerCase(), bufNodeName.getString());
                            }
                        }
                    } else {
                        // NCX table of contents
                        String strNodeName = "";

                        // NCX: level tracks navPoint nesting, and each navLabel sets the pending
                        // name, prefixed with pageMarker(level - 1), so a top-level point gets
                        // "_$_00" and a second-level one "_$_01". The next <content> tag's target
                        // is resolved against the package folder and paired with the pending name.
                        int level = 0;
                        for (int posCrt = 0; posCrt < bufValue.size(); posCrt++) {
                            if (posCrt + 9 < bufValue.size() && bufValue.compareString(posCrt, "<navPoint", 9, true) == 0) {
                                level++;
                            } else if (posCrt + 11 < bufValue.size() && bufValue.compareString(posCrt, "</navPoint>", 11, true) == 0) {
                                level--;
                            } else if (posCrt + 9 < bufValue.size() && bufValue.compareString(posCrt, "<navLabel", 9, true) == 0) {
                                boolean scan = bufValue.copyTagSection(bufLi, posCrt, "<navLabel", "</navLabel>", true);
                                if (!scan) break;

                                scan = bufLi.copyTagSection(bufValue2, 0, "<text>", "</text>", true);

                                if (!scan) {
                                    strNodeName = "";
                                } else {
                                    // Strips any markup inside the label text.
                                    bufValue2.replaceAllBetween(0, "<", ">", "", true);
                                    strNodeName = bufValue2.getString();
                                    if (!strNodeName.isEmpty()) strNodeName = pageMarker(level - 1) + strNodeName;
                                }
                            } else if (posCrt + 8 < bufValue.size() && bufValue.compareString(posCrt, "<content", 8, true) == 0) {
                                boolean scan = bufValue.copyTagSection(bufValue2, posCrt, "<content", ">", true);
                                if (!scan) break;

                                // Takes the first quoted value in the tag, so src has to be the
                                // first attribute.
                                scan = bufValue2.copyTagSection(bufValue2, 0, "\"", "\"", false);
                                if (!scan) return false;

                                bufValue2.replaceAll(0, "\"", "", false);

                                int idx = bufValue2.indexOfString(0, "#", false);
                                if (idx >= 0) bufValue2.truncate(idx);
                                String strChunkPath = bufValue2.getString();

                                strChunkPath = FileUtils.unescapeXml(strChunkPath).trim();

                                strChunkPath = HtmlConverter.resolveLowerUrl(strOpfPath, strChunkPath).toLowerCase();

                                if (mapToc.indexOfKey(strChunkPath.toLowerCase()) < 0) mapToc.put(strChunkPath.toLowerCase(), strNodeName);
                            }
                        }
                    }

                    break;
                }
            }

            // add chapters
            int cntTotal = 0;
            // Counts chapters that received a TOC label; when none did, chapters are titled by
            // their idref below. Cleanup turns &nbsp; and newlines into spaces, then collapses
            // each pair of spaces in a single pass.
            for (Pair<String, String> pairChapter : pairChapters) {
                String tocLabel = mapToc.getString(pairChapter.second.toLowerCase()).replace("&nbsp;", " ").replace("\n", " ").replace("  ", " ");
                if (tocLabel == null || tocLabel.isEmpty()) continue;

                cntTotal++;
            }

            for (int iii = 0; iii < pairChapters.size(); iii++) {
                String strKey = pairChapters.get(iii).first;

                String tocLabel = mapToc.getString(pairChapters.get(iii).second.toLowerCase()).replace("&nbsp;", " ").replace("\n", " ").replace("  ", " ");
                // A first chapter without a TOC label gets FileUtils.formatPageLabel for the view
                // height, when that height is known.
                if (iii == 0 && tocLabel.isEmpty() && BookNavigator.getViewHeight() > 0) {
                    tocLabel = FileUtils.formatPageLabel(context, BookNavigator.getViewHeight());
                }

                if (cntTotal == 0 && (tocLabel == null || tocLabel.isEmpty())) tocLabel = strKey;

                // Each chapter becomes a child whose path is the resolved chapter path and which
                // inherits the book's layout; the root's active node moves to each new chapter in
                // turn and ends on the last one until load sets it.
                TextChunk node = new TextChunk(chunk);
                node.parent = chunk;
                node.openPath(context, pairChapters.get(iii).second, false);
                chunk.setRootActive(node);
                node.title = tocLabel;
                node.layout = chunk.layout;

                chunk.getChildren().add(node);
            }

            // Counts titled chapters whose title lacks "_$$$_". Titles that contain it are then
            // cleared when more than one such chapter exists, or otherwise kept with the marker
            // removed.
            int countNonTemp = 0;
            for (int i = 0; i < chunk.getChildren().size(); i++) {
                TextChunk node = chunk.getChildren().get(i);
                if (node.title.isEmpty()) continue;
                if (node.title.contains("_$$$_")) continue;
                countNonTemp++;
            }

            for (int i = 0; i < chunk.getChildren().size(); i++) {
                TextChunk node = chunk.getChildren().get(i);
                if (node.title.contains("_$$$_")) {
                    if (countNonTemp > 1) node.title = "";
                    else node.title = node.title.replace("_$$$_", "");
                }
            }

            // Success means at least one chapter was added, even if no TOC was read.
            return chunk.getChildren().size() > 0;
        } catch (OutOfMemoryError|Exception e) {
            return false;
        }
    }

    /**
     * Runs the same pipeline as parseEpubBook for packages whose tags carry the opf: prefix:
     * manifest, spine, reading direction, then TOC. Manifest hrefs resolve against opfDir, and the
     * TOC is read with readBytes instead of the shared builder. Chapter labelling and the "_$$$_"
     * cleanup match the other parser.
     */
    public boolean parseNamespacedOpf(Context context, TextChunk chunk, String strEpubPathFull, String strContentPath, TextBuffer bufValueInput) {

        // The caller's buffer is reused and modified, so it no longer holds the spine text
        // afterwards.
        TextBuffer bufValue = bufValueInput;
        TextBuffer bufChunk;

        try {
            // find source paths
            chunk.layout = HyphenationMode.HORZ;

            // extract manifest
            HashMap<String, String> actualSourcePathMap = new HashMap<String, String>();

            List<Pair<String, String>> pairChapters = new ArrayList<>();

            KeyValueStore mapToc = new KeyValueStore();
            KeyValueStore subValues = new KeyValueStore();

            TextBuffer bufValue2 = new TextBuffer();
            bufChunk = new TextBuffer();

            String strNavPath = "toc.ncx";

            boolean bRes;

            // <opf:manifest>
            //  <opf:item id="x1" href="x1.xhtml" media-type="application/xhtml+xml"/>
            //  .....................................................................................
            //  <opf:item id="toc" href="toc.xhtml" media-type="application/xhtml+xml" properties="nav"/>
            // </opf:manifest>

            bRes = bufValue.copyTagSection(bufChunk, 0, "<opf:manifest", "</opf:manifest>", true);
            if (!bRes) return false;

            KeyValueStore mapEpubToc = new KeyValueStore();
            TextBuffer bufSection = new TextBuffer();

            // Only tags spelled "<opf:item" are matched, so unprefixed items in the same package
            // are ignored.
            for (int posEpub = 0; bufChunk.copyTagSection(bufSection, posEpub, "<opf:item", ">", true) && bufSection.size() > 0; posEpub += bufSection.size()) {
                if (!HtmlConverter.parseAttributes(bufSection, subValues, false)) continue;

                String strId = subValues.getString("id");
                String strMediaType = subValues.getString("media-type");

                if (strId == null || strMediaType == null) continue;

                String strContentPathNew = FileUtils.unescapeXml(subValues.getString("href"));
                int idx = strContentPathNew.indexOf("#");
                if (idx >= 0) strContentPathNew = strContentPathNew.substring(0, idx);
                if (strContentPathNew.isEmpty() || strId.isEmpty() || strMediaType.isEmpty())
                    continue;

                strContentPathNew = HtmlConverter.resolveUrl(opfDir, strContentPathNew);

                String strProperties = subValues.getString("properties");

                if (strMediaType.contains("dtbncx") || strProperties.equalsIgnoreCase("nav")) {
                    mapEpubToc.put(strId, strContentPathNew);
                } else {
                    if (strMediaType.toLowerCase().contains("htm") || strMediaType.toLowerCase().contains("image"))
                        actualSourcePathMap.put(strId, strContentPathNew);
                }
            }

            if (subValues.size() == 0) return false;

            // Same fallback TOC path as in parseEpubBook when no nav or NCX item was listed.
            if (mapEpubToc.size() == 0) mapEpubToc.put("toc", strNavPath);

            // extract spine
            // <opf:spine toc="ncx" page-progression-direction="rtl">
            //  <opf:itemref idref="x01"/>
            //  .....................................
            // </opf:spine>
            TextBuffer bufSpine = new TextBuffer();
            bRes = bufValue.copyTagSection(bufSpine, 0, "<opf:spine", "</opf:spine>", true);
            if (!bRes) return false;
            if (bufSpine.size() <= 0) return false;
            String strSpine = bufSpine.toText();

            bufValue.replaceString(0, strSpine, null, false);

            // Reading direction is taken from the opening <opf:spine> tag, "rtl" searched before
            // "ltr".
            bRes = bufSpine.copyTagSection(bufValue2, 0, "<opf:spine", ">", true);
            if (bRes) {
                int idx = bufValue2.indexOfString(0, "page-progression-direction", true);
                if (idx >= 0) {
                    idx = bufValue2.indexOfString(0, "rtl", true);
                    if (idx >= 0) chunk.layout = HyphenationMode.VERT_RTL;
                    else {
                        idx = bufValue2.indexOfString(0, "ltr", true);
                        if (idx >= 0) chunk.layout = HyphenationMode.VERT_LTR;
                    }
                }
            }

            // fill the chapter list: key <-> full path

            String strPrevItemRef = "";
            int iiSpine = 0;
            // Same walk as in parseEpubBook over <opf:itemref> tags, skipping unknown idrefs and
            // immediate repeats.
            while (true) {
                if (!(bufSpine.size() > 0)) break;

                if (!bufSpine.copyTagSection(bufSection, iiSpine, "<opf:itemref", ">", true))
                    break;
                if (!(bufSection.size() > 0)) break;

                iiSpine += bufSection.size();

                if (!HtmlConverter.parseAttributes(bufSection, subValues, false)) continue;

                // key->idref
                String strKey = subValues.getString("idref");
                if (strKey == null || strKey.isEmpty()) {
                    continue;
                }

                String strItemPath = actualSourcePathMap.get(strKey);

                // path is mandatory
                if (strItemPath == null || strItemPath.isEmpty()) continue;

                strItemPath = FileUtils.unescapeXml(strItemPath).trim();

                if (!strPrevItemRef.isEmpty() && strPrevItemRef.equals(strItemPath)) continue;

                strPrevItemRef = strItemPath;

                pairChapters.add(new Pair<>(strKey, strItemPath));
            }

            byte[] binFile;

            String tocFile;
            if (mapEpubToc.size() > 0) tocFile = mapEpubToc.valueAt(0);
            else tocFile = "";

            // Without a readable TOC, binFile stays null and no TOC labels are collected.
            if (!tocFile.isEmpty()) binFile = chunk.getArchive().readBytes(tocFile);
            else binFile = null;

            if (binFile != null) {
                bufValue = new TextBuffer(binFile);
                bufValue.replaceAll(0, "\\", "/", false);

                TextBuffer bufLi = new TextBuffer();
                TextBuffer bufNavs = new TextBuffer();

                boolean blbHasNav = false;
                int eNav = 0;
                // Gathers nav sections carrying epub:type, stopping at the first one without it,
                // exactly as in parseEpubBook.
                while (true) {
                    // collect the <nav epub:type=...> sections
                    int iNav = bufValue.indexOfString(eNav, "<nav", true);
                    if (iNav >= 0) {
                        eNav = bufValue.indexOfString(iNav + 4, "</nav>", true);
                        if (eNav >= 0) {
                            eNav = eNav + 5;

                            bufValue2.clear();
                            bufValue2.appendChars2(bufValue.data, iNav, eNav - iNav);

                            if (bufValue2.indexOfString(0, "epub:type", false) >= 0) {
                                bufNavs.appendBuffer(bufValue2);
                                blbHasNav = true;
                                continue;
                            }
                        }
                    }

                    if (blbHasNav) {
                        // EPUB 3 navigation document
                        bufValue.appendBuffer(bufNavs);

                        String strTocPath = FileUtils.getParentDir(tocFile);

                        List<Integer> openLi = new ArrayList<>();

                        int ol = 0;
                        int order = 0;

                        // Only a closed top-level <li> is processed; its first anchor gives the
                        // target and label.
                        for (int posCrt = 0; posCrt < bufValue.size(); posCrt++) {
                            if (bufValue.data[posCrt] != '<') continue;

                            if (posCrt + 3 < bufValue.size() && bufValue.compareString(posCrt, "<ol", 3, true) == 0) {
                                ol++;
                            }
                            if (posCrt + 4 < bufValue.size() && bufValue.compareString(posCrt, "</ol>", 4, true) == 0) {
                                ol--;
                            }
                            if (posCrt + 3 < bufValue.size() && bufValue.compareString(posCrt, "<li", 3, true) == 0) {
                                order++;
                                // positions
                                openLi.add(0, posCrt);
                            }
                            if (posCrt + 5 < bufValue.size() && bufValue.compareString(posCrt, "</li>", 5, true) == 0) {
                                if (!(openLi.size() > 0)) break;
                                int liStart = openLi.get(0);
                                openLi.remove(0);

                                order--;

                                int liEnd = posCrt + 5;
                                String strLi = bufValue.substring(liStart, liEnd - liStart);

                                if (openLi.size() > 0) continue;
                                if (order > 0) continue;

                                // actual nav point
                                bufLi.setString(strLi);

                                if (!bufLi.copyTagSection(bufLi, 0, "<a", "</a>", true)) continue;

                                int idxBegin = bufLi.indexOfString(0, "href", true);
                                if (idxBegin < 0) continue;

                                if (!bufLi.copyTagSection(bufValue2, idxBegin, "\"", "\"", false)) return false;

                                idxBegin = idxBegin + bufValue2.size();

                                bufValue2.removeChar(0, '\"', false);

                                int tempidx = bufValue2.indexOfString(0, "#", false);

                                if (tempidx >= 0) bufValue2.truncate(tempidx);
                                String strChunkPath = bufValue2.getString();
                                strChunkPath = FileUtils.unescapeXml(strChunkPath).trim();
                                strChunkPath = HtmlConverter.resolveLowerUrl(strTocPath, strChunkPath).toLowerCase();

                                if (!bufLi.copyTagSection(bufValue2, idxBegin, ">", "<", false)) return false;

                                TextBuffer bufNodeName = new TextBuffer(bufValue2.substring(1, bufValue2.size() - 2));

                                if (bufNodeName.size() == 0) continue;

                                if (bufNodeName.indexOfChar(1, '\n', false) >= 0) {
                                    String[] strarr = bufNodeName.getString().split("\\n");
                                    bufNodeName.clear();

                                    for (String s : strarr) {
                                        String strTrim = s.trim();
                                        if (strTrim.isEmpty()) continue;
                                        if (bufNodeName.size() == 0) bufNodeName.appendString(strTrim);
                                        else {
                                            bufNodeName.appendChar(' ');
                                            bufNodeName.appendString(strTrim);
                                        }
                                    }

                                    bufNodeName.insertString(0, pageMarker(ol - 1));
                                }

                                if (mapToc.indexOfKey(strChunkPath.toLowerCase()) < 0)
                                    mapToc.put(strChunkPath.toLowerCase(), bufNodeName.getString());
                            }
                        }
                    } else {
                        // NCX table of contents
                        String strNodeName = "";

                        int level = 0;
                        // NCX labels pair with the <content> tag that follows them.
                        for (int posCrt = 0; posCrt < bufValue.size(); posCrt++) {
                            if (posCrt + 9 < bufValue.size() && bufValue.compareString(posCrt, "<navPoint", 9, true) == 0) {
                                level++;
                            } else if (posCrt + 11 < bufValue.size() && bufValue.compareString(posCrt, "</navPoint>", 11, true) == 0) {
                                level--;
                            } else if (posCrt + 9 < bufValue.size() && bufValue.compareString(posCrt, "<navLabel", 9, true) == 0) {
                                boolean scan = bufValue.copyTagSection(bufLi, posCrt, "<navLabel", "</navLabel>", true);
                                if (!scan) break;

                                scan = bufLi.copyTagSection(bufValue2, 0, "<text>", "</text>", true);

                                if (!scan) {
                                    strNodeName = "";
                                } else {
                                    bufValue2.replaceAllBetween(0, "<", ">", "", true);
                                    strNodeName = bufValue2.getString();
                                    if (!strNodeName.isEmpty()) strNodeName = pageMarker(level - 1) + strNodeName;
                                }
                            } else if (posCrt + 8 < bufValue.size() && bufValue.compareString(posCrt, "<content", 8, true) == 0) {
                                boolean scan = bufValue.copyTagSection(bufValue2, posCrt, "<content", ">", true);
                                if (!scan) break;

                                scan = bufValue2.copyTagSection(bufValue2, 0, "\"", "\"", false);
                                if (!scan) return false;

                                bufValue2.replaceAll(0, "\"", "", false);

                                int idx = bufValue2.indexOfString(0, "#", false);
                                if (idx >= 0) bufValue2.truncate(idx);
                                String strChunkPath = bufValue2.getString();

                                strChunkPath = FileUtils.unescapeXml(strChunkPath).trim();

                                // NCX targets resolve against opfDir here.
                                strChunkPath = HtmlConverter.resolveLowerUrl(opfDir, strChunkPath).toLowerCase();

                                if (mapToc.indexOfKey(strChunkPath.toLowerCase()) < 0) mapToc.put(strChunkPath.toLowerCase(), strNodeName);
                            }
                        }
                    }

                    break;
                }
            }

            // add chapters
            int cntTotal = 0;
            for (Pair<String, String> pairChapter : pairChapters) {
                String tocLabel = mapToc.getString(pairChapter.second.toLowerCase()).replace("&nbsp;", " ").replace("\n", " ").replace("  ", " ");
                if (tocLabel == null || tocLabel.isEmpty()) continue;

                cntTotal++;
            }

            for (int iii = 0; iii < pairChapters.size(); iii++) {
                String strKey = pairChapters.get(iii).first;

                String tocLabel = mapToc.getString(pairChapters.get(iii).second.toLowerCase()).replace("&nbsp;", " ").replace("\n", " ").replace("  ", " ");
                if (iii == 0 && tocLabel.isEmpty() && BookNavigator.getViewHeight() > 0) {
                    tocLabel = FileUtils.formatPageLabel(context, BookNavigator.getViewHeight());
                }

                if (cntTotal == 0 && (tocLabel == null || tocLabel.isEmpty())) tocLabel = strKey;

                TextChunk node = new TextChunk(chunk);
                node.parent = chunk;
                node.openPath(context, pairChapters.get(iii).second, false);
                chunk.setRootActive(node);
                node.title = tocLabel;
                node.layout = chunk.layout;

                chunk.getChildren().add(node);
            }

            int countNonTemp = 0;
            for (int i = 0; i < chunk.getChildren().size(); i++) {
                TextChunk node = chunk.getChildren().get(i);
                if (node.title.isEmpty()) continue;
                if (node.title.contains("_$$$_")) continue;
                countNonTemp++;
            }

            for (int i = 0; i < chunk.getChildren().size(); i++) {
                TextChunk node = chunk.getChildren().get(i);
                if (node.title.contains("_$$$_")) {
                    if (countNonTemp > 1) node.title = "";
                    else node.title = node.title.replace("_$$$_", "");
                }
            }

            return chunk.getChildren().size() > 0;
        } catch (OutOfMemoryError|Exception e) {
            return false;
        }
    }

    /**
     * Converts one EPUB chapter or picture entry into a cache file at strSourcePath. The parent
     * node must be the EPUB; if its archive no longer belongs to that book, the book is parsed
     * again from strEpubPathFull. Pictures are extracted as they are. A chapter whose images make
     * up its content is written as a newline list of resolved image paths, each image being
     * extracted. Any other chapter is turned into plain text by HtmlConverter. Returns false when
     * the entry cannot be read or written.
     */
    public boolean convertEpubPage(Context context, TextChunk ioNode, String strSourcePath, String strEpubPathFull, String strEntryPath) {
        boolean bRes;

        byte[] binFile;

        TextChunk node = ioNode;

        String strCachePath = strSourcePath;

        if (!(node != null)) return false;

        TextChunk rootNode;
        try {
            rootNode = node.getParent();
            if (rootNode == null) return false;
            if (!(FileFormat.detectFormat(rootNode.getPath()) == FileFormat.EPUB)) return false;

            try {
                String sourcePathOld = rootNode.getArchive().sourcePath;
                if (sourcePathOld == null || sourcePathOld.isEmpty() || !sourcePathOld.equalsIgnoreCase(rootNode.getPath())) {
                    // the book has to be parsed again
                    rootNode.getArchive().close();

                    // Reparsing rebuilds the parent's children list.
                    if (!rootNode.parseEpubBook(context, rootNode, strEpubPathFull)) return false;
                }
            } catch (Exception e) {
            }

            // Room is made in the cache list before anything is written.
            trimCache(strCachePath);

            // in dual page mode pictures are extracted directly
            if (!ViewerHelper.isViewImage() && BookNavigator.isDualPage() && FileUtils.endsWithAny(strEntryPath, FileTypes.getPictureExtensions())) {
                // In dual page mode outside image view, a picture entry is copied straight to the
                // cache path without resolving it against the package folder.
                bRes = rootNode.getArchive().cacheEntry(strCachePath, strEntryPath);
                if (bRes) {
                    trackCachedFile(strCachePath);
                } else return false;

                return true;
            }

            if (FileUtils.endsWithAny(strEntryPath, FileTypes.getPictureExtensions())) { // pictures
                // Other picture entries are resolved against the package folder first, and a cache
                // copy fresh within two hours is reused.
                String strItemPath = HtmlConverter.resolveUrl(opfDir, strEntryPath);

                currentPath = strCachePath;
                if (FileUtils.isFresh(strCachePath, 2 * 60 * 60)) {
                    trackCachedFile(strCachePath);
                    return true;
                }

                // If extraction fails here, the method goes on to read the picture bytes as a
                // chapter.
                if (cacheResource(context, rootNode, strCachePath, strItemPath, rootNode)) {
                    trackCachedFile(strCachePath);
                    return true;
                }
            }

            // The raw entry bytes feed both the image scan and the text conversion below.
            binFile = rootNode.getArchive().readBytes(strEntryPath);
        } catch (Exception e) {
            return false;
        }

        if (binFile == null) return false;

        // process text
        try {
            // A non-null list means the chapter is made of images; it is stored on this node and
            // written out as a path list.
            List<String> images = extractImageRefs(rootNode, binFile, strEntryPath);
            if (images != null) this.imagePaths = images;
            String strSourcePath1;

            StringBuilder actual = new StringBuilder();
            if (images != null) {
                // actual paths
                for (int i = 0; i < images.size(); i++) {
                    String strRef = images.get(i).trim();
                    strRef = HtmlConverter.resolveUrl(opfDir, strRef);

                    actual.append(strRef);
                    actual.append('\n');

                    // Each image gets its own cache path, built from the book URL, the chapter
                    // path and the image path joined with "/". The two replace calls fold runs of
                    // up to four slashes into one: "b.epub///img.png" becomes "b.epub//img.png",
                    // then "b.epub/img.png".
                    String strHref = rootNode.buildUrl(context, rootNode, "/", false) + "/" + strEntryPath + "/" + strRef;
                    strHref = strHref.replace("//", "/").replace("//", "/");

                    String strImageCachePath = FileUtils.getCacheFilePath(context, strHref);
                    currentPath = strImageCachePath;
                    if (!FileUtils.isFresh(strImageCachePath, 2 * 60 * 60))
                        cacheResource(context, rootNode, strImageCachePath, strRef, rootNode);
                }

                // The list of resolved image paths is also written beside the chapter's cache
                // file, under the cache extension.
                OutputStream out1 = DocumentFiles.openOutputStream2(context, strSourcePath + FileTypes.getCacheExtension());
                if (out1 != null) FileUtils.writeBytes(context, out1, actual.toString().getBytes());

                trackCachedFile(strSourcePath + FileTypes.getCacheExtension());
            } else {
                // label shown in place of hidden images
                String breakWord;
                // Text shown where an image is hidden: a page label for the view width when it is
                // known, else "(Hide image)".
                if (BookNavigator.getViewWidth() > 0) {
                    breakWord = FileUtils.formatPageLabel(context, BookNavigator.getViewWidth());
                } else breakWord = "(Hide image)";

                // The bytes are decoded with the platform default charset.
                String strEntryValue = new String(binFile);

                FileUtils.getParentDir(strEntryPath);

                // parse html content
                actual = new StringBuilder().append(HtmlConverter.toPlainText(0, strEntryValue, basePath, breakWord, BookNavigator.isNightMode(), BookNavigator.isBookmarkEnabled(), BookNavigator.isShowHints()));
                // The converter receives basePath and the night mode, bookmark and hint settings;
                // its result is trimmed.
                actual = new StringBuilder(actual.toString().trim());

                // When the converter reports images, each URL it collected is resolved against
                // basePath and extracted to its own cache path as above. It is replaced in the
                // converter's store by that cache path when extraction succeeded or a fresh copy
                // exists.
                if (HtmlConverter.getImagesFound()) { // had picture
                    // replace the image paths with cache paths
                    KeyValueStore images1 = HtmlConverter.getImageUrls();

                    for (int i = 0; i < images1.size(); i++) {
                        strSourcePath1 = images1.valueAt(i);
                        strSourcePath1 = HtmlConverter.resolveUrl(basePath, strSourcePath1);

                        String strHref = rootNode.buildUrl(context, rootNode, "/", false) + "/" + strEntryPath + "/" + strSourcePath1;
                        strHref = strHref.replace("//", "/").replace("//", "/");

                        String src = FileUtils.getCacheFilePath(context, strHref);
                        if (!FileUtils.isFresh(src, 2 * 60 * 60)) {
                            if (cacheResource(context, rootNode, src, strSourcePath1, rootNode)) {
                                images1.put(images1.keyAt(i), src);
                            }
                        } else images1.put(images1.keyAt(i), src);
                    }
                }
            }

            // Both branches end here: the image list or the plain text is written to the chapter's
            // cache path and recorded.
            OutputStream out = DocumentFiles.openOutputStream2(context, strCachePath);
            if (out != null) FileUtils.writeBytes(context, out, actual.toString().getBytes());
            trackCachedFile(strCachePath);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Renders one PDF page of the file at strEpubPathFull to a JPEG at strSourcePath, using the
     * shared renderer; it skips the work when a copy fresh within two hours exists. Each rendered
     * page also saves a thumbnail for the root document.
     */
    public boolean renderPdfPage(Context context, String strSourcePath, String strEpubPathFull, int entryNumber) {
        if (FileUtils.isCancelled()) {
            return false;
        }

        String strCachePath = strSourcePath;

        trimCache(strCachePath);

        if (!openPdf(strEpubPathFull)) return false;
        if (pageCount <= 0) return false;

        if (FileUtils.isFresh(strCachePath, 2 * 60 * 60)) {
            // page is already cached
            return true;
        }

        // Clamps the page index into range: 15 in a 10-page file renders page 9, and -1 renders
        // page 0.
        if (entryNumber >= pageCount) entryNumber = pageCount - 1;
        if (entryNumber < 0) entryNumber = 0;

        PdfRenderer.Page page = null;
        Bitmap bitmap = null;
        try {
            page = pdfRenderer.openPage(entryNumber);

            // The page size is scaled to a usable bitmap: widths under 1024 are doubled at most
            // twice, so 595×842 becomes 1190×1684 and 300×400 becomes 1200×1600.
            int w = page.getWidth();
            int h = page.getHeight();

            // avoid very small images
            if (w < 1024) {
                w = w * 2;
                h = h * 2;
            }
            // avoid very small images
            if (w < 1024) {
                w = w * 2;
                h = h * 2;
            }

            // Any side over 8192 halves both sides, at most three times; 20000×10000 becomes
            // 5000×2500.
            if (w > 8192 || h > 8192) {
                w = w / 2;
                h = h / 2;
            }
            if (w > 8192 || h > 8192) {
                w = w / 2;
                h = h / 2;
            }
            if (w > 8192 || h > 8192) {
                w = w / 2;
                h = h / 2;
            }

            // Allocation is retried once; a second failure returns false.
            try {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError | Exception e) {
                try {
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError | Exception e1) {
                    return false;
                }
            }
            if (bitmap == null) return false;

            Canvas canvas = new Canvas(bitmap);
            // The bitmap starts transparent, so it is filled white first to keep areas the page
            // leaves unpainted from being saved as black in the JPEG, which has no alpha channel.
            canvas.drawColor(Color.parseColor("#FFFFFFFF"));
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            try {
                ByteArrayOutputStream out0 = new ByteArrayOutputStream();
                // Saved as JPEG at quality 80, encoded in memory, then written over any existing
                // file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out0);

                FileOutputStream out = new FileOutputStream(strCachePath, false);
                try {
                    out.write(out0.toByteArray());
                } finally {
                    out.close();
                }
                out0.close();

                TextChunk rootNode = getRoot();

                if (rootNode != null) {
                    // save thumb
                    String packageXml = rootNode.buildPackageXml(context, rootNode);

                    // The thumbnail is keyed by the root's package description and the page index.
                    ThumbnailUtils.saveThumbnail(context, packageXml, bitmap, entryNumber);
                }
                trackCachedFile(strCachePath);
            } catch (OutOfMemoryError | Exception e) {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            // The page is closed and the bitmap recycled on every exit path, after compression and
            // thumbnail saving have used it.
            try {
                if (page != null) page.close();
                if (bitmap != null) {
                    try {
                        bitmap.recycle();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return true;
    }


    /**
     * TIFF counterpart of renderPdfPage: the decoder returns the page bitmap at its own size with
     * no scaling, and only page 0 saves a thumbnail.
     */
    public boolean renderTiffPage(Context context, String strSourcePath, String strEpubPathFull, int entryNumber) {
        String strCachePath = strSourcePath;

        trimCache(strCachePath);

        if (!openTiff(strEpubPathFull)) return false;
        if (tiffDecoder == null) return false;
        if (pageCount <= 0) return false;

        // A cached page fresh within two hours is reused without decoding.
        if (FileUtils.isFresh(strCachePath, 2 * 60 * 60)) return true;

        if (entryNumber >= pageCount) entryNumber = pageCount - 1;
        if (entryNumber < 0) entryNumber = 0;

        Bitmap bitmap = null;
        try {
            // A null bitmap, such as for a page the decoder cannot read, returns false.
            bitmap = tiffDecoder.decodePage(context, entryNumber);
            if (bitmap == null) return false;

            try {
                ByteArrayOutputStream out0 = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out0);

                FileOutputStream out = new FileOutputStream(strCachePath, false);
                try {
                    out.write(out0.toByteArray());
                } finally {
                    out.close();
                }
                out0.close();

                // Only the first page feeds the document thumbnail.
                if (entryNumber == 0) {
                    TextChunk rootNode = getRoot();
                    if (rootNode != null) {
                        String packageXml = rootNode.buildPackageXml(context, rootNode);
                        ThumbnailUtils.saveThumbnail(context, packageXml, bitmap, entryNumber);
                    }
                }
                trackCachedFile(strCachePath);
            } catch (OutOfMemoryError | Exception ignored) {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (bitmap != null) {
                try { bitmap.recycle(); } catch (Exception ignored) {}
            }
        }

        return true;
    }

    /**
     * Extracts one entry of a ZIP, PDF or TIFF parent into the cache at strSourcePath through
     * cacheResource. The parent's archive is reloaded from strEpubPathFull when its sourcePath
     * does not name the parent. A failed reload returns false, while an exception during that
     * check is ignored.
     */
    public boolean prepareZipEntry(Context context, TextChunk ioNode, String strSourcePath, String strEpubPathFull, String strEntryPath) {
        if (ioNode == null) return false;

        TextChunk rootNode = ioNode.getParent();
        if (rootNode == null) return false;
        FileFormat fileFormat = FileFormat.detectFormat(rootNode.getPath());
        if (fileFormat != FileFormat.ZIP && fileFormat != FileFormat.PDF && fileFormat != FileFormat.TIFF)
            return false;

        try {
            String sourcePathOld = rootNode.getArchive().sourcePath;
            if (sourcePathOld == null || sourcePathOld.isEmpty() || !sourcePathOld.equalsIgnoreCase(rootNode.getPath())) {
                // the archive has to be loaded again
                rootNode.getArchive().close();

                if (!rootNode.getArchive().loadArchive(strEpubPathFull, true)) return false;
            }
        } catch (Exception e) {
        }

        return cacheResource(context, rootNode, strSourcePath, strEntryPath, ioNode);
    }

    /**
     * Points this node at path. A different path, compared without case, first clears the node's
     * subtree and archive so no children of the old document remain; the same path keeps them.
     * Only a root is loaded at once; other nodes just store the path and mark themselves active. A
     * null or empty path returns false and changes nothing.
     */
    public boolean openPath(Context context, String path, boolean isRoot) {
        if (path == null || path.isEmpty()) return false;
        if (this.path == null || this.path.isEmpty() || !this.path.equalsIgnoreCase(path)) {
            clearTree(this);
        }

        this.path = path;
        active = this;

        // load the structure
        if (isRoot) return this.load(context);

        return true;
    }

    /**
     * Writes the active node on the root, found by walking parents, not on this node.
     */
    public void setRootActive(TextChunk desiredActive) {
        getRoot().active = desiredActive;
    }

    public void setActive(TextChunk active) {
        this.active = active;
    }

    public void setParentNode(TextChunk parentValue) {
        this.parent = parentValue;
    }

    public void setTimestamp(long datetime) {
        timestamp = datetime;
    }

    /**
     * Clears root's whole subtree depth first: paths are emptied, keys nulled so getKey rebuilds
     * them, parent links cut, children lists emptied and archives closed. A null root means this
     * node. An exception stops the clearing without notice.
     */
    public void clearTree(TextChunk root) {
        if (root == null) root = this;
        try {
            for (TextChunk node : root.getChildren()) {
                clearTree(node);
            }
            root.path = "";
            root.key = null;
            root.parent = null;
            if (root.children != null) root.children.clear();

            releaseArchive(root);
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes and drops node's archive while holding the shared write lock; if the lock cannot be
     * taken, the archive is left as it is.
     */
    public void releaseArchive(TextChunk node) { // Synchronize to ensure thread safety
        Lock lock = null;
        try {
            // Acquire a lock for synchronized access
            lock = LockHelper.acquireWriteLock();

            if (lock == null) return;

            // Check if the node and its archive exist
            if (node != null && node.archive != null) {
                try {
                    node.getArchive().close(); // Close the archive
                } catch (Exception ignored) {
                }

                node.archive = null; // Nullify the archive reference
            }
        } finally {
            if (lock != null) LockHelper.unlockQuietly(lock);
        }
    }

    /**
     * Number of pages in the container behind the active node: the active node if it is a ZIP,
     * EPUB, PDF or TIFF, otherwise its parent when the parent is one. The result is that node's
     * child count, 12 for page "5" of a 12-page PDF. A plain file with no children counts as 1,
     * while an empty container or no active node gives 0.
     */
    protected int getPageCount() {
        try {
            TextChunk active = this.getActive();
            if (active != null) {
                FileFormat fileFormat = FileFormat.detectFormat(active.getPath());
                if (fileFormat == FileFormat.ZIP || fileFormat == FileFormat.EPUB || fileFormat == FileFormat.PDF || fileFormat == FileFormat.TIFF) {
                    // the active node is the container itself
                } else {
                    TextChunk parent = active.getParent();
                    if (parent != null) {
                        fileFormat = FileFormat.detectFormat(parent.getPath());
                        if (fileFormat == FileFormat.ZIP || fileFormat == FileFormat.EPUB || fileFormat == FileFormat.PDF || fileFormat == FileFormat.TIFF) {
                            // the parent is the container
                            active = parent;
                        }
                    }
                }

                if (active != null) {
                    fileFormat = FileFormat.detectFormat(active.getPath());
                    int ii = active.getChildren().size();

                    if (ii <= 0 && fileFormat != FileFormat.ZIP && fileFormat != FileFormat.EPUB && fileFormat != FileFormat.PDF && fileFormat != FileFormat.TIFF) {
                        ii = 1; // at least 1 page must be returned
                    }

                    return ii;
                }
            }
        } catch (Exception ignored) {
        }

        return 0;
    }

    /**
     * Creates the list on first call and re-points each child's parent at this node, so a child
     * whose parent field was cleared or changed is reattached on every access.
     */
    public List<TextChunk> getChildren() {
        try {
            if (this.children == null) this.children = new ArrayList<>();
            for (TextChunk doc : children) {
                if (doc != null && doc.parent != this) doc.parent = this;
            }
        } catch (Exception ignored) {
        }

        return this.children;
    }

    // util functions
    public String buildPackageXml(Context context, TextChunk active) {
        try {
            // The tab-separated full path is parsed by LibraryEntry, then extended with the
            // current page index as floor and the page count as file size before being serialized;
            // any failure gives "".
            String fullPath = buildPath(context, active);

            LibraryEntry entry = LibraryEntry.parse(fullPath);
            if (entry == null) return "";

            entry.setFloor(getPageIndex());
            entry.setFileSize(getPageCount());

            return entry.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Path of active with levels separated by tabs, the form buildPackageXml passes to
     * LibraryEntry.parse.
     */
    public String buildPath(Context context, TextChunk active) {
        return buildFullPath(context, active, null, "\t", false);
    }

    /**
     * Path of active with levels joined by tabance; with blbUseCache true it becomes a cache name
     * instead.
     */
    public String buildUrl(Context context, TextChunk active, String tabance, boolean blbUseCache) {
        return buildFullPath(context, active, null, tabance, blbUseCache);
    }

    /**
     * Builds a path for active by prefixing each ancestor's path plus delimiter, or a cache file
     * name when blbUseCache is true. overrideValue replaces active's own path, which lets
     * resolveSubPath name a sibling entry. Root "/books/b.pdf" with child "3" gives
     * "/books/b.pdf/3"; with the cache flag it gives "/books/b.pdf/3.jpg" passed through
     * FileUtils.buildCacheName.
     */
    public String buildFullPath(Context context, TextChunk active, String overrideValue, String delimiter, boolean blbUseCache) {
        if (blbUseCache) {
            // for cache use only "/" delimiter
            delimiter = "/";
        }

        // Counts the levels walked; zero means active has no parent and no cache name is made.
        int object = 0;

        if (active == null) active = this;

        String targetPath;
        if (overrideValue != null && !overrideValue.isEmpty()) targetPath = overrideValue;
        else targetPath = active.getPath();

        StringBuilder modulePath = new StringBuilder(targetPath);

        try {
            FileUtils.getParentDir(modulePath.toString()).length();

            TextChunk doc = active;
            while (doc.getParent() != null) {
                object = object + 1;

                // Stops when an absolute ancestor path already begins the result, so a child
                // stored with a full path is not prefixed twice.
                if (doc.getParent().getPath().startsWith("/") && modulePath.indexOf(doc.getParent().getPath()) == 0)
                    break;

                modulePath.insert(0, doc.getParent().getPath() + delimiter);

                doc = doc.getParent();
            }

            if (blbUseCache) {
                // pages of a PDF/TIFF are cached as .jpg, EPUB chapters as .txt; the later container wins
                int posPdf = modulePath.toString().toLowerCase().lastIndexOf(".pdf/");
                // ".pdf/", ".tif/" or ".tiff/" counts only when the part before it is not an
                // existing folder, meaning it names a file, and the same holds for ".epub/".
                // Whichever container appears later in the path decides the suffix: a PDF or TIFF
                // page gets .jpg and an EPUB chapter .txt, so "/b.epub/OEBPS/ch1.xhtml" gets
                // ".txt".
                if (posPdf >= 0) {
                    String tmpPath = FileUtils.getFolderPath(modulePath.toString().substring(0, posPdf + 5));
                    if (new File(tmpPath).isDirectory()) posPdf = -1;
                }

                if (posPdf < 0) {
                    // ".tiff/" is looked for only when ".tif/" is absent.
                    posPdf = modulePath.toString().toLowerCase().lastIndexOf(".tif/");
                    if (posPdf >= 0) {
                        String tmpPath = FileUtils.getFolderPath(modulePath.toString().substring(0, posPdf + 5));
                        if (new File(tmpPath).isDirectory()) posPdf = -1;
                    } else {
                        posPdf = modulePath.toString().toLowerCase().lastIndexOf(".tiff/");
                        if (posPdf >= 0) {
                            String tmpPath = FileUtils.getFolderPath(modulePath.toString().substring(0, posPdf + 6));
                            if (new File(tmpPath).isDirectory()) posPdf = -1;
                        }
                    }
                }

                int posEpubExt = modulePath.toString().toLowerCase().lastIndexOf(".epub/");
                if (posEpubExt >= 0) {
                    String tmpPath = FileUtils.getFolderPath(modulePath.toString().substring(0, posEpubExt + 6));
                    if (new File(tmpPath).isDirectory()) posEpubExt = -1;
                }

                if (posPdf >= posEpubExt) {
                    if (posPdf >= 0) {
                        if (!FileUtils.getExtension(modulePath.toString()).equalsIgnoreCase(".jpg"))
                            modulePath.append(".jpg");
                    }
                } else if (posEpubExt >= 0) {
                    if (!FileUtils.getExtension(modulePath.toString()).equalsIgnoreCase(".txt"))
                        modulePath.append(".txt");
                }
            }

            // An entry named with a non-PDF image extension gets that extension appended again
            // when the .jpg or .txt suffix now ends the name.
            if (FileUtils.endsWithAny(targetPath, FileTypes.getImageExtensionsNoPdf()) && !FileUtils.endsWithAny(modulePath.toString(), FileTypes.getImageExtensionsNoPdf())) {
                modulePath.append(FileUtils.getExtension(targetPath));
            }

            // Nested cache paths become cache file names that include the entry's modification
            // time in the parent archive, or 0 when it cannot be read.
            if (object != 0 && blbUseCache) {
                TextChunk mParent1 = active.getParent();
                long last = 0;

                if (mParent1 != null) {
                    try {
                        if (active.getParent().getArchive() != null) {
                            last = active.getParent().getArchive().getLastModified(targetPath);
                        }
                    } catch (Exception ignored) {
                    }
                }

                String name1 = modulePath.toString();

                if (thumbnailMode) {
                    String subfolderName = FileUtils.getParentDir(name1);
                    subfolderName = FileUtils.withTrailingSlash(subfolderName);

                    name1 = FileUtils.getFileName(name1);
                    name1 = subfolderName + "ez_thumb_" + name1;
                }

                modulePath = new StringBuilder(FileUtils.buildCacheName(context, name1, last));
            }
        } catch (Exception e) {
        }

        return modulePath.toString();
    }

    /**
     * Resolves an image href against the package folder, or against the chapter's folder when no
     * package folder is set.
     */
    public String resolveHref(String tocPath, String entryPath) {
        String base = opfDir.isEmpty() ? FileUtils.getParentDir(tocPath) : opfDir;
        return HtmlConverter.resolveLowerUrl(base, entryPath);
    }

    /**
     * Lists the images a chapter is made of, or returns null. In image view mode it returns null
     * at once. If every child of ioNode has a non-PDF image extension, their paths are returned.
     * Otherwise the <img> and <image> tags in binData are parsed, and each src, or xlink:href when
     * src is absent, is resolved. Tags with neither are dropped, and an empty result is null.
     */
    public List<String> extractImageRefs(TextChunk ioNode, byte[] binData, String strContentPathNew) {
        String tocLabel = "";

        try {
            if (ViewerHelper.isViewImage()) return null;

            TextChunk rootNode = ioNode;

            List<TextChunk> children = rootNode.getChildren();
            if (children != null && children.size() > 0) {
                boolean blbHasImages = true;

                List<String> listImages = new ArrayList<>();
                for (TextChunk chunk : children) {
                    if (!FileUtils.endsWithAny(chunk.getPath(), FileTypes.getImageExtensionsNoPdf())) {
                        blbHasImages = false;
                        break;
                    }
                    listImages.add(chunk.getPath());
                }

                if (blbHasImages) return listImages;
            }

            if (binData == null) return null;

            TextBuffer bufSource = new TextBuffer(binData);
            List<String> list = bufSource.extractTagContents(0, "<", ">", "img", "image", true);
            if (list == null) return null;
            if (!(list.size() > 0)) return null;

            FileUtils.withTrailingSlash(FileUtils.getParentDir(FileUtils.normalizeDir(FileUtils.getParentDir(strContentPathNew))));

            KeyValueStore subValues = new KeyValueStore();

            TextBuffer bufChunk;

            // Runs backwards so removing a tag does not shift entries still to be visited.
            for (int i = list.size() - 1; i >= 0; i--) {
                subValues.clear();

                bufChunk = new TextBuffer(list.get(i));

                // The tag name is cut down to "< " before the attributes are parsed.
                bufChunk.replaceFirst(0, "<img ", "< ", true);
                bufChunk.replaceFirst(0, "<image ", "< ", true);

                HtmlConverter.parseAttributes(bufChunk, subValues, false);

                tocLabel = subValues.getString("src");

                if (tocLabel == null || tocLabel.isEmpty()) tocLabel = subValues.getString("xlink:href");

                if (tocLabel == null || tocLabel.isEmpty()) {
                    list.remove(i);
                    continue;
                }

                tocLabel = resolveHref(strContentPathNew, tocLabel);

                list.set(i, tocLabel);
            }

            return list.size() > 0 ? list : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Never returns null; a null path is stored as empty.
     */
    public String getPath() {
        if (path == null) {
            path = "";
        }
        return path;
    }

    /**
     * Derived on demand and cached; an empty result is derived again on the next call.
     */
    public String getKey() {
        if (key == null || key.isEmpty()) {
            key = CategoryResolver.resolveCategory(path);
        }
        return key;
    }

    public String getTitle() {
        if (title == null) title = "";

        return title;
    }

    public TextChunk getActive() {
        return this.active;
    }

    public TextChunk getParentNode() {
        return this.parent;
    }

    public TextChunk getParent() {
        return this.parent;
    }

    /**
     * Index of the active node's path among the children of its container, chosen as in
     * getPageCount. The path is taken before switching to the container, so page "5" of a PDF
     * gives 5. A path not found gives 0, and a missing active node gives -1.
     */
    protected int getPageIndex() {
        try {
            TextChunk active = this.getActive();

            if (active != null) {
                String curNode = active.getPath();

                FileFormat fileFormat = FileFormat.detectFormat(active.getPath());
                if (fileFormat == FileFormat.ZIP || fileFormat == FileFormat.EPUB || fileFormat == FileFormat.PDF || fileFormat == FileFormat.TIFF) {
                    // the active node is the container itself
                } else {
                    TextChunk parent = active.getParent();
                    if (parent != null) {
                        fileFormat = FileFormat.detectFormat(parent.getPath());
                        if (fileFormat == FileFormat.ZIP || fileFormat == FileFormat.EPUB || fileFormat == FileFormat.PDF || fileFormat == FileFormat.TIFF) {
                            // the parent is the container
                            active = parent;
                        }
                    }
                }

                if (active != null) {
                    int idx = active.indexOfNode(active.getChildren(), curNode);
                    if (idx < 0) idx = 0;
                    return idx;
                }
            }
        } catch (Exception ignored) {
        }

        return -1;
    }

    /**
     * Follows parent links to the top; if that throws, this node is returned.
     */
    public TextChunk getRoot() {
        TextChunk current = this;

        // walk up to the top of the tree
        try {
            while (current.getParent() != null && current.getParent() != null) {
                // Move up the tree
                current = current.getParent();
            }
        } catch (Exception e) {
            return this;
        }

        return current;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Cache path of active: the full path joined with "/" and passed through the cache naming
     * steps.
     */
    public String resolvePath(Context context, TextChunk active) {
        return buildFullPath(context, active, null, "/", true);
    }

    /**
     * Cache path for the entry part named relative to mDocument's ancestors; cacheResource uses it
     * for the thumbnail entry.
     */
    public String resolveSubPath(Context context, TextChunk mDocument, String part) {
        return buildFullPath(context, mDocument, part, "/", true);
    }

    // Names the book navigator uses for members above.
    public String getName() { return getPath(); }
    public String getSortKey() { return getKey(); }
    public void setParent(TextChunk parentValue) { setParentNode(parentValue); }
    /**
     * Clears the last cache path along with root's subtree.
     */
    public void reset(TextChunk root) { currentPath = ""; clearTree(root); }
    public long getModifiedTime() { return getTimestamp(); }
    public void setModifiedTime(long datetime) { setTimestamp(datetime); }
    /**
     * Same as openPath with the arguments in the same order.
     */
    public boolean load(Context context, String path, boolean isRoot) { return openPath(context, path, isRoot); }
    public boolean loadChildren(Context context) { return load(context); }
    public int indexOf(List<TextChunk> list, String strPath) { return indexOfNode(list, strPath); }
    /** The container's archive: its entry list and the files it can extract. */
    public ArchiveCache getInfo() { return getArchive(); }
    /** Cache file of the current entry or page, as load() and convertEpubPage() last set it. */
    public static String getSavedTitle() { return getCurrentPath(); }
    /** A file the book's archive extracted into the cache joins the cache list. */
    public static void setMatchedPath(String path) { trackCachedFile(path); }
    /**
     * Start-up entry that prunes the cache folder and seeds the cache list.
     */
    public static void init(Context context) { cleanCache(context); }
}
