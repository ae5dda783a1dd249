/*
 * Embeds a read-only PathPage browser in a full-screen dialog so the user can pick a folder, and
 * returns the folder listed last to the listener. The browser reports through a main-looper
 * Handler: code 5010 fills the list and records the listed folder in the shared
 * ViewerHelper.lastFolder, and code 5019 reloads from a fallback chain of remembered paths.
 * Because listing overwrites that shared field, its value at construction time is kept in
 * mainFolder and written back on Select, Cancel and back-cancel.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvario.easyview.filebrowser.PathPage;
import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.easyview.o.R;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;

import java.util.List;

import app.book.nav.FileUtils;

public class FolderPickerDialog extends BaseDialog {

    public interface FolderPickerListener {
        void onSelected(FolderPickerDialog dialog, String selectedPath);
        void onCancelled(FolderPickerDialog dialog);
    }

    private static final BaseDialog.Style theme = BaseDialog.Style.DARK_FULL;
    private final FolderPickerListener listener;
    private PathPage fileBrowser = null;
    /**
     * Created before the browser is initialised, so that PathPage receives a non-null handler.
     */
    private Handler handler = null;
    // The picker lists through the shared lastFolder; the main Files tab gets its own back on close.
    private final String mainFolder = ViewerHelper.lastFolder;

    @SuppressLint("InflateParams")
    public FolderPickerDialog(Context context, String initialPath, FolderPickerListener listener) {
        super(context, R.layout.main_page, R.id.layoutBannerMain, theme, true);
        this.listener = listener;
        createHandler();
        fileBrowser = new PathPage();
        // Editing is turned off before init is called.
        fileBrowser.canEdit = false;
        fileBrowser.init(contentView, 0, null, handler);
        fileBrowser.loadPath(initialPath);

        // set dialog properties
        dialog = getBuilder().setPositiveButton(R.string.select, (dialog, id) -> onPositiveClicked(dialog, id))
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> onNegativeClicked(dialog, id))
                .setOnCancelListener(dialog -> onCancelled(dialog)).create();
        dialog.setView(contentView);
    }

    /**
     * 다이얼로그 닫기
     */
    private void onCancelled(DialogInterface dialog) {
        ViewerHelper.lastFolder = mainFolder;
        try {
            if (listener != null)
                listener.onCancelled(this);
        } catch (Exception ignore) { }
    }

    /**
     * Create message handler
     */
    private void createHandler() {
        // Bound to the main looper, so list updates from messages touch views on the UI thread.
        handler = new Handler(Looper.getMainLooper(), msg -> handleMessage(msg));
    }

    /**
     * Handle messages from file browser
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 5010: {
                // fill list
                String past = ViewerHelper.transferStateHolder().getStringExtra2("file_list_path");
                List<String> filteredPaths = ViewerHelper.transferStateHolder().getStringListExtra("file_list");
                if (filteredPaths != null) {
                    FileRowRenderer.SortMode sort = FileRowRenderer.SortMode.NONE;
                    // Entries are sorted only when PathResolver counts the folder as absolute;
                    // other paths keep their given order.
                    if (PathResolver.isAbsolutePath(contentView.getContext(), past))
                        sort = FileRowRenderer.SortMode.SORT;
                    FileRowRenderer.openSorted(contentView.getContext(), fileBrowser.getListAdapter(), filteredPaths, sort);
                    ViewerHelper.lastFolder = past;
                    fileBrowser.setCurrentPath(past);
                    // For a non-absolute folder, the first storage kind that matches decides which
                    // remembered field takes it: internal goes to lastSearch, external to
                    // lastAction and USB to language.
                    if (! PathResolver.isAbsolutePath(contentView.getContext(), ViewerHelper.lastFolder)) {
                        if (FileUtils.isInternalStoragePath(contentView.getContext(), ViewerHelper.lastFolder))
                            ViewerHelper.lastSearch = ViewerHelper.lastFolder;
                        else if (FileUtils.isExternalStoragePath(contentView.getContext(), ViewerHelper.lastFolder))
                            ViewerHelper.lastAction = ViewerHelper.lastFolder;
                        else if (FileUtils.isUsbStoragePath(contentView.getContext(), ViewerHelper.lastFolder))
                            ViewerHelper.language = ViewerHelper.lastFolder;
                    }
                }
                return true;
            }

            case 5019: {
                // refresh file list
                ViewerHelper.refreshPageInfo(contentView.getContext());
                String newPath = ViewerHelper.lastFolder;
                String altPath = "";
                // Takes the first usable path in this order: lastFolder, lastSearch, the last file
                // name, the default path, then the #SD alias. A candidate is usable when it is not
                // "/" and not absolute. For example, a lastFolder of "/" and an absolute
                // lastSearch fall through to the last file name.
                if (!newPath.equals("/") && !PathResolver.isAbsolutePath(contentView.getContext(), newPath))
                    altPath = newPath;
                if (altPath.isEmpty()) {
                    altPath = ViewerHelper.lastSearch;
                    if (altPath.equals("/") || PathResolver.isAbsolutePath(contentView.getContext(), altPath))
                        altPath = "";
                }
                if (altPath.isEmpty()) {
                    altPath = ViewerHelper.getLastFileName(contentView.getContext());
                    if (altPath.equals("/") || PathResolver.isAbsolutePath(contentView.getContext(), altPath))
                        altPath = "";
                }
                if (altPath.isEmpty())
                    altPath = ViewerHelper.getDefaultPath();
                if (altPath.equals("/") || PathResolver.isAbsolutePath(contentView.getContext(), altPath))
                    altPath = "";
                if (altPath.isEmpty())
                    altPath = FileUtils.resolvePathAlias(contentView.getContext(), "#SD");
                if (altPath.equals("/") || PathResolver.isAbsolutePath(contentView.getContext(), altPath))
                    altPath = FileUtils.resolvePathAlias(contentView.getContext(), "#SD");
                // Whichever candidate won is converted to absolute form before PathPage loads it.
                String absPath = PathResolver.toAbsolutePath(contentView.getContext(), altPath);
                fileBrowser.loadPath(absPath);
                return true;
            }

            default:
                break;
        }
        // Other codes return false, leaving them to the Handler's own handleMessage.
        return false;
    }

    /**
     * Confirm path selection
     */
    private void onPositiveClicked(DialogInterface dialog, int id) {
        try {
            if (listener != null) {
                // The selection is the folder the picker lists last (set at 5010). A null or empty
                // value is reported as a cancel.
                String path = ViewerHelper.lastFolder;
                // Restored before the listener runs, so a listener that reads lastFolder sees the
                // main tab's value.
                ViewerHelper.lastFolder = mainFolder;
                if (path != null && (! path.isEmpty()))
                    listener.onSelected(this, path);
                else
                    listener.onCancelled(this);
            }
        } catch (Exception ignore) { }
    }

    /**
     * Cancel path selection
     */
    private void onNegativeClicked(DialogInterface dialog, int id) {
        ViewerHelper.lastFolder = mainFolder;
        try {
            if (listener != null)
                listener.onCancelled(this);
        } catch (Exception ignore) { }
    }
}
