/*
 * Ways to fit a background image, each stored as an int code from 0 to 4.
 */
package com.alvario.easyview.ezview;

public enum BackgroundFit {
    TILE(0),		// 바둑판식 배열
    STRETCH(1),		// 화면에 맞춤
    CENTER(2),		// 가운데
    TOP(3),		    // 위쪽
    BOTTOM(4);		// 아래쪽

    private int code = 0;
    BackgroundFit(int code) {
        this.code = code;
    }
    /**
     * An unknown code, for example -1 or 7, resolves to TILE.
     */
    public static BackgroundFit fromCode(int code) {
        for (BackgroundFit e: values()) {
            if (e.code == code) {
                return e;
            }
        }
        return TILE;
    }

    public int getCode() {
        return code;
    }
}
