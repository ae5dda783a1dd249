/*
 * Two integer-coded choices for an item that already exists: skip it or overwrite it.
 */
package com.alvario.easyview.support;

public enum ConflictMode {
    
    SKIP(0),
    OVERWRITE(1);

    private int code = 0;

    
    ConflictMode(int code) {
        this.code = code;
    }

    
    public int getCode() {
        return this.code;
    }
}
