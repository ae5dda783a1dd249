/*
 * Auto-off timer choices with int codes 0 to 4; fromCode scans them and returns NONE for an
 * unknown code.
 */
package com.alvario.easyview.ezview;

public enum AutoOffTimer {
    NONE(0),		// 사용안함
    MIN_30(1),
    MIN_60(2),
    MIN_90(3),
    HOUR_2(4);

    private int code = 0;
    AutoOffTimer(int code) {
        this.code = code;
    }
    public static AutoOffTimer fromCode(int code) {
        for (AutoOffTimer e: values()) {
            if (e.code == code) {
                return e;
            }
        }
        return NONE;
    }

    public int getCode() {
        return code;
    }

    /**
     * Both getters below return the same code as getCode.
     */
    public int getValue() { return getCode(); }

    public int getIndex() { return getCode(); }
}
