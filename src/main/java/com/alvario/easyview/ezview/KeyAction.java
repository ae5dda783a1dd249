/*
 * Actions a key can be bound to, each stored as an int code from 0 to 13 and turned back into a
 * constant by fromCode.
 */
package com.alvario.easyview.ezview;

public enum KeyAction {
    NONE(0),		    // 액션 없음
    PAGE_PREV(1),
    PAGE_NEXT(2),
    VIEW_OPTION(3),		// 보기설정
    OPTION(4),		    // 설정
    ZOOM(5),		    // 화면맞춤
    ROTATE_LEFT(6),     // 왼쪽으로 회전
    ROTATE_RIGHT(7),    // 오른쪽으로 회전
    TTS_PLAY_PAUSE(8),  // TTS 재생/멈춤
    FILE_DELETE(9),
    APP_EXIT(10),
    FILE_PREV(11),
    FILE_NEXT(12),
    AUTO_SCROLL(13);

    private int code = 0;
    KeyAction(int code) {
        this.code = code;
    }
    /**
     * Scans values() in declaration order; a code with no match, such as 14 or -1, yields NONE.
     */
    public static KeyAction fromCode(int code) {
        for (KeyAction e: values()) {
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
