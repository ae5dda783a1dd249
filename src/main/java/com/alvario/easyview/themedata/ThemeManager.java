/*
 * Builds theme state from the default shared preferences: loads theme colors, then wraps the same
 * preferences in a ThemeStore. getTheme returns the store's resolved mode, so TIMED comes back as
 * LIGHT or DARK.
 */
package com.alvario.easyview.themedata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alvario.easyview.theme.colors.ThemeColorLoader;

public class ThemeManager {

    private final ThemeStore store;
    private final ThemeColorLoader colors;

    public ThemeManager(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        colors = new ThemeColorLoader();
        colors.getColors(context, prefs);

        store = new ThemeStore(prefs);
    }

    public ThemeMode getTheme() {
        return store.getTheme();
    }

    public ThemeStore getStore() {
        return store;
    }
}
