/*
 * File operations COPY, MOVE and DELETE with int codes 0 to 2.
 */
package com.alvario.easyview.support;

public enum FileOperation {
    COPY(0),
    MOVE(1),
    DELETE(2);

    private int code = 0;
    FileOperation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
