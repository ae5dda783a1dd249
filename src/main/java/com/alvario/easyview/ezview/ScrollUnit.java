/*
 * Scroll granularity with int codes 0 to 3; fromValue maps unknown codes to NONE, which BookView
 * uses to mean no gesture.
 */
package com.alvario.easyview.ezview;

public enum ScrollUnit {
    NONE(0), PIXEL(1), LINE(2), PAGE(3);

    private int value = 0;
    ScrollUnit(int value) {
        this.value = value;
    }
    public int getValue() { return value; }

    public static ScrollUnit fromValue(int value) {
        for (ScrollUnit e : ScrollUnit.values()) {
            if (e.value == value)
                return e;
        }
        return NONE;
    }
}
