/*
 * Page turn modes with int codes from -1 to 10; the enum offers fromCode but no getter for the
 * code.
 */
package com.alvario.easyview.ezview;

public enum PageTurnMode {
    NONE(-1),
    TOP_BOTTOM(0),
    TOP_BOTTOM_REVERSE(1),
    LEFT_RIGHT(2),
    LEFT_RIGHT_REVERSE(3),
    NEXT_PAGE(4),
    DRAG_VERT(5),
    DRAG_HORZ(6),
    USER_TOUCH(7),
    PAGE_MOVE(8),
    SCROLL(9),
    FLING(10);

    private int code = 0;
    PageTurnMode(int code) {
        this.code = code;
    }
    /**
     * fromCode(-1) returns NONE, but any code with no match falls back to TOP_BOTTOM instead.
     */
    public static PageTurnMode fromCode(int code) {
        for (PageTurnMode e: values()) {
            if (e.code == code) {
                return e;
            }
        }
        return PageTurnMode.TOP_BOTTOM;
    }
}
