/*
 * Runs a recursive file search from the find page's toolbar and fills the page's list with results
 * as they arrive. A tap on either find button, or Enter in the text box, goes to toggleSearch,
 * which either cancels the running search or resets state and starts a new one. The search
 * callbacks only stage paths in pendingItems and post messages to handler2. handleMessage, on the
 * main looper, moves staged paths into the list, drops duplicates, applies the result limit and
 * restores the idle state when the matching search finishes.
 */
package com.alvario.easyview.filebrowser;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import app.book.nav.FileSearch;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.KeyValueStore;
import app.book.nav.SearchScope;
import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.easyview.o.R;
import com.alvario.easyview.support.ViewerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FindPage extends FilePageController {

    /**
     * Paths accepted from every batch of the current search, in arrival order; refreshFilter hands
     * them back to the list after a base refresh.
     */
    private final List<String> foundItems = new ArrayList<>();
    /**
     * Paths handed over by the search callback but not yet taken by the handler; every access
     * locks on this list itself.
     */
    private final List<String> pendingItems = new ArrayList<>();
    /**
     * Marks each path already added with value 1, so a path reported twice in one search goes into
     * the list once; cleared when a new search starts.
     */
    private final KeyValueStore history = new KeyValueStore();
    private final FileSearch searcher = new FileSearch();

    /**
     * Search mode chosen from the type menu: 0 maps to SearchScope.FILENAME, 1 to CONTENTS and 2
     * to ALL, so the start value searches both.
     */
    public int findType = 2;
    /**
     * True while no search runs; toggleSearch sets it false when a search starts, and a stop or
     * the matching finish message sets it true again.
     */
    private boolean searching = true;
    /**
     * Text of the last started search, shown as the page's path title.
     */
    private String query = "";
    /**
     * Counts searches started, so a finish message from an earlier search is told apart.
     */
    private int searchGen = 0;

    /**
     * Message codes for handler2: a path-line update, a staged batch ready, and a finished search
     * carrying its generation in arg1.
     */
    private static final int HND_SEARCH_FOUND = 80000;
    private static final int HND_SEARCH_RESULTS = 80001;
    private static final int HND_SEARCH_DONE = 80002;

    /**
     * Main-thread handler the search callbacks post to; if creating it fails it stays null, and
     * the callbacks then post nothing.
     */
    private Handler handler2 = null;

    public FindPage() {
        // Page type 4 is the value getFindButton tests to keep the find button on the top bar.
        setPageType(4);
    }

    @Override
    public void init(View pageView,
                     int pageIndex,
                     PagerAdapter adapter,
                     Handler handler) {
        super.init(pageView, pageIndex, adapter, handler);
        try {
            // updateTypeLabels catches its own errors, so handler creation and button binding
            // still run after a label failure.
            updateTypeLabels();
            initHandler();
        } catch (Exception ignored) {
        }
    }

    @Override
    public String getPathTitle() {
        return query;
    }

    @Override
    public void onViewChanged() {
    	try {
            View pathView = getPathLayout();
            if (pathView==null) return;
            Button btnExpand = pathView.findViewById(R.id.btnFind_Expand);
            if (btnExpand==null) return;
            List<String> arrExpandName = Arrays.asList(pathView.getResources().getStringArray(R.array.arrFindTreeExpand));
            // Label index 1 is used only when the array has at least two entries and the list is
            // collapsed; otherwise index 0, so a one-entry array never goes out of range.
            btnExpand.setText(arrExpandName.get((arrExpandName.size() >= 2 && !expanded) ? 1 : 0));
    	} catch (Exception e) {
    	}
    }

    @Override
    public boolean refreshFilter() {
        try {
            super.refreshFilter();
            // The expand state is reapplied only when transferring the current search's results
            // succeeds; any exception makes the method report false.
            if (canTransferPaths(FileUtils.toArray(foundItems))) {
                getListAdapter().expandAll(expanded);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void initHandler() {
        try {
            // Bound to the main looper so messages posted from the search callbacks run
            // handleMessage on the UI thread.
            handler2 = new Handler(Looper.getMainLooper(), this::handleMessage);
        } catch (Exception ignored) {
        }
        // Separate try block, so the buttons are still bound when the handler could not be made.
        try {
            bindTypeButtons();
            bindSearchButtons();
        } catch (Exception ignored) {
        }
    }

    private void bindSearchButtons() {
        try {
            View pathView = getTopPathLayout();
            View bottomPathView = getBottomPathLayout();

            Button btnSearch = pathView.findViewById(R.id.btnFile_Find);
            Button btnSearchBottom = bottomPathView.findViewById(R.id.btnFile_Find);

            // The text box is read from the top bar only; both find buttons search its text.
            EditText textEdit = pathView.findViewById(R.id.edFile_FindText);

            // One listener serves both buttons and the Enter key, so every trigger flips the same
            // search state.
            View.OnClickListener searchClick = v ->
                    toggleSearch(textEdit, btnSearch, btnSearchBottom, v);

            View.OnKeyListener searchKeyTouch = (v, keyCode, event) ->
                    onSearchKey(searchClick, v, keyCode, event);

            if (btnSearch != null) btnSearch.setOnClickListener(searchClick);
            if (btnSearchBottom != null) btnSearchBottom.setOnClickListener(searchClick);

            if (textEdit != null) textEdit.setOnKeyListener(searchKeyTouch);

        } catch (Exception ignored) {
        }
    }

    private void bindTypeButtons() {
        try {
            View pathView = getTopPathLayout();
            View pathBottomView = getBottomPathLayout();

            Button btnType = pathView.findViewById(R.id.btnFile_FindType);
            Button btnTypeBottom = pathBottomView.findViewById(R.id.btnFile_FindType);

            View.OnClickListener typeClick = this::showTypeMenu;

            // Top is bound before bottom; if either bar lacks the button, the exception stops
            // binding at that point.
            btnType.setOnClickListener(typeClick);
            btnTypeBottom.setOnClickListener(typeClick);

        } catch (Exception ignored) {
        }
    }

    private boolean handleMessage(Message msg) {
        switch (msg.what) {

            case HND_SEARCH_FOUND:
                // The path shown comes from FileSearch's static current path, not from the
                // message.
                setCurrentPath(FileSearch.getCurrentPath());
                return true;

            case HND_SEARCH_RESULTS:
                try {
                    List<String> paths;
                    // Copy and clear under the lock so the search callback can keep adding while
                    // the list work below runs without holding it.
                    synchronized (pendingItems) {
                        paths = new ArrayList<>(pendingItems);
                        pendingItems.clear();
                    }

                    for (int i = 0; i < paths.size(); i++) {
                        String p = paths.get(i).trim();

                        // Trimmed paths are checked against history, so two copies of one path, in
                        // one batch or across batches, add one row.
                        if (history.getInt(p) != 1) {
                            history.putInt(p, 1);
                            foundItems.add(p);
                            FileRowRenderer.openSingle(
                                    getRootView().getContext(),
                                    getListAdapter(),
                                    p,
                                    false
                            );
                        }
                    }

                    if (paths.size() > 0) {
                        try {
                            // Thumbnails stay off while results stream in; HND_SEARCH_DONE turns
                            // them back on.
                            FileRowRenderer.setUseThumbs(false);
                            getListAdapter().expandAll(expanded);
                            getListAdapter().refreshUi();
                        } catch (Exception ignored) {
                        }
                    }

                    FileSearch search = getSearcher();

                    // stop once the configured result limit is reached
                    if (search == null
                            || search.getSearchFlags() > 0
                            && getListAdapter().flatCount() >= search.getSearchFlags()) {
                        // With the limit of 1000 set in toggleSearch, the batch that brings the
                        // list's flat count to 1000 or more cancels the search; a flag of 0 skips
                        // the count check.
                        FileSearch.cancelSearch();
                    }

                } catch (Exception ignored) {
                }
                return true;

            case HND_SEARCH_DONE:
                // A finish from an earlier generation is ignored. Example: search 1 (gen 1) is
                // stopped and search 2 starts (gen 2); search 1's late finish carries arg1 1, so
                // it cannot reset search 2.
                if (msg.arg1 != searchGen) return true;
                synchronized (pendingItems) {
                    // Batches still staged when the finish arrives are dropped, not added.
                    pendingItems.clear();
                }
                searching = true;
                FileRowRenderer.setUseThumbs(true);
                getListAdapter().invalidateAdapter();

                // Only the visible bar's button is relabeled here (see getFindButton).
                Button b = getFindButton();
                if (b != null) b.setText(R.string.find);

                setCurrentPath("");
                return true;
        }

        // Unknown codes return false so the Handler's own handleMessage receives them.
        return false;
    }

    private void toggleSearch(EditText textEdit,
                              Button btnSearch,
                              Button btnSearchBottom,
                              View view) {
        try {
            View pageView = getRootView();
            if (pageView == null) return;
            if (textEdit == null) return;

            String newText = textEdit.getText().toString().trim();
            // Blank text returns before the state flips, so the button does nothing then, even
            // while a search runs.
            if (newText.isEmpty()) return;

            searching = !searching;

            if (!searching) {
                btnSearch.setText(R.string.stop);
                btnSearchBottom.setText(R.string.stop);
            } else {
                btnSearch.setText(R.string.find);
                btnSearchBottom.setText(R.string.find);
            }

            // In the stop case the running search is cancelled and nothing is reset, so the
            // results already shown remain.
            if (searching) {
                FileSearch.cancelSearch();
                return;
            }

            // Clears the cancel left by an earlier stop or result limit before the new search
            // starts.
            FileSearch.clearCancelled();
            FileUtils.prepareFind(pageView.getContext());
            // Duplicate marks and searcher state from the previous search are wiped before any new
            // result can arrive.
            history.clear();
            searcher.reset();

            resetList();
            getListAdapter().expandAll(expanded);
            onViewChanged();

            query = newText;
            // Kept in the final gen so this search's finish message can be matched in
            // HND_SEARCH_DONE.
            final int gen = ++searchGen;

            // findType 2 maps to ALL, 1 to CONTENTS, and 0 or any other value stays FILENAME.
            SearchScope scope = SearchScope.FILENAME;
            switch (findType) {
                case 2:
                    scope = SearchScope.ALL;
                    break;
                case 1:
                    scope = SearchScope.CONTENTS;
                    break;
            }

            foundItems.clear();
            // Result limit read back in HND_SEARCH_RESULTS, which cancels once the list holds 1000
            // or more rows.
            searcher.setSearchFlags(1000);
            FileSearch.setScope(scope);
            searcher.setShowHidden(ViewerHelper.isSortDone());
            searcher.setRecursive(true);

            // Searches recursively from "#ALL" over all known extensions, with the text-and-HTML
            // extension list as the second set; results come back through the listener below.
            searcher.startSearch(
                    pageView.getContext(),
                    "#ALL",
                    FileTypes.getAllExtensions(),
                    FileTypes.getTextAndHtmlExtensions(),
                    newText,
                    new FileSearch.SearchListener() {

                        @Override
                        public void onResultsBatch(FileSearch searcher, List<String> chunk) {
                            // Only the batch is staged here, added to any batch the handler has not
                            // taken yet. List and view work happens in the handler.
                            try {
                                synchronized (pendingItems) {
                                    pendingItems.addAll(chunk);
                                }
                                if (handler2 != null)
                                    handler2.sendEmptyMessage(HND_SEARCH_RESULTS);
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onFileFound(FileSearch searcher, String path) {
                            // Runs on the search thread, so the path line is updated through handler2.
                            if (handler2 != null)
                                handler2.sendEmptyMessage(HND_SEARCH_FOUND);
                        }

                        @Override
                        public void onSearchFinished(FileSearch searcher) {
                            try {
                                if (handler2 != null)
                                    handler2.sendMessage(handler2.obtainMessage(HND_SEARCH_DONE, gen, 0));
                            } catch (Exception ignored) {
                            }
                        }
                    }
            );

        } catch (Exception ignored) {
        }
    }

    private boolean onSearchKey(View.OnClickListener searchClick,
                                View view,
                                int keyCode,
                                KeyEvent event) {

        // Only the Enter release starts or stops a search and is consumed; the Enter press returns
        // false, so one key stroke toggles once.
        if (keyCode == KeyEvent.KEYCODE_ENTER &&
                event.getAction() == KeyEvent.ACTION_UP) {
            try {
                ViewerHelper.applyButtonStyles(getTopPathLayout(), getBottomPathLayout());
                if (searchClick != null) searchClick.onClick(view);
            } catch (Exception ignored) {
            }
            return true;
        }
        return false;
    }

    private void showTypeMenu(View view) {
        try {
            List<String> arrFindType = Arrays.asList(view.getResources().getStringArray(R.array.arrFindType));
            // With fewer than two types there is nothing to choose, so no menu opens.
            if (arrFindType.size() <= 1) return;

            PopupMenu pop = new PopupMenu(view.getContext(), view);
            Menu menu = pop.getMenu();

            for (int i = 0; i < arrFindType.size(); i++) {
                // Item id is the array index, which onTypeSelected stores as findType, so the
                // array order must match the codes 0, 1 and 2 used by the scope mapping.
                menu.add(1, i, 0, arrFindType.get(i));
            }

            pop.setOnMenuItemClickListener(this::onTypeSelected);
            pop.setOnDismissListener(popup -> {
            });
            pop.show();

        } catch (Exception ignored) {
        }
    }

    private boolean onTypeSelected(MenuItem item) {
        int id = item.getItemId();
        findType = id;

        // Ids above 2 still set findType but leave the shared scope unchanged; toggleSearch later
        // maps them to FILENAME.
        switch (id) {
            case 0:
                FileSearch.setScope(SearchScope.FILENAME);
                break;
            case 1:
                FileSearch.setScope(SearchScope.CONTENTS);
                break;
            case 2:
                FileSearch.setScope(SearchScope.ALL);
                break;
        }

        updateTypeLabels();
        return true;
    }

    public FileSearch getSearcher() {
        return searcher;
    }

    public Button getFindButton() {
        try {
            View topLayout = getTopPathLayout();
            View bottomLayout = getBottomPathLayout();

            // The find page (4) always shows the top bar, whatever the setting.
            if (ViewerHelper.isMenuFileTop() || getPageType() == 4)
                return topLayout.findViewById(R.id.btnFile_Find);

            return bottomLayout.findViewById(R.id.btnFile_Find);

        } catch (Exception e) {
            // Null when a bar is missing; handleMessage checks for null before relabeling.
            return null;
        }
    }

    public void updateTypeLabels() {
        try {
            View pageView = getRootView();
            if (pageView == null) return;

            View topLayout = getTopPathLayout();
            View bottomLayout = getBottomPathLayout();

            // Both bars must exist, or neither type label is updated.
            if (topLayout == null || bottomLayout == null) return;

            List<String> find = Arrays.asList(pageView.getResources().getStringArray(R.array.arrFindType));

            Button topBtn = topLayout.findViewById(R.id.btnFile_FindType);
            if (topBtn != null)
                topBtn.setText(FileUtils.typeLabel(find, findType));

            Button bottomBtn = bottomLayout.findViewById(R.id.btnFile_FindType);
            if (bottomBtn != null)
                bottomBtn.setText(FileUtils.typeLabel(find, findType));

        } catch (Exception ignored) {
        }
    }
}
