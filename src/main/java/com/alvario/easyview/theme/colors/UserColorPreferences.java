package com.alvario.easyview.theme.colors;

/**
 * The four user skin colours (ARGB values) read from the preferences by ThemeColorLoader.
 */
public class UserColorPreferences {
    public final int skin;
    public final int skinTwo;
    public final int accentSkin;
    public final int iconSkin;

    public UserColorPreferences(int skin, int skinTwo, int accentSkin, int iconSkin) {
        this.skin = skin;
        this.skinTwo = skinTwo;
        this.accentSkin = accentSkin;
        this.iconSkin = iconSkin;
    }
}
