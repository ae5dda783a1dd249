/*
 * Holds view options as public mutable fields with defaults and no logic, so callers read and
 * write the fields directly and nothing checks their ranges.
 */
package com.alvario.easyview.ezview;

import com.alvario.ezlib.text.HyphenationMode;

public class ViewSettings {
    public int offsetX = 0;
    public int offsetY = 0;

    /**
     * Both maxZoomPercent and maxImageScale default to 100.
     */
    public int maxZoomPercent = 100;
    public boolean enableAnimation = true;
    public boolean keepScreenOn = false;

    public boolean enableTapTurn = true;
    /**
     * A new settings object starts with a single column.
     */
    public int columnCount = 1;
    public boolean showStatusBar = false;
    public boolean enableZoom = true;

    public SelectionUnit selectionUnit = SelectionUnit.ENG_WORD;
    public boolean enableSelection = true;

    public TextFormat layoutMode = TextFormat.AUTO;
    public boolean showPageNumber = false;
    public boolean showProgress = false;

    public boolean nightMode = false;
    public boolean fullScreen = false;
    public boolean reverseTap = false;
    public int maxImageScale = 100;

    public boolean cropMargins = false;

    /**
     * A new settings object stretches images by default.
     */
    public BackgroundFit imageFit = BackgroundFit.STRETCH;

    public String customText = "";

    public int minWidth = 0;

    public boolean useHyphenation = false;
    public HyphenationMode textBreakMode = HyphenationMode.AUTO;
    /**
     * A new settings object has no page effect and turns pages left to right.
     */
    public EditAction pageEffect = EditAction.NONE;
    public PageDirection pageDirection = PageDirection.LEFT_RIGHT;
}
