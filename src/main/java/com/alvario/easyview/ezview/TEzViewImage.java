/*
 * A zoomable page view that shows single images, folder image sequences and pages of paged
 * documents, loading each page through Glide with a chain of crop, rotation and color
 * transformations built from the current view options. Opening runs loadFileState to resolve the
 * page and its image path into mainState, applyLoadedFile then queues the load through the
 * main-looper handler, and openFileInternal calls finishLoad even when loading fails. Glide
 * callbacks end in showBitmap or showDrawable, which fit the result, directly or after composing
 * two halves in two-page mode, and save zoom and scroll back into mainState. Taps, drags, keys and
 * auto scroll all turn pages through movePage, which scrolls within a zoomed page first, then
 * steps split parts, then pages, then neighboring files. Setters that change how pages look
 * bracket their change with lockUpdates and unlockAndRefresh, so only the outermost change
 * triggers one reload through onStopRequested.
 */
package com.alvario.easyview.ezview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.alvario.easyview.app.R;
import com.alvario.easyview.support.ConfirmPolicy;
import com.alvario.easyview.support.ContentType;
import com.alvario.easyview.support.DocumentFiles;
import com.alvario.easyview.support.FileScope;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.easyview.dialog.SaveImageDialog;
import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.ezlib.glide.BrightnessFilter;
import com.alvario.ezlib.glide.GpuFilterTransformation;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import app.book.nav.BookNavigator;
import app.book.nav.TextChunk;
import app.book.nav.FileFormat;
import app.book.nav.FileSearch;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.ShuffledListCache;
import app.task.TaskAction;
import app.task.TaskQueues;
import app.thumbnail.CropTransformation;
import app.thumbnail.CropType;
import app.thumbnail.GrayscaleTransformation;
import app.thumbnail.ReverseTransformation;
import app.thumbnail.RotateTransformation;
import app.thumbnail.SepiaTransformation;
import app.thumbnail.SharpenTransformation;
import app.thumbnail.ThickTransformation;
import app.thumbnail.ThumbnailUtils;

/**
 * Builds on BookView, whose gesture state, zoom, scroll position and message helpers are used
 * throughout; close stops any running gesture before the base class closes.
 */
public class TEzViewImage extends BookView implements Closeable {
    /** Image mode of the view, as Settings names it. */
    public enum ImageMode { NONE }

    /**
     * Passed to getTouchInfo so tap regions are looked up with the image layout.
     */
    private static final FileFormat imageType = FileFormat.IMAGE;
    /**
     * Absolute path of the image last shown as the second half in two-page mode; cleared when an
     * animated load succeeds or a load for that side fails.
     */
    private String secondPagePath;
    private GestureDetector gestureDetector;
    /**
     * Main page: its path is what loadImage loads, and its zoom and scroll position are what
     * fitBitmap and fitDrawable save and restore across reloads.
     */
    private final TEzViewImage.PageState mainState = new TEzViewImage.PageState();
    /**
     * Second page in two-page mode; its path is an image path or the blank marker string, and it
     * is cleared when the second-page load ends with a non-zero transfer state.
     */
    private final TEzViewImage.PageState secondState = new TEzViewImage.PageState();
    /**
     * Entries of the current image's folder, filled by getPageInfo_Image and indexed by
     * currentPage; emptied whenever the current file does not belong to such a list.
     */
    private final List<String> pageFiles = new ArrayList<>();
    /**
     * Single reusable slot read by the 38318 handler message; requestLoad overwrites its fields,
     * so only the latest queued request is loaded.
     */
    private final TEzViewImage.PendingRequest pendingRequest = new TEzViewImage.PendingRequest();
    private final ViewOptions option = new ViewOptions();
    /**
     * Absolute path of the main image shown last; a failed static load shows the placeholder only
     * when the failing path differs from it.
     */
    private String currentImagePath = "";
    /**
     * Key for which pageFiles is current: the image's own path on the absolute-path branch, its
     * normalized parent folder otherwise, or empty when no list is cached.
     */
    private String lastArchiveKey = "";
    /**
     * Deadline of the delayed two-page refit, or 0 when none is queued; showBitmap checks it so it
     * does not post a second refit while one is waiting.
     */
    private long nextRefreshTime = 0L;
    /**
     * Size of the shared two-page bitmap, set to twice the view size on each size change and
     * lowered when allocating at that size fails.
     */
    private float targetWidth = 0.0F;
    private float targetHeight = 0.0F;
    /**
     * Size the image has at the zoom that fills the view width, computed by the fit methods and
     * used for the FIT_START choice and the vertical scroll step.
     */
    private float contentWidth = 0.0F;
    private float contentHeight = 0.0F;
    /**
     * Page names read from the cache file beside the image, one per line; null when there is no
     * such file, which switches page counting to the settings holder.
     */
    private List<String> fileList = null;
    /**
     * Position that resolveEntry steps from and loadSecondPage adds one to; loadFileState sets it
     * to the final page of each load.
     */
    private int fileListIndex = 0;
    /**
     * Nesting depth of lockUpdates calls; onStopRequested does nothing while it is above 0.
     */
    private int updateLock = 0;
    /**
     * Set by setSplitMode and setViewRotateAngle so the next onStopRequested reopens the file
     * instead of reusing the loaded path; cleared after that call.
     */
    private boolean forceReload = false;
    /** Set by the activity when it resumes. */
    public boolean resumed = false;
    private boolean zipReverse = false;
    /**
     * True while the main page is being loaded as an animated GIF; second-page loads and
     * showCurrentPages refuse to run meanwhile.
     */
    private boolean pageLoading = false;
    /**
     * Index of the shown part when split viewing is on; stored as the entry's priority in the file
     * name.
     */
    private int splitPage = 0;
    /**
     * When true, each page of the two-page bitmap is centered in its half instead of pushed
     * against the middle seam.
     */
    private boolean twoPageMode = false;
    private boolean pdfMode = false;
    private boolean firstLoad = true;
    /**
     * Page count and index for page lists and holder documents; written in loadFileState and
     * setPage and read through getPageMax_Func and getPage_Func.
     */
    private volatile int pageCount = 0;
    private volatile int pageIndex = 0;
    /**
     * currentPage and pageMax describe folder image lists and are set by getPageInfo_Image and
     * resolvePageFile.
     */
    private volatile int currentPage = 0;
    private volatile int pageMax = 0;
    /**
     * Zoom at which double taps are consumed; every fit resets it to 1.
     */
    private volatile float baseZoom = 1.0F;
    /**
     * Scroll position at the start of the current touch; a drag turns the page only when it ends
     * with the position still equal to this, to a thousandth.
     */
    private PointF lastScrollPoint = new PointF(0.0F, 0.0F);
    /**
     * Canvas and paint bound to pageBitmap, dropped whenever pageBitmap is replaced so they are
     * recreated for the new bitmap.
     */
    private Canvas pageCanvas = null;
    private Paint pagePaint = null;
    private Bitmap pageBitmap = null;
    /**
     * Halves drawn into pageBitmap since the last refit; the second arrival triggers the immediate
     * refit and resets it to 0.
     */
    private int pairCounter = 0;

    /**
     * initView wires gestures, zoom limits and the message handler, so the view is usable right
     * after inflation.
     */
    public TEzViewImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    /**
     * Picks the background color for an animated drawable: white whenever black-and-white mode is
     * on, a color sampled from the drawable in AUTO and AUTO_2, fixed black or white in those
     * modes, and the current color for any other mode.
     */
    private String backColorForDrawable(Drawable drawable, boolean useAuto2) {
        String color = this.colorHex;
        if (ViewerHelper.getModeBw() > 0) {
            color = "#FFFFFFFF";
        } else {
            switch (this.getBackColorMode()) {
                case AUTO:
                case AUTO_2:
                    color = FileUtils.colorOfDrawable(drawable, this.getBackColorMode() == ThemeColor.AUTO_2);
                    break;
                case BLACK:
                    color = "#FF000000";
                    break;
                case WHITE:
                    color = "#FFFFFFFF";
            }
        }

        return color;
    }

