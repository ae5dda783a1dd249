/*
 * Drives one tab of the file browser pager (page types 0 file, 1 history, 2 favorite, 3 bookmark,
 * 4 find), binding its toolbars, path bar and expandable list, and turning taps into calls on
 * ViewerHelper and its transfer state holder. init does nothing unless setPageType was already
 * called with the same type (0 is the default); it then stores the root view, host and handler,
 * wires listeners, and later getters look views up lazily and cache them. A tap either opens an
 * entry or lists a folder, while a long press builds a page-specific popup whose choice is applied
 * to the path kept in the shared ViewerHelper.openedFile. Check mode, marked by the delete toolbar
 * being shown, feeds copy, move and delete through selectedPaths and a confirmation dialog.
 * onRequestResult consumes results delivered by request code, such as a finished folder listing,
 * and applyTheme restyles only when the theme name changes.
 */
package com.alvario.easyview.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.actOption;
import com.alvario.easyview.dialog.FileSortDialog;
import com.alvario.easyview.dialog.FolderPickerDialog;
import com.alvario.easyview.dialog.RenameDialog;
import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.easyview.list.FileList2;
import com.alvario.easyview.list.PathBarLayoutManager;
import com.alvario.easyview.o.R;
import com.alvario.easyview.support.Colors;
import com.alvario.easyview.support.ContentType;
import com.alvario.easyview.support.FileOperation;
import com.alvario.easyview.support.PageSelector;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ThemeHelper;
import com.alvario.easyview.support.ViewerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.book.nav.ExpandableSearchList;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;

public class FilePageController {

    /**
     * Item ids for the long-press popup built in showItemMenu, dispatched by onContextItemClicked.
     * The values are not contiguous; an id outside these cases falls through that switch and is
     * still reported as handled.
     */
    private static final int MENU_CONTEXT_DEFAULT_ADD = 0;
    private static final int MENU_CONTEXT_FAVOR_ADD = 1;
    private static final int MENU_CONTEXT_FAVOR_DEL = 2;
    private static final int MENU_CONTEXT_FAVOR_CLEAR = 3;
    private static final int MENU_CONTEXT_HISTORY_DEL = 4;
    private static final int MENU_CONTEXT_HISTORY_CLEAR = 5;
    private static final int MENU_CONTEXT_FILE_DEL = 6;
    private static final int MENU_CONTEXT_FILE_COPY = 7;
    private static final int MENU_CONTEXT_FILE_MOVE = 8;
    private static final int MENU_CONTEXT_BOOKMARK_DEL = 9;
    private static final int MENU_CONTEXT_BOOKMARK_CLEAR = 10;
    private static final int MENU_CONTEXT_RENAME = 11;
    private static final int MENU_CONTEXT_FAVOR_ADD_FOLDER = 17;
    private static final int MENU_CONTEXT_FILE_SHORTCUT_ADD = 22;
    private static final int MENU_CONTEXT_FILE_CACHE_CLEAR = 24;

    /**
     * Item ids for the select popup from showSelectMenu, dispatched by onMenuSelect to check all,
     * check none or invert the checks.
     */
    private static final int MENU_SELECT_ALL = 30;
    private static final int MENU_SELECT_NONE = 31;
    private static final int MENU_SELECT_INVERT = 32;

    /**
     * applyTheme stores the theme name it last applied here and returns early while the current
     * theme still matches it, ignoring case; init resets it to an empty string.
     */
    public String currentPath = "";

    /**
     * Read when toolbar buttons are bound, before the item menu opens and before an entry is
     * opened: when false the sort, delete-mode and option buttons are hidden, the long-press menu
     * is refused, and taps on entries that take the open branch of handleItemClick are consumed
     * without opening.
     */
    public boolean canEdit = true;

    /**
     * Handed to every transfer holder call made here (list, open, rename, delete, copy, move);
     * handleItemClick also sends it message 2041 on non-file pages. Set by init.
     */
    protected Handler handler = null;

    /**
     * Tree expansion state flipped by onToggleExpand and passed to expandAll; it starts true, so
     * the first press collapses the groups.
     */
    protected boolean expanded = true;

    /**
     * Favorite scope chosen by the All, Folder and File buttons; each button calls refreshFilter
     * only when the scope actually changes.
     */
    protected FavoriteScope filter = FavoriteScope.favAll;

    protected boolean loading = false;

    /**
     * Tab views inside the top toolbar, indexed by page type 0 to 4. This array, toolbarBottomIds
     * and pathIds must keep the same length and page order, because updateTabVisibility walks all
     * three with one index and the cached getters index them by getPageType().
     */
    public final int[] toolbarTopIds = new int[]{R.id.layoutToolbar_File_Top
            , R.id.layoutToolbar_History_Top
            , R.id.layoutToolbar_Favor_Top
            , R.id.layoutToolbar_Bookmark_Top
            , R.id.layoutToolbar_Find_Top
    };

    /**
     * Bottom-toolbar tabs in the same page order; getBottomPathLayout picks the one for this page.
     */
    public final int[] toolbarBottomIds = new int[]{R.id.layoutToolbar_File_Bottom
            , R.id.layoutToolbar_History_Bottom
            , R.id.layoutToolbar_Favor_Bottom
            , R.id.layoutToolbar_Bookmark_Bottom
            , R.id.layoutToolbar_Find_Bottom
    };

    /**
     * Path-bar sections inside layoutFilePath in the same page order; getPathLayout caches the one
     * for this page.
     */
    public final int[] pathIds = new int[]{R.id.layoutPath_File
            , R.id.layoutPath_History
            , R.id.layoutPath_Favor
            , R.id.layoutPath_Bookmark
            , R.id.layoutPath_Find
    };

    /**
     * Paths a copy or move acts on. It is cleared and then filled either from the checked list
     * items or from the single openedFile of a context-menu choice, and read by startTransfer and
     * its folder picker callback.
     */
    private final List<String> selectedPaths = new ArrayList<>();
    /**
     * Tab this controller drives: 0 file, 1 history, 2 favorite, 3 bookmark, 4 find. Most
     * branching in the class keys on this value.
     */
    private int pageType = 0;
    /**
     * Pager adapter owning every page controller; updateToolbarVisibility, updateTabState and the
     * sort dialog's reset reach sibling pages through it, and openOptions takes its activity.
     */
    private PagerAdapter host = null;
    /**
     * Breadcrumb adapter over the lvCurPath RecyclerView, created in init and given segments by
     * setCurrentPath on the file page.
     */
    private FileList2 pathAdapter = null;
    private TextView curPathText = null;
    /**
     * Expandable list backing this page, created by setupListView; it stays null until init runs,
     * which isReady checks.
     */
    private ExpandableSearchList listAdapter = null;
    private View rootView = null;
    /**
     * Set through updateTabState when an action such as adding a favorite or clearing history
     * changes a page's list, and read back by isShowingAll.
     */
    private boolean showingAll = false;
    /**
     * These views are looked up from rootView by their getters on first use and cached, so they
     * reflect the page type in force at that first lookup.
     */
    private View topToolbar = null;
    private View bottomToolbar = null;
    private View topPathLayout = null;
    private View bottomPathLayout = null;
    private View pathLayout = null;
    private View filePathLayout = null;
    private View delMenuView = null;

    private void showSelectMenu(View view) {
        try {
            // The popup is anchored on the tapped check-all button; labels come from entries 0, 1
            // and 2 of arrSelect, matching the all, none and invert ids.
            PopupMenu menu = new PopupMenu(getRootView().getContext(), view);
            Menu menuItems = menu.getMenu();
            menuItems.add(1, MENU_SELECT_ALL, 0, FileUtils.getStringArrayItem(getRootView().getContext(), R.array.arrSelect, 0));
            menuItems.add(1, MENU_SELECT_NONE, 0, FileUtils.getStringArrayItem(getRootView().getContext(), R.array.arrSelect, 1));
            menuItems.add(1, MENU_SELECT_INVERT, 0, FileUtils.getStringArrayItem(getRootView().getContext(), R.array.arrSelect, 2));
            // Any failure, such as a missing root view, is swallowed and no popup appears.
            menu.setOnMenuItemClickListener(item -> onMenuSelect(item));
            menu.setOnDismissListener(menu2 -> {
            });
            menu.show();
        } catch (Exception e) {
        }
    }

    private void onCheckAll(View view) {
        try {
            // Checking alone does not redraw the rows, so refreshUi follows each change of checks
            // here and in the two handlers below.
            getListAdapter().setAllChecked(true);
            getListAdapter().refreshUi();
        } catch (Exception e) {
        }
    }

    private void onCheckNone(View view) {
        try {
            getListAdapter().setAllChecked(false);
            getListAdapter().refreshUi();
        } catch (Exception e) {
        }
    }

    private void onInvertChecks(View view) {
        try {
            getListAdapter().invertChecks();
            getListAdapter().refreshUi();
        } catch (Exception e) {
        }
    }

