/*
 * Shows and edits the viewer's settings screen. Every row reads its current value from
 * ViewerHelper, and every switch, seek bar or choice dialog writes the new value straight back
 * through a ViewerHelper setter. Click handlers named in the layout open a choice dialog; the
 * selection callback stores the value, reads it back with the matching getter to relabel the row
 * through FileUtils.setArrayItemText, then dismisses the dialog. Sub-pages are stacked in
 * optionViews, so the close button and the back key return to the main list before the activity
 * finishes. Settings are saved on pause, destroy, configuration change and state save, and a
 * backup file can be written and later restored from a popup list.
 */
package com.alvario.easyview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.TitleBarDialog;
import com.alvario.easyview.dialog.TouchDialog;
import com.alvario.easyview.ezview.PageTurnMode;
import com.alvario.easyview.ezview.SpecialCharMode;
import com.alvario.easyview.support.AdManager;
import com.alvario.easyview.support.AnalyticsLogger;
import com.alvario.easyview.support.Colors;
import com.alvario.easyview.support.ConfirmPolicy;
import com.alvario.easyview.support.FileScope;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.PinDialog;
import com.alvario.easyview.support.RewindOption;
import com.alvario.easyview.support.TapAction;
import com.alvario.easyview.support.ThemeHelper;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.easyview.o.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.book.nav.AlertHelper;
import app.book.nav.BookNavigator;
import app.book.nav.FileFormat;
import app.book.nav.FileUtils;
import app.book.nav.LanguageManager;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;

/**
 * The result starts at 0 in onCreate and becomes 1011 when a theme or an image back colour is
 * chosen, so the activity that started this one receives 1011 once either choice has been made.
 */
public class actOption extends AppCompatActivity {
    /**
     * Holds this activity so that lambdas and the anonymous SeekBar and TitleBarDialog listeners
     * can pass it to the helpers without qualifying this.
     */
    private final Activity activity = this;
    /**
     * Stack of opened sub-pages. showOptionLayer inserts each new layout at index 0, and
     * closeOptionLayerIfOpen only looks at index 0, so the page opened most recently is the one
     * that gets hidden. Closing hides the view but leaves it in the list, and the visible check on
     * get(0) decides whether anything is still open.
     */
    private final List<View> optionViews = new ArrayList<>();
    /**
     * Reassigned by setupBanner to the banner container each time it runs, including after a
     * configuration change.
     */
    private LinearLayout bannerLayout;
    /**
     * Built with this activity when the instance is created. setupBanner configures it, and the
     * pause, resume and destroy callbacks pause, resume and close its banners, each inside a try
     * that discards exceptions.
     */
    private final AdManager adManager = new AdManager(this);
    /**
     * Last values confirmed in the title-bar dialog. The same callback writes them to
     * ViewerHelper, and updateTitleBarText reads the settings rather than these fields.
     */
    private int titleBarMode = 0;
    private boolean titleBarOption1 = false;
    private boolean titleBarOption2 = false;

    /**
     * Menu item ids are the list positions assigned in ConfigFile_Restore, so getItemId indexes
     * the same list that built the menu; for example, the item added with id 2 restores
     * configFiles.get(2). A failed load shows only a toast and returns false. On success the
     * loaded values are saved before the confirmation alert is shown.
     */
    private boolean onRestoreMenuItemClicked(List list, MenuItem item) {
        String backupPath = ((File) list.get(item.getItemId())).getAbsolutePath();
        if (!ViewerHelper.loadFile(activity, backupPath)) {
            FileUtils.showToast(activity, R.string.msg_cfg_restore_error);
            return false;
        }
        // Saving right after the load writes the restored values out through the same path the
        // lifecycle callbacks use.
        ViewerHelper.saveSettings(activity);
        String option = FileUtils.getStringRes(activity, R.string.option_view_cfg_backup);
        String msg = FileUtils.getStringRes(activity, R.string.msg_cfg_restore_ok);
        AlertHelper.showAlert(activity, option, msg, true);
        return true;
    }

    /**
     * Applies the chosen mode to this activity at once through applyFullScreenMode, then relabels
     * txtFullScreen from getFullScreen, so the row shows the value that was actually stored.
     */
    private void onFullScreenSelected(DialogInterface d, int option) {
        ViewerHelper.applyFullScreenMode(activity, option, false);
        FileUtils.setArrayItemText(activity, R.id.txtFullScreen, R.array.arrFullScreen, ViewerHelper.getFullScreen());
        d.dismiss();
    }

    /**
     * The index is checked against the label array before the value list is read. txtViewLangClick
     * sizes both to the same length, so which maps position for position. Any exception is
     * discarded, and the finally block dismisses the dialog on every path, including the early
     * return. The new language is stored and shown on the row, and a toast asks for a restart.
     */
    private void onLanguageSelected(String[] label, List value, DialogInterface dialog, int which) {
        int index = which;
        try {
            if (label.length <= index) {
                return;
            }
            String lang = (String) value.get(index);
            ViewerHelper.setLanguage(this.activity, lang);
            String name = ViewerHelper.languageDisplayName(this, lang);
            TextView textView = (TextView) findViewById(R.id.txtViewLang);
            if (textView != null) {
                textView.setText(name);
            }
            FileUtils.showToast(this.activity, R.string.msg_app_restart_req);
        } catch (Exception e) {
        } finally {
            dialog.dismiss();
        }
    }

    // Returns to the main option list when a sub-page is open.
    private boolean closeOptionLayerIfOpen() {
        // Returns true only when the top stacked page was visible and is now hidden. With an empty
        // stack, or when that page is already hidden, nothing changes and the caller falls back to
        // its default: finish for the close button, the normal key handling for the back key.
        List<View> list = this.optionViews;
        if (list == null || list.size() <= 0 || !FileUtils.hideIfVisible(this.optionViews.get(0))) {
            return false;
        }
        // Restores the generic title that showOptionLayer replaced with the sub-page's title, then
        // brings the main list back.
        FileUtils.setTextResource(findViewById(R.id.txtOptionTitle), R.string.option);
        View main = findViewById(R.id.layoutOption_Main);
        FileUtils.showView(main);
        return true;
    }

    /**
     * Called from initViews and again from onConfigurationChanged. The ad-free flag is set before
     * the banner is added and the manager is initialised. Any exception ends the setup silently,
     * leaving the screen without a banner.
     */
    private void setupBanner() {
        try {
            this.adManager.setAdFree(ViewerHelper.isAdFree());
            LinearLayout bannerTop = (LinearLayout) findViewById(R.id.layoutBannerMain_Main);
            bannerLayout = bannerTop;
            adManager.addBanner(bannerTop);
            adManager.initialize(this);
        } catch (Exception e) {
        }
    }

    /**
     * The dialog position is turned into a FileScope with fromCode. The row is then relabelled
     * from arrFileIconType using the stored value's code, which is also the number
     * txtFileIconTypeClick preselects.
     */
    private void onFileIconTypeSelected(DialogInterface d, int option) {
        ViewerHelper.setFileIconType(FileScope.fromCode(option));
        FileUtils.setArrayItemText(activity, R.id.txtFileIconType, R.array.arrFileIconType, ViewerHelper.getFileIconType().getCode());
        d.dismiss();
    }

    /**
     * Orientation and theme are applied before refreshSettingViews fills the rows. The text and
     * image sections are hidden when ViewerHelper reports no support for them. The two _BT
     * sections are hidden only when proEnabled is false.
     */
    private void initViews() {
        ViewerHelper.applyExtraOrientation(this);
        applyTheme(true);
        setupBanner();
        refreshSettingViews();
        if (!ViewerHelper.isTextSupported()) {
            View textView = findViewById(R.id.layout_TextView);
            FileUtils.hideIfVisible(textView);
        }
        if (!ViewerHelper.isImageSupported()) {
            View imageView = findViewById(R.id.layout_ImageView);
            FileUtils.hideIfVisible(imageView);
        }
        if (!ViewerHelper.proEnabled) {
            View btText = findViewById(R.id.layoutOption_Text_BT);
            FileUtils.hideIfVisible(btText);
            View btImage = findViewById(R.id.layoutOption_Image_BT);
            FileUtils.hideIfVisible(btImage);
        }
    }

    /**
     * Hides the whole option layout only while ViewerHelper.isLoaded() returns true. onPause,
     * onStop and onDestroy call it, and onRestart and onResume call showOptionLayout to undo it.
     */
    private void hideOptionLayoutIfVisible() {
        if (!ViewerHelper.isLoaded()) {
            return;
        }
        View layout = findViewById(R.id.layoutOption);
        FileUtils.hideIfVisible(layout);
    }

