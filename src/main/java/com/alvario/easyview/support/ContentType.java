/*
 * Content types with int codes 0 to 2, read back through getCode.
 */
package com.alvario.easyview.support;

public enum ContentType {
    AUTO(0),
    TEXT(1),
    IMAGE(2);

    private int code = 0;
    ContentType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
