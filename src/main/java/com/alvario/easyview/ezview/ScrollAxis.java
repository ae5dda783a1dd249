/*
 * Scroll axes a view may allow: none, vertical, horizontal or both.
 */
package com.alvario.easyview.ezview;

public enum ScrollAxis {
    NONE, VERT, HORZ, ALL;
}