    /**
     * Finds the entry to open for the next or previous page, or null. With a page list of more
     * than one item it steps fileListIndex by one, or two in two-page mode, writes it as the floor
     * and, for image-named files, swaps the last path part for that list item. Past either end of
     * the list it moves the settings holder to the neighboring node and returns its session with
     * floor -2 for next or -3 for previous, which loadFileState turns into the first or last page.
     * Any exception gives null.
     */
    private LibraryEntry resolveEntry(Context context, boolean isNext) {
        try {
            String fileName = this.getFileName();
            if (fileName.isEmpty()) {
                return null;
            }

            LibraryEntry entry = LibraryEntry.parse(fileName);
            if (entry == null) {
                return null;
            }
            // Example: a list of 5 items at index 2 gives floor 3 going forward, or floor 4 in
            // two-page mode; at index 4 going forward the list gives nothing and node navigation
            // takes over.
            if (this.fileList != null && this.fileList.size() > 1) {
                boolean replaceName = FileUtils.hasExtension(fileName, FileTypes.getImageExtensionsNoPdf());
                if (isNext) {
                    if (this.fileListIndex < this.fileList.size() - 1) {
                        entry.setFloor(++this.fileListIndex);
                        if (replaceName && this.fileListIndex >= 0) {
                            entry.replaceLast(this.fileList.get(this.fileListIndex));
                        }

                        if (this.getOption().activeSplitMode != ZoomMode.TWO_PAGE) {
                            return entry;
                        }

                        // The second step in two-page mode keeps the pair together; when it passes
                        // the last item, no list entry is returned and the node navigation below
                        // runs.
                        if (++this.fileListIndex < 0) {
                            this.fileListIndex = 0;
                        }

                        if (this.fileListIndex <= this.fileList.size() - 1) {
                            entry.setFloor(this.fileListIndex);
                            if (replaceName && this.fileListIndex >= 0) {
                                entry.replaceLast(this.fileList.get(this.fileListIndex));
                            }

                            return entry;
                        }
                    }
                } else if (this.fileListIndex > 0) {
                    entry.setFloor(--this.fileListIndex);
                    if (replaceName && this.fileListIndex >= 0) {
                        entry.replaceLast(this.fileList.get(this.fileListIndex));
                    }

                    if (this.getOption().activeSplitMode != ZoomMode.TWO_PAGE) {
                        return entry;
                    }

                    // Going back in two-page mode steps once more and clamps into the list, so
                    // from index 3 the floor becomes 1 and from index 1 it becomes 0.
                    if (--this.fileListIndex < 0) {
                        this.fileListIndex = 0;
                    }

                    if (this.fileListIndex >= this.fileList.size() - 1) {
                        this.fileListIndex = this.fileList.size() - 1;
                    }

                    if (this.fileListIndex >= 0) {
                        if (replaceName) {
                            entry.replaceLast(this.fileList.get(this.fileListIndex));
                        }

                        entry.setFloor(this.fileListIndex);
                        return entry;
                    }
                }
            }

            // No list step was possible: the holder's active node decides the neighbor, and no
            // neighbor gives null.
            TextChunk activeNode = ViewerHelper.settingsHolder().getActiveNode();
            TextChunk node = null;
            if (activeNode != null) {
                if (isNext) {
                    node = ViewerHelper.settingsHolder().findNextNode(activeNode);
                } else {
                    node = ViewerHelper.settingsHolder().findPreviousNode(activeNode);
                }
            }

            if (node == null) {
                return null;
            }

            // The found node is set as active on the holder's current node before its session is
            // read.
            if (ViewerHelper.settingsHolder().getCurrentNode() != null) {
                ViewerHelper.settingsHolder().getCurrentNode().setActive(node);
            }

            // In two-page mode outside ZIP archives the holder's next or previous node is read as
            // well; when its package XML differs from the found node's, it replaces the found
            // node.
            if (this.getOption().activeSplitMode == ZoomMode.TWO_PAGE && FileFormat.detectFormat(node.getPath()) != FileFormat.ZIP) {
                TextChunk pairNode;
                if (isNext) {
                    pairNode = ViewerHelper.settingsHolder().getNextNode();
                } else {
                    pairNode = ViewerHelper.settingsHolder().getPreviousNode();
                }

                if (pairNode != null) {
                    if (!pairNode.buildPackageXml(this.getContext(), pairNode).equals(node.buildPackageXml(this.getContext(), node))) {
                        node = pairNode;
                    }

                    if (ViewerHelper.settingsHolder().getCurrentNode() != null) {
                        ViewerHelper.settingsHolder().getCurrentNode().setActive(node);
                    }
                }
            }

            LibraryEntry session = ViewerHelper.settingsHolder().getSession(this.getContext(), node);
            if (session != null) {
                session.setFloor(isNext ? -2 : -3);
                return session;
            }
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Maps a touch to its configured action using the image layout of tap regions.
     */
    private KeyAction getTapAction(MotionEvent event) {
        return this.getTouchInfo(imageType, event);
    }

    /**
     * Moves to the next or previous file, marking the current file read when moving forward.
     * Nothing happens when the policy is ConfirmPolicy.NONE. resolveEntry is tried first and
     * opened directly; otherwise absolute paths go through the transfer holder, and other paths
     * look up the neighbor by name, showing a first or last toast when there is none. A found
     * neighbor is stored in pendingFile and opened at once only under NO_ASK; any other policy
     * sends root message 2012 instead.
     */
    private void openAdjacentFile(boolean isNext) {
        try {
            if (isNext) {
                ViewerHelper.markFileRead(this.getContext(), this.getFileName());
            }

            if (ViewerHelper.getFileNext() != ConfirmPolicy.NONE) {
                boolean askFirst = ViewerHelper.getFileNext() != ConfirmPolicy.NO_ASK;

                String fileName = this.getFileName();
                LibraryEntry entry = this.resolveEntry(this.getContext(), isNext);
                if (entry != null) {
                    // Going back sets splitPage to 1 and going forward to 0 before the entry
                    // opens, so the previous file shows part 1 and the next one part 0.
                    if (!isNext) {
                        this.splitPage = 1;
                    } else {
                        this.splitPage = 0;
                    }

                    // Both sides of the condition reduce to getPageInfo_Image(), so the split
                    // argument is -999 inside a folder image list and -1 otherwise; with -999,
                    // loadFileState writes the split part in use before the call into the session
                    // name.
                    int split = !isNext && this.getPageInfo_Image() || isNext && this.getPageInfo_Image() ? -999 : -1;
                    this.openFileOrReport(entry.toString(), entry.getFloor(), split);
                    return;
                }

                if (PathResolver.isAbsolutePath(this.getContext(), this.getFileName())) {
                    ViewerHelper.transferStateHolder().openNeighbor(
                            this.getContext(),
                            ViewerHelper.getUiHandler(),
                            this.getFileName(),
                            isNext,
                            ViewerHelper.isViewShuffle()
                    );
                    return;
                }

                String neighbor;
                if (isNext) {
                    neighbor = ViewerHelper.findNextFileName(this.getContext(), fileName, ViewerHelper.isViewShuffle());
                } else {
                    neighbor = ViewerHelper.findPrevFileName(this.getContext(), fileName, ViewerHelper.isViewShuffle());
                }

                if (neighbor.isEmpty()) {
                    if (!isNext) {
                        FileUtils.showToast(this.getContext(), R.string.msg_file_open_first);
                    } else {
                        FileUtils.showToast(this.getContext(), R.string.msg_file_open_last);
                    }
                    return;
                }

                LibraryEntry neighborEntry = LibraryEntry.parse(neighbor);
                if (neighborEntry == null) {
                    return;
                }

                ViewerHelper.pendingFile = neighborEntry.toString();
                if (askFirst) {
                    this.sendRootMessage(2012);
                } else {
                    this.openFileWithPage(neighborEntry.toString(), -1, -1);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Directions swap only when reversed touch is enabled for images and the view direction flag
     * is set.
     */
    private boolean isDirectionSwapped() {
        return ViewerHelper.isTouchReverseImage() && this.getViewDirect();
    }

    /**
     * Applies the full-screen mode stored for the entry's full path; handed to
     * ViewerHelper.runInBackground by loadFileState, with the context cast to Activity and any
     * failure ignored.
     */
    private void launchExternal(LibraryEntry entry) {
        if (entry != null) {
            try {
                ViewerHelper.applyFullScreenMode((Activity) this.getContext(), entry.getFullPath());
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs on a task queue to save pages from startPage up to but not including endPage. For a ZIP
     * it opens the archive at makeZipSavePath first, adds each extracted page and deletes the
     * loose copy; for images each copy stays in the pictures folder. The first failure sends 2121
     * and stops; each page updates progressMessage and sends 2112; success sends 2120 and then
     * 2114 after 100 ms.
     */
    private void extractPages(ArchiveKind kind, String path, int startPage, int endPage, BookNavigator navigator) {
        try {
            if (kind == ArchiveKind.ZIP && !FileUtils.startZip(this.makeZipSavePath(path), false)) {
                this.sendRootMessage(2121);
                return;
            }

            int count = 0;
            for (; startPage < endPage; startPage++) {
                count++;
                String saved = this.extractPage(navigator, path, startPage);
                if (saved.isEmpty()) {
                    this.sendRootMessage(2121);
                    return;
                }

                if (kind == ArchiveKind.ZIP) {
                    if (!FileUtils.addZipEntry(saved)) {
                        FileUtils.deleteFile(saved);
                        this.sendRootMessage(2121);
                        return;
                    }

                    FileUtils.deleteFile(saved);
                }

                // Progress shows the running count over endPage; saving all of a 4-page file reads
                // 1/4 through 4/4.
                String working = FileUtils.getString(this.getContext(), R.string.msg_alarm_working);
                ViewerHelper.progressMessage = String.format(Locale.getDefault(), "%s (%d/%d)", working,
                        Integer.valueOf(count), Integer.valueOf(endPage));
                this.sendRootMessage(2112);
            }

            this.sendRootMessage(2120);
            this.sendRootMessageDelayed(2114, 100L);
        } catch (Exception ex) {
            this.sendRootMessage(2121);
        }
    }

    /**
     * Publishes the measured size to ViewerHelper; initView posts it so it runs after layout when
     * the stored height is 10 or less.
     */
    private void reportViewSize() {
        ViewerHelper.setViewWidth(this.getWidth());
        ViewerHelper.setViewHeight(this.getHeight());
    }

    /**
     * Callback of the main-looper handler made in initView. 38317 refits the composed two-page
     * bitmap, 38318 runs the request stored by requestLoad and then the second page in two-page
     * mode, 900097 ends a gesture and passes the code on, 900101 turns to the next page for auto
     * scroll and sets its next deadline, and 900200 ends loading and calls onStopRequested. Other
     * codes return false.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 38317: {
                try {
                    this.nextRefreshTime = 0L;
                    // The refit is skipped when the composed bitmap was dropped or is empty;
                    // nextRefreshTime is cleared first so showBitmap sees no refit pending.
                    if (this.pageBitmap != null && this.pageBitmap.getWidth() > 0 && this.pageBitmap.getHeight() > 0) {
                        this.fitBitmap(this.pageBitmap);
                    }
                } catch (Exception ex) {
                }
                return true;
            }
            case 38318: {
                if (this.pendingRequest != null) {
                    try {
                        // Called for its effect of refreshing currentPage, pageMax and pageFiles
                        // before the page loads.
                        this.getPageInfo_Image();
                        this.loadImage(
                                this.pendingRequest.state,
                                this.pendingRequest.secondPage,
                                this.pendingRequest.fromCache
                        );
                        // Main page first, then the second half; both land in the same composed
                        // bitmap.
                        if (this.getOption().activeSplitMode == ZoomMode.TWO_PAGE) {
                            this.loadSecondPage(this.getFileName());
                        }

                        this.sendRootMessage(2500);
                    } catch (Exception ex) {
                    }
                }
                return true;
            }
            case 900097: {
                try {
                    if (this.isGesturing()) {
                        this.stopGesture();
                    }
                } catch (Exception ex) {
                }

                this.sendRootMessage(900097);
                return true;
            }
            case 900101: {
                this.movePage(true);
                // The next auto-scroll page turn falls due pendingX milliseconds from now; the
                // frame loop in startAutoScroll compares against it.
                this.pendingTime = System.currentTimeMillis() + this.pendingX;
                return true;
            }
            case 900200: {
                this.setLoading(false);

                try {
                    this.sendRootMessage(2114);
                } catch (Exception ex) {
                }

                this.onStopRequested();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Shows a loaded static bitmap, sampling the background color first in AUTO modes. Outside
     * two-page mode the bitmap is fitted directly and any composed bitmap dropped. In two-page
     * mode the bitmap is scaled into the left or right half of pageBitmap, whose other half keeps
     * its earlier content, and a refit of the whole bitmap is scheduled.
     */
    private void showBitmap(Bitmap bitmap, Transition<? super Bitmap> transition,
                            boolean isSecond, boolean isAnimated) {
        this.stopAnimation();
        if (bitmap == null) {
            return;
        }
        try {
            this.setLoading(false);

            if (this.getBackColorMode() == ThemeColor.AUTO
                    || this.getBackColorMode() == ThemeColor.AUTO_2) {
                String newColor = this.detectBackColor(
                        bitmap,
                        this.getBackColorMode() == ThemeColor.AUTO_2
                );
                if (newColor != null && !newColor.isEmpty()
                        && !newColor.equals(this.colorHex)) {
                    this.setBackColor(newColor);
                }
            }

            ViewerHelper.setCropPass(CropTransformation.getPass());

            if (this.getOption().activeSplitMode == ZoomMode.TWO_PAGE) {
                this.pairCounter++;

                // The main page goes to the right half when viewDirect is set and to the left
                // otherwise; the second page takes the other half.
                boolean isRight = this.getOption().viewDirect ? !isSecond : isSecond;

                // Canvas size comes from targetWidth and targetHeight, at least 1 pixel each.
                int canvasW = (int) this.targetWidth;
                int canvasH = (int) this.targetHeight;
                if (canvasW <= 0) {
                    canvasW = 1;
                }
                if (canvasH <= 0) {
                    canvasH = 1;
                }

                // A new composed bitmap is made only when the size differs. Allocation failures,
                // OutOfMemoryError included, retry at twice and then once the view's maximum size,
                // updating the target so later pages reuse the size that worked.
                if (this.pageBitmap == null
                        || this.pageBitmap.getWidth() != canvasW
                        || this.pageBitmap.getHeight() != canvasH) {
                    try {
                        this.pageBitmap = Bitmap.createBitmap(
                                canvasW, canvasH, Bitmap.Config.ARGB_8888);
                    } catch (Exception | OutOfMemoryError oom) {
                        this.pageBitmap = null;
                    }

                    if (this.pageBitmap == null) {
                        this.targetWidth = this.viewMaxWidth * 2.0F;
                        this.targetHeight = this.viewMaxHeight * 2.0F;
                        canvasW = Math.max(1, (int) this.targetWidth);
                        canvasH = Math.max(1, (int) this.targetHeight);
                        try {
                            this.pageBitmap = Bitmap.createBitmap(
                                    canvasW, canvasH, Bitmap.Config.ARGB_8888);
                        } catch (Exception | OutOfMemoryError oom) {
                            this.pageBitmap = null;
                        }
                    }

                    if (this.pageBitmap == null) {
                        this.targetWidth = this.viewMaxWidth;
                        this.targetHeight = this.viewMaxHeight;
                        canvasW = Math.max(1, (int) this.targetWidth);
                        canvasH = Math.max(1, (int) this.targetHeight);
                        try {
                            this.pageBitmap = Bitmap.createBitmap(
                                    canvasW, canvasH, Bitmap.Config.ARGB_8888);
                        } catch (Exception | OutOfMemoryError oom) {
                            this.pageBitmap = null;
                        }
                    }

                    this.pageCanvas = null;
                    this.pagePaint = null;
                }

                // When no size could be allocated, the page is shown alone as in single-page mode.
                if (this.pageBitmap == null) {
                    this.nextRefreshTime = 0L;
                    this.pageCanvas = null;
                    this.pagePaint = null;
                    this.pageBitmap = null;
                    this.fitBitmap(bitmap);
                    return;
                }

                if (this.pageCanvas == null) {
                    this.pageCanvas = new Canvas(this.pageBitmap);
                }
                if (this.pagePaint == null) {
                    this.pagePaint = new Paint();
                }

                String bgColor = this.getBackColor();
                if (bgColor != null) {
                    this.pagePaint.setColor(Color.parseColor(bgColor));
                }

                // Each page is scaled to fit half the canvas width and the full height. Example: a
                // 2160 by 3840 canvas and a 1000 by 4000 page give 1.08 by width and 0.96 by
                // height; the smaller, 0.96, draws it at 960 by 3840.
                int imgW = bitmap.getWidth();
                int imgH = bitmap.getHeight();

                float canvasWF = canvasW;
                float halfW = canvasWF / 2.0F;
                float srcW = imgW <= 0 ? 1 : imgW;
                float scale = halfW / srcW;
                float canvasHF = canvasH;
                float srcH = imgH <= 0 ? 1 : imgH;
                float scaleH = canvasHF / srcH;
                if (scale > scaleH) {
                    scale = scaleH;
                }

                int drawW = (int) (srcW * scale);
                int drawH = (int) (scale * srcH);

                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // Without twoPageMode the left page ends at the middle seam: a 960-pixel page in a
                // 1080-pixel half starts at 120. With twoPageMode it is centered in its half and
                // starts at 60; the right page starts at 1080 or 1140 respectively.
                int left = canvasW / 2 - drawW;
                int top = (canvasH - drawH) / 2;
                if (this.getTwoPageMode()) {
                    left = (canvasW / 2 - drawW) / 2;
                }
                Rect dstRect = new Rect(left, top, left + drawW, top + drawH);

                // Only the half being drawn is cleared to the paint's background color, so the
                // other page stays until it is replaced.
                if (isRight) {
                    int rightLeft = canvasW / 2;
                    if (this.getTwoPageMode()) {
                        rightLeft = canvasW / 2 + (canvasW / 2 - drawW) / 2;
                    }
                    dstRect.left = rightLeft;
                    dstRect.right = rightLeft + drawW;
                    this.pageCanvas.drawRect(halfW, 0.0F, canvasWF, canvasHF, this.pagePaint);
                } else {
                    this.pageCanvas.drawRect(0.0F, 0.0F, halfW, canvasHF, this.pagePaint);
                }

                try {
                    // A scaled copy is drawn at the destination's top-left corner; a failure here
                    // leaves the half cleared.
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, drawW, drawH, true);
                    this.pageCanvas.drawBitmap(scaled, dstRect.left, dstRect.top, this.pagePaint);
                } catch (Exception ex) {
                }

                // Both halves are drawn before the combined page is shown
                if (this.getViewHandler() != null) {
                    // The second half to arrive refits at once unless a delayed refit is already
                    // queued, which then shows both; the first half queues a refit 100 ms later,
                    // so one half still appears if its partner never loads.
                    if (this.pairCounter >= 2) {
                        if (this.nextRefreshTime == 0L) {
                            this.sendViewMessage(38317);
                        }
                        this.nextRefreshTime = 0L;
                        this.pairCounter = 0;
                    } else {
                        // nextRefreshTime marks the queued refit as pending; the 38317 handler
                        // sets it back to 0.
                        this.nextRefreshTime = System.currentTimeMillis() + 100L - 5L;
                        this.sendViewMessageDelayed(38317, 100L);
                    }
                } else {
                    // Without a handler the composed bitmap is fitted directly, even when only one
                    // half is drawn.
                    this.fitBitmap(this.pageBitmap);
                }
            } else {
                this.nextRefreshTime = 0L;
                this.pageCanvas = null;
                this.pagePaint = null;
                this.pageBitmap = null;
                this.fitBitmap(bitmap);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a loaded animated drawable: samples the background in AUTO modes, then fits it through
     * fitDrawable.
     */
    private void showDrawable(Drawable drawable,
                              boolean isAnimated) {
        this.stopAnimation();
        if (drawable == null) {
            return;
        }
        try {
            this.setLoading(false);

            if (this.getBackColorMode() == ThemeColor.AUTO
                    || this.getBackColorMode() == ThemeColor.AUTO_2) {
                String newColor = this.backColorForDrawable(
                        drawable,
                        this.getBackColorMode() == ThemeColor.AUTO_2
                );
                if (newColor != null && !newColor.isEmpty()
                        && !newColor.equals(this.colorHex)) {
                    this.setBackColor(newColor);
                }
            }

            ViewerHelper.setCropPass(CropTransformation.getPass());
            this.fitDrawable(drawable);
        } catch (Exception ex) {
        }
    }

    /**
     * Turns a tap into a page move or command. The configured PageTurnMode splits the view into
     * top and bottom or left and right zones, with the reversed variants swapped when
     * isDirectionSwapped holds. A tap outside both zones returns false so the caller falls back to
     * default gesture handling; every other outcome, an exception included, returns true.
     */
    private boolean handleTapAction(MotionEvent event) {
        try {
            PageTurnMode mode = PageTurnMode.fromCode(ViewerHelper.getPageMoveImage());
            if (this.isDirectionSwapped()) {
                if (mode == PageTurnMode.TOP_BOTTOM) {
                    mode = PageTurnMode.TOP_BOTTOM_REVERSE;
                } else if (mode == PageTurnMode.TOP_BOTTOM_REVERSE) {
                    mode = PageTurnMode.TOP_BOTTOM;
                } else if (mode == PageTurnMode.LEFT_RIGHT) {
                    mode = PageTurnMode.LEFT_RIGHT_REVERSE;
                } else if (mode == PageTurnMode.LEFT_RIGHT_REVERSE) {
                    mode = PageTurnMode.LEFT_RIGHT;
                }
            }

            if (mode == PageTurnMode.TOP_BOTTOM) {
                if (this.inTopArea(event)) {
                    this.movePage(false);
                } else {
                    if (!this.inBottomArea(event)) {
                        return false;
                    }

                    this.movePage(true);
                }
            } else if (mode == PageTurnMode.TOP_BOTTOM_REVERSE) {
                if (this.inTopArea(event)) {
                    this.movePage(true);
                } else {
                    if (!this.inBottomArea(event)) {
                        return false;
                    }

                    this.movePage(false);
                }
            } else if (mode == PageTurnMode.LEFT_RIGHT) {
                if (this.inLeftArea(event)) {
                    this.movePage(false);
                } else {
                    if (!this.inRightArea(event)) {
                        return false;
                    }

                    this.movePage(true);
                }
            } else if (mode == PageTurnMode.LEFT_RIGHT_REVERSE) {
                if (this.inLeftArea(event)) {
                    this.movePage(true);
                } else {
                    if (!this.inRightArea(event)) {
                        return false;
                    }

                    this.movePage(false);
                }
            } else if (mode == PageTurnMode.NEXT_PAGE) {
                this.movePage(true);
            } else if (mode == PageTurnMode.USER_TOUCH) {
                KeyAction action = this.getTapAction(event);
                if (this.isDirectionSwapped()) {
                    if (action == KeyAction.PAGE_PREV) {
                        action = KeyAction.PAGE_NEXT;
                    } else if (action == KeyAction.PAGE_NEXT) {
                        action = KeyAction.PAGE_PREV;
                    }
                }

                if (action == KeyAction.PAGE_PREV) {
                    this.movePage(false);
                } else if (action == KeyAction.PAGE_NEXT) {
                    this.movePage(true);
                } else if (action == KeyAction.VIEW_OPTION) {
                    this.sendRootMessage(2409);
                } else if (action == KeyAction.OPTION) {
                    this.sendRootMessage(2404);
                } else if (action == KeyAction.ROTATE_LEFT) {
                    this.sendRootMessage(2405);
                } else if (action == KeyAction.ROTATE_RIGHT) {
                    this.sendRootMessage(2406);
                } else if (action == KeyAction.FILE_DELETE) {
                    this.sendRootMessage(2403);
                } else if (action == KeyAction.APP_EXIT) {
                    this.sendRootMessage(2402);
                } else if (action == KeyAction.FILE_PREV) {
                    this.openNeighborFile(false);
                } else if (action == KeyAction.FILE_NEXT) {
                    this.openNeighborFile(true);
                } else {
                    // Actions with no mapping here, other than AUTO_SCROLL, are not consumed.
                    if (action != KeyAction.AUTO_SCROLL) {
                        return false;
                    }

                    this.sendRootMessage(2410);
                }
            }
        } catch (Exception ex) {
        }

        return true;
    }

    /**
     * Sets up the view once from the constructor: zoom limits of 0.1 to 30, the gesture detector,
     * touch listener, double-tap listener and, if the base class has none yet, a handler on the
     * main looper that dispatches to handleMessage.
     */
    private void initView() {
        // A stored height of 10 or less counts as not measured; posting defers the report until
        // after layout.
        if (ViewerHelper.getViewHeight() <= 10) {
            this.post(this::reportViewSize);
        }

        this.setMinZoom(0.1F);
        this.setMaxZoom(30.0F);

        this.gestureDetector = new GestureDetector(this.getContext(), new GestureHandler());
        this.setState(BookView.GestureState.NONE);
        this.setOnTouchListener(new TouchHandler());

        this.setOnDoubleTapListener(
                new GestureDetector.OnDoubleTapListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        // A double tap is consumed only at the base zoom and only inside a
                        // page-turn zone; otherwise false leaves it unconsumed. When the page-move
                        // code is 7 the per-region action decides instead, and only a ZOOM region
                        // is left unconsumed.
                        if (TEzViewImage.this.getCurrentZoom() == TEzViewImage.this.baseZoom) {
                            if (ViewerHelper.getPageMoveImage() == 7) {
                                return TEzViewImage.this.getTapAction(event) != KeyAction.ZOOM;
                            }

                            if (TEzViewImage.this.inTopArea(event)) {
                                return true;
                            }

                            if (TEzViewImage.this.inBottomArea(event)) {
                                return true;
                            }

                            if (TEzViewImage.this.inLeftArea(event)) {
                                return true;
                            }

                            return TEzViewImage.this.inRightArea(event);
                        }
                        return false;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent event) {
                        return TEzViewImage.this.getCurrentZoom() == TEzViewImage.this.baseZoom;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent event) {
                        return false;
                    }
                }
        );

        if (this.getViewHandler() == null) {
            Handler handler = new Handler(Looper.getMainLooper(), this::handleMessage);
            this.setViewHandler(handler);
        }
    }

    /**
     * Rearms auto scroll: both pending values take the current delay, pendingY is cleared unless
     * keepDelay, and a running gesture gets a new deadline one delay from now.
     */
    private void resetAutoScrollTimer(boolean keepDelay) {
        this.pendingY = this.autoScrollDelay;
        this.pendingX = this.autoScrollDelay;
        if (!keepDelay) {
            this.pendingY = 0;
        }

        if (this.isGesturing()) {
            this.pendingTime = System.currentTimeMillis() + this.pendingX;
        }
    }

    /**
     * Shows the error drawable centered with minimum and maximum zoom both 1, so it cannot be
     * zoomed, and resets the crop pass to 1.
     */
    private void showErrorImage() {
        try {
            ViewerHelper.setCropPass(1);
            this.setScaleType(ImageView.ScaleType.CENTER);
            this.setImageResource(R.drawable.ic_error_img);
            this.zoomTo(1.0F, 0.5F, 0.5F);
            this.setMinZoom(1.0F);
            this.fitRequested = true;
            this.setMaxZoom(1.0F);
            this.sendRootMessage(2500);
        } catch (Exception ex) {
        }
    }

    /**
     * Loads directly, bypassing the handler queue used by requestLoad.
     */
    private boolean showPageState(TEzViewImage.PageState state, boolean isSecond) {
        return this.loadImage(state, isSecond, false);
    }

    /**
     * Fits a static bitmap and resets baseZoom to 1. Unless the crop type is FIT_WIDTH or
     * FIT_HEIGHT, the image is centered at zoom 1 with a maximum of 4, or 10 for PDF. For the fit
     * crops it computes the zoom that fills the view width and picks top or center alignment. A
     * previous zoom above 1.05 is kept when zoom keeping is on; otherwise the saved zoom and
     * scroll come back. Zoom and scroll are saved and 2500 sent in every case, and an exception
     * shows the error image.
     */
    private void fitBitmap(Bitmap bitmap) {
        try {
            try {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                float currentZoom = this.getCurrentZoom();
                CropType cropType = CropTransformation.getCropType();

                if (cropType != CropType.FIT_WIDTH && CropTransformation.getCropType() != CropType.FIT_HEIGHT) {
                    this.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    this.setImageBitmap(bitmap);
                    this.fitRequested = true;
                    this.zoomTo(1.0F, 0.5F, 0.5F);
                    this.setMinZoom(1.0F);
                    if (this.pdfMode) {
                        this.setMaxZoom(10.0F);
                    } else {
                        this.setMaxZoom(4.0F);
                    }

                    // Only a zoom above 1.05 is kept; at 1.05 or below, restoreScrollState brings
                    // back the zoom saved in mainState instead.
                    if (currentZoom > 1.05F && ViewerHelper.isZoomKeep()) {
                        this.zoomTo(currentZoom, 0.5F, 0.5F);
                        this.centerInView();
                    } else {
                        this.restoreScrollState(true);
                    }
                    this.baseZoom = 1.0F;
                    return;
                }

                // Without a known view width nothing is fitted; the finally block still saves
                // state and sends 2500.
                if (ViewerHelper.getViewWidth() <= 0) {
                    return;
                }

                // Fit the image into the view, then compute the zoom that fills the view width
                float maxWidth = this.getViewMaxWidth() * 980.0F;
                // Example: a 1080 by 1920 view and a 1080 by 4000 image give 0.98 by width and
                // about 0.4795 by height, so the fit is 517 by 1918; the fill zoom is 1080 / 517,
                // about 2.089, and the content becomes about 1080 by 4007.
                float imageWidth = width;
                float scale = maxWidth / imageWidth / 1000.0F;
                float maxHeight = this.getViewMaxHeight() * 999.0F;
                float imageHeight = height;
                float scaleHeight = maxHeight / imageHeight / 1000.0F;
                if (scale > scaleHeight) {
                    scale = scaleHeight;
                }

                int fittedWidth = (int) (imageWidth * scale);
                int fittedHeight = (int) (imageHeight * scale);
                float fullWidth = this.getViewMaxWidth() * 1000.0F;
                float fittedWidthF = fittedWidth;
                float fillZoom = fullWidth / fittedWidthF / 1000.0F;
                this.setMinZoom(1.0F);
                this.setMaxZoom(30.0F);

                this.contentWidth = fittedWidthF * fillZoom;
                this.contentHeight = fittedHeight * fillZoom;

                // This cap of twice the fill zoom is replaced below whenever the bitmap width is
                // positive.
                this.setMaxZoom(fillZoom * 2.0F);

                if (CropTransformation.getCropType() == CropType.FIT_WIDTH) {
                    // Content at least one view tall, allowing 5 pixels, starts at the top;
                    // shorter content is centered. With the example, (int)(4012 / 1920) is 2 and 2
                    // × 1920 ≥ 1920 gives FIT_START, while content 1500 tall gives 0 and
                    // FIT_CENTER.
                    if ((int) ((this.contentHeight + 5.0F) / this.getViewMaxHeight()) * this.getViewMaxHeight() >= this.getViewMaxHeight()) {
                        this.setScaleType(ImageView.ScaleType.FIT_START);
                    } else {
                        this.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                } else if ((int) ((this.contentWidth + 5.0F) / this.getViewMaxWidth()) * this.getViewMaxWidth() >= this.getViewMaxWidth()) {
                    this.setScaleType(ImageView.ScaleType.FIT_START);
                } else {
                    this.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                this.setImageBitmap(bitmap);

                if (width > 0) {
                    this.fitRequested = true;
                    this.zoomTo(1.0F, 0.5F, 0.5F);
                    this.setMinZoom(1.0F);
                    // Maximum zoom is 3 for FIT_WIDTH outside two-page mode, 10 for PDF and 8
                    // otherwise.
                    if (CropTransformation.getCropType() == CropType.FIT_WIDTH
                            && this.getOption().activeSplitMode != ZoomMode.TWO_PAGE) {
                        this.setMaxZoom(3.0F);
                    } else if (this.pdfMode) {
                        this.setMaxZoom(10.0F);
                    } else {
                        this.setMaxZoom(8.0F);
                    }
                    this.centerInView();

                    if (currentZoom > 1.05F && ViewerHelper.isZoomKeep()) {
                        // keep the previous zoom
                        PointF position = this.mainState.scrollPosition;
                        // The position saved by the previous fit is reused so the kept zoom
                        // returns to the same spot; without one, to the center.
                        if (position != null) {
                            this.zoomTo(currentZoom, position.x, position.y);
                        } else {
                            this.zoomTo(currentZoom, 0.5F, 0.5F);
                        }
                        this.centerInView();
                    } else {
                        this.restoreScrollState(false);
                    }

                    this.baseZoom = 1.0F;
                }
            } finally {
                // State is saved after the final zoom and scroll, so the next fit restores exactly
                // what is shown.
                this.saveScrollState();
                this.sendRootMessage(2500);
            }
        } catch (Exception ex) {
            this.showErrorImage();
        }
    }

    /**
     * Steps splitPage when split viewing shows more than one part, writing the new index as the
     * file name's priority and returning true. At either end it returns false so the caller
     * changes pages, leaving splitPage at 1 after going back and 0 after going forward. With 2
     * parts: forward from 0 gives 1 and true; forward from 1 resets to 0 and gives false; back
     * from 0 sets 1 and gives false, so the previous page opens on part 1.
     */
    private boolean moveSplitPage(boolean isNext) {
        try {
            LibraryEntry entry = LibraryEntry.parse(this.getFileName());
            if (entry == null) {
                return false;
            }

            if (ViewerHelper.getSplitCount() > 1) {
                if (!isNext) {
                    if (this.splitPage > 0) {
                        entry.setPriority(--this.splitPage);
                        this.setFileName(entry.toString());
                        return true;
                    }

                    this.splitPage = 1;
                } else {
                    if (this.splitPage < ViewerHelper.getSplitCount() - 1) {
                        entry.setPriority(++this.splitPage);
                        this.setFileName(entry.toString());
                        return true;
                    }

                    this.splitPage = 0;
                }
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Fits an animated drawable. The first frame of a GifDrawable, or else the bitmap of a
     * BitmapDrawable, supplies the size; the casts sit in try blocks, so other drawable types give
     * no bitmap and the error image. With one frame or fewer the bitmap goes through fitBitmap.
     * Otherwise the drawable itself is set so it can animate, with the same alignment rules as
     * fitBitmap but sized from ViewerHelper's view size and zoomed to 1 at the origin.
     */
    private void fitDrawable(Drawable drawable) {
        try {
            try {
                this.stopAnimation();
                Bitmap bitmap = null;
                int frameCount = 0;
                try {
                    bitmap = ((GifDrawable) drawable).getFirstFrame();
                    frameCount = ((GifDrawable) drawable).getFrameCount();
                } catch (Exception ex) {
                }

                if (bitmap == null) {
                    try {
                        bitmap = ((BitmapDrawable) drawable).getBitmap();
                    } catch (Exception ex) {
                    }
                }

                if (bitmap == null) {
                    this.showErrorImage();
                    return;
                }

                if (frameCount <= 1) {
                    this.fitBitmap(bitmap);
                    return;
                }

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                float currentZoom = this.getCurrentZoom();
                CropType cropType = CropTransformation.getCropType();

                if (cropType != CropType.FIT_WIDTH && CropTransformation.getCropType() != CropType.FIT_HEIGHT) {
                    this.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    try {
                        this.setImageDrawable(drawable);
                    } catch (Exception ignored) {
                    }

                    this.fitRequested = true;
                    this.zoomTo(1.0F, 0.5F, 0.5F);
                    this.setMinZoom(1.0F);
                    if (this.pdfMode) {
                        this.setMaxZoom(10.0F);
                    } else {
                        this.setMaxZoom(4.0F);
                    }

                    if (currentZoom > 1.05F && ViewerHelper.isZoomKeep()) {
                        this.zoomTo(currentZoom, 0.5F, 0.5F);
                        this.centerInView();
                    } else {
                        this.restoreScrollState(true);
                    }

                    this.baseZoom = 1.0F;
                    return;
                }

                if (ViewerHelper.getViewWidth() <= 0) {
                    return;
                }

                // Unlike fitBitmap, the fill width here also takes 98% of the view width: with a
                // 1080-pixel view and a 517-pixel fit the fill zoom is 1058.4 / 517, about 2.047.
                float maxWidth = ViewerHelper.getViewWidth() * 980.0F;
                float imageWidth = width;
                float scale = maxWidth / imageWidth / 1000.0F;
                float maxHeight = ViewerHelper.getViewHeight() * 999.0F;
                float imageHeight = height;
                float scaleHeight = maxHeight / imageHeight / 1000.0F;
                if (scale > scaleHeight) {
                    scale = scaleHeight;
                }

                int fittedWidth = (int) (imageWidth * scale);
                int fittedHeight = (int) (imageHeight * scale);
                float fullWidth = ViewerHelper.getViewWidth() * 980.0F;
                float fittedWidthF = fittedWidth;
                float fillZoom = fullWidth / fittedWidthF / 1000.0F;
                this.setMinZoom(0.1F);
                this.setMaxZoom(30.0F);

                this.contentWidth = fittedWidthF * fillZoom;
                this.contentHeight = fittedHeight * fillZoom;

                this.setMaxZoom(fillZoom * 2.0F);

                if (CropTransformation.getCropType() == CropType.FIT_WIDTH) {
                    if ((int) ((this.contentHeight + 5.0F) / this.getViewMaxHeight()) * this.getViewMaxHeight() >= this.getViewMaxHeight()) {
                        this.setScaleType(ImageView.ScaleType.FIT_START);
                    } else {
                        this.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                } else if ((int) ((this.contentWidth + 5.0F) / this.getViewMaxWidth()) * this.getViewMaxWidth() >= this.getViewMaxWidth()) {
                    this.setScaleType(ImageView.ScaleType.FIT_START);
                } else {
                    this.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                try {
                    this.setImageDrawable(drawable);
                } catch (Exception ignored) {
                }

                if (width > 0) {
                    this.fitRequested = true;
                    this.zoomTo(1.0F, 0.0F, 0.0F);
                    this.setMinZoom(1.0F);
                    if (this.pdfMode) {
                        this.setMaxZoom(10.0F);
                    } else {
                        this.setMaxZoom(8.0F);
                    }

                    this.centerInView();
                    if (currentZoom > 1.05F && ViewerHelper.isZoomKeep()) {
                        PointF position = this.mainState.scrollPosition;
                        if (position != null) {
                            this.zoomTo(currentZoom, position.x, position.y);
                        } else {
                            this.zoomTo(currentZoom, 0.5F, 0.5F);
                        }

                        this.centerInView();
                    } else {
                        this.restoreScrollState(false);
                    }

                    this.baseZoom = 1.0F;
                }
            } finally {
                this.saveScrollState();
                this.sendRootMessage(2500);
            }
        } catch (Exception ex) {
            this.showErrorImage();
        }
    }

    /**
     * Same rules as backColorForDrawable, sampling a bitmap instead.
     */
    private String detectBackColor(Bitmap bitmap, boolean useAuto2) {
        String newBackColor = this.colorHex;
        if (ViewerHelper.getModeBw() > 0) {
            newBackColor = "#FFFFFFFF";
        } else {
            switch (this.getBackColorMode()) {
                case AUTO:
                case AUTO_2:
                    newBackColor = FileUtils.colorOfBitmap(bitmap, this.getBackColorMode() == ThemeColor.AUTO_2);
                    break;
                case BLACK:
                    newBackColor = "#FF000000";
                    break;
                case WHITE:
                    newBackColor = "#FFFFFFFF";
            }
        }

        return newBackColor;
    }

    /**
     * Starts auto scroll unless its type is NONE. The deadline is set one delay ahead, and a
     * runnable runs at once and then re-posts itself on each frame until a stop is requested or
     * the type becomes NONE. When the deadline passes, the last page sends 900097 to end; any
     * other page clears the deadline and sends 900101, whose handler turns the page and sets the
     * next deadline. Root message 900096 follows the first run.
     */
    public void startAutoScroll(boolean keepDelay) {
        try {
            this.stopGesture();
            if (this.getAutoScrollType() == ScrollUnit.NONE) {
                return;
            }

            this.pendingX = 20000;
            this.pendingY = 0;
            this.resetAutoScrollTimer(keepDelay);
            this.touchMode = this.getAutoScrollType();
            this.stopRequested = false;
            // The values set just above are replaced by the configured delay before the deadline
            // is computed.
            this.pendingX = this.autoScrollDelay;
            this.pendingY = this.autoScrollDelay;
            this.pendingTime = System.currentTimeMillis() + this.pendingX;
            new Runnable() {
                @Override
                public void run() {
                    if (!TEzViewImage.this.stopRequested
                            && TEzViewImage.this.getAutoScrollType() != ScrollUnit.NONE) {
                        try {
                            long now = System.currentTimeMillis();
                            if (TEzViewImage.this.pendingTime > 0L && now >= TEzViewImage.this.pendingTime) {
                                // Example: with 10 pages, page index 9 ends auto scroll instead of
                                // turning.
                                if (TEzViewImage.this.getPage() + 1 >= TEzViewImage.this.getPageMax()) {
                                    TEzViewImage.this.sendViewMessage(900097);
                                    return;
                                }

                                // -1 stops repeated page turns on later frames until the 900101
                                // handler sets a new deadline.
                                TEzViewImage.this.pendingTime = -1L;
                                TEzViewImage.this.sendViewMessage(900101);
                                // A delay of 0 or less ends the frame loop after one turn.
                                if (TEzViewImage.this.pendingX <= 0) {
                                    return;
                                }
                            }

                            TEzViewImage.this.postOnFrame(this);
                        } catch (Exception ex) {
                        }
                    }
                }
            }.run();
            this.sendRootMessage(900096);
        } catch (Exception ex) {
        }
    }

    /**
     * Stops the current drawable when it is Animatable, such as a GIF; errors are ignored.
     */
    public void stopAnimation() {
        try {
            Drawable drawable = this.getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).stop();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * With zip reversal on, pages swap in pairs, 0 with 1 and 2 with 3, so 4 maps to 5 and 5 to 4;
     * negative pages map to -1. With it off the page is unchanged.
     */
    public int mapZipPageIndex(int page) {
        if (!this.getZipReverse()) {
            return page;
        }

        if (page < 0) {
            return -1;
        }

        return page % 2 == 0 ? page + 1 : page - 1;
    }

    /**
     * Returns the folder image for a page index, or an empty string when the current file is not
     * in a folder image list or the index is out of range. Shuffle uses the cached shuffled order
     * for the folder, page shuffle replaces the index with a random one, and pageMax and
     * currentPage are updated to the chosen item.
     */
    public String resolvePageFile(int pageNo) {
        try {
            if (!this.getPageInfo_Image()) {
                return "";
            }

            LibraryEntry entryInfo = LibraryEntry.parse(this.getFileName());
            if (entryInfo == null) {
                return "";
            }

            if (pageNo >= 0 && pageNo < this.pageFiles.size()) {
                List<String> tempFiles = this.pageFiles;
                if (ViewerHelper.isViewShuffle()) {
                    tempFiles = ShuffledListCache.getShuffledStrings(FileUtils.getParentDir(entryInfo.getPath()), tempFiles);
                }

                if (ViewerHelper.isViewShufflePage()) {
                    pageNo = new Random().nextInt(tempFiles.size());
                }
                this.pageMax = tempFiles.size();
                this.currentPage = pageNo;

                return tempFiles.get(pageNo);
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Builds a JPEG path in the pictures folder from the entry's joined path, creating the folder.
     * Example: a joined name comic.zip and page index 4 give comic_0005_ followed by the
     * yyyyMMdd_HHmmss time and .jpg. A name whose only dot is at position 0 keeps its whole name.
     * Any failure gives an empty string.
     */
    public String makeImageSavePath(String bookPath, int pageNo) {
        try {
            LibraryEntry entry = LibraryEntry.parse(bookPath);
            if (entry == null) {
                return "";
            }
            String joined = new File(entry.joinPath("_")).getName();

            int dotIndex = joined.lastIndexOf(".");
            String baseName = dotIndex > 0 ? joined.substring(0, dotIndex) : joined;
            String fileName = String.format(Locale.getDefault(), "%s_%04d_%s.jpg", baseName, Integer.valueOf(pageNo + 1),
                    FileUtils.formatTime(System.currentTimeMillis(), "yyyyMMdd_HHmmss"));
            String folder = PathResolver.getPicturePath(this.getContext());
            FileUtils.makeDirs(folder);
            return new File(folder, fileName).getPath();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Same naming as makeImageSavePath, without a page number and with a .zip extension.
     */
    public String makeZipSavePath(String bookPath) {
        try {
            LibraryEntry info = LibraryEntry.parse(bookPath);
            if (info == null) {
                return "";
            }
            String joined = new File(info.joinPath("_")).getName();
            int dotIndex = joined.lastIndexOf(".");
            String baseName = dotIndex > 0 ? joined.substring(0, dotIndex) : joined;
            String fileName = String.format(Locale.getDefault(), "%s_%s.zip", baseName,
                    FileUtils.formatTime(System.currentTimeMillis(), "yyyyMMdd_HHmmss"));
            String folder = PathResolver.getPicturePath(this.getContext());
            FileUtils.makeDirs(folder);
            return new File(folder, fileName).getPath();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Clearing both page paths stops onStopRequested from redisplaying the closed file's images;
     * it falls back to reopening by file name instead.
     */
    @Override
    public void clearFileName() {
        super.clearFileName();

        this.mainState.clearPath();
        this.secondState.clearPath();
    }

    /**
     * Opens the neighboring file by name, without the page-list and node step of openAdjacentFile
     * and without the read mark. It does not check for ConfirmPolicy.NONE; every policy other than
     * NO_ASK sends 2012 to ask, with the file in pendingFile.
     */
    public void openNeighborFile(boolean isNext) {
        try {
            boolean askFirst = ViewerHelper.getFileNext() != ConfirmPolicy.NO_ASK;
            if (PathResolver.isAbsolutePath(this.getContext(), this.getFileName())) {
                ViewerHelper.transferStateHolder().openNeighbor(
                        this.getContext(),
                        ViewerHelper.getUiHandler(),
                        this.getFileName(),
                        isNext,
                        ViewerHelper.isViewShuffle()
                );
                return;
            }

            String fileName = this.getFileName();
            String neighbor;
            if (isNext) {
                neighbor = ViewerHelper.findNextFileName(this.getContext(), fileName, ViewerHelper.isViewShuffle());
            } else {
                neighbor = ViewerHelper.findPrevFileName(this.getContext(), fileName, ViewerHelper.isViewShuffle());
            }
            if (neighbor.isEmpty()) {
                if (!isNext) {
                    FileUtils.showToast(this.getContext(), R.string.msg_file_open_first);
                } else {
                    FileUtils.showToast(this.getContext(), R.string.msg_file_open_last);
                }
                return;
            }

            LibraryEntry entry = LibraryEntry.parse(neighbor);
            if (entry == null) {
                return;
            }

            ViewerHelper.pendingFile = entry.toString();
            if (askFirst) {
                this.sendRootMessage(2012);
            } else {
                this.openFileWithPage(entry.toString(), -1, -1);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Page move used by taps, swipes, keys and auto scroll.
     */
    public boolean movePage(boolean isNext) {
        return this.movePageInternal(true, isNext);
    }

    /**
     * Moves one step. A zoomed page scrolls first; then split parts step; then with a page list
     * the next file entry opens; in a folder image list or holder document setPage moves within
     * range, and past either end the neighboring file opens. Two-page mode moves one page further,
     * clamped: page 4 of 10 going forward opens 6, page 8 computes 10 and clamps to 9. True is
     * returned for a scroll or a setPage; a split step, a file change or a failure return false.
     */
    public boolean movePageInternal(boolean animate, boolean isNext) {
        try {
            if (this.scrollWithinPage(isNext)) {
                return true;
            }

            if (this.moveSplitPage(isNext)) {
                // The same file is reopened with the new part index as its priority.
                this.applyPageOffset(isNext);
                this.reopenFile(this.getFileName());
                return false;
            }

            if (this.fileList != null && this.fileList.size() > 0) {
                this.openAdjacentFile(isNext);
            } else {
                int page = this.getPage() - 1;
                if (isNext) {
                    page = this.getPage() + 1;
                }

                if (this.getPageInfo_Image()) {
                    if (page < 0) {
                        this.openAdjacentFile(false);
                    } else {
                        if (page < this.getPageMax()) {
                            this.applyPageOffset(isNext);
                            if (this.getOption().activeSplitMode == ZoomMode.TWO_PAGE) {
                                if (!isNext) {
                                    --page;
                                } else {
                                    ++page;
                                }

                                if (page < 0) {
                                    page = 0;
                                }

                                if (page >= this.getPageMax()) {
                                    page = this.getPageMax() - 1;
                                }
                            }

                            this.setPage(page);
                            return true;
                        }

                        this.openAdjacentFile(true);
                    }
                } else if (page < 0) {
                    this.openAdjacentFile(false);
                } else {
                    if (page < ViewerHelper.settingsHolder().getPageCount()) {
                        this.applyPageOffset(isNext);
                        if (this.getOption().activeSplitMode == ZoomMode.TWO_PAGE) {
                            if (!isNext) {
                                --page;
                            } else {
                                ++page;
                            }

                            if (page < 0) {
                                page = 0;
                            }

                            if (page >= this.getPageMax()) {
                                page = this.getPageMax() - 1;
                            }
                        }
                        this.setPage(page);
                        return true;
                    }

                    this.openAdjacentFile(true);
                }
            }
        } catch (Exception ex) {
        }

        return false;
    }

    public boolean isAnimationEnabled() {
        return ViewerHelper.isViewAni();
    }

    /**
     * True when a page list with at least one item is loaded.
     */
    public boolean hasPageList() {
        return this.fileList != null && this.fileList.size() > 0;
    }

    /**
     * Redisplays the current pages when no update lock is held: the loaded main path is reused if
     * it still exists and no reload was forced, otherwise the file is reopened by name.
     * forceReload is cleared and 2500 sent either way; it returns true even while locked.
     */
    @Override
    public boolean onStopRequested() {
        if (this.updateLock == 0) {
            try {
                boolean shown;
                if (!this.forceReload && this.mainState != null && !this.mainState.getPath().isEmpty()
                        && FileUtils.fileExists(this.mainState.getPath(), 0)) {
                    shown = this.showCurrentPages();
                } else {
                    shown = false;
                }

                if (!shown) {
                    this.reopenFile(this.getFileName());
                }
            } finally {
                this.forceReload = false;
                this.sendRootMessage(2500);
            }
        }

        return true;
    }

    /**
     * Wraps openFileInternal so any exception becomes false.
     */
    public boolean openFileSafe(String path, int pageNo, int splitNo) {
        try {
            return this.openFileInternal(path, pageNo, splitNo);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Refuses while loading. loadFileState resolves the page and applyLoadedFile queues its
     * display; finishLoad runs even when loading fails. An exception sends 5005 and returns false.
     */
    public boolean openFileInternal(String path, int pageNo, int splitNo) {
        if (this.isLoading()) {
            return false;
        }

        try {
            boolean loaded;
            try {
                loaded = this.loadFileState(path, pageNo, splitNo);
                if (loaded) {
                    this.applyLoadedFile(path, pageNo, splitNo);
                }
            } finally {
                this.finishLoad();
            }
            return loaded;
        } catch (Exception ex) {
            this.sendRootMessage(5005);
            return false;
        }
    }

    /**
     * Loads one page through the given navigator and copies its file into the pictures folder. The
     * text path is tried first, then the title. An extracted or rendered source is deleted either
     * way. Returns the copy's path, or "".
     */
    public String extractPage(BookNavigator navigator, String path, int pageNo) {
        if (navigator != null && path != null) {
            try {
                LibraryEntry entry = LibraryEntry.parse(path);
                if (entry == null) {
                    return "";
                }

                entry.setFloor(pageNo);
                // A one-level entry is a loose image: its own file is the page and is kept.
                boolean paged = entry.getValues().size() > 1;
                // For a paged entry the last part names the page, so pageNo 7 becomes the string
                // 7.
                if (paged) entry.replaceLast("" + pageNo);
                // The first value is made absolute before the navigator opens it.
                entry.setValue(0, PathResolver.toAbsolutePath(this.getContext(), entry.getValue(0)));

                if (!navigator.loadPath(this.getContext(), entry.toString(), pageNo)) {
                    return "";
                }

                String source = navigator.getText(this.getContext());
                if (!FileUtils.fileExists(source, 0)) {
                    source = navigator.getTitle(this.getContext());
                }

                if (!FileUtils.fileExists(source, 0)) {
                    return "";
                }

                // The copy is named after the file being viewed, not the path argument.
                String target = this.makeImageSavePath(this.getFileName(), pageNo);
                if (!FileUtils.copyFile(target, source)) {
                    // On a failed copy the target file is removed as well.
                    if (paged) FileUtils.deleteFile(source);
                    FileUtils.deleteFile(target);
                    return "";
                }

                if (paged) FileUtils.deleteFile(source);
                return target;
            } catch (Exception ex) {
                return "";
            }
        }
        return "";
    }

    /**
     * Resolves a path and page into the main page's image path and session name without showing
     * it. pageNo -1, -2 and -3 look up reading history first; -2 and -3 then move the holder to
     * the first or last page; -6 takes the holder's node index after loading. Files that are not
     * images, PDF or TIFF and have no page list go to the text reader when supported. It returns
     * true only after mainState holds the image path and the file name holds the new session.
     */
    public boolean loadFileState(String path, int pageNo, int splitNo) {
        if (this.isLoading()) {
            return false;
        }

        // Per-file state is reset before anything can fail; pdfMode stays true until the holder
        // reports the format.
        this.pageLoading = false;
        this.nextRefreshTime = 0L;
        this.pairCounter = 0;
        this.lastScrollPoint.x = 0.0F;
        this.lastScrollPoint.y = 0.0F;
        this.pdfMode = true;
        ViewerHelper.setCropPass(1);
        ViewerHelper.setCurrentView(this);

        // Kept for a -999 split argument, which records the split part in use before this call in
        // the session name.
        int previousSplitPage = this.splitPage;
        String absPath = PathResolver.toAbsolutePath(this.getContext(), path);
        LibraryEntry entry = LibraryEntry.parse(absPath);
        if (entry == null || entry.getValueCount() <= 0) {
            return false;
        }

        // A path without a file name sets transfer state -3 and sends 2503 instead of loading.
        if (FileUtils.extractFileName(entry.getPath()).isEmpty()) {
            ViewerHelper.transferStateHolder().setState(-3);
            ViewerHelper.refreshPageInfo(this.getContext());
            this.sendRootMessage(2503);
            return false;
        }

        // Provisional; set again to the final page once the page count is known.
        this.fileListIndex = pageNo;
        if (splitNo >= 0) {
            this.splitPage = splitNo;
        }

        LibraryEntry oldEntry = LibraryEntry.parse(this.getFileNameOld());
        // A path other than the file opened last resets the split part and the saved zoom.
        if (oldEntry == null || !entry.getPathText().equalsIgnoreCase(oldEntry.getPathText())) {
            this.splitPage = 0;
            this.resetCurrentZoom();
        }

        // A different source also clears both page paths, baseZoom and the crop pass, so nothing
        // of the previous file is redisplayed.
        if (oldEntry == null || !entry.getSourceRaw().toString().equalsIgnoreCase(oldEntry.getSourceRaw().toString())) {
            this.baseZoom = 1.0F;
            this.mainState.clearPath();
            this.secondState.clearPath();
            ViewerHelper.setCropPass(1);
            this.resetCurrentZoom();
        }

        String filePath = entry.getPath();
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }

        int keptSplitPage = this.splitPage;
        this.stopAnimation();
        ViewerHelper.transferStateHolder().setState(-5);
        this.pageCount = 0;
        this.pageIndex = 0;
        this.locked = false;
        // The file name stays empty until the holder's state has been loaded.
        this.setFileName("");
        this.secondState.clearPath();

        if (this.fileOpenListener != null) {
            this.fileOpenListener.onFileClosed(path);
        }

        LibraryEntry openedEntry = entry;
        // openedEntry is a separate final variable because entry is reassigned from history below
        // and a lambda needs an effectively final variable.
        ViewerHelper.runInBackground(() -> this.launchExternal(openedEntry));

        this.sendRootMessage(2113);
        int page;
        if (pageNo == -1 || pageNo == -2 || pageNo == -3) {
            ViewerHelper.setRestoreMode(false);
            if (LibraryEntry.parse(absPath) != null) {
                // A history match wins: its floor becomes the page and its values replace the
                // entry's.
                LibraryEntry history = ViewerHelper.findHistoryMatch(this.getContext(), entry);
                if (history != null) {
                    page = history.getFloor();
                    entry.clearValues();
                    entry.copyFrom(history);
                    entry = history;
                } else {
                    // Without a history hit, -3 asks for the last page, as a page list has it.
                    page = pageNo == -3 ? 199999999 : pageNo;
                }
            } else if (pageNo == -2) {
                pageNo = -1;
                page = 0;
            } else if (pageNo == -3) {
                pageNo = -1;
                page = 199999999;
            } else {
                page = pageNo;
            }
        } else {
            page = pageNo;
        }

        // -6 passes to loadPath unchanged; every other negative page becomes 0.
        if (pageNo == -6) {
            page = pageNo;
        } else if (page < 0) {
            page = 0;
        }

        entry.setFloor(page);
        entry.setValue(0, PathResolver.toAbsolutePath(this.getContext(), entry.getValue(0)));

        if (!ViewerHelper.settingsHolder().loadPath(this.getContext(), entry.toString(), page)) {
            return false;
        }

        if (pageNo == -6) {
            page = ViewerHelper.settingsHolder().getNodeIndex();
        }

        this.pdfMode = ViewerHelper.settingsHolder().resolveFileType(true) == FileFormat.PDF;
        this.setFileName(ViewerHelper.settingsHolder().getCurrentState(this.getContext()));

        // -2 moves to the first page when the holder is past it and -3 to the last when it is
        // below the count, except for EPUB; a failed move aborts the load.
        if (pageNo == -2 && ViewerHelper.settingsHolder().getNodeIndex() > 0) {
            if (ViewerHelper.settingsHolder().resolveFileType(true) != FileFormat.EPUB
                    && !ViewerHelper.settingsHolder().moveToFirst(this.getContext())) {
                return false;
            }
        } else if (pageNo == -3 && ViewerHelper.settingsHolder().getNodeIndex() < ViewerHelper.settingsHolder().getPageCount()
                && ViewerHelper.settingsHolder().resolveFileType(true) != FileFormat.EPUB
                && !ViewerHelper.settingsHolder().moveToLast(this.getContext())) {
            return false;
        }

        // The page image is the holder's text path when that file exists, else its title path.
        String imagePath = ViewerHelper.settingsHolder().getText(this.getContext());
        if (!FileUtils.fileExists(imagePath, 0)) {
            imagePath = ViewerHelper.settingsHolder().getTitle(this.getContext());
        }

        // A cache file next to the image holds the list of pages, one per line
        boolean listLoaded;
        if (FileUtils.fileExists(imagePath + FileTypes.getCacheExtension(), 0)) {
            char[] chars = null;

            try {
                FileInputStream stream = DocumentFiles.openInputStream(this.getContext(), imagePath + FileTypes.getCacheExtension());
                // At most 128 MiB of characters are read; a read failure leaves chars null and the
                // page list is dropped.
                chars = FileUtils.readChars(this.getContext(), stream, 128 * 1024 * 1024);
            } catch (Exception ex) {
            }

            if (chars != null) {
                // String.split drops trailing empty strings, so a file ending in a newline gets no
                // empty last page.
                String[] lines = new String(chars).split("\\n");
                if (this.fileList == null) {
                    this.fileList = new ArrayList<>();
                } else {
                    this.fileList.clear();
                }

                this.fileList.addAll(Arrays.asList(lines));
                if (this.fileList.size() <= 0) {
                    this.fileList = null;
                }
                listLoaded = true;
            } else {
                listLoaded = false;
            }
        } else {
            listLoaded = false;
        }

        if (!listLoaded) {
            this.fileList = null;
        }

        if (this.fileList != null) {
            // The page is clamped into the list, so 199999999 on a 12-item list becomes 11.
            if (page >= this.fileList.size()) {
                page = this.fileList.size() - 1;
            }

            if (page < 0) {
                page = 0;
            }

            if (page >= 0 && page < this.fileList.size()) {
                // The item is resolved under the active node's breadcrumb; replacing // twice
                // collapses runs of up to four slashes, so dir/ plus / plus p.jpg becomes
                // dir/p.jpg.
                String listPath = (ViewerHelper.settingsHolder().joinBreadcrumb(this.getContext(),
                        ViewerHelper.settingsHolder().getActiveNode(), "/", false)
                        + "/" + this.fileList.get(page)).replace("//", "/").replace("//", "/");
                imagePath = FileUtils.resolvePath(this.getContext(), listPath);
            }
        }

        FileFormat format = ViewerHelper.settingsHolder().resolveFileType(false);
        // Without a page list, only image, PDF and TIFF formats load here. An existing file of
        // another format goes to the text reader when supported, through pendingFile and message
        // 2023 after 50 ms, or sets state -13; a missing file sets -3. All of these send 2503 and
        // return false.
        if (!listLoaded && format != FileFormat.IMAGE && format != FileFormat.PDF && format != FileFormat.TIFF) {
            try {
                this.sendRootMessage(2114);
            } catch (Exception ex) {
            }

            if (new File(imagePath).exists()) {
                if (ViewerHelper.isTextSupported()) {
                    ViewerHelper.resetReader();
                    ViewerHelper.releaseDownload();
                    ViewerHelper.transferStateHolder().setState(0);
                    ViewerHelper.pendingFile = entry.toString();
                    ViewerHelper.postMessageDelayed(2023, 50);
                } else {
                    ViewerHelper.transferStateHolder().setState(-13);
                    ViewerHelper.refreshPageInfo(this.getContext());
                }

                this.sendRootMessage(2503);
                return false;
            }

            ViewerHelper.transferStateHolder().setState(-3);
            ViewerHelper.refreshPageInfo(this.getContext());
            this.sendRootMessage(2503);
            return false;
        }

        if (page < 0) {
            page = 0;
        }

        // With a page list the count is its size. Otherwise the holder's node index and page count
        // are used, and the requested page is replaced by the node index (kept with shuffle, as
        // setPage and moveToIndex count pages in the shuffled order).
        if (this.fileList != null) {
            this.pageIndex = page;
            this.pageCount = this.fileList.size();
        } else {
            if (!ViewerHelper.isViewShuffle() || pageNo < 0) page = ViewerHelper.settingsHolder().getNodeIndex();
            this.pageIndex = page;
            this.pageCount = ViewerHelper.settingsHolder().getPageCount();
        }

        this.fileListIndex = page;
        this.splitPage = keptSplitPage;
        // Example: opening a page of a folder image list with split -999 keeps the part index that
        // was in use before this call, while any other split argument records the index kept for
        // this file.
        int sessionSplit = splitNo > -999 ? keptSplitPage : previousSplitPage;

        this.mainState.setPath(imagePath);
        ViewerHelper.transferStateHolder().setState(0);

        // The session name records page, page count, split part and open time; for folder image
        // lists page and count come from the folder list instead.
        LibraryEntry session = ViewerHelper.settingsHolder().getCurrentSession(this.getContext());
        session.setFloor(page);
        session.setFileSize(this.pageCount);
        session.setPriority(sessionSplit);
        session.setCreatedAt(System.currentTimeMillis());

        if (this.getPageInfo_Image()) {
            session.setFloor(this.getPage());
            session.setFileSize(this.getPageMax());
        }

        this.setFileName(session.toString());
        // The old name is what the next call compares path and source against.
        this.setFileNameOld(this.getFileName());
        ViewerHelper.openedFile = this.getFileName();
        ViewerHelper.currentPath = this.getFileName();

        this.setLoading(false);
        return true;
    }

    /**
     * Always restarts the task queues last. It notifies the open listener, and a non-zero transfer
     * state clears the main path, sends 5005 and queues 2504 after 500 ms.
     */
    public void finishLoad() {
        try {
            this.setLoading(false);

            try {
                this.sendRootMessage(2114);
            } catch (Exception ex) {
            }

            if (this.fileOpenListener != null) {
                this.fileOpenListener.onFileOpened(this.getFileName());
            }

            if (ViewerHelper.transferStateHolder().getState() != 0) {
                if (this.mainState != null) {
                    this.mainState.clearPath();
                }

                this.sendRootMessage(5005);
                this.sendRootMessageDelayed(2504, 500L);
            }
        } finally {
            TaskQueues.startAll();
        }
    }

    /**
     * Records the file as recent, reports the path change, saves settings and queues the main page
     * through requestLoad, so the image shows when the handler runs.
     */
    public boolean applyLoadedFile(String path, int pageNo, int splitNo) {
        if (this.isLoading()) {
            return false;
        }

        ViewerHelper.addLastFile(this.getContext(), this.getFileName(), false);
        ViewerHelper.onPathChanged(this.getFileName());
        ViewerHelper.saveSettings(this.getContext());

        this.requestLoad(this.mainState, false, false);
        ViewerHelper.transferStateHolder().setState(0);
        return true;
    }

    /**
     * Opens the path again at the page and split part stored in its name.
     */
    public void reopenFile(String path) {
        LibraryEntry entry = LibraryEntry.parse(path);
        if (entry == null) {
            return;
        }

        this.openFileOrReport(entry.toString(), entry.getFloor(), entry.getPriority());
    }

    /**
     * Opens a path that exists on disk directly; a missing path is stored in pendingFile with the
     * page and, when non-negative, the split part, and reported with root message 2022.
     */
    public void openFileOrReport(String path, int pageNo, int splitNo) {
        try {
            LibraryEntry entry = LibraryEntry.parse(path);
            if (entry == null) {
                return;
            }

            if (!new File(entry.getPath()).exists()) {
                entry.setFloor(pageNo);
                if (splitNo >= 0) {
                    entry.setPriority(splitNo);
                }

                ViewerHelper.pendingFile = entry.toString();
                this.sendRootMessage(2022);
            } else {
                this.openFileInternal(path, pageNo, splitNo);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void close() {
        this.stopGesture();
        super.close();
    }

    /**
     * Same as openFileOrReport but hands existing paths to openFileAt.
     */
    public void openFileWithPage(String path, int pageNo, int splitNo) {
        try {
            LibraryEntry entry = LibraryEntry.parse(path);
            if (entry == null) {
                return;
            }

            if (!new File(entry.getPath()).exists()) {
                entry.setFloor(pageNo);
                if (splitNo >= 0) {
                    entry.setPriority(splitNo);
                }

                ViewerHelper.pendingFile = entry.toString();
                this.sendRootMessage(2022);
            } else {
                this.openFileAt(path, pageNo, splitNo);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the page after fileListIndex into secondState for two-page mode. The path is set to
     * the blank marker first, so every early return still shows a blank half from the finally
     * block. The holder's current node with its active node and parent is saved and restored at
     * the end, since moveToIndex and loadPath move the holder. The page comes from the page list
     * when there is one, else from the holder's next index or the next file. Only image files are
     * accepted, and true means an image path was set.
     */
    public boolean loadSecondPage(String path) {
        if (this.getOption().activeSplitMode != ZoomMode.TWO_PAGE) {
            return false;
        }
        if (this.pageLoading) {
            return false;
        }

        this.secondState.setPath("_$#_blank_#$_");
        int nextIndex = this.fileListIndex + 1;
        TextChunk savedNode = ViewerHelper.settingsHolder().getCurrentNode();
        TextChunk savedActive = null;
        TextChunk savedParent = null;
        try {
            if (savedNode != null) {
                savedActive = ViewerHelper.settingsHolder().getCurrentNode().getActive();
                savedParent = ViewerHelper.settingsHolder().getCurrentNode().getParentNode();
            }

            LibraryEntry entry = LibraryEntry.parse(PathResolver.toAbsolutePath(this.getContext(), path));
            if (entry == null || entry.getValueCount() <= 0) {
                return false;
            }

            String entryPath = entry.getPath();
            if (entryPath == null || entryPath.isEmpty()) {
                return false;
            }

            String secondPath = "";
            if (this.fileList != null && this.fileList.size() > 0 && nextIndex >= 0 && nextIndex < this.fileList.size()) {
                String listPath = (ViewerHelper.settingsHolder().joinBreadcrumb(this.getContext(),
                        ViewerHelper.settingsHolder().getActiveNode(), "/", false)
                        + "/" + this.fileList.get(nextIndex)).replace("//", "/").replace("//", "/");
                secondPath = FileUtils.resolvePath(this.getContext(), listPath);
            }

            String breadcrumb = ViewerHelper.settingsHolder().getCurrentBreadcrumb(this.getContext());
            FileFormat format = FileTypes.detectFileType(breadcrumb);
            LibraryEntry breadcrumbEntry = LibraryEntry.parse(breadcrumb);
            if (breadcrumbEntry != null) {
                FileFormat entryFormat = FileTypes.detectFileType(breadcrumbEntry.getPathText());
                // The holder's format overrides the breadcrumb's: PDF or TIFF as the holder
                // reports, otherwise the breadcrumb entry's own type.
                if (ViewerHelper.settingsHolder().resolveFileType(true) == FileFormat.PDF) {
                    format = FileFormat.PDF;
                } else {
                    format = FileFormat.TIFF;
                    if (ViewerHelper.settingsHolder().resolveFileType(true) != FileFormat.TIFF) {
                        format = entryFormat;
                    }
                }

                // PDF and TIFF stop at the last page, so a last page without a partner shows next
                // to the blank half.
                if (format == FileFormat.PDF && nextIndex >= this.getPageMax()) {
                    return false;
                }

                if (format == FileFormat.TIFF && nextIndex >= this.getPageMax()) {
                    return false;
                }

                // With a page list, a pageMax of 1 or less checks the holder's next node against
                // its page count instead.
                if (this.hasPageList()) {
                    int limit = this.getPageMax();
                    int index;
                    if (limit <= 1) {
                        index = ViewerHelper.settingsHolder().getNodeIndex() + 1;
                        limit = ViewerHelper.settingsHolder().getPageCount();
                    } else {
                        index = nextIndex;
                    }
                    if (index >= limit) {
                        return false;
                    }
                }
            }

            if (secondPath.isEmpty()) {
                if (format != FileFormat.IMAGE && format != FileFormat.ZIP) {
                    nextIndex = entry.getLevel() + 1;
                } else if (format == FileFormat.ZIP && nextIndex >= this.getPageMax()) {
                    return false;
                }

                // When the holder cannot move to the next index the next file is loaded into the
                // holder instead and its entry becomes the second path.
                if (!ViewerHelper.settingsHolder().moveToIndex(this.getContext(), nextIndex, ViewerHelper.isViewShuffle())) {
                    LibraryEntry neighbor = ViewerHelper.findNeighborFile(this.getContext(), true, ViewerHelper.isViewShuffle());
                    if (neighbor == null) {
                        return false;
                    }
                    if (!ViewerHelper.settingsHolder().loadPath(this.getContext(), neighbor.toString(), -1)) {
                        return false;
                    }
                    secondPath = neighbor.toString();
                } else {
                    ViewerHelper.settingsHolder().joinBreadcrumb(this.getContext(),
                            ViewerHelper.settingsHolder().getActiveNode(), "/", false);
                    if (this.fileList != null && this.fileList.size() > 0 && this.fileList.size() > 0) {
                        String firstPath = (ViewerHelper.settingsHolder().joinBreadcrumb(this.getContext(),
                                ViewerHelper.settingsHolder().getActiveNode(), "/", false)
                                + "/" + this.fileList.get(0)).replace("//", "/").replace("//", "/");
                        secondPath = FileUtils.resolvePath(this.getContext(), firstPath);
                    }
                }

                if (secondPath.isEmpty()) {
                    secondPath = ViewerHelper.settingsHolder().getText(this.getContext());
                }

                LibraryEntry secondEntry = LibraryEntry.parse(secondPath);
                if (!FileUtils.fileExists(PathResolver.toAbsolutePath(this.getContext(), secondEntry.getPathText()), 0)) {
                    secondPath = ViewerHelper.settingsHolder().getTitle(this.getContext());
                }
            }

            String imagePath = LibraryEntry.parse(secondPath).getPathText();
            // An image with its own page-list cache is refused unless a page list is loaded.
            if (FileUtils.fileExists(imagePath + FileTypes.getCacheExtension(), 0)) {
                if (this.fileList == null || this.fileList.size() <= 0) {
                    return false;
                }
            }

            if (FileFormat.detectFormat(imagePath) != FileFormat.IMAGE) {
                return false;
            }

            this.secondState.setPath(imagePath);
            ViewerHelper.transferStateHolder().setState(0);
            return true;
        } finally {
            try {
                this.sendRootMessage(2114);
            } catch (Exception ex) {
            }

            // The second half is displayed even after a failure, showing the blank marker or
            // whatever path was reached.
            this.showPageState(this.secondState, true);

            try {
                ViewerHelper.settingsHolder().setCurrentNode(savedNode);
                if (savedNode != null) {
                    ViewerHelper.settingsHolder().getCurrentNode().setActive(savedActive);
                    ViewerHelper.settingsHolder().getCurrentNode().setParentNode(savedParent);
                }
            } catch (Exception ex) {
            }

            if (ViewerHelper.transferStateHolder().getState() != 0) {
                if (this.secondState != null) {
                    this.secondState.clearPath();
                }
            }
        }
    }

    /**
     * Fills the second half with the blank page, only in two-page mode and when no GIF is loading.
     */
    public boolean showBlankSecondPage() {
        if (this.getOption().activeSplitMode != ZoomMode.TWO_PAGE) {
            return false;
        }
        if (this.pageLoading) {
            return false;
        }

        this.secondState.setPath("_$#_blank_#$_");
        this.showPageState(this.secondState, true);
        return true;
    }

    @Override
    protected void finalize() {
        this.releaseResources();
        this.stopGesture();
    }

    /**
     * Shows the given entry's path as the second half without checking its format.
     */
    public boolean showSecondPageOf(String path) {
        if (this.getOption().activeSplitMode != ZoomMode.TWO_PAGE) {
            return false;
        }
        if (this.pageLoading) {
            return false;
        }

        LibraryEntry entry = LibraryEntry.parse(path);
        if (entry == null) {
            return false;
        }

        this.secondState.setPath(entry.getPath());
        this.showPageState(this.secondState, true);
        return true;
    }

    public int getAutoScrollTime() {
        return this.autoScrollDelay;
    }

    public String getBackColor() {
        return this.colorHex;
    }

    public ThemeColor getBackColorMode() {
        return this.getOption().backColorMode;
    }

    /**
     * Number of files or pages handed to CropTransformation: at least 2 for page lists and for
     * PDF, TIFF, ZIP or EPUB, 1 otherwise, so a one-item list gives 2.
     */
    public int getFileCount() {
        try {
            if (this.fileList != null && this.fileList.size() > 0) {
                int size = this.fileList.size();
                return size >= 2 ? size : 2;
            }

            LibraryEntry entry = LibraryEntry.parse(this.getFileName());
            if (entry == null) {
                return 1;
            }

            FileFormat format = FileTypes.detectFileType(entry.getPathText());
            if (format == FileFormat.PDF || format == FileFormat.TIFF || format == FileFormat.ZIP || format == FileFormat.EPUB) {
                int max = this.getPageMax();
                return max >= 2 ? max : 2;
            }
        } catch (Exception ex) {
        }
        return 1;
    }

    public int getMarginCenter() {
        return this.getOption().marginCenter;
    }

    public int getMarginLeft() {
        return this.getOption().marginLeft;
    }

    public int getMarginRight() {
        return this.getOption().marginRight;
    }

    public ViewOptions getOption() {
        return this.option;
    }

    /**
     * Folder image lists report currentPage; every other file reports pageIndex.
     */
    public int getPage() {
        return this.getPageInfo_Image() ? this.currentPage : this.getPage_Func();
    }

    /**
     * Decides whether the current file is an image inside a folder list and, if so, fills
     * pageFiles, currentPage and pageMax. Absolute paths use the transfer holder's cached list for
     * the parent folder, leaving out favorite entries; other paths scan the parent folder and need
     * more than one result. Each list is cached under lastArchiveKey, so calls for the same key
     * skip the rebuild. getPage, getPageMax and setPage call it, so those can rescan a folder.
     */
    @Override
    protected boolean getPageInfo_Image() {
        // Early exits that leave resetState true make the finally block fall back to the
        // page-function counters and drop the cached list: an unparseable name, a non-image on a
        // fresh scan, a failed scan, or one result or fewer.
        boolean resetState = true;
        try {
            LibraryEntry entry = LibraryEntry.parse(this.getFileName());
            if (entry == null) {
                return false;
            }

            String path = PathResolver.normalizePath(this.getContext(), entry.getPath());
            String parentDir = FileUtils.getParentDir(path);

            if (PathResolver.isAbsolutePath(this.getContext(), path)) {
                resetState = false;
                try {
                    if (!FileUtils.hasExtension(path, FileTypes.getImageExtensionsNoPdf())) {
                        return false;
                    }

                    // Cache hit: the list is reused and currentPage keeps its earlier value.
                    if (!this.lastArchiveKey.isEmpty() && this.lastArchiveKey.equals(path)) {
                        this.pageMax = this.pageFiles.size();
                        return true;
                    }

                    this.pageFiles.clear();
                    List<String> list = ViewerHelper.transferStateHolder()
                            .getShuffledCacheLists(ViewerHelper.transferStateHolder().getSortMode(), this.getContext(), parentDir);
                    if (list == null || list.size() == 0) {
                        return false;
                    }

                    int index = ViewerHelper.transferStateHolder().indexOfBookmark(this.getContext(), list, path);
                    // Only a path found in the holder's list builds the page list; the index found
                    // becomes currentPage before favorites are filtered out and the list is
                    // re-sorted.
                    if (index >= 0) {
                        this.currentPage = index;
                        this.lastArchiveKey = path;
                        this.pageFiles.clear();
                        for (String item : list) {
                            LibraryEntry itemEntry = LibraryEntry.parse(item);
                            if (itemEntry == null || itemEntry.isFavorite()) {
                                continue;
                            }
                            this.pageFiles.add(item);
                        }
                        FileRowRenderer.sortList(this.pageFiles, false);
                        this.pageMax = this.pageFiles.size();
                        return true;
                    }
                } catch (Exception ex) {
                }
                return false;
            }

            boolean freshList;
            try {
                String entryPath = entry.getPath();
                String folder = FileUtils.normalizeDir(FileUtils.getParentDir(entryPath));
                // Same folder as the cached list: no rescan.
                if (!this.lastArchiveKey.isEmpty() && this.lastArchiveKey.equals(folder)) {
                    resetState = false;
                    if (!FileUtils.hasExtension(entryPath, FileTypes.getImageExtensionsNoPdf())) {
                        return false;
                    }
                    freshList = false;
                } else {
                    this.lastArchiveKey = "";
                    this.pageFiles.clear();
                    if (!FileUtils.hasExtension(entryPath, FileTypes.getImageExtensionsNoPdf())) {
                        return false;
                    }

                    FileSearch search = new FileSearch();
                    search.setSortType(ViewerHelper.getSortType());
                    if (!search.scan(this.getContext(), folder, FileTypes.getAllExtensions())) {
                        return false;
                    }

                    List<String> found = search.getResults();
                    search.close();
                    // A folder with a single file is not a list.
                    if (found.size() <= 1) {
                        return false;
                    }

                    this.pageFiles.clear();
                    this.pageFiles.addAll(found);
                    FileRowRenderer.sortList(this.pageFiles, false);
                    this.lastArchiveKey = folder;
                    freshList = true;
                }
            } catch (Exception ex) {
                resetState = false;
                return false;
            }

            resetState = freshList;
            try {
                int index = -1;
                // Case-insensitive match of the current path against the list; a file missing from
                // it returns false without the fallback.
                for (int i = 0; i < this.pageFiles.size(); i++) {
                    LibraryEntry item = LibraryEntry.parse(this.pageFiles.get(i));
                    if (item != null && item.getPath().equalsIgnoreCase(path)) {
                        index = i;
                        break;
                    }
                }

                resetState = false;
                if (index < 0) {
                    return false;
                }

                this.currentPage = index;
                this.pageMax = this.pageFiles.size();
                return true;
            } catch (Exception ex) {
                resetState = false;
                return false;
            }
        } catch (Exception ex) {
            return false;
        } finally {
            if (resetState) {
                try {
                    this.currentPage = this.getPage_Func();
                    this.pageMax = this.getPageMax_Func();
                    this.lastArchiveKey = "";
                    this.pageFiles.clear();
                } catch (Exception ex) {
                }
            }
        }
    }

    public int getPageMax() {
        return this.getPageInfo_Image() ? this.pageMax : this.getPageMax_Func();
    }

    /**
     * Page-list size when a list is loaded, else the holder's page count.
     */
    public int getPageMax_Func() {
        return this.fileList != null ? this.fileList.size() : ViewerHelper.settingsHolder().getPageCount();
    }

    public int getPage_Func() {
        return this.pageIndex;
    }

    public ZoomMode getSplitMode() {
        return this.getOption().splitMode;
    }

    public int getSplitPage() {
        return this.splitPage;
    }

    public boolean getTwoPageMode() {
        return this.twoPageMode;
    }

    public boolean getViewDirect() {
        return this.getOption().viewDirect;
    }

    public boolean getViewEffect_Dark() {
        return this.getOption().effects.dark;
    }

    public boolean getViewEffect_DarkMore() {
        return this.getOption().effects.darkMore;
    }

    public boolean getViewEffect_Gamma() {
        return this.getOption().effects.gamma;
    }

    public boolean getViewEffect_Gray() {
        return this.getOption().effects.gray;
    }

    public boolean getViewEffect_Reverse() {
        return this.getOption().effects.reverse;
    }

    public boolean getViewEffect_Sepia() {
        return this.getOption().effects.sepia;
    }

    public boolean getViewEffect_Sharp() {
        return this.getOption().effects.sharp;
    }

    public boolean getViewEffect_Thick() {
        return this.getOption().effects.thick;
    }

    public boolean getViewEffect_ThickMore() {
        return this.getOption().effects.thickMore;
    }

    public boolean getZipReverse() {
        return this.zipReverse;
    }

    /**
     * Scrolls a zoomed page one step before a page turn is allowed, returning true only when the
     * position changed by at least a thousandth. Vertical scrolling steps 90% of the view height
     * over the content height; horizontal-only scrolling steps one view width over the zoomed
     * width, with direction reversed by viewDirect. When nothing moves it stores the edge the next
     * page should start from and returns false. The zoom-ignore setting turns it off.
     */
    public boolean scrollWithinPage(boolean isNext) {
        try {
            if (ViewerHelper.isPageMoveZoomIgnore()) {
                this.mainState.setViewMode(ScrollAxis.NONE);
                return false;
            }

            PointF scrollPosition = this.getScrollPosition();
            if (scrollPosition == null) {
                return false;
            }

            int direction = -1;
            // Vertical scrolling takes priority; horizontal is used only when the page cannot move
            // vertically at all.
            if (!this.canScrollVertically(-1) && !this.canScrollVertically(1)) {
                if (this.canScrollHorizontally(-1) || this.canScrollHorizontally(1)) {
                    this.mainState.setViewMode(ScrollAxis.HORZ);
                    float zoomedWidth = this.getWidth() * this.getCurrentZoom();
                    if (zoomedWidth <= 0.0F) {
                        zoomedWidth = 1.0F;
                    }

                    if (this.viewMaxWidth <= 0.0F) {
                        this.viewMaxWidth = 1.0F;
                    }

                    float x = scrollPosition.x;
                    // Example: a view 1080 wide at zoom 2 gives a step of 1080 / 2160 = 0.5, so x
                    // 0 goes to 0.5 going forward.
                    float step = ViewerHelper.getViewWidth() / zoomedWidth;
                    int forward = isNext ? 1 : -1;

                    boolean movingNext;
                    float target;
                    if (this.getOption().viewDirect) {
                        movingNext = !isNext;
                        if (movingNext) {
                            direction = 1;
                        }

                        if (!isNext) {
                            target = step + x;
                        } else {
                            target = x - step;
                        }

                        if (!isNext) {
                            // In viewDirect, a position already at the edge it moves to records
                            // the edge, and the page turns.
                            if (!(x < 1.0F)) {
                                this.saveScrollState();
                                this.mainState.scrollPosition.x = 0.0F;
                                return false;
                            }
                            if (target < 0.0F) {
                                target = 0.0F;
                            }
                            if (target > 1.0F) {
                                target = 1.0F;
                            }
                        } else {
                            // Going forward with x at 0 or less stores 1 as the saved x and
                            // returns false so the page turns.
                            if (!(x > 0.0F)) {
                                this.saveScrollState();
                                this.mainState.scrollPosition.x = 1.0F;
                                return false;
                            }
                            if (target < 0.0F) {
                                target = 0.0F;
                            }
                            if (target > 1.0F) {
                                target = 1.0F;
                            }
                        }
                    } else {
                        if (!isNext) {
                            target = x - step;
                        } else {
                            target = step + x;
                        }

                        if (!isNext) {
                            if (x > 0.0F) {
                                if (target < 0.0F) {
                                    target = 0.0F;
                                }
                                if (target > 1.0F) {
                                    target = 1.0F;
                                }
                            }
                        } else {
                            if (target < 0.0F) {
                                target = 0.0F;
                            }
                            if (target > 1.0F) {
                                target = 1.0F;
                            }
                        }
                        direction = forward;
                        movingNext = isNext;
                    }

                    // No horizontal room left in the chosen direction means the page turns.
                    if (!movingNext && !this.canScrollHorizontally(direction)) {
                        return false;
                    }

                    if (movingNext && !this.canScrollHorizontally(direction)) {
                        return false;
                    }

                    this.scrollTo(target, 0.0F);
                    PointF newPosition = this.getScrollPosition();
                    if (newPosition == null) {
                        return false;
                    }

                    if ((int) (newPosition.x * 1000.0F) != (int) (scrollPosition.x * 1000.0F)) {
                        return true;
                    }
                }
            } else {
                this.mainState.setViewMode(ScrollAxis.VERT);
                float height = this.contentHeight;
                if (height <= 0.0F) {
                    height = 1.0F;
                }

                if (this.viewMaxHeight <= 0.0F) {
                    this.viewMaxHeight = 1.0F;
                }

                float y = scrollPosition.y;
                // Example: content 4007 tall in a 1920 view gives 1728 / 4007, about 0.431, so y
                // 0.2 moves to about 0.631.
                float step = this.viewMaxHeight * 90.0F / 100.0F / height;
                float target;
                if (!isNext) {
                    target = y - step;
                } else {
                    target = y + step;
                }

                if (target < 0.0F) {
                    target = 0.0F;
                }

                // The target is clamped to 0..1 and x is reset to 0.
                this.scrollTo(0.0F, target > 1.0F ? 1.0F : target);
                PointF newPosition = this.getScrollPosition();
                if (newPosition == null) {
                    return false;
                }

                if ((int) (newPosition.y * 1000.0F) != (int) (scrollPosition.y * 1000.0F)) {
                    return true;
                }
            }

            // Horizontal pages store x 0 going back and x 1 going forward for restoreScrollState
            // to apply after the next fit; other pages drop the saved position.
            if (this.mainState.getViewMode() == ScrollAxis.HORZ) {
                if (this.mainState.scrollPosition == null) {
                    this.mainState.scrollPosition = new PointF();
                }

                if (!isNext) {
                    this.mainState.scrollPosition.x = 0.0F;
                } else {
                    this.mainState.scrollPosition.x = 1.0F;
                }
            } else {
                this.mainState.scrollPosition = null;
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Frees the composed two-page bitmap; onSizeChanged calls it so showBitmap allocates one at
     * the new size. A null bitmap throws inside and is ignored.
     */
    public void recycleBitmap() {
        try {
            this.pageBitmap.recycle();
            this.pageBitmap = null;
        } catch (Exception ex) {
        }
    }

    public void unlockUpdates() {
        this.updateLock = 0;
    }

    /**
     * Puts back the saved zoom when asked and the saved scroll position when it differs from the
     * current one.
     */
    public void restoreScrollState(boolean restoreZoom) {
        if (this.mainState != null) {
            if (restoreZoom && this.mainState.zoom != this.getCurrentZoom()) {
                this.setZoom(this.mainState.zoom);
            }

            if (this.mainState.scrollPosition != null) {
                PointF position = this.getScrollPosition();
                if (position != null) {
                    PointF saved = this.mainState.scrollPosition;
                    if (position.x != saved.x || position.y != saved.y) {
                        this.scrollTo(saved.x, saved.y);
                    }
                }
            }
        }
    }

    /**
     * PDF and TIFF files ask for range, archive kind and quality in a dialog; any other file saves
     * the current page as a normal-quality image right away.
     */
    public void showSaveDialog(String path) {
        try {
            LibraryEntry info = LibraryEntry.parse(path);
            if (info == null) {
                return;
            }

            FileFormat fileType = FileFormat.detectFormat(info.getEntryPath());
            PageRange pageRange = PageRange.PAGE_CUR;
            ArchiveKind archiveKind = ArchiveKind.IMAGE;
            SaveMode quality = SaveMode.NORMAL;

            if (fileType != FileFormat.PDF && fileType != FileFormat.TIFF) {
                this.saveImages(path, pageRange, archiveKind, quality);
            } else {
                new SaveImageDialog(this.getContext(), new SaveImageDialog.SaveListener() {
                    @Override
                    public void onSave(SaveImageDialog dialog, PageRange range, ArchiveKind kind, SaveMode selectedQuality) {
                        TEzViewImage.this.saveImages(path, range, kind, selectedQuality);
                    }

                    @Override
                    public void onCancel(SaveImageDialog dialog) {
                    }
                }).show();
            }
        } catch (Exception ex) {
        }
    }

    public void applyPageOffset(boolean isNext) {
        this.animatePage(ViewerHelper.getPageAniImage(), isNext);
    }

    /**
     * Queues page extraction on the task queue after clearing it. The current-page range covers
     * one page, so page 3 gives 3 up to 4; any other range covers 0 up to pageMax. Progress starts
     * with root message 2112.
     */
    public void saveImages(String path, PageRange pageRange, ArchiveKind archiveKind, SaveMode quality) {
        try {
            LibraryEntry info = LibraryEntry.parse(path);
            if (info == null) {
                return;
            }

            BookNavigator navigator = new BookNavigator();
            FileFormat.detectFormat(info.getEntryPath());
            int endPage = this.getPageMax();
            int startPage = this.getPage();
            if (pageRange == PageRange.PAGE_CUR) {
                endPage = startPage + 1;
            } else {
                startPage = 0;
            }

            ViewerHelper.progressMessage = FileUtils.getString(this.getContext(), R.string.msg_alarm_working);

            this.sendRootMessage(2112);
            TaskQueues.clearAll();
            int firstPage = startPage;
            int lastPage = endPage;
            TaskQueues.enqueue(TaskAction.OPEN, () -> this.extractPages(archiveKind, path, firstPage, lastPage, navigator));
            TaskQueues.restartAll();
        } catch (Exception ex) {
        }
    }

    /**
     * Scrolls to a starting edge for the axes that can scroll: top-left when both can, top center
     * when only vertical, and the vertical middle at the right edge with viewDirect or the left
     * edge otherwise when only horizontal. The axis is recorded in mainState.
     */
    public void centerInView() {
        boolean canV = this.canScrollVertical();
        boolean canH = this.canScrollHorizontal();
        if (canV && canH) {
            this.mainState.setViewMode(ScrollAxis.ALL);
            this.scrollTo(0.0F, 0.0F);
        } else if (canV) {
            this.mainState.setViewMode(ScrollAxis.VERT);
            this.scrollTo(0.5F, 0.0F);
        } else if (canH) {
            this.mainState.setViewMode(ScrollAxis.HORZ);
            this.scrollTo(this.getOption().viewDirect ? 1.0F : 0.0F, 0.5F);
        }
    }

    /**
     * Records zoom and scroll so restoreScrollState and a kept zoom can bring them back after the
     * next load.
     */
    public void saveScrollState() {
        if (this.mainState != null) {
            this.mainState.zoom = this.getCurrentZoom();
            this.mainState.scrollPosition = this.getScrollPosition();
        }
    }

    /**
     * Nested calls stack; each must be matched by unlockAndRefresh.
     */
    public void lockUpdates() {
        ++this.updateLock;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception ex) {
        }
    }

    /**
     * On a real size, stores view and client sizes, sets the two-page canvas to twice the view
     * size, frees the old composed bitmap and redisplays the current pages at the new size.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0 && height > 0) {
            float widthF = width;
            float heightF = height;
            this.clientWidth = widthF;
            this.clientHeight = heightF;
            this.viewMaxWidth = widthF;
            this.viewMaxHeight = heightF;
            this.targetWidth = widthF * 2.0F;
            this.targetHeight = heightF * 2.0F;
            if (this.targetWidth >= 8000.0F || this.targetHeight >= 8000.0F) {
                this.targetWidth = widthF * 2.0F;
                this.targetHeight = heightF * 2.0F;
            }
            this.recycleBitmap();
            this.showCurrentPages();
        }
    }

    /**
     * Clears all nine effects under one lock so the page reloads once.
     */
    public void resetViewEffects() {
        this.lockUpdates();
        this.getOption().effects.reverse = false;
        this.getOption().effects.gray = false;
        this.getOption().effects.sepia = false;
        this.getOption().effects.sharp = false;
        this.getOption().effects.thick = false;
        this.getOption().effects.thickMore = false;
        this.getOption().effects.dark = false;
        this.getOption().effects.darkMore = false;
        this.getOption().effects.gamma = false;
        this.unlockAndRefresh();
    }

    @Override
    public boolean performClick() {
        try {
            return super.performClick();
        } catch (Exception ex) {
            return false;
        }
    }

    public void updateSplitMode() {
        try {
            this.updateTwoPageMode(this.getScreenWidth(), this.getScreenHeight());
        } catch (Exception ex) {
        }
    }

    /**
     * AUTO_TWO_PAGE becomes TWO_PAGE when height × 100 / width is under 90. Example: 1920 by 1080
     * gives 56 and two pages; 1080 by 1920 gives 177 and one page; a square gives 100 and one
     * page. Other modes pass through unchanged.
     */
    public void updateTwoPageMode(int width, int height) {
        try {
            this.getOption().activeSplitMode = this.getOption().splitMode;
            if (this.getOption().splitMode == ZoomMode.AUTO_TWO_PAGE && width > 0 && height > 0
                    && (int) (height * 100.0F / width) < 90) {
                this.getOption().activeSplitMode = ZoomMode.TWO_PAGE;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the second page before the main page in two-page mode, so both halves reach the
     * composed bitmap, and returns true there whatever either load returns. Does nothing while a
     * GIF loads.
     */
    public boolean showCurrentPages() {
        if (this.pageLoading) {
            return false;
        }

        if (this.getOption().activeSplitMode == ZoomMode.TWO_PAGE) {
            try {
                this.showPageState(this.secondState, true);
            } catch (Exception ex) {
            }

            try {
                this.showPageState(this.mainState, false);
            } catch (Exception ex) {
            }
            return true;
        }
        return this.showPageState(this.mainState, false);
    }

    public boolean canScrollHorizontal() {
        return this.canScrollHorizontally(-1) || this.canScrollHorizontally(1);
    }

    /**
     * Accepts delays from 1000 to 3600000 ms; an unchanged or out-of-range value leaves the timer
     * alone. A change rearms the timer with pendingY cleared.
     */
    public void setAutoScrollTime(int delay) {
        if (delay < 1000) {
            return;
        }

        if (delay > 3600000) {
            return;
        }

        if (this.autoScrollDelay == delay) {
            return;
        }

        this.autoScrollDelay = delay;
        this.resetAutoScrollTimer(false);
    }

    /**
     * Applies a background color string. An empty string means white in black-and-white mode and
     * black otherwise; BLACK and WHITE modes override any value. The parsed color becomes the
     * background and currentIndex, and the listener hears the new string. A string that
     * Color.parseColor rejects throws after colorHex has already changed, and the exception is
     * ignored.
     */
    public void setBackColor(String color) {
        try {
            if (color.isEmpty()) {
                if (ViewerHelper.getModeBw() > 0) {
                    color = "#FFFFFFFF";
                } else {
                    color = "#FF000000";
                }
            }

            this.colorHex = color;
            if (this.getBackColorMode() == ThemeColor.BLACK) {
                this.colorHex = "#FF000000";
            } else if (this.getBackColorMode() == ThemeColor.WHITE) {
                this.colorHex = "#FFFFFFFF";
            }

            this.setBackgroundColor(this.currentIndex = Color.parseColor(this.colorHex));
            this.invalidateThrottled();
            if (this.colorListener != null) {
                this.colorListener.onColorChanged(this.colorHex);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Changing the mode reapplies the current color so BLACK and WHITE take effect at once.
     */
    public void setBackColorMode(ThemeColor mode) {
        this.getOption().backColorMode = mode;
        this.setBackColor(this.colorHex);
    }

    /**
     * The center margin must lie between 10 and 90; other values are ignored.
     */
    public void setMarginCenter(int margin) {
        if (margin >= 10 && margin <= 90) {
            this.lockUpdates();
            this.getOption().marginCenter = margin;
            this.unlockAndRefresh();
        }
    }

    /**
     * Top and bottom margins take the value, negatives becoming 0; left and right both take the
     * current left margin.
     */
    public void setMarginHeight(int margin) {
        try {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
            if (margin < 0) {
                margin = 0;
            }

            this.lockUpdates();
            int leftMargin = layoutParams.leftMargin;
            layoutParams.setMargins(leftMargin, margin, leftMargin, margin);
            this.setLayoutParams(layoutParams);
            this.unlockAndRefresh();
        } catch (Exception ex) {
        }
    }

    /**
     * Left and right margins together may not exceed 90: with a right margin of 40, 50 is accepted
     * and 51 ignored.
     */
    public void setMarginLeft(int margin) {
        if (margin >= 0 && this.getOption().marginRight + margin <= 90) {
            this.lockUpdates();
            this.getOption().marginLeft = margin;
            this.unlockAndRefresh();
        }
    }

    public void setMarginRight(int margin) {
        if (margin >= 0 && this.getOption().marginLeft + margin <= 90) {
            this.lockUpdates();
            this.getOption().marginRight = margin;
            this.unlockAndRefresh();
        }
    }

    /**
     * Left and right layout margins take the value, negatives becoming 0; top and bottom both keep
     * the current top margin.
     */
    public void setMarginWidth(int margin) {
        try {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
            if (margin < 0) {
                margin = 0;
            }

            this.lockUpdates();
            int topMargin = layoutParams.topMargin;
            layoutParams.setMargins(margin, topMargin, margin, topMargin);
            this.setLayoutParams(layoutParams);
            this.unlockAndRefresh();
        } catch (Exception ex) {
        }
    }

    /**
     * Opens a page by index. Outside folder image lists the index goes through zip reversal and is
     * clamped to pageCount, and an unchanged index returns. A page list of more than one opens
     * that list item; an absolute image path with a cached folder list adds the item to history
     * through the transfer holder; a folder image list opens the item from resolvePageFile with
     * split -999; otherwise the holder moves to the index and its session opens.
     */
    public synchronized void setPage(int page) {
        try {
            // Example: with zip reversal and 10 pages, 9 maps to 8, and 10 maps to 11 and then
            // clamps to 9.
            if ((!this.hasPageList() || this.pageCount != 1) && !this.getPageInfo_Image()) {
                page = this.mapZipPageIndex(page);
                if (page >= this.pageCount) {
                    page = this.pageCount - 1;
                }

                if (page < 0) {
                    page = 0;
                }

                if (this.pageIndex == page) {
                    return;
                }
            }

            this.pageIndex = page;
            LibraryEntry entry = LibraryEntry.parse(this.getFileName());
            if (entry == null) {
                return;
            }

            if (this.hasPageList() && this.pageIndex >= 0 && this.pageIndex < this.fileList.size() && this.fileList.size() > 1) {
                // Page shuffle replaces the index with a random list position.
                if (ViewerHelper.isViewShufflePage()) {
                    this.pageIndex = new Random().nextInt(this.fileList.size());
                }

                entry.setFloor(this.pageIndex);
                entry.raiseLevel(this.pageIndex);
                entry.lastPage = this.pageIndex;
                this.openFileInternal(entry.toString(), this.pageIndex, -1);
                return;
            }

            String path = PathResolver.normalizePath(this.getContext(), entry.getPath());
            String parentDir = FileUtils.getParentDir(path);
            if (PathResolver.isAbsolutePath(this.getContext(), path)) {
                try {
                    if (FileUtils.hasExtension(path, FileTypes.getImageExtensionsNoPdf())) {
                        List<String> list = ViewerHelper.transferStateHolder()
                                .getShuffledCacheLists(ViewerHelper.transferStateHolder().getSortMode(), this.getContext(), parentDir);
                        if (list != null && list.size() > 0) {
                            if (this.pageFiles != null && this.pageFiles.size() > 0 && this.pageIndex >= 0 && this.pageIndex < list.size()) {
                                if (ViewerHelper.isViewShufflePage()) {
                                    this.pageIndex = new Random().nextInt(this.pageFiles.size());
                                }

                                String itemPath = list.get(this.pageIndex);
                                ViewerHelper.transferStateHolder().addHistoryEntry(this.getContext(), ViewerHelper.getUiHandler(),
                                        itemPath, ContentType.AUTO, false);
                                return;
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }

            String pagePath = this.resolvePageFile(page);
            if (!pagePath.isEmpty()) {
                LibraryEntry info = LibraryEntry.parse(pagePath);
                if (info != null) {
                    info.setFloor(this.pageIndex);
                    info.setPriority(this.splitPage);
                    this.openFileInternal(info.toString(), this.pageIndex, -999);
                    return;
                }
            }

            if (!ViewerHelper.settingsHolder().moveToIndex(this.getContext(), page, ViewerHelper.isViewShuffle())) {
                return;
            }

            LibraryEntry session = ViewerHelper.settingsHolder().getCurrentSession(this.getContext());
            if (session == null) {
                return;
            }

            session.setFloor(this.pageIndex);
            this.openFileInternal(session.toString(), this.pageIndex, -1);
        } catch (Exception ex) {
        }
    }

    public void setShuffle(boolean shuffle) {
        this.getOption().shuffle = shuffle;
    }

    public void setShufflePage(boolean shufflePage) {
        this.getOption().shufflePage = shufflePage;
    }

    /**
     * Changing the split mode resets baseZoom and, with a file open, forces a full reopen so the
     * crop is rebuilt.
     */
    public void setSplitMode(ZoomMode mode) {
        this.getOption().splitMode = mode;
        this.getOption().activeSplitMode = this.getOption().splitMode;
        this.updateSplitMode();
        this.baseZoom = 1.0F;
        if (this.getFileName() != null && !this.getFileName().isEmpty()) {
            this.lockUpdates();
            this.forceReload = true;
            this.unlockAndRefresh();
        }
    }

    public void setTwoPageMode(boolean enabled) {
        this.lockUpdates();
        this.twoPageMode = enabled;
        this.unlockAndRefresh();
    }

    /**
     * A direction change restarts at split part 0.
     */
    public void setViewDirect(boolean direct) {
        this.lockUpdates();
        this.getOption().viewDirect = direct;
        this.splitPage = 0;
        this.unlockAndRefresh();
    }

    /**
     * Each effect setter wraps its change in lockUpdates and unlockAndRefresh, so the page reloads
     * with the new transformation chain unless an outer lock is held.
     */
    public void setViewEffect_Dark(boolean enabled) {
        this.lockUpdates();
        this.getOption().effects.dark = enabled;
        this.unlockAndRefresh();
    }

    public void setViewEffect_DarkMore(boolean enabled) {
        this.lockUpdates();
        this.getOption().effects.darkMore = enabled;
        this.unlockAndRefresh();
    }

    public void setViewEffect_Gamma(boolean enabled) {
        this.lockUpdates();
        this.getOption().effects.gamma = enabled;
        this.unlockAndRefresh();
    }

    public void setViewEffect_Gray(boolean enabled) {
        this.lockUpdates();
        this.getOption().effects.gray = enabled;
        this.unlockAndRefresh();
    }

    public void setViewEffect_Reverse(boolean enabled) {
        this.lockUpdates();
        this.getOption().effects.reverse = enabled;
        this.unlockAndRefresh();
    }

    public void setViewEffect_Sepia(boolean enabled) {
        this.lockUpdates();
        this.getOption().effects.sepia = enabled;
        this.unlockAndRefresh();
    }

    public void setViewEffect_Sharp(boolean enabled) {
        this.lockUpdates();
        this.getOption().effects.sharp = enabled;
        this.unlockAndRefresh();
    }

    public void setViewEffect_Thick(boolean enabled) {
        this.lockUpdates();
        this.getOption().effects.thick = enabled;
        this.unlockAndRefresh();
    }

    public void setViewEffect_ThickMore(boolean enabled) {
        this.lockUpdates();
        this.getOption().effects.thickMore = enabled;
        this.unlockAndRefresh();
    }

    /**
     * Java's % keeps the sign, so 450 stores 90 and -90 stays -90; an open file is then reopened.
     */
    public void setViewRotateAngle(int angle) {
        this.getOption().rotateAngle = angle % 360;
        this.baseZoom = 1.0F;
        if (this.getFileName() != null && !this.getFileName().isEmpty()) {
            this.lockUpdates();
            this.forceReload = true;
            this.unlockAndRefresh();
        }
    }

    public void setZipReverse(boolean reverse) {
        this.lockUpdates();
        this.zipReverse = reverse;
        this.unlockAndRefresh();
    }

    public boolean canScrollVertical() {
        return this.canScrollVertically(-1) || this.canScrollVertically(1);
    }

    /**
     * The second page loads only in two-page mode and when no GIF is loading; the main page always
     * loads.
     */
    public boolean showPageFor(boolean isSecond) {
        if (!this.pageLoading && isSecond && this.getOption().activeSplitMode == ZoomMode.TWO_PAGE) {
            return this.showPageState(this.secondState, true);
        }
        if (!isSecond) {
            return this.showPageState(this.mainState, false);
        }
        return false;
    }

    public void resetCurrentZoom() {
        if (this.mainState != null) {
            this.mainState.zoom = 1.0F;
        }
    }

    /**
     * Starts an asynchronous Glide load of a page, returning true once the request is issued.
     * Nothing happens until the view size is known. The transformation chain comes from the split
     * mode, rotation and effects. GIFs with animation on load as drawables shown through
     * showDrawable; the blank marker draws a plain 20 by 20 bitmap; other images load as bitmaps
     * shown through showBitmap. Thumbnails are saved for the main page.
     */
    public boolean loadImage(TEzViewImage.PageState pageState, boolean isSecond, boolean isAnimated) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (this.viewMaxWidth != 0.0F && this.viewMaxHeight != 0.0F) {
            // A main page load clears any GIF lock so it cannot block itself.
            if (!isSecond) {
                this.pageLoading = false;
            }

            if (pageState != null && pageState.hasPath()) {
                if (this.pageLoading && isSecond) {
                    return false;
                }
                try {
                    this.stopAnimation();
                    if (!isSecond) {
                        this.pageLoading = false;
                    }

                    boolean isBlank = pageState.getPath().equals("_$#_blank_#$_");
                    String fileName = this.getFileName();
                    String absPath = PathResolver.toAbsolutePath(this.getContext(), pageState.getPath());
                    boolean allowAnimated;
                    // Animation needs the setting, a .gif name, a real path and an existing file.
                    if (!isBlank && this.isAnimationEnabled() && FileUtils.hasExtension(absPath, ".gif")) {
                        allowAnimated = true;
                    } else {
                        allowAnimated = false;
                    }

                    if (allowAnimated) {
                        if (!new File(absPath).exists()) {
                            allowAnimated = false;
                        }
                        if (this.firstLoad) {
                            this.firstLoad = false;
                        }
                    }

                    this.getOption().rotateAngle = this.getOption().rotateAngle % 360;
                    float rotateAngle = this.getOption().rotateAngle;
                    boolean reverse = this.getViewEffect_Reverse();
                    boolean gray = this.getViewEffect_Gray();
                    boolean sepia = this.getViewEffect_Sepia();
                    boolean sharp = this.getViewEffect_Sharp();
                    boolean thick = this.getViewEffect_Thick();
                    boolean thickMore = this.getViewEffect_ThickMore();
                    boolean dark = this.getViewEffect_Dark();
                    boolean darkMore = this.getViewEffect_DarkMore();
                    boolean gamma = this.getViewEffect_Gamma();
                    // Sepia overrides gray.
                    if (sepia) {
                        gray = false;
                    }

                    CropType noCrop = CropType.NONE;
                    boolean imgRight = this.getOption().viewDirect;
                    CropType cropMode;
                    // The split mode picks the crop: fit and half modes crop, rotate modes crop
                    // and rotate, and two-page modes neither crop nor animate because both halves
                    // are painted into one bitmap. AUTO_TWO_PAGE crops like AUTO until the screen
                    // shape makes it two-page.
                    if (this.getOption().splitMode == ZoomMode.AUTO) {
                        cropMode = CropType.AUTO;
                    } else if (this.getOption().splitMode == ZoomMode.HALF) {
                        cropMode = CropType.HALF;
                    } else if (this.getOption().splitMode == ZoomMode.FIT_WIDTH) {
                        cropMode = CropType.FIT_WIDTH;
                    } else if (this.getOption().splitMode == ZoomMode.FIT_HEIGHT) {
                        cropMode = CropType.FIT_HEIGHT;
                    } else if (this.getOption().splitMode == ZoomMode.TWO_PAGE) {
                        cropMode = noCrop;
                        allowAnimated = false;
                    } else if (this.getOption().splitMode == ZoomMode.AUTO_ROTATE_LEFT) {
                        cropMode = CropType.AUTO_ROTATE_LEFT;
                    } else if (this.getOption().splitMode == ZoomMode.AUTO_ROTATE_RIGHT) {
                        cropMode = CropType.AUTO_ROTATE_RIGHT;
                    } else if (this.getOption().splitMode != ZoomMode.AUTO_TWO_PAGE) {
                        cropMode = noCrop;
                    } else {
                        cropMode = CropType.AUTO;
                        this.updateSplitMode();
                        if (this.getOption().activeSplitMode == ZoomMode.TWO_PAGE) {
                            cropMode = noCrop;
                            allowAnimated = false;
                        }
                    }

                    // pageLoading marks a main GIF load, and is cleared when animation is off or
                    // two-page mode is active.
                    if (!isSecond) {
                        this.pageLoading = allowAnimated;
                    }
                    if (!this.isAnimationEnabled()) {
                        this.pageLoading = false;
                    }
                    if (this.getOption().activeSplitMode == ZoomMode.TWO_PAGE) {
                        this.pageLoading = false;
                        allowAnimated = false;
                    }

                    List transforms = new ArrayList<>();
                    if (!allowAnimated) {
                        // The crop comes first, sized to the view, with side, split part, file
                        // count and margins; an animated GIF gets a neutral crop with no margins
                        // and center 50.
                        transforms.add(new CropTransformation((int) this.getViewMaxWidth(), (int) this.getViewMaxHeight(),
                                cropMode, imgRight, this.splitPage, this.getFileCount(), this.getMarginLeft(), this.getMarginRight(), this.getMarginCenter()));
                    } else {
                        transforms.add(new CropTransformation((int) this.getViewMaxWidth(), (int) this.getViewMaxHeight(),
                                noCrop, false, 0, this.getFileCount(), 0, 0, 50));
                        cropMode = noCrop;
                    }
                    // Rotation needs a non-zero angle and either 180 degrees or SDK 16 or later.
                    // It runs before the crop, except for the auto-rotate crops, where it runs
                    // after; MultiTransformation applies its list in order.
                    if (rotateAngle != 0.0F && (rotateAngle == 180.0F || sdkVersion >= 16)) {
                        if (cropMode != CropType.AUTO_ROTATE_LEFT && cropMode != CropType.AUTO_ROTATE_RIGHT) {
                            transforms.add(0, new RotateTransformation(rotateAngle));
                        } else {
                            transforms.add(new RotateTransformation(rotateAngle));
                        }
                    }

                    // Black-and-white mode 1 switches the thickening transformation to its legacy
                    // mode.
                    ThickTransformation.setLegacyMode(ViewerHelper.getModeBw() == 1);
                    if (reverse) {
                        transforms.add(new ReverseTransformation(true));
                    }
                    if (gray) {
                        transforms.add(new GrayscaleTransformation(true));
                    }
                    if (sepia) {
                        transforms.add(new SepiaTransformation(true));
                    }
                    if (sharp) {
                        transforms.add(new SharpenTransformation(true));
                    }
                    // Thickening and brightness filters need SDK 16 or later; darkening uses -0.2
                    // or -0.5 and gamma +0.3.
                    if (sdkVersion >= 16) {
                        if (thick) {
                            transforms.add(new ThickTransformation(false));
                        }
                        if (thickMore) {
                            transforms.add(new ThickTransformation(true));
                        }
                        if (dark) {
                            transforms.add(new GpuFilterTransformation(new BrightnessFilter(-0.2F)));
                        }
                        if (darkMore) {
                            transforms.add(new GpuFilterTransformation(new BrightnessFilter(-0.5F)));
                        }
                        if (gamma) {
                            transforms.add(new GpuFilterTransformation(new BrightnessFilter(0.3F)));
                        }
                    }

                    // Results may come from the disk cache but never from the memory cache.
                    BaseRequestOptions requestOptions = (RequestOptions) new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true);
                    if (transforms.size() > 0) {
                        requestOptions = (RequestOptions) requestOptions.transform(new MultiTransformation<>(transforms));
                    }

                    RequestOptions finalOptions;
                    if (!allowAnimated) {
                        // Static loads skip Glide's animation; animated ones are downsampled to
                        // fit inside the target.
                        finalOptions = (RequestOptions) requestOptions.dontAnimate();
                    } else {
                        finalOptions = (RequestOptions) requestOptions.downsample(DownsampleStrategy.CENTER_INSIDE);
                    }

                    // The page number is captured now, so a thumbnail is stored under the page
                    // that was requested even if the view has moved on.
                    int pageNo = this.getPage();
                    if (allowAnimated) {
                        // The listener's failure handler shows the error image and returns true,
                        // and the target's setResource does nothing, so the view changes only
                        // through showDrawable and fitDrawable.
                        String animatedFileName = fileName;
                        ((RequestBuilder) Glide.with(this).asDrawable().load(absPath).error(R.drawable.ic_error_img))
                                .apply(finalOptions).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                TEzViewImage.this.showErrorImage();
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
                                                           boolean isFirstResource) {
                                return false;
                            }
                        }).into(new ImageViewTarget<Drawable>(this) {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                try {
                                    TEzViewImage.this.currentImagePath = "";
                                    TEzViewImage.this.secondPagePath = "";
                                    if (ViewerHelper.hasProgressDialog()) {
                                        TEzViewImage.this.sendRootMessage(2114);
                                    }
                                } catch (Exception ex) {
                                }
                                TEzViewImage.this.showErrorImage();
                            }

                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                super.onResourceReady(resource, transition);
                                try {
                                    if (ViewerHelper.hasProgressDialog()) {
                                        TEzViewImage.this.sendRootMessage(2114);
                                    }
                                } catch (Exception ex) {
                                }
                                try {
                                    TEzViewImage.this.currentImagePath = absPath;
                                    TEzViewImage.this.secondPagePath = "";
                                    TEzViewImage.this.showDrawable(resource, isAnimated);
                                    // Thumbnails come from the first GIF frame or a plain bitmap,
                                    // only for the main page and when the file icon type is not
                                    // NONE.
                                    if (!isSecond && ViewerHelper.getFileIconType() != FileScope.NONE) {
                                        Bitmap thumbnail = null;
                                        try {
                                            if (resource instanceof GifDrawable) {
                                                thumbnail = ((GifDrawable) resource).getFirstFrame();
                                            }
                                        } catch (Exception ex) {
                                        }
                                        try {
                                            if (thumbnail == null && resource instanceof BitmapDrawable) {
                                                thumbnail = ((BitmapDrawable) resource).getBitmap();
                                            }
                                        } catch (Exception ex) {
                                        }
                                        if (thumbnail != null) {
                                            ThumbnailUtils.saveThumbnail(TEzViewImage.this.getContext(), animatedFileName, thumbnail, pageNo);
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }

                            @Override
                            protected void setResource(Drawable resource) {
                            }
                        });
                    } else if (isBlank) {
                        // The blank page is 20 by 20, filled white (-1) when the back mode is 3
                        // and black (-16777216, 0xFF000000) otherwise; showBitmap scales it to its
                        // half.
                        this.currentImagePath = "";
                        Bitmap blank = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
                        new Canvas(blank).drawColor(ViewerHelper.getColorBackMode() == 3 ? -1 : -16777216);
                        this.showBitmap(blank, null, isSecond, isAnimated);
                    } else {
                        String bitmapFileName = fileName;
                        // Static images record their path for their side, show through showBitmap
                        // and save a thumbnail for the main page.
                        Glide.with(this).asBitmap().load(absPath).apply(finalOptions).into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                try {
                                    if (ViewerHelper.hasProgressDialog()) {
                                        TEzViewImage.this.sendRootMessage(2114);
                                    }
                                } catch (Exception ex) {
                                }

                                try {
                                    if (!isSecond) {
                                        TEzViewImage.this.currentImagePath = absPath;
                                    } else {
                                        TEzViewImage.this.secondPagePath = absPath;
                                    }
                                    TEzViewImage.this.showBitmap(resource, transition, isSecond, isAnimated);
                                    if (!isSecond) {
                                        ThumbnailUtils.saveThumbnail(TEzViewImage.this.getContext(), bitmapFileName, resource, pageNo);
                                    }
                                } catch (Exception ex) {
                                }
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                try {
                                    if (ViewerHelper.hasProgressDialog()) {
                                        TEzViewImage.this.sendRootMessage(2114);
                                    }
                                } catch (Exception ex) {
                                }

                                // A failure shows the transparent placeholder unless the failing
                                // path is the main image already on screen, then clears that
                                // side's path.
                                if (!TEzViewImage.this.currentImagePath.equalsIgnoreCase(absPath)) {
                                    try {
                                        Bitmap placeholder = BitmapFactory.decodeResource(TEzViewImage.this.getContext()
                                                .getResources(), R.drawable.bg_trans);
                                        TEzViewImage.this.showBitmap(placeholder, null, isSecond, false);
                                    } catch (Exception ex) {
                                    }
                                }

                                if (!isSecond) {
                                    TEzViewImage.this.currentImagePath = "";
                                } else {
                                    TEzViewImage.this.secondPagePath = "";
                                }
                            }

                            // Clearing does nothing, so the shown bitmap stays in the view.
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });
                    }

                    return true;
                } catch (Exception ex) {
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Queues a load through the view handler as message 38318, keeping one request: a later call
     * before it is handled replaces the fields. Without a handler it loads at once.
     */
    public boolean requestLoad(TEzViewImage.PageState state, boolean isSecond, boolean isAnimated) {
        if (this.getViewHandler() != null) {
            this.pendingRequest.state = state;
            this.pendingRequest.secondPage = isSecond;
            this.pendingRequest.fromCache = isAnimated;
            this.sendViewMessage(38318);
            return true;
        }
        return this.loadImage(state, isSecond, isAnimated);
    }

    /**
     * Ends one lockUpdates. Only the call that brings the count to 0 stops scrolling and refreshes
     * through onStopRequested; below 0 the count is reset to 0 without a refresh. Example: two
     * locks and then two unlocks refresh once, on the second unlock.
     */
    public void unlockAndRefresh() {
        try {
            int lock = this.updateLock - 1;
            this.updateLock = lock;
            if (lock > 0) {
                return;
            }

            if (lock < 0) {
                this.updateLock = 0;
                return;
            }

            this.stopScroll(false);
            this.onStopRequested();
        } catch (Exception ex) {
        }
    }

    /**
     * Restarts an animated drawable only with animation on and outside two-page mode.
     */
    public void startAnimation() {
        try {
            if (!this.isAnimationEnabled()) {
                return;
            }

            if (this.getOption().activeSplitMode == ZoomMode.TWO_PAGE) {
                return;
            }

            Drawable drawable = this.getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
        } catch (Exception ex) {
        }
    }

    public void startAutoScrollNow() {
        this.startAutoScroll(false);
    }

    public void setBackColorMode(int colorMode) {
        this.setBackColorMode(ThemeColor.fromValue(colorMode));
    }

    /**
     * Compares two scroll fractions after rounding each to the nearest thousandth: 0.4324 and
     * 0.4326 round to 432 and 433 and differ, while 0.4321 and 0.4324 both round to 432.
     */
    private boolean isSameRatio(float first, float second) {
        float scaledFirst = first * 1000.0F;
        float scaledSecond = second * 1000.0F;
        int truncFirst = (int) scaledFirst;
        int truncSecond = (int) scaledSecond;
        return (scaledFirst - truncFirst >= 0.5F ? truncFirst + 1 : truncFirst)
                == (scaledSecond - truncSecond >= 0.5F ? truncSecond + 1 : truncSecond);
    }

    public void setAniGif(boolean enabled) {
    }

    public void releaseResources() {
    }

    /** Refreshes the page counters before a setting changes. */
    public void refreshPageInfo() {
        this.getPageInfo_Image();
    }

    /** Drops a queued page load (38318) and refit (38317), so they cannot show the old file. */
    public void cancelPending() {
        if (this.getViewHandler() != null) {
            this.getViewHandler().removeMessages(38317);
            this.getViewHandler().removeMessages(38318);
        }
    }

    /** Closes the current file before another is opened. */
    public void closeFile() {
        this.stopAnimation();
        this.clearFileName();
    }

    /** Restarts the animation that onPause stopped. */
    public void resumeView() {
        this.startAnimation();
    }

    /**
     * Runs taps from the gesture detector through handleTapAction, ignoring touches with three or
     * more pointers and swipes; a handled tap sets locked so the ACTION_UP handling in
     * TouchHandler does not also turn a page.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (event.getPointerCount() >= 3) {
                return false;
            }
            if (!TEzViewImage.this.locked && !TEzViewImage.this.dragTracker.isSwipe(ScrollAxis.HORZ)
                    && !TEzViewImage.this.dragTracker.isSwipe(ScrollAxis.VERT) && TEzViewImage.this.handleTapAction(event)) {
                TEzViewImage.this.locked = true;
                return true;
            }
            return super.onDoubleTap(event);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            if (event.getPointerCount() >= 3) {
                return false;
            }
            if (!TEzViewImage.this.locked && !TEzViewImage.this.dragTracker.isSwipe(ScrollAxis.HORZ)
                    && !TEzViewImage.this.dragTracker.isSwipe(ScrollAxis.VERT) && TEzViewImage.this.handleTapAction(event)) {
                TEzViewImage.this.locked = true;
                return true;
            }
            return super.onDoubleTapEvent(event);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (event.getPointerCount() >= 3) {
                return false;
            }
            if (!TEzViewImage.this.locked && !TEzViewImage.this.dragTracker.isSwipe(ScrollAxis.HORZ)
                    && !TEzViewImage.this.dragTracker.isSwipe(ScrollAxis.VERT) && TEzViewImage.this.handleTapAction(event)) {
                TEzViewImage.this.locked = true;
                return true;
            }
            return super.onSingleTapUp(event);
        }
    }

    /**
     * Handles raw touches: ACTION_DOWN records the start point and scroll position, ACTION_MOVE
     * drives the three-finger brightness gesture, and ACTION_UP turns the page after a long enough
     * drag when the content can no longer scroll that way. It returns true except while tasks are
     * pending, for a multi-pointer ACTION_UP, or when a drag has just scrolled to an edge.
     */
    private class TouchHandler implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            try {
                ViewerHelper.markStartTime();
                // Touches are ignored while queued tasks, such as page extraction, are pending.
                if (TaskQueues.hasPending()) {
                    return false;
                }

                TEzViewImage.this.lastPoint.set(event.getX(), event.getY());
                // The masked action 1 is ACTION_UP; the drag tracker then gets the movement from
                // the touch origin.
                if ((event.getAction() & 0xff) == 1) {
                    TEzViewImage.this.dragTracker.updateFromPoints(TEzViewImage.this.lastPoint, TEzViewImage.this.origin);
                }

                TEzViewImage.this.gestureDetector.onTouchEvent(event);
                PageTurnMode mode = PageTurnMode.fromCode(ViewerHelper.getPageMoveImage());
                float currentZoom = TEzViewImage.this.getCurrentZoom();
                float baseZoom = TEzViewImage.this.baseZoom;
                int zoomCompare = currentZoom > baseZoom ? 1 : currentZoom == baseZoom ? 0 : -1;
                int action = event.getAction();

                // Action 0 is ACTION_DOWN, handled in the else branch, 1 is ACTION_UP and 2 is
                // ACTION_MOVE.
                if (action != 0) {
                    if (action == 1) {
                        try {
                            if (event.getPointerCount() > 1) {
                                return false;
                            }

                            if (TEzViewImage.this.locked) {
                                return true;
                            }

                            PageTurnMode dragMode;
                            // A drag counts as vertical past 60 pixels when vertical drag mode or
                            // scroll page moves are on, else as horizontal past 40 pixels when
                            // horizontal drag mode or a horizontal setting is on, else as none.
                            if ((mode != PageTurnMode.DRAG_VERT && !ViewerHelper.isPageMoveScrollImage())
                                    || !TEzViewImage.this.dragTracker.isSwipeOver(ScrollAxis.VERT, 60.0F)) {
                                dragMode = PageTurnMode.DRAG_HORZ;
                                if ((mode != PageTurnMode.DRAG_HORZ && ViewerHelper.getPageMoveScrollHorzImage() <= 0)
                                        || !TEzViewImage.this.dragTracker.isSwipeOver(ScrollAxis.HORZ, 40.0F)) {
                                    dragMode = PageTurnMode.NONE;
                                }
                            } else {
                                dragMode = PageTurnMode.DRAG_VERT;
                            }

                            int direction = -1;
                            if (dragMode == PageTurnMode.DRAG_VERT) {
                                // Moving the finger up means next: down at 800 and up at 500 gives
                                // 300 ≥ 0, so next with direction 1.
                                boolean isNext = !(TEzViewImage.this.downPoint.y - TEzViewImage.this.lastPoint.y < 0.0F);
                                TEzViewImage.this.locked = true;
                                if (isNext) {
                                    direction = 1;
                                }

                                PointF position = TEzViewImage.this.getScrollPosition();
                                if (position == null) {
                                    return false;
                                }

                                // An unset start of 0 is replaced by the current position. A drag
                                // that moved the content stops without a turn when it reaches the
                                // edge; only a drag that starts and ends at the same edge turns
                                // the page.
                                if (TEzViewImage.this.lastScrollPoint.y == 0.0F) {
                                    TEzViewImage.this.lastScrollPoint.y = position.y;
                                }

                                if (!TEzViewImage.this.isSameRatio(position.y, TEzViewImage.this.lastScrollPoint.y)) {
                                    TEzViewImage.this.lastScrollPoint.y = position.y;
                                    if (!TEzViewImage.this.canScrollVertically(direction)) {
                                        return false;
                                    }
                                }

                                TEzViewImage.this.lastScrollPoint.y = position.y;
                                if (!TEzViewImage.this.canScrollVertically(direction)) {
                                    TEzViewImage.this.movePage(isNext);
                                }

                                return true;
                            }

                            if (dragMode != PageTurnMode.DRAG_HORZ) {
                                return true;
                            }

                            TEzViewImage.this.locked = true;
                            // Horizontal modes: 1 moves next on a leftward swipe, reversed by
                            // viewDirect; 2 also moves next on a leftward swipe; 3 moves next on a
                            // rightward swipe; any other value always moves next.
                            int horzMode = ViewerHelper.getPageMoveScrollHorzImage();
                            if (horzMode <= 0) {
                                horzMode = 1;
                            }

                            ReadingDirection swipe;
                            if (TEzViewImage.this.downPoint.x - TEzViewImage.this.lastPoint.x > 0.0F) {
                                swipe = ReadingDirection.RIGHT_LEFT;
                            } else {
                                swipe = ReadingDirection.LEFT_RIGHT;
                            }

                            boolean isNext;
                            if (horzMode == 1) {
                                isNext = swipe != ReadingDirection.LEFT_RIGHT;
                                if (TEzViewImage.this.getOption().viewDirect) {
                                    isNext ^= true;
                                    if (!isNext) {
                                        direction = 1;
                                    }
                                } else if (isNext) {
                                    direction = 1;
                                }
                            } else if (horzMode == 2) {
                                if (swipe == ReadingDirection.LEFT_RIGHT) {
                                    isNext = false;
                                } else {
                                    isNext = true;
                                    direction = 1;
                                }
                            } else if (horzMode == 3) {
                                if (swipe == ReadingDirection.LEFT_RIGHT) {
                                    isNext = true;
                                } else {
                                    isNext = false;
                                    direction = 1;
                                }
                            } else {
                                isNext = true;
                                direction = 1;
                            }

                            PointF position = TEzViewImage.this.getScrollPosition();
                            if (TEzViewImage.this.lastScrollPoint.x == 0.0F) {
                                TEzViewImage.this.lastScrollPoint.x = position.x;
                            }

                            if (!TEzViewImage.this.isSameRatio(position.x, TEzViewImage.this.lastScrollPoint.x)) {
                                TEzViewImage.this.lastScrollPoint.x = position.x;
                                if (!TEzViewImage.this.canScrollHorizontally(direction)) {
                                    return false;
                                }
                            }

                            TEzViewImage.this.lastScrollPoint.x = position.x;
                            if (!TEzViewImage.this.canScrollHorizontally(direction)) {
                                TEzViewImage.this.movePage(isNext);
                            }
                        } finally {
                            // The final position is stored whatever the outcome.
                            PointF position = TEzViewImage.this.getScrollPosition();
                            if (position != null) {
                                TEzViewImage.this.lastScrollPoint.x = position.x;
                                TEzViewImage.this.lastScrollPoint.y = position.y;
                            }
                        }
                        return true;
                    }

                    if (action == 2) {
                        // During a move an unset reference takes the current position, x when x is
                        // unset, otherwise y.
                        if (TEzViewImage.this.lastScrollPoint.x == 0.0F || TEzViewImage.this.lastScrollPoint.y == 0.0F) {
                            PointF position = TEzViewImage.this.getScrollPosition();
                            if (position != null) {
                                if (TEzViewImage.this.lastScrollPoint.x == 0.0F) {
                                    TEzViewImage.this.lastScrollPoint.x = position.x;
                                } else {
                                    TEzViewImage.this.lastScrollPoint.y = position.y;
                                }
                            }
                        }

                        // Three-finger drag adjusts the screen brightness
                        if (event.getPointerCount() >= 3) {
                            TEzViewImage.this.locked = true;
                            if (ViewerHelper.isMultiTouchBrightness()) {
                                TEzViewImage.this.zoomTracker.updateMove(
                                        TEzViewImage.this.lastPoint.x, TEzViewImage.this.lastPoint.y,
                                        TEzViewImage.this.downPoint.x, TEzViewImage.this.downPoint.y
                                );

                                // A three-finger horizontal swipe beyond a quarter of the view
                                // width, at least 100 pixels, switches custom brightness off.
                                int horzThreshold = (int) (TEzViewImage.this.viewMaxWidth / 4.0F);
                                int brightness = 100;
                                if (horzThreshold < 100) {
                                    horzThreshold = 100;
                                }

                                if (TEzViewImage.this.zoomTracker.isSwipeOver(ScrollAxis.HORZ, horzThreshold)) {
                                    if (ViewerHelper.isBrightnessUse()) {
                                        ViewerHelper.setBrightnessUse(TEzViewImage.this.getContext(), false);
                                    }
                                    return true;
                                }

                                // Vertically each tenth of the view height, at least 100 pixels,
                                // of upward motion adds 3 and downward motion subtracts 3.
                                // Example: a 1920-pixel view gives 192, and moving up 400 pixels
                                // gives 2 steps, +6. The down point moves to the last point each
                                // time, so motion is counted once.
                                int vertThreshold = (int) (TEzViewImage.this.viewMaxHeight / 10.0F);
                                if (vertThreshold < 100) {
                                    vertThreshold = 100;
                                }

                                float vertThresholdF = vertThreshold;
                                if (TEzViewImage.this.zoomTracker.isSwipeOver(ScrollAxis.VERT, vertThresholdF)) {
                                    float downY = TEzViewImage.this.downPoint.y;
                                    float lastY = TEzViewImage.this.lastPoint.y;
                                    int steps = (int) ((downY - lastY) / vertThresholdF);
                                    TEzViewImage.this.downPoint.x = TEzViewImage.this.lastPoint.x;
                                    TEzViewImage.this.downPoint.y = lastY;
                                    if (steps != 0) {
                                        int delta = steps * 3;
                                        if (!ViewerHelper.isBrightnessUse()) {
                                            ViewerHelper.setBrightnessUse(TEzViewImage.this.getContext(), true);
                                        }

                                        // Results above 100 leave the brightness at 100, and
                                        // negatives become 0.
                                        int newBrightness = ViewerHelper.getWindowBrightness(TEzViewImage.this.getContext()) + delta;
                                        if (newBrightness <= 100) {
                                            brightness = newBrightness;
                                        }
                                        int clamped = brightness >= 0 ? brightness : 0;
                                        ViewerHelper.setWindowBrightness(TEzViewImage.this.getContext(), clamped);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A new touch unlocks page turns and records where it began and the scroll
                    // position to compare against at release.
                    TEzViewImage.this.locked = false;
                    TEzViewImage.this.downPoint.set(event.getX(), event.getY());
                    TEzViewImage.this.origin.set(event.getX(), event.getY());
                    TEzViewImage.this.lastScrollPoint = TEzViewImage.this.getScrollPosition();
                }
            } catch (Exception ex) {
            }
            return true;
        }
    }

    /**
     * Per-page display state: image path, scroll axis, zoom and scroll position. Setting a path
     * resets the axis to NONE; an empty or null path counts as none.
     */
    public static class PageState {
        public PointF scrollPosition;
        public ScrollAxis viewMode = ScrollAxis.NONE;
        public float zoom = 1.0F;
        private String path = "";

        public boolean hasPath() {
            return this.path != null && !this.path.isEmpty();
        }

        public void clearPath() {
            this.path = "";
        }

        public ScrollAxis getViewMode() {
            return this.viewMode;
        }

        public String getPath() {
            return this.path;
        }

        public void setViewMode(ScrollAxis viewMode) {
            this.viewMode = viewMode;
        }

        public void setPath(String path) {
            this.path = path;
            this.setViewMode(ScrollAxis.NONE);
        }
    }

    /**
     * Arguments of the load queued by requestLoad: page state, second-half flag and the flag
     * passed to loadImage as isAnimated.
     */
    static class PendingRequest {
        TEzViewImage.PageState state;
        boolean secondPage;
        boolean fromCache;
    }

    public enum PageSide {
        NONE(0),
        LEFT(1),
        RIGHT(2),
        INVERSE(3);

        PageSide(int value) {
        }
    }
}
