/*
 * Paints one rectangle as the product of two gradients: a vertical white-to-black ramp and a
 * horizontal ramp from white to the pure hue. setHue changes only the hue slot of a fixed HSV
 * triple and asks for a redraw. onDraw then rebuilds both shaders at the current size.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * The colour picker's saturation/value square for one hue: saturation grows left to right and
 * value falls top to bottom. ColorPickerDialog maps touches on it back to saturation and value.
 */
public class TEzColorDialogSquare extends View {

    private final Paint paint = new Paint();
    /**
     * This is the HSV triple for Color.HSVToColor. Saturation and value stay at 1, so it yields
     * the pure hue at full strength, which is the right-hand end of the horizontal ramp.
     */
    private final float[] color = {1.f, 1.f, 1.f};

    public TEzColorDialogSquare(Context context) {
        super(context);
    }

    public TEzColorDialogSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TEzColorDialogSquare(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The hue is in degrees, as HSVToColor takes it. invalidate leads to onDraw, which builds new
     * shaders from it.
     */
    public void setHue(float hue) {
        color[0] = hue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Before layout the measured size is zero, and drawing then is skipped.
        if (w <= 0 || h <= 0) return;
        Shader value = new LinearGradient(0.f, 0.f, 0.f, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader saturation = new LinearGradient(0.f, 0.f, w, 0.f, Color.WHITE, Color.HSVToColor(color), Shader.TileMode.CLAMP);
        // MULTIPLY works channel by channel. The top-left is white times white, which is white.
        // The bottom row multiplies by black and is black. At hue 0 the top-right is red 255,0,0,
        // and the right edge halfway down is about 128,0,0.
        paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(0.f, 0.f, w, h, paint);
    }
}
