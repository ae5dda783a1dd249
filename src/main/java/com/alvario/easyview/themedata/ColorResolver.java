package com.alvario.easyview.themedata;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Turns a colour resource id into its ARGB value for the context's theme.
 */
public class ColorResolver {
    public static int resolveColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }
}
