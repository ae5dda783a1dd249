/*
 * Color theme with int codes 0 to 3; fromValue maps unknown codes to AUTO.
 */
package com.alvario.easyview.ezview;

public enum ThemeColor {
    AUTO(0), AUTO_2(1), BLACK(2), WHITE(3);

    private int value = 0;
    ThemeColor(int value) {
        this.value = value;
    }

    public static ThemeColor fromValue(int value) {
        for (ThemeColor e : ThemeColor.values()) {
            if (e.value == value)
                return e;
        }
        return AUTO;
    }
}
