/*
 * Dialog for choosing the title bar mode and two options: battery display and bottom position. The
 * constructor reads the current values from ViewerHelper and shows them in a radio group and two
 * check boxes. Later changes update only this dialog's fields. OK passes the mode index and both
 * flags to TitleBarListener.onConfirm; Cancel and back-cancel both call onCancelled. No setting is
 * stored here.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alvario.easyview.main.R;
import com.alvario.easyview.support.ViewerHelper;

import java.util.Arrays;
import java.util.List;

import app.book.nav.FileUtils;

public class TitleBarDialog extends BaseDialog {

    private static final Style defaultStyle = Style.DARK;
    private final TitleBarListener listener;
    /**
     * Index into the radio button id array used below: 0, 1 or 2.
     */
    private int titleBarMode = 0;
    private boolean showBattery = false;
    private boolean showBottom = false;

    @SuppressLint("InflateParams")
    public TitleBarDialog( Context ctx, TitleBarListener listener ) {
        // A banner id of 0 means no banner is set up and the banner area is collapsed; isTheme is
        // false, so the app theme is left alone.
        super( ctx, R.layout.dialog_option_app_title, 0, defaultStyle, false);

        this.listener = listener;

        Resources res = contentView.getResources();
        List<String> titles = Arrays.asList( res.getStringArray( R.array.arrViewTitleBar ) );

        RadioGroup titleGroup = contentView.findViewById( R.id.rgTitleBar );
        int[] titleIds = { R.id.rgTitleBar_none,
                           R.id.rgTitleBar_time,
                           R.id.rgTitleBar_time_used };

        titleBarMode = ViewerHelper.getTitleMode();
        // Stops at the shorter of the string array and the three ids, so extra titles are ignored.
        // A stored mode outside 0..2 leaves every button unchecked.
        for ( int i = 0; i < titles.size() && i < titleIds.length; ++i ) {
            try {
                RadioButton rb = contentView.findViewById( titleIds[i] );
                if ( rb != null ) {
                    rb.setText( titles.get(i) );
                    FileUtils.setTitleBarStyle( rb );
                    // Checking the button here happens before the change listener is set below, so
                    // it does not change titleBarMode.
                    if ( i == titleBarMode )
                        rb.setChecked( true );
                }
            }
            catch ( Exception ignored ) {}
        }
        // The id array is captured by the listener to turn a checked button id back into its
        // index.
        titleGroup.setOnCheckedChangeListener( ( g, i ) -> onTitleModeChanged( titleIds, g, i ) );

        showBattery = ViewerHelper.isTitleBattery();
        CheckBox batteryCheck = contentView.findViewById( R.id.chkTitleBar_Battery );
        if ( batteryCheck != null ) {
            batteryCheck.setChecked( showBattery );
            batteryCheck.setOnCheckedChangeListener( ( btn, b ) -> onBatteryToggled( btn, b ) );
        }

        // The stored value goes to showBottom and to the check box with the bottom id.
        showBottom = ViewerHelper.isTitleBarPos();
        CheckBox topCheck = contentView.findViewById( R.id.chkTitleBar_Bottom );
        if ( topCheck != null ) {
            topCheck.setChecked( showBottom );
            topCheck.setOnCheckedChangeListener( ( btn, b ) -> onBottomToggled( btn, b ) );
        }

        // OK reports the current fields; Cancel and back-cancel go to the same listener method, so
        // callers cannot tell them apart.
        dialog = (getBuilder()).setPositiveButton( android.R.string.ok, ( d, i ) -> onPositiveClicked( d, i ) )
                               .setNegativeButton( android.R.string.cancel, ( d, i ) -> onNegativeClicked( d, i ) )
                               .setOnCancelListener( d -> onCancelled( d ) )
                               .create();

        dialog.setView( contentView );
    }

    private void onNegativeClicked( DialogInterface d, int which ) {
        try {
            if ( listener != null ) listener.onCancelled( this );
        }
        catch ( Exception ignored ) {}
    }

    private void onCancelled( DialogInterface d ) {
        try {
            if ( listener != null ) listener.onCancelled( this );
        }
        catch ( Exception ignored ) {}
    }

    // The selected mode is the index of the checked radio button id
    private void onTitleModeChanged( int[] ids, RadioGroup g, int id ) {
        // An id not in the array, such as -1 when the group is cleared, leaves the mode unchanged.
        // Example: checking the time_used button finds it at index 2, so titleBarMode becomes 2.
        try {
            for ( int i = 0; i < ids.length; ++i ) {
                if ( id == ids[i] ) {
                    titleBarMode = i;
                    break;
                }
            }
        }
        catch ( Exception ignored ) {}
    }

    private void onBatteryToggled( CompoundButton btn, boolean b ) {
        // Only the field changes; the value reaches the caller through onConfirm.
        showBattery = b;
    }

    private void onBottomToggled( CompoundButton btn, boolean b ) {
        showBottom = b;
    }

    private void onPositiveClicked( DialogInterface d, int which ) {
        try {
            // Passes the values as they stand when OK is pressed, including the initial ones if
            // nothing was touched.
            if ( listener != null ) listener.onConfirm( this, titleBarMode, showBattery, showBottom );
        }
        catch ( Exception ignored ) {}
    }

    public interface TitleBarListener {
        /**
         * mode is the radio index 0..2; battery and bottom are the two check box states.
         */
        void onConfirm( TitleBarDialog dlg, int mode, boolean battery, boolean bottom );
        void onCancelled( TitleBarDialog dlg );
    }
}
