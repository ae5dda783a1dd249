/*
 * Fills the rows of an expandable file list and loads lists of library entries into its adapter,
 * keeping shared static flags across all calls. For each row, bindRow hides every child view and
 * then shows and fills only the views that the adapter's view mode (0 to 4) uses. It then works
 * out a size or reading-progress string and the highlight colours. Last, it asks loadThumbnail
 * whether to draw a plain resource icon, the image file itself, or a cached thumbnail tile through
 * Glide. The open path runs openPaths, then openSorted, then openList. openSorted either keeps the
 * current list and only restores the selection, or clears it through resetList and rebuilds it.
 * openList records the first item and the added count in ViewerHelper, which the next openSorted
 * compares against. loadPending forces a rebuild and is always cleared when openSorted finishes.
 */
package com.alvario.easyview.filelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.alvario.easyview.app.R;
import com.alvario.easyview.support.FileScope;
import com.alvario.easyview.support.Colors;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ThemeHelper;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.ezlib.text.EzTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.book.nav.ColorShade;
import app.book.nav.ExpandableSearchList;
import app.book.nav.FileFormat;
import app.book.nav.FileSearch;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;
import app.thumbnail.ThumbnailUtils;

/**
 * Holds only static members, so every flag below is shared by all adapters and rows in the
 * process.
 */
public final class FileRowRenderer {
    /**
     * When true, the next openSorted clears the adapter and skips its unchanged-list shortcut;
     * setReloadIcons and openSorted's view-mode-0 check set it, and openSorted's finally block
     * always resets it.
     */
    public static boolean loadPending = false;
    /**
     * Passed as the flag to every ThemeHelper.getDrawableResIdWithFlag lookup here, and also read
     * and written through isCacheEnabled and setCacheEnabled.
     */
    private static boolean thumbEnabled = true;
    /**
     * When false, loadThumbnail forces the icon scope to NONE, so rows get resource icons and
     * Glide is never asked to load anything.
     */
    private static boolean useThumbs = true;
    /**
     * Scratch value written during bindRow; only the value taken from the menu's visibility just
     * before the click listeners are set decides whether they are attached.
     */
    private static boolean clickable = false;


