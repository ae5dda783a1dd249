/*
 * File scope choices with int codes 0 to 2; fromCode returns NONE for any other code, for example
 * 3.
 */
package com.alvario.easyview.support;

public enum FileScope {
    NONE(0),
    FILE(1),
    ALL(2);

    private int code = 0;
    FileScope(int code) {
        this.code = code;
    }
    public static FileScope fromCode(int code) {
        for (FileScope e: values()) {
            if (e.code == code) {
                return e;
            }
        }
        return FileScope.NONE;
    }

    public int getCode() {
        return code;
    }
}
