/*
 * Text selection unit with int codes 0 to 2; fromValue maps unknown codes to CHAR.
 */
package com.alvario.easyview.ezview;

public enum SelectionUnit {
    CHAR(0), ENG_WORD(1), ALL_WORD(2);

    private int value = 0;
    SelectionUnit(int value) {
        this.value = value;
    }
    public int getValue() { return value; }

    public static SelectionUnit fromValue(int value) {
        for (SelectionUnit e : SelectionUnit.values()) {
            if (e.value == value)
                return e;
        }
        return CHAR;
    }
}
