package com.alvario.easyview.ezview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.Closeable;

import app.book.nav.ClickGuard;
import app.book.nav.KeyValueStore;
import app.book.nav.TextBuffer;
import com.alvario.ezlib.text.HyphenationMode;
import com.alvario.easyview.support.ViewerHelper;

/**
 * Text page view that turns pages, scrolls rows, and changes font size, line spacing and
 * brightness from touch gestures.
 */
public class TEzViewText extends BookView implements Closeable {
    private String commentKey;
    private final TextBuffer textBuffer = new TextBuffer();

    private final KeyValueStore layoutHelper = new KeyValueStore();
    private HyphenationMode layoutMode;

    private float textTop;
    private float charHeight;
    private float charHeight2;
    private float baseLineHeight;
    private float pageWidth;
    private int marginSplit;
    private int columnCount3;
    private int extraSpacing;
    private int pageIndex;
    private int count;
    private boolean flingStarted;
    private boolean needsLayout;

    private int imageCount;
    private int imageWidth;
    private boolean hasImages;

    private boolean drawing;
    private Canvas backCanvas;
    private float contentWidth;
    private float textLeft;
    private boolean isVertical;

    private MotionEvent lastTouchEvent;
    private float pinchSlope;
    private float downX;
    private float downY;
    private boolean ignoreNextTap;

    private FlingRunnable flinger;

    private GestureDetector gestureDetector;
    private TextView textView;

    private volatile boolean isDestroyed;

    private class FlingRunnable implements Runnable {
        int lastY;
        int lastDirection;
        FlingScroller scroller;

        FlingRunnable(int vx, int vy) {
            try {
                // In image mode the scroller stays null, so isFinished reports true at once and
                // run is never posted.
                if (isImageMode()) {
                    return;
                }
                setState(GestureState.FLING);
                scroller = new FlingScroller(getContext());
                // The fling range runs from five pages of lines above row 0 to five pages below
                // the last full page. Example: baseLineHeight 40, pageLine 20 and count 200 give
                // height 7240, upper -4000 and lower 11240.
                float height = (float) (getCount() - getPageLine() + 1) * baseLineHeight;
                int upper = -(int) baseLineHeight * getPageLine() * 5;
                int lower = (int) (height + baseLineHeight * (float) getPageLine() * 5);
                int currentY = (int) ((float) getRow() * baseLineHeight);
                scroller.fling(0, currentY, vx, vy, 0, 0, upper, lower);
                lastDirection = 0;
                lastY = currentY;
            } catch (Exception ex) {
            }
        }

        public boolean stopFling() {
            try {
                if (scroller != null) {
                    boolean completed = isFinished();
                    setState(GestureState.NONE);
                    scroller.forceFinish(true);
                    // This returns true only when a fling was still running and had left a
                    // partial-row offset. onDown uses that to lock the rest of the touch, so the
                    // tap that stops a fling does nothing else.
                    if (!completed && flingCount != 0) {
                        return true;
                    }
                }
            } catch (Exception ex) {
            }
            return false;
        }

        public boolean isFinished() {
            return scroller == null;
        }

