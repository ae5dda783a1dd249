/*
 * Provides the shared base for the reader's page views: gesture bookkeeping, screen-region tests
 * for taps, redraw throttling and message posting to a root and a view handler. Opening a file is
 * not done here; openFileAt puts the request in SearchState's static fields and posts a message to
 * the root handler. File type, TOC, folder and zip lists come from ViewerHelper.settingsHolder(),
 * with a null, empty-first or failed lookup mapped to a shared empty list. Subclasses override
 * hooks such as onStopRequested, setState and getPageInfo_Image. close stops any gesture and quits
 * the view handler's looper when it is not the main one.
 */
package com.alvario.easyview.ezview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.OverScroller;

import com.alvario.easyview.filelist.BaseView;
import com.alvario.easyview.res.R;
import com.alvario.easyview.support.ViewerHelper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import app.book.nav.FileFormat;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.task.TaskQueues;

public abstract class BookView extends BaseView implements Closeable {
    /**
     * Gesture phases for subclasses; setState in this class is an empty hook.
     */
    protected enum GestureState {
        NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM, FINGER_3
    }

    /**
     * Returned by the list getters when no data is available; the same instance is shared by all
     * of them.
     */
    protected final List<String> emptyList = new ArrayList<>();

    protected final SwipeDetector dragTracker = new SwipeDetector();
    protected final SwipeDetector zoomTracker = new SwipeDetector();
    protected final PointF origin = new PointF(0, 0);
    protected final PointF downPoint = new PointF(-1, -1);
    protected final PointF lastPoint = new PointF(-1, -1);

    public boolean locked = false;
    protected float clientWidth = 0;
    protected float clientHeight = 0;
    protected float viewMaxWidth = 0;
    protected float viewMaxHeight = 0;
    protected String colorHex = "#FF000000";

    protected int currentIndex= 0;
    /**
     * NONE means no gesture is active; isGesturing and stopScroll test for it.
     */
    protected ScrollUnit touchMode = ScrollUnit.NONE;
    protected ScrollUnit autoScrollType = ScrollUnit.PAGE;
    protected int autoScrollDelay = 60 * 1000;
    protected int flingCount = 0;
    /**
     * Declared volatile so writes are visible across threads without locking.
     */
    protected volatile boolean stopRequested = false;
    protected volatile int pendingX = 0;
    protected volatile int pendingY = 0;
    protected volatile long pendingTime = 0;

    /**
     * Hook called by stopScroll only when forced; this class does nothing and returns true.
     */
    public boolean onStopRequested() {
        return true;
    }

    protected void setState(GestureState state) {}

    /**
     * When a subclass returns true, getDisplayName prefixes the parent folder name; this class
     * returns false.
     */
    protected boolean getPageInfo_Image() {
        return false;
    }

    public void getTextInfo() {}