    /**
     * Clears the adapter and empties the saved title and position in ViewerHelper. After this the
     * shortcut in openSorted cannot match, because it needs a position equal to a non-zero list
     * size. Exceptions are swallowed, and the UI refresh happens only when asked.
     */
    public static void resetList(Context context, ExpandableSearchList adapter, boolean isRefreshUi) {
        if (adapter == null) return;
        try {
            adapter.clearAll();
            ViewerHelper.setTitleAt("");
            ViewerHelper.setPositionAt(0);

            if (isRefreshUi) {
                adapter.refreshUi();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Fills one row for the entry "e". The view mode (0 to 4, the caller's page type in mode)
     * decides which text views are shown and what they hold. If any required child view is missing, the method returns early and
     * leaves the row half reset. Any exception leaves the row as it is.
     */
    @SuppressLint("ResourceType")
    public static void bindRow(int mode, boolean history, ExpandableSearchList adapter, View row, int position, int no, boolean child, LibraryEntry e, String query) {
        if (adapter == null || row == null) return;
        try {

            int viewMode = mode;

            LinearLayout layerFileLine = row.findViewById(R.id.layerFileLine_Group);
            CoordinatorLayout layerFileIcon = row.findViewById(R.id.layerFileIcon_Thumb);
            // Hidden before any early return, so a row that leaves partway never shows a stale
            // thumbnail tile; the final block shows the layer again.
            FileUtils.hide(layerFileIcon);

            CheckedTextView chcFile = row.findViewById(R.id.checkedTextView);
            if (chcFile == null) return;
            ImageView imgIcon = row.findViewById(R.id.imgFileIcon_Group);
            if (imgIcon == null) return;

            EzTextView txtName = row.findViewById(R.id.txtFileName_Group);
            if (txtName == null) return;
            EzTextView txtPath = row.findViewById(R.id.txtFilePath_Group);
            if (txtPath == null) return;

            TextView txtSize = row.findViewById(R.id.txtFileSize_Group);
            if (txtSize == null) return;

            TextView txtDate = row.findViewById(R.id.txtFileDate_Group);
            if (txtDate == null) return;
            EzTextView txtMemo = row.findViewById(R.id.txtFileMemo_Group);
            if (txtMemo == null) return;

            ImageView imgMenu = row.findViewById(R.id.imgFileMenu_Group);
            if (imgMenu == null) return;

            ImageView imgThumb = row.findViewById(R.id.imgFileIcon_Thumb);
            if (imgThumb == null) return;
            TextView txtThumb = row.findViewById(R.id.txtFileExt_Thumb);
            if (txtThumb == null) return;

            // Gives the size text and the menu icon the "btn_trans" background, since both act as
            // click targets for the item menu further down.
            ThemeHelper.applyBackgroundsByIds(row, "btn_trans", true, R.id.txtFileSize_Group, R.id.imgFileMenu_Group);

            // Every text view and the checkbox start hidden; each view-mode branch below shows
            // only the ones it fills, so a recycled row keeps nothing from its previous binding.
            FileUtils.hide(chcFile);

            FileUtils.hide(txtName);
            FileUtils.hide(txtPath);

            FileUtils.hide(txtSize);
            FileUtils.hide(txtDate);
            FileUtils.hide(txtMemo);

            FileUtils.show(imgMenu);

            // An explicit non-empty query wins; null or empty falls back to the adapter's query,
            // and if that lookup throws the given value is kept.
            String qText = query;
            try {
                if (qText == null || qText.isEmpty()) qText = adapter.getQuery();
            } catch (Exception ex) {

            }
            // The name and memo views highlight occurrences of the query text in yellow; a parse
            // failure of the colour leaves the default highlight colour.
            txtName.setAccelString(qText);
            txtName.setMultiLine(true);
            txtMemo.setAccelString(qText);
            try {
                txtName.setAccelColor(Color.parseColor(Colors.colorYellow));
                txtMemo.setAccelColor(Color.parseColor(Colors.colorYellow));
            } catch (Exception ex) {

            }

            imgMenu.setImageResource(ThemeHelper.getDrawableResIdWithFlag(row.getContext(), "ic_btn_overflow", isThumbEnabled()));

            String name = FileUtils.displayName(e.getPathDecoded(true));
            String path = PathResolver.toLocationLabel(row.getContext(), FileUtils.getDirectory(e.getPath()));

            if (viewMode == 3) FileUtils.show(imgMenu);

            // The checkbox appears only while the adapter is in all-checked (selection) mode;
            // otherwise it is forced unchecked so a reused row does not carry an old tick.
            if (adapter.isAllChecked()) {
                FileUtils.show(chcFile);
                chcFile.setChecked(adapter.isChecked(position, no));
            } else {
                chcFile.setChecked(false);
            }

            // Copies of position and child index captured by the click lambdas below.
            final int n = position; final int m = no;
            // Ignores clicks outside selection mode; it flips the adapter's state first and then
            // toggles the view, so the two stay in step.
            chcFile.setOnClickListener(v -> {
                if (!adapter.isAllChecked()) return;
                adapter.setCheckedAt(n, m, !adapter.isChecked(n, m));
                chcFile.toggle();
            });
            clickable = true;
            // iconEnabled is true for non-favourite entries and is forced true in modes 1 and 3.
            // The entry's favourite flag is then rewritten as its inverse, so in those modes the
            // entry itself is marked non-favourite. Favourites show the file-name part of their
            // path with the trailing slash removed.
            boolean iconEnabled = e.isNotFavorite();
            if (viewMode == 1) iconEnabled = true;
            if (viewMode == 3) iconEnabled = true;
            e.setFavorite(!iconEnabled);
            if (!iconEnabled) name = FileUtils.getFileName(FileUtils.removeTrailingSlash(e.getPath()));

            // iconEnabled goes in as loadThumbnail's onlyImage and child as its isRoot; the
            // returned scope picks the icon layout in the final block.
            FileScope fsc = loadThumbnail(row.getContext(), imgIcon, imgThumb, txtThumb, layerFileIcon, e.getPath(), iconEnabled, child, viewMode);
            // Mode 0 shows only the name, plus the size view for non-favourites.
            if (viewMode == 0) {
                FileUtils.show(txtName);
                if (iconEnabled) FileUtils.show(txtSize);
                txtName.setText(name);
            } else
            if (viewMode == 1) {
                // Mode 1 always shows name, location and size; the name comes from the upper
                // volume name of the entry path.
                FileUtils.show(txtName);
                FileUtils.show(txtPath);
                FileUtils.show(txtSize);
                txtName.setText(FileUtils.displayName(PathResolver.getUpperVolumeName(e.getPath())));
                txtPath.setText(path);
            } else
            if (viewMode == 2) {
                FileUtils.show(txtName);
                FileUtils.show(txtPath);
                FileUtils.show(txtSize);
                // Mode 2 labels non-favourites by their directory; favourites use the name of
                // their own path and their path text as the location line.
                if (e.isNotFavorite()) {
                    txtName.setText(FileUtils.displayName(PathResolver.getUpperVolumeName(e.getPath())));
                    txtPath.setText(path);
                } else {
                    txtName.setText(FileUtils.displayName(PathResolver.getUpperVolumeName(FileUtils.getFileName(FileUtils.removeTrailingSlash(e.getPath())))));
                    txtPath.setText(PathResolver.toLocationLabel(row.getContext(), e.getPathText()));
                }
            } else
            if (viewMode == 3) {

                String strTitle;

                // For child rows in mode 3, a row with children of its own hides its menu and is
                // titled by its path. A leaf row shows the size, and shows the path line unless
                // the entry is an image. The strTitle set here ends up in the name view.
                if (child) {
                    FileUtils.show(txtName);
                    strTitle = PathResolver.toLocationLabel(row.getContext(), e.formatEntry(true));
                    if (adapter.hasChildren(n)) {
                        FileUtils.setVisible(imgMenu, false);
                        strTitle = PathResolver.toLocationLabel(row.getContext(), e.getPath());
                    } else {
                        if (FileFormat.detectFormat(e.getPath()) != FileFormat.IMAGE) {
                            FileUtils.show(txtPath);
                        }
                        FileUtils.show(txtSize);
                    }
                    txtName.setText(strTitle);
                } else {
                    FileUtils.show(txtPath);
                    FileUtils.show(txtSize);
                }

                // The second line comes from the entry's title. When that title is empty it is
                // built by format. For an EPUB, a last value of "ch02.xhtml" gives "ch02", and
                // with floor 1 equal to level 1 it becomes "ch02 #2". A PDF or TIFF entry shows
                // "#" and its floor plus one. Any other format shows the joined path.
                strTitle = ViewerHelper.formatHeader(e.getTitle());
                if (strTitle.isEmpty()) {
                    if (FileFormat.detectFormat(e.getPath()) == FileFormat.EPUB) {
                        strTitle = FileUtils.getFileName(e.getLastValue(false));
                        int idx = strTitle.lastIndexOf('.');
                        // Requiring idx >= 1 keeps a leading-dot name such as ".cover" whole
                        // instead of emptying it.
                        if (idx >= 1) {
                            strTitle = strTitle.substring(0, idx);
                        }
                        if (e.getFloor() == e.getLevel()) {
                            strTitle = strTitle + " #" + (e.getFloor() + 1);
                        }
                    } else
                    if (FileFormat.detectFormat(e.getPath()) == FileFormat.PDF) {
                        strTitle = "#" + (e.getFloor() + 1);
                    } else
                    if (FileFormat.detectFormat(e.getPath()) == FileFormat.TIFF) {
                        strTitle = "#" + (e.getFloor() + 1);
                    } else {
                        strTitle = FileUtils.toDisplayPath(row.getContext(), e.join("/", true, false));
                    }
                } else {
                    // A ZIP entry with a title puts its joined display path on the first line and
                    // the title on the second.
                    if (FileFormat.detectFormat(e.getPath()) == FileFormat.ZIP) {
                        strTitle = FileUtils.toDisplayPath(row.getContext(), e.join("/", true, false)) + "\n" + strTitle;
                    }
                }
                txtPath.setText(strTitle);

            } else
            if (viewMode == 4) {
                // Mode 4 hides the menu, so the visibility check later clears both click listeners
                // for these rows.
                clickable = false;
                FileUtils.hide(imgMenu);
                txtName.setText(e.getPathDecoded(true));
                if (child) {
                    FileUtils.show(txtName);
                    FileUtils.show(txtPath);
                    txtPath.setText(path);
                    FileUtils.show(txtSize);
                } else {
                    FileUtils.hide(txtSize);
                    // A non-child row without a title shows its decoded path in the name view. One
                    // with a title shows the title in the memo view, with a text colour blended
                    // from white and black.
                    String strTitle = ViewerHelper.formatHeader(e.getTitle());
                    if (strTitle.isEmpty()) {
                        FileUtils.show(txtName);
                    } else {
                        FileUtils.show(txtMemo);
                        txtMemo.setTextColor(Color.parseColor(FileUtils.blendColor(Colors.colorWhite, Colors.colorBlack, 0.70f)));
                        txtMemo.setText(strTitle);
                    }
                }
            }

            // Non-favourites show the file size. In modes 1 to 3 that text is replaced by
            // progress, with floor read as a zero-based page and the file size as the page count.
            // Floor 4 of 10 gives 5/10, shown as "50.0%". A count of 1 gives "100.0%". Floor 12 of
            // 10 is clamped to 100%. A count of 0 or less gives "0.0%". Favourites show an empty
            // string.
            String progress = "";
            if (iconEnabled) {
                progress = FileUtils.formatSize(e.getFileSize());

                if (viewMode == 1 || viewMode == 3 || viewMode == 2) {
                    long cPage = e.getFloor() + 1;
                    long tPage = e.getFileSize();

                    if (viewMode == 2) {
                        // In mode 2 the page numbers come from the stored history entry matching
                        // this entry's string form, when one exists.
                        LibraryEntry en2 = ViewerHelper.historyToEntry(ViewerHelper.findHistory(row.getContext(), e.toString()));
                        if (en2 != null) {
                            cPage = en2.getFloor() + 1;
                            tPage = en2.getFileSize();
                        }
                    }

                    if (cPage > tPage) {
                        cPage = tPage;
                    }

                    if (tPage <= 0) {
                        progress = "0.0%";
                    } else {
                        float rate = 0;
                        if (tPage == 1) {
                            rate = 100.f;
                        } else if (tPage <= 0 || cPage <= 0) {
                            rate = 100.f * cPage / tPage;
                        } else if (cPage < tPage) {
                            rate = 100.f * cPage / tPage;
                        } else {
                            rate = 100.f;
                        }
                        // Formatted in the default locale, so the decimal separator can be a
                        // comma, for example "50,0%".
                        progress = String.format(Locale.getDefault(), "%.1f", rate) + "%";
                    }
                }
            }
            txtSize.setText(progress);

            // the menu is only clickable while it is shown
            clickable = FileUtils.isVisible(imgMenu);

            // Listeners are attached only while the menu is visible and removed otherwise, so a
            // reused row cannot keep a handler from a mode that hid its menu. Both the menu and
            // the size text open the item menu for the row's key, each passing itself as the
            // anchor view.
            try {
                if (clickable) {
                    imgMenu.setOnClickListener(v -> {
                        if (adapter.getListener() != null) {
                            adapter.getListener().onItemMenuClick(adapter, imgMenu, adapter.keyAt(n, m), n, m, 0L);
                        }
                    });
                    final int o, p;
                    o = n; p = m;
                    txtSize.setOnClickListener(v -> {
                        if (adapter.getListener() != null) {
                            adapter.getListener().onItemMenuClick(adapter, txtSize, adapter.keyAt(o, p), o, p, 0L);
                        }
                    });
                } else {
                    imgMenu.setOnClickListener(null);
                    txtSize.setOnClickListener(null);
                }
            } catch (Exception ex) {

            }

            // Rows start as white text on black; highlighting applies only to history lists while
            // file highlighting is turned on.
            String txtColor = Colors.colorWhite;
            String bgColor = Colors.colorBlack;

            if (history && ViewerHelper.isFileHighLight()) {
                int colCode;
                // Non-favourites are coloured by their history status and favourites by a match
                // index; a negative code leaves the default colours.
                if (iconEnabled) {
                    colCode = ViewerHelper.getHistoryStatus(row.getContext(), e.getPath());
                } else {
                    colCode = ViewerHelper.getFileMatchIndex(row.getContext(), e.getPath());
                }
                if (colCode >= 0) {
                    // For favourites, code 0 gives magenta2, code 2 gives cyan3 and any other code
                    // gives cyan2.
                    if (!iconEnabled) {
                        txtColor = Colors.colorCyan2;
                        if (colCode == 0) {
                            txtColor = Colors.colorMagenta2;
                        } else
                        if (colCode == 2) {
                            txtColor = Colors.colorCyan3;
                        }
                    } else {
                        // For non-favourites, code 0 gives magenta and code 2 gives green, but
                        // only with old-file highlighting, otherwise cyan. Code 99 gives yellow
                        // while marked highlighting is on, and any other code gives cyan.
                        txtColor = Colors.colorCyan;
                        if (colCode == 0) {
                            txtColor = Colors.colorMagenta;
                        } else
                        if (colCode == 2) {
                            if (ViewerHelper.isFileHighLightOld()) {
                                txtColor = Colors.colorGreen;
                            }
                        } else
                        if (colCode == 99 && ViewerHelper.isFileHighLightMarked()) {
                            txtColor = Colors.colorYellow;
                        }
                    }

                    try {
                        // The background becomes black tinted with 8 percent of the text colour; a
                        // blend failure keeps plain black.
                        bgColor = FileUtils.blendColor(txtColor, bgColor, 0.08f);
                    } catch (Exception ex) {
                    }
                }
            }

            // strFolder colours the path line and the vertical line, and starts out equal to the
            // text colour.
            String strFolder = txtColor;

            try {
                // Mode 0 dims the path colour to a half blend with the background, and mode 2
                // turns all colours grey and blends the path at 0.60. If anything throws, the path
                // falls back to the text colour, though a background already changed stays
                // changed.
                int imgMode = ViewerHelper.getModeBw();
                if (imgMode == 0) {
                    strFolder = FileUtils.blendColor(txtColor, bgColor, 0.50f);
                } else
                if (imgMode == 1) {
                    // the path keeps the highlight colour, the rest goes plain white on black
                    bgColor = Colors.colorBlack;
                    txtColor = Colors.colorWhite;
                } else
                if (imgMode == 2) {
                    bgColor = FileUtils.toGrayscale(bgColor);
                    txtColor = FileUtils.toGrayscale(txtColor);
                    strFolder = FileUtils.blendColor(txtColor, bgColor, 0.60f);
                }
            } catch (Exception ex) {
                strFolder = txtColor;
            }
            // A colour string that Color.parseColor rejects throws here and ends the binding
            // through the outer catch, leaving the remaining views uncoloured.
            int bgColorInt = Color.parseColor(bgColor);
            int txtColorInt = Color.parseColor(txtColor);
            layerFileLine.setBackgroundColor(bgColorInt);
            txtSize.setTextColor(txtColorInt);
            txtDate.setTextColor(txtColorInt);
            txtName.setTextColor(txtColorInt);
            txtPath.setTextColor(Color.parseColor(strFolder));


            TextView txtLineVert = row.findViewById(R.id.txtLineVert_Group);
            if (txtLineVert != null) txtLineVert.setBackgroundColor(Color.parseColor(strFolder));


            ColorShade cs = new ColorShade();
            cs.setOffset(0);
            cs.update();

            // Scope ALL means a cached thumbnail tile with an extension label. The tile background
            // moves 20 brightness units away from the row background, darker on light rows and
            // lighter on dark ones. The label is scaled to 0.85 brightness with black or white
            // text. Any other scope shows the plain icon on a transparent layer.
            if (fsc == FileScope.ALL) {
                String sColor;

                int extTextColor;
                if (FileUtils.isLightColor(bgColor)) {
                    sColor = ColorShade.shiftBrightness(bgColor, 1.0f, -20);
                    extTextColor = 0xff000000;
                } else {
                    sColor = ColorShade.shiftBrightness(bgColor, 1.0f, +20);
                    extTextColor = 0xffffffff;
                }
                FileUtils.hide(imgIcon);
                FileUtils.show(imgThumb);
                FileUtils.show(layerFileIcon);
                FileUtils.show(txtThumb);
                layerFileIcon.setBackgroundColor(Color.parseColor(sColor));
                txtThumb.setBackgroundColor(Color.parseColor(ColorShade.scaleBrightness(sColor, 0.85f)));
                txtThumb.setTextColor(extTextColor);
            } else {
                FileUtils.show(imgIcon);
                FileUtils.hide(imgThumb);
                FileUtils.show(layerFileIcon);
                layerFileIcon.setBackgroundColor(0);
                FileUtils.hide(txtThumb);
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Parses the item and opens it as a one-entry list in the entry's own string form; isClear is
     * passed on as the UI-refresh flag, and a parse failure or exception returns false.
     */
    public static boolean openSingle(Context context, ExpandableSearchList adapter, String item, boolean isClear) {
        if (adapter == null) return false;

        List<String> fileList = new ArrayList<>();

        try {
            LibraryEntry e = LibraryEntry.parse(item);
            if (e == null) return false;
            fileList.add(e.toString());
            return openList(context, adapter, fileList, isClear);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each path is offered to the adapter through notifyItemSelected. The title and position saved
     * afterwards are what openSorted's shortcut compares on the next call. Only with a refresh
     * does it pick a row to select, trying a chain of candidate paths until indexOfItem finds one.
     */
    public static boolean openList(Context context, ExpandableSearchList adapter, List<String> fileList, boolean isRefreshUi) {
        if (adapter == null) return false;
        if (fileList == null) return false;

        for (int i = 0; i < fileList.size(); ++i) {
            adapter.notifyItemSelected(fileList.get(i));
        }

        ViewerHelper.setTitleAt("");
        ViewerHelper.setPositionAt(0);

        // With nothing added, the saved title stays empty and the position stays 0.
        if (adapter.getAddedCount() > 0) {
            ViewerHelper.setTitleAt(adapter.itemAt(0));
            ViewerHelper.setPositionAt(adapter.getAddedCount());
        }

        if (isRefreshUi) {
            // The first candidate is the pending path from PathResolver, used only when non-empty
            // and parseable, normalised and without a trailing slash.
            String strTitle = PathResolver.takePendingPath();
            int n = -1;

            LibraryEntry e = null;

            if (!strTitle.isEmpty()) {
                e = LibraryEntry.parse(strTitle);
                if (e != null) {
                    strTitle = PathResolver.normalizePath(context, e.getPath());

                    strTitle = FileUtils.removeTrailingSlash(strTitle);
                    n = adapter.indexOfItem(strTitle);
                }
            }

            // Next, modes 1 and 3 try the start full path and the other modes try the start
            // directory.
            int viewMode = getViewMode(adapter);
            if (viewMode == 1 || viewMode == 3) {
                if (n < 0) {
                    strTitle = PathResolver.normalizePath(context, ViewerHelper.startFullPath);
                    strTitle = FileUtils.removeTrailingSlash(strTitle);
                    n = adapter.indexOfItem(strTitle);
                }
            } else {
                if (n < 0) {
                    strTitle = PathResolver.normalizePath(context, ViewerHelper.startDir);
                    strTitle = FileUtils.removeTrailingSlash(strTitle);
                    n = adapter.indexOfItem(strTitle);
                }
            }

            // Next the parent of the last tried path, and then the parent of that parent.
            if (n < 0) {
                String parent = FileUtils.getParent(strTitle);
                strTitle = FileUtils.removeTrailingSlash(parent);
                n = adapter.indexOfItem(strTitle);
            }

            if (n < 0) {
                n = adapter.indexOfItem(FileUtils.removeTrailingSlash(FileUtils.getParent(strTitle)));
            }

            // Next the last history entry, first its own path and then its directory.
            if (n < 0) {
                e = ViewerHelper.getLastHistory();
                if (e != null) {
                    strTitle = PathResolver.normalizePath(context, e.getPath());
                    strTitle = FileUtils.removeTrailingSlash(strTitle);
                    n = adapter.indexOfItem(strTitle);

                    if (n < 0) {
                        strTitle = FileUtils.getDirectory(PathResolver.normalizePath(context, e.getPath()));
                        strTitle = FileUtils.removeTrailingSlash(strTitle);
                        n = adapter.indexOfItem(strTitle);
                    }
                }
            }

            // Last, lastOpenPath with a trailing slash and then without one.
            if (n < 0) {
                e = LibraryEntry.parse(ViewerHelper.lastOpenPath);
                if (e != null) {
                    strTitle = FileUtils.addTrailingSlash(PathResolver.normalizePath(context, e.getPath()));
                    n = adapter.indexOfItem(strTitle);

                    if (n < 0) {
                        n = adapter.indexOfItem(FileUtils.removeTrailingSlash(strTitle));
                    }
                }
            }

            // A found row clears pendingSelection, so openSorted's finally block does not override
            // this selection.
            if (n >= 0) {
                ViewerHelper.pendingSelection = -1;
            }

            adapter.refreshUi();
            // Called even when nothing matched, with -1.
            adapter.selectPosition(n);

            ViewerHelper.setScrollDelay(2000);

        }

        // Returns true whenever an adapter and a list were given, whether or not a row was found.
        return true;
    }



    /**
     * The Glide target of a row image is kept in the view's tag under the thumbnail id. Clearing
     * it stops a load started for an earlier binding from painting into a reused view. The tag is
     * emptied before the request is cleared.
     */
    private static void cancelThumbnail(ImageView view) {
        Object tag = view.getTag(R.id.imgFileIcon_Thumb);
        if (tag instanceof CustomTarget) {
            view.setTag(R.id.imgFileIcon_Thumb, null);
            Glide.with(view).clear((CustomTarget<?>) tag);
        }
    }

    /**
     * Returns NONE when a resource icon is set directly. It returns FILE when an image is loaded
     * through Glide into the plain icon view, and ALL when a cached thumbnail is loaded into the
     * tile view with an extension label. onlyImage is the row's non-favourite flag and isRoot is
     * its child flag.
     */
    private static FileScope loadThumbnail(Context context, ImageView source, ImageView target, TextView txtEx, CoordinatorLayout layerView, String url, boolean onlyImage, boolean isRoot, int viewMode) {
        FileScope ft = FileScope.NONE;

        int resId = -1;
        String url2 = "";
        String thumbUrl = "";

        try {

            // Both image views drop their pending loads before any branch can return early.
            cancelThumbnail(source);
            cancelThumbnail(target);

            url2 = PathResolver.toAbsolutePath(context, url);
            String itemExt = FileUtils.getExtension(url2).toLowerCase();

            // The tile label defaults to "FOLDER" and is replaced only for device entries in mode
            // 2.
            String txtExInfo = "FOLDER";
            // Non-child rows get the sub-circle icon. Child rows get a per-type icon, and in mode
            // 2 a known device gets its protocol's icon. A local-storage device is labelled SD
            // card, USB or phone by the root its path starts with; other devices use the server
            // title.
            if (!isRoot) {
                resId = ThemeHelper.getDrawableResIdWithFlag(context, "ic_file_tree_sub_circle", isThumbEnabled());
            } else {
                resId = getIconRes(context, url, onlyImage);
                if (viewMode == 2) {
                    ServerProfile p = ViewerHelper.findDevice(context, url);
                    if (p != null) {
                        ServerProfile.ProtocolType type = p.getProtocol();
                        resId = ThemeHelper.getDrawableResId(context, ViewerHelper.deviceIconName(type));
                        if (type == ServerProfile.ProtocolType.FILE) {
                            String u = FileUtils.removeTrailingSlash(PathResolver.normalizePath(context, url));
                            if (u.startsWith(PathResolver.externalSdRoot)) {
                                txtExInfo = FileUtils.getString(context, R.string.device_sdcard);
                            } else
                            if (u.startsWith(PathResolver.usbRoot)) {
                                txtExInfo = FileUtils.getString(context, R.string.device_usb);
                            } else {
                                txtExInfo = FileUtils.getString(context, R.string.device_phone);
                            }
                        } else {
                            txtExInfo = ViewerHelper.transferStateHolder().getServerInfo(context, url).title;
                        }
                    }
                }
            }


            // Thumbnails are tried only for child rows and only when the global icon type is not
            // NONE and useThumbs is on.
            FileScope fsc = ViewerHelper.getFileIconType();
            if (!isUseThumbs()) fsc = FileScope.NONE;
            thumbUrl = url2;
            if (fsc != FileScope.NONE && isRoot) {
                // For a file, an existing cached thumbnail gives ALL. Otherwise a non-empty path
                // to an image file that exists on disk gives FILE, and the file itself is loaded.
                if (onlyImage) {
                    thumbUrl = ThumbnailUtils.findThumbnail(context, url2, false);
                    if (new File(thumbUrl).exists()) {
                        ft = FileScope.ALL;
                    } else {
                        File f = new File(url2);
                        if (!url2.isEmpty() && FileUtils.hasExtension(url2, FileTypes.getImageExtensionsNoPdf()) && f.exists()) {
                            ft = FileScope.FILE;
                        }
                        thumbUrl = url2;
                    }
                } else {
                    // For a folder, a thumbnail is looked up only with the ALL setting, using the
                    // folder path plus "_temp_" and the true flag; without one the scope stays
                    // NONE.
                    if (fsc == FileScope.ALL) {
                        thumbUrl = ThumbnailUtils.findThumbnail(context, FileUtils.addTrailingSlash(url2) + "_temp_", true);
                        if (new File(thumbUrl).exists()) {
                            ft = FileScope.ALL;
                        } else {
                            thumbUrl = url2;
                        }
                    }
                }
            }

            // An image file with a cached thumbnail is moved to FILE, so it shows in the plain
            // icon slot with no extension tile, though thumbUrl still points at the thumbnail.
            if (ft == FileScope.ALL && FileUtils.hasExtension(url, FileTypes.getImageExtensionsNoPdf())) {
                ft = FileScope.FILE;
            }
            final FileScope ft2 = ft;


            // For a tile, the icon view is cleared and the label shows the extension in capitals
            // without its dot, so ".cbz" becomes "CBZ". Folders show the device label instead,
            // squeezed to 0.75 width when longer than six characters. For other scopes the plain
            // icon view becomes the load target.
            if (ft2 == FileScope.ALL) {
                source.setImageResource(0);

                String tp = itemExt;
                if (tp.startsWith(".")) tp = tp.substring(1);
                tp = tp.toUpperCase();
                txtEx.setText(tp);
                txtEx.setTextScaleX(1.0f);

                if (!onlyImage) {
                    tp = txtExInfo;
                    txtEx.setText(tp);
                    if (tp.length() > 6) txtEx.setTextScaleX(0.75f);
                }
            } else {
                target = source;
            }

            // No thumbnail: the resource icon is set directly, and Glide is not involved.
            if (ft2 == FileScope.NONE) {
                target.setImageResource(resId);
                return ft2;
            }

            final ImageView thumb = target;

            // Bitmaps go to the disk cache but skip the memory cache. They are downsampled to fit
            // inside and sized 100 by 100 pixels by override below, with no fade-in.
            RequestOptions opt = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .dontAnimate();

            try {
                RequestBuilder<Bitmap> rb = Glide.with(thumb)
                        .asBitmap()
                        .load(thumbUrl);

                rb = rb.error(resId)
                        .apply(opt)
                        .override(100);

                // The returned target is stored in the view's tag so the next cancelThumbnail can
                // clear it.
                thumb.setTag(R.id.imgFileIcon_Thumb, rb.into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        try {
                            thumb.setImageBitmap(bitmap);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable placeholder) {
                        super.onLoadFailed(placeholder);
                        thumb.setImageDrawable(placeholder);
                    }

                    @Override
                    public void onLoadCleared(Drawable ph) {
                    }
                }));
            } catch (Exception e) {

            }

        } catch (Exception e) {
        }
        // An exception partway returns whatever scope had been reached, so the caller may lay out
        // a tile for a load that never started.
        return ft;
    }

    /**
     * A null array opens an empty list. Each item must parse as an entry to be kept, but the raw
     * string is what is stored. The user's sort settings apply only when every kept entry is a
     * favourite; otherwise the given order stays.
     */
    public static boolean openPaths(Context context, ExpandableSearchList adapter, String[] activeList) {
        if (adapter == null) return false;

        if (activeList == null) {
            return openSorted(context, adapter, new ArrayList<>(), SortMode.NONE);
        }

        List<String> fileList = new ArrayList<>();
        int cntLibrary = 0;

        for (String item : activeList) {
            try {
                LibraryEntry e = LibraryEntry.parse(item);
                if (e == null) { continue; }
                if (e.isNotFavorite()) ++cntLibrary;

                fileList.add(item);
            } catch (Exception e) {
            }
        }

        if (cntLibrary == 0) {
            FileUtils.sortFiles(fileList, ViewerHelper.isSortDescending(), ViewerHelper.getSortOrder(), true, ViewerHelper.isSortNatural());
        }

        return openSorted(context, adapter, fileList, SortMode.NONE);
    }

    /**
     * Optionally sorts the list in place. It then either keeps the current rows and restores only
     * the selection, or resets the adapter and reloads it through openList. The finally block runs
     * after each of these returns.
     */
    public static boolean openSorted(Context context, ExpandableSearchList adapter, List<String> fileList, SortMode sort) {
        if (adapter == null) return false;

        ViewerHelper.loadLanguage(context);

        if (sort != SortMode.NONE) sortList(fileList, (sort == SortMode.SORT_NAME));

        try {
            if (getViewMode(adapter) == 0) {
                // In mode 0 a reload is forced when there is no saved title, or when the saved
                // title's tree path differs, ignoring case, from the saved subtitle. The subtitle
                // is then updated to that tree path.
                if (!ViewerHelper.titleAt().isEmpty()) {
                    LibraryEntry e = LibraryEntry.parse(ViewerHelper.titleAt());
                    if (e != null) {
                        String treePath = e.getPath();
                        // Non-favourite entries are compared by their directory and favourites by
                        // their own path.
                        treePath = PathResolver.normalizePath(context, e.isNotFavorite() ? FileUtils.getDirectory(treePath) : treePath);
                        treePath = FileUtils.removeTrailingSlash(treePath);
                        String curPath = ViewerHelper.subtitleAt();
                        if (curPath == null || curPath.isEmpty() || !curPath.equalsIgnoreCase(treePath)) {
                            loadPending = true;
                        }
                        ViewerHelper.setSubtitleAt(treePath);
                    }
                } else {
                    loadPending = true;
                }
            }
            // This reset skips the UI refresh and empties the saved title and position, so the
            // shortcut test below fails and the list is rebuilt.
            if (loadPending)
                resetList(context, adapter, false);


            // Shortcut path: the list is unchanged when the item count, the added count and the
            // saved position all agree and the new list's top item equals the saved title. Then only
            // the selection is restored from lastOpenPath. Otherwise the list is reset and
            // reopened.
            if (!loadPending
                && fileList.size() > 0
                && fileList.size() == ViewerHelper.positionAt()
                && adapter.getAddedCount() == ViewerHelper.positionAt()
                && ViewerHelper.titleAt() != null && !ViewerHelper.titleAt().isEmpty()) {

                LibraryEntry e = LibraryEntry.parse(ViewerHelper.titleAt());
                LibraryEntry top = LibraryEntry.parse(fileList.get(0));

                // same list as before: only restore the selection
                if (e != null && top != null
                    && e.getPathText().toLowerCase().equalsIgnoreCase(top.getPathText().toLowerCase())
                ) {

                    // The selection is restored from lastOpenPath, trying it with and then without
                    // a trailing slash; pendingSelection is cleared when a row matches.
                    int n = -1;
                    e = LibraryEntry.parse(ViewerHelper.lastOpenPath);
                    if (e != null) {
                        String treePath = FileUtils.addTrailingSlash(PathResolver.normalizePath(context, e.getPath()));
                        n = adapter.indexOfItem(treePath);
                        if (n < 0) {
                            n = adapter.indexOfItem(FileUtils.removeTrailingSlash(treePath));
                        }
                    }

                    if (n >= 0) {
                        ViewerHelper.pendingSelection = -1;
                    }

                    adapter.refreshUi();
                    adapter.selectPosition(n);
                } else {
                    resetList(context, adapter, true);
                    return openList(context, adapter, fileList, true);
                }
            } else {
                resetList(context, adapter, true);
                return openList(context, adapter, fileList, true);
            }

            // Returns true after the shortcut; the other branches return openList's result, and an
            // exception gives false.
            return true;
        } catch (Exception e) {
        } finally {
            // In mode 0 a pendingSelection still set is applied last. It survives only when
            // openList or the shortcut found no row. It is then reset to -1 on every exit.
            loadPending = false;
            if (getViewMode(adapter) == 0) {
                if (ViewerHelper.pendingSelection >= 0) {
                    adapter.selectPosition(ViewerHelper.pendingSelection);
                }
            }
            ViewerHelper.pendingSelection = -1;
        }
        return false;
    }

    /**
     * Adds no resource-name suffix; the third argument decides between a file icon and the folder
     * icon.
     */
    public static int getIconRes(Context context, String fileName, boolean checkChild) {
        return getFileIconRes(context, fileName, "", checkChild);
    }

    /**
     * The extension comes from the absolute path, or from the entry's path when the name parses as
     * an entry. The checks run in order, so ".pdf" gets the PDF icon before the image-and-PDF set
     * is tested. bg is appended to each resource name, and isFile false always gives the folder
     * icon.
     */
    public static int getFileIconRes(Context context, String url, String bg, boolean isFile) {
        String fileName = PathResolver.toAbsolutePath(context, url);
        String fileType = FileUtils.getExtension(fileName);
        fileType = fileType.toLowerCase();
        LibraryEntry e = LibraryEntry.parse(fileName);
        if (e != null) {
            fileType = FileUtils.getExtension(e.getPath());
            fileType = fileType.toLowerCase();
        }

        int resId = -1;
        if (isFile) {
            if (fileType.equals(".pdf")) {
                resId = ThemeHelper.getDrawableResIdWithFlag(context, "ic_file_pdf" + bg, isThumbEnabled());
            } else
            if (FileUtils.hasExtension(fileType, FileTypes.getTiffExtensions())) {
                resId = ThemeHelper.getDrawableResIdWithFlag(context, "ic_file_img" + bg, isThumbEnabled());
            } else
            if (fileType.equals(".epub")) {
                resId = ThemeHelper.getDrawableResIdWithFlag(context, "ic_file_ebook" + bg, isThumbEnabled());
            } else
            if (FileUtils.hasExtension(fileType, FileTypes.getArchiveExtensions())) {
                resId = ThemeHelper.getDrawableResIdWithFlag(context, "ic_file_zip" + bg, isThumbEnabled());
            } else
            if (FileUtils.hasExtension(fileType, FileTypes.getImageAndPdfExtensions(false))) {
                resId = ThemeHelper.getDrawableResIdWithFlag(context, "ic_file_img" + bg, isThumbEnabled());
            } else
            if (FileUtils.hasExtension(fileType, FileTypes.getDocumentExtensions(false))) {
                resId = ThemeHelper.getDrawableResIdWithFlag(context, "ic_file_txt" + bg, isThumbEnabled());
            } else {
                resId = ThemeHelper.getDrawableResIdWithFlag(context, "ic_file_file" + bg, isThumbEnabled());
            }
        } else {
            resId = ThemeHelper.getDrawableResIdWithFlag(context, "ic_file_folder" + bg, isThumbEnabled());
        }
        return resId;
    }

    /**
     * The adapter's page type is the view mode that bindRow switches on.
     */
    public static int getViewMode(ExpandableSearchList adapter) {
        return adapter.getPageType();
    }

    public static boolean isThumbEnabled() {
        return thumbEnabled;
    }

    public static boolean isUseThumbs() { return useThumbs; }

    public static void setThumbEnabled(boolean enabled) {
        thumbEnabled = enabled;
    }

    public static void setUseThumbs(boolean enabled) { useThumbs = enabled; }

    /** Makes the next openSorted rebuild the rows, so icons and thumbnails are drawn again. */
    public static void setReloadIcons(boolean reload) { loadPending = reload; }

    /**
     * Cache settings are aliases of the thumbEnabled flag.
     */
    public static boolean isCacheEnabled() { return isThumbEnabled(); }

    public static void setCacheEnabled(boolean enabled) { setThumbEnabled(enabled); }

    public static int getIconResource(Context context, String url, String bg, boolean isFile) { return getFileIconRes(context, url, bg, isFile); }



    /**
     * NONE leaves the list as given, SORT uses the user's sort settings and SORT_NAME sorts
     * ascending by name.
     */
    public enum SortMode {
        NONE, SORT, SORT_NAME
    }


    /**
     * Sorts the list in place through FileUtils.sortFiles; by-name ordering ignores the descending
     * and natural-sort settings.
     */
    public static void sortList(List<String> results, boolean isOrderByName) {
        if (isOrderByName) {
            FileUtils.sortFiles(results, false, FileSearch.SortOrder.NAME, true, false);
        } else {
            FileUtils.sortFiles(results, ViewerHelper.isSortDescending(), ViewerHelper.getSortOrder(), true, ViewerHelper.isSortNatural());
        }
    }
}
