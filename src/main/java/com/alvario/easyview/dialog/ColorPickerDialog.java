package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvario.easyview.app.R;
import com.alvario.easyview.support.ViewerHelper;

import app.book.nav.ColorShade;
import app.book.nav.FileUtils;

/**
 * A color picker wrapped around an AlertDialog, consisting of: <p>
 * - a saturation and value panel <p>
 * - a hue panel <p>
 * - red, green and blue sliders with text fields <p>
 * - an optional slider for the alpha channel
 */
public class ColorPickerDialog
{
    private boolean initialized = false;
    /**
     * Set by the key handlers just before they call setProgress. The seek listener then treats the
     * change like user input but leaves the edit field being typed in alone. Each
     * onProgressChanged clears it again.
     */
    private boolean textEditing = false;

    private final boolean alphaEnabled;

    public interface ColorListener
    {
        void onColorSelected(ColorPickerDialog dialog, int color);

        void onCancel(ColorPickerDialog dialog);
    }

    private final ColorListener listener;

    final ColorPickerDialog self = this;

    final View hueView;
    final TEzColorDialogSquare satBriView;
    final ImageView cursor;
    final View oldColorView;
    final View newColorView;
    final ImageView target;
    final ViewGroup container;
    final View overlayView;
    final ImageView alphaCursor;
    final ImageView alphaCheckeredView;
    final SeekBar redSeek;
    final SeekBar greenSeek;
    final SeekBar blueSeek;
    final EditText redEdit;
    final EditText greenEdit;
    final EditText blueEdit;
    final TextView hexText;

    /**
     * The dialog wrapped by this class
     */
    private final AlertDialog dialog;

    /**
     * Alpha component of the selected color [0..255]
     */
    int alpha;

    // hsv array:
    // hsv[0] is Hue [0..360]
    // hsv[1] is Saturation [0...1]
    // hsv[2] is Value [0...1]
    final float[] hsv = new float[3];

    /**
     * Mirrors the current color as RGB parts for the sliders and the hex text. It is rebuilt from
     * hsv and alpha whenever those change.
     */
    final ColorShade colorModel = new ColorShade();

    private void onOkClicked(DialogInterface dialog, int which)
    {
        if (this.listener != null) {
            this.listener.onColorSelected(this.self, this.getColor());
        }
    }

    private void onNegativeClicked(DialogInterface dialog, int which)
    {
        if (this.listener != null) {
            this.listener.onCancel(this.self);
        }
    }

    private void onDialogCancel(DialogInterface dialog)
    {
        if (this.listener != null) {
            this.listener.onCancel(this.self);
        }
    }

    /**
     * Set the alpha component of the selected color [0..255]
     */
    private void setAlpha(int newalpha)
    {
        this.alpha = newalpha;
    }

    /**
     * Set the hue component of the selected color
     */
    private void setHue(float newhue)
    {
        this.hsv[0] = newhue;
    }

    private void setSaturation(float newsaturation)
    {
        this.hsv[1] = newsaturation;
    }

    private void setValue(float newvalue)
    {
        this.hsv[2] = newvalue;
    }

