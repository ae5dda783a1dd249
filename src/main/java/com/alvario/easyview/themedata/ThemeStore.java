package com.alvario.easyview.themedata;

import android.content.SharedPreferences;

public class ThemeStore {

    private final SharedPreferences prefs;
    private ThemeMode theme;

    public ThemeStore(SharedPreferences prefs) {
        this.prefs = prefs;
        try {
            String s = prefs.getString("theme", "0");
            // A null or empty stored value is read as "0", which is LIGHT. A non-numeric value
            // throws, and the catch falls back to code 0.
            int code = Integer.parseInt((s == null || s.isEmpty()) ? "0" : s);
            // TIMED is kept as is here, and getTheme resolves it on every call.
            this.theme = ThemeMode.fromCode(code);
        } catch (Exception ignored) {
            this.theme = ThemeMode.fromCode(0);
        }
    }

    public ThemeMode getTheme() {
        return theme.resolve();
    }

    public ThemeStore setTheme(ThemeMode theme) {
        this.theme = theme;
        // The code is written as a string to match the getString read in the constructor.
        prefs.edit().putString("theme", Integer.toString(theme.getCode())).apply();
        return this;
    }
}
