package com.alvario.easyview.support;

public class Colors {

    /**
     * These four default to 0.
     */
    public static int valueA;
    public static int valueB;
    public static int valueC;
    public static int valueD;

    /**
     * ARGB hex with alpha first. Cyan2, Cyan3 and Magenta2 hold the same values as colorCyan and
     * colorMagenta.
     */
    public static String colorWhite = "#FFFFFFFF";
    public static String colorBlack = "#FF000000";
    public static String colorCyan = "#FF00FFFF";
    public static String colorGreen = "#FF00FF00";
    public static String colorYellow = "#FFFFFF00";
    public static String colorMagenta = "#FFFF00FF";
    public static String colorCyan2 = "#FF00FFFF";
    public static String colorMagenta2 = "#FFFF00FF";
    public static String colorCyan3 = "#FF00FFFF";
    public static String colorAmber = "#FFFFC107";
    /** The theme's text colour, set with colorWhite. */
    public static String colorText = "#FFFFFFFF";

    /**
     * Colour resource ids of the current theme, 0 until ThemeHelper.applyTheme sets them: window
     * background, PIN screen background, and the dialog main and title colours (also in valueB and
     * valueC).
     */
    public static int background;
    public static int backgroundResId;
    public static int dialogMainColor;
    public static int dialogAppNameColor;

}
