package com.alvario.ezlib.text;

/**
 * Writing direction of the text view: chosen by the document, horizontal, or vertical with
 * columns running right-to-left or left-to-right.
 */
public enum HyphenationMode {
    AUTO(0), HORZ(1), VERT_RTL(2), VERT_LTR(3);

    private final int value;

    HyphenationMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getCode() { return getValue(); }

    /**
     * Unknown values fall back to AUTO, so a stored setting never maps to null.
     */
    public static HyphenationMode fromValue(int value) {
        for (HyphenationMode e : values()) {
            if (e.value == value) return e;
        }
        return AUTO;
    }

    public static HyphenationMode fromCode(int code) { return fromValue(code); }
}
