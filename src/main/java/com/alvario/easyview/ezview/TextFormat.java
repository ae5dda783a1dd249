/*
 * Text formats stored as int codes 0 to 4; fromCode returns AUTO for any code it does not know.
 */
package com.alvario.easyview.ezview;

public enum TextFormat {
    AUTO(0),
    DEFAULT(1),
    HTML_TAG(2),    // HTML 태그 문서
    HWP(3),         // 한글(.hwp)
    USER(4);        // 사용자 정의

    private int code = 0;
    TextFormat(int code) {
        this.code = code;
    }
    public static TextFormat fromCode(int code) {
        for (TextFormat e: values()) {
            if (e.code == code) {
                return e;
            }
        }
        return TextFormat.AUTO;
    }

    public int getCode() {
        return code;
    }

    /**
     * getValue returns the same code as getCode.
     */
    public int getValue() { return getCode(); }
}
