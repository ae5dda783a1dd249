package com.alvario.easyview.ezview;

/**
 * Options of the image view, the image twin of ViewSettings: a plain holder with defaults.
 * splitMode is the chosen mode, activeSplitMode the one in force for the current page.
 */
public class ViewOptions {
    public ZoomMode splitMode = ZoomMode.NONE;
    public ZoomMode activeSplitMode = ZoomMode.NONE;
    public boolean viewDirect = false;
    public ThemeColor backColorMode = ThemeColor.AUTO;
    public int rotateAngle = 0;
    public int marginLeft = 0;
    public int marginRight = 0;
    public int marginCenter = 50;
    public boolean shuffle = false;
    public boolean shufflePage = false;
    public final Effects effects = new Effects();

    /** The colour effects, each on or off. */
    public static class Effects {
        public boolean reverse = false;
        public boolean gray = false;
        public boolean sepia = false;
        public boolean sharp = false;
        public boolean thick = false;
        public boolean thickMore = false;
        public boolean dark = false;
        public boolean darkMore = false;
        public boolean gamma = false;
    }
}
