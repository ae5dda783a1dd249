/*
 * Lets the user browse folders and pick a file, and in image mode also set a background picture's
 * scale, alpha, black-and-white flag, or a built-in paper. The constructor chooses the extension
 * filter and starting values from the select type. setup then fixes a starting folder, wires the
 * controls and the ExpandableSearchList, and starts the first load. Loading is asynchronous:
 * loadDirectory asks the shared transfer-state holder to list a folder and passes the main-thread
 * handler. When message 5010 arrives, handleFileList reads the list and its path back from the
 * holder, fills the tree and highlights the entry nearest selectedPath. Folder rows load that
 * folder; file rows are reported through SelectListener.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.alvario.easyview.ezview.BackgroundFit;
import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.easyview.o.R;

import app.book.nav.ExpandableSearchList;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class FileSelectDialog extends BaseDialog {

    /**
     * Read only in the constructor to choose the extension filter and starting values; ffFolder
     * and ffAll both leave the filter empty and keep the font defaults.
     */
    public enum FileSelectType {
        ffFolder,
        ffAll,
        ffFont,
        ffImage
    }

    /**
     * Receives user actions from the dialog. Only the result of onFileChosen is used: it becomes
     * the return value of the tree's click handlers. The boolean results of the other callbacks
     * are ignored.
     */
    public interface SelectListener {
        boolean onFileChosen(FileSelectDialog dialog, String path);
        boolean onBackPaperChosen(FileSelectDialog dialog, int resId);
        boolean onNoUseSelected(FileSelectDialog dialog);
        boolean onBwToggled(FileSelectDialog dialog, boolean checked);
        boolean onImageScaleChanged(FileSelectDialog dialog, BackgroundFit scale);
        boolean onAlphaChanged(FileSelectDialog dialog, int alpha);
        void onDismissed(FileSelectDialog dialog);
    }

    /**
     * Style passed to BaseDialog for every instance.
     */
    private static final BaseDialog.Style DEFAULT_STYLE =  Style.DARK_FULL;
    /**
     * Starting folder resolved in setup; loadDirectory also falls back to it when neither the
     * requested path nor currentDir is set.
     */
    public String currentPath = "";
    public boolean directoryOnly = false;
    public boolean imageMode = false;
    /**
     * Initial value from ViewerHelper in image mode, otherwise 100; updated whenever the alpha
     * spinner yields a number.
     */
    public int imageAlpha = 100;
    public boolean blackWhite = false;
    public BackgroundFit imageScale = BackgroundFit.STRETCH;
    /**
     * Lower-cased, trimmed extension list handed to loadFileList; empty for folder and all-files
     * modes.
     */
    public String fileFilter = "";
    /**
     * Folder of the listing last delivered to handleFileList; navigateUp and reloadCurrent work
     * from it, so it only changes once a load completes.
     */
    public String currentDir = "";
    /**
     * Entry last chosen or preselected; handleFileList uses it to choose which row to highlight
     * after each load.
     */
    public String selectedPath = "";

    private SelectListener listener = null;
    private ExpandableSearchList fileTree = null;

    /**
     * Bound to the main looper so list-loaded messages are handled on the UI thread, where the
     * tree may be touched.
     */
    private Handler handler = null;


    /**
     * Resolves the type-specific defaults into locals and hands everything to setup, which does
     * the real construction; no listing appears until the load started there completes.
     */
    public FileSelectDialog(Context context, FileSelectType ft, SelectListener listener) {
        super(context, R.layout.dialog_file_select, R.id.layoutBannerMain, DEFAULT_STYLE, true);
        // Adjusts the dialog height using the navigation-bar spacer view from the layout.
        adjustHeight(contentView.findViewById(R.id.spaceNaviBar));


        // Non-image types start from the user font path with CENTER fit; ffImage replaces all of
        // these with the stored background-image settings.
        String filePath = ViewerHelper.getFontUser();
        BackgroundFit bgMode = BackgroundFit.CENTER;
        boolean bImageMode = false;
        String allowExt = "";

        // Outside image mode these take the field initialisers, so alpha is 100 and
        // black-and-white is off.
        int nAlpha = imageAlpha;
        boolean bBw = blackWhite;

        if (ft == FileSelectType.ffFolder) {
            allowExt = "";
        } else if (ft == FileSelectType.ffFont) {
            allowExt = FileTypes.getFontExtensions();
        } else if (ft == FileSelectType.ffImage) {
            allowExt = FileTypes.getImageExtensions();
            bImageMode = true;
            filePath = ViewerHelper.getColorBackImage();
            bgMode = ViewerHelper.getColorBackImageMode();
            nAlpha = ViewerHelper.getColorBackImageAlpha();
            bBw = ViewerHelper.isColorBackImageBw();
        }

        selectedPath = filePath;
        // When the path cannot be parsed, dirName stays empty and setup falls back through the
        // remembered locations.
        LibraryEntry fle = LibraryEntry.parse(filePath);
        String dirName = (fle != null) ? FileUtils.getFolderPath(fle.getPath()) : "";
        // bOnlyDir is always passed as false here, so directoryOnly stays false for every select
        // type.
        setup(context, filePath, dirName, allowExt, false, bImageMode, bgMode, nAlpha, bBw, listener);
    }

    @SuppressLint("InflateParams")
    private void setup(Context context, String path, String dirPath, String extType, boolean bOnlyDir,
                       boolean bImg, BackgroundFit bgMode, int alpha, boolean bw, SelectListener listener) {

        this.listener = listener;
        this.directoryOnly = bOnlyDir;
        this.imageMode = bImg;
        this.imageScale = bgMode;
        this.imageAlpha = alpha;
        this.blackWhite = bw;


        // extType must be non-null; the constructor always passes a string, at least the empty
        // one.
        this.fileFilter = extType.toLowerCase().trim();


        if (dirPath != null) {
            currentPath = dirPath.trim();
        }

        // Each remembered location is tried in turn: last folder, last search, last file name,
        // default path, then the resolved "#SD" root. A candidate equal to "/" or one that
        // PathResolver.isAbsolutePath accepts is cleared before the next is tried. The final "#SD"
        // value is not checked.
        if (currentPath.isEmpty()) {
            currentPath = ViewerHelper.lastFolder;
            if (currentPath.equals("/") || PathResolver.isAbsolutePath(context, currentPath)) {
                currentPath = "";
            }
            if (currentPath.isEmpty()) {
                currentPath = ViewerHelper.lastSearch;
            }
            if (currentPath.equals("/") || PathResolver.isAbsolutePath(context, currentPath)) {
                currentPath = "";
            }
            if (currentPath.isEmpty()) {
                currentPath = ViewerHelper.getLastFileName(context);
            }
            if (currentPath.equals("/") || PathResolver.isAbsolutePath(context, currentPath)) {
                currentPath = "";
            }
            if (currentPath.isEmpty()) {
                currentPath = ViewerHelper.getDefaultPath();
            }
            if (currentPath.equals("/") || PathResolver.isAbsolutePath(context, currentPath)) {
                currentPath = "";
            }
            if (currentPath.isEmpty()) {
                currentPath = FileUtils.resolvePath(context, "#SD");
            }
        }
        // Whichever source won, the path is made absolute, normalised and cleaned before it is
        // first loaded.
        currentPath = PathResolver.normalizePath(context, PathResolver.toAbsolutePath(context, currentPath));
        currentPath = FileUtils.cleanPath(currentPath);

        // Must be created before navigateTo at the end of setup, because loadDirectory passes this
        // handler to loadFileList.
        handler = new Handler(Looper.getMainLooper(), this::handleMessage);

        LinearLayout layoutImageMenu = contentView.findViewById(R.id.layoutImageMenu);
        // Scale, alpha, black-and-white and paper controls are visible only when choosing a
        // background image.
        if (imageMode) {
            FileUtils.showView(layoutImageMenu);
        } else {
            FileUtils.hideView(layoutImageMenu);
        }



        Button btnReload = contentView.findViewById(R.id.btnFile_PathReload);
        if (btnReload != null) {
            btnReload.setOnClickListener(v -> onReloadClick(context, v));
        }

        Button btnPrev = contentView.findViewById(R.id.btnFile_PathPrev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(v -> onPrevClick(context, v));
        }



        // When "#EXT_SD" resolves to empty, both storage shortcut buttons are hidden, though their
        // click listeners are still attached below.
        String extSd = FileUtils.resolvePath(context, "#EXT_SD");

        Button btnSd = contentView.findViewById(R.id.btnFile_Path_SD);
        Button btnExtSd = contentView.findViewById(R.id.btnFile_Path_ExtSD);

        if (extSd.isEmpty()) {
            FileUtils.hideView(btnSd);
            FileUtils.hideView(btnExtSd);
        }


        if (btnSd != null) {
            btnSd.setOnClickListener(v -> onSdClick(context, v));
        }

        if (btnExtSd != null) {
            btnExtSd.setOnClickListener(v -> onExtSdClick(context, v));
        }

        // Each preset paper button reports a fixed drawable id to the listener; the dialog keeps
        // no state of its own for it.
        ImageButton btnBackImage01 = contentView.findViewById(R.id.btnBackImage01);
        if (btnBackImage01 != null) {
            btnBackImage01.setOnClickListener(this::onBackPaper01Click);
        }
        ImageButton btnBackImage02 = contentView.findViewById(R.id.btnBackImage02);
        if (btnBackImage02 != null) {
            btnBackImage02.setOnClickListener(this::onBackPaper02Click);
        }
        ImageButton btnBackImage03 = contentView.findViewById(R.id.btnBackImage03);
        if (btnBackImage03 != null) {
            btnBackImage03.setOnClickListener(this::onBackPaper03Click);
        }
        ImageButton btnBackImage04 = contentView.findViewById(R.id.btnBackImage04);
        if (btnBackImage04 != null) {
            btnBackImage04.setOnClickListener(this::onBackPaper04Click);
        }


        Button btnNoUse = contentView.findViewById(R.id.btnFile_NoUse);
        if (btnNoUse != null) {
            btnNoUse.setOnClickListener(this::onNoUseClick);
        }

        Spinner spinScale = contentView.findViewById(R.id.spinImageMode);
        if (spinScale != null) {
            try {
                // Spinner positions map one-to-one to BackgroundFit codes, as fromCode below
                // shows; an out-of-range code selects position 0. For example, code 5 with three
                // items gives position 0.
                int syMode = imageScale.getCode();
                spinScale.setSelection((syMode < 0 || syMode >= spinScale.getCount()) ? 0 : syMode);
            } catch (Exception ignored) {}

            spinScale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reports the new fit to the listener only; the imageScale field is not
                    // updated here.
                    BackgroundFit sy = BackgroundFit.fromCode(position);
                    if (listener != null) {
                        listener.onImageScaleChanged(FileSelectDialog.this, sy);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        Spinner spinnerAlpha = contentView.findViewById(R.id.spinImageAlpha);
        if (spinnerAlpha != null) {
            // Preselects the item whose text matches the current alpha value.
            FileUtils.selectSpinnerItem(spinnerAlpha, String.valueOf(imageAlpha));
            spinnerAlpha.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        String sAlpha = (String)parent.getItemAtPosition(position);
                        // The item text goes through extractNumber before parsing. If parsing
                        // fails, the exception is swallowed: imageAlpha keeps its old value and no
                        // callback fires.
                        sAlpha = FileUtils.extractNumber(sAlpha);
                        imageAlpha = Integer.parseInt(sAlpha);
                        if (listener != null) {
                            listener.onAlphaChanged(FileSelectDialog.this, imageAlpha);
                        }
                    } catch (Exception ignored) {}
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        }

        CheckBox chkImageBW = contentView.findViewById(R.id.chkImageBW);
        if (chkImageBW != null) {
            // Initial state comes from ViewerHelper's stored flag, not from the blackWhite field,
            // which differs from that flag outside image mode.
            chkImageBW.setChecked(ViewerHelper.isColorBackImageBw());
            chkImageBW.setOnCheckedChangeListener(this::onBwChanged);
        }



        ExpandableListView lv = contentView.findViewById(R.id.lvFile_File);
        // Groups and children are inflated from the same row layout.
        fileTree = new ExpandableSearchList(contentView.getContext(), lv, false, R.layout.lv_file_list, R.layout.lv_file_list);
        fileTree.setListener(new ExpandableSearchList.Listener() {

            // Group long clicks are consumed without any action.
            @Override
            public boolean onItemLongClick(ExpandableSearchList adapter, View view, String item, int groupPosition, long id) {
                return true;
            }

            @Override
            public boolean onGroupClick(ExpandableSearchList adapter, View view, String item, int groupPosition, long id) {
                try {
                    // Groups with children return false so the list itself expands or collapses
                    // them; childless groups act as a normal item click.
                    if (adapter.hasChildren(groupPosition)) {
                        return false;
                    }
                    return onItemClicked(adapter, item);
                } catch (Exception ignore) {
                }
                return false;
            }

            @Override
            public boolean onChildLongClick(ExpandableSearchList adapter, View view, String item, int groupPosition, int childPosition, long id) {
                try {
                    // Converts to a flat position and forwards to the group long-click handler
                    // above, which consumes the event.
                    int child = adapter.getFlatPosition(groupPosition, childPosition);
                    return onItemLongClick(adapter, view, item, child, id);
                } catch (Exception ignore) {
                }
                return false;
            }



            @Override
            public boolean onChildClick(ExpandableSearchList adapter, View view, String item, int groupPosition, int childPosition, long id) {
                try {
                    return onItemClicked(adapter, item);
                } catch (Exception ignore) {
                }
                return false;
            }

            @Override
            public boolean onLongClick(ExpandableSearchList adapter, View view, String item) {
                return false;
            }

            @Override
            public void onBindGroup(ExpandableSearchList adapter, String parent, int groupPosition, boolean isExpanded, View convertView, ViewGroup parentView) {
                // Nothing to bind without a row view; the same holds for child rows below.
                if (convertView == null) {
                    return;
                }
                try {
                    LibraryEntry fe = LibraryEntry.parse(parent);
                    if (fe == null) {
                        return;
                    }

                    ImageView groupImgTree = convertView.findViewById(R.id.imgTree_Group);
                    // In tree mode the icon shows minus when expanded, plus when collapsed and
                    // nothing when the group has no children.
                    if (adapter.isTreeMode()) {
                        int childNum = adapter.getChildrenCount(groupPosition);
                        if (childNum == 0) {
                            groupImgTree.setImageResource(0);
                        } else if (isExpanded) {
                            groupImgTree.setImageResource(R.drawable.ic_btn_menu_minus);
                        } else {
                            groupImgTree.setImageResource(R.drawable.ic_btn_menu_plus);
                        }
                        FileUtils.showView(groupImgTree);
                    } else {
                        FileUtils.hideView(groupImgTree);
                    }
                    FileUtils.hideView(convertView.findViewById(R.id.txtLineVert_Group));

                    // Passes -1 as the child position and true for the group flag, so the renderer
                    // draws this as a top-level row.
                    FileRowRenderer.bindRow(0, false, adapter, convertView, groupPosition, -1, true, fe, "");
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onFilter(ExpandableSearchList adapter, String parent, boolean isExpanded, List<String> names, HashMap<String, List<String>> content) {
                // Each parent string is added as an item keyed by itself; names and content are
                // only checked for null.
                if (names == null || content == null) {
                    return;
                }
                try {
                    adapter.addItem(parent, parent);
                } catch (Exception ignore) {
                }
            }


            @Override
            public void onBindChild(ExpandableSearchList adapter, String child, int parentPosition, int childPosition, boolean isLastChildView, View convertView, ViewGroup parentView) {
                if (convertView == null) {
                    return;
                }
                try {
                    // Tree-mode visibility is set first, but the vertical line is hidden again
                    // just below, so it ends hidden in both modes.
                    if (adapter.isTreeMode()) {
                        FileUtils.setViewVisible(convertView.findViewById(R.id.imgTree_Group), false);
                        FileUtils.showView(convertView.findViewById(R.id.txtLineVert_Group));
                    } else {
                        FileUtils.hideView(convertView.findViewById(R.id.imgTree_Group));
                        FileUtils.hideView(convertView.findViewById(R.id.txtLineVert_Group));
                    }

                    FileUtils.hideView(convertView.findViewById(R.id.txtLineVert_Group));


                    LibraryEntry fe = LibraryEntry.parse(child);
                    if (fe == null) {
                        return;
                    }
                    // Child rows pass false as the group flag so the renderer draws them as nested
                    // entries.
                    FileRowRenderer.bindRow(0, false, adapter, convertView, parentPosition, childPosition, false, fe, "");
                } catch (Exception ignore) {
                }
            }
        });

        // Back press or an outside touch cancels the dialog, and that is reported to the listener
        // as onDismissed.
        dialog = getBuilder().setOnCancelListener(dialog -> onCancelled(dialog)).create();
        dialog.setView(contentView);

        // Registered as BaseDialog's show listener, so sizing runs once the window exists and its
        // visible frame can be measured.
        showListener = this::adjustWindowSize;


        // The first load passes skipCache as false; reload, up, folder-click and the shortcut
        // buttons all reach loadDirectory some other way.
        navigateTo(context, currentPath);
    }

    /**
     * The message code alone decides the handling; the boolean tells Handler whether the message
     * was consumed.
     */
    private boolean handleMessage(Message msg) {
        return handleFileList(msg.what);
    }

    private void onReloadClick(Context context, View view) {
        reloadCurrent(context);
    }

    /**
     * Stores the flag before notifying; listener exceptions are swallowed so the checkbox still
     * toggles.
     */
    private void onBwChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            blackWhite = isChecked;
            if (listener != null) {
                listener.onBwToggled(this, isChecked);
            }
        } catch (Exception ignored) {}
    }

    private void onCancelled(DialogInterface dialog) {
        try {
            if (listener != null) {
                listener.onDismissed(this);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Takes its size from the decor view's visible frame. Wide frames (width above 1.2 times
     * height) keep the window size and give the list 4/5 of the height. Tall frames become full
     * width at 3/5 height, pinned to the bottom. Near-square frames are full width at 3/5 height,
     * pinned to the bottom end. For example, a 1080x2200 frame is tall because 2200 > 1296, so cy
     * = 1320. A 2200x1080 frame is wide, so the list gets 864.
     */
    private void adjustWindowSize(BaseDialog baseDialog) {
        try {
            if (getDialog() == null) {
                return;
            }
            Window window = getDialog().getWindow();
            if (window != null) {
                dialog.getWindow().setGravity(Gravity.END | Gravity.BOTTOM);

                Rect rectgle = new Rect();
                Window window1 = getDialog().getWindow();
                window1.getDecorView().getWindowVisibleDisplayFrame(rectgle);

                // The content view's minimum size is forced to the whole visible frame before the
                // list height is set.
                contentView.setMinimumWidth(rectgle.width());
                contentView.setMinimumHeight(rectgle.height());

                float width1 = rectgle.width();
                float height1 = rectgle.height();

                LinearLayout layerDlg = contentView.findViewById(R.id.layerDialog_FileSelect);
                if (layerDlg != null) {
                    ViewGroup.LayoutParams params = layerDlg.getLayoutParams();
                    int cy = (int)(height1 * 3 / 5);
                    params.height = cy;

                    if (width1 > height1 * 1.2f) {
                        dialog.getWindow().setGravity(Gravity.END | Gravity.BOTTOM);
                        params = layerDlg.getLayoutParams();
                        params.height = (int)(height1 * 4 / 5);
                    } else if (height1 > width1 * 1.2f) {
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, cy);
                        dialog.getWindow().setGravity(Gravity.BOTTOM);
                    } else {
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, cy);
                        dialog.getWindow().setGravity(Gravity.END | Gravity.BOTTOM);
                        params = layerDlg.getLayoutParams();
                        params.height = cy;
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Goes to the parent of the folder currently shown, bypassing the cache.
     */
    private void onPrevClick(Context context, View view) {
        navigateUp(context);
    }

    /**
     * Both shortcut buttons resolve their root marker on every click and load it through
     * navigateTo, which uses the cache.
     */
    private void onSdClick(Context context, View view) {
        String rootPath = FileUtils.resolvePath(context, "#SD");
        navigateTo(context, rootPath);
    }

    private void onExtSdClick(Context context, View view) {
        String rootPath = FileUtils.resolvePath(context, "#EXT_SD");
        navigateTo(context, rootPath);
    }

    private void onBackPaper01Click(View view) {
        if (listener != null) {
            listener.onBackPaperChosen(this, R.drawable.back_paper01);
        }
    }

    private void onBackPaper02Click(View view) {
        if (listener != null) {
            listener.onBackPaperChosen(this, R.drawable.back_paper02);
        }
    }

    private void onBackPaper03Click(View view) {
        if (listener != null) {
            listener.onBackPaperChosen(this, R.drawable.back_paper03);
        }
    }

    private void onBackPaper04Click(View view) {
        if (listener != null) {
            listener.onBackPaperChosen(this, R.drawable.back_paper04);
        }
    }

    /**
     * Lets the listener clear the background choice; the dialog itself changes nothing.
     */
    private void onNoUseClick(View view) {
        if (listener != null) {
            listener.onNoUseSelected(this);
        }
    }

    /**
     * Shows the location label form of the path; any failure leaves the previous text in place.
     */
    private void showPath(String path) {
        try {
            String display = PathResolver.toLocationLabel(dialog.getContext(), path);
            display = FileUtils.cleanPath(display);
            FileUtils.setText(contentView.findViewById(R.id.txtFilePath), display);
        } catch (Exception ignored) {}
    }

    private boolean handleFileList(int resultType) {
        // 5010 delivers a loaded file list; 5019 is only acknowledged
        if (resultType != 5010) {
            return resultType == 5019;
        }
        try {
            // The path and list are read from the shared holder rather than from the message,
            // which carries only the result code.
            String parentPath = ViewerHelper.transferStateHolder().getString("file_list_path");
            List<String> list = ViewerHelper.transferStateHolder().getStringList("file_list");

            if (list != null) {
                fileTree.setGrouped(false);
                fileTree.setAutoExpand(false);

                FileRowRenderer.SortMode sortMode = FileRowRenderer.SortMode.SORT_NAME;
                // Paths that PathResolver.isAbsolutePath accepts are sorted with SORT; all others
                // sort by name.
                if (PathResolver.isAbsolutePath(dialog.getContext(), parentPath)) {
                    sortMode = FileRowRenderer.SortMode.SORT;
                }
                FileRowRenderer.openSorted(dialog.getContext(), fileTree, list, sortMode);
                showPath(parentPath);
                // currentDir changes only here, so a failed or pending load leaves up and reload
                // acting on the last displayed folder.
                currentDir = parentPath;

                String folderPath = selectedPath;

                int nOpened = -1;

                // Highlight search order: the selected entry itself, then its parent folder as a
                // folder entry, then the current folder's entry, then that folder's parent. For
                // example, if /a/b/c.jpg is not listed, the entry for /a/b is tried next. If all
                // four miss, selectPosition receives -1.
                LibraryEntry fld = LibraryEntry.parse(folderPath);
                if (fld != null) {
                    folderPath = FileUtils.cleanPath(fld.getPath());
                    nOpened = fileTree.indexOfItem(folderPath);
                    if (nOpened < 0) {
                        folderPath = FileUtils.getFolderPath(fld.getPath());
                        folderPath = FileUtils.toFolderEntry(folderPath);
                        nOpened = fileTree.indexOfItem(folderPath);
                    }
                }
                if (nOpened < 0) {
                    folderPath = FileUtils.toFolderEntry(currentDir);
                    nOpened = fileTree.indexOfItem(folderPath);
                }
                if (nOpened < 0) {
                    String parentFolder = FileUtils.getParentPath(folderPath);
                    parentFolder = FileUtils.toFolderEntry(parentFolder);
                    nOpened = fileTree.indexOfItem(parentFolder);
                }
                fileTree.selectPosition(nOpened);
            }



        } catch (Exception ignored) {
            // Any failure while filling the tree reports the message as unhandled.
            return false;
        }
        return true;
    }

    /**
     * Picks directory versus file from the filesystem, so a path that does not exist counts as a
     * file. A folder loads with skipCache true. A file updates selectedPath before the listener
     * runs, and the listener's answer becomes the click result. In directoryOnly mode a file click
     * returns false, leaving the event unhandled.
     */
    private boolean onItemClicked(ExpandableSearchList adapter, String item) {
        try {
            LibraryEntry fle = LibraryEntry.parse(item);
            if (fle == null) {
                return false;
            }
            File file = new File(fle.getPath());
            boolean isFile = !file.isDirectory();
            String path = fle.getPathText();

            if (isFile) {
                if (directoryOnly) {
                    return false;
                } else {
                    selectedPath = item;
                    if (listener != null) {
                        return listener.onFileChosen(this, item);
                    }
                    return true;
                }
            } else {
                loadDirectory(dialog.getContext(), path, true);
            }
            return true;
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * currentDir is resolved first, so its parent is taken from the resolved path.
     */
    private void navigateUp(Context context) {
        String path = FileUtils.resolvePath(context, currentDir);
        String parent = FileUtils.getParentPath(path);
        loadDirectory(context, parent, true);
    }

    private void reloadCurrent(Context context) {
        loadDirectory(context, currentDir, true);
    }

    /**
     * The only entry point that allows a cached listing; public so callers can move the dialog to
     * a folder.
     */
    public void navigateTo(Context context, String path) {
        loadDirectory(context, path, false);
    }

    /**
     * Requires setup to have run, since fileTree and handler are created there. An empty path
     * falls back to currentDir, then through the same remembered-location chain as setup, with the
     * selected entry's folder tried early. The result is then normalised, and an empty result
     * becomes the "#SD" root. A final value of "/" starts no load. The listing arrives later as
     * message 5010; failures are swallowed and leave the list unchanged.
     */
    public void loadDirectory(Context context, String path, boolean skipCache) {
        try {
            fileTree.setGrouped(false);
            fileTree.setAutoExpand(false);

            if (path.isEmpty()) {
                path = currentDir;
            }
            if (path.isEmpty()) {
                path = currentPath;
                if (path.equals("/") || PathResolver.isAbsolutePath(context, path)) {
                    path = "";
                }
                if (path.isEmpty()) {
                    path = selectedPath;
                    path = FileUtils.getFolderPath(path);
                }
                if (path.equals("/") || PathResolver.isAbsolutePath(context, path)) {
                    path = "";
                }
                if (path.isEmpty()) {
                    path = selectedPath;
                    path = FileUtils.getFolderPath(path);
                }
                if (path.equals("/") || PathResolver.isAbsolutePath(context, path)) {
                    path = "";
                }
                if (path.isEmpty()) {
                    path = ViewerHelper.lastFolder;
                }
                if (path.equals("/") || PathResolver.isAbsolutePath(context, path)) {
                    path = "";
                }
                if (path.isEmpty()) {
                    path = ViewerHelper.lastSearch;
                }
                if (path.equals("/") || PathResolver.isAbsolutePath(context, path)) {
                    path = "";
                }
                if (path.isEmpty()) {
                    path = ViewerHelper.getLastFileName(context);
                }
                if (path.equals("/") || PathResolver.isAbsolutePath(context, path)) {
                    path = "";
                }
                if (path.isEmpty()) {
                    path = ViewerHelper.getDefaultPath();
                }
                if (path.equals("/") || PathResolver.isAbsolutePath(context, path)) {
                    path = "";
                }
                if (path.isEmpty()) {
                    path = FileUtils.resolvePath(context, "#SD");
                }
            }
            String pp = PathResolver.normalizePath(context, PathResolver.toAbsolutePath(context, path));
            if (pp.isEmpty()) {
                pp = FileUtils.resolvePath(context, "#SD");
            }
            path = pp;

            if ((!path.isEmpty()) && (!path.equals("/"))) {
                path = FileUtils.cleanPath(path);
                // The folder is recorded as current before the load starts, so the holder already
                // knows it when the list arrives.
                ViewerHelper.transferStateHolder().setCurrentFolder(context, path);
                ViewerHelper.transferStateHolder().loadFileList(context, handler, path, fileFilter, skipCache);
            }
        } catch (Exception ignored) {}
    }


}
