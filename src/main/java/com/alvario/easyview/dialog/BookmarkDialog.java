/*
 * Shows the saved bookmarks in a full-screen dark dialog as an expandable list, lets the user open
 * a bookmarked file, and offers delete and clear-all from a long-press popup menu. The constructor
 * wires an ExpandableSearchList callback object that binds group and child rows through
 * FileRowRenderer, sends clicks to onBookmarkChosen and turns long presses into the popup menu.
 * The selectedPath field carries the long-pressed entry from that menu through the confirmation to
 * onDeleteConfirmed. After the first load and after every clear or delete, reloadBookmarks
 * rebuilds the rows from ViewerHelper and reapplies the expanded flag, which the expand button
 * flips.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.easyview.o.R;
import com.alvario.easyview.support.ThemeHelper;
import com.alvario.easyview.support.ViewerHelper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.book.nav.ExpandableSearchList;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;

public class BookmarkDialog extends BaseDialog {

    /**
     * Callbacks to the owner: onBookmarkSelected returns true to have the dialog dismiss itself or
     * false to keep it open, and onClosed runs when the dialog is cancelled.
     */
    public interface BookmarkListener {
        boolean onBookmarkSelected(BookmarkDialog dialog, String strBookmark);
        void onClosed(BookmarkDialog dialog);
    }

    private static final BaseDialog.Style theme = BaseDialog.Style.DARK_FULL;
    private final BookmarkListener listener;

    private ExpandableSearchList treeAdapter = null;
    /**
     * Raw entry string of the file last long-pressed or chosen, read by onDeleteConfirmed. It is
     * reset to empty at the start of each click and long press, so a stale entry is not the one
     * deleted.
     */
    private String selectedPath = "";
    /**
     * Whether all groups are expanded; seeded from the constructor, flipped by the expand button
     * and reapplied after every reload.
     */
    private boolean expanded = false;

    @SuppressLint("InflateParams")
    public BookmarkDialog(Context context, boolean grouped, boolean expand, BookmarkListener listener) {
        super(context, R.layout.dialog_bookmark, R.id.layoutBannerMain, theme, true);
        this.listener = listener;
        this.expanded = expand;
        ExpandableListView list = contentView.findViewById(R.id.lvFile_Bookmark);
        // The same row layout is passed for groups and children, so the bind callbacks below show
        // or hide the tree icon and the vertical line to tell them apart.
        treeAdapter = new ExpandableSearchList(contentView.getContext(), list, grouped, R.layout.lv_file_list, R.layout.lv_file_list);
        treeAdapter.setListener(new ExpandableSearchList.Listener() {
            /**
             * Popup menu item click: 9 = delete bookmark, 10 = clear all bookmarks
             */
            private boolean onMenuItemClick(View v, MenuItem item) {
                try {
                    int itemId = item.getItemId();
                    if (itemId == 9)
                        confirmDelete(v.getContext());
                    else if (itemId == 10)
                        confirmClear(v.getContext());
                } catch (Exception ignore) {
                }
                // Always consumes the click, even for an unknown id or when building a
                // confirmation throws.
                return true;
            }

            @Override
            public boolean onChildLongClick(ExpandableSearchList adapter, View v, String selectedPath, int groupPosition, int childPosition, long id) {
                try {
                    // Converts the group and child pair to a flat position, so child long presses
                    // share the onItemLongClick path.
                    return onItemLongClick(adapter, v, selectedPath, adapter.toFlatPosition(groupPosition, childPosition), id);
                }
                catch (Exception ignore) {
                }
                return false;
            }

            @Override
            public void onBindGroup(ExpandableSearchList adapter, String text, int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
                if (v == null)
                    return;
                try {
                    LibraryEntry entry = LibraryEntry.parse(text);
                    if (entry == null)
                        return;
                    ImageView expand = (ImageView) v.findViewById(R.id.imgTree_Group);
                    if (adapter.isGrouped()) {
                        // With grouping, the icon follows the group state: a group with no
                        // children gets image resource 0 (cleared), an expanded one the minus icon
                        // and a collapsed one the plus icon. Without grouping the icon is hidden.
                        if (adapter.getChildCount(groupPosition) == 0)
                            expand.setImageResource(0);
                        else if (isExpanded)
                            expand.setImageResource(R.drawable.ic_btn_menu_minus);
                        else
                            expand.setImageResource(R.drawable.ic_btn_menu_plus);
                        FileUtils.showView(expand);
                    }
                    else {
                        FileUtils.hideView(expand);
                    }
                    FileUtils.hideView(v.findViewById(R.id.txtLineVert_Group));
                    // Groups are rendered with -1 as the child position and true for the flag,
                    // unlike the child call in onBindChild.
                    FileRowRenderer.bindRow(3, false, adapter, v, groupPosition, -1, true, entry, "");
                } catch (Exception e) { }
            }

            @Override
            public void onFilter(ExpandableSearchList adapter, String basePath, boolean expanded, List<String> grouped, HashMap<String, List<String>> childList) {
                if (grouped == null || childList == null)
                    return;
                try {
                    // Runs only when both lists are supplied, and adds the base path to the
                    // adapter as a child keyed by itself.
                    adapter.addChild(basePath, basePath);
                } catch (Exception e) { }
            }

            @Override
            public boolean onLongClick(ExpandableSearchList adapter, View v, String selectedPath) {
                // Plain long clicks are left unhandled; the row menu comes from onItemLongClick
                // instead.
                return false;
            }

            @Override
            public boolean onGroupClick(ExpandableSearchList adapter, View v, String selectedPath, int groupPosition, long id) {
                try {
                    // A group with children returns false, so the click is not consumed here. Only
                    // a childless group is treated as a bookmark and passed to onBookmarkChosen.
                    if (adapter.hasChildren(groupPosition)) {
                        return false;
                    }
                    BookmarkDialog.this.selectedPath = "";
                    return onBookmarkChosen(adapter, selectedPath);
                } catch (Exception ignore) {
                }
                return false;
            }

            /**
             * Long press on a bookmark: show the delete / clear menu for files
             */
            @Override
            public boolean onItemLongClick(ExpandableSearchList adapter, View v, String selectedPath, int position, long id) {
                try {
                    BookmarkDialog.this.selectedPath = "";
                    if (adapter == null)
                        return false;
                    LibraryEntry entry = LibraryEntry.parse(selectedPath);
                    if (entry == null)
                        return false;
                    // Directories get no menu, but the press is still consumed by the true
                    // returned at the end.
                    boolean isFile = !new File(entry.getPath()).isDirectory();
                    String name = entry.getName();
                    if (isFile) {
                        BookmarkDialog.this.selectedPath = selectedPath;
                        // Falls back to the entry's name when the stored string is empty.
                        if (BookmarkDialog.this.selectedPath == null || BookmarkDialog.this.selectedPath.isEmpty())
                            BookmarkDialog.this.selectedPath = name;
                        PopupMenu popup = new PopupMenu(v.getContext(), v);
                        Menu menu = popup.getMenu();
                        // Item ids 9 and 10 must match the checks in onMenuItemClick.
                        menu.add(1, 9, 0, R.string.bookmark_del);
                        menu.add(1, 10, 0, R.string.bookmark_clear);
                        popup.setOnMenuItemClickListener(item -> onMenuItemClick(v, item));
                        popup.show();
                    }
                } catch (Exception ignore) {
                }
                return true;
            }

            @Override
            public void onBindChild(ExpandableSearchList adapter, String text, int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
                if (v == null)
                    return;
                try {
                    if (adapter.isGrouped()) {
                        // In grouped mode a child keeps the icon slot (through makeInvisible) and
                        // shows the vertical line, so it lines up indented under its group. In
                        // flat mode both are hidden.
                        FileUtils.makeInvisible(v.findViewById(R.id.imgTree_Group), false);
                        FileUtils.showView(v.findViewById(R.id.txtLineVert_Group));
                    }
                    else {
                        FileUtils.hideView(v.findViewById(R.id.imgTree_Group));
                        FileUtils.hideView(v.findViewById(R.id.txtLineVert_Group));
                    }
                    LibraryEntry item = LibraryEntry.parse(text);
                    if (item == null)
                        return;
                    FileRowRenderer.bindRow(3, false, adapter, v, groupPosition, childPosition, false, item, "");
                } catch (Exception e) { }
            }

            @Override
            public boolean onChildClick(ExpandableSearchList adapter, View v, String selectedPath, int groupPosition, int childPosition, long id) {
                try {
                    BookmarkDialog.this.selectedPath = "";
                    return onBookmarkChosen(adapter, selectedPath);
                } catch (Exception ignore) {
                }
                return false;
            }
        });
        // The cancel listener is the only route to listener.onClosed. Because dismiss() does not
        // fire it, the close button below closes the dialog without calling onClosed.
        dialog = getBuilder().setOnCancelListener(dialog -> onCancelled(dialog)).create();
        dialog.setView(contentView);

        Button btnFindTreeExpand = contentView.findViewById(R.id.btnBookmark_Expand);
        if (btnFindTreeExpand != null)
            btnFindTreeExpand.setOnClickListener(v -> toggleExpand(context, v));

        // 닫기 버튼
        ImageButton btnFindClose = contentView.findViewById(R.id.btnBookmark_Close);
        if (btnFindClose != null)
            btnFindClose.setOnClickListener(this::onCloseClicked);

        // Loaded last, once the listener, dialog and buttons exist, because reloadBookmarks also
        // sets the expand button's label.
        reloadBookmarks(contentView.getContext());
    }

    /**
     * 전체 삭제 컨펌
     */
    private void confirmClear(Context context) {
        try {
            String msg = FileUtils.getString(context, R.string.dlg_bookmark_clear);
            // OK on this confirmation runs onClearConfirmed. The builder is handed to
            // ThemeHelper.applyDialogBackground only after its message and buttons are set.
            final AlertDialog.Builder builder = FileUtils.createDialogBuilder(context);
            builder.setMessage(msg)
                    .setPositiveButton(FileUtils.getString(context, R.string.btn_ok), (dialog, id1) -> onClearConfirmed(context, dialog, id1))
                    .setNegativeButton(FileUtils.getString(context, R.string.btn_cancel), null);
            ThemeHelper.applyDialogBackground(builder);
        }
        catch (Exception ignore) { }
    }

    /**
     * 북마크 삭제 컨펌
     */
    private void confirmDelete(Context context) {
        // OK deletes whatever selectedPath holds at that moment, which is the entry stored by the
        // last long press.
        try {
            String msg = FileUtils.getString(context, R.string.dlg_bookmark_del);
            final AlertDialog.Builder builder = FileUtils.createDialogBuilder(context);
            builder.setMessage(msg)
                    .setPositiveButton(FileUtils.getString(context, R.string.btn_ok), (dialog, id1) -> onDeleteConfirmed(context, dialog, id1))
                    .setNegativeButton(FileUtils.getString(context, R.string.btn_cancel), null);
            ThemeHelper.applyDialogBackground(builder);
        }
        catch (Exception ignore) { }
    }

    /**
     * 전체 삭제
     */
    private void onClearConfirmed(Context context, DialogInterface dialog, int id) {
        try {
            // clear the bookmarks
            ViewerHelper.clearBookmarks();
            FileUtils.showToast(context, R.string.msg_bookmark_clear);
            // Reloads so the list reflects the emptied bookmark store.
            reloadBookmarks(context);
        } catch (Exception ignore) { }
    }

    /**
     * 북마크 삭제
     */
    private void onDeleteConfirmed(Context context, DialogInterface dialog, int id) {
        try {
            // delete a bookmark
            boolean deleted = ViewerHelper.removeBookmarkByPath(this.selectedPath);
            // The toast appears only when ViewerHelper reports a removal; the list reloads either
            // way.
            if (deleted) {
                FileUtils.showToast(context, R.string.msg_bookmark_del);
            }
            reloadBookmarks(context);
        } catch (Exception ignore) { }
    }

    /**
     * 다이얼로그가 취소되었을 때
     */
    private void onCancelled(DialogInterface dialog) {
        try {
            if (listener != null) {
                listener.onClosed(this);
            }
        } catch (Exception ignore) { }
    }

    /**
     * Expand / Collapse all bookmark groups.
     */
    private void toggleExpand(Context context, View v) {
        try {
            // Flips the flag first, so that expandAll and the label update both see the new state.
            this.expanded = !this.expanded;
            treeAdapter.expandAll(this.expanded);
            updateExpandButton(context);
        } catch (Exception ignore) { }
    }

    private void onCloseClicked(View v) {
        try {
            dialog.dismiss();
        } catch (Exception ignore) { }
    }

    /**
     * Update the bookmark expand button label.
     */
    private void updateExpandButton(Context context) {
        try {
            if (treeAdapter == null)
                return;
            // update the expand button text
            Button btn = (Button) contentView.findViewById(R.id.btnBookmark_Expand);
            List<String> txtArray = Arrays.asList(context.getResources().getStringArray(R.array.arrFindTreeExpand));
            // Picks index 1 when collapsed and the array has at least two entries, otherwise index
            // 0. For example, expanded false with two labels gives entry 1, while expanded true or
            // a one-entry array gives entry 0.
            String expandStr = txtArray.get((txtArray.size() >= 2 && !this.expanded) ? 1 : 0);
            btn.setText(expandStr);
        } catch (Exception ignore) { }
    }

    /**
     * 북마크 선택 처리
     */
    private boolean onBookmarkChosen(ExpandableSearchList adapter, String selectedPath) {
        try {
            this.selectedPath = "";
            LibraryEntry entry = LibraryEntry.parse(selectedPath);
            if (entry == null)
                return false;
            // Directories are ignored and return false; only file entries reach the listener.
            if (!(new File(entry.getPath()).isDirectory())) {
                this.selectedPath = selectedPath;
                // The dialog closes only when the listener accepts the choice. Otherwise it stays
                // open and false is returned to the adapter.
                if (listener != null && listener.onBookmarkSelected(this, selectedPath)) {
                    dialog.dismiss();
                    return true;
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * 북마크를 다시 표시
     */
    private boolean reloadBookmarks(Context context) {
        try {
            // update the expand button
            updateExpandButton(context);
            // refresh bookmark rows
            treeAdapter.setAutoExpand(false);
            String[] paths = ViewerHelper.getBookmarkPaths();
            // expandAll runs and true is returned only when openPaths reports success. A failure
            // or an exception returns false and leaves the expansion untouched.
            if (FileRowRenderer.openPaths(context, treeAdapter, paths)) {
                // set initial expanded state
                treeAdapter.expandAll(this.expanded);
                return true;
            }
        } catch (Exception ignore) { }
        return false;
    }

}