    private void updateAlphaGradient()
    {
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                Color.HSVToColor(this.hsv), 0X00000000});
        this.overlayView.setBackground(gradientDrawable);
    }

    /**
     * Get the currently selected alpha as a float
     *
     * @return Alpha component [0..255]
     */
    private float getAlpha()
    {
        return (float) this.alpha;
    }

    private int getColor()
    {
        // & binds tighter than |, and << tighter than &. So this is (rgb & 0xFFFFFF) | (alpha <<
        // 24). Example: hsv {0, 1, 1} with alpha 0x80 gives 0x80FF0000. Alpha must stay within
        // 0..255, or the shifted bits spill.
        return Color.HSVToColor(this.hsv) & 0xFFFFFF | this.alpha << 24;
    }

    /**
     * Get the currently selected hue component
     *
     * @return Hue component [0..360]
     */
    private float getHue()
    {
        return this.hsv[0];
    }

    /**
     * Get the currently selected saturation component
     *
     * @return Saturation component [0..1]
     */
    private float getSaturation()
    {
        return this.hsv[1];
    }

    /**
     * Get the currently selected value (brightness) component
     *
     * @return Value component [0..1]
     */
    private float getValue()
    {
        return this.hsv[2];
    }

    /**
     * A constructor for the ColorPickerDialog without alpha controls.
     *
     * @param context  Android context
     * @param color    Initial color
     * @param listener a callback object that gets notified when the dialog is
     *                 canceled or a color is selected.
     */
    public ColorPickerDialog(Context context, int color,
                             ColorPickerDialog.ColorListener listener)
    {
        this(context, color, false, listener);
    }

    /**
     * A constructor for the ColorPickerDialog which takes an initial color and
     * a flag whether the alpha controls should be shown or not.
     * <p>
     * If showAlpha is false, the initial color is made fully opaque.
     *
     * @param context   Android context
     * @param icolor    Initial color
     * @param showAlpha Should alpha controls be visible?
     * @param listener  a callback object that gets notified when the dialog is
     *                  canceled or a color is selected.
     */
    @SuppressLint("ClickableViewAccessibility")
    public ColorPickerDialog(Context context, int icolor,
                             boolean showAlpha, ColorPickerDialog.ColorListener listener)
    {
        this.alphaEnabled = showAlpha;
        this.listener = listener;
        this.colorModel.includeAlpha = false;

        int initialColor = icolor;

        if (!showAlpha) {
            // Example: 0x00336699 becomes 0xFF336699, so the stored alpha starts at 255.
            initialColor |= 0xFF000000;
            // If we don't have to show an alpha ctrl
            // we need to remove alpha from the color
            // we're given (if present)
        }

        Color.colorToHSV(initialColor, this.hsv);

        this.alpha = Color.alpha(initialColor);

        // We need to inflate the dialog_color.xml resource
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_color,
                null);

        try {
            // If loading the language fails, the dialog is still built.
            ViewerHelper.loadLanguage(root.getContext());
        }
        catch (Exception ignored) {
        }

        // Get the hue view element reference
        this.hueView = root.findViewById(R.id.ambilwarna_viewHue);

        this.satBriView = root.findViewById(R.id.ambilwarna_viewSatBri);

        // Get the cursor (aka "target") of the hue panel and satBriView hue field references
        this.cursor = root.findViewById(R.id.ambilwarna_cursor);
        this.oldColorView = root.findViewById(R.id.ambilwarna_oldColor);
        this.newColorView = root.findViewById(R.id.ambilwarna_newColor);
        this.target = root.findViewById(R.id.ambilwarna_target);
        this.container = root.findViewById(R.id.ambilwarna_viewContainer);

        this.overlayView = root.findViewById(R.id.ambilwarna_overlay);
        this.alphaCursor = root.findViewById(R.id.ambilwarna_alphaCursor);
        this.alphaCheckeredView = root.findViewById(R.id.ambilwarna_alphaCheckered);

        this.redSeek = root.findViewById(R.id.seekBar_Red);
        this.greenSeek = root.findViewById(R.id.seekBar_Green);
        this.blueSeek = root.findViewById(R.id.seekBar_Blue);

        this.redEdit = root.findViewById(R.id.edColor_Red);
        this.greenEdit = root.findViewById(R.id.edColor_Green);
        this.blueEdit = root.findViewById(R.id.edColor_Blue);

        this.hexText = root.findViewById(R.id.txtColor_Hex);

        // Hide the alpha elements if we are not in alpha mode
        this.overlayView
                .setVisibility(showAlpha ? View.VISIBLE : View.GONE);
        this.alphaCursor
                .setVisibility(showAlpha ? View.VISIBLE : View.GONE);
        this.alphaCheckeredView
                .setVisibility(showAlpha ? View.VISIBLE : View.GONE);

        this.satBriView.setHue(this.getHue());

        // Both swatches start with the initial color. Only the new one follows later edits.
        this.oldColorView.setBackgroundColor(initialColor);
        this.newColorView.setBackgroundColor(initialColor);

        // The seek listeners are attached only further down, so these setProgress calls do not run
        // the slider handlers.
        this.colorModel.setColor(this.getColor());

        this.redSeek.setProgress(this.colorModel.red);
        this.greenSeek.setProgress(this.colorModel.green);
        this.blueSeek.setProgress(this.colorModel.blue);

        this.redEdit.setText(String.valueOf(this.colorModel.red));
        this.greenEdit.setText(String.valueOf(this.colorModel.green));
        this.blueEdit.setText(String.valueOf(this.colorModel.blue));

        this.hexText.setText(this.colorModel.toHexString());

        // Attach event handlers
        root.setOnFocusChangeListener(this::onRootFocusChange);

        // Handle red color key
        this.redEdit.setOnKeyListener(this::onRedKey);

        // Handle green color key
        this.greenEdit.setOnKeyListener(this::onGreenKey);

        // Handle blue color key
        this.blueEdit.setOnKeyListener(this::onBlueKey);

        this.redSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                FileUtils.onUserTouch(seekBar.getContext());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser)
            {
                // Reload the model from hsv and alpha first, so the two channels not moved here
                // keep their current values.
                colorModel.setColor(getColor());

                // Dragging or typing commits the new red value into hsv and alpha. Slider moves
                // made by the panel handlers skip this block, because those handlers already set
                // hsv.
                if (fromUser || textEditing) {
                    colorModel.red = progress;
                    int c = colorModel.toColor();

                    Color.colorToHSV(c, hsv);
                    alpha = Color.alpha(c);

                    newColorView.setBackgroundColor(c);

                    hexText.setText(colorModel.toHexString());
                }
                // Unless the value came from typing, echo it into the edit field and move the
                // cursors. A drag also rebuilds hsv from the integer RGB. While typing, the cursors
                // stay where they are.
                if (!textEditing) {
                    redEdit.setText(String.valueOf(colorModel.red));
                    int c = colorModel.toColor();

                    // Without an alpha control, the color is kept opaque.
                    if (!alphaEnabled) {
                        c |= 0xFF000000;
                        // If we don't have to show an alpha ctrl
                        // we need to remove alpha from the color
                        // we're given (if present)
                    }

                    if (fromUser) {
                        Color.colorToHSV(c, hsv);
                        alpha = Color.alpha(c);
                    }
                    satBriView.setHue(getHue());
                    updateHueCursor();
                    updateSatBriCursor();
                }
                textEditing = false;

            }
        });

        // Same handling as the red slider, for the green channel.
        this.greenSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                FileUtils.onUserTouch(seekBar.getContext());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser)
            {
                colorModel.setColor(getColor());

                if (fromUser || textEditing) {
                    colorModel.green = progress;
                    int c = colorModel.toColor();

                    Color.colorToHSV(c, hsv);
                    alpha = Color.alpha(c);

                    newColorView.setBackgroundColor(c);

                    hexText.setText(colorModel.toHexString());
                }
                if (!textEditing) {
                    greenEdit.setText(String.valueOf(colorModel.green));
                    int c = colorModel.toColor();

                    if (!alphaEnabled) {
                        c |= 0xFF000000;
                        // If we don't have to show an alpha ctrl
                        // we need to remove alpha from the color
                        // we're given (if present)
                    }

                    if (fromUser) {
                        Color.colorToHSV(c, hsv);
                        alpha = Color.alpha(c);
                    }
                    satBriView.setHue(getHue());
                    updateHueCursor();
                    updateSatBriCursor();
                }
                textEditing = false;
            }
        });

        // Same handling as the red slider, for the blue channel.
        this.blueSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                FileUtils.onUserTouch(seekBar.getContext());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser)
            {
                colorModel.setColor(getColor());

                if (fromUser || textEditing) {
                    colorModel.blue = progress;
                    int c = colorModel.toColor();

                    Color.colorToHSV(c, hsv);
                    alpha = Color.alpha(c);

                    newColorView.setBackgroundColor(c);

                    hexText.setText(colorModel.toHexString());
                }
                if (!textEditing) {
                    blueEdit.setText(String.valueOf(colorModel.blue));
                    int c = colorModel.toColor();

                    if (!alphaEnabled) {
                        c |= 0xFF000000;
                        // If we don't have to show an alpha ctrl
                        // we need to remove alpha from the color
                        // we're given (if present)
                    }

                    if (fromUser) {
                        Color.colorToHSV(c, hsv);
                        alpha = Color.alpha(c);
                    }
                    satBriView.setHue(getHue());
                    updateHueCursor();
                    updateSatBriCursor();
                }
                textEditing = false;
            }
        });

        // Handle touches on the hue color panel
        this.hueView.setOnTouchListener(this::onHueTouch);

        // Handle touches on the alpha selector
        if (showAlpha) {
            this.alphaCheckeredView.setOnTouchListener(this::onAlphaTouch);
        }

        this.satBriView.setOnTouchListener(this::onSatBriTouch);

        this.dialog = new AlertDialog.Builder(context, R.style.MyDialogStyle)
                .setPositiveButton(android.R.string.ok, this::onOkClicked)
                .setNegativeButton(android.R.string.cancel, this::onNegativeClicked)
                .setOnCancelListener(this::onDialogCancel)
                .create();

        // Add the view without padding around it
        this.dialog.setView(root, 0, 0, 0, 0);
        // Set the initial cursor positions once the views have been laid out
        root.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener()
                        {
                            // Measured sizes are zero until the first layout, so cursor placement
                            // and the gradient wait for it.
                            @Override
                            public void onGlobalLayout()
                            {
                                ColorPickerDialog self = ColorPickerDialog.this;
                                self.updateHueCursor();
                                if (self.alphaEnabled) {
                                    self.updateAlphaCursor();
                                }
                                self.updateSatBriCursor();

                                if (self.alphaEnabled) {
                                    self.updateAlphaGradient();
                                }
                                // Runs only once. The cursor margin changes cause new layout
                                // passes, which would otherwise call this again.
                                root.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        });

        this.initialized = true;
    }

    /**
     * Any focus change of the root, gained or lost, dismisses the dialog.
     */
    private void onRootFocusChange(View view, boolean hasFocus)
    {
        try {
            this.self.getDialog().dismiss();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Empty or non-numeric text throws and clears the flag. Values outside 0..255 are ignored.
     * Returning false leaves the key to the EditText.
     */
    private boolean onRedKey(View view, int keyCode, KeyEvent keyEvent)
    {
        try {
            EditText editText = (EditText) view;
            int value = Integer.parseInt(editText.getText().toString());
            if (value < 0 || value > 255) {
                return false;
            }

            this.textEditing = true;
            this.redSeek.setProgress(value);
            this.textEditing = false;
        }
        catch (Exception ignored) {
            this.textEditing = false;
        }
        return false;
    }

    private boolean onGreenKey(View view, int keyCode, KeyEvent keyEvent)
    {
        try {
            EditText editText = (EditText) view;
            int value = Integer.parseInt(editText.getText().toString());
            if (value < 0 || value > 255) {
                return false;
            }

            this.textEditing = true;
            this.greenSeek.setProgress(value);
            this.textEditing = false;
        }
        catch (Exception ignored) {
            this.textEditing = false;
        }
        return false;
    }

    private boolean onBlueKey(View view, int keyCode, KeyEvent keyEvent)
    {
        try {
            EditText editText = (EditText) view;
            int value = Integer.parseInt(editText.getText().toString());
            if (value < 0 || value > 255) {
                return false;
            }

            this.textEditing = true;
            this.blueSeek.setProgress(value);
            this.textEditing = false;
        }
        catch (Exception ignored) {
            this.textEditing = false;
        }
        return false;
    }

    private boolean onHueTouch(View view, MotionEvent event)
    {
        // Only down, move and up are handled. Cancel and other actions are left to the view.
        if (event.getAction() != MotionEvent.ACTION_MOVE
                && event.getAction() != MotionEvent.ACTION_DOWN
                && event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            FileUtils.onUserTouch(view.getContext());
        }

        float y = event.getY();
        if (y < 0.f) {
            y = 0.f;
        }
        // The upper bound is just under the height. Both ends of the bar map to hue 0, but the
        // cursor draws hue 0 at the top. Example: height 360 and y 359.999 give hue 0.001, so the
        // cursor stays at the bottom.
        if (y > this.hueView.getMeasuredHeight()) {
            y = this.hueView.getMeasuredHeight() - 0.001f; // to avoid jumping the cursor from bottom to top.
        }
        // The top is 360 and the bottom is 0. Example: height 200 and y 50 give 360 - 1.8 * 50 =
        // 270.
        float hue = 360.f - 360.f / this.hueView.getMeasuredHeight() * y;
        // Keeps hue within [0, 360).
        if (hue == 360.f) {
            hue = 0.f;
        }
        this.setHue(hue);

        // update view
        this.satBriView.setHue(this.getHue());
        this.updateHueCursor();

        // Setting the sliders afterwards runs their handlers with fromUser false. Those handlers
        // refill the edit fields and move the cursors.
        this.newColorView.setBackgroundColor(this.getColor());
        this.updateAlphaGradient();

        this.colorModel.setColor(this.getColor());

        this.redSeek.setProgress(this.colorModel.red);
        this.greenSeek.setProgress(this.colorModel.green);
        this.blueSeek.setProgress(this.colorModel.blue);

        return true;
    }

    private boolean onAlphaTouch(View view, MotionEvent event)
    {
        if (event.getAction() != MotionEvent.ACTION_MOVE
                && event.getAction() != MotionEvent.ACTION_DOWN
                && event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            FileUtils.onUserTouch(view.getContext());
        }

        float y = event.getY();
        if (y < 0.f) {
            y = 0.f;
        }
        if (y > this.alphaCheckeredView.getMeasuredHeight()) {
            y = this.alphaCheckeredView.getMeasuredHeight() - 0.001f; // to avoid jumping the cursor from bottom to top.
        }
        // The top is 255 and the bottom is 0. Example: height 255 and y 127.5 round to 128.
        int a = Math.round(255
                - 255.f / this.alphaCheckeredView.getMeasuredHeight() * y);

        this.setAlpha(a);

        this.updateAlphaCursor();
        // a has just been stored, so this equals getColor().
        int c = this.getColor() & 0xFFFFFF | a << 24;
        this.newColorView.setBackgroundColor(c);

        this.colorModel.setColor(c);

        this.redSeek.setProgress(this.colorModel.red);
        this.greenSeek.setProgress(this.colorModel.green);
        this.blueSeek.setProgress(this.colorModel.blue);
        return true;
    }

    private boolean onSatBriTouch(View view, MotionEvent event)
    {
        if (event.getAction() != MotionEvent.ACTION_MOVE
                && event.getAction() != MotionEvent.ACTION_DOWN
                && event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            FileUtils.onUserTouch(view.getContext());
        }

        float x = event.getX();
        float y = event.getY();

        if (x < 0.f) {
            x = 0.f;
        }
        // Unlike the hue bar, both edges are allowed here, because saturation and value do not
        // wrap.
        if (x > this.satBriView.getMeasuredWidth()) {
            x = this.satBriView.getMeasuredWidth();
        }
        if (y < 0.f) {
            y = 0.f;
        }
        if (y > this.satBriView.getMeasuredHeight()) {
            y = this.satBriView.getMeasuredHeight();
        }

        // Saturation grows left to right and value grows bottom to top. Example: width 200 and x
        // 50 give saturation 0.25.
        this.setSaturation(1.f / this.satBriView.getMeasuredWidth() * x);
        this.setValue(1.f - (1.f / this.satBriView.getMeasuredHeight() * y));

        // update view
        this.updateSatBriCursor();
        this.newColorView.setBackgroundColor(this.getColor());

        this.colorModel.setColor(this.getColor());

        this.redSeek.setProgress(this.colorModel.red);
        this.greenSeek.setProgress(this.colorModel.green);
        this.blueSeek.setProgress(this.colorModel.blue);

        return true;
    }

    /**
     * Inverse of the onAlphaTouch mapping. Alpha 255 puts the cursor at the top, and alpha 0 at
     * the bottom edge.
     */
    protected void updateAlphaCursor()
    {
        float y = (float) this.alphaCheckeredView.getMeasuredHeight()
                - this.getAlpha()
                * (float) this.alphaCheckeredView.getMeasuredHeight()
                / 255.f;

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) this.alphaCursor
                .getLayoutParams();

        // Margins are measured inside the container's padding. Half the cursor size is taken off
        // so the cursor is centred on the point.
        p.leftMargin = (int) ((double) this.alphaCheckeredView.getLeft()
                - Math.floor((float) this.alphaCursor.getMeasuredWidth() / 2.f) - this.container.getPaddingLeft());
        p.topMargin = (int) ((double) (this.alphaCheckeredView.getTop() + y)
                - Math.floor((float) this.alphaCursor.getMeasuredHeight() / 2.f) - this.container.getPaddingTop());

        this.alphaCursor.setLayoutParams(p);
    }

    protected void updateHueCursor()
    {
        // Inverse of the onHueTouch mapping. Example: height 360 and hue 90 give y 270. Hue 0
        // would give y equal to the height, which is folded to the top.
        float y = this.hueView.getMeasuredHeight()
                - this.getHue() * this.hueView.getMeasuredHeight() / 360.f;
        if (y == this.hueView.getMeasuredHeight()) {
            y = 0.f;
        }

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) this.cursor
                .getLayoutParams();

        p.leftMargin = (int) ((double) this.hueView.getLeft()
                - Math.floor((float) this.cursor.getMeasuredWidth() / 2.f) - this.container.getPaddingLeft());
        p.topMargin = (int) ((double) (this.hueView.getTop() + y)
                - Math.floor((float) this.cursor.getMeasuredHeight() / 2.0f) - this.container.getPaddingTop());

        this.cursor.setLayoutParams(p);
    }

    protected void updateSatBriCursor()
    {
        // Saturation times the width, and one minus value times the height. Example: value 1 gives
        // y 0, the top edge.
        float x = this.getSaturation() * this.satBriView.getMeasuredWidth();
        float y = (1.f - this.getValue()) * this.satBriView.getMeasuredHeight();

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) this.target
                .getLayoutParams();

        p.leftMargin = (int) ((double) (this.satBriView.getLeft() + x)
                - Math.floor((float) this.target.getMeasuredWidth() / 2.f) - (double) container.getPaddingLeft());
        p.topMargin = (int) ((double) (this.satBriView.getTop() + y)
                - Math.floor((float) this.target.getMeasuredHeight() / 2.f) - (double) container.getPaddingTop());

        this.target.setLayoutParams(p);
    }

    /**
     * Show the color picker dialog
     */
    public void show()
    {
        // The dialog is shown only after construction has finished. Any exception from show is
        // swallowed, and nothing appears.
        try {
            if (this.initialized) {
                this.dialog.show();
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Get the AlertDialog which is contained in this class.
     */
    public AlertDialog getDialog()
    {
        return this.dialog;
    }
}
