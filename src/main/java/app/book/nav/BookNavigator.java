package app.book.nav;

import android.content.Context;

import com.alvario.ezlib.text.HyphenationMode;

import java.util.ArrayList;
import java.util.List;

/**
 * High-level navigation controller for the book viewer.
 * <p>
 * Provides methods for moving between nodes in the document tree, resolving
 * breadcrumb state, searching child lists, and restoring state strings created
 * by {@link #getCurrentState(Context)}.
 */
public class BookNavigator {

    /**
     * Static, so every BookNavigator instance shares it; openDocument and setCurrentPath overwrite
     * it and pass it to TextUtils.storePath.
     */
    public static String currentPath = "";
    public static String searchKey   = "";

    private static int     viewWidth   = 0;
    private static int     viewHeight  = 0;
    private static boolean dualPage    = false;
    private static boolean enabled     = true;
    private static boolean nightMode   = false;

    private static boolean bookmarkEnabled = false;
    private static boolean showHints       = false;
    private static int     skipTextRes     = 0;
    private static int     beginTextRes    = 0;
    /**
     * Filled by loadPath from the floor and file-size fields of the state string it parses.
     */
    public int savedPage     = 0;
    public long savedPosition = 0;
    // Root of the loaded node tree; its active node is the current position.
    private TextChunk currentNode = null;

    public  BookNavigator() {
        // Every instance starts with a root node, so currentNode is non-null unless setCurrentNode
        // is given null.
        currentNode = new TextChunk(null);
    }

    // ======================================================================
    // Getters / Setters
    // ======================================================================

    public static int getViewWidth() {
        return viewWidth;
    }

    public static int getViewHeight() {
        return viewHeight;
    }

    public static boolean isDualPage() {
        return dualPage;
    }

    /**
     * Sets the current path and checks it against the info of the active node
     * and up to two of its ancestors.
     */
    public static void openDocument(BookNavigator b1, String path) {
        currentPath = path;

        // An excluded path skips the ancestor check but is still stored below. b1 must not be null
        // on the non-excluded branch.
        if (!TextUtils.isExcludedPath(currentPath,0)) {
            // Walk up from the active node through at most three levels.
            int matches = 0;
            // matches counts levels tried, not hits. The loop tests the active node and at most
            // two ancestors, stops at the root, and stops at the first node whose info matches.
            TextChunk next = b1.getActiveNode();
            while (matches < 3) {
                if (next == null)
                    break;
                if (next.getInfo().cacheEntry(currentPath, searchKey)) {
                    TextChunk.setMatchedPath(currentPath);
                    break;
                }
                next = next.getParent();
                matches++;
            }
        }
        // Runs whether the path was excluded, matched or not.
        TextUtils.storePath(currentPath);
    }

    /** Sets the current path. */
    public static void setCurrentPath(String path) {
        currentPath = path;
        TextUtils.storePath(currentPath);
    }

    // ======================================================================
    // Setters
    // ======================================================================

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setBookmarkEnabled(boolean enable) {
        bookmarkEnabled = enable;
    }

    public static void setShowHints(boolean show) {
        showHints = show;
    }

    /** Set from ViewerHelper.isImageSupported(); TextChunk reads it as isDualPage(). */
    public static void setImageEnabled(boolean dual) {
        dualPage = dual;
    }

    /** String resources of the texts shown for a skipped image and for the start of a list. */
    public static void setSkipTextRes(int resId) {
        skipTextRes = resId;
    }

    public static void setBeginTextRes(int resId) {
        beginTextRes = resId;
    }

    public static void setNightMode(boolean night) {
        nightMode = night;
    }

    public static void setViewWidth(int w) {
        viewWidth = w;
    }

    public static void setViewHeight(int h) {
        viewHeight = h;
    }

