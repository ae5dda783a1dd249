/*
 * Base for the app's AlertDialogs. It inflates a layout, maps a Style to a dialog theme and
 * manages state that is shared across dialogs. While a dialog exists, FileRowRenderer's thumb flag
 * is turned off and, optionally, the app theme is forced to DARK; both are saved in static fields
 * and put back on dismiss. Subclasses call a constructor, then build the AlertDialog from
 * getBuilder() and assign it to dialog before show() is called. show() closes any other current
 * dialog and registers the show/dismiss handlers. Showing fits full styles to the window and sets
 * up a banner ad; dismissing restores the state and moves the ad manager to its next banner.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.easyview.main.R;
import com.alvario.easyview.support.AdManager;
import com.alvario.easyview.support.ThemeHelper;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.easyview.themedata.ThemeMode;

import app.book.nav.FileUtils;

import com.google.android.gms.ads.AdView;

public class BaseDialog {

    /**
     * AUTO is only an input; the constructor always replaces it with a concrete style based on the
     * current theme.
     */
    public enum Style { AUTO, BLACK, DARK, LIGHT, PINK, BROWN, BLUE, DIALOG, TRANSPARENT, BLACK_FULL, DARK_FULL };

    private Style style = Style.BLACK;
    protected final View contentView;
    private final AlertDialog.Builder dialogBuilder;
    /**
     * Set only after the constructor finishes, including onInit; show() does nothing until then.
     */
    private boolean initialized = false;
    /** Shared: a dialog built while another shows keeps what the first one saved. */
    private static boolean savedScreenOn = true;
    private boolean applyTheme = false;
    /**
     * Static like the saved flag above; it is cleared after each restore, so a later dialog saves
     * the theme again.
     */
    private static ThemeMode savedTheme = null;
    /**
     * Layout id of the banner container. Zero means no banner, and the constructor then collapses
     * the banner spacing.
     */
    private int bannerId = 0;
    private AdManager adManager;
    private LinearLayout bannerLayout;
    /**
     * The one dialog treated as on screen. show() dismisses it before a new one takes its place.
     */
    protected static AlertDialog currentDialog;
    protected AlertDialog dialog;

    protected ShowListener showListener;

    /**
     * The reference is cleared even if dismiss throws, so a broken dialog is not dismissed again.
     */
    public static void dismissCurrent() {
        try {
            if ( currentDialog != null ) currentDialog.dismiss();
            currentDialog = null;
        } catch (Exception ignored) {
            currentDialog = null;
        }
    }

    public interface ShowListener {
        void onShow( BaseDialog dlg );
    }

    public BaseDialog( Context ctx, int layoutId, int bannerId, Style style, boolean isTheme ) {
        this( ctx, layoutId, bannerId, style, isTheme, true );
    }

    @SuppressLint("InflateParams")
    public BaseDialog( Context ctx, int layoutId, int bannerId, Style style, boolean isTheme, boolean isFocusListen ) {
        // isFocusListen defaults to true in the shorter constructor. It makes any focus change of
        // the content view dismiss the dialog.
        this.applyTheme = isTheme;
        this.style = style;
        this.bannerId = bannerId;
        // With the extra feature enabled, the banner id is zeroed, so no banner is shown.
        if ( ViewerHelper.isExtraFeature() )
            this.bannerId = 0;
        // Resolve AUTO to the style matching the current app theme
        if ( this.style == Style.AUTO ) {
            ThemeMode thm = ThemeHelper.getThemeType(ctx);
            if (thm == ThemeMode.DARK) {
                this.style = Style.DARK;
            } else if (thm == ThemeMode.LIGHT) {
                this.style = Style.LIGHT;
            } else if (thm == ThemeMode.PINK) {
                this.style = Style.PINK;
            } else if (thm == ThemeMode.BROWN) {
                this.style = Style.BROWN;
            } else if (thm == ThemeMode.BLUE) {
                this.style = Style.BLUE;
            } else {
                this.style = Style.BLACK;
            }
        }

        // Inflated without a parent; the view is later set on the AlertDialog by the subclass.
        contentView = LayoutInflater.from( ctx ).inflate( layoutId, null );

        try {
            ViewerHelper.loadLanguage( contentView.getContext() );
        }
        catch ( Exception ignore ) {}

        if ( isFocusListen )
            contentView.setOnFocusChangeListener( ( v, h ) -> onFocusChanged( v, h ) );

        // Runs during construction, before show() dismisses any current dialog, so the check for
        // another dialog on screen still sees the previous one.
        applyState();

        // No banner: collapse the banner area
        if ( this.bannerId == 0 ) {
            FileUtils.clearBannerSpacing( contentView.findViewById( R.id.layoutBannerMain ) );
            FileUtils.clearBannerSpacing( contentView.findViewById( this.bannerId ) );
        }

        // Styles with no mapping of their own keep the Black dialog theme.
        int themeId = R.style.MyDialogStyle_Black;
        if ( this.style == Style.DIALOG ) themeId = R.style.MyDialogStyle_Dialog;
        else if ( this.style == Style.BLACK ) themeId = R.style.MyDialogStyle_Black;
        else if ( this.style == Style.DARK ) themeId = R.style.MyDialogStyle_Dark;
        else if ( this.style == Style.LIGHT ) themeId = R.style.MyDialogStyle_Light;
        else if ( this.style == Style.PINK ) themeId = R.style.MyDialogStyle_Pink;
        else if ( this.style == Style.BROWN ) themeId = R.style.MyDialogStyle_Brown;
        else if ( this.style == Style.BLUE ) themeId = R.style.MyDialogStyle_Blue;
        else if ( this.style == Style.TRANSPARENT ) themeId = R.style.MyDialogStyle_Transparent;
        else if ( this.style == Style.BLACK_FULL ) themeId = R.style.MyDialogStyle_Black_Full;
        else if ( this.style == Style.DARK_FULL ) themeId = R.style.MyDialogStyle_Dark_Full;

        dialogBuilder = (new AlertDialog.Builder(ctx, themeId ));

        try {
            // Hook for subclasses; it runs before the subclass constructor body, so their fields
            // are not yet set here, and its exceptions are swallowed.
            onInit( ctx );
        }
        catch ( Exception ignore ) {}

        initialized = true;
    }

    public BaseDialog self() {
        return this;
    }

    /**
     * Dismisses on any focus change, whether focus was gained or lost.
     */
    private void onFocusChanged(View v, boolean h) {
        try {
            if ( getDialog() != null ) getDialog().dismiss();
        }
        catch ( Exception ignored ) {}
    }

    private void onShown( DialogInterface d ) {
        try {
            // Sizing runs first, so the banner width read from the window decor later reflects the
            // fitted layout.
            fitToWindow();

            try {
                int layoutId = this.bannerId;
                // Ad setup runs only for a positive banner id and only when that view exists in
                // the content view.
                if ( layoutId > 0 ) {
                    bannerLayout = contentView.findViewById( layoutId );
                    if ( bannerLayout != null ) {
                        adManager = new AdManager( contentView.getContext() );
                        bannerLayout = contentView.findViewById( R.id.layoutBannerMain );
                        initBanner( contentView.getContext() );
                        populateAds();
                    }
                }
            } catch (Exception ignored) {}

            ShowListener listener = showListener;
            if ( listener != null ) listener.onShow( self() );
        }
        catch ( Exception ignored ) {}
    }

    /**
     * Each dismissal restores the saved thumb flag and theme, then moves the ad manager to its
     * next banner.
     */
    private void onDismissed( DialogInterface d ) {
        try {
            restoreState();
            releaseAds();
        }
        catch ( Exception ignored ) {}
    }

    public void onInit( Context ctx ) {
    }

    /**
     * Has an effect only after onShown created the ad manager and found the banner layout.
     */
    public void releaseAds() {
        try {
            if (getDialog() != null && bannerLayout != null && adManager != null )
                adManager.showNextBanner( contentView.getContext() );
        }
        catch ( Exception ignored ) {}
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public AlertDialog.Builder getBuilder() {
        return dialogBuilder;
    }

    public void restoreState() {
        // Applied on every dismissal, even when another dialog is still on screen.
        FileRowRenderer.setThumbEnabled( savedScreenOn );

        if ( applyTheme ) {
            try {
                // The saved theme is applied only once and then cleared, so a second restore with
                // applyTheme leaves the theme as it is.
                if (savedTheme != null)
                    ThemeHelper.setTheme(((Activity) contentView.getContext()), savedTheme);
                savedTheme = null;
            } catch (Exception ignored) {}
        }
    }

    public void applyState() {
        // The current value is saved before it is turned off, so restoreState can put it back.
        // While another dialog shows, the value it saved stays.
        boolean othersShowing = currentDialog != null && currentDialog.isShowing();
        if ( !othersShowing )
            savedScreenOn = FileRowRenderer.isThumbEnabled();
        FileRowRenderer.setThumbEnabled( false );

        if ( applyTheme ) {
            try {
                // A theme saved by a dialog that is still showing is kept, because the current
                // theme is already the forced DARK.
                if ( !othersShowing || savedTheme == null )
                    savedTheme = ThemeHelper.getThemeType(contentView.getContext());
                ThemeHelper.setTheme(((Activity) contentView.getContext()), ThemeMode.DARK);
            } catch (Exception ignored) {}
        }
    }

    private void initBanner( Context ctx ) {
        try {
            // The ad-free flag is set before the banner is added and the manager initialized.
            adManager.setAdFree( ViewerHelper.isFeatureK() );
            bannerLayout = contentView.findViewById( R.id.layoutBannerMain );
            adManager.addBanner( bannerLayout );
            adManager.initialize( ctx );
        } catch ( Exception ignored ) {}
    }

    /**
     * Only the two full styles are resized; other styles keep the view's height.
     */
    public void adjustHeight( View v ) {
        if ( v == null ) return;
        try {
            Style style = this.style;
            if ( style == Style.BLACK_FULL || style == Style.DARK_FULL )
                v.getLayoutParams().height = FileUtils.getContentHeight( v.getContext(), true );
        } catch ( Exception ignored ) {}
    }

    public void show() {
        try {
            // Runs before the initialized and null checks, so even a show() that returns early
            // closes the previous dialog.
            dismissCurrent();
            // Set before the checks, so currentDialog can point to a dialog that never opened.
            currentDialog = dialog;

            if ( !initialized ) return;
            if ( dialog == null ) return;

            // Handlers are attached on each show(), just before dialog.show(), so the show work
            // runs only through this method.
            dialog.setOnShowListener( d -> onShown( d ) );
            dialog.setOnDismissListener( dl -> onDismissed( dl ) );
            dialog.show();
        }
        catch ( Exception ignored ) {}
    }

    public void populateAds() {
        try {
            if (getDialog() != null && adManager != null && bannerLayout != null) {
                Window window = getDialog().getWindow();
                if ( window != null )
                    bannerLayout.getLayoutParams().width = window.getDecorView().getWidth();

                // Rebuild the banner area: ad view first, then the image view
                ImageView muteImage = bannerLayout.findViewById( R.id.imgView );
                AdView adView = adManager.findOrCreateAdView( bannerLayout );
                bannerLayout.removeAllViews();
                bannerLayout.addView( adView );
                bannerLayout.addView( muteImage );

                adManager.attachBanner( bannerLayout );
            }
        }
        catch ( Exception ignored ) {}
    }

    public void fitToWindow() {
        try {
            Style style = this.style;
            // For full styles the minimum size is the window's visible display frame. For example,
            // a frame of 1080x2200 gives a content view of at least 1080x2200.
            if ( style == Style.BLACK_FULL || style == Style.DARK_FULL ) {
                Window window = dialog.getWindow();
                if ( window != null ) {
                    Rect rect = new Rect();
                    window.getDecorView().getWindowVisibleDisplayFrame( rect );
                    contentView.setMinimumWidth( rect.width() );
                    contentView.setMinimumHeight( rect.height() );
                }
            }
        }
        catch ( Exception ignored ) {
        }
    }
}
