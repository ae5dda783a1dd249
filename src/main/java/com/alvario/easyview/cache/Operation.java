/*
 * Lists the operations and connection states a browser reports, each with a fixed integer code;
 * fromCode maps a code back to its constant.
 */
package com.alvario.easyview.cache;

public enum Operation {
    NONE(-1), CONNECT(0), CONNECT_OK(1), CONNECT_ERROR(2), CONNECT_NEXT(3),
    LIST(4), OPEN(5), OPEN_TWOPAGE(11), COPY(6), MOVE(7), DELETE(8), RENAME(9), PREV_NEXT(10);

    private int code = -1;

    Operation(int code) {
        this.code = code;
    }

    /**
     * Scans values() in order; a code no constant carries, such as 12, yields NONE.
     */
    public static Operation fromCode(int code) {
        Operation[] values = Operation.values();
        for (Operation value : values) {
            if (value.code == code) {
                return value;
            }
        }
        return NONE;
    }

    public int getCode() {
        return code;
    }
}
