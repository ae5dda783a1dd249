/*
 * Stores the displacement and angle of a drag and judges whether the drag counts as a horizontal
 * or vertical swipe. Callers feed positions through updateMove or updateFromPoints, then query
 * isSwipe or isSwipeOver. Before any update every value is zero, so neither axis reports a swipe.
 */
package com.alvario.easyview.ezview;

import android.graphics.PointF;

import app.book.nav.FileUtils;

public class SwipeDetector {
    private float deltaX = 0f;
    private float deltaY = 0f;
    private float angle;

    // 이동 중 평가가 끝난 후, 방향별 이동판정
    public boolean isSwipe(ScrollAxis dir) {
        return isSwipeOver(dir, 0);
    }

    /**
     * A zero min picks the default distance, 150 for HORZ and 120 for VERT. Absolute values are
     * compared, so a deltaX of -200 passes HORZ when the angle is at most 15. Any other axis
     * returns false.
     */
    public boolean isSwipeOver(ScrollAxis dir, float min) {
        if (dir == ScrollAxis.HORZ) {
            // 수평축 판정
            if (angle > 15) {
                return false;
            }
            if (min == 0) {
                min = 150;
            }
            if (Math.abs(deltaX) < Math.abs(min)) {
                return false;
            } else {
                return true;
            }
        } else if (dir == ScrollAxis.VERT) {
            // 수직축 판정
            if (angle < 75) {
                return false;
            }
            if (min == 0) {
                min = 120;
            }
            if (Math.abs(deltaY) < Math.abs(min)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public void updateMove(float startX, float startY, float curX, float curY) {
        // Deltas are start minus current, so a leftward drag gives a positive deltaX.
        deltaX = startX - curX;
        deltaY = startY - curY;
        float distance = (float)Math.sqrt(deltaX  * deltaX + deltaY * deltaY);
        angle = (float)FileUtils.getAngle(curX - startX, curY - startY);
    }

    public void updateFromPoints(PointF startPt, PointF curPt) {
        if (startPt == null || curPt == null) {
            return;
        }
        updateMove(startPt.x, startPt.y, curPt.x, curPt.y);
    }
}
