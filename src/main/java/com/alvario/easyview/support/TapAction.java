/*
 * Names seven reader actions a tap can trigger, each tied to a fixed integer code.
 */
package com.alvario.easyview.support;

public enum TapAction {
    
    NONE(0),
    TTS(1),
    AUTO_SCROLL(2),
    PAGE_PREV(3),
    PAGE_NEXT(4),
    FILE_PREV(5),
    FILE_NEXT(6);

    private int code = 0;

    
    TapAction(int code) {
        this.code = code;
    }

    
    public int getCode() {
        return this.code;
    }

    
    /**
     * Searches the constants in order; an unknown code, such as 7 or -1, falls back to NONE
     * instead of failing.
     */
    public static TapAction fromCode(int code) {
        TapAction[] values = values();
        for (TapAction action : values) {
            if (action.code == code) {
                return action;
            }
        }
        return NONE;
    }
}
