/*
 * Loads the user's four theme colors from SharedPreferences, converting stored palette indexes
 * into resolved color values once and caching the result per loader instance. getColors calls
 * loadColors. loadColors runs migrateSkins only when needsMigration finds all four values inside
 * the index range, then reads the keys with indigo and pink defaults.
 */
package com.alvario.easyview.theme.colors;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvario.easyview.themedata.ColorResolver;
import com.alvario.easyview.res.R;

import java.util.Arrays;
import java.util.List;

public class ThemeColorLoader {
	/**
	 * Palette of 22 entries; stored indexes 0 to 21 refer to these positions.
	 */
	private final static List<Integer> colorResIds = Arrays.asList(
			R.color.primary_red,
			R.color.primary_pink,
			R.color.primary_purple,
			R.color.primary_deep_purple,
			R.color.primary_indigo,
			R.color.primary_blue,
			R.color.primary_light_blue,
			R.color.primary_cyan,
			R.color.primary_teal,
			R.color.primary_green,
			R.color.primary_light_green,
			R.color.primary_amber,
			R.color.primary_orange,
			R.color.primary_deep_orange,
			R.color.primary_brown,
			R.color.primary_grey_900,
			R.color.primary_blue_grey,
			R.color.primary_teal_900,
			R.color.accent_pink,
			R.color.accent_amber,
			R.color.accent_light_blue,
			R.color.accent_light_green
	);
	private UserColorPreferences userColors;

	/**
	 * Index -1 maps to indigo; any other index must lie in 0 to 21. For example, 4 gives
	 * primary_indigo and 18 gives accent_pink.
	 */
	private int resolveColor(Context context, int index) {
		return index != -1
				? ColorResolver.resolveColor(context, colorResIds.get(index))
				: ColorResolver.resolveColor(context, R.color.primary_indigo);  // Default color if index is -1
	}

	/**
	 * Overwrites each key with the color its index selects, under the same key name.
	 */
	private void migrateSkins(Context context, SharedPreferences pref) {
		int skin = pref.getInt("skin", -1);
		int skinTwo = pref.getInt("skin_two", -1);
		int accentSkin = pref.getInt("accent_skin", -1);
		int iconSkin = pref.getInt("icon_skin", -1);

		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("skin", resolveColor(context, skin));
		editor.putInt("skin_two", resolveColor(context, skinTwo));
		editor.putInt("accent_skin", resolveColor(context, accentSkin));
		editor.putInt("icon_skin", resolveColor(context, iconSkin));
		// apply updates the in-memory preferences at once, so loadColors reads the migrated values
		// immediately afterwards.
		editor.apply();
	}

	private UserColorPreferences loadColors(Context context, SharedPreferences pref) {
		if (needsMigration(pref)) {
			migrateSkins(context, pref);
		}

		int skin = pref.getInt("skin", ColorResolver.resolveColor(context, R.color.primary_indigo));
		int skinTwo = pref.getInt("skin_two", ColorResolver.resolveColor(context, R.color.primary_indigo));
		int accentSkin = pref.getInt("accent_skin", ColorResolver.resolveColor(context, R.color.primary_pink));
		int iconSkin = pref.getInt("icon_skin", ColorResolver.resolveColor(context, R.color.primary_pink));

		return new UserColorPreferences(skin, skinTwo, accentSkin, iconSkin);
	}

	/**
	 * The stored values count as indexes only when all four lie in 0 to 21. An absent key reads as
	 * its resource id default and is tested against the same range.
	 */
	private boolean needsMigration(SharedPreferences pref) {
		int skin = pref.getInt("skin", R.color.primary_indigo);
		int skinTwo = pref.getInt("skin_two", R.color.primary_indigo);
		int accentSkin = pref.getInt("accent_skin", R.color.primary_pink);
		int iconSkin = pref.getInt("icon_skin", R.color.primary_pink);

		boolean areAllValid = skin >= 0 && skinTwo >= 0 && accentSkin >= 0 && iconSkin >= 0;
		boolean areAllInvalid = skin < 22 && skinTwo < 22 && accentSkin < 22 && iconSkin < 22;

		return areAllValid && areAllInvalid;
	}

	/**
	 * The first result is kept, so later calls return it without reading pref or context again.
	 */
	public UserColorPreferences getColors(Context context, SharedPreferences pref) {
		if (userColors == null) {
			userColors = loadColors(context, pref);
		}

		return userColors;
	}
}