    // ======================================================================
    // Getters
    // ======================================================================
    public static String getCurrentPath() {
        return currentPath;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isBookmarkEnabled() {
        return bookmarkEnabled;
    }

    public static boolean isShowHints() {
        return showHints;
    }

    public static boolean isNightMode() {
        return nightMode;
    }

    public static String getNodeLabel(Context context, TextChunk current) {
        return "";
    }

    /**
     * Returns the resolved text of the current node,
     * or an empty string if resolution fails.
     */
    public String getText(Context context) {

        return getTextOf(context, getActiveNode());

    }

    /**
     * Returns the resolved text of an arbitrary node,
     * or an empty string if resolution fails.
     */
    public String getTextOf(Context context, TextChunk current) {
        String result = "";
        // Any exception from resolution is swallowed, so callers cannot tell a failure from empty
        // text.
        try {
            if (current != null)
                result = current.resolvePath(context, current);

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the saved title, falling back to the text of the
     * current node if no title is set.
     */
    public String getTitle(Context context) {
        // A null or empty saved title falls back to the active node's text, which may itself be
        // empty.
        String result = TextChunk.getSavedTitle();
        if (result == null || result.isEmpty())
            result = getTextOf(context, getActiveNode());
        return result;
    }



    /**
     * Returns the list of chapter titles from an EPUB root node.
     * Returns an empty list for all other formats.
     */
    public List<String> getChapterTitles(Context context) {
        List<String> result = new ArrayList<>();
        // Only EPUB documents expose a titled chapter list.
        try {
            TextChunk current = getActiveNode();
            if (current != null) {
                FileFormat f = FileFormat.detectFormat(current.getName());
                // The active node counts only when it is a ZIP, EPUB, PDF or TIFF. Otherwise its
                // parent is tried, and if neither qualifies the list stays empty.
                if (f != FileFormat.ZIP && f != FileFormat.EPUB && f != FileFormat.PDF && f != FileFormat.TIFF) {
                    // When current is a child, check its parent.
                    current = current.getParent();
                    if (current != null) {
                        f = FileFormat.detectFormat(current.getName());
                        if (f != FileFormat.ZIP && f != FileFormat.EPUB && f != FileFormat.PDF && f != FileFormat.TIFF)
                            current = null;
                    }
                }
                if (current != null) {
                    // ZIP, PDF and TIFF pass the check above but still yield nothing. Only EPUB
                    // children with a non-empty title are added, in child order.
                    if (FileFormat.detectFormat(current.getName()) == FileFormat.EPUB) {
                        for (int i = 0; i < current.getChildren()
                                .size(); i++) {
                            // A null title throws, and the catch returns the titles gathered so
                            // far.
                            if (!current.getChildren()
                                    .get(i).getTitle()
                                    .isEmpty())
                                result.add(current.getChildren()
                                        .get(i).getTitle());
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /** Returns the file format of the current node. */
    public FileFormat getFileType() {

        FileFormat fileFormat = resolveFileType(false);
        return fileFormat;
    }

    /**
     * Resolves the file format of the current node. When the node is not a PDF
     * or TIFF and its parent is (or is an EPUB when {@code epub} is set), the
     * parent's format is returned.
     */
    public FileFormat resolveFileType(boolean epub) {
        FileFormat fileFormat = FileFormat.NONE;
        TextChunk current = null;
        try {
            current = getActiveNode();
            if (current != null) {
                fileFormat = FileFormat.detectFormat(current.getName());
                // A PDF or TIFF node answers for itself. Otherwise the parent is used only when it
                // is PDF or TIFF, or EPUB with epub set. A ZIP parent never replaces the node, so
                // an entry inside a ZIP reports its own format.
                if (fileFormat != FileFormat.PDF && fileFormat != FileFormat.TIFF) {
                    // When the current node is a child, check its parent.
                    TextChunk parent = current.getParent();
                    if (parent != null) {
                        FileFormat parentFormat = FileFormat.detectFormat(parent.getName());
                        if (parentFormat == FileFormat.PDF || parentFormat == FileFormat.TIFF || (epub && parentFormat == FileFormat.EPUB))
                            current = parent;
                    }

                }
                // Detects again on the chosen node. For example, a child of a PDF yields PDF,
                // while a child of a ZIP yields whatever its own name detects as.
                return FileFormat.detectFormat(current.getName());

            }
        } catch (Exception e) {
        }
        return FileFormat.NONE;
    }

    /** Alias for {@link #getFileType()}. */
    public FileFormat getCurrentFileType() {
        FileFormat fileFormat = getFileType();
        return fileFormat;
    }

    /** Returns the layout of the current node for EPUB documents, otherwise HORZ. */
    public HyphenationMode getReadingDirection() {

        HyphenationMode orientation = HyphenationMode.HORZ;
        TextChunk current = getActiveNode();
        if (current == null) {
            return orientation;
        }
        // Passing true makes a child of an EPUB count as EPUB. The layout is still read from the
        // active node, not from the EPUB parent.
        if (resolveFileType(true) != FileFormat.EPUB) {
            return orientation;
        }
        orientation = current.layout;
        return orientation;
    }

    /**
     * Moves to the first child of the active node's parent.
     *
     * @return true on success, false when at the root or on error
     */
    public boolean moveToFirst(Context context) {

        try {
            // Moves among the active node's siblings, so an active node without a parent has
            // nowhere to go.
            TextChunk current = getActiveNode();
            if (current != null) {
                if (current.getParent() == null) {
                    return false;
                }
                current = current.getParent();
            } else {
                return false;
            }
            TextChunk newNode;
            // Load the first entry in the selected level.
            if (current.getChildren().size() > 0) {
                // The parent link is set before activation so that upward walks from the new node
                // reach this parent.
                current.getChildren().get(0).setParent(current);
                newNode = current.getChildren().get(0);
            } else {
                return false;
            }
            currentNode.setActive(newNode);
            // The new active node's state string is fed back through loadPath, which rebuilds the
            // tree from the root and rewrites savedPage and savedPosition. Its result is ignored,
            // so true means the node was selected, not that the reload succeeded.
            loadPath(context, getCurrentState(context), -1);

            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Moves to the last child of the active node's parent.
     *
     * @return true on success, false when at the root or on error
     */
    public boolean moveToLast(Context context) {

        try {
            TextChunk current = getActiveNode();
            if (current != null) {
                if (current.getParent() == null) {
                    return false;
                }
                current = current.getParent();
            } else {
                return false;
            }
            TextChunk newNode;
            // Load the last entry in the selected level.
            int idx = current.getChildren().size() - 1;
            // For an empty list idx is -1 and this fails; the upper bound always holds.
            if (idx >= 0 && idx < current.getChildren().size()) {
                current.getChildren().get(idx).setParent(current);
                newNode = current.getChildren().get(idx);
            } else {
                return false;
            }
            currentNode.setActive(newNode);
            loadPath(context, getCurrentState(context), -1);

            return true;
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Moves to position floor among the active node's siblings, in stored order or, with shuffle,
     * in the order ShuffledListCache returns. Returns false at the root, for an out-of-range
     * floor, or on error.
     */
    public boolean moveToIndex(Context context, int floor, boolean shuffle) {

        try {
            TextChunk current = getActiveNode();
            if (current != null) {
                if (current.getParent() == null) {
                    return false;
                }
                current = current.getParent();
            } else {
                return false;
            }
            TextChunk newNode = null;
            // Jump directly to the requested zero-based index within the parent.
            if (floor < 0 || floor >= current.getChildren().size()) {
                return false;
            } else {
                current.getChildren().get(floor).setParent(current);
                if (!shuffle) {
                    newNode = current.getChildren().get(floor);
                } else {
                    // The parent's breadcrumb is the key handed to ShuffledListCache. floor was
                    // checked against the stored list only, so an index past the end of the
                    // shuffled list throws and the catch returns false.
                    List<TextChunk> shuffledItems = ShuffledListCache.getShuffledItems(getBreadcrumb(context, current), current.getChildren());
                    newNode = shuffledItems.get(floor);
                }

            }
            currentNode.setActive(newNode);
            loadPath(context, getCurrentState(context), -1);

            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Performs a binary search on a pre-sorted list of
     * {@link TextChunk} objects.
     * Falls back to a linear scan if the binary search misses.
     *
     * @return list index of the match, or -1 if not found
     */
    public int binarySearchIndex(List<TextChunk> list, String query) {
        // The node list is expected to be sorted by sort key for efficient lookup.
        try {
            int low = 0;
            if (list == null)
                return -1;
            // A null or empty query never matches, not even a child with an empty name.
            if (query == null || query.isEmpty())
                return -1;
            // The query is converted to the same sort-key form as getSortKey. The binary search
            // only works if the list is ascending in that key under String.compareTo.
            String queryName = CategoryResolver.toSortKey(query);
            int high = list.size() - 1;
            while (low <= high) {
                int mid = (low + high) / 2;
                TextChunk midNode = list.get(mid);
                String currentName = midNode.getSortKey();
                // A null sort key throws here, and the catch returns -1 without trying the linear
                // scan.
                int compare = queryName.compareTo(currentName);
                if (compare == 0) {
                    return mid;
                } else if (compare < 0) {
                    high = mid - 1;
                } else {
                    low = mid + 1;
                }
            }
            // Fall back to a linear scan if binary search misses.
            for (int i = 0; i < list.size(); i++) {
                // The scan compares raw names, ignoring case, rather than sort keys. It finds
                // entries the search missed, at O(n) cost on every miss.
                if (list.get(i).getName().equalsIgnoreCase(query))
                    return i;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Returns the {@link TextChunk} whose name matches {@code query}
     * in the given list, or {@code null} if not found.
     */
    public TextChunk findNode(List<TextChunk> list, String query) {
        try {
            int idx = binarySearchIndex(list, query);
            if (idx < 0)
                return null;
            return list.get(idx);
        } catch (Exception e) {
        }
        return null;
    }




    /** Returns {@code true} if the current reading direction is vertical (RTL or LTR). */
    public boolean isVertical() {
        HyphenationMode orientation = getReadingDirection();
        return (orientation == HyphenationMode.VERT_RTL || orientation == HyphenationMode.VERT_LTR);
    }

    /** Same as {@link #loadPath(Context, String, int)}. */
    public boolean reloadPath(Context context, String path, int scrollPos) {
        return loadPath(context, path, scrollPos);
    }

    /**
     * Parses a state string and reconstructs the node hierarchy from
     * {@code currentNode} down to the target node.
     * Creates missing intermediate nodes on demand.
     *
     * @return {@code false} if the string has no path or an error occurs, otherwise {@code true}
     */
    public boolean loadPath(Context context, String path, int scrollPos) {
        try {
            // After setCurrentNode(null), every load fails here.
            if (currentNode == null)
                return false;
            boolean success = true;
            String currentPath = path;
            // Extract the path and the entries below it.
            LibraryEntry s = LibraryEntry.parse(currentPath);
            // An unparsable string, or one without a path, returns before the tree, savedPage or
            // savedPosition change.
            if (s == null || s.getPath().isEmpty()) {
                success = false;
                return success;
            }
            // Taken before loading, so they keep the stored values even when the walk stops early.
            // getStateString writes node index and page count here. For example, the fourth of 12
            // pages gives savedPage 3 and savedPosition 12.
            savedPage = s.getFloor();
            savedPosition = s.getFileSize();

            // The root is cleared when it is empty, names another document (ignoring case), or
            // names the same document with a changed last-modified time. Only an unchanged root
            // keeps its loaded children.
            if (currentNode.getName().isEmpty() || !currentNode.getName().equalsIgnoreCase(s.getPath())) {
                currentNode.reset(null);
            } else {
                if (!currentNode.getName().isEmpty() && currentNode.getName().equalsIgnoreCase(s.getPath())) {
                    long dateTimeModified = TextUtils.getLastModified(s.getPath());
                    if (currentNode.getModifiedTime() != dateTimeModified)
                        currentNode.reset(null);
                }
            }
            // Recorded after the check so the next call compares against this load.
            currentNode.setModifiedTime(TextUtils.getLastModified(s.getPath()));
            // Until the walk resolves a deeper node, the root itself is the active node.
            currentNode.setActive(currentNode);

            String name;
            TextChunk parent = currentNode;
            TextChunk newNode = parent;
            List<String> items = s.getParts();
            // items.size() is read on every pass because the loop may append an empty part, which
            // then resolves to a container's first child. getParts must return a modifiable list,
            // or the append throws and loadPath returns false.
            for (int i = 0; i < items.size(); i++) {
                // The first item is loaded into the root node itself.
                if (i == 0) {
                    // The first part loads the root itself. A container root with no children ends
                    // the walk with the root active, still returning true.
                    parent.load(context, items.get(i), true);
                    currentNode.setActive(parent);
                    FileFormat fileFormat = FileFormat.detectFormat(parent.getName());
                    // For archives and documents, load the children.
                    if (fileFormat == FileFormat.ZIP || fileFormat == FileFormat.EPUB || fileFormat == FileFormat.PDF || fileFormat == FileFormat.TIFF) {
                        parent.loadChildren(context);
                        if (parent.getChildren().size() > 0) {
                            // Ensure an entry follows the archive root.
                            if (items.size() <= 1)
                                items.add("");
                        } else {
                            break;
                        }

                    }

                } else {
                    // check if part item is empty, for archives, set to first item
                    if (items.get(i).isEmpty()) {
                        // An empty part under a container picks its first child. Under anything
                        // else, it ends the walk with true.
                        FileFormat fileFormat = FileFormat.detectFormat(parent.getName());
                        if (fileFormat == FileFormat.ZIP || fileFormat == FileFormat.EPUB || fileFormat == FileFormat.PDF || fileFormat == FileFormat.TIFF) {
                            parent.loadChildren(context);
                            if (parent.getChildren().size() <= 0) {
                                success = true;
                                break;
                            } else {
                                name = parent.getChildren().get(0).getName();

                            }

                        } else {
                            success = true;
                            break;
                        }
                    } else {
                        name = items.get(i);
                    }

                    if (!name.isEmpty()) {
                        // A name matching no child falls back to the first child, so a stale path
                        // lands inside the same container. null comes back only on error and ends
                        // the walk with true.
                        newNode = findOrCreateChild(context, parent, name, true);
                        if (newNode == null) {
                            success = true;
                            break;
                        }
                        // Activated one step at a time, so an early break leaves the deepest
                        // resolved node active.
                        currentNode.setActive(newNode);
                        newNode.setParent(parent);
                        FileFormat fileFormat = FileFormat.detectFormat(newNode.getName());
                        if (fileFormat == FileFormat.ZIP || fileFormat == FileFormat.EPUB || fileFormat == FileFormat.PDF || fileFormat == FileFormat.TIFF) {
                            // A container as the last part gets an empty part appended so the next
                            // pass opens its first child. For example, parts [archive, inner
                            // archive] grow to [archive, inner archive, ""].
                            if (i == items.size() - 1) {
                                items.add("");
                            }
                        } else {
                            // Text and image entries end the path.
                            if (TextUtils.hasExtension(name, FileTypes.getTextAndHtmlExtensions())) {
                                success = true;
                                break;
                            } else {
                                if (TextUtils.hasExtension(name, FileTypes.getImageExtensions())) {
                                    success = true;
                                    break;
                                }
                            }
                        }

                    } else {
                        success = true;
                        break;
                    }

                    parent = newNode;
                }


            }


            // success is never set to false after the path check, so a walk that reaches here
            // returns true; only exceptions return false.
            return success;
        } catch (Exception e) {
        }
        return false;
    }

    /** Replaces the root node. */
    public void setCurrentNode(TextChunk node) {
        currentNode = node;
    }

    /**
     * Finds a child of {@code parent} by name/index, or creates it if absent.
     * <p>
     * Lookup order:
     * <ol>
     *   <li>Search by name.</li>
     *   <li>Integer-index lookup if the name is numeric (an empty name means "0").</li>
     *   <li>Normalised name match, otherwise the first child.</li>
     *   <li>Create a new node if the parent has no children.</li>
     * </ol>
     *
     * @param loadData if true, trigger content resolution on the found/created node
     * @return the resolved {@link TextChunk}, or {@code null} on error
     */
    public TextChunk findOrCreateChild(Context context, TextChunk parent,
                                          String name, boolean loadData) {

        if (parent == null)
            return null;
        try {
            TextChunk result = null;
            List<TextChunk> children = parent.getChildren();
            if (children == null)
                children = new ArrayList<>();
            // Name lookup goes through binarySearchIndex, so children should be sorted by sort
            // key; its linear fallback still finds exact names, ignoring case.
            result = findNode(children, name);
            // An empty name is rewritten to "0" and so selects the first child. A node created
            // further down is loaded with that rewritten name.
            if (result == null) {
                // Fall back to numeric index lookup if the name missed.
                if (name.isEmpty())
                    name = "0";
                // Out-of-range or unparsable numbers fall through to the normalised match.
                if (TextUtils.isNumeric(name)) {
                    try {
                        int idx = Integer.parseInt(name);
                        if (idx >= 0 && idx < children.size()) {
                            result = children.get(idx);
                        }
                    } catch (Exception e) {
                    }

                }
            }
            if (result == null) {
                // Fall back to normalised name matching.
                String cmp = TextUtils.normalizeName(name);
                // The loop does not stop at a hit, so among several normalised matches the last
                // one wins.
                for (int i = 0; i < children.size(); i++) {
                    if (TextUtils.normalizeName(children.get(i).getName())
                            .equalsIgnoreCase(cmp)) {
                        result = children.get(i);
                    }
                }
                // With no match the first child is taken. A node is created only when the parent
                // has no children, so a non-empty parent always yields an existing child.
                if (result == null && children.size() > 0)
                    result = children.get(0);
                if (result == null) {
                    result = new TextChunk(parent);
                    result.setParent(parent);
                    children.add(result);
                    result.load(context, name, loadData);
                }
                result.setParent(parent);
                parent.getRoot().setActive(result);
            } else {
                result.setParent(parent);
                parent.getRoot().setActive(result);
            }
            // Children are loaded for found and created nodes alike.
            if (loadData) {
                result.loadChildren(context);
            }
            return result;
        } catch (Exception e) {
        }
        return null;
    }

    // ======================================================================
    // Recent files
    // ======================================================================

    /**
     * Adds a path to {@code recent} unless its key is already present or it lies
     * in the internal path. Empty entries are removed and trailing entries are
     * dropped depending on the format of the new path.
     *
     * @param recent the mutable list to update
     * @param path   path string to add
     */
    public void addRecentPath(Context context, List<String> recent, String path) {
        try {
            if (context == null) {
                return;
            }
            if (path == null || path.isEmpty())
                return;
            boolean found = false;


            FileFormat fileType = FileFormat.detectFormat(path);

            // This is a case-insensitive substring test, so any path containing the internal path
            // is never recorded.
            String internalPath = TextUtils.getInternalPath(context);
            internalPath = internalPath.toLowerCase();
            String path1 = path.toLowerCase();
            if (path1.contains(internalPath))
                return;

            LibraryEntry s = LibraryEntry.parse(path);
            if (s == null) {
                return;
            }
            // Duplicates are judged by comparing the parsed key against whole stored entries,
            // ignoring case.
            String key = s.getKey();
            for (int i = 0; i < recent.size(); i++) {
                if (recent.get(i)
                        .equalsIgnoreCase(key)) {
                    found = true;
                    break;
                }
            }
            if (found)
                return;

            // Empty entries are removed only when a new path is about to be added.
            for (int i = recent.size() - 1; i >= 0; i--) {
                if (recent.get(i).isEmpty()) {
                    recent.remove(i);
                }
            }

            // Trimming runs from the end. A new ZIP path removes entries back to and including the
            // nearest ZIP. Any other path removes entries back to, but not including, the nearest
            // ZIP or EPUB. For example, entries detected as [ZIP, PDF, TEXT] plus a TEXT path
            // become [ZIP, new]; plus a ZIP path they become [new].
            for (int i = recent.size() - 1; i >= 0; i--) {
                if (fileType == FileFormat.ZIP) {
                    if (FileFormat.detectFormat(recent.get(i)) == FileFormat.ZIP) {
                        recent.remove(i);
                        break;
                    }
                    recent.remove(i);
                } else {
                    if (FileFormat.detectFormat(recent.get(i)) == FileFormat.ZIP) {
                        break;
                    } else {
                        if (FileFormat.detectFormat(recent.get(i)) == FileFormat.EPUB) {
                            break;
                        } else {
                            recent.remove(i);
                        }
                    }
                }
            }

            // Appended last, so the final entry is always the newest.
            recent.add(path);
        } catch (Exception e) {
        }
    }



    /**
     * Counts the children of the active node, or of its parent when only the parent is a ZIP,
     * EPUB, PDF or TIFF. A childless container counts 0, and a childless plain entry counts 1.
     * Returns 0 with no active node or on error.
     */
    public int getPageCount() {
        return pageCountOf(getActiveNode());
    }

    private int pageCountOf(TextChunk current) {
        int count = 0;
        try {
            if (current != null) {
                FileFormat type = FileFormat.detectFormat(current.getName());
                if (type == FileFormat.ZIP || type == FileFormat.EPUB || type == FileFormat.PDF || type == FileFormat.TIFF) {

                } else {
                    // Use the parent when it is an archive or document.
                    TextChunk parent = current.getParent();
                    if (parent != null) {
                        type = FileFormat.detectFormat(parent.getName());
                        if (type == FileFormat.ZIP || type == FileFormat.EPUB || type == FileFormat.PDF || type == FileFormat.TIFF) {
                            current = parent;
                        }
                    }
                }
                if (current != null) {
                    type = FileFormat.detectFormat(current.getName());
                    count = current.getChildren().size();
                    if (count <= 0 && type != FileFormat.ZIP && type != FileFormat.EPUB && type != FileFormat.PDF && type != FileFormat.TIFF)
                        count = 1;
                }

            }
        } catch (Exception e) {
        }

        return count;
    }

    /** Returns the title of the active node, or an empty string. */
    public String getCurrentTitle(Context context) {
        TextChunk current = null;
        String result = "";
        try {
            current = getActiveNode();
            if (current != null) {
                result = current.getTitle();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /** Returns a serialized path, floor, and page-count state string for the active node. */
    public String getCurrentState(Context context) {

        return getStateString(context, getActiveNode());
    }

    /**
     * Returns a serialized path + floor + page-count string for {@code current}.
     *
     * @return state string, or empty string on error
     */
    public String getStateString(Context context, TextChunk current) {
        try {
            // The tab-separated breadcrumb is parsed so that the two numeric fields can be set
            // before serialising.
            LibraryEntry s = LibraryEntry.parse(getBreadcrumb(context, current));
            if (s == null)
                return "";
            // Both numbers come from current, so the string pairs its path with its own position.
            s.setFloor(this.nodeIndexOf(current));
            s.setFileSize(this.pageCountOf(current));
            return s.toString();
        } catch (Exception e) {
        }
        return "";

    }

    /** Returns the session state for the active node. */
    public LibraryEntry getCurrentSession(Context context) {

        return this.getSession(context, getActiveNode());
    }

    /** Returns the session state for the requested node. */
    public LibraryEntry getSession(Context context, TextChunk currentNode1) {
        try {
            // Never returns null; a failed parse or an exception gives a new empty LibraryEntry.
            LibraryEntry s = LibraryEntry.parse(getStateString(context, currentNode1));
            if (s == null)
                s = new LibraryEntry();
            return s;
        } catch (Exception e) {
        }
        return new LibraryEntry();
    }

    /**
     * Returns the names of the titled children of the EPUB that holds the
     * current node (or is the current node).
     *
     * @return non-null list (empty on error)
     */
    public List<String> getChapterNames(Context context) {
        List<String> result = new ArrayList<>();
        try {
            TextChunk current = getActiveNode();
            if (current != null) {
                TextChunk current1 = current;
                FileFormat type = FileFormat.detectFormat(current.getName());
                if (type == FileFormat.ZIP || type == FileFormat.EPUB || type == FileFormat.PDF || type == FileFormat.TIFF) {

                } else {
                    current = current1.getParent();
                    if (current != null) {
                        type = FileFormat.detectFormat(current.getName());
                        if (type == FileFormat.ZIP || type == FileFormat.EPUB || type == FileFormat.PDF || type == FileFormat.TIFF) {

                        } else {
                            current = current1;
                        }
                    } else {
                        current = current1;
                    }
                }
                if (current != null) {
                    // Without info data, even an EPUB yields an empty list.
                    if (current.getInfo().listEntries().isEmpty()) {
                        return new ArrayList<>();
                    }
                    // This uses the same filter and order as getChapterTitles but collects names.
                    // For the same EPUB, each name matches the title at the same position there.
                    if (FileFormat.detectFormat(current.getName()) == FileFormat.EPUB) {
                        for (int i = 0; i < current.getChildren()
                                .size(); i++) {
                            if (!current.getChildren()
                                    .get(i).getTitle()
                                    .isEmpty())
                                result.add(current.getChildren()
                                        .get(i).getName());
                        }

                    } else {
                        result = new ArrayList<>();
                    }
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Returns the full tab-separated breadcrumb path from the tree root to
     * the current active node.
     */
    public String getCurrentBreadcrumb(Context context) {
        return getBreadcrumb(context, getActiveNode());
    }

    /**
     * Returns the tab-separated tree path of {@code currentNode}.
     *
     * @return path string, or empty string on error
     */
    public String getBreadcrumb(Context context, TextChunk currentNode) {

        return joinBreadcrumb(context, currentNode, "\t", false);
    }

    /**
     * Builds the tree path of {@code currentNode}, the node included, using {@code splitChar};
     * with {@code useCache} it becomes the node's cache file name.
     *
     * @return joined breadcrumb string, or empty string on error
     */
    public String joinBreadcrumb(Context context, TextChunk currentNode, String splitChar,
                                 boolean useCache) {
        String result = "";
        try {
            // A null node throws here, and the catch returns an empty string.
            result = currentNode.buildUrl(context, currentNode, splitChar, useCache);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Collects the entries listed in the info of qualifying ancestors of the active node, each
     * prefixed with that ancestor's breadcrumb, deduplicated and sorted. Empty when the active
     * node has no parent or on error.
     */
    public List<String> getBreadcrumbList(Context context) {
        List<String> result = null;
        TextChunk item = null;
        TextChunk header = null;
        FileFormat fileFormat = null;
        FileFormat parentFormat = null;
        String filePath = "";
        try {
            item = getActiveNode();
            fileFormat = FileFormat.NONE;
            // The root's format decides whether PDF, TIFF and TEXT ancestors are collected.
            TextChunk current = getCurrentNode();
            if (current != null) {
                fileFormat = FileFormat.detectFormat(current.getName());
            }

            if (item != null) {
                if (item.getParent() == null) {
                    return new ArrayList<String>();
                }
            } else {
                return new ArrayList<String>();
            }

            header = getCurrentNode();

            result = new ArrayList<>();
            item = getActiveNode();


            // Climb towards the root, collecting the entries of archive ancestors.
            while (item != null) {
                if (item == header)
                    break;
                if (item.getParent() == null)
                    break;

                item = item.getParent();

                if (item != null) {
                    // EPUB ancestors are skipped without stopping. ZIP ancestors are always
                    // collected, and PDF, TIFF or TEXT ones only under a ZIP root; any other
                    // format ends the climb. The root is processed before the loop stops on it.
                    parentFormat = FileFormat.detectFormat(item.getName());
                    if (parentFormat == FileFormat.EPUB) {
                        continue;
                    }

                    if (parentFormat == FileFormat.ZIP) {
                    } else {
                        if (fileFormat == FileFormat.ZIP) {
                            if (parentFormat == FileFormat.PDF ||
                                    parentFormat == FileFormat.TIFF ||
                                    parentFormat == FileFormat.TEXT) {

                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }


                    List<String> stateStrings = null;
                    if (item.getInfo().listEntries() == null || item.getInfo().listEntries().size() <= 0) {

                    } else {
                        stateStrings = new ArrayList<String>(item.getInfo().listEntries());
                        filePath = getBreadcrumb(context, item);
                        // The tab is added only to a non-empty breadcrumb. With breadcrumb P,
                        // entry x becomes P + tab + x.
                        if (!filePath.isEmpty())
                            filePath = filePath + "\t";
                        for (int i1 = 0; i1 < stateStrings.size(); i1++) {
                            // An entry equal to the ancestor's own name becomes just the prefix.
                            if (item.getName()
                                    .equalsIgnoreCase(stateStrings.get(i1))) {
                                stateStrings.set(i1, filePath);
                            } else {
                                stateStrings.set(i1, filePath + stateStrings.get(i1));
                            }
                        }
                        for (int i = 0; i < stateStrings.size(); i++) {
                            if (!result.contains(stateStrings.get(i)))
                                result.add(stateStrings.get(i));
                        }
                        TextUtils.sortList(result, true);
                    }

                }
            }
            TextUtils.sortList(result, true);

        } catch (Exception e) {
            // An error discards partial results.
            return new ArrayList<>();
        }

        return result;
    }

    /** Returns the node after the active node. */
    public TextChunk getNextNode() {

        return findNextNode(getActiveNode());

    }

    /**
     * Finds the sibling after the given node in its parent's children; when
     * there is none, moves up and tries the sibling after the parent.
     *
     * @return the next {@link TextChunk}, or {@code null} if at end
     */
    public TextChunk findNextNode(TextChunk currentNode1) {
        if (currentNode1 == null)
            return null;
        TextChunk currentNode = currentNode1;
        TextChunk previousNode = null;
        TextChunk next = null;
        int idx;
        while (currentNode != null) {
            try {
                String currentName = currentNode.getName();
                if (currentNode.getParent() == null) {
                    return null;
                }
                previousNode = currentNode.getParent();


                // The position is found by name through binarySearchIndex. A node that cannot be
                // found climbs just as the last child does.
                idx = binarySearchIndex(previousNode.getChildren(), currentName);
                if (idx >= 0) {
                    if (++idx >= 0) {
                        if (idx < previousNode.getChildren().size()) {
                            next = previousNode.getChildren().get(idx);
                            next.setParent(previousNode);
                            return next;
                        }
                    }
                }
                // At the last child the walk climbs and returns the parent's next sibling itself,
                // not that sibling's first child.
                currentNode = previousNode;
                continue;
            } catch (Exception e) {
            }
            // Reached only after an exception, which ends the search with null.
            break;
        }
        return null;
    }

    /** Returns the active node of the root, or null. */
    public TextChunk getActiveNode() {
        return currentNode != null ? currentNode.getActive() : null;
    }

    /** Returns the root node. */
    public TextChunk getCurrentNode() {
        TextChunk node = currentNode;
        return node;
    }

    /** Returns the zero-based index of the active node within its archive or document. */
    public int getNodeIndex() {
        return nodeIndexOf(getActiveNode());
    }

    private int nodeIndexOf(TextChunk current) {
        TextChunk parent = null;
        try {
            if (current != null) {
                String currentName = current.getName();
                parent = current;
                FileFormat fileFormat = FileFormat.detectFormat(current.getName());
                if (fileFormat == FileFormat.ZIP || fileFormat == FileFormat.EPUB || fileFormat == FileFormat.PDF || fileFormat == FileFormat.TIFF) {

                } else {
                    TextChunk upper = current.getParent();
                    if (upper != null) {
                        fileFormat = FileFormat.detectFormat(upper.getName());
                        if (fileFormat == FileFormat.ZIP || fileFormat == FileFormat.EPUB || fileFormat == FileFormat.PDF || fileFormat == FileFormat.TIFF) {
                            parent = upper;
                        }
                    }
                }
                // A name that is not found counts as index 0. -1 means no active node or an error.
                // getStateString writes this value as the floor.
                if (parent != null) {
                    int idx = parent.indexOf(parent.getChildren(), currentName);
                    if (idx >= 0)
                        return idx;
                    else
                        return 0;

                }
            }
        } catch (Exception e) {
        }

        return -1;
    }

    /** Returns the node before the active node. */
    public TextChunk getPreviousNode() {

        return findPreviousNode(getActiveNode());

    }

    /**
     * Finds the sibling before the given node in its parent's children; when
     * there is none, moves up and tries the sibling before the parent.
     *
     * @return the previous {@link TextChunk}, or {@code null} if at start
     */
    public TextChunk findPreviousNode(TextChunk currentNode1) {
        if (currentNode1 == null)
            return null;
        TextChunk currentNode = currentNode1;
        TextChunk previousNode = null;
        int idx;
        while (currentNode != null) {
            try {
                String currentName = currentNode.getName();
                if (currentNode.getParent() == null) {
                    return null;
                }
                previousNode = currentNode.getParent();

                idx = binarySearchIndex(previousNode.getChildren(), currentName);
                if (idx >= 0) {
                    if (--idx >= 0) {
                        if (idx < previousNode.getChildren().size()) {
                            previousNode.getChildren().get(idx).setParent(previousNode);
                            return previousNode.getChildren().get(idx);
                        }
                    }
                }
                // At the first child this climbs and returns the sibling before the parent, not
                // that sibling's last child.
                currentNode = previousNode;
                continue;

            } catch (Exception e) {
            }
            break;
        }
        return null;
    }

    // Names the viewers call, each the member it delegates to.
    public FileFormat getType() { return getFileType(); }
    public FileFormat getTypeLast() { return getCurrentFileType(); }
    public int getChapterIndex() { return getNodeIndex(); }
    public int getPageIndex() { return getNodeIndex(); }
    public List<String> getTocList(Context context) { return getChapterTitles(context); }
    public List<String> getZipList(Context context) { return getChapterNames(context); }
    public List<String> getFolderList(Context context) { return getBreadcrumbList(context); }
    public void setEntryPath(Context context, List<String> parts, String path) { addRecentPath(context, parts, path); }
    /** Points the entry's last path part at a link target written relative to it. */
    public void setLinkTarget(Context context, List<String> parts, String path) { parts.set(parts.size() - 1, com.alvario.ezlib.text.HtmlConverter.resolveUrl(parts.get(parts.size() - 1), path)); }
    public boolean prepareOpen(Context context, String path, int scrollPos) { return loadPath(context, path, scrollPos); }
    public String getSessionKey(Context context) { return getCurrentState(context); }
    public LibraryEntry getCurrentEntry(Context context) { return getCurrentSession(context); }
    public LibraryEntry createEntry(Context context) { return getCurrentSession(context); }
    public LibraryEntry findEntry(Context context, TextChunk node) { return getSession(context, node); }
    public TextChunk getPrevNode() { return getPreviousNode(); }
    public TextChunk getDocumentRoot() { return getActiveNode(); }
    public String getBaseDir(Context context) { return getText(context); }
    public boolean hasWritingMode() { return isVertical(); }
    public HyphenationMode getWritingMode() { return getReadingDirection(); }

}
