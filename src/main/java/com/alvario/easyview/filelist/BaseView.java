package com.alvario.easyview.filelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A zoomable image view: the drawable is fitted into the view by the chosen scale type, then
 * scaled by the current zoom (kept between the min and max zoom) around a focus point given as a
 * fraction 0..1 of the drawable's width and height.
 */
public class BaseView extends AppCompatImageView {

    public boolean fitRequested = false;

    private final Matrix zoomMatrix = new Matrix();
    private final GestureDetector tapDetector;
    private ScaleType fitType = ScaleType.FIT_CENTER;
    private float minZoom = 1.0f;
    private float maxZoom = 3.0f;
    private float currentZoom = 1.0f;
    private float focusX = 0.5f;
    private float focusY = 0.5f;
    private boolean zoomEnabled = true;

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
        super.setScaleType(ScaleType.MATRIX);
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        tapDetector.setOnDoubleTapListener(listener);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = tapDetector.onTouchEvent(event);
        return super.onTouchEvent(event) || handled;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType == null || scaleType == ScaleType.MATRIX) return;
        fitType = scaleType;
        applyZoom();
    }

    @Override
    public ScaleType getScaleType() {
        return fitType;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setMinZoom(float zoom) {
        minZoom = zoom;
        if (maxZoom < minZoom) maxZoom = minZoom;
    }

    public void setMaxZoom(float zoom) {
        maxZoom = zoom;
        if (minZoom > maxZoom) minZoom = maxZoom;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    public void setZoom(float zoom) {
        zoomTo(zoom, focusX, focusY);
    }

    public void setScale(float zoom, float fx, float fy) {
        zoomTo(zoom, fx, fy);
    }

    /** Zooms to the given scale (clamped to min..max) with the drawable point (fx, fy) centred. */
    public void zoomTo(float zoom, float fx, float fy) {
        currentZoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        focusX = fx;
        focusY = fy;
        applyZoom();
    }

    /** The drawable point now at the view's centre, as fractions of the drawable's size. */
    public PointF getScrollPosition() {
        return new PointF(focusX, focusY);
    }

    public void scrollTo(float fx, float fy) {
        zoomTo(currentZoom, fx, fy);
    }

    public int getRootWidth() {
        View root = getRootView();
        return root != null ? root.getWidth() : getWidth();
    }

    public int getRootHeight() {
        View root = getRootView();
        return root != null ? root.getHeight() : getHeight();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyZoom();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = drawnRect();
        if (r == null) return false;
        return direction < 0 ? r.left < -0.5f : r.right > getWidth() + 0.5f;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        RectF r = drawnRect();
        if (r == null) return false;
        return direction < 0 ? r.top < -0.5f : r.bottom > getHeight() + 0.5f;
    }

    private RectF drawnRect() {
        Drawable d = getDrawable();
        if (d == null) return null;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        zoomMatrix.mapRect(r);
        return r;
    }

    private void applyZoom() {
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        if (d == null || vw <= 0 || vh <= 0 || zoomMatrix == null) return;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) return;
        float base;
        switch (fitType) {
            case CENTER: base = 1.0f; break;
            // FIT_START fills the view across the side the page overflows: a tall page gets the
            // view's width, and scrolls from its top.
            case CENTER_CROP: case FIT_START: base = Math.max(vw / dw, vh / dh); break;
            case FIT_XY: case FIT_END: case FIT_CENTER: case CENTER_INSIDE:
            default:
                base = Math.min(vw / dw, vh / dh);
                if (fitType == ScaleType.CENTER_INSIDE) base = Math.min(base, 1.0f);
        }
        float scale = base * currentZoom;
        float sw = dw * scale, sh = dh * scale;
        float tx = clampOffset(vw / 2f - focusX * sw, vw, sw, fitType == ScaleType.FIT_START, fitType == ScaleType.FIT_END);
        float ty = clampOffset(vh / 2f - focusY * sh, vh, sh, fitType == ScaleType.FIT_START, fitType == ScaleType.FIT_END);
        zoomMatrix.setScale(scale, scale);
        zoomMatrix.postTranslate(tx, ty);
        // The focus is what stands at the view centre after clamping.
        focusX = (vw / 2f - tx) / sw;
        focusY = (vh / 2f - ty) / sh;
        setImageMatrix(zoomMatrix);
    }

    // An image smaller than the view is placed at its start, end or centre; a larger one may not
    // leave a gap at either edge.
    private static float clampOffset(float offset, float viewSize, float imageSize, boolean atStart, boolean atEnd) {
        if (imageSize <= viewSize) {
            if (atStart) return 0;
            if (atEnd) return viewSize - imageSize;
            return (viewSize - imageSize) / 2f;
        }
        return Math.max(viewSize - imageSize, Math.min(0, offset));
    }
}
