/*
 * Zoom modes with int codes 0 to 8, following their declaration order.
 */
package com.alvario.easyview.ezview;

public enum ZoomMode {
    NONE(0),
    AUTO(1),
    HALF(2),
    FIT_WIDTH(3),
    FIT_HEIGHT(4),
    TWO_PAGE(5),
    AUTO_ROTATE_LEFT(6),
    AUTO_ROTATE_RIGHT(7),
    AUTO_TWO_PAGE(8);

    private int code = 0;
    ZoomMode(int code) {
        this.code = code;
    }
    /**
     * Scans the constants; an unmatched code, such as 9 or -1, yields NONE.
     */
    public static ZoomMode fromCode(int code) {
        for (ZoomMode e: values()) {
            if (e.code == code) {
                return e;
            }
        }
        return ZoomMode.NONE;
    }

    public int getCode() {
        return code;
    }
}
