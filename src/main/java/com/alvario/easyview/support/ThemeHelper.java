/*
 * Applies the selected colour theme to Android views by resolving theme-specific resources by name
 * at runtime. A static theme name, set by applyTheme or setCurrentTheme and starting as "dark",
 * becomes a "theme_<name>_" prefix that getResourceId tries before the plain resource name; the
 * background, text-colour and icon helpers all look drawables up this way. applyTheme saves the
 * mode through a lazily created ThemeManager, derives the name, fills the static Colors fields and
 * the window background, and passes the name to ViewerHelper. Text on the "light", "pink" and
 * "blue_bkup" themes is switched to black or darkened, and other themes use white. Exceptions
 * inside the helpers are swallowed, so an absent view or resource just skips the change.
 */
package com.alvario.easyview.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.book.nav.FileUtils;
import com.alvario.easyview.o.R;
import com.alvario.easyview.themedata.ThemeManager;
import com.alvario.easyview.themedata.ThemeMode;
import com.alvario.easyview.themedata.ThemeStore;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class ThemeHelper {
    /**
     * Theme name read by every helper here; it picks the resource prefix and the light-text rules,
     * and stays "dark" until applyTheme or setCurrentTheme replaces it.
     */
    private static String currentTheme = "dark";
    /**
     * Created on the first getThemeStore call and reused afterwards, so it keeps the Context from
     * that first call.
     */
    private static ThemeManager themeStore;

    /**
     * Sets a theme-resolved drawable as the image of an ImageView or ImageButton, taking the
     * Context from the view itself; a name found in neither prefixed nor plain form leaves the
     * image untouched.
     */
    public static void setIconByName(View iconView, String fileName) {
        if (iconView == null) {
            return;
        }
        
        try {
            int iconResource = getResourceId(iconView.getContext(), currentTheme, "drawable", fileName, true);
            if (iconResource <= 0) {
                return;
            }
            
            if (iconView instanceof ImageView) {
                ((ImageView) iconView).setImageResource(iconResource);
            } else if (iconView instanceof ImageButton) {
                ((ImageButton) iconView).setImageResource(iconResource);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds a view in the Activity and sets its text colour from a colour resource, darkening it
     * on the light-coloured themes; a Context that is not an Activity throws on the cast and the
     * call changes nothing.
     */
    public static void setTextColorById(Context activity, int viewId, int colorDrawable) {
        if (activity == null) {
            return;
        }
        
        try {
            View targetView = ((Activity) activity).findViewById(viewId);
            if (targetView == null) {
                return;
            }
            // Zero is never a valid resource id, so no colour is applied.
            if (colorDrawable == 0) {
                return;
            }
            
            // Upper-casing lets the white check below match regardless of the letter case
            // getColorHex returns.
            String textColorStr = FileUtils.getColorHex(activity, colorDrawable).toUpperCase();
            // Example: on "pink", #FFFFFF or #FFFFFFFF becomes opaque black, while any other
            // colour is passed to FileUtils.blendColor with black and 0.5; on the other themes the
            // resource colour is used as it is.
            if (currentTheme.equalsIgnoreCase("light") || currentTheme.equalsIgnoreCase("pink") || currentTheme.equalsIgnoreCase("blue_bkup")) {
                if (textColorStr.equals("#FFFFFFFF") || textColorStr.equals("#FFFFFF")) {
                    textColorStr = "#FF000000";
                } else {
                    textColorStr = FileUtils.blendColor(textColorStr, "#FF000000", 0.5f);
                }
            }
            
            // Color.parseColor accepts #RRGGBB and #AARRGGBB; any other string throws
            // IllegalArgumentException, which the catch below absorbs.
            int parsedColor = Color.parseColor(textColorStr);
            // TabLayout is the one case that is not a TextView; it gets the colour for both its
            // unselected and selected tab text.
            if (targetView instanceof SwitchCompat) {
                ((SwitchCompat) targetView).setTextColor(parsedColor);
            } else if (targetView instanceof Button) {
                ((Button) targetView).setTextColor(parsedColor);
            } else if (targetView instanceof EditText) {
                ((EditText) targetView).setTextColor(parsedColor);
            } else if (targetView instanceof TextView) {
                ((TextView) targetView).setTextColor(parsedColor);
            } else if (targetView instanceof TabLayout) {
                ((TabLayout) targetView).setTabTextColors(parsedColor, parsedColor);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the background of a view found in the Activity with a theme-resolved drawable, then
     * resets its text colour to black or white; a non-Activity Context throws on the cast and
     * nothing changes.
     */
    public static void setBackgroundForId(Context activity, int viewId, String drawableName, boolean applyTextColor) {
        if (activity == null) {
            return;
        }
        
        try {
            View targetView = ((Activity) activity).findViewById(viewId);
            if (targetView == null) {
                return;
            }
            
            // Example: with theme "brown" and name "btn_bg", "theme_brown_btn_bg" is used if it
            // exists, otherwise "btn_bg"; if neither exists the method returns before the
            // background is touched.
            int resId = getResourceId(activity, currentTheme, "drawable", drawableName, true);
            if (resId <= 0) {
                return;
            }
            
            targetView.setBackgroundResource(resId);
            // -1 is 0xFFFFFFFF, opaque white, so the text colour is rewritten to white unless
            // black is chosen below.
            int textColor = -1;
            // Dark text is only used on light-coloured themes
            if (!currentTheme.equalsIgnoreCase("light") && !currentTheme.equalsIgnoreCase("pink") && !currentTheme.equalsIgnoreCase("blue_bkup")) {
                applyTextColor = false;
            }
            if (applyTextColor) {
                textColor = Color.BLACK;
            }
            
            if (targetView instanceof SwitchCompat) {
                ((SwitchCompat) targetView).setTextColor(textColor);
            } else if (targetView instanceof Button) {
                ((Button) targetView).setTextColor(textColor);
            } else if (targetView instanceof EditText) {
                ((EditText) targetView).setTextColor(textColor);
            } else if (targetView instanceof TextView) {
                ((TextView) targetView).setTextColor(textColor);
            } else if (targetView instanceof TabLayout) {
                ((TabLayout) targetView).setTabTextColors(textColor, textColor);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same background and text-colour rule as setBackgroundForId, applied to a view the caller
     * already holds instead of one looked up by id.
     */
    public static void setBackgroundStyle(Context context, View parentView, String drawableName, boolean applyTextColor) {
        if (context == null) {
            return;
        }
        
        if (parentView == null) {
            return;
        }
        
        try {
            int resId = getResourceId(context, currentTheme, "drawable", drawableName, true);
            if (resId <= 0) {
                return;
            }
            
            parentView.setBackgroundResource(resId);
            int textColor = -1;
            if (!currentTheme.equalsIgnoreCase("light") && !currentTheme.equalsIgnoreCase("pink") && !currentTheme.equalsIgnoreCase("blue_bkup")) {
                applyTextColor = false;
            }
            if (applyTextColor) {
                textColor = Color.BLACK;
            }
            
            if (parentView instanceof SwitchCompat) {
                ((SwitchCompat) parentView).setTextColor(textColor);
            } else if (parentView instanceof Button) {
                ((Button) parentView).setTextColor(textColor);
            } else if (parentView instanceof EditText) {
                ((EditText) parentView).setTextColor(textColor);
            } else if (parentView instanceof TextView) {
                ((TextView) parentView).setTextColor(textColor);
            } else if (parentView instanceof TabLayout) {
                ((TabLayout) parentView).setTabTextColors(textColor, textColor);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds the view inside parentView rather than in an Activity, then delegates to
     * applyBackground; a null parentView throws here, is caught, and nothing changes.
     */
    public static void setBackgroundStyleById(View parentView, int viewId, String drawableName, boolean applyTextColor) {
        try {
            View targetView = parentView.findViewById(viewId);
            applyBackground(parentView, targetView, drawableName, applyTextColor);
        } catch (Exception e) {
        }
    }

    /**
     * Core of the view-based background helpers: resolves the drawable with parentView's Context,
     * sets it on targetView and applies the white-or-black text rule of setBackgroundForId.
     * parentView only supplies the Context, so it can be the target itself.
     */
    public static void applyBackground(View parentView, View targetView, String drawableName, boolean applyTextColor) {
        if (parentView == null) {
            return;
        }
        
        if (targetView == null) {
            return;
        }
        
        try {
            Context context = parentView.getContext();
            int backgroundResource = getResourceId(context, currentTheme, "drawable", drawableName, true);
            if (backgroundResource <= 0) {
                return;
            }
            
            targetView.setBackgroundResource(backgroundResource);
            int textColor = -1;
            if (!currentTheme.equalsIgnoreCase("light") && !currentTheme.equalsIgnoreCase("pink") && !currentTheme.equalsIgnoreCase("blue_bkup")) {
                applyTextColor = false;
            }
            if (applyTextColor) {
                textColor = Color.BLACK;
            }
            
            if (targetView instanceof SwitchCompat) {
                ((SwitchCompat) targetView).setTextColor(textColor);
            } else if (targetView instanceof Button) {
                ((Button) targetView).setTextColor(textColor);
            } else if (targetView instanceof EditText) {
                ((EditText) targetView).setTextColor(textColor);
            } else if (targetView instanceof TextView) {
                ((TextView) targetView).setTextColor(textColor);
            } else if (targetView instanceof TabLayout) {
                ((TabLayout) targetView).setTabTextColors(textColor, textColor);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps ViewerHelper's option-button transparency level to view alpha: 1 gives 0.8, 2 gives
     * 0.6, 3 gives 0.35, 4 gives 0.15 and 5 gives 0.0. Any other level, including 0, gets 0.6 like
     * level 2.
     */
    public static void applyAlphaForLevel(View targetView) {
        if (targetView == null) {
            return;
        }
        try {
            int level = ViewerHelper.getOptionButtonTransparency();
            switch (level) {
                case 1:
                    targetView.setAlpha(0.8f);
                    break;
                case 2:
                    targetView.setAlpha(0.6f);
                    break;
                case 3:
                    targetView.setAlpha(0.35f);
                    break;
                case 4:
                    targetView.setAlpha(0.15f);
                    break;
                case 5:
                    // Alpha 0 hides the view visually, but it stays laid out and still receives
                    // touches.
                    targetView.setAlpha(0.0f);
                    break;
                default:
                    targetView.setAlpha(0.6f);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Delegates dialog styling to FileUtils.applyDialogStyle with the popup background colour
     * resource; the current theme name plays no part here.
     */
    public static void applyDialogBackground(AlertDialog.Builder alertDialog) {
        FileUtils.applyDialogStyle(alertDialog, 0, 0, R.color.popup_background);
    }

    /**
     * Reads the stored mode from the shared ThemeManager, creating it with this Context if none
     * exists yet.
     */
    public static ThemeMode getThemeType(Context context) {
        return getThemeStore(context).getTheme();
    }

    /**
     * Unlike the drawable helpers, the prefix comes from the caller rather than the current theme,
     * which lets applyTheme resolve colours for the name it has just chosen.
     */
    public static int getColorResId(Context context, String colorName, String baseTheme) {
        return getResourceId(context, baseTheme, "color", colorName, true);
    }

    /**
     * Drawable id for the current theme, falling back to the unprefixed name.
     */
    public static int getDrawableResId(Context context, String drawableName) {
        return getResourceId(context, currentTheme, "drawable", drawableName, true);
    }

    /**
     * Resolves a drawable for any theme name without changing the current one.
     */
    public static int getDrawableResIdInTheme(Context context, String drawableName, String theme) {
        return getResourceId(context, theme, "drawable", drawableName, true);
    }

    
    /**
     * Looks a resource up by name: first "theme_<theme>_<name>", then the plain name if that gives
     * 0. usePrefix false or an empty theme goes straight to the plain name. Returns 0 when neither
     * exists or the lookup throws, for example with a null theme while usePrefix is true; callers
     * treat any value not above 0 as absent.
     */
    public static int getResourceId(Context context, String theme, String type, String resourceName, boolean usePrefix) {
        try {
            String prefix = "theme_" + theme + "_";
            if (!usePrefix || theme.isEmpty()) {
                prefix = "";
            }
            
            String fullName = prefix + resourceName;
            // getIdentifier returns 0 rather than throwing when no resource of that name and type
            // exists in the package.
            int resId = context.getResources().getIdentifier(fullName, type, context.getPackageName());
            
            if (resId == 0) {
                resId = context.getResources().getIdentifier(resourceName, type, context.getPackageName());
            }
            
            return resId;
        } catch (Exception e) {
            return 0;
        }
    }

    
    /**
     * Same lookup with the current theme, but the caller can turn the theme prefix off to fetch
     * the plain resource directly.
     */
    public static int getDrawableResIdWithFlag(Context context, String drawableName, boolean usePrefix) {
        return getResourceId(context, currentTheme, "drawable", drawableName, usePrefix);
    }

    
    /**
     * Converts a theme name, ignoring case, to the index used by applyThemeFromSettings: dark 1,
     * light 2, pink 3, brown 4, blue 5. Empty and unknown names, "black" included, give 0; a null
     * name throws NullPointerException, since nothing here catches it.
     */
    public static int getThemeIndex(String theme) {
        if (theme.isEmpty()) {
            return 0;
        }
        if (theme.equalsIgnoreCase("dark")) {
            return 1;
        } else if (theme.equalsIgnoreCase("light")) {
            return 2;
        } else if (theme.equalsIgnoreCase("pink")) {
            return 3;
        } else if (theme.equalsIgnoreCase("brown")) {
            return 4;
        } else if (theme.equalsIgnoreCase("blue")) {
            return 5;
        }
        return 0;
    }

    
    /**
     * Returns the ThemeStore held by the shared ThemeManager; applyTheme writes the chosen mode
     * through it.
     */
    public static ThemeStore getThemeSettings(Context context) {
        return getThemeStore(context).getStore();
    }

    
    public static String getCurrentTheme() {
        return currentTheme;
    }

    
    /**
     * Creates one shared ThemeManager on first use and returns it on every later call; Contexts
     * passed after the first call are not used.
     */
    public static ThemeManager getThemeStore(Context context) {
        if (themeStore == null) {
            themeStore = new ThemeManager(context);
        }
        return themeStore;
    }

    /**
     * 현재 테마가 라이트 계열(라이트/핑크)인지 확인합니다.
     */
    public static boolean isLightTheme() {
        // Unlike the text-colour rules in this class, "blue_bkup" is not counted as light here.
        return getCurrentTheme().equalsIgnoreCase("light") || getCurrentTheme().equalsIgnoreCase("pink");
    }

    

    /**
     * Switches the shared theme state to a colour mode: saves it, maps the stored mode to a theme
     * name, reloads the Colors fields from that theme's colour resources, sets the window
     * background and passes the name to ViewerHelper. View helpers called before this still use
     * the previous name.
     */
    public static void applyTheme(Activity context, ThemeMode colorMode) {
        if (context == null) {
            return;
        }
        // An exception at any step skips the rest, so fields assigned before it keep their new
        // values.
        try {
            // The mode is written first and then read back through getThemeType, so the name
            // follows what the store reports rather than the argument directly.
            getThemeSettings(context).setTheme(colorMode);
            // This local shadows the static field, which is why the static is written as
            // ThemeHelper.currentTheme below.
            ThemeMode currentTheme = getThemeType(context);
            // Every branch below overwrites this value; a mode that matches none of the listed
            // ones ends up as "dark".
            ThemeHelper.currentTheme = "black";

            if (currentTheme.equals(ThemeMode.LIGHT)) {
                ThemeHelper.currentTheme = "light";
            } else if (currentTheme.equals(ThemeMode.PINK)) {
                ThemeHelper.currentTheme = "pink";
            } else if (currentTheme.equals(ThemeMode.BROWN)) {
                ThemeHelper.currentTheme = "brown";
            } else if (currentTheme.equals(ThemeMode.BLUE)) {
                ThemeHelper.currentTheme = "blue";
            } else if (currentTheme.equals(ThemeMode.BLACK)) {
                ThemeHelper.currentTheme = "black";
            } else {
                ThemeHelper.currentTheme = "dark";
            }
            // Colour ids resolve with the new name as prefix, for example
            // "theme_light_color_back", falling back to the unprefixed colour.
            Colors.backgroundResId = getColorResId(context, "color_pass_back", ThemeHelper.currentTheme);
            Colors.valueB = Colors.dialogMainColor = getColorResId(context, "dialog_background", ThemeHelper.currentTheme);
            Colors.valueC = Colors.dialogAppNameColor = getColorResId(context, "dialog_title", ThemeHelper.currentTheme);
            Colors.background = getColorResId(context, "color_back", ThemeHelper.currentTheme);
            // The text colour goes to both colorText and colorWhite, and the next line puts the
            // theme's back colour into colorBlack, all as hex strings from FileUtils.getColorHex;
            // valueB and valueC above mirror the dialog ids.
            Colors.colorText = Colors.colorWhite = FileUtils.getColorHex(context, getColorResId(context, "color_text", ThemeHelper.currentTheme));
            Colors.colorBlack = FileUtils.getColorHex(context, getColorResId(context, "color_back", ThemeHelper.currentTheme));
            Colors.colorCyan = FileUtils.getColorHex(context, getColorResId(context, "color_read", ThemeHelper.currentTheme));
            Colors.colorGreen = FileUtils.getColorHex(context, getColorResId(context, "color_read_old", ThemeHelper.currentTheme));
            Colors.colorYellow = FileUtils.getColorHex(context, getColorResId(context, "color_read_done", ThemeHelper.currentTheme));
            Colors.colorMagenta = FileUtils.getColorHex(context, getColorResId(context, "color_read_last", ThemeHelper.currentTheme));
            Colors.colorCyan2 = FileUtils.getColorHex(context, getColorResId(context, "color_read_path", ThemeHelper.currentTheme));
            Colors.colorMagenta2 = FileUtils.getColorHex(context, getColorResId(context, "color_read_path_last", ThemeHelper.currentTheme));
            Colors.colorCyan3 = FileUtils.getColorHex(context, getColorResId(context, "color_read_path_prev", ThemeHelper.currentTheme));
            
            // Sets the window background from the theme's back colour; it can be replaced just
            // below.
            if (context.getWindow() != null) {
                context.getWindow().setBackgroundDrawableResource(Colors.background);
            }
            
            ViewerHelper.setTheme(ThemeHelper.currentTheme);
            
            // A plain "background_<name>" colour, if the package defines one, takes precedence
            // over the prefixed back colour, replacing both the window background and colorBlack.
            // It is looked up directly, with no prefix or fallback.
            String bgColorName = "background_" + ThemeHelper.currentTheme;
            int bgColor = context.getResources().getIdentifier(bgColorName, "color", context.getPackageName());
            
            if (bgColor > 0) {
                if (context.getWindow() != null) {
                    context.getWindow().setBackgroundDrawableResource(bgColor);
                }
                Colors.colorBlack = FileUtils.getColorHex(context, bgColor);
            }
        } catch (Exception exception) {
        }
    }

    
    /**
     * Short forms that delegate to applyThemeFromSettings, applyTheme and getDrawableResIdInTheme
     * with no further logic.
     */
    public static void applyTheme(Activity context, boolean forceApply) { applyThemeFromSettings(context, forceApply); }
    public static void setTheme(Activity context, ThemeMode colorMode) { applyTheme(context, colorMode); }
    public static void applyThemeMode(Activity context, ThemeMode colorMode) { applyTheme(context, colorMode); }
    public static int getDrawableId(Context context, String drawableName, String theme) { return getDrawableResIdInTheme(context, drawableName, theme); }

    /**
     * Applies the theme saved under ViewerHelper's theme name. Index 0 (empty, unknown or "black")
     * returns with no change unless forceApply is set, in which case BLACK is applied. Example:
     * "Pink" gives 3 and PINK; "black" without forceApply does nothing, because getThemeIndex has
     * no entry for it.
     */
    public static void applyThemeFromSettings(Activity context, boolean forceApply) {
        // This int local shadows the static theme name only inside this method.
        int currentTheme = getThemeIndex(ViewerHelper.getThemeName());
        if (currentTheme == 0 && !forceApply) {
            return;
        }
        switch (currentTheme) {
            case 0:
                applyTheme(context, ThemeMode.BLACK);
                return;
            case 1:
                applyTheme(context, ThemeMode.DARK);
                return;
            case 2:
                applyTheme(context, ThemeMode.LIGHT);
                return;
            case 3:
                applyTheme(context, ThemeMode.PINK);
                return;
            case 4:
                applyTheme(context, ThemeMode.BROWN);
                return;
            case 5:
                applyTheme(context, ThemeMode.BLUE);
                return;
            default:
                applyTheme(context, ThemeMode.BLACK);
                return;
        }
    }

    
    /**
     * Applies the same themed icon to each given view in order; null views are skipped inside
     * setIconInView.
     */
    public static void setIconsInViews(Context context, String drawableName, View... views) {
        if (context == null) {
            return;
        }
        ArrayList<View> arrayList = new ArrayList<>(Arrays.asList(views));
        for (View view : arrayList) {
            setIconInView(context, view, drawableName);
        }
    }

    
    /**
     * Applies one colour resource to each id in the Activity; a zero colour returns before any
     * view is touched, and each id is handled in its own call, so an absent view only skips that
     * id.
     */
    public static void setTextColorsByIds(Context context, int colorDrawable, Integer... viewIds) {
        if (context == null) {
            return;
        }
        if (colorDrawable == 0) {
            return;
        }
        ArrayList arrayList = new ArrayList<>(Arrays.asList(viewIds));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            int id = ((Integer) it.next()).intValue();
            setTextColorById(context, id, colorDrawable);
        }
    }

    
    /**
     * Calls setBackgroundStyle for each view with the same drawable and text flag; each call
     * catches its own exceptions, so one failure does not stop the others.
     */
    public static void setBackgroundStyles(Context context, String drawableName, boolean applyTextColor, View... views) {
        if (context == null) {
            return;
        }
        ArrayList<View> arrayList = new ArrayList<>(Arrays.asList(views));
        for (View view : arrayList) {
            setBackgroundStyle(context, view, drawableName, applyTextColor);
        }
    }

    
    /**
     * Id-based counterpart that resolves each id in the Activity through setBackgroundForId.
     */
    public static void setBackgroundStyleByIds(Context context, String drawableName, boolean applyTextColor, Integer... viewIds) {
        if (context == null) {
            return;
        }
        ArrayList arrayList = new ArrayList<>(Arrays.asList(viewIds));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            int id = ((Integer) it.next()).intValue();
            setBackgroundForId(context, id, drawableName, applyTextColor);
        }
    }

    
    /**
     * View-based counterpart that styles each target through applyBackground with parentView's
     * Context.
     */
    public static void applyBackgrounds(View parentView, String drawableName, boolean applyTextColor, View... views) {
        if (parentView == null) {
            return;
        }
        ArrayList<View> arrayList = new ArrayList<>(Arrays.asList(views));
        for (View view : arrayList) {
            applyBackground(parentView, view, drawableName, applyTextColor);
        }
    }

    
    /**
     * Resolves each id under parentView and styles it through setBackgroundStyleById.
     */
    public static void applyBackgroundsByIds(View parentView, String drawableName, boolean applyTextColor, Integer... viewIds) {
        if (parentView == null) {
            return;
        }
        ArrayList arrayList = new ArrayList<>(Arrays.asList(viewIds));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            int id = ((Integer) it.next()).intValue();
            setBackgroundStyleById(parentView, id, drawableName, applyTextColor);
        }
    }

    
    /**
     * Sets a colour int, not a resource id, as the background of each non-null view and resets
     * text colours: black only when isDarkTheme is true and the current theme is light, pink or
     * blue_bkup, otherwise white (-1). One exception here stops the remaining views.
     */
    public static void setBackgroundColors(Context context, boolean isDarkTheme, int color, View... views) {
        if (context == null) {
            return;
        }
        try {
            int textColor = -1;
            // Example: isDarkTheme true on "light" gives black text, while the same flag on "dark"
            // still gives white.
            if (isDarkTheme && (currentTheme.equalsIgnoreCase("light") || currentTheme.equalsIgnoreCase("pink") || currentTheme.equalsIgnoreCase("blue_bkup"))) {
                textColor = Color.BLACK;
            }
            
            ArrayList<View> arrayList = new ArrayList<>(Arrays.asList(views));
            for (View view : arrayList) {
                if (view == null) continue;
                
                view.setBackgroundColor(color);
                if (view instanceof SwitchCompat) {
                    ((SwitchCompat) view).setTextColor(textColor);
                } else if (view instanceof Button) {
                    ((Button) view).setTextColor(textColor);
                } else if (view instanceof EditText) {
                    ((EditText) view).setTextColor(textColor);
                } else if (view instanceof TextView) {
                    ((TextView) view).setTextColor(textColor);
                } else if (view instanceof TabLayout) {
                    ((TabLayout) view).setTabTextColors(textColor, textColor);
                }
            }
        } catch (Exception e) {
        }
    }

    
    /**
     * Id-based form of setBackgroundColors; a Context that is not an Activity throws on the cast
     * and no view changes, and ids with no view are skipped.
     */
    public static void setBackgroundColorsByIds(Context context, boolean isDarkTheme, int color, Integer... viewIds) {
        if (context == null) {
            return;
        }
        try {
            int textColor = -1;
            if (isDarkTheme && (currentTheme.equalsIgnoreCase("light") || currentTheme.equalsIgnoreCase("pink") || currentTheme.equalsIgnoreCase("blue_bkup"))) {
                textColor = Color.BLACK;
            }
            
            ArrayList arrayList = new ArrayList<>(Arrays.asList(viewIds));
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                int id = ((Integer) it.next()).intValue();
                View targetView = ((Activity) context).findViewById(id);
                if (targetView == null) continue;
                
                targetView.setBackgroundColor(color);
                if (targetView instanceof SwitchCompat) {
                    ((SwitchCompat) targetView).setTextColor(textColor);
                } else if (targetView instanceof Button) {
                    ((Button) targetView).setTextColor(textColor);
                } else if (targetView instanceof EditText) {
                    ((EditText) targetView).setTextColor(textColor);
                } else if (targetView instanceof TextView) {
                    ((TextView) targetView).setTextColor(textColor);
                } else if (targetView instanceof TabLayout) {
                    ((TabLayout) targetView).setTabTextColors(textColor, textColor);
                }
            }
        } catch (Exception e) {
        }
    }

    
    /**
     * Same colouring rule as setBackgroundColors, applied to views the caller already holds.
     */
    public static void setBackgroundColorsInView(View parentView, boolean isDarkTheme, int color, View... views) {
        if (parentView == null) {
            return;
        }
        try {
            int textColor = -1;
            if (isDarkTheme && (currentTheme.equalsIgnoreCase("light") || currentTheme.equalsIgnoreCase("pink") || currentTheme.equalsIgnoreCase("blue_bkup"))) {
                textColor = Color.BLACK;
            }
            
            ArrayList<View> arrayList = new ArrayList<>(Arrays.asList(views));
            for (View view : arrayList) {
                if (view == null) continue;
                
                view.setBackgroundColor(color);
                if (view instanceof SwitchCompat) {
                    ((SwitchCompat) view).setTextColor(textColor);
                } else if (view instanceof Button) {
                    ((Button) view).setTextColor(textColor);
                } else if (view instanceof EditText) {
                    ((EditText) view).setTextColor(textColor);
                } else if (view instanceof TextView) {
                    ((TextView) view).setTextColor(textColor);
                } else if (view instanceof TabLayout) {
                    ((TabLayout) view).setTabTextColors(textColor, textColor);
                }
            }
        } catch (Exception e) {
        }
    }

    
    /**
     * Looks each id up under parentView instead of an Activity, so only views in that subtree are
     * found, then applies the setBackgroundColors rule.
     */
    public static void setBackgroundColorsInViewByIds(View parentView, boolean isDarkTheme, int color, Integer... viewIds) {
        if (parentView == null) {
            return;
        }
        try {
            int textColor = -1;
            if (isDarkTheme && (currentTheme.equalsIgnoreCase("light") || currentTheme.equalsIgnoreCase("pink") || currentTheme.equalsIgnoreCase("blue_bkup"))) {
                textColor = Color.BLACK;
            }
            
            ArrayList arrayList = new ArrayList<>(Arrays.asList(viewIds));
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                int id = ((Integer) it.next()).intValue();
                View targetView = parentView.findViewById(id);
                if (targetView == null) continue;
                
                targetView.setBackgroundColor(color);
                if (targetView instanceof SwitchCompat) {
                    ((SwitchCompat) targetView).setTextColor(textColor);
                } else if (targetView instanceof Button) {
                    ((Button) targetView).setTextColor(textColor);
                } else if (targetView instanceof EditText) {
                    ((EditText) targetView).setTextColor(textColor);
                } else if (targetView instanceof TextView) {
                    ((TextView) targetView).setTextColor(textColor);
                } else if (targetView instanceof TabLayout) {
                    ((TabLayout) targetView).setTabTextColors(textColor, textColor);
                }
            }
        } catch (Exception e) {
        }
    }

    
    /**
     * Changes only the name used by later lookups and text rules; unlike applyTheme it does not
     * reload Colors, the window background or the stored mode.
     */
    public static void setCurrentTheme(String theme) {
        currentTheme = theme;
    }

    
    /**
     * Finds the view in the Activity and sets its themed icon; a non-Activity Context throws on
     * the cast and nothing changes.
     */
    public static void setIconById(Context context, int viewId, String iconName) {
        if (context == null) {
            return;
        }
        try {
            View targetView = ((Activity) context).findViewById(viewId);
            setIconInView(context, targetView, iconName);
        } catch (Exception e) {
        }
    }

    
    /**
     * Like setIconByName, but resolves the drawable with the given Context rather than the view's;
     * views that are neither ImageView nor ImageButton are left as they are.
     */
    public static void setIconInView(Context context, View iconView, String fileName) {
        if (context == null) {
            return;
        }
        if (iconView == null) {
            return;
        }
        
        try {
            int iconResource = getResourceId(context, currentTheme, "drawable", fileName, true);
            if (iconResource <= 0) {
                return;
            }
            
            if (iconView instanceof ImageView) {
                ((ImageView) iconView).setImageResource(iconResource);
            } else if (iconView instanceof ImageButton) {
                ((ImageButton) iconView).setImageResource(iconResource);
            }
        } catch (Exception e) {
        }
    }
}