    /**
     * Leaves check mode: hides the delete toolbar and clears every check. selectAll is its
     * counterpart, so onRefresh, the transfer callbacks and onFileDelClick all return to the
     * normal list through this method.
     */
    private void refreshToolbarState() {
        try {
            FileUtils.hideView(getDelMenuView());
            ExpandableSearchList adapter = getListAdapter();
            if (adapter != null) {
                adapter.resetAllChecks();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wires the delete toolbar (layoutFileMenu_Del) used in check mode. It starts hidden with no
     * checks; the check-all button opens the select popup, copy, move and delete act on the
     * checked items, and the close button leaves check mode through onRefresh. If the toolbar view
     * is missing the calls throw inside the try and no button is bound.
     */
    private void bindToolbarButtons() {
        try {
            View view = getDelMenuView();
            FileUtils.hideView(view);
            onRefresh(view);
            refreshToolbarState();
            View checkAllButton = view.findViewById(R.id.btnToolBar_CheckAll);
            if (checkAllButton != null) {
                checkAllButton.setOnClickListener(v -> FilePageController.this.showSelectMenu(v));
            }
            View copyButton = view.findViewById(R.id.btnToolBar_Copy);
            if (copyButton != null) {
                copyButton.setOnClickListener(v -> FilePageController.this.onCopyClick(v));
            }
            View moveButton = view.findViewById(R.id.btnToolBar_Move);
            if (moveButton != null) {
                moveButton.setOnClickListener(v -> FilePageController.this.onMoveClick(v));
            }
            View deleteButton = view.findViewById(R.id.btnToolBar_Del);
            if (deleteButton != null) {
                deleteButton.setOnClickListener(v -> FilePageController.this.onDeleteClick(v));
            }
            View deleteCloseButton = view.findViewById(R.id.btnToolBar_DelClose);
            if (deleteCloseButton != null) {
                deleteCloseButton.setOnClickListener(this::onRefresh);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wires the scope buttons and the tree expand button found in this page's path section; each
     * is looked up separately, so a section without one of them just skips it.
     */
    private void bindFavorButtons() {
        try {
            View view = getPathLayout();
            View allButton = view.findViewById(R.id.btnFavor_All);
            if (allButton != null) {
                allButton.setOnClickListener(v -> onFilterAll(v));
            }
            View folderButton = view.findViewById(R.id.btnFavor_Folder);
            if (folderButton != null) {
                folderButton.setOnClickListener(v -> onFilterFolder(v));
            }
            View fileButton = view.findViewById(R.id.btnFavor_File);
            if (fileButton != null) {
                fileButton.setOnClickListener(v -> onFilterFile(v));
            }
            View expandButton = view.findViewById(R.id.btnFind_Expand);
            if (expandButton != null) {
                expandButton.setOnClickListener(v -> onToggleExpand(v));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows only the child at index getPageType() in the top toolbar, bottom toolbar and path bar
     * and hides the other four; for the favorite page (2) the Favor top tab, Favor bottom tab and
     * layoutPath_Favor stay visible. A missing container makes findViewById throw and ends the
     * loop through the catch.
     */
    private void updateTabVisibility() {
        try {
            View topView = getTopToolbar();
            View bottomView = getBottomToolbar();
            View pathView = getFilePathLayout();
            for (int i = 0; i < toolbarTopIds.length; i++) {
                View topTab = topView.findViewById(toolbarTopIds[i]);
                View bottomTab = bottomView.findViewById(toolbarBottomIds[i]);
                View pathTab = pathView.findViewById(pathIds[i]);
                if (i == getPageType()) {
                    FileUtils.showView(topTab);
                    FileUtils.showView(bottomTab);
                    FileUtils.showView(pathTab);
                } else {
                    FileUtils.hideView(topTab);
                    FileUtils.hideView(bottomTab);
                    FileUtils.hideView(pathTab);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the list adapter on lvFile_File with the same row layout for groups and children, and
     * routes every adapter callback back into this controller so binding, clicks and long presses
     * are decided here by page type.
     */
    private void setupListView() {
        try {
            ExpandableListView listView = (ExpandableListView) rootView.findViewById(R.id.lvFile_File);
            listAdapter = new ExpandableSearchList(rootView.getContext(), listView, false
                    , R.layout.lv_file_list, R.layout.lv_file_list);
            listAdapter.setPageType(getPageType());
            listAdapter.setListener(new ExpandableSearchList.Listener() {
                @Override
                public boolean onChildLongClick(ExpandableSearchList adapter, View view, String path
                        , int groupPos, int childPos, long id) {
                    boolean result = false;
                    try {
                        // Read-only mode and the find page get no item menu; otherwise the group
                        // and child pair is converted to the adapter's flat position, which
                        // showItemMenu stores in ViewerHelper.menuPosition.
                        if (!canEdit) return false;
                        if (getPageType() == 4) return false;
                        int flatPos = adapter.toFlatPosition(groupPos, childPos);
                        result = showItemMenu(adapter, view, path, flatPos, id);
                    } catch (Exception e) {
                    }
                    return result;
                }

                @Override
                public void onBindGroup(ExpandableSearchList adapter, String path, int groupPos
                        , boolean selected, View view, ViewGroup parent) {
                    bindGroupView(adapter, path, groupPos, selected, view, parent);
                }

                @Override
                public void onFilter(ExpandableSearchList adapter, String path, boolean expanded
                        , List<String> localGroups, HashMap<String, List<String>> temp) {
                    onTreeExpanded(adapter, path, expanded, localGroups, temp);
                }

                @Override
                public boolean onGroupClick(ExpandableSearchList adapter, View view, String path, int groupPos, long id) {
                    // A group with children returns false and is left to the list; a group without
                    // children is opened like an item, with child position -1.
                    if (adapter.hasChildren(groupPos)) return false;
                    return FilePageController.this.onChildLongClick(adapter, view, path, groupPos, id);
                }

                @Override
                public boolean onItemLongClick(ExpandableSearchList adapter, View view, String path, int groupPos, long id) {
                    try {
                        if (getPageType() == 4) return false;
                        // Long press on pages 0 to 3 enters check mode unless the adapter already
                        // reports all items checked; the callback returns false in every case.
                        if (getPageType() == 0 || getPageType() == 1 || getPageType() == 2 || getPageType() == 3) {
                            if (!hasCheckedItems()) {
                                selectAll();
                            }
                        } else {
                            onRefresh(view);
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void onBindChild(ExpandableSearchList adapter, String path, int groupPos
                        , int childPos, boolean selected, View view, ViewGroup parent) {
                    bindItemView(adapter, path, groupPos, childPos, selected, view, parent);
                }

                @Override
                public boolean onChildClick(ExpandableSearchList adapter, View view, String path, int groupPos, int childPos, long id) {
                    return onItemClick(adapter, view, path, groupPos, childPos, id);
                }

                @Override
                public boolean onLongClick(ExpandableSearchList adapter, View view, String query) {
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    private void bindMenuButtons() {
        try {
            bindPathButtons(getTopPathLayout(), true);
            bindPathButtons(getBottomPathLayout(), false);
        } catch (Exception e) {
        }
    }

    /**
     * Wires one toolbar copy: called with isTop true for the top copy and false for the bottom
     * one, whose menu-position button is rotated 180 degrees instead of 0.
     */
    private void bindPathButtons(View view, boolean isTop) {
        if (view == null) return;
        try {
            View menuPosButton = view.findViewById(R.id.btnMenuPos);
            if (menuPosButton != null) {
                try {
                    if (isTop) {
                        menuPosButton.setRotation(0);
                    } else {
                        menuPosButton.setRotation(180);
                    }
                } catch (Exception e) {
                }
                menuPosButton.setOnClickListener(v -> onToggleMenuPos(v));
            }
            View reloadButton = view.findViewById(R.id.btnToolBar_Reload);
            if (reloadButton != null) {
                reloadButton.setOnClickListener(v -> onReloadClick(v));
            }
            View folderUpButton = view.findViewById(R.id.btnToolBar_FolderUp);
            if (folderUpButton != null) {
                folderUpButton.setOnClickListener(v -> onFolderUpClick(v));
            }
            View sortButton = view.findViewById(R.id.btnToolBar_Sort);
            if (sortButton != null) {
                sortButton.setOnClickListener(this::showSortDialog);
            }
            View fileDelButton = view.findViewById(R.id.btnToolBar_FileDel);
            if (fileDelButton != null) {
                fileDelButton.setOnClickListener(this::onFileDelClick);
            }
            View optionButton = view.findViewById(R.id.btnOption);
            if (optionButton != null) {
                optionButton.setOnClickListener(this::openOptions);
            }
            View expandButton = view.findViewById(R.id.btnToolBar_Expand);
            if (expandButton != null) {
                expandButton.setOnClickListener(this::onToggleExpand);
            }
            // canEdit is read only when binding; the hidden buttons keep the listeners set above.
            if (!canEdit) {
                FileUtils.hideView(sortButton);
                FileUtils.hideView(fileDelButton);
                FileUtils.hideView(optionButton);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the adapter's isAllChecked result, or false with no adapter or when it throws. Item
     * clicks, the item menu, long press and onFileDelClick use it as the test for check mode.
     */
    private boolean hasCheckedItems() {
        boolean result = false;

        try {
            if (getListAdapter() != null)
                result = getListAdapter().isAllChecked();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Enters check mode: the delete toolbar is shown first, then every item is checked.
     * refreshToolbarState undoes both.
     */
    private void selectAll() {
        try {
            FileUtils.showView(getDelMenuView());
            if (getListAdapter() != null)
                getListAdapter().checkAll();
        } catch (Exception e) {
        }
    }

    /**
     * Applies a long-press menu choice to ViewerHelper.openedFile, which showItemMenu set just
     * before the popup opened. Cases that parse the entry return false when it does not parse;
     * every other path, including an unknown id, returns true. After changing favorites, history
     * or bookmarks it flags that page through updateTabState and reloads only when this controller
     * is that page.
     */
    private boolean onContextItemClicked(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CONTEXT_DEFAULT_ADD: {
                // Sets the entry as the default path and also adds it to the recent list, passing
                // entry.isNotFavorite() and true.
                LibraryEntry entry = LibraryEntry.parse(ViewerHelper.openedFile);
                if (entry == null)
                    return false;

                ViewerHelper.setDefaultPath(getRootView().getContext(), ViewerHelper.openedFile);
                ViewerHelper.addRecent(getRootView().getContext(),
                        ViewerHelper.openedFile,
                        entry.isNotFavorite(), true);
                FileUtils.showToast(getRootView().getContext(), R.string.msg_def_path_add);
                break;
            }
            case MENU_CONTEXT_FAVOR_ADD: {
                LibraryEntry entry = LibraryEntry.parse(ViewerHelper.openedFile);
                if (entry == null)
                    return false;

                ViewerHelper.addRecent(getRootView().getContext(), ViewerHelper.openedFile, entry.isNotFavorite(), true);
                FileUtils.showToast(getRootView().getContext(), R.string.msg_favor_add);
                // Page 2 is the favorite tab; it is flagged to show all and reloaded here only if
                // this controller drives it.
                updateTabState(2, true);
                if (getPageType() == 2)
                    reloadList();
                break;
            }
            case MENU_CONTEXT_FAVOR_DEL: {
                LibraryEntry entry = LibraryEntry.parse(ViewerHelper.openedFile);
                if (entry == null)
                    return false;

                ViewerHelper.removeRecent(getRootView().getContext()
                        , ViewerHelper.openedFile, entry.isNotFavorite(), true);
                FileUtils.showToast(getRootView().getContext(), R.string.msg_favor_del);
                updateTabState(2, true);
                if (getPageType() == 2)
                    reloadList();
                break;
            }
            case MENU_CONTEXT_FAVOR_CLEAR:
                ViewerHelper.clearRecent(getRootView().getContext());
                FileUtils.showToast(getRootView().getContext(), R.string.msg_favor_del);
                updateTabState(2, true);
                if (getPageType() == 2)
                    reloadList();
                break;
            case MENU_CONTEXT_HISTORY_DEL: {
                // Page 1 is the history tab, handled the same way after the entry is deleted.
                ViewerHelper.deleteHistoryEntry(getRootView().getContext(), ViewerHelper.openedFile);
                FileUtils.showToast(getRootView().getContext(), R.string.msg_history_del);
                updateTabState(1, true);
                if (getPageType() == 1)
                    reloadList();
                break;
            }
            case MENU_CONTEXT_HISTORY_CLEAR:
                ViewerHelper.clearHistory(getRootView().getContext());
                FileUtils.showToast(getRootView().getContext(), R.string.msg_history_clear);
                updateTabState(1, true);
                if (getPageType() == 1)
                    reloadList();
                break;
            // A single path still goes through the confirmation dialog, which hands it to
            // deleteItems on OK.
            case MENU_CONTEXT_FILE_DEL: {
                List<String> list = new ArrayList<>();
                list.add(ViewerHelper.openedFile);
                confirmDelete(list);
                break;
            }
            case MENU_CONTEXT_FILE_COPY: {
                // The one opened path replaces any checked selection before the destination picker
                // opens.
                selectedPaths.clear();
                selectedPaths.add(ViewerHelper.openedFile);
                startTransfer(FileOperation.COPY);
                break;
            }
            case MENU_CONTEXT_FILE_MOVE: {
                selectedPaths.clear();
                selectedPaths.add(ViewerHelper.openedFile);
                startTransfer(FileOperation.MOVE);
                break;
            }
            case MENU_CONTEXT_FAVOR_ADD_FOLDER: {
                LibraryEntry entry = LibraryEntry.parse(ViewerHelper.openedFile);
                if (entry == null)
                    return false;

                // Stores a copy of the entry whose level-0 value (the path) is decoded, rather
                // than openedFile itself.
                entry.setValue(0, FileUtils.decodePath(entry.getPath()));
                ViewerHelper.addRecent(getRootView().getContext(), entry.toString(), entry.isNotFavorite(), true);
                FileUtils.showToast(getRootView().getContext(), R.string.msg_favor_add);
                updateTabState(2, true);
                if (getPageType() == 2)
                    reloadList();
                break;
            }
            case MENU_CONTEXT_FILE_SHORTCUT_ADD: {
                LibraryEntry entry = LibraryEntry.parse(ViewerHelper.openedFile);
                if (entry == null)
                    return false;

                // The shortcut label drops the last extension: report.pdf becomes report and a.b.c
                // becomes a.b, while .nomedia keeps its name because its dot sits at index 0 and
                // fails the dotPos test.
                String displayPath = entry.getName();
                String shortcutName = displayPath;
                int dotPos = displayPath.lastIndexOf(".");
                if (dotPos > 0)
                    shortcutName = displayPath.substring(0, dotPos);
                // The shortcut target is the normalized form of openedFile, not the display name.
                ViewerHelper.createShortcut(getRootView().getContext(), shortcutName,
                        PathResolver.normalizePath(getRootView().getContext(), ViewerHelper.openedFile));
                break;
            }
            case MENU_CONTEXT_FILE_CACHE_CLEAR: {
                LibraryEntry entry = LibraryEntry.parse(ViewerHelper.openedFile);
                if (entry == null)
                    return false;

                String path = entry.getPath();
                // Only entries whose path starts with the default prefix for ProtocolType.NONE get
                // their cache cleared. That prefix is empty, so every entry the menu offers passes.
                if (!path.startsWith(FileUtils.getDefaultPrefix(getRootView().getContext(), ServerProfile.ProtocolType.NONE)))
                    return false;

                // When entry.isNotFavorite() is true the path is decoded before the cache file is
                // deleted.
                String cleanPath = path;
                if (entry.isNotFavorite())
                    cleanPath = FileUtils.decodePath(path);

                ViewerHelper.deleteCacheFile(getRootView().getContext(), cleanPath, "");
                break;
            }
            case MENU_CONTEXT_BOOKMARK_DEL:
                // The toast appears only when a bookmark was removed, but page 3 is flagged and
                // reloaded either way.
                if (ViewerHelper.removeBookmarkByPath(ViewerHelper.openedFile))
                    FileUtils.showToast(getRootView().getContext(), R.string.msg_bookmark_del);
                updateTabState(3, true);
                if (getPageType() == 3)
                    reloadList();
                break;
            case MENU_CONTEXT_BOOKMARK_CLEAR:
                ViewerHelper.clearBookmarks();
                FileUtils.showToast(getRootView().getContext(), R.string.msg_bookmark_clear);
                updateTabState(3, true);
                if (getPageType() == 3)
                    reloadList();
                break;
            case MENU_CONTEXT_RENAME:
                // Renaming happens in the dialog callback, which also flags the current page;
                // nothing is reloaded here.
                showRenameDialog(ViewerHelper.openedFile);
                break;
        }

        return true;
    }

    /**
     * On confirm the transfer holder renames path from oldName to newName with this handler, then
     * the current page is flagged to show all; cancelling changes nothing. Exceptions in either
     * step are swallowed.
     */
    private void showRenameDialog(String path) {
        try {
            RenameDialog dialog = new RenameDialog(getRootView().getContext(), path
                    , new RenameDialog.RenameListener() {
                @Override
                public void onRenamed(RenameDialog dialog, String oldName, String newName) {
                    try {
                        ViewerHelper.getTransferStateHolder().renameFile(getRootView().getContext()
                                , handler, path, oldName, newName);
                        updateTabState(getPageType(), true);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onCancelled(RenameDialog dialog) {
                }
            });

            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Removes the paths after the delete dialog is confirmed. On the file page the whole list goes
     * to the transfer holder's deleteList after PageSelector.selectPage0, and the method returns
     * without reloading or a toast here. On other pages each path is removed from history,
     * favorites or bookmarks, the list is reloaded, and a success toast appears only if every path
     * parsed: with three paths of which one does not parse, count ends at 2 of 3 and the error
     * toast is shown.
     */
    private void deleteItems(List list, DialogInterface di, int i) {
        if (list == null || list.size() <= 0) return;

        if (getPageType() == 0) {
            PageSelector.selectPage0();
            ViewerHelper.getTransferStateHolder().deleteList(getRootView().getContext(), handler, list);
            return;
        }

        updateTabState(getPageType(), true);
        int total = list.size();
        int count = 0;

        for (Object obj : list) {
            try {
                String path = (String) obj;
                LibraryEntry entry = LibraryEntry.parse(path);
                if (entry == null) continue;
                // Counted as soon as the entry parses, before the page-specific removal runs.
                count++;

                // Each branch also moves PageSelector once per path: resetPages for history,
                // selectPage2 for favorites, selectPage3 for bookmarks.
                if (getPageType() == 1) {
                    ViewerHelper.removeHistoryEntry(getRootView().getContext(), path, false);
                    PageSelector.resetPages();
                } else if (getPageType() == 2) {
                    ViewerHelper.removeRecent(getRootView().getContext(), path, entry.isNotFavorite(), false);
                    PageSelector.selectPage2();
                } else if (getPageType() == 3) {
                    ViewerHelper.removeBookmarkByPath(path);
                    PageSelector.selectPage3();
                }
            } catch (Exception e) {
            }
        }

        reloadList();
        int successMsg = R.string.msg_file_del;
        int errorMsg = R.string.msg_file_del_error;
        if (getPageType() != 0) {
            successMsg = R.string.msg_file_del_list;
            errorMsg = R.string.msg_file_del_list_error;
        }

        if (count == total) {
            FileUtils.showToast(getRootView().getContext(), successMsg);
        } else {
            FileUtils.showToast(getRootView().getContext(), errorMsg);
        }
    }

    /**
     * Filter callback from the adapter: when both collections are supplied it adds path as a child
     * of the group named path; if either is null it does nothing.
     */
    private void onTreeExpanded(ExpandableSearchList adapter, String path, boolean expanded
            , List<String> localGroups, HashMap<String, List<String>> temp) {
        if (localGroups == null || temp == null)
            return;

        adapter.addChild(path, path);
    }

    private void onFilterAll(View view) {
        try {
            // The scope switch and refresh happen only on a change; pressing the active scope
            // again does nothing.
            if (filter != FavoriteScope.favAll) {
                filter = FavoriteScope.favAll;
                refreshFilter();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Child tap handler: clears openedFile, then defers to handleItemClick; any exception yields
     * false.
     */
    private boolean onItemClick(ExpandableSearchList adapter, View view, String path
            , int groupPos, int childPos, long id) {
        boolean result = false;
        try {
            ViewerHelper.openedFile = "";
            result = handleItemClick(adapter, view, groupPos, childPos, path);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Decides whether a tapped entry is opened or listed. While the adapter reports all items
     * checked, the tap is consumed and nothing opens. The flag taken from entry.isNotFavorite(),
     * forced true on history and bookmark pages, is written back inverted through setFavoriteFlag;
     * when true the entry is opened with ContentType.AUTO, otherwise it becomes lastFolder and is
     * listed. Returns true when handled and false when the entry does not parse or anything
     * throws.
     */
    private boolean handleItemClick(ExpandableSearchList adapter, View view
            , int groupPos, int childPos, String nodeName) {
        try {
            if (hasCheckedItems())
                return true;

            ViewerHelper.openedFile = "";

            LibraryEntry entry = LibraryEntry.parse(nodeName);
            if (entry == null)
                return false;

            boolean isFavorite = entry.isNotFavorite();
            if (getPageType() == 1)
                isFavorite = true;
            if (getPageType() == 3)
                isFavorite = true;
            entry.setFavoriteFlag(!isFavorite);
            // currentPath and the last selection are recorded before either branch, so they change
            // even when read-only mode then refuses the open.
            ViewerHelper.currentPath = nodeName;

            int flatPos = adapter.getSelectedPosition();
            ViewerHelper.setLastSelection(getRootView().getContext(), getPageType()
                    , flatPos, nodeName);

            if (isFavorite) {
                // Read-only mode consumes the tap without opening.
                if (!canEdit) return true;
                if (getPageType() != 0) {
                    ViewerHelper.lastSelectedIndex = -1;
                }
                // On file and history pages a matching history entry, if found, replaces the
                // parsed values, so the open uses the stored entry's string; on the history page
                // lastSelectedIndex then becomes 0 instead of -1.
                if (getPageType() == 0 || getPageType() == 1) {
                    LibraryEntry resolved = ViewerHelper.findHistoryMatch(getRootView().getContext(), entry);
                    if (resolved != null) {
                        entry.clearValues();
                        entry.copyFrom(resolved);
                        nodeName = entry.toString();
                        if (getPageType() == 1) {
                            ViewerHelper.lastSelectedIndex = 0;
                        }
                    }
                }
                ViewerHelper.openedFile = nodeName;
                ViewerHelper.setTitleAt(ViewerHelper.openedFile);
                ViewerHelper.getTransferStateHolder().openFileWithMode(getRootView().getContext(), handler
                        , ViewerHelper.openedFile, ContentType.AUTO, false);
            } else {
                // loadPending is raised before the listing is requested on every page.
                FileRowRenderer.loadPending = true;
                ViewerHelper.lastFolder = nodeName;
                // Outside the file page the folder is not listed here: message 2041 goes to the
                // handler and the method returns. With no handler it falls through to listFiles
                // like the file page.
                if (getPageType() != 0) {
                    try {
                        if (handler != null) {
                            handler.sendEmptyMessage(2041);
                            return true;
                        }
                    } catch (Exception e) {
                    }
                }
                ViewerHelper.getTransferStateHolder().listFiles(getRootView().getContext(), handler
                        , nodeName, false);
            }

            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    private void onFilterFolder(View view) {
        try {
            if (filter != FavoriteScope.favFolder) {
                filter = FavoriteScope.favFolder;
                refreshFilter();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Binds a child row. In grouped mode the tree icon is hidden through setViewShown(false) and
     * the vertical connector shown; flat rows hide both. A row whose path does not parse is left
     * untouched. bindRow gets false where bindGroupView passes true, and the real child position
     * instead of -1.
     */
    private void bindItemView(ExpandableSearchList adapter, String path, int groupPos
            , int childPos, boolean selected, View view, ViewGroup parent) {
        if (view == null) return;

        LibraryEntry entry = LibraryEntry.parse(path);
        if (entry == null) return;

        if (adapter.isGrouped()) {
            FileUtils.setViewShown(view.findViewById(R.id.imgTree_Group), false);
            FileUtils.showView(view.findViewById(R.id.txtLineVert_Group));
        } else {
            FileUtils.hideView(view.findViewById(R.id.imgTree_Group));
            FileUtils.hideView(view.findViewById(R.id.txtLineVert_Group));
        }

        FileRowRenderer.bindRow(getPageType(), true, adapter, view
                , groupPos, childPos, false, entry, getPathTitle());
    }

    /**
     * Binds a group header. In grouped mode the tree icon shows minus when the group is selected
     * and plus otherwise, with resource 0, so no image, for a group without children; flat headers
     * hide the icon. The vertical line is always hidden.
     */
    private void bindGroupView(ExpandableSearchList adapter, String path, int groupPos
            , boolean selected, View view, ViewGroup parent) {
        if (view == null) return;

        LibraryEntry entry = LibraryEntry.parse(path);
        if (entry == null) return;

        ImageView treeImage = (ImageView) view.findViewById(R.id.imgTree_Group);
        if (adapter.isGrouped()) {
            if (adapter.getChildCount(groupPos) == 0) {
                treeImage.setImageResource(0);
            } else {
                if (selected)
                    treeImage.setImageResource(R.drawable.ic_btn_menu_minus);
                else
                    treeImage.setImageResource(R.drawable.ic_btn_menu_plus);
            }

            FileUtils.showView(treeImage);
        } else {
            FileUtils.hideView(treeImage);
        }

        FileUtils.hideView(view.findViewById(R.id.txtLineVert_Group));
        FileRowRenderer.bindRow(getPageType(), true, adapter, view
                , groupPos, -1, true, entry, getPathTitle());
    }

    private void onFilterFile(View view) {
        try {
            if (filter != FavoriteScope.favFile) {
                filter = FavoriteScope.favFile;
                refreshFilter();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reached from onGroupClick for groups without children: opens the entry through
     * handleItemClick with child position -1, and returns false if the group turns out to have
     * children.
     */
    private boolean onChildLongClick(ExpandableSearchList adapter, View view, String path
            , int groupPos, long id) {
        boolean result = false;
        try {
            if (getListAdapter().hasChildren(groupPos))
                return false;
            ViewerHelper.openedFile = "";
            result = handleItemClick(adapter, view, groupPos, -1, path);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Builds the long-press popup for one entry. It clears openedFile and menuPosition first, then
     * returns false in read-only mode, in check mode, on the find page or when the path does not
     * parse. Otherwise it stores the entry string in openedFile and the flat position in
     * menuPosition for onContextItemClicked, adds items that depend on the page and on the same
     * flag handleItemClick uses, and returns true once the popup is shown.
     */
    private boolean showItemMenu(ExpandableSearchList adapter, View view, String path
            , int flatPos, long id) {
        try {
            if (!canEdit) return false;

            ViewerHelper.openedFile = "";
            ViewerHelper.menuPosition = -1;
            if (hasCheckedItems())
                return false;
            if (getPageType() == 4)
                return false;

            LibraryEntry entry = LibraryEntry.parse(path);
            if (entry == null)
                return false;

            // Same flag as in handleItemClick: entry.isNotFavorite(), forced true on history and
            // bookmark pages. Here it decides whether the default-path and shortcut items appear.
            boolean isFavorite = entry.isNotFavorite();
            if (getPageType() == 1)
                isFavorite = true;
            if (getPageType() == 3)
                isFavorite = true;
            entry.setFavoriteFlag(!isFavorite);

            String decodedPath = entry.getPathText();
            // isAbsolute tests the entry's path part, while the server-profile check below tests
            // the whole entry string.
            boolean isAbsolute = PathResolver.isAbsolutePath(getRootView().getContext(), entry.getPath());
            String entryStr = entry.toString();

            // Both branches store entryStr; only the first falls back to the decoded path text
            // when the string is empty.
            if (isFavorite) {
                ViewerHelper.openedFile = entryStr;
                if (ViewerHelper.openedFile == null || ViewerHelper.openedFile.isEmpty())
                    ViewerHelper.openedFile = decodedPath;
            } else {
                ViewerHelper.openedFile = entryStr;
            }

            ViewerHelper.menuPosition = flatPos;
            PopupMenu menu = new PopupMenu(getRootView().getContext(), view);
            // PopupMenu.setGravity exists from API 23, so older devices keep the default
            // alignment.
            if (Build.VERSION.SDK_INT >= 23) {
                menu.setGravity(Gravity.END);
            }
            Menu menuItems = menu.getMenu();

            // 0 : file tab
            // 1 : history tab
            // 2 : favorite tab
            // 3 : bookmark tab
            // 4 : find tab
            if (getPageType() == 0) {
                menuItems.add(1, MENU_CONTEXT_FAVOR_ADD, 0, R.string.favor_add);
                if (!isFavorite)
                    menuItems.add(1, MENU_CONTEXT_DEFAULT_ADD, 0, R.string.def_path_add);
                MenuItem copyItem = menuItems.add(1, MENU_CONTEXT_FILE_COPY, 0, R.string.file_copy);
                MenuItem renameItem = menuItems.add(1, MENU_CONTEXT_RENAME, 0, R.string.file_rename);
                MenuItem deleteItem = menuItems.add(1, MENU_CONTEXT_FILE_DEL, 0, R.string.file_del);
                // Copy is added but hidden, so it is never shown on the file page.
                copyItem.setVisible(false);
                // Shortcut items require API 26 (O) on every page that offers them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (isFavorite) {
                        menuItems.add(1, MENU_CONTEXT_FILE_SHORTCUT_ADD, 0, R.string.file_shortcut_add);
                    }
                }

                // For absolute entries on a known server profile of the listed protocols, delete
                // and rename are set enabled; other entries keep the items' default state.
                if (PathResolver.isAbsolutePath(getRootView().getContext(), entryStr)) {
                    ServerProfile profile = ViewerHelper.findDevice(getRootView().getContext(), entryStr);
                    if (profile != null) {
                        if (profile.getProtocol() == ServerProfile.ProtocolType.SMB
                                || profile.getProtocol() == ServerProfile.ProtocolType.SMB2) {
                            deleteItem.setEnabled(true);
                            renameItem.setEnabled(true);
                        } else if (profile.getProtocol() == ServerProfile.ProtocolType.GDRIVE) {
                            deleteItem.setEnabled(true);
                            renameItem.setEnabled(true);
                        } else if (profile.getProtocol() == ServerProfile.ProtocolType.DROPBOX) {
                            deleteItem.setEnabled(true);
                            renameItem.setEnabled(true);
                        } else if (profile.getProtocol() == ServerProfile.ProtocolType.WEBDAV) {
                            deleteItem.setEnabled(true);
                            renameItem.setEnabled(true);
                        } else if (profile.getProtocol() == ServerProfile.ProtocolType.ONEDRIVE) {
                            deleteItem.setEnabled(true);
                            renameItem.setEnabled(true);
                        }
                    }
                }

                // Cache clearing is offered only for entries whose path is absolute by
                // PathResolver's test. onContextItemClicked's default-prefix test passes them all.
                if (isAbsolute)
                    menuItems.add(1, MENU_CONTEXT_FILE_CACHE_CLEAR, 0, R.string.file_cache_clear);
            } else if (getPageType() == 1) {
                menuItems.add(1, MENU_CONTEXT_HISTORY_DEL, 0, R.string.history_del);
                menuItems.add(1, MENU_CONTEXT_HISTORY_CLEAR, 0, R.string.history_clear);
                menuItems.add(1, MENU_CONTEXT_FAVOR_ADD_FOLDER, 0, R.string.favor_add_folder);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (isFavorite) {
                        menuItems.add(1, MENU_CONTEXT_FILE_SHORTCUT_ADD, 0, R.string.file_shortcut_add);
                    }
                }
                if (isAbsolute)
                    menuItems.add(1, MENU_CONTEXT_FILE_CACHE_CLEAR, 0, R.string.file_cache_clear);
            } else if (getPageType() == 2) {
                menuItems.add(1, MENU_CONTEXT_FAVOR_DEL, 0, R.string.favor_del);
                menuItems.add(1, MENU_CONTEXT_FAVOR_CLEAR, 0, R.string.favor_clear);
                if (!isFavorite)
                    menuItems.add(1, MENU_CONTEXT_DEFAULT_ADD, 0, R.string.def_path_add);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (isFavorite) {
                        menuItems.add(1, MENU_CONTEXT_FILE_SHORTCUT_ADD, 0, R.string.file_shortcut_add);
                    }
                }
                if (isAbsolute)
                    menuItems.add(1, MENU_CONTEXT_FILE_CACHE_CLEAR, 0, R.string.file_cache_clear);
            } else if (getPageType() == 3) {
                menuItems.add(1, MENU_CONTEXT_BOOKMARK_DEL, 0, R.string.bookmark_del);
                menuItems.add(1, MENU_CONTEXT_BOOKMARK_CLEAR, 0, R.string.bookmark_clear);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (isFavorite) {
                        menuItems.add(1, MENU_CONTEXT_FILE_SHORTCUT_ADD, 0, R.string.file_shortcut_add);
                    }
                }
                if (isAbsolute)
                    menuItems.add(1, MENU_CONTEXT_FILE_CACHE_CLEAR, 0, R.string.file_cache_clear);
            } else if (getPageType() == 4) {

            }

            // The dismiss listener is empty, so openedFile and menuPosition keep their values
            // after the menu closes.
            menu.setOnMenuItemClickListener(item -> onContextItemClicked(item));
            menu.setOnDismissListener(menu2 -> {
            });
            menu.show();

            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Flips expanded and applies it to every group; an adapter failure is ignored so onViewChanged
     * still runs.
     */
    private void onToggleExpand(View view) {
        try {
            expanded = !expanded;
            try {
                getListAdapter().expandAll(expanded);
            } catch (Exception e1) {
            }
            onViewChanged();
        } catch (Exception e2) {
        }
    }

    /**
     * Flips the stored top-or-bottom preference and reapplies it to every page of the host, not
     * just this one.
     */
    private void onToggleMenuPos(View view) {
        boolean flag = !ViewerHelper.isMenuFileTop();
        ViewerHelper.setMenuFileTop(flag);
        updateToolbarVisibility(flag);
    }

    private void onReloadClick(View view) {
        // Reload on the file page reads the folder again: its cached listing is dropped first.
        if (getPageType() == 0)
            ViewerHelper.getTransferStateHolder().clearCacheFor(getRootView().getContext(),
                    PathResolver.normalizePath(getRootView().getContext(), ViewerHelper.lastFolder));
        reloadList();
    }

    /**
     * Calls refreshPage, which here only leaves check mode through onRefresh.
     */
    private void onFolderUpClick(View view) {
        refreshPage();
    }

    /**
     * Maps the select popup's ids to their handlers; every click, including an unknown id, is
     * reported handled.
     */
    private boolean onMenuSelect(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SELECT_ALL:
                onCheckAll(null);
                break;
            case MENU_SELECT_NONE:
                onCheckNone(null);
                break;
            case MENU_SELECT_INVERT:
                onInvertChecks(null);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Opens a folder picker rooted at lastFolder and copies or moves selectedPaths there; any
     * operation other than COPY is carried out as a move. Returns at once when nothing is
     * selected. Picking an entry that does not parse, or whose path trims to empty, transfers
     * nothing, but the finally block still leaves check mode, as cancelling does.
     */
    private void startTransfer(FileOperation operation) {
        try {
            if (getSelectedPaths().size() == 0) return;

            FolderPickerDialog dialog = new FolderPickerDialog(getRootView().getContext(), ViewerHelper.lastFolder
                    , new FolderPickerDialog.FolderPickerListener() {

                @Override
                public void onCancelled(FolderPickerDialog dialog) {
                    onRefresh(FilePageController.this.getRootView());
                }

                @Override
                public void onSelected(FolderPickerDialog dialog, String path) {
                    try {
                        LibraryEntry entry = LibraryEntry.parse(path);
                        if (entry == null)
                            return;

                        // Slashes are trimmed from both ends of the picked path, and an empty
                        // result aborts before any transfer starts.
                        String destPath = FileUtils.trimSlashes(entry.getPath());
                        if (destPath.isEmpty())
                            return;

                        if (operation == FileOperation.COPY) {
                            ViewerHelper.getTransferStateHolder().copyFiles(getRootView().getContext(), handler, destPath, getSelectedPaths());
                        } else {
                            ViewerHelper.getTransferStateHolder().moveFiles(getRootView().getContext(), handler, destPath, getSelectedPaths());
                        }
                    } catch (Exception e1) {
                    } finally {
                        onRefresh(FilePageController.this.getRootView());
                    }
                }
            });

            dialog.show();
        } catch (Exception error) {
        }
    }

    /**
     * Asks before deleting. The message lists decoded paths, skipping entries that do not parse or
     * decode to empty, and stops after three names with a trailing "..."; paths a, b, c, d give
     * "[a, b, c, ...]" followed by two newlines and the prompt. When no name survives, no dialog
     * is built. OK hands the full original list, not the shortened display list, to deleteItems.
     */
    private void confirmDelete(List<String> paths) {
        if (paths == null || paths.size() == 0) return;

        List<String> displayList = new ArrayList<>();
        for (Object obj : paths) {
            String path = (String) obj;
            LibraryEntry entry = LibraryEntry.parse(path);
            if (entry == null) continue;

            String displayPath = entry.getPathDecoded(true);
            if (displayPath == null || displayPath.isEmpty()) continue;
            displayList.add(displayPath);
            if (displayList.size() >= 3) {
                displayList.add("...");
                break;
            }
        }

        if (displayList.size() <= 0) return;

        int titleId = R.string.file_del;
        int messageId = R.string.dlg_file_del;
        // The file page uses the file wording for title and prompt; history, favorite and bookmark
        // pages use the list wording.
        if (getPageType() != 0) {
            titleId = R.string.file_del_list;
            messageId = R.string.dlg_file_del_list;
        }

        String message = displayList.toString()
                + "\n" + "\n" + FileUtils.getStringRes(getRootView().getContext(), messageId);
        AlertDialog.Builder builder = FileUtils.createAlertBuilder(getRootView().getContext());
        builder.setTitle(FileUtils.getStringRes(getRootView().getContext(), titleId))
                .setMessage(message)
                .setPositiveButton(FileUtils.getStringRes(getRootView().getContext(), R.string.btn_ok), (di, which) -> deleteItems(paths, di, which))
                .setNegativeButton(FileUtils.getStringRes(getRootView().getContext(), R.string.btn_cancel), null);
        // AlertDialog.Builder.setOnDismissListener exists from API 17, hence the guard; the
        // listener itself does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            builder.setOnDismissListener((DialogInterface.OnDismissListener) dialog -> {
            });

        // After setup the builder goes to ThemeHelper.applyDialogBackground; this method makes no
        // show() call of its own.
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Replaces selectedPaths with the checked items and starts a copy. If reading the checked
     * items throws, the selection stays empty and startTransfer returns at once.
     */
    private void onCopyClick(View view) {
        getSelectedPaths().clear();
        try {
            getSelectedPaths().addAll(getListAdapter().getCheckedItems());
        } catch (Exception e) {
        }
        startTransfer(FileOperation.COPY);
    }

    private void onDeleteClick(View view) {
        // Deletion passes the checked list straight to confirmDelete and does not touch
        // selectedPaths.
        confirmDelete(getListAdapter().getCheckedItems());
    }

    private void onMoveClick(View view) {
        getSelectedPaths().clear();
        try {
            getSelectedPaths().addAll(getListAdapter().getCheckedItems());
        } catch (Exception e) {
        }
        startTransfer(FileOperation.MOVE);
    }

    /**
     * Returns this page's section inside layoutFilePath, found by pathIds[pageType] on first call
     * and cached. Returns null without caching while layoutFilePath is missing.
     */
    public View getPathLayout() {
        View result = null;
        try {
            if (pathLayout == null) {
                View topView = getFilePathLayout();
                if (topView == null) return null;
                pathLayout = topView.findViewById(pathIds[getPageType()]);
            }
            result = pathLayout;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns this page's tab in the bottom toolbar, found by toolbarBottomIds[pageType] and
     * cached; null when the toolbar is missing or the lookup throws.
     */
    public View getBottomPathLayout() {
        try {
            if (bottomPathLayout == null) {
                View view = getBottomToolbar();
                bottomPathLayout = view.findViewById(toolbarBottomIds[getPageType()]);
            }
            return bottomPathLayout;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns this page's tab in the top toolbar, found by toolbarTopIds[pageType] and cached;
     * null when the toolbar is missing or the lookup throws.
     */
    public View getTopPathLayout() {
        try {
            if (topPathLayout == null) {
                View topView = getTopToolbar();
                topPathLayout = topView.findViewById(toolbarTopIds[getPageType()]);
            }
            return topPathLayout;
        } catch (Exception e) {
            return null;
        }
    }

    public ExpandableSearchList getListAdapter() {
        return listAdapter;
    }

    public int getPageType() {
        return pageType;
    }

    /**
     * Leaves check mode, calls ViewerHelper.onLoaded(false), then launches the options activity
     * through the host activity's result registry. host must already be set by init; otherwise the
     * failure is swallowed and nothing opens.
     */
    public void openOptions(View view) {
        try {
            onRefresh(view);
            ViewerHelper.onLoaded(false);
            ComponentActivity context = host.activity;
            Intent intent = new Intent(view.getContext(), actOption.class);

            // The result callback only forwards code 1999 to ViewerHelper. The registry's keyed
            // register works after the activity has started, unlike registerForActivityResult.
            ActivityResultLauncher<Intent> launcher = context.getActivityResultRegistry().register(
                    "options", new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        try {
                            ViewerHelper.notifyActivityResult(1999);
                        } catch (Exception e) {
                        }
                    });
            if (launcher != null)
                launcher.launch(intent);
            // Runs right after the launch, not when the result comes back.
            ViewerHelper.onOptionsOpened(view.getContext());
        } catch (Exception e1) {
        }
    }

    public FileList2 getPathAdapter() {
        return pathAdapter;
    }

    public boolean refreshPage() {
        onRefresh(null);
        return false;
    }

    public TextView getCurPathText() {
        try {
            if (curPathText == null) {
                View layout = getPathLayout();
                curPathText = (TextView) layout.findViewById(R.id.txtCurPath);
            }

            return curPathText;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reload that keeps the first visible row selected afterwards.
     */
    public boolean reloadList() {
        return reload(true);
    }

    public List<String> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * Reloads this page's list, optionally keeping the scroll place. The file page lists
     * lastFolder again through the transfer holder and calls loadPath; other pages call
     * refreshFilter. As written in this class both only leave check mode and return false, so
     * reload returns false. Exceptions from loading are not caught here, but the finally block
     * still reselects the saved position.
     */
    public boolean reload(boolean restore) {
        int position = -1;
        boolean result = false;
        try {
            onRefresh(null);
            if (restore) {
                try {
                    // With restore, a first visible index of 12 makes the item at 12 the pending
                    // path and selects position 12 again afterwards; -1 skips both.
                    position = getListAdapter().getFirstVisibleIndex();
                } catch (Exception e) {
                }
            }

            // The pending path is cleared even when no position is saved, so one from an earlier
            // reload is not reused.
            PathResolver.clearPendingPath();
            if (position >= 0)
                PathResolver.setPendingPath(getListAdapter().itemAt(position));
            FileRowRenderer.loadPending = true;
            if (getPageType() == 0) {
                String path = PathResolver.normalizePath(getRootView().getContext(), ViewerHelper.lastFolder);
                ViewerHelper.getTransferStateHolder().listFolder(getRootView().getContext(), path);
                result = loadPath(path);
            } else {
                result = refreshFilter();
            }
        } finally {
            if (position >= 0) {
                try {
                    getListAdapter().selectPosition(position);
                } catch (Exception e2) {
                }
            }
        }
        return result;
    }

    /**
     * Sets a page's showing-all flag through the host, so an action on one tab can mark another;
     * ignored until init sets host.
     */
    protected void updateTabState(int pageType, boolean showAll) {
        try {
            if (host == null) return;
            host.getPage(pageType).setShowingAll(showAll);
        } catch (Exception e) {
        }
    }

    /**
     * Attaches the controller to its inflated page. Fields are assigned before any binding because
     * every getter reads rootView and pageType. Tabs are shown first, then the toolbars, list,
     * scope buttons and check-mode toolbar are wired, the breadcrumb adapter is built on
     * lvCurPath, and onResume applies grouping, toolbar position and theme. An exception stops the
     * remaining steps silently.
     */
    public void init(View view, int pageType, PagerAdapter host, Handler handler) {
        try {
            // Guard: init proceeds only if setPageType already set this same type.
            if (getPageType() != pageType) return;

            currentPath = "";
            rootView = view;
            this.pageType = pageType;
            this.host = host;
            this.handler = handler;

            updateTabVisibility();
            bindMenuButtons();
            setupListView();
            bindFavorButtons();

            bindToolbarButtons();

            RecyclerView pathView = (RecyclerView) rootView.findViewById(R.id.lvCurPath);
            PathBarLayoutManager pathLayoutManager = new PathBarLayoutManager();
            pathAdapter = new FileList2(rootView.getContext(), pathView, pathLayoutManager);

            onViewChanged();
            onResume();
        } catch (Exception e) {
        }
    }

    public void setShowingAll(boolean showingAll) {
        this.showingAll = showingAll;
    }

    /**
     * Selecting the page sets the same flag that updateTabState sets.
     */
    public void setSelected(boolean selected) {
        setShowingAll(selected);
    }

    public boolean refresh() {
        return reloadList();
    }

    /**
     * True once init has stored the root view and setupListView has built the adapter.
     */
    public boolean isReady() {
        return rootView != null && listAdapter != null;
    }

    /**
     * Applies the toolbar position to every page of the host: with visible true the top toolbar
     * shows and the bottom one hides, otherwise the reverse. The find page (4) always keeps the
     * top toolbar. With host null the loop throws and the call does nothing.
     */
    public void updateToolbarVisibility(boolean visible) {
        try {
            for (int pos = 0; pos < host.getItemCount(); pos++) {
                if (visible || pos == 4) { // 4 = find page
                    FileUtils.showView(host.getPage(pos).getTopToolbar());
                    FileUtils.hideView(host.getPage(pos).getBottomToolbar());
                } else {
                    FileUtils.hideView(host.getPage(pos).getTopToolbar());
                    FileUtils.showView(host.getPage(pos).getBottomToolbar());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hands the paths to FileRowRenderer.openSorted with SortMode.NONE for this page's adapter and
     * returns its result.
     */
    protected boolean canTransfer(List<String> paths) {
        return FileRowRenderer.openSorted(getRootView().getContext(), getListAdapter()
                , paths, FileRowRenderer.SortMode.NONE);
    }

    /**
     * Keeps only paths whose normalized form starts with "/" or that match a known device profile,
     * and hands them, in their original form, to openSorted unsorted. A null array gives an empty
     * list.
     */
    protected boolean canTransferPaths(String[] paths) {
        List<String> list = new ArrayList<>();
        if (paths != null) {
            for (String path : paths) {
                String normalizedPath = PathResolver.normalizePath(getRootView().getContext(), path);
                if (normalizedPath.startsWith("/")
                        || ViewerHelper.findDevice(getRootView().getContext(), path) != null) {
                    list.add(path);
                }
            }
        }
        return FileRowRenderer.openSorted(getRootView().getContext(), getListAdapter()
                , list, FileRowRenderer.SortMode.NONE);
    }

    /**
     * Reapplies per-page view state: bookmark and find pages list grouped, the others flat, all
     * with auto-expand off; the toolbar position comes from the stored preference; the theme is
     * restyled only if its name changed; and check mode is left. Does nothing before init sets the
     * root view.
     */
    public void onResume() {
        try {
            View view = getRootView();
            if (view == null)
                return;

            boolean grouped = false;
            if (getPageType() == 3 || getPageType() == 4)
                grouped = true;

            FileUtils.resetFileState(view.getContext());

            // Every page of the host is repositioned here, not only this one.
            updateToolbarVisibility(ViewerHelper.isMenuFileTop());

            ExpandableSearchList adapter = getListAdapter();
            if (adapter != null) {
                adapter.setGrouped(grouped);
                adapter.setAutoExpand(false);
            }
            applyTheme(true);

            onRefresh(view);
        } catch (Exception e) {
        }
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    /**
     * Labels an expand button from arrFindTreeExpand: item 0 when expanded, item 1 when collapsed,
     * falling back to item 0 when the array has fewer than two entries. An empty array throws and
     * the text stays as it was.
     */
    protected void updateExpandButton(Button button, boolean expanded) {
        if (button == null) return;
        try {
            Resources res = button.getResources();
            List<String> list = Arrays.asList(res.getStringArray(R.array.arrFindTreeExpand));
            int selIndex = 0;

            if (list.size() >= 2) {
                if (!expanded)
                    selIndex = 1;
            }

            button.setText((CharSequence) list.get(selIndex));
        } catch (Exception e) {
        }
    }

    public boolean isShowingAll() {
        return showingAll;
    }

    /**
     * Restyles this page's background, find fields and toolbar buttons for the current theme. It
     * returns early when the theme name matches currentPath ignoring case, and stores the new name
     * before styling, so if a lookup fails partway the remaining styling is skipped until the
     * theme name changes.
     */
    public void applyTheme(boolean forceCheck) {
        try {
            if (currentPath.equalsIgnoreCase(ThemeHelper.getCurrentTheme()))
                return;
            currentPath = ThemeHelper.getCurrentTheme();

            View view = getRootView();
            ThemeHelper.setBackgroundColors(view.getContext(), false
                    , Color.parseColor(Colors.colorBlack)
                    , view.findViewById(R.id.layoutMain_Page));

            View topLayout = getTopPathLayout();
            View bottomLayout = getBottomPathLayout();
            View pathLayout = getPathLayout();

            // Text colors change only when both the top and bottom find fields exist: black on
            // light themes, white otherwise.
            EditText topFindText = (EditText) topLayout.findViewById(R.id.edFile_FindText);
            EditText bottomFindText = (EditText) bottomLayout.findViewById(R.id.edFile_FindText);
            if (topFindText != null && bottomFindText != null) {
                int fontColor = Color.WHITE;
                if (ThemeHelper.isLightTheme()) {
                    fontColor = Color.BLACK;
                }
                topFindText.setTextColor(ColorStateList.valueOf(fontColor));
                bottomFindText.setTextColor(ColorStateList.valueOf(fontColor));
            }

            // Alpha-zero color applied to the find buttons before their drawable styles.
            int transBackColor = Color.parseColor("#00000000");
            ThemeHelper.setBackgroundColorsByIds(view.getContext(), true, transBackColor
                    , R.id.btnFile_FindType, R.id.btnFile_Find);

            ThemeHelper.setBackgroundStyleByIds(view.getContext(), "btn_rect_trans_device", true
                    , R.id.btnFile_FindType, R.id.btnFile_Find);

            // The same fifteen buttons from the path section and both toolbar copies get a color
            // pass here and a drawable pass in the next call.
            ThemeHelper.setBackgroundColorsInView(view, true, Color.parseColor(Colors.colorBlack)
                    , pathLayout.findViewById(R.id.btnFind_Expand)
                    , topLayout.findViewById(R.id.btnToolBar_Reload)
                    , topLayout.findViewById(R.id.btnToolBar_FolderUp)
                    , topLayout.findViewById(R.id.btnToolBar_Sort)
                    , topLayout.findViewById(R.id.btnToolBar_FileDel)
                    , topLayout.findViewById(R.id.btnToolBar_Expand)
                    , topLayout.findViewById(R.id.btnFile_FindType)
                    , topLayout.findViewById(R.id.btnFile_Find)
                    , bottomLayout.findViewById(R.id.btnFile_FindType)
                    , bottomLayout.findViewById(R.id.btnFile_Find)
                    , bottomLayout.findViewById(R.id.btnToolBar_Reload)
                    , bottomLayout.findViewById(R.id.btnToolBar_FolderUp)
                    , bottomLayout.findViewById(R.id.btnToolBar_Sort)
                    , bottomLayout.findViewById(R.id.btnToolBar_FileDel)
                    , bottomLayout.findViewById(R.id.btnToolBar_Expand)
            );

            ThemeHelper.applyBackgrounds(view, "btn_rect_trans_device", true
                    , pathLayout.findViewById(R.id.btnFind_Expand)
                    , topLayout.findViewById(R.id.btnToolBar_Reload)
                    , topLayout.findViewById(R.id.btnToolBar_FolderUp)
                    , topLayout.findViewById(R.id.btnToolBar_Sort)
                    , topLayout.findViewById(R.id.btnToolBar_FileDel)
                    , topLayout.findViewById(R.id.btnToolBar_Expand)
                    , topLayout.findViewById(R.id.btnFile_FindType)
                    , topLayout.findViewById(R.id.btnFile_Find)
                    , bottomLayout.findViewById(R.id.btnFile_FindType)
                    , bottomLayout.findViewById(R.id.btnFile_Find)
                    , bottomLayout.findViewById(R.id.btnToolBar_Reload)
                    , bottomLayout.findViewById(R.id.btnToolBar_FolderUp)
                    , bottomLayout.findViewById(R.id.btnToolBar_Sort)
                    , bottomLayout.findViewById(R.id.btnToolBar_FileDel)
                    , bottomLayout.findViewById(R.id.btnToolBar_Expand)
            );

            ThemeHelper.setIconByName(topLayout.findViewById(R.id.btnOption), "ic_btn_setup");
            ThemeHelper.setIconByName(bottomLayout.findViewById(R.id.btnOption), "ic_btn_setup");

            try {
                // A missing file path layout is skipped without stopping the rest of the styling.
                getFilePathLayout().setBackgroundColor(Color.parseColor(Colors.colorBlack));
            } catch (Exception e1) {
            }

            // file path
            pathLayout.setBackgroundColor(Color.parseColor(Colors.colorBlack));
            ThemeHelper.applyBackgrounds(pathLayout, "btn_trans", true
                    , getCurPathText());
            try {
                getCurPathText().setTextColor(Color.parseColor(Colors.colorWhite));
            } catch (Exception e) {
            }

            // The find buttons of each toolbar copy get three passes in this order: transparent
            // color, btn_rect_trans_device, then btn_rect_black2.
            ThemeHelper.applyBackgroundsByIds(pathLayout, "btn_rect_gray", true
                    , R.id.btnFavor_All, R.id.btnFavor_Folder, R.id.btnFavor_File);
            ThemeHelper.setBackgroundColorsInViewByIds(topLayout, true, transBackColor
                    , R.id.btnFile_FindType, R.id.btnFile_Find);
            ThemeHelper.applyBackgroundsByIds(topLayout, "btn_rect_trans_device", true
                    , R.id.btnFile_FindType, R.id.btnFile_Find);
            ThemeHelper.applyBackgroundsByIds(topLayout, "btn_rect_black2", true
                    , R.id.btnFile_FindType, R.id.btnFile_Find);
            ThemeHelper.setBackgroundColorsInViewByIds(bottomLayout, true, transBackColor
                    , R.id.btnFile_FindType, R.id.btnFile_Find);
            ThemeHelper.applyBackgroundsByIds(bottomLayout, "btn_rect_trans_device", true
                    , R.id.btnFile_FindType, R.id.btnFile_Find);
            ThemeHelper.applyBackgroundsByIds(bottomLayout, "btn_rect_black2", true
                    , R.id.btnFile_FindType, R.id.btnFile_Find);
        } catch (Exception e2) {
        }
    }

    public boolean refreshFilter() {
        onRefresh(null);
        return false;
    }

    public boolean loadPath(String path) {
        onRefresh(null);
        return false;
    }

    /**
     * Shows path for this page. The file page builds breadcrumb segments, each the cumulative path
     * up to that part and passed through PathResolver.expandToken: a display path a/b/c yields a,
     * a/b and a/b/c. An empty display path yields the single segment "/". The list's toString also
     * becomes the adapter's currentPath. Other pages store the raw path on the adapter and set it
     * as the subtitle; the find page also writes it into the path text.
     */
    public void setCurrentPath(String path) {
        try {
            if (getPageType() == 0) {
                String displayPath = PathResolver.toDisplayPath(getRootView().getContext(), path);
                displayPath = FileUtils.trimSlashes(displayPath);

                String internalName = FileUtils.getInternalRootName(getRootView().getContext()).toLowerCase();
                String externalName = FileUtils.getExternalRootName(getRootView().getContext()).toLowerCase();
                // The raw path, not the display form, is lower-cased and tested as a leading part
                // of the lower-cased root names.
                boolean isInternal = internalName.startsWith(path.toLowerCase());
                boolean isExternal = externalName.startsWith(path.toLowerCase());

                if (isInternal || isExternal) {
                    // The internal or external root itself, or a folder above it, is displayed as
                    // the "#SD" storage root alone. The prefix test ignores case.
                    displayPath = FileUtils.getStorageRoot(getRootView().getContext(), "#SD");
                    displayPath = PathResolver.toDisplayPath(getRootView().getContext(), displayPath);
                    displayPath = FileUtils.trimSlashes(displayPath);
                }

                String[] split = displayPath.split("/");
                List<String> list = new ArrayList<>();
                for (int i = 0; i < split.length; i++) {
                    // An empty part from a doubled slash is skipped as a segment of its own, yet
                    // the inner loop still joins it into later segments: a//b yields a and a//b.
                    if (split[i].isEmpty())
                        continue;
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j <= i; j++) {
                        if (j == 0)
                            sb = new StringBuilder(split[j]);
                        else {
                            sb.append("/");
                            sb.append(split[j]);
                        }
                    }
                    String str3 = PathResolver.expandToken(getRootView().getContext(), sb.toString());
                    list.add(str3);
                }
                if (list.size() == 0)
                    list.add("/");

                getListAdapter().currentPath = list.toString();
                getPathAdapter().updateSegments(list);
            } else {
                getListAdapter().currentPath = path;
                ViewerHelper.setSubtitleAt(getListAdapter().currentPath);
                if (getPageType() == 4)
                    FileUtils.setTextView(getCurPathText(), path);
            }
        } catch (Exception e1) {
        }
    }

    public void resetList() {
        try {
            FileRowRenderer.resetList(getRootView().getContext(), getListAdapter(), true);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true for request codes 5010 (file page only), 5019, 5020 and 5029. Returns false for any other code
     * or when handling throws.
     */
    public boolean onRequestResult(int requestCode) {
        try {
            // The root view's context must be an Activity; otherwise the cast throws and the
            // method returns false.
            Activity actMain = (Activity) getRootView().getContext();

            switch (requestCode) {
                case 5010: {
                    // A folder listing belongs to the file page, whichever tab is selected.
                    if (getPageType() != 0) return false;
                    String path = ViewerHelper.getTransferStateHolder().getStringExtra2("file_list_path");
                    List<String> list = ViewerHelper.getTransferStateHolder().getStringListExtra("file_list");
                    // When no list arrives nothing changes, but the code is still reported
                    // handled.
                    if (list != null) {
                        FileRowRenderer.SortMode sort = FileRowRenderer.SortMode.NONE;
                        // Absolute listing paths are passed with SortMode.SORT, the others with
                        // SortMode.NONE.
                        if (PathResolver.isAbsolutePath(actMain, path)) {
                            sort = FileRowRenderer.SortMode.SORT;
                        }

                        FileRowRenderer.openSorted(actMain, getListAdapter()
                                , list, sort);

                        ViewerHelper.lastFolder = path;
                        setCurrentPath(path);
                        // Non-absolute folders are also remembered by storage kind: internal in
                        // lastSearch, external in lastAction, USB in language. lastSearch is one
                        // of the fallbacks read by case 5019.
                        if (!PathResolver.isAbsolutePath(actMain, ViewerHelper.lastFolder)) {
                            if (FileUtils.isInternalPath(actMain, ViewerHelper.lastFolder))
                                ViewerHelper.lastSearch = ViewerHelper.lastFolder;
                            else if (FileUtils.isExternalPath(actMain, ViewerHelper.lastFolder))
                                ViewerHelper.lastAction = ViewerHelper.lastFolder;
                            else if (FileUtils.isUsbPath(actMain, ViewerHelper.lastFolder))
                                ViewerHelper.language = ViewerHelper.lastFolder;
                        }
                    }

                    return true;
                }
                // Refreshes page info and hides the default download layer; 5019 does the same and
                // then, on the file page, loads a starting folder.
                case 5029:
                    ViewerHelper.refreshPageInfo(actMain);
                    ViewerHelper.hideDownloadLayerDefault(actMain);
                    return true;
                case 5019: {
                    ViewerHelper.refreshPageInfo(actMain);
                    ViewerHelper.hideDownloadLayerDefault(actMain);
                    if (getPageType() == 0) {
                        // Takes the first usable folder from lastFolder, lastSearch, the last
                        // history name, the default path and the #SD storage root, where usable
                        // means not "/" and not absolute by PathResolver; the #SD root is used
                        // even if it fails the test. For example, lastFolder "/" is rejected and a
                        // non-absolute lastSearch is taken. The choice is converted with
                        // toAbsolutePath before loadPath.
                        String path = "";
                        path = ViewerHelper.lastFolder;
                        if (path.equals("/") || PathResolver.isAbsolutePath(actMain, path))
                            path = "";
                        if (path.isEmpty())
                            path = ViewerHelper.lastSearch;
                        if (path.equals("/") || PathResolver.isAbsolutePath(actMain, path))
                            path = "";
                        if (path.isEmpty())
                            path = ViewerHelper.getLastHistoryName(actMain);
                        if (path.equals("/") || PathResolver.isAbsolutePath(actMain, path))
                            path = "";
                        if (path.isEmpty())
                            path = ViewerHelper.getDefaultPath();
                        if (path.equals("/") || PathResolver.isAbsolutePath(actMain, path))
                            path = "";
                        if (path.isEmpty())
                            path = FileUtils.getStorageRoot(actMain, "#SD");
                        if (path.equals("/") || PathResolver.isAbsolutePath(actMain, path))
                            path = FileUtils.getStorageRoot(actMain, "#SD");
                        path = PathResolver.toAbsolutePath(actMain, path);
                        loadPath(path);
                    }

                    return true;
                }
                // Any code not listed falls out of the switch and returns false.
                case 5020:
                    reloadList();
                    return true;
            }
        } catch (Exception e1) {
        }
        return false;
    }

    /**
     * Cached lookup of layoutFilePath; returns null, caching nothing, before init sets the root
     * view.
     */
    public View getFilePathLayout() {
        View result = null;
        try {
            if (filePathLayout == null) {
                View rootView = getRootView();
                if (rootView == null) return null;

                filePathLayout = rootView.findViewById(R.id.layoutFilePath);
            }
            result = filePathLayout;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Cached lookup of layoutToolBar_Bottom; returns null, caching nothing, before init sets the
     * root view.
     */
    public View getBottomToolbar() {
        View result = null;
        try {
            if (bottomToolbar == null) {
                View rootView = getRootView();
                if (rootView == null) return null;

                bottomToolbar = rootView.findViewById(R.id.layoutToolBar_Bottom);
            }
            result = bottomToolbar;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Cached lookup of layoutToolBar_Top; returns null, caching nothing, before init sets the root
     * view.
     */
    public View getTopToolbar() {
        View result = null;
        try {
            if (topToolbar == null) {
                View rootView = getRootView();
                if (rootView == null) return null;

                topToolbar = rootView.findViewById(R.id.layoutToolBar_Top);
            }
            result = topToolbar;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Opens the sort and search dialog preloaded with the stored sort mode, order and this page's
     * query. Only the file page saves a confirmed sort mode and order; every page takes the
     * confirmed search text as its adapter query. Reset clears the transfer holder's state and the
     * query on every page of the host before reloading this one; confirm also clears the holder
     * first.
     */
    public void showSortDialog(View view) {
        try {
            boolean local = false;
            if (getPageType() == 0) {
                local = true;
            }

            // Copied to a final local so the anonymous listener can read it.
            boolean finalLocal = local;
            FileSortDialog dialog = new FileSortDialog(view.getContext(), local
                    , ViewerHelper.getFileSort(), ViewerHelper.isSortDone()
                    , new FileSortDialog.FileSortListener() {
                @Override
                public boolean onReset(FileSortDialog dialog) {
                    boolean result = false;
                    try {
                        ViewerHelper.getTransferStateHolder().clearAll();
                        if (host != null) {
                            for (int pos = 0; pos < host.getItemCount(); pos++) {
                                try {
                                    // One page failing to clear its query does not stop the
                                    // others.
                                    host.getPage(pos).getListAdapter().setQuery("");
                                } catch (Exception e1) {
                                }
                            }
                        }
                        reloadList();
                        result = true;
                    } catch (Exception e) {
                    }
                    return result;
                }

                @Override
                public boolean onConfirm(FileSortDialog dialog, int sortMode, boolean sortOrder, String findText) {
                    try {
                        ViewerHelper.getTransferStateHolder().clearAll();
                        if (finalLocal) {
                            ViewerHelper.setFileSort(sortMode);
                            ViewerHelper.setSortDone(sortOrder);
                        }
                        getListAdapter().setQuery(findText);
                        reloadList();
                        return true;
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void onCancel(FileSortDialog dialog) {
                }
            });
            dialog.setFindText(getListAdapter().getQuery());
            dialog.show();
        } catch (Exception e1) {
        }
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Every refresh here ends in refreshToolbarState; the view may be null.
     */
    public void onRefresh(View view) {
        refreshToolbarState();
    }

    /**
     * Toggles check mode on the file, history and favorite pages: it leaves check mode when the
     * adapter reports all items checked, otherwise it checks everything and shows the delete
     * toolbar. On the bookmark and find pages it only leaves check mode.
     */
    public void onFileDelClick(View view) {
        try {
            if (getPageType() == 0 || getPageType() == 1 || getPageType() == 2) {
                if (hasCheckedItems()) {
                    refreshToolbarState();
                } else {
                    selectAll();
                }
            } else {
                onRefresh(view);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cached lookup of layoutFileMenu_Del; with no root view the dereference throws and null is
     * returned.
     */
    public View getDelMenuView() {
        try {
            if (delMenuView == null) {
                delMenuView = getRootView().findViewById(R.id.layoutFileMenu_Del);
            }
            return delMenuView;
        } catch (Exception e) {
            return null;
        }
    }

    public void onViewChanged() {
    }

    /**
     * Passed as the last argument of every bindRow call; this class returns an empty string.
     */
    public String getPathTitle() {
        return "";
    }
}
