/*
 * Keeps the last text given to setText and shows a copy in which each match of the search string,
 * ignoring case, gets a background span. Changing the string or the colour re-applies the marks to
 * the kept text.
 */
package com.alvario.ezlib.text;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that marks every occurrence of a search string (ignoring case) with a background colour.
 */
public class EzTextView extends AppCompatTextView {

    private String accelString;
    private int accelColor = Color.YELLOW;
    private CharSequence plainText;

    public EzTextView(Context context) {
        super(context);
    }

    public EzTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EzTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAccelString(String text) {
        accelString = text;
        applyAccel();
    }

    public void setAccelColor(int color) {
        accelColor = color;
        applyAccel();
    }

    public void setMultiLine(boolean multiLine) {
        setSingleLine(!multiLine);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The unmarked text is kept so that a new search string replaces the old marks instead of
        // adding to them.
        plainText = text;
        super.setText(highlight(text), type);
    }

    private void applyAccel() {
        if (plainText != null) setText(plainText);
    }

    private CharSequence highlight(CharSequence text) {
        // A null or empty search string leaves the text unmarked, as does a string with no match.
        if (text == null || accelString == null || accelString.isEmpty()) return text;
        String lower = text.toString().toLowerCase();
        String key = accelString.toLowerCase();
        int pos = lower.indexOf(key);
        if (pos < 0) return text;
        SpannableString span = new SpannableString(text);
        // The search resumes after each match, so matches never overlap: "aaaa" with "aa" is
        // marked at 0..2 and 2..4, while "aaa" is marked only at 0..2.
        while (pos >= 0) {
            span.setSpan(new BackgroundColorSpan(accelColor), pos, pos + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            pos = lower.indexOf(key, pos + key.length());
        }
        return span;
    }
}
