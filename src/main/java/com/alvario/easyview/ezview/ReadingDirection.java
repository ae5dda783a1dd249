/*
 * Enum of four reading directions over the horizontal and vertical axes.
 */
package com.alvario.easyview.ezview;

public enum ReadingDirection {
    LEFT_RIGHT, RIGHT_LEFT, UP_DOWN, DOWN_UP;
}
