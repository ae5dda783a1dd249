/*
 * Edit actions stored as int codes; fromCode returns NONE when no constant matches.
 */
package com.alvario.easyview.ezview;

public enum EditAction {
    NONE(0),			// 사용안함
    REARRANGE(1),		// 재배치
    DELETE_LINE(2),		// 줄 지움
    /**
     * ALL's code 3 is REARRANGE's 1 plus DELETE_LINE's 2.
     */
    ALL(3);		        // 1 + 2 전부

    private int code = 0;
    EditAction(int code) {
        this.code = code;
    }
    public static EditAction fromCode(int code) {
        for (EditAction e: values()) {
            if (e.code == code) {
                return e;
            }
        }
        return NONE;
    }

    public int getCode() {
        return code;
    }

    public int getValue() { return getCode(); }
}
