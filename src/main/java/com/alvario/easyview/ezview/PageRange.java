/*
 * Enum choosing between the current page and all pages.
 */
package com.alvario.easyview.ezview;

public enum PageRange {
    PAGE_CUR, PAGE_ALL;
}
