/*
 * Rewind setting stored as code 0 or 1; fromCode treats any other value, such as 2, as NONE.
 */
package com.alvario.easyview.support;

public enum RewindOption {
    NONE(0),
    REWIND(1);

    private int code = 0;
    RewindOption(int code) {
        this.code = code;
    }
    public static RewindOption fromCode(int code) {
        for (RewindOption e: values()) {
            if (e.code == code) {
                return e;
            }
        }
        return RewindOption.NONE;
    }

    public int getCode() {
        return code;
    }
}
