package com.alvario.easyview.ezview;

/**
 * Conversion mode of the pages SaveImageDialog saves. The dialog has no control for it, so the
 * viewer always passes NORMAL.
 */
public enum SaveMode {
    NORMAL
}