    /**
     * Copies every setting from ViewerHelper into its row and attaches the write-back listener for
     * each switch. Each view is null-checked, so a layout without a given row skips that row
     * instead of failing. Click listeners read isChecked() when the click arrives, after the
     * switch has toggled, so the value stored is the new state.
     */
    private void refreshSettingViews() {
        try {
            // If the package info cannot be found, only the stack trace is printed; the version
            // row keeps its layout text and the rest of the refresh continues.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            TextView txtAppVer = (TextView) findViewById(R.id.txtAppVer);
            if (txtAppVer != null) {
                txtAppVer.setText(FileUtils.getStringRes(this, R.string.option_ver_app) + " " + version);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // The current language comes from a LanguageManager built over arrLang, the same array
        // txtViewLangClick offers in its dialog.
        LanguageManager lang = new LanguageManager(this, R.array.arrLang);
        String langName = ViewerHelper.languageDisplayName(this, lang.getCurrentValue());
        TextView txtViewLang = (TextView) findViewById(R.id.txtViewLang);
        if (txtViewLang != null) {
            txtViewLang.setText(langName);
        }
        // The theme row index comes from ThemeHelper.getThemeIndex, while txtAppThemeClick works
        // out its preselection itself from the theme name.
        FileUtils.setArrayItemText(this, R.id.txtAppTheme, R.array.arrAppTheme, ThemeHelper.getThemeIndex(ViewerHelper.getThemeName()));
        TextView txtDefPath = (TextView) findViewById(R.id.txtDefPath);
        if (txtDefPath != null) {
            txtDefPath.setText(FileUtils.displayPath(this, ViewerHelper.getDefaultPath()));
        }
        // Rotation, full screen, keep screen and back key rows use the stored index directly; the
        // open-next and read-done rows use the code of the stored enum.
        FileUtils.setArrayItemText(this, R.id.txtScreenRotate, R.array.arrScreenRotate, ViewerHelper.getScreenOrientation());
        FileUtils.setArrayItemText(this, R.id.txtFullScreen, R.array.arrFullScreen, ViewerHelper.getFullScreen());
        FileUtils.setArrayItemText(this, R.id.txtKeepScreen, R.array.arrKeepScreen, ViewerHelper.getKeepScreen());
        FileUtils.setArrayItemText(this, R.id.txtBackKey, R.array.arrBackKey, ViewerHelper.getKeyBack());
        FileUtils.setArrayItemText(this, R.id.txtOpenNext, R.array.arrOpenNext, ViewerHelper.getFileNext().getCode());
        FileUtils.setArrayItemText(this, R.id.txtReadDone, R.array.arrReadDone, ViewerHelper.getFileFinish().getCode());
        FileUtils.setArrayItemText(this, R.id.txtOpenStart, R.array.arrOpenStart, ViewerHelper.getFileStartup());
        // The title-bar row combines the mode with the battery flag, so it is built by
        // updateTitleBarText, which the title-bar dialog also calls.
        updateTitleBarText();
        SwitchCompat chkProtectUse = (SwitchCompat) findViewById(R.id.chkProtectUse);
        if (chkProtectUse != null) {
            // This switch shows ViewerHelper.isLoaded() and writes the new checked state through
            // clearLoadedFlag. isLoaded() is also what hideOptionLayoutIfVisible checks.
            chkProtectUse.setChecked(ViewerHelper.isLoaded());
            chkProtectUse.setOnClickListener(v -> ViewerHelper.clearLoadedFlag(chkProtectUse.isChecked()));
        }
        SwitchCompat chkQuickMenuUse = (SwitchCompat) findViewById(R.id.chkQuickMenuUse);
        if (chkQuickMenuUse != null) {
            chkQuickMenuUse.setChecked(ViewerHelper.isQuickMenu());
            chkQuickMenuUse.setOnClickListener(v -> ViewerHelper.setQuickMenu(chkQuickMenuUse.isChecked()));
        }
        SwitchCompat chkFileHighLight = (SwitchCompat) findViewById(R.id.chkFileHighLight);
        if (chkFileHighLight != null) {
            chkFileHighLight.setChecked(ViewerHelper.isFileHighLight());
            chkFileHighLight.setOnClickListener(v -> ViewerHelper.setFileHighLight(chkFileHighLight.isChecked()));
        }
        SwitchCompat chkFileHighLight_Old = (SwitchCompat) findViewById(R.id.chkFileHighLight_Old);
        if (chkFileHighLight_Old != null) {
            chkFileHighLight_Old.setChecked(ViewerHelper.isFileHighLightOld());
            chkFileHighLight_Old.setOnClickListener(v -> ViewerHelper.setFileHighLightOld(chkFileHighLight_Old.isChecked()));
        }
        SwitchCompat chkFileHighLight_Done = (SwitchCompat) findViewById(R.id.chkFileHighLight_Done);
        if (chkFileHighLight_Done != null) {
            chkFileHighLight_Done.setChecked(ViewerHelper.isFileHighLightDone());
            chkFileHighLight_Done.setOnClickListener(v -> ViewerHelper.setFileHighLightDone(chkFileHighLight_Done.isChecked()));
        }
        SwitchCompat chkView_Gesture_Bright = (SwitchCompat) findViewById(R.id.chkView_Gesture_Bright);
        if (chkView_Gesture_Bright != null) {
            chkView_Gesture_Bright.setChecked(ViewerHelper.isGestureBright());
            chkView_Gesture_Bright.setOnClickListener(v -> ViewerHelper.setGestureBright(chkView_Gesture_Bright.isChecked()));
        }
        // The brightness-use flag is read once here. The switch click is routed to
        // onBrightUseToggled, which also refreshes the window.
        boolean isBrightUse = ViewerHelper.isBrightnessUse();
        SwitchCompat chkBrightUse = (SwitchCompat) findViewById(R.id.chkBrightUse);
        if (chkBrightUse != null) {
            chkBrightUse.setChecked(isBrightUse);
            chkBrightUse.setOnClickListener(v -> onBrightUseToggled(chkBrightUse, v));
        }
        SeekBar seekScreenBright = (SeekBar) findViewById(R.id.seekScreenBright);
        if (seekScreenBright != null) {
            // Progress runs from 0 to 100, and the starting value comes from getBrightness for
            // this activity. The listener is attached after setProgress, so this initial fill
            // triggers no callback.
            seekScreenBright.setMax(100);
            seekScreenBright.setProgress(ViewerHelper.getBrightness(this));
            seekScreenBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    // Only changes made by the user store a brightness; programmatic progress
                    // changes arrive with fromUser false and are ignored. Each accepted step both
                    // stores the value and refreshes the window, so the screen follows the thumb
                    // as it moves.
                    if (!fromUser) return;
                    ViewerHelper.setBrightness(activity, p);
                    ViewerHelper.updateScreenBrightnessWindow(activity);
                }

                // Nothing is needed when a drag starts or ends, because every step is already
                // applied in onProgressChanged.
                @Override
                public void onStartTrackingTouch(SeekBar s) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar s) {
                }
            });
        }
        // The sorting, progress-message and network switches below each write their new checked
        // state through the matching ViewerHelper setter.
        SwitchCompat chkFileSortAI = (SwitchCompat) findViewById(R.id.chkFileSortAI);
        if (chkFileSortAI != null) {
            chkFileSortAI.setChecked(ViewerHelper.isFileSortAi());
            chkFileSortAI.setOnClickListener(v -> ViewerHelper.setFileSortAi(chkFileSortAI.isChecked()));
        }
        SwitchCompat chkShowProcessMsg = (SwitchCompat) findViewById(R.id.chkShowProcessMsg);
        if (chkShowProcessMsg != null) {
            chkShowProcessMsg.setChecked(ViewerHelper.isMsgProcess());
            chkShowProcessMsg.setOnClickListener(v -> ViewerHelper.setMsgProcess(chkShowProcessMsg.isChecked()));
        }
        SwitchCompat chkMuteTouchSound = (SwitchCompat) findViewById(R.id.chkMuteTouchSound);
        if (chkMuteTouchSound != null) {
            chkMuteTouchSound.setChecked(ViewerHelper.isTouchSoundMute());
            // The mute switch goes through onMuteTouchSoundToggled, because a change also
            // reapplies applyExtraOrientation.
            chkMuteTouchSound.setOnClickListener(v -> onMuteTouchSoundToggled(chkMuteTouchSound, v));
        }
        SwitchCompat chkNetwork_List_Wifi = (SwitchCompat) findViewById(R.id.chkNetwork_List_Wifi);
        if (chkNetwork_List_Wifi != null) {
            chkNetwork_List_Wifi.setChecked(ViewerHelper.isNetworkListWifi());
            chkNetwork_List_Wifi.setOnClickListener(v -> ViewerHelper.setNetworkListWifi(chkNetwork_List_Wifi.isChecked()));
        }
        SwitchCompat chkNetwork_Down_Wifi = (SwitchCompat) findViewById(R.id.chkNetwork_Down_Wifi);
        if (chkNetwork_Down_Wifi != null) {
            chkNetwork_Down_Wifi.setChecked(ViewerHelper.isNetworkDownWifi());
            chkNetwork_Down_Wifi.setOnClickListener(v -> ViewerHelper.setNetworkDownWifi(chkNetwork_Down_Wifi.isChecked()));
        }
        SwitchCompat chkNetwork_FileDownAll = (SwitchCompat) findViewById(R.id.chkNetwork_FileDownAll);
        if (chkNetwork_FileDownAll != null) {
            chkNetwork_FileDownAll.setChecked(ViewerHelper.isNetworkDownAll());
            chkNetwork_FileDownAll.setOnClickListener(v -> ViewerHelper.setNetworkDownAll(chkNetwork_FileDownAll.isChecked()));
        }
        // The choice rows below follow the same pattern: the stored index, or an enum code,
        // selects the entry shown from the named array. All six button rows share
        // arrBT_ButtonType.
        FileUtils.setArrayItemText(this, R.id.txtModeBW, R.array.arrModeBW, ViewerHelper.getModeBw());
        FileUtils.setArrayItemText(this, R.id.txtSoftKeyColor, R.array.arrSoftKeyColor, ViewerHelper.getNaviBarColor());
        FileUtils.setArrayItemText(this, R.id.txtFileIconType, R.array.arrFileIconType, ViewerHelper.getFileIconType().getCode());
        FileUtils.setArrayItemText(this, R.id.txtFileCloseConfirm, R.array.arrFileClose, ViewerHelper.getKeyBackFile());
        FileUtils.setArrayItemText(this, R.id.txtFileOverWrite, R.array.arrFileOverWrite, ViewerHelper.getFileOverwrite());
        FileUtils.setArrayItemText(this, R.id.txtViewFileSort, R.array.arrViewFileSort, ViewerHelper.getFileSortViewed());
        FileUtils.setArrayItemText(this, R.id.txtOptionButton_Position, R.array.arrButtonPosition, ViewerHelper.getOptionButtonPosition());
        FileUtils.setArrayItemText(this, R.id.txtOptionButton_Transparent, R.array.arrButtonTransparency, ViewerHelper.getOptionButtonTransparency());
        FileUtils.setArrayItemText(this, R.id.txtTextView_PageMove, R.array.arrTextView_PageMove, ViewerHelper.getPageMove());
        FileUtils.setArrayItemText(this, R.id.txtTextView_Ani, R.array.arrPageAni, ViewerHelper.getPageAniText());
        // Enum-backed settings are shown by their getCode(), the same number the matching
        // selection callback converts back with fromCode.
        FileUtils.setArrayItemText(this, R.id.txtTextView_TTS_IgnoreChar, R.array.arrTTS_IgnoreChar, ViewerHelper.getTtsSpecIgnore().getCode());
        FileUtils.setArrayItemText(this, R.id.txtTextView_BT_PlayPause, R.array.arrBT_ButtonType, ViewerHelper.getPlayPauseButton().getCode());
        FileUtils.setArrayItemText(this, R.id.txtTextView_BT_Prev, R.array.arrBT_ButtonType, ViewerHelper.getPrevButton().getCode());
        FileUtils.setArrayItemText(this, R.id.txtTextView_BT_Next, R.array.arrBT_ButtonType, ViewerHelper.getNextButton().getCode());
        FileUtils.setArrayItemText(this, R.id.txtImageView_BT_PlayPause, R.array.arrBT_ButtonType, ViewerHelper.getPlayPauseImage().getCode());
        FileUtils.setArrayItemText(this, R.id.txtImageView_BT_Prev, R.array.arrBT_ButtonType, ViewerHelper.getPrevImage().getCode());
        FileUtils.setArrayItemText(this, R.id.txtImageView_BT_Next, R.array.arrBT_ButtonType, ViewerHelper.getBtNextImage().getCode());
        FileUtils.setArrayItemText(this, R.id.txtImageView_BackColor, R.array.arrBackColor, ViewerHelper.getColorBackMode());
        FileUtils.setArrayItemText(this, R.id.txtImageView_PageMove, R.array.arrImageView_PageMove, ViewerHelper.getPageMoveImage());
        FileUtils.setArrayItemText(this, R.id.txtImageView_PageHorz, R.array.arrImageView_Swipe_Horz, ViewerHelper.getPageMoveScrollHorzImage());
        FileUtils.setArrayItemText(this, R.id.txtImageView_Ani, R.array.arrPageAni, ViewerHelper.getPageAniImage());
        // The TTS, image, EPUB, button, touch, scroll and zoom switches for the text viewer come
        // next, each writing its state through its own setter.
        SwitchCompat chkTextView_TTS_LangSelect = (SwitchCompat) findViewById(R.id.chkTextView_TTS_LangSelect);
        if (chkTextView_TTS_LangSelect != null) {
            chkTextView_TTS_LangSelect.setChecked(ViewerHelper.isTtsLangSelect());
            chkTextView_TTS_LangSelect.setOnClickListener(v -> ViewerHelper.setTtsLangSelect(chkTextView_TTS_LangSelect.isChecked()));
        }
        SwitchCompat chkTextView_TTS_TelStop = (SwitchCompat) findViewById(R.id.chkTextView_TTS_TelStop);
        if (chkTextView_TTS_TelStop != null) {
            chkTextView_TTS_TelStop.setChecked(ViewerHelper.isTtsStopTel());
            chkTextView_TTS_TelStop.setOnClickListener(v -> ViewerHelper.setTtsStopTel(chkTextView_TTS_TelStop.isChecked()));
        }
        SwitchCompat chkTextView_TTS_Noti = (SwitchCompat) findViewById(R.id.chkTextView_TTS_Noti);
        if (chkTextView_TTS_Noti != null) {
            chkTextView_TTS_Noti.setChecked(ViewerHelper.isTtsNotibar());
            chkTextView_TTS_Noti.setOnClickListener(v -> ViewerHelper.setTtsNotibar(chkTextView_TTS_Noti.isChecked()));
        }
        SwitchCompat chkTextView_ImgUse = (SwitchCompat) findViewById(R.id.chkTextView_ImgUse);
        if (chkTextView_ImgUse != null) {
            chkTextView_ImgUse.setChecked(ViewerHelper.isViewImage());
            chkTextView_ImgUse.setOnClickListener(v -> ViewerHelper.setViewImage(chkTextView_ImgUse.isChecked()));
        }
        SwitchCompat chkTextView_EpubFontUse = (SwitchCompat) findViewById(R.id.chkTextView_EpubFontUse);
        if (chkTextView_EpubFontUse != null) {
            chkTextView_EpubFontUse.setChecked(ViewerHelper.isFontUse());
            // Turning EPUB fonts on or off also calls BookNavigator.setEnabled, using the value
            // read back from ViewerHelper rather than the switch state.
            chkTextView_EpubFontUse.setOnClickListener(v -> {
                ViewerHelper.setFontUse(chkTextView_EpubFontUse.isChecked());
                BookNavigator.setEnabled(ViewerHelper.isFontUse());
            });
        }
        SwitchCompat chkTextView_EpubLinkUse = (SwitchCompat) findViewById(R.id.chkTextView_EpubLinkUse);
        if (chkTextView_EpubLinkUse != null) {
            chkTextView_EpubLinkUse.setChecked(ViewerHelper.isViewLink());
            chkTextView_EpubLinkUse.setOnClickListener(v -> ViewerHelper.setViewLink(chkTextView_EpubLinkUse.isChecked()));
        }
        SwitchCompat chkTextView_BT_Use = (SwitchCompat) findViewById(R.id.chkTextView_BT_Use);
        if (chkTextView_BT_Use != null) {
            chkTextView_BT_Use.setChecked(ViewerHelper.isBtUse());
            chkTextView_BT_Use.setOnClickListener(v -> ViewerHelper.setBtUse(chkTextView_BT_Use.isChecked()));
        }
        SwitchCompat chkTextView_BT_KeepConnect = (SwitchCompat) findViewById(R.id.chkTextView_BT_KeepConnect);
        if (chkTextView_BT_KeepConnect != null) {
            chkTextView_BT_KeepConnect.setChecked(ViewerHelper.isBtConnectionKeep());
            chkTextView_BT_KeepConnect.setOnClickListener(v -> ViewerHelper.setBtConnectionKeep(chkTextView_BT_KeepConnect.isChecked()));
        }
        SwitchCompat chkTextView_TouchReverse = (SwitchCompat) findViewById(R.id.chkTextView_TouchReverse);
        if (chkTextView_TouchReverse != null) {
            chkTextView_TouchReverse.setChecked(ViewerHelper.isTouchReverseText());
            chkTextView_TouchReverse.setOnClickListener(v -> ViewerHelper.setTouchReverse(chkTextView_TouchReverse.isChecked()));
        }
        SwitchCompat chkTextView_ScrollSmooth = (SwitchCompat) findViewById(R.id.chkTextView_ScrollSmooth);
        if (chkTextView_ScrollSmooth != null) {
            chkTextView_ScrollSmooth.setChecked(ViewerHelper.isScrollSmooth());
            chkTextView_ScrollSmooth.setOnClickListener(v -> ViewerHelper.setScrollSmooth(chkTextView_ScrollSmooth.isChecked()));
        }
        SwitchCompat chkTextView_PagePrevLine = (SwitchCompat) findViewById(R.id.chkTextView_PagePrevLine);
        if (chkTextView_PagePrevLine != null) {
            chkTextView_PagePrevLine.setChecked(ViewerHelper.isPagePrevLine());
            chkTextView_PagePrevLine.setOnClickListener(v -> ViewerHelper.setPagePrevLine(chkTextView_PagePrevLine.isChecked()));
        }
        SwitchCompat chkTextView_VolKey = (SwitchCompat) findViewById(R.id.chkTextView_VolKey);
        if (chkTextView_VolKey != null) {
            chkTextView_VolKey.setChecked(ViewerHelper.isKeyVolume());
            chkTextView_VolKey.setOnClickListener(v -> ViewerHelper.setKeyVolume(chkTextView_VolKey.isChecked()));
        }
        SwitchCompat chkTextView_DragPage = (SwitchCompat) findViewById(R.id.chkTextView_DragPage);
        if (chkTextView_DragPage != null) {
            chkTextView_DragPage.setChecked(ViewerHelper.isPageMoveScroll());
            chkTextView_DragPage.setOnClickListener(v -> ViewerHelper.setPageMoveScroll(chkTextView_DragPage.isChecked()));
        }
        SwitchCompat chkTextView_PageHorz = (SwitchCompat) findViewById(R.id.chkTextView_PageHorz);
        if (chkTextView_PageHorz != null) {
            chkTextView_PageHorz.setChecked(ViewerHelper.isPageMoveScrollHorz());
            chkTextView_PageHorz.setOnClickListener(v -> ViewerHelper.setPageMoveScrollHorz(chkTextView_PageHorz.isChecked()));
        }
        SwitchCompat chkTextView_ZoomVert = (SwitchCompat) findViewById(R.id.chkTextView_ZoomVert);
        if (chkTextView_ZoomVert != null) {
            chkTextView_ZoomVert.setChecked(ViewerHelper.isZoomVert());
            chkTextView_ZoomVert.setOnClickListener(v -> ViewerHelper.setZoomVert(chkTextView_ZoomVert.isChecked()));
        }
        SwitchCompat chkTextView_ZoomHorz = (SwitchCompat) findViewById(R.id.chkTextView_ZoomHorz);
        if (chkTextView_ZoomHorz != null) {
            chkTextView_ZoomHorz.setChecked(ViewerHelper.isZoomHorz());
            chkTextView_ZoomHorz.setOnClickListener(v -> ViewerHelper.setZoomHorz(chkTextView_ZoomHorz.isChecked()));
        }
        // The image viewer switches mirror the text viewer ones, but use their own Image setters,
        // so the two viewers keep separate values.
        SwitchCompat chkImageView_TouchReverse = (SwitchCompat) findViewById(R.id.chkImageView_TouchReverse);
        if (chkImageView_TouchReverse != null) {
            chkImageView_TouchReverse.setChecked(ViewerHelper.isTouchReverseImage());
            chkImageView_TouchReverse.setOnClickListener(v -> ViewerHelper.setTouchReverseImage(chkImageView_TouchReverse.isChecked()));
        }
        SwitchCompat chkImageView_BT_Use = (SwitchCompat) findViewById(R.id.chkImageView_BT_Use);
        if (chkImageView_BT_Use != null) {
            chkImageView_BT_Use.setChecked(ViewerHelper.isBtUseImage());
            chkImageView_BT_Use.setOnClickListener(v -> ViewerHelper.setBtUseImage(chkImageView_BT_Use.isChecked()));
        }
        SwitchCompat chkImageView_BT_KeepConnect = (SwitchCompat) findViewById(R.id.chkImageView_BT_KeepConnect);
        if (chkImageView_BT_KeepConnect != null) {
            chkImageView_BT_KeepConnect.setChecked(ViewerHelper.isBtConnectionKeepImage());
            chkImageView_BT_KeepConnect.setOnClickListener(v -> ViewerHelper.setBtConnectionKeepImage(chkImageView_BT_KeepConnect.isChecked()));
        }
        SwitchCompat chkImageView_VolKey = (SwitchCompat) findViewById(R.id.chkImageView_VolKey);
        if (chkImageView_VolKey != null) {
            chkImageView_VolKey.setChecked(ViewerHelper.isKeyVolumeImage());
            chkImageView_VolKey.setOnClickListener(v -> ViewerHelper.setKeyVolumeImage(chkImageView_VolKey.isChecked()));
        }
        SwitchCompat chkImageView_DragPage = (SwitchCompat) findViewById(R.id.chkImageView_DragPage);
        if (chkImageView_DragPage != null) {
            chkImageView_DragPage.setChecked(ViewerHelper.isPageMoveScrollImage());
            chkImageView_DragPage.setOnClickListener(v -> ViewerHelper.setPageMoveScrollImage(chkImageView_DragPage.isChecked()));
        }
        SwitchCompat chkImageView_ZoomKeep = (SwitchCompat) findViewById(R.id.chkImageView_ZoomKeep);
        if (chkImageView_ZoomKeep != null) {
            chkImageView_ZoomKeep.setChecked(ViewerHelper.isZoomKeep());
            chkImageView_ZoomKeep.setOnClickListener(v -> ViewerHelper.setZoomKeep(chkImageView_ZoomKeep.isChecked()));
        }
        SwitchCompat chkImageView_PageMove_ZoomIgnore = (SwitchCompat) findViewById(R.id.chkImageView_PageMove_ZoomIgnore);
        if (chkImageView_PageMove_ZoomIgnore != null) {
            chkImageView_PageMove_ZoomIgnore.setChecked(ViewerHelper.isPageMoveZoomIgnore());
            chkImageView_PageMove_ZoomIgnore.setOnClickListener(v -> ViewerHelper.setPageMoveZoomIgnore(chkImageView_PageMove_ZoomIgnore.isChecked()));
        }
    }

    /**
     * Makes the whole option layout visible again. It is the counterpart of
     * hideOptionLayoutIfVisible and is called on restart and on resume.
     */
    private void showOptionLayout() {
        View view = findViewById(R.id.layoutOption);
        FileUtils.showView(view);
    }

    /**
     * Stores the new switch state, then pushes it to the window. The same window refresh follows
     * each seek-bar change and runs again in onResume.
     */
    private void onBrightUseToggled(SwitchCompat chkBrightUse, View v) {
        boolean isBrightUse = chkBrightUse.isChecked();
        ViewerHelper.setBrightnessUse(activity, isBrightUse);
        ViewerHelper.updateScreenBrightnessWindow(activity);
    }

    /**
     * Applies the theme from the settings. When checkLoaded is true, or the current theme is not
     * black, it then recolours this screen: window background, rounded title backgrounds, back
     * icon, panel backgrounds, section icons, and white or help-coloured text. Both callers,
     * initViews and onAppThemeSelected, pass true, so the recolouring always runs from them.
     */
    private void applyTheme(boolean checkLoaded) {
        ThemeHelper.applyThemeFromSettings(this, checkLoaded);
        // With a false argument and the black theme, the view colours are left as the layout and
        // applyThemeFromSettings set them.
        if ((checkLoaded) || (!ThemeHelper.getCurrentTheme().equalsIgnoreCase("black"))) {
            getWindow().setBackgroundDrawableResource(Colors.background);
            Integer[] iconIds = new Integer[]{R.id.txtOptionTitle_Design, R.id.txtOptionTitle_App, R.id.txtOptionTitle_Network, R.id.txtOptionTitle_TextView, R.id.txtOptionTitle_ImageView, R.id.txtOptionTitle_Pass, R.id.txtTitle_Option_QA, R.id.txtTitle_Option_Lic};
            ThemeHelper.setBackgroundStyleByIds(this, "btn_round_black", false, iconIds);
            ThemeHelper.setIconById(this, R.id.btnOptionClose, "ic_btn_back_close");
            Integer[] ids = new Integer[]{R.id.layoutOption_App, R.id.layoutOption_Main, R.id.layoutOption_Design, R.id.layoutOption_Network, R.id.layoutOption_Text, R.id.layoutOption_Image};
            // The background colour resource is read as a string and parsed with Color.parseColor,
            // so it must hold text that parseColor accepts, such as #RRGGBB or #AARRGGBB. The same
            // Colors.background resource was just set as the window drawable.
            ThemeHelper.setBackgroundColorsByIds(this, true, Color.parseColor(FileUtils.getStringRes(this, Colors.background)), ids);
            ThemeHelper.setTextColorsByIds(this, R.color.color_white, R.id.txtOptionTitle, R.id.txtOption_Design, R.id.txtOption_App, R.id.txtOption_Pass, R.id.txtOption_Network, R.id.txtOption_TextView, R.id.txtOption_ImageView, R.id.txtOption_ConfigBackup, R.id.txtOption_PermSD, R.id.txtOption_QA, R.id.txtOption_Lic);
            Integer[] gray = new Integer[]{R.id.txtOption_Design_Info, R.id.txtOption_App_Info, R.id.txtOption_Pass_Info, R.id.txtOption_Network_Info, R.id.txtOption_TextView_Info, R.id.txtOption_ImageView_Info, R.id.txtOption_ConfigBackup_Info, R.id.txtOption_PermSD_Info};
            ThemeHelper.setTextColorsByIds(this, R.color.color_white_help, gray);
            ThemeHelper.setIconById(this, R.id.imgOption_Design, "ic_device_sd");
            ThemeHelper.setIconById(this, R.id.imgOption_App, "ic_file_folder");
            ThemeHelper.setIconById(this, R.id.imgOption_Network, "ic_device_ftp");
            ThemeHelper.setIconById(this, R.id.imgOption_TextView, "ic_file_txt");
            ThemeHelper.setIconById(this, R.id.imgOption_ImageView, "ic_file_img");
            ThemeHelper.setIconById(this, R.id.imgOption_PermSD, "ic_btn_sd_usb");
            ThemeHelper.setIconById(this, R.id.imgOption_QA, "ic_btn_chat");
            ThemeHelper.setIconById(this, R.id.imgOption_Lic, "ic_btn_lic");
            // Labels and switches on the sub-pages get the same white as the titles on the main
            // list. The few ids listed more than once get the same colour each time.
            Integer[] white = new Integer[]{R.id.txtDialogAppName, R.id.txtAppVer, R.id.txtViewLangInfo, R.id.txtViewLang, R.id.txtAppTheme_Info, R.id.txtAppTheme, R.id.txtOption_ConfigBackup, R.id.txtCacheDeleteInfo, R.id.txtIconCacheDeleteInfo, R.id.txtWorkPathInfo, R.id.txtDefPath, R.id.txtOption_PermSD, R.id.txtScreenRotateInfo, R.id.txtScreenRotate, R.id.txtFullScreenInfo, R.id.txtFullScreen, R.id.txtKeepScreenInfo, R.id.txtKeepScreen, R.id.txtViewTitleBarInfo, R.id.txtViewTitleBar, R.id.txtBackKeyInfo, R.id.txtBackKey, R.id.txtOpenNextInfo, R.id.txtOpenNext, R.id.txtReadDoneInfo, R.id.txtReadDone, R.id.txtOpenStartInfo, R.id.txtOpenStart,
                    R.id.txtAppPassword, R.id.txtAppPass, R.id.chkProtectUse, R.id.txtView_Etc, R.id.txtModeBW_Name, R.id.txtModeBW, R.id.txtSoftKeyColor_Name, R.id.txtSoftKeyColor, R.id.txtView_OptionButton, R.id.txtOptionButton_Position_Name, R.id.txtOptionButton_Position, R.id.txtOptionButton_Transparent_Name, R.id.txtOptionButton_Transparent, R.id.chkQuickMenuUse, R.id.txtFileIconTypeInfo, R.id.txtFileIconType, R.id.txtFileCloseConfirmInfo, R.id.txtFileCloseConfirm, R.id.txtView_Gesture, R.id.chkView_Gesture_Bright, R.id.txtView_Gesture_Bright_Vert, R.id.txtView_Gesture_Bright_Horz, R.id.txtBrightUse, R.id.chkBrightUse,
                    R.id.txtView_FileList, R.id.chkFileHighLight, R.id.chkFileHighLight_Old, R.id.chkFileHighLight_Done, R.id.txtViewFileSort_Name, R.id.txtViewFileSort, R.id.chkFileSortAI, R.id.chkShowProcessMsg, R.id.txtTextView_PageMove_Name, R.id.txtFileManagerTitle, R.id.txtFileOverWriteInfo, R.id.txtFileOverWrite, R.id.txtView_Network, R.id.chkNetworkType, R.id.chkNetwork_List_Wifi, R.id.chkNetwork_Down_Wifi, R.id.chkNetwork_FileDownAll, R.id.txtTextView_PageMove, R.id.txtTextView_Touch, R.id.txtTextView_Ani_Name, R.id.txtTextView_Ani, R.id.txtTextView_TTS, R.id.chkTextView_TTS_LangSelect,
                    R.id.chkTextView_TTS_TelStop, R.id.chkTextView_TTS_Noti, R.id.txtTextView_TTS_IgnoreChar_Name, R.id.txtTextView_TTS_IgnoreChar, R.id.chkTextView_TTS_SpecIgnore, R.id.txtTextView_ImgUse_Title, R.id.chkTextView_ImgUse, R.id.txtTextView_EpubFontUse_Title, R.id.chkTextView_EpubFontUse, R.id.chkTextView_EpubLinkUse, R.id.txtTextView_BT, R.id.chkTextView_BT_Use, R.id.chkTextView_BT_KeepConnect, R.id.txtTextView_BT_PlayPause, R.id.txtTextView_BT_PlayPause_info, R.id.txtTextView_BT_Prev, R.id.txtTextView_BT_Prev_info, R.id.txtTextView_BT_Next, R.id.txtTextView_BT_Next_info, R.id.txtTextView_Etc, R.id.chkTextView_TouchReverse, R.id.chkTextView_ScrollSmooth, R.id.chkTextView_PagePrevLine,
                    R.id.chkTextView_VolKey, R.id.chkTextView_DragPage, R.id.chkTextView_PageHorz, R.id.chkTextView_ZoomVert, R.id.chkTextView_ZoomHorz, R.id.txtImageView_PageMove_Name, R.id.txtImageView_PageMove, R.id.txtView_Gesture_Text_Vert, R.id.txtView_Gesture_Text_Horz, R.id.txtImageView_Touch, R.id.txtImageView_Ani_Name, R.id.txtImageView_Ani, R.id.txtImageView_BT, R.id.chkImageView_BT_Use, R.id.txtImageView_BT_Info, R.id.chkImageView_BT_KeepConnect, R.id.txtImageView_BT_PlayPause, R.id.txtImageView_BT_PlayPause_info, R.id.txtImageView_BT_Prev, R.id.txtImageView_BT_Prev_info,
                    R.id.txtImageView_BT_Next, R.id.txtImageView_BT_Next_info, R.id.txtImageView_Etc, R.id.chkImageView_TouchReverse, R.id.chkImageView_VolKey, R.id.txtImageView_BackColor_Name, R.id.txtImageView_BackColor, R.id.chkImageView_DragPage, R.id.txtImageView_PageHorz_Name, R.id.txtImageView_PageHorz, R.id.chkImageView_ZoomKeep, R.id.chkImageView_PageMove_ZoomIgnore, R.id.txtImageView_EtcInfo, R.id.txtBoardQA, R.id.txtOptionTerm, R.id.chkMuteTouchSound,
                    R.id.txtOption_App_Text, R.id.txtOption_App_Image, R.id.txtOption_CfgRestore, R.id.txtAppPassDel};
            ThemeHelper.setTextColorsByIds(this, R.color.color_white, white);
            // Help and info lines use color_white_help, matching the descriptions on the main
            // list.
            Integer[] light = new Integer[]{R.id.txtAppUpdate_Help, R.id.txtViewLang2, R.id.txtAppTheme_Help, R.id.txtOption_ConfigBackup_Info, R.id.txtCacheDelete_help, R.id.txtIconCacheDelete_help, R.id.txtWorkPath, R.id.txtOption_PermSD_Info, R.id.txtScreenRotate_help, R.id.txtFullScreen_help, R.id.txtKeepScreen_help, R.id.txtViewTitleBar_help, R.id.txtBackKey_help, R.id.txtOpenNext_help, R.id.txtReadDone_help, R.id.txtOpenStart_help, R.id.txtAppPass_Help, R.id.txtProtectUse_Help,
                    R.id.txtModeBW_Info, R.id.txtViewFileSort_Info, R.id.txtFileSortAI_Info, R.id.txtShowProcessMsg_Info, R.id.txtView_Gesture_Bright_Info,
                    R.id.txtTextView_ImgUse_Info, R.id.txtTextView_BT_Info, R.id.txtTextView_TTS_TelStop_Help, R.id.txtTextView_TTS_Noti_Help,
                    R.id.txtTextView_PageMoveInfo, R.id.txtTextView_TouchInfo, R.id.txtTextView_AniInfo, R.id.txtImageView_PageMoveInfo,
                    R.id.txtImageView_TouchInfo, R.id.txtImageView_AniInfo, R.id.txtTextView_TouchReverse_Info, R.id.txtImageView_TouchReverse_Info,
                    R.id.txtOption_ConfigBackup_Info, R.id.txtQuickMenu_Help, R.id.txtMuteTouchSound_Info, R.id.txtNetwork_Down_Wifi_Info,
                    R.id.txtNetwork_FileDownAll_Info};
            ThemeHelper.setTextColorsByIds(this, R.color.color_white_help, light);
        }
    }

    /**
     * Language, app init, default settings (only when prefs are not ready yet) and theme are all
     * handled before setContentView, so the layout is inflated after them. The exception handler
     * is installed and the analytics event logged before initViews fills the rows. The result
     * starts at 0, the value of Activity.RESULT_CANCELED, until a theme or image back colour
     * change raises it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewerHelper.loadLanguage(this);
        ViewerHelper.initApp(this);
        if (!ViewerHelper.isPrefsReady()) {
            ViewerHelper.initSettings(this);
        }
        ViewerHelper.refreshTheme(this);
        setContentView(R.layout.activity_option);
        ViewerHelper.installExceptionHandler(this);
        AnalyticsLogger.logContentSelect(this);
        initViews();
        setResult(0);
    }

    /**
     * Stores the chosen file-close index and relabels the row from the stored value. Like every
     * choice callback here, it dismisses the dialog itself, because a single-choice list does not
     * close on a tap.
     */
    private void onFileCloseConfirmSelected(DialogInterface d, int option) {
        ViewerHelper.setKeyBackFile(option);
        FileUtils.setArrayItemText(activity, R.id.txtFileCloseConfirm, R.array.arrFileClose, ViewerHelper.getKeyBackFile());
        d.dismiss();
    }

    /**
     * Same store, relabel and dismiss order for the viewed-file sort choice, which
     * txtViewFileSortClick preselects from getFileSortViewed.
     */
    private void onViewFileSortSelected(DialogInterface d, int option) {
        ViewerHelper.setViewFileSort(option);
        FileUtils.setArrayItemText(activity, R.id.txtViewFileSort, R.array.arrViewFileSort, ViewerHelper.getFileSortViewed());
        d.dismiss();
    }

    /**
     * The startup choice is stored as the plain dialog position and shown again by the same index.
     */
    private void onOpenStartSelected(DialogInterface d, int option) {
        ViewerHelper.setFileStartup(option);
        FileUtils.setArrayItemText(activity, R.id.txtOpenStart, R.array.arrOpenStart, ViewerHelper.getFileStartup());
        d.dismiss();
    }

    /**
     * The position becomes a ConfirmPolicy through fromCode and is shown again by its getCode(),
     * the value txtOpenNextClick preselects the next time.
     */
    private void onOpenNextSelected(DialogInterface d, int option) {
        ViewerHelper.setFileNext(ConfirmPolicy.fromCode(option));
        FileUtils.setArrayItemText(activity, R.id.txtOpenNext, R.array.arrOpenNext, ViewerHelper.getFileNext().getCode());
        d.dismiss();
    }

    /**
     * The read-done choice goes through RewindOption the same way: position 2 is stored as
     * RewindOption.fromCode(2), and the row shows the arrReadDone entry at that value's getCode().
     */
    private void onReadDoneSelected(DialogInterface d, int option) {
        ViewerHelper.setFileFinish(RewindOption.fromCode(option));
        FileUtils.setArrayItemText(activity, R.id.txtReadDone, R.array.arrReadDone, ViewerHelper.getFileFinish().getCode());
        d.dismiss();
    }

    /**
     * Maps the dialog position to a theme name: 1 dark, 2 light, 3 pink, 4 brown, 5 blue, and any
     * other position, 0 included, to black. For example, which 4 stores "brown". The screen is
     * recoloured at once, the result becomes 1011 and a toast asks for a restart. The finally
     * block dismisses the dialog even if one of these steps throws, and the exception still
     * propagates.
     */
    private void onAppThemeSelected(DialogInterface dialog, int which) {
        try {
            String theme = "black";
            switch (which) {
                case 1 -> theme = "dark";
                case 2 -> theme = "light";
                case 3 -> theme = "pink";
                case 4 -> theme = "brown";
                case 5 -> theme = "blue";
            }
            ViewerHelper.setTheme(theme);
            applyTheme(true);
            // The row is labelled by the raw position, which matches the preselection
            // txtAppThemeClick computes for the six names it knows.
            FileUtils.setArrayItemText(activity, R.id.txtAppTheme, R.array.arrAppTheme, which);
            setResult(1011);
            FileUtils.showToast(activity, R.string.msg_app_restart_req);
        } finally {
            dialog.dismiss();
        }
    }

    /**
     * A null layout is ignored. Otherwise the layout goes on top of optionViews, the main list is
     * hidden, the title switches to nTitle and the sub-page is shown. Example: opening App,
     * backing out, then opening Design leaves [Design, App], and the next back checks Design.
     */
    private void showOptionLayer(int nTitle, View layout) {
        if (layout == null) {
            return;
        }
        int count = this.optionViews.size();
        if (count == 0) {
            this.optionViews.add(layout);
        } else {
            this.optionViews.add(0, layout);
        }
        FileUtils.hideIfVisible(findViewById(R.id.layoutOption_Main));
        FileUtils.setTextResource(findViewById(R.id.txtOptionTitle), nTitle);
        FileUtils.showView(layout);
    }

    /**
     * Opens the touch dialog for the given format with listeners that do nothing on cancel or
     * close. Any exception while building or showing it is discarded. It is called from the two
     * touch rows and whenever a page-move choice is USER_TOUCH.
     */
    private void showTouchDialog(FileFormat type) {
        try {
            new TouchDialog(this, type, new TouchDialog.TouchListener() {
                @Override
                public void onCancel(TouchDialog dlg) {
                }

                @Override
                public void onClose(TouchDialog dlg) {
                }
            }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the title-bar row from the arrViewTitleBar label for the mode. The battery string is
     * added in parentheses only when the mode is above 0 and the battery flag is on. Mode 0 with
     * battery on shows just the mode label; mode 2 with battery on shows the label, then "(", the
     * battery string and ")".
     */
    private void updateTitleBarText() {
        TextView textView = (TextView) findViewById(R.id.txtViewTitleBar);
        if (textView != null) {
            int titleMode = ViewerHelper.getTitleMode();
            boolean useBattery = ViewerHelper.isTitleBattery();
            String text = FileUtils.getTitleModeLabel(this, R.array.arrViewTitleBar, titleMode);
            if (titleMode > 0 && useBattery) {
                text = text + "(" + FileUtils.getStringRes(this, R.string.battery) + ")";
            }
            textView.setText(text);
        }
    }

    /**
     * Opens the PIN dialog in DEL mode; registerAppPassword below uses NEW mode. Both are reached
     * from the password row buttons.
     */
    private void deleteAppPassword() {
        PinDialog.showDialog(this, PinDialog.Mode.DEL);
    }

    private void registerAppPassword() {
        PinDialog.showDialog(this, PinDialog.Mode.NEW);
    }

    /**
     * Back-key behaviour is stored by index and shown again from arrBackKey.
     */
    private void onBackKeySelected(DialogInterface dlg, int option) {
        ViewerHelper.setKeyBack(option);
        FileUtils.setArrayItemText(activity, R.id.txtBackKey, R.array.arrBackKey, ViewerHelper.getKeyBack());
        dlg.dismiss();
    }

    /**
     * The keep-screen choice is passed to its setter together with the activity, then the row is
     * relabelled from the stored index.
     */
    private void onKeepScreenSelected(DialogInterface d, int option) {
        ViewerHelper.setKeepScreen(activity, option);
        FileUtils.setArrayItemText(activity, R.id.txtKeepScreen, R.array.arrKeepScreen, ViewerHelper.getKeepScreen());
        d.dismiss();
    }

    /**
     * The black-and-white mode is stored by index; txtModeBWClick preselects the same index.
     */
    private void onModeBwSelected(DialogInterface dlg, int option) {
        ViewerHelper.setModeBw(option);
        FileUtils.setArrayItemText(activity, R.id.txtModeBW, R.array.arrModeBW, ViewerHelper.getModeBw());
        dlg.dismiss();
    }

    /**
     * After the navigation-bar colour choice is stored, applyDefaultTheme runs on this activity.
     * onWindowFocusChanged also calls it whenever focus is gained.
     */
    private void onSoftKeyColorSelected(DialogInterface d, int option) {
        ViewerHelper.setNaviBarColor(option);
        ViewerHelper.applyDefaultTheme(activity);
        FileUtils.setArrayItemText(activity, R.id.txtSoftKeyColor, R.array.arrSoftKeyColor, ViewerHelper.getNaviBarColor());
        d.dismiss();
    }

    /**
     * The option button position and its transparency, below, are stored and shown by plain index.
     */
    private void onButtonPositionSelected(DialogInterface d, int option) {
        ViewerHelper.setOptionButtonPosition(option);
        FileUtils.setArrayItemText(activity, R.id.txtOptionButton_Position, R.array.arrButtonPosition, ViewerHelper.getOptionButtonPosition());
        d.dismiss();
    }

    private void onButtonTransparencySelected(DialogInterface d, int option) {
        ViewerHelper.setOptionButtonTransparency(option);
        FileUtils.setArrayItemText(activity, R.id.txtOptionButton_Transparent, R.array.arrButtonTransparency, ViewerHelper.getOptionButtonTransparency());
        d.dismiss();
    }

    /**
     * Screen rotation is chosen from a plain item list (setItems), so no entry is preselected. The
     * choice is stored together with the activity and the row is relabelled.
     */
    private void onScreenRotateSelected(DialogInterface dialog, int which) {
        ViewerHelper.setScreenOrientation(activity, which);
        FileUtils.setArrayItemText(activity, R.id.txtScreenRotate, R.array.arrScreenRotate, ViewerHelper.getScreenOrientation());
        dialog.dismiss();
    }

    /**
     * The text viewer page animation uses arrPageAni, the same array as the image viewer, but a
     * separate setting.
     */
    private void onTextViewAniSelected(DialogInterface d, int option) {
        ViewerHelper.setPageAni(option);
        FileUtils.setArrayItemText(activity, R.id.txtTextView_Ani, R.array.arrPageAni, ViewerHelper.getPageAniText());
        d.dismiss();
    }

    /**
     * Opens the URL held in app_url_qa through FileUtils.openUrl; the help and terms rows do the
     * same with their own string resources.
     */
    public void onGoBoardQAClick(View view) {
        FileUtils.openUrl(this, FileUtils.getStringRes(this, R.string.app_url_qa));
    }

    /**
     * The button dialogs use setItems with no preselection. The position becomes a TapAction
     * through fromCode, and the row shows the stored action's code from arrBT_ButtonType.
     */
    private void onTextViewBtNextSelected(DialogInterface dialog, final int item) {
        ViewerHelper.setBtNext(TapAction.fromCode(item));
        FileUtils.setArrayItemText(activity, R.id.txtTextView_BT_Next, R.array.arrBT_ButtonType, ViewerHelper.getNextButton().getCode());
        dialog.dismiss();
    }

    /**
     * Play/pause for the text viewer follows the same TapAction conversion as the next button.
     */
    private void onTextViewBtPlayPauseSelected(DialogInterface dialog, int which) {
        ViewerHelper.setBtPlayPause(TapAction.fromCode(which));
        FileUtils.setArrayItemText(activity, R.id.txtTextView_BT_PlayPause, R.array.arrBT_ButtonType, ViewerHelper.getPlayPauseButton().getCode());
        dialog.dismiss();
    }

    /**
     * Choosing the entry whose code is PageTurnMode.USER_TOUCH opens the text touch dialog right
     * away. The choice dialog is dismissed only after that call returns.
     */
    private void onTextViewPageMoveSelected(DialogInterface d, int option) {
        ViewerHelper.setPageMoveText(option);
        FileUtils.setArrayItemText(activity, R.id.txtTextView_PageMove, R.array.arrTextView_PageMove, ViewerHelper.getPageMove());
        if (PageTurnMode.fromCode(option) == PageTurnMode.USER_TOUCH){
            txtTextView_TouchClick(null);
        }
        d.dismiss();
    }

    /**
     * Stores the mute flag, then reapplies applyExtraOrientation, the same call initViews and
     * onResume make.
     */
    private void onMuteTouchSoundToggled(SwitchCompat chkMuteTouchSound, View v) {
        boolean mute = chkMuteTouchSound.isChecked();
        ViewerHelper.setTouchSoundMute(mute);
        ViewerHelper.applyExtraOrientation(activity);
    }

    /**
     * The previous button for the text viewer is stored as a TapAction from the tapped position.
     */
    private void onTextViewBtPrevSelected(DialogInterface dialog, int item) {
        ViewerHelper.setBtPrev(TapAction.fromCode(item));
        FileUtils.setArrayItemText(activity, R.id.txtTextView_BT_Prev, R.array.arrBT_ButtonType, ViewerHelper.getPrevButton().getCode());
        dialog.dismiss();
    }

    /**
     * The image viewer page animation is stored and shown separately from the text one.
     */
    private void onImageViewAniSelected(DialogInterface d, int option) {
        ViewerHelper.setPageAniImage(option);
        FileUtils.setArrayItemText(activity, R.id.txtImageView_Ani, R.array.arrPageAni, ViewerHelper.getPageAniImage());
        d.dismiss();
    }

    /**
     * The TTS ignore choice becomes a SpecialCharMode through fromCode and is shown again by its
     * code. Its dialog preselects nothing.
     */
    private void onTtsIgnoreCharSelected(DialogInterface d, int option) {
        ViewerHelper.setTtsSpecIgnore(SpecialCharMode.fromCode(option));
        FileUtils.setArrayItemText(activity, R.id.txtTextView_TTS_IgnoreChar, R.array.arrTTS_IgnoreChar, ViewerHelper.getTtsSpecIgnore().getCode());
        d.dismiss();
    }

    /**
     * Dismissing the restore popup, whether or not an item was picked, calls onNoActionClick,
     * which does nothing.
     */
    private void onRestoreMenuDismissed(PopupMenu menu) {
        onNoActionClick(null);
    }

    /**
     * The three image viewer button callbacks mirror the text ones but write the Image setters.
     */
    private void onImageViewBtNextSelected(DialogInterface dialog, int item) {
        ViewerHelper.setBtNextImage(TapAction.fromCode(item));
        FileUtils.setArrayItemText(activity, R.id.txtImageView_BT_Next, R.array.arrBT_ButtonType, ViewerHelper.getBtNextImage().getCode());
        dialog.dismiss();
    }

    private void onImageViewBtPlayPauseSelected(DialogInterface dialog, int item) {
        ViewerHelper.setBtPlayPauseImage(TapAction.fromCode(item));
        FileUtils.setArrayItemText(activity, R.id.txtImageView_BT_PlayPause, R.array.arrBT_ButtonType, ViewerHelper.getPlayPauseImage().getCode());
        dialog.dismiss();
    }

    private void onImageViewBtPrevSelected(DialogInterface dialog, int item) {
        ViewerHelper.setBtPrevImage(TapAction.fromCode(item));
        FileUtils.setArrayItemText(activity, R.id.txtImageView_BT_Prev, R.array.arrBT_ButtonType, ViewerHelper.getPrevImage().getCode());
        dialog.dismiss();
    }

    /**
     * Besides storing the back colour, this sets the result to 1011, the same code a theme change
     * sets.
     */
    private void onImageViewBackColorSelected(DialogInterface dialog, int which) {
        ViewerHelper.setColorBackMode(which);
        setResult(1011);
        FileUtils.setArrayItemText(activity, R.id.txtImageView_BackColor, R.array.arrBackColor, ViewerHelper.getColorBackMode());
        dialog.dismiss();
    }

    /**
     * The horizontal swipe choice for images is stored by index from arrImageView_Swipe_Horz.
     */
    private void onImageViewPageHorzSelected(DialogInterface dialog, int which) {
        ViewerHelper.setPageMoveScrollHorzImage(which);
        FileUtils.setArrayItemText(activity, R.id.txtImageView_PageHorz, R.array.arrImageView_Swipe_Horz, ViewerHelper.getPageMoveScrollHorzImage());
        dialog.dismiss();
    }

    /**
     * Same as the text page-move callback: choosing USER_TOUCH opens the image touch dialog before
     * this dialog is dismissed.
     */
    private void onImageViewPageMoveSelected(DialogInterface dialog, int which) {
        ViewerHelper.setPageMoveImage(which);
        FileUtils.setArrayItemText(activity, R.id.txtImageView_PageMove, R.array.arrImageView_PageMove, ViewerHelper.getPageMoveImage());
        if (PageTurnMode.fromCode(which) == PageTurnMode.USER_TOUCH){
            txtImageView_TouchClick(null);
        }
        dialog.dismiss();
    }

    /**
     * The overwrite choice used for copy and move is stored by index.
     */
    private void onFileOverWriteSelected(DialogInterface d, int option) {
        ViewerHelper.setFileOverwrite(option);
        FileUtils.setArrayItemText(activity, R.id.txtFileOverWrite, R.array.arrFileOverWrite, ViewerHelper.getFileOverwrite());
        d.dismiss();
    }

    /**
     * Picks the backup folder. The #EXT_SD root is used when it differs from the #SD root and is
     * not empty; otherwise the #SD root is used. Both get a trailing slash first, and the
     * comparison ignores case. Example: #SD "/s/" and #EXT_SD "/s/" match, so the second is
     * cleared and the file goes under "/s/"; an #EXT_SD of "/e/" puts it under "/e/".
     */
    public void ConfigFile_Backup(View sender) {
        String externalRootFrom = FileUtils.withTrailingSlash(FileUtils.resolveStorageRoot(this, "#SD"));
        String defStoragePath = FileUtils.withTrailingSlash(FileUtils.resolveStorageRoot(this, "#EXT_SD"));
        if (defStoragePath.equalsIgnoreCase(externalRootFrom)) {
            defStoragePath = "";
        }
        if (!defStoragePath.isEmpty()) {
            externalRootFrom = defStoragePath;
        }
        // The name is root + "easyview_" + a timestamp in the "yyyyMMdd_HHmmss" pattern +
        // ".ezvcfg", for example "<root>/easyview_<yyyyMMdd_HHmmss>.ezvcfg".
        String backupFileName = externalRootFrom + "easyview_" + FileUtils.formatTimestamp(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".ezvcfg";
        // A failed save shows the error toast and returns; success shows the confirmation toast.
        // Nothing else changes on screen.
        if (!ViewerHelper.saveToFile(this, backupFileName, true)) {
            FileUtils.showToast(this, R.string.msg_cfg_backup_error);
            return;
        }
        FileUtils.showToast(this, R.string.msg_cfg_backup_ok);
    }

    /**
     * Opens the terms URL from app_url_term_condition.
     */
    public void onTermPageClick(View view) {
        FileUtils.openUrl(this, FileUtils.getStringRes(this, R.string.app_url_term_condition));
    }

    /**
     * Lists the backup files in a popup anchored to the tapped view. With a null or empty list, a
     * not-found toast is shown instead. Each entry is labelled "#" + device name + "/" + the
     * file's modification time in the default date-time format. Its item id is its list index,
     * which onRestoreMenuItemClicked uses to get the file back.
     */
    public void ConfigFile_Restore(View sender) {
        List configFiles = ViewerHelper.listBackupFiles(this);
        if (configFiles == null || configFiles.size() <= 0) {
            FileUtils.showToast(this, R.string.msg_file_not_found);
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, sender);
        Menu menu = popupMenu.getMenu();
        for (int nLoop = 0; nLoop < configFiles.size(); nLoop++) {
            File file = (File) configFiles.get(nLoop);
            String path = PathResolver.normalizePath(this, file.getAbsolutePath());
            // The device name starts as the phone label and changes to the SD card label only when
            // the normalised path is recognised as external.
            String deviceName = FileUtils.getStringRes(this, R.string.device_phone_long);
            if (FileUtils.isInternalPath(this, path)) {
                deviceName = FileUtils.getStringRes(this, R.string.device_phone_long);
            } else if (FileUtils.isExternalPath(this, path)) {
                deviceName = FileUtils.getStringRes(this, R.string.device_sdcard);
            }
            // lastModified returns milliseconds since the epoch, and 0 when the time cannot be
            // read, in which case the label shows the epoch date.
            long dateAdded = file.lastModified();
            Date date = new Date();
            date.setTime(dateAdded);
            menu.add(1, nLoop, 0, "#" + deviceName + "/" + DateFormat.getDateTimeInstance().format(date));
        }
        popupMenu.setOnMenuItemClickListener(item -> onRestoreMenuItemClicked(configFiles, item));
        popupMenu.setOnDismissListener(menu1 -> onRestoreMenuDismissed(menu1));
        popupMenu.show();
    }

    /**
     * Both password buttons only open the PIN dialog; the dialog itself handles entry.
     */
    public void btnAppPassDelClick(View view) {
        deleteAppPassword();
    }

    public void btnAppPassRegClick(View view) {
        registerAppPassword();
    }

    /**
     * The close button first backs out of an open sub-page; only from the main list does it finish
     * the activity.
     */
    public void btnOptionCloseClick(View view) {
        if (closeOptionLayerIfOpen()) {
            return;
        }
        finish();
    }

    /**
     * Each section row opens its own sub-page with its title through showOptionLayer. A layout id
     * missing from the content view gives null, and the click is then ignored.
     */
    public void layout_AppClick(View sender) {
        showOptionLayer(R.string.option_title_app, findViewById(R.id.layoutOption_App));
    }

    public void layout_DesignClick(View sender) {
        showOptionLayer(R.string.option_title_design, findViewById(R.id.layoutOption_Design));
    }

    public void layout_ImageViewClick(View sender) {
        showOptionLayer(R.string.option_title_image, findViewById(R.id.layoutOption_Image));
    }

    public void layout_NetworkClick(View sender) {
        showOptionLayer(R.string.option_title_network, findViewById(R.id.layoutOption_Network));
    }

    public void layout_PassClick(View sender) {
        showOptionLayer(R.string.option_title_privacy, findViewById(R.id.layoutOption_Pass));
    }

    public void layout_TextViewClick(View sender) {
        showOptionLayer(R.string.option_title_text, findViewById(R.id.layoutOption_Text));
    }

    /**
     * Reattaches the banner after a configuration change and saves the settings when prefs are
     * ready. Any exception, including one from super, is discarded.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        try {
            super.onConfigurationChanged(configuration);
            setupBanner();
            if (ViewerHelper.isPrefsReady()) {
                ViewerHelper.saveSettings(this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Settings are saved first, then the ad manager is closed and the layout hidden;
     * super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        ViewerHelper.saveSettings(this);
        try {
            this.adManager.close();
        } catch (Exception e) {
        }
        hideOptionLayoutIfVisible();
        super.onDestroy();
    }

    /**
     * Opens the help page URL from app_url_help.
     */
    public void onGoHomePageClick(View view) {
        FileUtils.openUrl(this, FileUtils.getStringRes(this, R.string.app_url_help));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 4 is the back key: close an open sub-page first
        if (keyCode == 4 && closeOptionLayerIfOpen()) {
            return true;
        }
        // Any other key, or back with no sub-page open, goes to the default activity handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Flushes caches, reapplies orientation, saves settings and dismisses the current BaseDialog
     * before pausing banners and hiding the layout. super.onPause is called last.
     */
    @Override
    public void onPause() {
        FileUtils.flushCaches();
        ViewerHelper.applyOrientation(this);
        ViewerHelper.saveSettings(this);
        BaseDialog.dismissCurrent();
        try {
            this.adManager.pauseBanners();
        } catch (Exception e) {
        }
        hideOptionLayoutIfVisible();
        super.onPause();
    }

    /**
     * Shows the layout again after a stop, because onStop may have hidden it.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        showOptionLayout();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reinstalls the exception handler and shows the layout hidden on pause. It then refreshes
     * window brightness and orientation before resuming banners.
     */
    @Override
    public void onResume() {
        super.onResume();
        ViewerHelper.installExceptionHandler(this);
        showOptionLayout();
        ViewerHelper.updateScreenBrightnessWindow(this);
        ViewerHelper.applyExtraOrientation(this);
        try {
            this.adManager.resumeBanners();
        } catch (Exception e) {
        }
    }

    /**
     * Settings are also saved when instance state is saved, before super writes the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ViewerHelper.saveSettings(this);
        super.onSaveInstanceState(outState);
    }

    /**
     * Hides the layout on stop under the same isLoaded() rule as onPause.
     */
    @Override
    public void onStop() {
        hideOptionLayoutIfVisible();
        super.onStop();
    }

    /**
     * Refreshes the theme on every focus change; applyDefaultTheme runs only when focus is gained.
     */
    @Override
    public void onWindowFocusChanged(boolean b) {
        super.onWindowFocusChanged(b);
        ViewerHelper.refreshTheme(this);
        if (b) ViewerHelper.applyDefaultTheme(this);
    }

    /**
     * A banner tap is passed to ViewerHelper.showHomeIfNeeded with this activity.
     */
    public void onMyBannerClick(View sender) {
        ViewerHelper.showHomeIfNeeded(this);
    }

    /**
     * Finds the preselected row from the stored theme name, ignoring case: dark 1, light 2, pink
     * 3, brown 4, blue 5, and 0 for black, an empty name or anything else. For example, "Pink"
     * gives 3. This is the inverse of the table in onAppThemeSelected.
     */
    public void txtAppThemeClick(View anchor) {
        onNoActionClick(anchor);
        int checkedItem = 0;
        String theme = ViewerHelper.getThemeName();
        if (!theme.isEmpty()) {
            if (theme.equalsIgnoreCase("dark")) {
                checkedItem = 1;
            } else if (theme.equalsIgnoreCase("light")) {
                checkedItem = 2;
            } else if (theme.equalsIgnoreCase("pink")) {
                checkedItem = 3;
            } else if (theme.equalsIgnoreCase("brown")) {
                checkedItem = 4;
            } else if (theme.equalsIgnoreCase("blue")) {
                checkedItem = 5;
            }
        }
        // The builder is handed to ThemeHelper.applyDialogBackground, the last step in every
        // dialog opener here.
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_theme)).setSingleChoiceItems(R.array.arrAppTheme, checkedItem, (dialog, which) -> onAppThemeSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * The back-key dialog preselects the stored index, so the current choice appears checked.
     */
    public void txtBackKeyClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_back_key)).setSingleChoiceItems(R.array.arrBackKey, ViewerHelper.getKeyBack(), (dialog, which) -> onBackKeySelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Sets the static FileUtils.cachePath to the opened file's path when it parses and is
     * absolute, and to an empty string otherwise. It then adds the size from getCacheSize and, in
     * debug mode only, the size clearCacheDir reports for the NONE cache folder. The total is
     * shown through formatSize, and the finally block resets cachePath to empty on every exit.
     */
    public void txtCacheDeleteClick(View view) {
        try {
            FileUtils.cachePath = "";
            LibraryEntry entry = LibraryEntry.parse(ViewerHelper.openedFile);
            if (entry != null) {
                FileUtils.cachePath = entry.getPath();
                if (!PathResolver.isAbsolutePath(this, FileUtils.cachePath)) {
                    FileUtils.cachePath = "";
                }
            }
            long nSize = 0;
            nSize += FileUtils.getCacheSize(this, true);
            if (ViewerHelper.debugMode) {
                try {
                    nSize += FileUtils.clearCacheDir(this, FileUtils.getCacheDir(this, ServerProfile.ProtocolType.NONE), true);
                } catch (Exception e) {
                }
            }
            FileUtils.showMessage(this, FileUtils.formatSize(nSize) + " of cache files deleted.");
        } finally {
            FileUtils.cachePath = "";
        }
    }

    /**
     * File-close, icon-type, overwrite and full-screen dialogs each preselect their stored value
     * and route the tap to their own callback.
     */
    public void txtFileCloseConfirmClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setSingleChoiceItems(R.array.arrFileClose, ViewerHelper.getKeyBackFile(), (dialog, which) -> onFileCloseConfirmSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Icon type preselects the stored enum's code, the same number its callback passes to
     * FileScope.fromCode.
     */
    public void txtFileIconTypeClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setSingleChoiceItems(R.array.arrFileIconType, ViewerHelper.getFileIconType().getCode(), (dialog, which) -> onFileIconTypeSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    public void txtFileOverWriteClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_copy_move)).setSingleChoiceItems(R.array.arrFileOverWrite, ViewerHelper.getFileOverwrite(), (dialog, which) -> onFileOverWriteSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Full screen preselects getFullScreen and applies the choice through onFullScreenSelected.
     */
    public void txtFullScreenClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_full_screen)).setSingleChoiceItems(R.array.arrFullScreen, ViewerHelper.getFullScreen(), (dialog, which) -> onFullScreenSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Only the ICON cache folder is cleared. A failure there is discarded and leaves the size at
     * 0, which is still shown in the message. cachePath is emptied both before and after.
     */
    public void txtIconCacheDeleteClick(View view) {
        try {
            FileUtils.cachePath = "";
            long nSize = 0;
            try {
                nSize += FileUtils.clearCacheDir(this, FileUtils.getCacheDir(this, ServerProfile.ProtocolType.ICON), true);
            } catch (Exception e) {
            }
            FileUtils.showMessage(this, FileUtils.formatSize(nSize) + " of Thumbnail cache files deleted.");
        } finally {
            FileUtils.cachePath = "";
        }
    }

    /**
     * The image page animation dialog preselects the stored image animation index.
     */
    public void txtImageView_AniClick(View anchor) {
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_page_ani)).setSingleChoiceItems(R.array.arrPageAni, ViewerHelper.getPageAniImage(), (dialog, which) -> onImageViewAniSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * The image button dialogs preselect nothing; each tap goes straight to the matching TapAction
     * callback.
     */
    public void txtImageView_BT_NextClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onImageViewBtNextSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    public void txtImageView_BT_PlayPauseClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onImageViewBtPlayPauseSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    public void txtImageView_BT_PrevClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onImageViewBtPrevSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * The back colour dialog preselects getColorBackMode; a choice also sets the 1011 result.
     */
    public void txtImageView_BackColorClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_image_view_back_color)).setSingleChoiceItems(R.array.arrBackColor, ViewerHelper.getColorBackMode(), (dialog, which) -> onImageViewBackColorSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * This row only calls the empty onNoActionClick handler.
     */
    public void txtImageView_EtcClick(View view) {
        onNoActionClick(view);
    }

    /**
     * The horizontal swipe dialog preselects the stored image value.
     */
    public void txtImageView_PageHorzClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setSingleChoiceItems(R.array.arrImageView_Swipe_Horz, ViewerHelper.getPageMoveScrollHorzImage(), (dialog, which) -> onImageViewPageHorzSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Image page move preselects the stored index; choosing USER_TOUCH then chains to the image
     * touch dialog.
     */
    public void txtImageView_PageMoveClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_image_view_page_move)).setSingleChoiceItems(R.array.arrImageView_PageMove, ViewerHelper.getPageMoveImage(), (dialog, which) -> onImageViewPageMoveSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Opens the touch dialog with FileFormat.IMAGE; the text version passes FileFormat.TEXT.
     */
    public void txtImageView_TouchClick(View view) {
        onNoActionClick(view);
        showTouchDialog(FileFormat.IMAGE);
    }

    /**
     * Keep screen, black-and-white mode, open next and open start each preselect their stored
     * value.
     */
    public void txtKeepScreenClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_keep_screen)).setSingleChoiceItems(R.array.arrKeepScreen, ViewerHelper.getKeepScreen(), (dialog, which) -> onKeepScreenSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    public void txtModeBWClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setSingleChoiceItems(R.array.arrModeBW, ViewerHelper.getModeBw(), (dialog, which) -> onModeBwSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Open next preselects by ConfirmPolicy code, and open start by plain index.
     */
    public void txtOpenNextClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_open_next)).setSingleChoiceItems(R.array.arrOpenNext, ViewerHelper.getFileNext().getCode(), (dialog, which) -> onOpenNextSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    public void txtOpenStartClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_open_start)).setSingleChoiceItems(R.array.arrOpenStart, ViewerHelper.getFileStartup(), (dialog, which) -> onOpenStartSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Button position and transparency dialogs preselect their stored indexes.
     */
    public void txtOptionButton_PositionClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.btn_option_postion)).setSingleChoiceItems(R.array.arrButtonPosition, ViewerHelper.getOptionButtonPosition(), (dialog, which) -> onButtonPositionSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    public void txtOptionButton_TransparentClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.btn_option_transparent)).setSingleChoiceItems(R.array.arrButtonTransparency, ViewerHelper.getOptionButtonTransparency(), (dialog, which) -> onButtonTransparencySelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Read done preselects the RewindOption code.
     */
    public void txtReadDoneClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_read_done)).setSingleChoiceItems(R.array.arrReadDone, ViewerHelper.getFileFinish().getCode(), (dialog, which) -> onReadDoneSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Rotation uses setItems, so the current orientation is not marked in the list.
     */
    public void txtScreenRotateClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_screen_rotate)).setItems(R.array.arrScreenRotate, (dialog, which) -> onScreenRotateSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Soft-key colour preselects getNaviBarColor; the callback also reapplies the default theme.
     */
    public void txtSoftKeyColorClick(View anchor) {
        onNoActionClick(anchor);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setSingleChoiceItems(R.array.arrSoftKeyColor, ViewerHelper.getNaviBarColor(), (dialog, which) -> onSoftKeyColorSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * The text animation dialog preselects the stored text animation index.
     */
    public void txtTextView_AniClick(View sender) {
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_page_ani)).setSingleChoiceItems(R.array.arrPageAni, ViewerHelper.getPageAniText(), (dialog, which) -> onTextViewAniSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * The text button dialogs preselect nothing and store a TapAction per tap.
     */
    public void txtTextView_BT_NextClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onTextViewBtNextSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    public void txtTextView_BT_PlayPauseClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onTextViewBtPlayPauseSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    public void txtTextView_BT_PrevClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onTextViewBtPrevSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Text page move preselects the stored index; choosing USER_TOUCH chains to the text touch
     * dialog.
     */
    public void txtTextView_PageMoveClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_text_view_page_move)).setSingleChoiceItems(R.array.arrTextView_PageMove, ViewerHelper.getPageMove(), (dialog, which) -> onTextViewPageMoveSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * The TTS ignore dialog uses setItems, so the current mode is not marked.
     */
    public void txtTextView_TTS_IgnoreCharClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setItems(R.array.arrTTS_IgnoreChar, (dialog, which) -> onTtsIgnoreCharSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Opens the touch dialog with FileFormat.TEXT.
     */
    public void txtTextView_TouchClick(View view) {
        onNoActionClick(view);
        showTouchDialog(FileFormat.TEXT);
    }

    /**
     * File sort preselects getFileSortViewed.
     */
    public void txtViewFileSortClick(View sender) {
        onNoActionClick(sender);
        AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
        builder.setTitle(FileUtils.getStringRes(this, R.string.option_view_file_sort)).setSingleChoiceItems(R.array.arrViewFileSort, ViewerHelper.getFileSortViewed(), (dialog, which) -> onViewFileSortSelected(dialog, which));
        ThemeHelper.applyDialogBackground(builder);
    }

    /**
     * Returns without a dialog when there is no language option, or when its current value is null
     * or throws. A display name is built for each code in arrLang. The preselected row is the last
     * code that equals the current one, ignoring case, or 0 when none matches. Example: codes
     * ["aa", "bb"] with current "BB" preselect 1.
     */
    public void txtViewLangClick(View sender) {
        onNoActionClick(sender);
        LanguageManager langOption = ViewerHelper.getLanguageOption(this);
        if (langOption == null) {
            return;
        }
        String strLang = null;
        try {
            strLang = langOption.getCurrentValue();
        } catch (Exception ex) {
        }
        if (strLang == null) {
            return;
        }
        // The codes come from R.array.arrLang, the same array refreshSettingViews uses to build
        // the current LanguageManager.
        List langValues = FileUtils.loadStringList(this, R.array.arrLang);
        if (langValues != null && langValues.size() > 0) {
            String[] langNames = new String[langValues.size()];
            int checkedIndex = 0;
            for (int nLoop = 0; nLoop < langValues.size(); nLoop++) {
                langNames[nLoop] = ViewerHelper.languageDisplayName(this, (String) langValues.get(nLoop));
                if (((String) langValues.get(nLoop)).equalsIgnoreCase(strLang)) {
                    checkedIndex = nLoop;
                }
            }
            AlertDialog.Builder b = FileUtils.newDialogBuilder(this);
            b.setTitle(FileUtils.getStringRes(this, R.string.language_setting_info)).setSingleChoiceItems(langNames, checkedIndex, (dialog, which) -> onLanguageSelected(langNames, langValues, dialog, which));
            ThemeHelper.applyDialogBackground(b);
        }
    }

    /**
     * The permission request is left entirely to ViewerHelper.requestStoragePerm.
     */
    public void txtViewPermSDClick(View sender) {
        onNoActionClick(sender);
        ViewerHelper.requestStoragePerm(this, "");
    }

    /**
     * Opens the title-bar dialog. On confirm, the three values are kept in the fields and written
     * to ViewerHelper, broadcastUpdate and sendUpdate are both called with 2401, and the row text
     * is rebuilt. Cancel changes nothing, and an exception while building or showing the dialog is
     * discarded.
     */
    public void txtViewTitleBarClick(View anchor) {
        try {
            new TitleBarDialog(this, new TitleBarDialog.TitleBarListener() {
                @Override
                public void onConfirm(TitleBarDialog dlg, int mode, boolean battery, boolean ruby) {
                    actOption.this.titleBarMode = mode;
                    actOption.this.titleBarOption1 = battery;
                    actOption.this.titleBarOption2 = ruby;
                    ViewerHelper.setTitleMode(actOption.this.titleBarMode);
                    ViewerHelper.setBatteryTitle(actOption.this.titleBarOption1);
                    ViewerHelper.setTitleBarPos(actOption.this.titleBarOption2);
                    ViewerHelper.broadcastUpdate(2401);
                    ViewerHelper.sendUpdate(2401);
                    actOption.this.updateTitleBarText();
                }

                @Override
                public void onCancelled(TitleBarDialog dlg) {
                }
            }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Empty handler. The row handlers call it first, the restore popup calls it on dismiss, and
     * txtImageView_EtcClick calls nothing else.
     */
    public void onNoActionClick(View view) {
    }
}
