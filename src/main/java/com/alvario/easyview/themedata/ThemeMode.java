/*
 * Theme choices stored as integer codes, with TIMED resolved at call time to LIGHT or DARK from
 * the device clock.
 */
package com.alvario.easyview.themedata;

import java.util.Calendar;

public enum ThemeMode {

    LIGHT(0),
    DARK(1),
    TIMED(2),
    BLACK(3),
    PINK(4),
    BROWN(5),
    BLUE(6);

    private final int code;

    ThemeMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ThemeMode fromCode(int code) {
        // Codes outside 0 to 6, such as -1 or 7, fall to LIGHT, and fromCode(getCode()) gives back
        // the same constant for every value.
        switch (code) {
            case 1: return DARK;
            case 2: return TIMED;
            case 3: return BLACK;
            case 4: return PINK;
            case 5: return BROWN;
            case 6: return BLUE;
            case 0:
            default: return LIGHT;
        }
    }

    public ThemeMode resolve() {
        // TIMED follows the time of day: light from 7:00 to 17:59, dark otherwise
        if (this == TIMED) {
            // The hour is read on each call in the default time zone, so one TIMED value gives
            // different answers across the day.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            return (hour > 6 && hour < 18) ? LIGHT : DARK;
        }
        return this;
    }
}
