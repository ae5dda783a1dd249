/*
 * Special character modes stored as int codes 0 to 3; fromCode maps an unknown code to NONE.
 */
package com.alvario.easyview.ezview;

public enum SpecialCharMode {
    NONE(0),		// 특수문자 없음
    SPEC(1),		// 특수문자
    HANJA(2),		// 한자
    /**
     * SPEC_HANJA's code 3 is SPEC's 1 plus HANJA's 2.
     */
    SPEC_HANJA(3);	// 특수문자(1)+한자

    private int code = 0;
    SpecialCharMode(int code) {
        this.code = code;
    }
    public static SpecialCharMode fromCode(int code) {
        for (SpecialCharMode e: values()) {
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
