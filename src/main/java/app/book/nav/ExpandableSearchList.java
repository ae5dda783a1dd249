/*
 * Shows a two-level list of path strings in an Android ExpandableListView and lets the user
 * search, check and click entries. The outer class owns an ordered list of group strings and a map
 * from each group string to its child strings, and the inner adapter reads those same objects.
 * Check marks live in `prefs`, keyed by raw group and child index. Filter visibility is kept
 * separately in the adapter's `checkStore`: `applyQuery` writes the flags, and the adapter's
 * counts, `rawGroup` and `keyAt` use them to map shown positions back to entries. `init` must
 * succeed before adding entries, because most methods return early while the view or adapter is
 * null.
 */
package app.book.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import app.task.TaskQueues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpandableSearchList {
    /**
     * Group strings in display order. An index here is the raw group position used by `toKey`,
     * `updateCheck` and `rawGroup`. The adapter stores this same list object, so entries added
     * here are seen by it without being passed again.
     */
    private final List<String> groups = new ArrayList<String>();
    /**
     * Keyed by the exact string stored in `groups`, because lookups elsewhere go through
     * `groups.get(i)` rather than through a parsed form of the name.
     */
    private final HashMap<String, List<String>> children = new HashMap<String,List<String>>();
    /**
     * Check marks keyed by `toKey`. Checking stores "true" and unchecking removes the key, so only
     * checked items keep an entry.
     */
    private final KeyValueStore prefs = new KeyValueStore();
    /**
     * Lets the lambdas and the inner adapter pass this instance to the Listener callbacks.
     */
    private final ExpandableSearchList self = this;

    public String currentPath;

    // Set by a long-press, cleared by a click.
    public boolean suppressClick = false;

    private Listener listener = null;
    private ExpandableListView listView = null;
    private ExpandableAdapter adapter = null;

    private int groupLayout = 0;
    private int childLayout = 0;

    private boolean allChecked = false;
    private boolean grouped = false;
    private boolean autoExpand = false;

    /**
     * Stored only through `setSelectedPosition`.
     */
    private int selectedPosition=-1;
    /**
     * Written by `selectPosition` with the position it finally passed to the view.
     */
    private int lastPosition = -1;
    /**
     * Incremented by `notifyItemSelected` and reset to 0 by `init` and `clearAll`.
     * `selectPosition` uses it as the upper bound for a selection.
     */
    private int addedCount = 0;

    /**
     * Active filter text, where empty means no filter. `refreshUi` reapplies it while it is
     * non-empty.
     */
    private String query = "";
    /** Page of the file browser this list shows (FilePageController's page type). */
    private int pageType = 0;

    //###########
    //# METHODS #
    //###########

    //## CONSTUCTORS ######################

    public ExpandableSearchList(Context context, ExpandableListView listView, boolean grouped, int groupLayout, int childLayout) {
        // If `listView` is null, `init` returns at once, so no adapter exists and the adding,
        // lookup and selection methods later return early.
        init(context, listView, grouped, groupLayout, childLayout);
    }

    //## GETTERS/SETTERS ###############################

    public boolean isAutoExpand() { return autoExpand; }

    public Listener getListener() { return listener; }

    /**
     * Gives one slot to each earlier group plus one for each of that group's raw, unfiltered
     * children, then one for the group itself. For example, with A holding two children, B none,
     * then C: gPos 0 leaves 0+2=2, gPos 1 gives 3, and the final increment gives 4, so C is at 4.
     * A non-negative `childPosition` is added to the group's own slot. Any exception, such as a
     * group index past the end, yields -1.
     */
    public int toFlatPosition(int groupPosition, int childPosition) {
        try {
            int position = -1;
            for (int gPos=0;gPos<groupPosition; gPos++) {
                position++;
                List<String> arrChildren =  getChildren(gPos);
                if (arrChildren!=null && arrChildren.size()>0)
                    position+=arrChildren.size();
            }
            position++;
            return childPosition >= 0 ? position + childPosition : position;
        } catch (Exception e) {
            // ignore
        }
        return -1;
    }

    public boolean isGrouped() { return grouped; }
    /**
     * Alternate names that only delegate, so behaviour changes belong in the methods they call.
     */
    public boolean isTreeMode() { return isGrouped(); }
    public int getFlatPosition(int groupPosition, int childPosition) { return toFlatPosition(groupPosition, childPosition); }
    public int getFirstVisibleIndex() { return firstVisibleIndex(); }
    public int getChildrenCount(int position) { return getChildCount(position); }
    public void addItem(String parent, String child) { addChild(parent, child); }
    public void setPageType(int pageType) { this.pageType = pageType; }
    public int getPageType() { return pageType; }

    public int getSelectedPosition() { return selectedPosition; }

    /**
     * Returns -1 when there is no view, whereas `firstVisibleIndex` returns 0 in the same case.
     */
    public int firstVisible() {
        try {
            if (listView==null)
                return -1;
            return listView.getFirstVisiblePosition();
        } catch (Exception e) {
            // ignore
        }
        return -1;
    }

    /**
     * Resolves the position through `keyAt`, so under a filter it counts only shown groups, then
     * tests the raw, unfiltered child list of that group. An empty key (position out of range)
     * gives false. `handleGroupClick` relies on this to let groups with children expand instead of
     * reaching the listener.
     */
    public boolean hasChildren(int groupPosition) {
        try {
            String groupKey = keyAt(groupPosition, -1);
            if  (groupKey==null || groupKey.isEmpty())
                return false;
            List<String> data = children.get(groupKey);
            return (data!=null && data.size()>0);
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * Clears the flag and every stored check, then redraws.
     */
    public void resetAllChecks() {
        allChecked = false;
        uncheckAll();
        refreshUi();
    }

    /**
     * Searches from the last group backwards and compares each parsed group's `getPath()` with the
     * parsed input's `getValue(0)`, so with duplicates the highest index wins. Input that does not
     * parse gives 999999 rather than -1, so callers testing `>= 0` treat it as found. No match or
     * any exception gives -1.
     */
    public int indexOfGroup(String group) {
        try {
            LibraryEntry resolvedName = LibraryEntry.parse(group);
            if (resolvedName==null)
                return 999999;

            String search = resolvedName.getValue(0);
            for (int i = groups.size() - 1; i >= 0; i--) {
                resolvedName = LibraryEntry.parse(groups.get(i));
                if (resolvedName == null)
                    continue;
                if (resolvedName.getPath().equals(search))
                    return i;
            }
        } catch (Exception e) {
            // ignore
        }
        return -1;
    }


    /**
     * The adapter receives the very `groups` and `children` objects, not copies, so later
     * additions need only a notify call. Layout ids are stored before the adapter is attached,
     * since the view methods return null while a layout id is 0 or less. A failure partway leaves
     * the fields set up to that step.
     */
    public void init(Context context, ExpandableListView listView, boolean grouped, int groupLayout, int childLayout) {
        if (listView==null)
            return;
        try {
            this.listView = listView;
            adapter = new ExpandableAdapter(context, groups, children);
            setLayoutRes(groupLayout,childLayout);
            this.listView.setAdapter(adapter);
            attachListeners();
            this.grouped = grouped;
            // Removes the built-in expand indicator, so any expanded state must be drawn by the
            // group layout through `onBindGroup`.
            this.listView.setGroupIndicator(null);
            addedCount = 0;
        } catch (Exception e) {
            //ignore
        }
    }

    public boolean isAllChecked() {
        return allChecked;
    }

    /**
     * A position of -1 reads the group's own mark; for example, group 3 uses key "3".
     */
    public boolean isChecked(int group, int position) {
        String key = toKey(group, position);
        return prefs.getBoolean(key);
    }

    /**
     * While the adapter is not filtering, every item counts as visible. Otherwise the answer is
     * the adapter's stored flag, and an exception also gives true.
     */
    public boolean isItemVisible(int group, int position) {
        boolean visible = true;
        try {
            if (adapter != null && adapter.isFiltering())
                return adapter.isChildVisible(group, position);

        } catch (Exception e) {
            // ignore
        }
        return visible;
    }

    public void onSetup() {
    }

    /**
     * A non-empty query is first re-run through `applyFilter`, which also invalidates the adapter.
     * The change notice is then posted to the UI thread through the view's context, which must be
     * an Activity; otherwise the cast throws and the catch skips the refresh.
     */
    public void refreshUi() {
        if (listView == null)
            return;
        try {
            if (adapter == null)
                return;
            if (!query.isEmpty())
                applyFilter(query);
            if (this.getListView() == null) {
                adapter.notifyDataSetChanged();
                return;
            }
            Activity context = (Activity) this.getListView().getContext();
            if (context == null)
                return;
            context.runOnUiThread(() -> {
                refreshAdapter();
            });
        } catch (IllegalStateException e) {
            // ignore
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Invalidation makes the view drop its current rows and re-read counts and views from the
     * adapter.
     */
    public void invalidateAdapter() {
        if (listView == null)
            return;
        try {
            if (this.adapter!=null) {
                this.adapter.notifyDataSetInvalidated();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * In grouped mode a call that creates the group stores no child; only a later call for an
     * existing group appends. Before appending, the group string itself is put at index 0 of its
     * child list when absent. For example, `addChild("X","a")` then `addChild("X","b")` leaves
     * X→[X, b]. A false result from `addGroup` falls through to the lookup whether the group
     * existed or could not be added. In flat mode only the parent is added as a group and the
     * child is ignored.
     */
    public void addChild(String parent, String child) {
        try {
            if (listView==null)
                return;
            if (this.adapter==null)
                return;
            List<String> data;
            if (isGrouped()) {
                // Add group if not already added
                if (addGroup(parent))
                    return;

                int groupPosition = indexOfGroup(parent);
                if (groupPosition < 0)
                    return;

                String field = groups.get(groupPosition);
                // `childrenOf` returns a fresh list when the group has no entry, so the `put`
                // below is what stores it.
                data = childrenOf(field);
                if (data==null)
                    data = new ArrayList<String>();
                else if (!data.contains(field))
                    data.add(0,field);
                data.add(child);
                children.put(field, data);
            } else
                addGroup(parent);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Each registration has its own try so that one failure does not stop the others. Registering
     * also resets `suppressClick`.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void attachListeners() {
        if (listView == null)
            return;

        suppressClick = false;

        try {
            listView.setOnTouchListener((v, event) -> handleTouch(v, event));
        } catch (Exception e) {
            // ignore
        }

        try {
            listView.setOnGroupClickListener((parent, v, groupPosition, id) -> handleGroupClick(parent, v, groupPosition, id));
        } catch (Exception e) {
            // ignore
        }

        try {
            listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> handleChildClick(parent, v, groupPosition, childPosition, id));
        } catch (Exception e) {
            // ignore
        }

        try {
            listView.setOnItemLongClickListener((parent, v, position, id) -> handleItemLongClick(parent, v, position, id));
        } catch (Exception e) {
            // ignore
        }

        try {
            listView.setOnLongClickListener((v) -> handleLongClick(v));
        } catch (Exception e) {
            // ignore
        }

    }

    /**
     * The count grows even when forwarding fails. With a Listener the text goes to `onFilter`
     * together with the live lists; without one, the adapter adds it as both parent and child
     * through `addChild`.
     */
    public void notifyItemSelected(String text) {
        try {
            if (listView == null)
                return;
            if (adapter != null)
                addedCount++;
            adapter.notifyListener(text);
        } catch (Exception e) {
            // ignore
        }
    }

    public boolean setCheckedAt(int group, int position, boolean checked) {
        String itemKey = toKey(group, position);
        return setCheckedKey(itemKey, checked);
    }

    /**
     * Returns true only when a group was appended. Grouped mode rejects a name that `indexOfGroup`
     * already finds, and with `autoExpand` seeds the group's own name as its first child. Flat
     * mode appends without a duplicate check and replaces any existing child list for that name
     * with an empty one.
     */
    public boolean addGroup(String name) {
        try {
            if (listView==null)
                return false;
            if (this.adapter==null)
                return false;
            List<String> data;
            LibraryEntry resolvedName = LibraryEntry.parse(name);
            if (resolvedName == null)
                return false;

            if (isGrouped()) {
                // Add group
                if (indexOfGroup(name) >= 0)
                    return false; // Already added
                groups.add(name);
                data = new ArrayList<String>();
                if (isAutoExpand())
                    data.add(name);
                children.put(name, data);
            } else {
                groups.add(name);
                data = new ArrayList<String>();
                children.put(name, data);
            }

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Always returns true, whether the key was added or removed.
     */
    public boolean setCheckedKey(String key, boolean checked) {
        if (!checked) {
            prefs.remove(key);
        }  else
            prefs.put(key, String.valueOf(checked));
        return true;
    }

    /**
     * Empties the data and the check marks, and turns filtering off, which also clears the
     * adapter's visibility flags. It neither notifies the adapter nor resets `query`, so a later
     * `refreshUi` applies the old query again.
     */
    public void clearAll() {
        addedCount = 0;
        groups.clear();
        children.clear();
        prefs.clear();
        if (adapter !=null) {
            try {
                adapter.setFiltering(false);
            } catch (Exception e) {
                // ignore
            }

        }
    }

    /**
     * Unchecking needs no walk: clearing the store removes every mark at once. Checking writes a
     * group key (-1) and one key per raw child index for every group.
     */
    public boolean setAllChecked(boolean checked) {
        try {
            if (!checked) {
                prefs.clear();
                return true;
            }
            if (groups==null)
                return false;
            if (children==null)
                return false;
            List<String> arrChildren;
            for (int gPos = 0; gPos < groups.size(); gPos++) {
                setCheckedAt(gPos, -1, checked);
                arrChildren = getChildren(gPos);
                if (arrChildren == null || arrChildren.size() <= 0)
                    continue;
                for (int cPos = 0; cPos < arrChildren.size(); cPos++)
                    setCheckedAt(gPos, cPos, checked);
            }
        } catch (Exception e) {
            //ignore
        }
        return true;
    }

    public boolean uncheckAll() {
        return setAllChecked(false);
    }

    /**
     * Flips each group key and child key on its own, so a group's mark and its children's marks
     * change independently.
     */
    public boolean invertChecks() {
        try {
            if (groups==null)
                return false;
            if (children==null)
                return false;
            List<String> arrChildren;
            for (int gPos = 0; gPos < groups.size(); gPos++) {
                setCheckedAt(gPos, -1, !isChecked(gPos, -1));
                arrChildren = getChildren(gPos);
                if (arrChildren == null || arrChildren.size() <= 0)
                    continue;
                for (int cPos = 0; cPos < arrChildren.size(); cPos++)
                    setCheckedAt(gPos, cPos, !isChecked(gPos, cPos));
            }
        } catch (Exception e) {
            //ignore
        }
        return true;
    }

    /**
     * Adds each group's child count as the adapter reports it, so under a filter it counts only
     * visible groups and children. The `listView.getCount()` fallback applies only without an
     * adapter, and then no children are added.
     */
    public int flatCount() {
        try {
            if (listView==null)
                return 0;
            int groupCount = adapter!=null ? adapter.getGroupCount() : listView.getCount();
            int count = groupCount;
            if (adapter!=null) {
                for (int pos=0;pos<groupCount;pos++)
                    count += adapter.getChildrenCount(pos);
            }
            return count;
        } catch (Exception e) {
            //ignore
        }
        return 0;
    }

    /**
     * Expansion changes the view, so the work is posted to the UI thread; a context that is not an
     * Activity makes the cast throw and nothing happens.
     */
    public void expandAll(final boolean expand) {
        try {
            if (listView==null)
                return;
            Activity context = (Activity) listView.getContext();
            context.runOnUiThread(() -> setAllExpanded( expand ) );
        } catch (Exception e) {
            //ignore
        }
    }

    public int getAddedCount() {
        try {
            return addedCount;
        } catch (Exception e) {
            //ignore
        }
        return 0;
    }

    /**
     * Turning filtering off also wipes the adapter's visibility flags.
     */
    public void setFilterMode(boolean enabled) {
        if (adapter != null)
            try {
                adapter.setFiltering(enabled);
            } catch (Exception e) {
                // ignore
            }
    }

    public void applyFilter(String query) {
        applyQuery(query, true);
    }

    /**
     * Trims the text, turns filtering on and stores the query, but computes no visibility flags.
     * Until `applyQuery` runs, every key reads as visible, because `clearQuery` just cleared the
     * flag store. An all-blank query leaves filtering off and `query` empty.
     */
    public void setQuery(String query) {
        clearQuery(false);
        query = query.trim();
        if (!query.isEmpty()) {
            setFilterMode(true);
            this.query = query;
        }
    }

    /**
     * Flags from an earlier query are dropped first through `clearQuery(false)`. The untrimmed,
     * original-case text is stored, and an empty query returns with filtering off, so the full
     * list shows. Filtering must be on before any `updateCheck`, because `setChildChecked` stores
     * true whenever filtering is off. The finally block invalidates the adapter even after an
     * early return.
     */
    public void applyQuery(String query, boolean refresh) {
        try {
            clearQuery(false);
            this.query = query;
            if (groups == null) {
                return;
            } else if (children == null) {
                return;
            } else if (query.isEmpty())
                return;

            try {
                if (adapter != null)
                    adapter.setFiltering(true);
            } catch (Exception e) {
                // ignore
            }

            boolean checked = false;
            boolean groupChecked;
            List<String> arrChildren;
            LibraryEntry resolvedName;
            String path;
            // Both sides are lowercased, so matching ignores case; for example, "Ch" matches a
            // plain path "Book/Chapter".
            query = query.toLowerCase();

            for (int gPos = 0; gPos < groups.size(); gPos++) {
                resolvedName = LibraryEntry.parse(groups.get(gPos));
                if (resolvedName == null) {
                    updateCheck(gPos, -1, false);
                    continue;
                }
                path = resolvedName.getPlainPath().toLowerCase();
                groupChecked = path.contains(query);

                // A group's flag uses child position -1, the same key that `getGroupCount` and
                // `rawGroup` read.
                updateCheck(gPos, -1, groupChecked);

                arrChildren = getChildren(gPos);

                if (arrChildren == null || arrChildren.size() <= 0)
                    continue;
                for (int cPos = 0; cPos < arrChildren.size(); cPos++) {

                    // Children of a hidden group are hidden too
                    if (!groupChecked) {
                        updateCheck(gPos, cPos, false);
                        continue;
                    }

                    // A shown group's children are tested on their own, so a matching group may
                    // show none of its children.
                    resolvedName = LibraryEntry.parse(arrChildren.get(cPos));
                    if (resolvedName == null) {
                        updateCheck(gPos, cPos, false);
                        continue;
                    }
                    path = resolvedName.getPlainPath().toLowerCase();
                    checked = path.contains(query);
                    updateCheck(gPos, cPos, checked);
                }
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (refresh)
                invalidateAdapter();
        }
    }

    public void setLayoutRes(int groupLayout, int childLayout) {
        setGroupLayout(groupLayout);
        setChildLayout(childLayout);
    }

    /**
     * Dropping the query also clears every visibility flag, so the full list shows after the next
     * refresh.
     */
    public void clearQuery(boolean refresh) {
        query = "";
        if (adapter != null)
            try {
                adapter.setFiltering(false);
            } catch (Exception e) {
                // ignore
            }

        if (refresh)
            invalidateAdapter();
    }

    public void setAutoExpand(boolean autoExpand) {
        this.autoExpand = autoExpand;
    }

    /**
     * Walks groups and children in the same raw, unfiltered order that `itemAt` uses, starting at
     * 0. Each entry takes a slot even when it does not parse, and the first case-insensitive match
     * between the normalized input and an entry's `getPathText()` wins. With A holding two
     * children followed by B, B is found at 3. It reads `children` directly, so unlike
     * `getChildren` it works without a view.
     */
    public int indexOfItem(String match) {
        try {
            if (groups==null)
                return -1;
            else if (children==null)
                return -1;

            String value;
            LibraryEntry resolvedName;

            int pos = 0;
            match = FileUtils.normalizePath(match);

            for (int gPos=0;gPos<groups.size();gPos++){
                resolvedName = LibraryEntry.parse(groups.get(gPos));
                if (resolvedName!=null) {
                    value = resolvedName.getPathText();
                    if (match.equalsIgnoreCase(value))
                        return pos;
                }

                pos++;

                List<String> data = children.get(groups.get(gPos));
                if (data==null || data.size() <= 0)
                    continue;
                for (int cPos=0;cPos<data.size();cPos++) {
                    resolvedName = LibraryEntry.parse(data.get(cPos));
                    if (resolvedName != null) {
                        value = resolvedName.getPathText();
                        if (match.equalsIgnoreCase(value))
                            return pos;
                    }
                    pos++;
                }

            }
        } catch (Exception e) {
            //ignore
        }
        return -1;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Group 3 with child 2 gives "3_#_2", and group 3 alone (-1) gives "3". Keys are positional,
     * so a mark belongs to an index, not to an entry's text.
     */
    public String toKey(int group, int position) {
        String key = group + "_#_" + position;
        if (position<0)
            key = String.valueOf(group);
        return key;
    }

    public void setChildLayout(int id) { this.childLayout = id; }

    /**
     * Each checked group is listed before its checked children, in raw order.
     */
    public List<String> getCheckedItems() {
        List<String> items = new ArrayList<String>();
        try {
            for (int gPos = 0; gPos < groups.size(); gPos++) {

                if (isChecked(gPos,-1))
                    items.add(groups.get(gPos));
                List<String> arrChildren = getChildren(gPos);
                if (arrChildren == null || arrChildren.size() <= 0)
                    continue;
                for (int cPos = 0; cPos < arrChildren.size(); cPos++) {
                    if (isChecked(gPos, cPos)) {
                        items.add(arrChildren.get(cPos));
                    }
                }
            }
        } catch (Exception e) {
            //ignore
        }
        return items;
    }

    public void setGroupLayout(int id) { this.groupLayout = id; }

    /**
     * An out-of-range position throws here and is not caught, so callers wrap it in their own try.
     * A group with no map entry gives an empty list, and null comes back only without a view or
     * adapter.
     */
    public List<String> getChildren(int position) {
        if (listView==null)
            return null;
        if (this.adapter==null)
            return null;
        String groupName = groups.get( position );
        return childrenOf(groupName);
    }

    /**
     * Clamps against `addedCount`, not the number of rows. With `addedCount` 3, a request for 7
     * selects 2. With `addedCount` 0, the clamp makes -1 and the next branch turns it into 0.
     * Negative requests are ignored.
     */
    public void selectPosition(int position) {
        try {
            if (listView==null)
                return;
            if (position<0)
                return;
            if (position>=getAddedCount())
                position = getAddedCount()-1;
            if (getAddedCount()<=0) {
                position=-1;
                if (getAddedCount()==0)
                    position = 0;
            }
            lastPosition = position;
            listView.setSelection(position);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * The new list made for a missing group is not stored; the caller must put it into the map, as
     * `addChild` does.
     */
    public List<String> childrenOf(String group) {
        if (listView==null)
            return null;
        if (this.adapter==null)
            return null;
        List<String> data = children.get(group);
        if (data==null)
            data = new ArrayList<String>();
        return data;
    }

    /**
     * Writes filter visibility into the adapter's store, not a check mark into `prefs`.
     */
    public void updateCheck(int group, int position, boolean enabled) {
        try {
            if (adapter != null)
                adapter.setChildChecked(group, position, enabled);
        } catch (Exception e) {
            //ignore
        }
    }

    public int getChildCount(int position) {
        if (listView==null)
            return 0;
        if (adapter == null)
            return 0;
        return adapter.getChildrenCount(position);
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    /**
     * Rebuilds the flattened list on every call: each group followed by its children, unfiltered.
     * An out-of-range or negative position gives "".
     */
    public String itemAt(int position) {
        try {
            if (position<0)
                return "";
            if (groups==null)
                return "";
            else if (children==null)
                return "";
            List<String> data;
            List<String> all = new ArrayList<String>() ;
            for(int gPos=0;gPos<groups.size();gPos++) {
                all.add( groups.get(gPos) );

                data = getChildren(gPos);
                if (data!=null && data.size()>0)
                    all.addAll(data);
            }
            if (position>=all.size())
                return "";
            return all.get(position);
        } catch (Exception e) {
            //ignore
        }
        return "";
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Maps positions the view reports, which skip hidden rows while filtering, back to entry
     * strings. With A hidden and B and C shown, `keyAt(1,-1)` is C. If the group matches but no
     * shown child has that index, later groups cannot match, because the shown count already
     * passed the group, so the result is "". Without a filter the positions are simply raw
     * indices.
     */
    public String keyAt(int groupPosition, int childPosition) {
        try {
            if (groupPosition<0)
                return "";
            if (groups==null)
                return "";
            else if (children==null)
                return "";
            int key = -1;
            int childKey = -1;
            for (int gPos=0;gPos<groups.size();gPos++){
                if (!isItemVisible(gPos,-1))
                    continue;
                key++;
                if (key==groupPosition) {
                    if (childPosition<0)
                        return groups.get(gPos);
                    List<String> data = getChildren(gPos);
                    if (data == null)
                        continue;
                    for(int cPos=0;cPos<data.size();cPos++) {
                        if (!isItemVisible(gPos,cPos))
                            continue;
                        childKey++;
                        if (childKey==childPosition) {
                            return data.get(cPos);
                        }
                    }


                }
            }
        } catch (Exception e) {
            //ignore
        }
        return "";
    }

    public void checkAll() {
        allChecked = true;
        uncheckAll();
        refreshUi();
    }

    public String getQuery() { return query; }

    /**
     * Returns 0 without a view, whereas `firstVisible` returns -1.
     */
    public int firstVisibleIndex() {
        try {
            if (listView==null)
                return 0;
            return listView.getFirstVisiblePosition();
        } catch (Exception e) {
            // ignore
        }
        return 0;
    }

    /**
     * Treats the argument as a raw index into `groups`, with no filtering and no counting of
     * children.
     */
    public String groupAt(int flatPosition) {
        try {
            if (flatPosition < 0)
                return "";
            if (flatPosition >= groups.size() )
                return "";
            return groups.get( flatPosition );
        } catch (Exception e) {
            //ignore
        }
        return "";
    }


    public ExpandableListView getListView() { return listView; }

    //## EVENT HANDLERS ########################

    private boolean handleTouch(View view, MotionEvent event) {
        // While TaskQueues reports pending work, false lets the view handle the touch itself.
        // Otherwise the event goes to the view's own `onTouchEvent`; when that returns true,
        // Android does not deliver the event to it a second time.
        try {
            if (TaskQueues.hasPending()) {
                return false;
            }
            if (event != null) {
                event.getX();
            }
            return listView.onTouchEvent(event);
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    /**
     * Clears any long-press mark. Groups that have children return false so the
     * ExpandableListView's own expand and collapse runs. Only childless groups reach the listener,
     * and its result decides whether the click counts as handled.
     */
    private boolean handleGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        try {
            if (TaskQueues.hasPending())
                return false;
            if (suppressClick)
                suppressClick = false;
            suppressClick = false;
            if (self.hasChildren(groupPosition))
                return false;
            else if (listener != null)
                return listener.onGroupClick(self, v, self.keyAt(groupPosition, -1), groupPosition, id);
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    /**
     * Gives the listener the child's entry string resolved through `keyAt`, which respects the
     * current filter.
     */
    private boolean handleChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        try {
            if (TaskQueues.hasPending())
                return false;
            if (suppressClick)
                suppressClick = false;
            suppressClick = false;
            if (listener != null)
                return listener.onChildClick(self, v, self.keyAt(groupPosition, childPosition), groupPosition, childPosition, id);
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    /**
     * Marks that a long press happened, then converts the flat row position into group and child
     * indices. A group row gets child -1, so `keyAt` returns the group's string.
     */
    private boolean handleItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        try {
            if (TaskQueues.hasPending())
                return false;
            suppressClick = true;
            if (listener != null) {
                long packed = listView.getExpandableListPosition(position);
                int groupPos = ExpandableListView.getPackedPositionGroup(packed);
                int childPos = ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD ? ExpandableListView.getPackedPositionChild(packed) : -1;
                return listener.onItemLongClick(self, v, self.keyAt(groupPos, childPos), position, id);
            }
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    /**
     * The long press here is on the whole view rather than a row, so the listener gets an empty
     * item.
     */
    private boolean handleLongClick(View v) {
        try {
            if (TaskQueues.hasPending())
                return false;
            suppressClick = true;
            if (listener != null)
                return listener.onLongClick(self, v, "");
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    /**
     * Runs on the UI thread through `refreshUi`'s `runOnUiThread`.
     */
    private void refreshAdapter() {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Loops over the raw group count and calls the view directly, so it must run on the UI thread,
     * as `expandAll` arranges.
     */
    private void setAllExpanded(boolean enable) {
        for (int i = 0; i < groups.size(); i++) {
            if (enable)
                listView.expandGroup( i );
            else
                listView.collapseGroup( i );
        }
    }

        /**
         * Serves the outer class's live lists to the view. While filtering, every group position
         * it receives is a shown position and is mapped back with `rawGroup`. Its visibility flags
         * are separate from the outer check marks.
         */
        private class ExpandableAdapter extends BaseExpandableListAdapter {

        private final Context context;
        /**
         * Visibility flags keyed "#group_child", with child -1 for the group itself; for example,
         * "#2_-1" is group 2.
         */
        private final KeyValueStore checkStore = new KeyValueStore();

        private List<String> groupList = null;
        private HashMap<String, List<String>> childMap = null;

        private boolean filtering = false;


        //## CONSTUCTORS ######################

        public ExpandableAdapter(Context context, List<String> groupList, HashMap<String, List<String>> childMap) {
            this.context = context;
            this.groupList = groupList;
            this.childMap = childMap;
        }

        //## OVERRIDES ########################

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Multiplies in int before widening to long; group 3, child 7 gives 30007. Ids stay
            // distinct only while a child index is below 10000.
            return groupPosition*10000 + childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are built from positions, which shift whenever the filter changes.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }


        //## EVENT HANDLERS ########################

        public void notifyListener(String key) {
            // `groupList` and `childMap` are the outer objects themselves, so an `onFilter` that
            // changes them changes the list's data directly.
            try {
                if (listener != null)
                    listener.onFilter(self, key, isGrouped(), groupList, childMap );
                else if (groupList!=null && childMap!=null)
                    self.addChild(key, key);
            } catch (Exception e) {
                //ignore
            }
        }

        //## HELPERS ##############################

        public boolean isFiltering() { return filtering; }

        /**
         * Off filter, everything is visible. Under a filter, an empty or missing stored string
         * reads as "1", and only a stored string equal to "0" hides the item.
         */
        public boolean isChildVisible(int group, int position) {
            boolean visible = true;
            try {
                if (!isFiltering())
                    return visible;
                String key = "#" + group + "_" + position;
                String checked = checkStore.getString(key);
                if (checked==null || checked.isEmpty())
                    checked = "1";
                visible = !checked.equals("0");
            } catch (Exception e) {
                // ignore
            }
            return visible;
        }

        /**
         * Turning filtering off clears every flag, so the next query starts from an empty store.
         */
        public void setFiltering(boolean filtering) {
            this.filtering = filtering;
            if (!filtering) {
                try {
                    checkStore.clear();
                } catch (Exception e) {
                    // ignore
                }

            }
        }

        /**
         * Off filter, the flag is always stored as true, which is why `applyQuery` enables
         * filtering before writing flags.
         */
        public void setChildChecked(int group, int position, boolean checked) {
            try {
                if (!isFiltering())
                    checked = true;
                String key = "#" + group + "_" + position;
                checkStore.putBoolean(key, checked);
            } catch (Exception e) {
                //ignore
            }
        }

        /**
         * The index in groupList of the group shown at this position; under a filter the hidden
         * groups are skipped, as keyAt does.
         */
        private int rawGroup(int groupPosition) {
            // Counts shown groups until it reaches the requested one. With group 0 hidden and
            // groups 1 and 2 shown, position 1 skips g=0, counts g=1 as 0 and returns g=2. No
            // match gives -1, and callers that then call `groupList.get(-1)` land in their own
            // catch.
            if (!isFiltering())
                return groupPosition;
            for (int g = 0, shown = -1; g < groupList.size(); g++)
                if (isChildVisible(g, -1) && ++shown == groupPosition)
                    return g;
            return -1;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            try {
                if (groupList==null || childMap==null)
                    return null;
                // Group positions are mapped with `rawGroup`, but the child index is used as a raw
                // index into the child list.
                List<String> data = childMap.get( groupList.get(rawGroup(groupPosition)) );
                if (data==null)
                    return null;
                return data.get(childPosition);
            } catch (Exception e) {
                //ignore
            }
            return null;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The bound item comes from `keyAt`, so it respects the filter. A recycled view is
            // reused, and otherwise the child layout is inflated; with no child layout set, null
            // is returned. The listener fills in the view.
            try {
                String item = keyAt(groupPosition, childPosition);
                List<String> data = childMap.get( groupList.get(groupPosition) );
                if (convertView==null) {
                    if (childLayout<=0)
                        return null;
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(childLayout, null);
                }
                if (listener!=null)
                    listener.onBindChild(self, item, groupPosition, childPosition, isLastChild, convertView, parent);
            } catch (Exception e) {
                //ignore
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            try {
                if (groupList==null || childMap==null)
                    return 0;
                // Under a filter, only the group's children whose flags are visible are counted.
                int group = rawGroup(groupPosition);
                List<String> data = childMap.get( groupList.get(group) );
                if (data==null)
                    return 0;
                if (!isFiltering())
                    return data.size();
                // Must apply filtering
                int count = 0;
                for (int i=0;i<data.size();i++) {
                    if (isChildVisible(group,i))
                        count++;
                }
                return count;
            } catch (Exception e) {
                //ignore
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            try {
                if (groupList==null)
                    return null;
                return groupList.get(rawGroup(groupPosition));
            } catch (Exception e) {
                //ignore
            }
            return null;
        }

        @Override
        public int getGroupCount() {
            // Under a filter, counts only groups whose -1 flag is visible; this count bounds the
            // positions passed to `rawGroup`.
            try {
                if (groupList==null)
                    return 0;
                if (!isFiltering())
                    return groupList.size();
                // Must apply filtering
                int count = 0;
                for (int i=0;i<groupList.size();i++) {
                    if (isChildVisible( i,-1 ))
                        count++;
                }
                return count;
            } catch (Exception e) {
                //ignore
            }
            return 0;
        }


        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent)
        {
            // Mirrors `getChildView`: the group is resolved through `keyAt`, a recycled view is
            // reused, and otherwise the group layout is inflated; with no group layout set, null
            // is returned.
            try {
                if (groupList==null || childMap==null)
                    return null;
                String item = keyAt(groupPosition, -1);
                if (convertView==null) {
                    if (groupLayout<=0)
                        return null;
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(groupLayout, null);
                }
                if (listener!=null)
                    listener.onBindGroup(self, item, groupPosition, isExpanded, convertView, parent);
            } catch (Exception e) {
                //ignore
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
        }

    };


    //##############
    //# INTERFACES #
    //##############

    public interface Listener {
        /**
         * Called from `notifyListener` with the live group list and child map, not copies.
         */
        abstract public void onFilter(ExpandableSearchList list, String query, boolean grouped, List<String> listData, HashMap<String, List<String>> childListData);
        abstract public void onBindGroup(ExpandableSearchList list, String group, int groupPosition, boolean isExpanded, View view, ViewGroup parent);
        abstract public void onBindChild(ExpandableSearchList list, String child, int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent);
        /**
         * For a childless group, this return value becomes the click listener's result.
         */
        abstract public boolean onGroupClick(ExpandableSearchList list, View v, String group, int groupPosition, long id);
        abstract public boolean onChildClick(ExpandableSearchList list, View v, String item, int groupPosition, int childPosition, long id);
        abstract public boolean onChildLongClick(ExpandableSearchList list, View v, String item, int groupPosition, int childPosition, long id);
        /**
         * `position` is the flat row position, while `item` is already resolved through `keyAt`.
         */
        abstract public boolean onItemLongClick(ExpandableSearchList list, View v, String item, int position, long id);
        abstract public boolean onLongClick(ExpandableSearchList list, View v, String item);
        // The row's menu button opens the same item menu as a long press on the child.
        default boolean onItemMenuClick(ExpandableSearchList list, View v, String item, int groupPosition, int childPosition, long id) { return onChildLongClick(list, v, item, groupPosition, childPosition, id); }
    }

}
