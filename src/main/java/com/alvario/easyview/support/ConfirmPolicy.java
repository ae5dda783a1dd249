/*
 * Confirmation policies stored as int codes 0 to 2; fromCode scans the constants and returns NONE
 * when a stored code matches none of them.
 */
package com.alvario.easyview.support;

public enum ConfirmPolicy {
    NONE(0),
    CONFIRM(1),
    NO_ASK(2);

    private int code = 0;
    ConfirmPolicy(int code) {
        this.code = code;
    }
    public static ConfirmPolicy fromCode(int code) {
        for (ConfirmPolicy e: values()) {
            if (e.code == code) {
                return e;
            }
        }
        return NONE;
    }

    public int getCode() {
        return code;
    }
}