    // runs on the next animation frame, or after 16 ms on older devices
    @TargetApi(16)
    protected void postOnFrame(Runnable runnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            postOnAnimation(runnable);
        else
            postDelayed(runnable, 16);
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // animType: 0 none, 1 rotate, 2 slide
    public void animatePage(int animType, boolean isForward) {
        // Type 0 returns here; unknown types leave animId at 0 and return below.
        if (animType == 0)
            return;

        int animId = 0;
        switch (animType) {
            case 1:
                // Forward uses rotate_in_right or slide_out_left; backward uses the mirrored
                // resource.
                animId = isForward ? R.anim.rotate_in_right : R.anim.rotate_in_left;
                break;
            case 2:
                animId = isForward ? R.anim.slide_out_left : R.anim.slide_out_right;
                break;

        }
        if (animId == 0)
            return;

        try {
            startAnimation(AnimationUtils.loadAnimation(getContext(), animId));
        } catch (Exception e) {
        }
    }

    /**
     * Regions are fractions of the client size in float arithmetic. Example: height 1000 counts as
     * bottom when y > 600 and top when y < 400, so a tap at y 500 is in neither; left and right
     * use 2/5 and 3/5 of the width the same way.
     */
    protected boolean inBottomArea(MotionEvent e) {
        return e.getY() > this.getClientHeight() * 3 / 5;
    }

    protected boolean inLeftArea(MotionEvent e) {
        return e.getX() < this.getClientWidth() * 2 / 5;
    }

    protected boolean inRightArea(MotionEvent e) {
        return e.getX() > this.getClientWidth() * 3 / 5;
    }

    protected boolean inTopArea(MotionEvent e) {
        return e.getY() < this.getClientHeight() * 2 / 5;
    }

    /**
     * Keeps the previous name in fileNameOld so getFileNameOld still reports it after clearing.
     */
    public void clearFileName() {
        fileNameOld = fileName;
        fileName = "";
    }

    /**
     * Client size is truncated to int for ViewerHelper.
     */
    protected KeyAction getTouchInfo(FileFormat type, MotionEvent e) {
        return ViewerHelper.getTouchAction(type, (int) this.getClientWidth(), (int) this.getClientHeight(), e);
    }

    public boolean isGesturing() {
        return touchMode != ScrollUnit.NONE;
    }

    public boolean isLoading() {
        return loading;
    }

    private long lastInvalidateTime = 0;
    // skips the redraw if the last one was less than 10 ms ago
    public void invalidateThrottled() {
        try {
            // Example: calls at 100 ms and 105 ms skip the second because 100 >= 105 - 10; a call
            // at 111 ms redraws. While TaskQueues has pending work, postInvalidate queues the
            // redraw on the UI thread instead of invalidating right away.
            if (lastInvalidateTime >= (System.currentTimeMillis() - 10))
                return;

            lastInvalidateTime = System.currentTimeMillis();

            if (TaskQueues.hasPending())
                postInvalidate();
            else
                invalidate();
        } catch (Exception e) {
        }
    }

    /**
     * Opens at offset 0 of the page.
     */
    public boolean openFile(String file, int page) {
        return openFileAt(file, page, 0);
    }

    /**
     * Stores the target file, page and offset in the static SearchState fields and posts message
     * 2028 to the root handler. Returns true once posted, whether or not the file later opens;
     * false only when an exception is thrown.
     */
    public boolean openFileAt(String file, int pageNo, int offset) {
        try {
            SearchState.query = file;
            SearchState.page = pageNo;
            SearchState.offset = offset;

            sendRootMessage(2028);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public void sendRootMessage(int msgId) {
        FileUtils.sendMessage(getRootHandler(), msgId);
    }

    public void sendRootMessageDelayed(int msgId, long interval) {
        FileUtils.sendMessageDelayed(getRootHandler(), msgId, interval);
    }

    public void sendViewMessage(int msgId) {
        FileUtils.sendMessage(getViewHandler(), msgId);
    }

    public void sendViewMessageDelayed(int msgId, long interval) {
        FileUtils.sendMessageDelayed(getViewHandler(), msgId, interval);
    }

    public void stopGesture() {
        stopScroll(true);
    }

    /**
     * Does nothing unless a gesture is active. Otherwise it raises stopRequested, clears the touch
     * mode and fling count, calls onStopRequested only when bForce is true, and posts 900097 to
     * the root handler.
     */
    public void stopScroll(boolean bForce) {
        if (touchMode != ScrollUnit.NONE) {
            try {
                stopRequested = true;
                touchMode = ScrollUnit.NONE;
                flingCount = 0;
                if (bForce)
                    onStopRequested();

                FileUtils.sendMessage(getRootHandler(), 900097);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops all TaskQueues work and always returns true.
     */
    public boolean releaseCache() {
        TaskQueues.stopAll();
        return true;
    }

    @Override
    public void close() {
        // Stops any gesture, then quits the view handler's looper only when it is not the main
        // looper, since Android throws if the main looper is asked to quit.
        stopGesture();

        try {
            if (viewHandler != null && viewHandler.getLooper() != Looper.getMainLooper())
                viewHandler.getLooper().quit();
        } catch (Exception e) {
        }
    }

    /**
     * Wraps OverScroller: computeOffset advances the animation and returns false once it has
     * finished, after which currX and currY hold the final position.
     */
    @TargetApi(9)
    protected static class FlingScroller {
        final OverScroller scroller;
        FlingScroller(Context context) {
            this.scroller = new OverScroller(context);
        }

        boolean computeOffset() {
            return scroller.computeScrollOffset();
        }

        void fling(int sx, int sy, int velocityX, int velocityY, int minX, int maxX,
                   int minY, int maxY) {
            scroller.fling(sx, sy, velocityX, velocityY, minX, maxX, minY, maxY);
        }

        void forceFinish(boolean finished) {
            scroller.forceFinished(finished);
        }

        int currX() {
            return scroller.getCurrX();
        }

        int currY() {
            return scroller.getCurrY();
        }

        public boolean isFinished() {
            return scroller.isFinished();
        }
    }

    public ScrollUnit getAutoScrollType() {
        return autoScrollType;
    }

    public float getClientHeight() {
        return clientHeight;
    }

    public float getClientWidth() {
        return clientWidth;
    }

    public String getDisplayName() {
        // The title starts as the LibraryEntry key of the file name.
        String title = LibraryEntry.buildKey(getFileName());
        // Image pages become "folder/title", where folder is the last segment of the parent of the
        // entry's path; if parse returns null, the title is left unchanged.
        if (getPageInfo_Image()) {
            LibraryEntry bm = LibraryEntry.parse(getFileName());
            if (bm != null) {
                String folder = bm.getPath();
                folder = FileUtils.normalizePath(folder);
                folder = FileUtils.getParentPath(folder);
                folder = FileUtils.getNameFromPath(folder);
                title = folder + "/" + title;
            }
        }
        else {
            FileFormat type = FileFormat.detectFormat(title);
            // For EPUB the chapter is appended one-based: index 2 gives "#3", and a negative index
            // adds nothing.
            if (type == FileFormat.EPUB) {
                int idx = ViewerHelper.settingsHolder().getChapterIndex();
                if (idx >= 0)
                    title += "#" + (idx + 1);
            }
        }

        return title;
    }

    public String getFileName() {
        return fileName;
    }

    private String fileName = "";

    public String getFileNameOld() {
        return fileNameOld;
    }
    private String fileNameOld = "";

    /**
     * Returns emptyList when the settings return null, when the first element is an empty string,
     * or on any exception.
     */
    public List<String> getFolderListLast() {
        try {
            List<String> rsBuf = ViewerHelper.settingsHolder().getFolderList(getContext());
            if (rsBuf == null)
                return emptyList;
            if (rsBuf.size() > 0 && rsBuf.get(0).isEmpty())
                return emptyList;
            return rsBuf;
        } catch (Exception e) {
        }
        return emptyList;
    }

    public Handler getRootHandler() {
        return rootHandler;
    }

    /**
     * Uses the decor view height when the context is an Activity; otherwise the failed cast is
     * caught and the truncated client height is returned.
     */
    public int getScreenHeight() {
        try {
            return ((Activity)this.getContext()).getWindow().getDecorView().getHeight();
        } catch (Exception e) {
        }
        return (int) this.getClientHeight();
    }

    public int getScreenWidth() {
        try {
            return ((Activity)this.getContext()).getWindow().getDecorView().getWidth();
        } catch (Exception e) {
        }
        return (int) this.getClientWidth();
    }

    /**
     * Uses the same empty-list fallback rules as getFolderListLast.
     */
    public List<String> getTocList() {
        try {
            List<String> rsBuf = ViewerHelper.settingsHolder().getTocList(getContext());
            if (rsBuf == null)
                return emptyList;
            if (rsBuf.size() > 0 && rsBuf.get(0).isEmpty())
                return emptyList;
            return rsBuf;
        } catch (Exception e) {
        }
        return emptyList;
    }

    public List<String> getTocListLast() {
        try {
            List<String> rsBuf = ViewerHelper.settingsHolder().getTocList(getContext());
            if (rsBuf == null)
                return emptyList;
            if (rsBuf.size() > 0 && rsBuf.get(0).isEmpty())
                return emptyList;
            return rsBuf;
        } catch (Exception e) {
        }
        return emptyList;
    }

    public FileFormat getType() {
        return ViewerHelper.settingsHolder().getType();
    }

    public FileFormat getTypeLast() {
        return ViewerHelper.settingsHolder().getTypeLast();
    }

    public Handler getViewHandler() {
        return viewHandler;
    }

    public float getViewMaxHeight() {
        return viewMaxHeight;
    }

    public float getViewMaxWidth() {
        return viewMaxWidth;
    }

    /**
     * Uses the same empty-list fallback rules as getFolderListLast.
     */
    public List<String> getZipList() {
        try {
            List<String> rsBuf = ViewerHelper.settingsHolder().getZipList(getContext());
            if (rsBuf == null)
                return emptyList;
            if (rsBuf.size() > 0 && rsBuf.get(0).isEmpty())
                return emptyList;
            return rsBuf;
        } catch (Exception e) {
        }
        return emptyList;
    }

    public List<String> getZipListLast() {
        try {
            List<String> rsBuf = ViewerHelper.settingsHolder().getZipList(getContext());
            if (rsBuf == null)
                return emptyList;
            if (rsBuf.size() > 0 && rsBuf.get(0).isEmpty())
                return emptyList;
            return rsBuf;
        } catch (Exception e) {
        }
        return emptyList;
    }

    public interface ColorChangeListener {
        void onColorChanged(String color);
    }

    public interface FileOpenListener {
        void onFileOpened(String file);
        void onFileClosed(String file);
    }

    /**
     * Stops any gesture even when the type is unchanged.
     */
    public void setAutoScrollType(ScrollUnit type) {
        stopGesture();
        if (autoScrollType == type)
            return;
        autoScrollType = type;
    }

    public void setFileName(String file) {
        fileName = file;
    }

    public void setFileNameOld(String file) {
        fileNameOld = file;
    }

    public void setLoading(boolean bVal) {
        loading = bVal;
    }
    private boolean loading = false;

    public void setOnColorChange(ColorChangeListener listener) {
        colorListener = listener;
    }
    protected ColorChangeListener colorListener;

    public void setOnFileOpen(FileOpenListener listener) {
        fileOpenListener = listener;
    }
    protected FileOpenListener fileOpenListener = null;

    public void setRootHandler(Handler handleRoot) {
        rootHandler = handleRoot;
    }
    private Handler rootHandler = null;

    /**
     * If this handler's looper is not the main looper, close quits it.
     */
    public void setViewHandler(Handler handleView) {
        viewHandler = handleView;
    }
    private Handler viewHandler = null;

    public void setViewMaxHeight(float height) {
        viewMaxHeight = height;
    }

    public void setViewMaxWidth(float width) {
        viewMaxWidth = width;
    }

    /**
     * Returns this same instance.
     */
    public BookView getView() {
        return this;
    }
}
