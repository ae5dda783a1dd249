/*
 * Page-turn direction with a stable int code; fromValue maps any unknown code to LEFT_RIGHT.
 */
package com.alvario.easyview.ezview;

public enum PageDirection {
    LEFT_RIGHT(0), RIGHT_LEFT(1);

    private int value = 0;
    PageDirection(int value) {
        this.value = value;
    }
    public int getValue() { return value; }

    public static PageDirection fromValue(int value) {
        for (PageDirection e : PageDirection.values()) {
            if (e.value == value)
                return e;
        }
        return LEFT_RIGHT;
    }
}