        @Override
        public void run() {
            try {
                if (scroller.isFinished()) {
                    scroller = null;
                    if (flingCount != 0) {
                        // Snap to the nearest row once the fling has ended between rows
                        if (flingCount < -baseLineHeight * 2.0f / 3.0f) {
                            pageIndex--;
                        } else if (flingCount > baseLineHeight * 1.0f / 3.0f) {
                            pageIndex++;
                        }
                        // Clamp to 0..count-1 after the snap so the index never leaves the text.
                        if (pageIndex >= getCount()) pageIndex = getCount() - 1;
                        if (pageIndex < 0) pageIndex = 0;
                        flingCount = 0;
                        onStopRequested();
                    }
                    return;
                }
                if (scroller.computeOffset()) {
                    int currentX = scroller.currX();
                    int currentY = scroller.currY();
                    int diff = currentY - lastY;
                    lastDirection = currentX;
                    lastY = currentY;
                    // Moving the finger up makes diff negative, which means a positive row step.
                    // Division truncates toward zero, so smaller moves accumulate until they reach
                    // a whole line. Example: diff -95 with baseLineHeight 30 gives step 3.
                    int step = (int) -((float) diff / baseLineHeight);
                    if (getScrollSmooth()) {
                        int remainder = (int) -((float) (diff * 4) % baseLineHeight);
                        if (step != 0 || remainder != 0) {
                            flingCount = remainder;
                            scrollRowWithinPage(step);
                        } else if (flingCount != 0) {
                            flingCount = 0;
                            stopFling();
                            flingCount = 0;
                            onStopRequested();
                        }
                    } else {
                        if (step != 0) {
                            scrollRowWithinPage(step);
                        }
                    }
                    // The runnable reposts itself for each frame while the scroller reports
                    // movement. The next pass that finds it finished clears it and snaps.
                    postOnFrame(this);
                }
            } catch (Exception ex) {
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent event) {
            performLongClick();
        }

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            super.onShowPress(event);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            needsLayout = false;
            flingStarted = false;
            if (flinger != null) {
                if (flinger.stopFling()) {
                    needsLayout = true;
                }
            }

            if (Build.VERSION.SDK_INT >= 16) {
                postInvalidateOnAnimation();
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            boolean swipeRequested = false;

            if (isGesturing()) {
                return false;
            }
            float diffX = event1.getX() - event2.getX();
            float diffY = event1.getY() - event2.getY();
            dragTracker.updateMove(event1.getX(), event1.getY(), event2.getX(), event2.getY());
            if (!locked && Math.abs(velocityX) >= 300) {
                if (dragTracker.isSwipe(ScrollAxis.HORZ)) {
                    PageTurnMode mode = PageTurnMode.fromCode(ViewerHelper.getPageMove());
                    if (mode == PageTurnMode.DRAG_HORZ || ViewerHelper.isPageMoveScrollHorz()) {
                        mode = PageTurnMode.DRAG_HORZ;
                    } else {
                        mode = PageTurnMode.NONE;
                    }
                    if (mode == PageTurnMode.DRAG_HORZ) {
                        // A leftward swipe (start x at or right of end x) passes true to turnPage,
                        // and right-to-left layout inverts it.
                        swipeRequested = !(diffX < 0.0f);
                        if (isRightToLeft()) {
                            swipeRequested = !swipeRequested;
                        }
                        turnPage(swipeRequested);
                        // locked stays set until the next ACTION_DOWN, so the rest of this touch
                        // turns no further pages and triggers no tap handling.
                        locked = true;
                        return true;
                    }
                }
            }

            if (isVertical) {
                // In vertical text a vertical swipe at 200 px/s or more turns the page. Below
                // that, only a horizontal fling of 300 px/s or more scrolls.
                if (!locked && Math.abs(velocityY) >= 200) {
                    if (dragTracker.isSwipe(ScrollAxis.VERT)) {
                        PageTurnMode mode = PageTurnMode.fromCode(ViewerHelper.getPageMove());
                        if (mode == PageTurnMode.DRAG_VERT || ViewerHelper.isPageMoveScroll())
                            mode = PageTurnMode.DRAG_VERT;
                        else
                            mode = PageTurnMode.NONE;
                        if (mode == PageTurnMode.DRAG_VERT) {
                            swipeRequested = !(diffY < 0.0f);
                            turnPage(swipeRequested);
                            locked = true;
                            return true;
                        }
                    }
                }
                if (Math.abs(velocityX) < 300) {
                    if (flinger != null) {
                        flinger.stopFling();
                    }
                    return false;
                }
                if (Math.abs(velocityX) >= 300
                    && (dragTracker.isSwipe(ScrollAxis.HORZ) && ViewerHelper.isPageMoveScrollHorz())) {
                    if (flinger != null) {
                        flinger.stopFling();
                    }
                    if (isImageMode()) {
                        return true;
                    }

                    flingStarted = true;
                    flinger = new FlingRunnable((int) velocityX, (int) velocityY);
                    postOnFrame(flinger);
                    // postInvalidateOnAnimation exists from API 16. On older versions the
                    // superclass result is returned instead.
                    if (Build.VERSION.SDK_INT >= 16) {
                        postInvalidateOnAnimation();
                        return true;
                    }
                    return super.onFling(event1, event2, velocityX, velocityY);
                }
            } else {
                // In horizontal text, scrolling needs a vertical fling of at least 5000 px/s.
                // Anything slower only stops a running fling.
                if (Math.abs(velocityY) < 5000) {
                    if (flinger != null) {
                        flinger.stopFling();
                    }
                    return false;
                }
                if (Math.abs(velocityY) >= 5000
                    && (dragTracker.isSwipe(ScrollAxis.VERT) && ViewerHelper.isPageMoveScroll())) {
                    if (flinger != null) {
                        flinger.stopFling();
                    }
                    if (isImageMode()) {
                        return true;
                    }
                    flingStarted = true;
                    flinger = new FlingRunnable((int) velocityX, (int) velocityY);
                    postOnFrame(flinger);
                    if (Build.VERSION.SDK_INT >= 16) {
                        postInvalidateOnAnimation();
                        return true;
                    }
                    return super.onFling(event1, event2, velocityX, velocityY);
                }
            }

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (ClickGuard.TaskQueues.hasPending()) {
                return super.onDoubleTap(event);
            }
            if (!locked) {
                if (handleTouchEvent(event)) {
                    locked = true;
                    return true;
                }
            }
            return super.onDoubleTap(event);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            if (ClickGuard.TaskQueues.hasPending()) {
                return super.onDoubleTapEvent(event);
            }
            if (!locked) {
                if (handleTouchEvent(event)) {
                    locked = true;
                    return true;
                }
            }
            return super.onDoubleTapEvent(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Taps are handled in onSingleTapUp without waiting for double-tap confirmation, so
            // this callback does nothing.
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (ClickGuard.TaskQueues.hasPending()) {
                return super.onSingleTapUp(event);
            }
            if (!locked) {
                lastTouchEvent = event;
                drawPage();

                // ignoreNextTap swallows exactly one tap and locks the rest of that touch.
                if (ignoreNextTap) {
                    ignoreNextTap = false;
                    locked = true;
                    return true;
                }

                if (handleTouchEvent(event)) {
                    locked = true;
                    return true;
                }
            }
            return super.onSingleTapUp(event);
        }
    }

    private class TouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                ViewerHelper.markStartTime();
                // Returning false while tasks are pending leaves the event unconsumed and skips
                // gesture detection entirely.
                if (ClickGuard.TaskQueues.hasPending()) {
                    return false;
                }
                // Gesture callbacks run before the switch below. On ACTION_DOWN, onDown sees
                // locked from the previous gesture, because it is cleared only afterwards.
                gestureDetector.onTouchEvent(motionEvent);

                lastPoint.set(motionEvent.getX(), motionEvent.getY());

                PageTurnMode mode = PageTurnMode.fromCode(ViewerHelper.getPageMove());
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // A lift with more than two pointers down is not consumed.
                        if (motionEvent.getPointerCount() > 2) {
                            return false;
                        }
                        // needsLayout from onDown means this touch stopped a fling with a partial
                        // offset, so it ends locked.
                        if (needsLayout) {
                            locked = true;
                            needsLayout = false;
                        }
                        // A touch that started a fling keeps the offset for the fling to snap. Any
                        // other lift settles a leftover offset at once.
                        if (flingStarted && !locked) {
                            downX = -1.0f;
                            downY = -1.0f;
                            dragTracker.updateFromPoints(lastPoint, downPoint);
                        } else {
                            if (flingCount != 0) {
                                flingCount = 0;
                                onStopRequested();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (motionEvent.getPointerCount() >= 2) {
                            if (motionEvent.getPointerCount() == 2) {
                                if (isImageMode()) {
                                    return true;
                                }

                                float diffX = motionEvent.getX(0) - motionEvent.getX(1);
                                float diffY = motionEvent.getY(0) - motionEvent.getY(1);
                                downY = (float) Math.sqrt(diffX * diffX + diffY * diffY);
                                // The ratio compares the current finger gap with the gap recorded
                                // at the last applied step. After ACTION_POINTER_UP, downX is -1,
                                // so the ratio goes negative and nothing changes until a new
                                // pointer goes down.
                                float ratio = downY / downX;
                                if (ratio < 0.1f) {
                                    return true;
                                }

                                float mRadian = 0.5f;
                                // When the fingers line up vertically, dx is 0 and the slope
                                // defaults to 0.5. That counts as steep, so this adjusts line
                                // spacing.
                                if (diffX != 0) {
                                    mRadian = Math.abs(diffY / diffX);
                                }
                                float crossed = 0.3f;
                                // The only case skipped here is a pinch that was flat (below 0.3)
                                // and turns steep. It has to stay steep for a second move event
                                // before line spacing takes over from font size. 0.5 is the
                                // starting slope, so the first move always applies.
                                if (pinchSlope == 0.5f || pinchSlope >= crossed || mRadian < crossed) {
                                    pinchSlope = mRadian;
                                    // A steep pinch changes the line spacing, a flat one the font size
                                    if (pinchSlope >= crossed) {
                                        if (ViewerHelper.isZoomVert()) {
                                            if (ratio < 1) {
                                                setLineSpace(getLineSpace() - 2);
                                            } else if (ratio > 1) {
                                                setLineSpace(getLineSpace() + 2);
                                            }
                                            ViewerHelper.setLineSpace(getLineSpace());
                                        }
                                    } else {
                                        if (ViewerHelper.isZoomHorz()) {
                                            if (ratio < 1) {
                                                setFontSize(getFontSize() - 0.5f);
                                            } else if (ratio > 1) {
                                                setFontSize(getFontSize() + 0.5f);
                                            }
                                            ViewerHelper.setFontSize(getFontSize());
                                        }
                                    }
                                    locked = true;
                                    // Resetting the base to the current gap makes each further
                                    // step relative, so one move changes spacing by 2 or size by
                                    // 0.5 at most.
                                    downX = downY;
                                    break;
                                } else {
                                    pinchSlope = mRadian;
                                    downX = downY;
                                }
                            } else if (motionEvent.getPointerCount() >= 3) {
                                locked = true;
                                // Three-finger swipe controls the screen brightness
                                if (ViewerHelper.isGestureBright()) {
                                    zoomTracker.updateFromPoints(lastPoint, downPoint);
                                    // A horizontal three-finger swipe longer than a quarter of the
                                    // width (at least 100 px) turns the brightness override off.
                                    int swipeSize = (int) ((float) clientWidth / 4.0f);
                                    if (swipeSize < 100) swipeSize = 100;
                                    if (zoomTracker.isSwipeOver(ScrollAxis.HORZ, (float) swipeSize)) {
                                        downPoint.x = lastPoint.x;
                                        downPoint.y = lastPoint.y;
                                        if (ViewerHelper.isBrightnessUse()) {
                                            ViewerHelper.setBrightnessUse(getContext(), false);
                                        }
                                        return true;
                                    }

                                    swipeSize = (int) ((float) clientHeight / 10.0f);
                                    if (swipeSize < 100) swipeSize = 100;
                                    if (zoomTracker.isSwipeOver(ScrollAxis.VERT, (float) swipeSize)) {
                                        // Each swipeSize of upward travel adds 3 brightness
                                        // points, clamped to 0..100. Example: clientHeight 1600
                                        // gives swipeSize 160, and 330 px up gives step 2, so the
                                        // brightness rises by 6.
                                        int step = (int) ((downPoint.y - lastPoint.y) / (float) swipeSize);
                                        // Moving downPoint forward makes each stretch of the swipe
                                        // count only once.
                                        downPoint.x = lastPoint.x;
                                        downPoint.y = lastPoint.y;
                                        if (step != 0) {
                                            step = step * 3;
                                            if (!ViewerHelper.isBrightnessUse()) {
                                                ViewerHelper.setBrightnessUse(getContext(), true);
                                            }
                                            int value = ViewerHelper.getWindowBrightness(getContext()) + step;
                                            if (value > 100) value = 100;
                                            if (value < 0) value = 0;
                                            ViewerHelper.setBrightness(getContext(), value);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (mode == PageTurnMode.DRAG_VERT || ViewerHelper.isPageMoveScroll())
                                mode = PageTurnMode.DRAG_VERT;
                            if (mode == PageTurnMode.DRAG_VERT) {
                                float slopeX = lastPoint.x - origin.x;
                                float slopeY = lastPoint.y - origin.y;
                                boolean validSwipe = false;
                                float moved, swiped;
                                if (isVertical) {
                                    float vSlope = 999;
                                    if (slopeY != 0) vSlope = Math.abs(slopeY / slopeX);
                                    // In vertical text a drag is accepted only when it is mostly
                                    // horizontal (|dy/dx| under 0.7). In horizontal text it must
                                    // be mostly vertical (over 1.3). In both cases the slope is
                                    // measured from the gesture origin.
                                    validSwipe = vSlope < 0.7f;
                                    moved = origin.x - lastPoint.x;
                                    swiped = downPoint.x - lastPoint.x;
                                    // Right-to-left vertical text flips the drag direction so a
                                    // forward drag still advances.
                                    if (layoutMode == HyphenationMode.VERT_RTL) {
                                        moved = -moved;
                                        swiped = -swiped;
                                    }
                                } else {
                                    float hSlope = 999;
                                    if (slopeX != 0) hSlope = Math.abs(slopeY / slopeX);
                                    validSwipe = hSlope > 1.3f;
                                    moved = origin.y - lastPoint.y;
                                    swiped = downPoint.y - lastPoint.y;
                                }
                                if (validSwipe) {
                                    if (isImageMode()) {
                                        return true;
                                    }
                                    dragTracker.updateFromPoints(lastPoint, downPoint);
                                    if (getScrollSmooth()) {
                                        if (Math.abs(moved) >= 2 && Math.abs(swiped) >= 2) {
                                            // flingCount holds the finger offset in pixels within
                                            // the current row. Whole text heights become a row
                                            // count in slope, and the remainder stays for the next
                                            // move. Example: textHeight 30 and an accumulated -75
                                            // give slope 2 and leave -15.
                                            flingCount += (int) -swiped;
                                            int slope = -flingCount / (int) getTextHeight();
                                            flingCount %= (int) getTextHeight();
                                            // At the first row a non-positive offset is dropped,
                                            // so the text cannot be pulled past its start.
                                            if (getRow() + slope <= 0 && flingCount <= 0) {
                                                flingCount = 0;
                                            }
                                            // Near the start or past the last page start, the move
                                            // goes through scrollRowBy instead of changing
                                            // pageIndex directly.
                                            if (getRow() + slope <= 0 && slope < 0) {
                                                flingCount = 0;
                                                scrollRowBy(slope);
                                                if (Math.abs(slope) >= 2) {
                                                    locked = true;
                                                }
                                                downPoint.x = lastPoint.x;
                                                downPoint.y = lastPoint.y;
                                                return true;
                                            }
                                            if (getRow() + slope >= (getPageMax() - 1) * getPageLine() && slope > 0) {
                                                flingCount = 0;
                                                scrollRowBy(slope);
                                                if (Math.abs(slope) >= 2) {
                                                    locked = true;
                                                }
                                                downPoint.x = lastPoint.x;
                                                downPoint.y = lastPoint.y;
                                                return true;
                                            }
                                            // Clamp the row jump to 0..count relative to the
                                            // current row and drop the partial offset at either
                                            // end.
                                            if (getRow() + slope < 0) {
                                                slope = -getRow();
                                                flingCount = 0;
                                            } else if (getRow() + slope >= getCount()) {
                                                slope = getCount() - getRow();
                                                flingCount = 0;
                                            }
                                            pageIndex += slope;
                                            onStopRequested();
                                            // A jump of two rows or more locks the gesture, so the
                                            // rest of this touch does no further handling.
                                            if (Math.abs(slope) >= 2) {
                                                locked = true;
                                            }
                                            downPoint.x = lastPoint.x;
                                            downPoint.y = lastPoint.y;
                                            return true;
                                        }
                                    } else {
                                        flingCount = 0;
                                        // Without smooth scrolling nothing moves until the drag
                                        // passes charHeight2. After that it moves at least one row
                                        // in the drag direction.
                                        if (dragTracker.isSwipeOver(ScrollAxis.VERT, charHeight2)) {
                                            int step = (int) ((downPoint.y - lastPoint.y) / getTextHeight());
                                            if (step == 0) {
                                                if (downPoint.y - lastPoint.y < 0) {
                                                    step = -1;
                                                } else {
                                                    step = 1;
                                                }
                                            }
                                            scrollRowBy(step);
                                            locked = true;
                                            downPoint.y = lastPoint.y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    case MotionEvent.ACTION_DOWN:
                        downPoint.set(motionEvent.getX(), motionEvent.getY());
                        // origin stays fixed for the whole touch, while downPoint moves forward as
                        // movement is consumed.
                        origin.set(motionEvent.getX(), motionEvent.getY());
                        locked = false;
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        downX = -1.0f;
                        downY = -1.0f;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        float diffX = motionEvent.getX(0) - motionEvent.getX(1);
                        float diffY = motionEvent.getY(0) - motionEvent.getY(1);
                        // downX records the finger gap at the second pointer's arrival. It is the
                        // baseline for the pinch ratio.
                        downX = (float) Math.sqrt(diffX * diffX + diffY * diffY);
                        break;
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    private static class BitmapInfo {
        int index;
        int end;
        Bitmap bitmap;
    }

    public interface Marker {
    }

    public interface Callback {
        public void onSelect(String str);
        public void onCancel();
    }

    private static class TextRange {
        int start = 0;
        int end = 0;

        TextRange() {
        }

        TextRange(int s, int e) {
            start = s;
            end = e;
        }
    }

    private static class Bounds {
        float left = 0.0f;
        float top = 0.0f;
        float right = 0.0f;
        float bottom = 0.0f;
    }

}
