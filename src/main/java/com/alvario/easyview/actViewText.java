/*
 * Runs the full-screen text reader. It binds a TEzViewText to the option panels, a five-page
 * settings pager, file navigation, search, colors and fonts, and a text-to-speech loop. Many
 * actions travel as integer codes through one main-looper Handler into handleCommand, which hands
 * codes it does not finish to handleExtraCommand. Open overlay panels are tracked in viewStack,
 * newest first, so back presses and close buttons hide them in order. Settings are kept in
 * ViewerHelper and copied into the view, while TtsController drives reading aloud by posting its
 * own codes back through the same handler.
 */
package com.alvario.easyview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvario.easyview.dialog.AutoScrollDialog;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.BookmarkDialog;
import com.alvario.easyview.dialog.ColorPickerDialog;
import com.alvario.easyview.dialog.FileInfoDialog;
import com.alvario.easyview.dialog.FileSelectDialog;
import com.alvario.easyview.dialog.FolderDialog;
import com.alvario.easyview.dialog.TtsDialog;
import com.alvario.easyview.ezview.AutoOffTimer;
import com.alvario.easyview.ezview.BackgroundFit;
import com.alvario.easyview.ezview.BookView;
import com.alvario.easyview.ezview.DocumentKind;
import com.alvario.easyview.ezview.EditAction;
import com.alvario.easyview.ezview.PageDirection;
import com.alvario.easyview.ezview.ScrollUnit;
import com.alvario.easyview.ezview.SearchState;
import com.alvario.easyview.ezview.SelectionUnit;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.TextFormat;
import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.easyview.noti.NotificationHelper;
import com.alvario.easyview.o.R;
import com.alvario.easyview.support.AdManager;
import com.alvario.easyview.support.AnalyticsLogger;
import com.alvario.easyview.support.Colors;
import com.alvario.easyview.support.ConfirmPolicy;
import com.alvario.easyview.support.ContentType;
import com.alvario.easyview.support.LaunchAction;
import com.alvario.easyview.support.MediaButtonHelper;
import com.alvario.easyview.support.PageSelector;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.TapAction;
import com.alvario.easyview.support.ThemeHelper;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.easyview.themedata.ThemeMode;
import com.alvario.ezlib.text.HyphenationMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.book.nav.BookNavigator;
import app.book.nav.ColorShade;
import app.book.nav.FileFormat;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.RecentFileStore;
import app.book.nav.ShuffledListCache;
import app.book.nav.TextBuffer;
import app.book.nav.TextToSpeechPlayer;
import q.b.a.encoding.TextEncoding;
import app.task.TaskAction;
import app.task.TaskQueues;

public class actViewText extends AppCompatActivity implements Closeable {
    /**
     * Identifies this viewer to MediaButtonHelper when media-button handling is started in
     * registerReceivers and released in unregisterReceivers, close and onDestroy.
     */
    private final DocumentKind viewKind = DocumentKind.TEXT;
    /**
     * The same object as this, kept as a field so that anonymous listeners and lambdas can pass
     * the activity as a Context without qualifying this.
     */
    private final Activity activity = this;
    /**
     * Open overlay panels, with index 0 always the most recently shown. showPanel moves a view to
     * the front, closeMenusInternal pops from the front, and removeFromStack drops a view together
     * with every panel shown after it. The FABs are visible only while this list is empty.
     */
    private final List<View> viewStack = new ArrayList<>();
    /**
     * Holds the speech state that the handler codes read and change: whether a session is active,
     * the reading positions and the sleep-timer deadline. It lives as long as the activity, while
     * its player is created and released per session.
     */
    private final TtsController ttsController = new TtsController();
    private final AdManager adHelper = new AdManager(this);
    /**
     * Buffer offset where the next forward search begins. btnTextFindClick sets it to the current
     * page start, each hit moves it just past the match, and codes 2020 and 2026 reset it to 0
     * when a new file is loaded.
     */
    public int findPosition = 0;
    /**
     * Guard that makes setupWindow run once; onSaveInstanceState clears it so the next setupWindow
     * call repeats the window setup.
     */
    private boolean initialized = false;
    /**
     * Created in createHandler on the main looper and null before that. pauseTts and startTts
     * return early while it is null, and sendCommand and postCommand pass it to FileUtils as it
     * is.
     */
    private Handler handler = null;
    /**
     * Receiver for clock ticks and battery changes; non-null only between registerReceivers and
     * unregisterReceivers.
     */
    private BroadcastReceiver timeReceiver = null;
    /**
     * Cache filled lazily by getTextView; always read through that method so the lookup happens on
     * first use.
     */
    private TEzViewText textView = null;
    private ViewPager viewPager = null;
    private TabLayout tabLayout = null;
    /**
     * Index of the options tab last shown by showPage, so the options button and codes 2409 and
     * 2505 reopen the same tab.
     */
    private int currentTab = 0;
    private LinearLayout optionBannerLayout;
    private LinearLayout quickMenuLayout;
    private LinearLayout findBannerLayout;
    /**
     * Copy of the view's background color string. applyColors refreshes it from the view and
     * refreshPageInfo sets it to the view's back-image color; it starts as "#FF000000", opaque
     * black in ARGB hex.
     */
    private String backColor = "#FF000000";
    /**
     * Time of the first back press in back mode 2; a second press less than 300 ms later exits,
     * and an exit resets it to 0.
     */
    private long lastBackPressTime = 0L;
    /**
     * Key of the typeface last applied, built as style#bold#shadow with #path appended for user
     * fonts, e.g. "3#1#0#/fonts/a.ttf". applyFont and isSystemFontName skip loading while the key
     * is unchanged; onDestroy empties it.
     */
    private String lastFontKey = "";
    private Typeface typeface = null;
    /**
     * Mode of the dialog last opened by showExitDialog. Its listener reads this field on confirm,
     * and onDialog_BlankClick and onDialog_MainClick do nothing while it is APP_EXIT.
     */
    private LaunchAction exitMode = LaunchAction.APP_EXIT;
    /**
     * Code of the encoding chosen in the encoding dialog; starts as the automatic-detection code
     * and is reset to the view's current code each time the dialog opens.
     */
    private int encodeIndex = TextEncoding.ttAuto.getCode();
    // Registered while the activity is being constructed; registering later throws.
    private final ActivityResultLauncher<Intent> optionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onOptionResult(result));

    /**
     * Positive-button handler of the dialog built in confirmDeleteFile. The path was captured when
     * the prompt was built, so the file open at that moment is the one passed on; the dialog and
     * button index are not used.
     */
    private void deleteFileConfirmed(String path, DialogInterface dialog, int which) {
        ViewerHelper.transferStateHolder().deleteFile(activity, handler, path);
    }

    /**
     * The CheckedTextView does not toggle itself, so the check state is flipped by hand, pushed
     * into the view, then the view's value is read back and persisted so the stored setting
     * matches what the view accepted.
     */
    private void toggleChangeJapan(CheckedTextView checkView, View clickedView) {
        checkView.setChecked(!checkView.isChecked());
        getTextView().setChangeJapan(checkView.isChecked());
        ViewerHelper.setChangeJapan(getTextView().getChangeJapan());
    }

    /**
     * The mode is stored before the dialog is built because the confirm listener reads exitMode,
     * not this parameter. Modes other than the four listed get an empty prompt, and any failure
     * while building or showing the dialog is swallowed.
     */
    private void showExitDialog(LaunchAction mode, String title) {
        try {
            exitMode = mode;
            String prompt = "";
            if (mode == LaunchAction.APP_EXIT) {
                prompt = getString(R.string.dlg_app_exit);
            } else if (mode == LaunchAction.OPEN_LAST) {
                prompt = getString(R.string.dlg_open_last);
            } else if (mode == LaunchAction.OPEN_NEXT) {
                prompt = getString(R.string.dlg_open_next);
            } else if (mode == LaunchAction.OPEN_TEXT_SELECT) {
                prompt = getString(R.string.dlg_open_text_select);
            }
            // On confirm, APP_EXIT finishes the viewer and every other mode passes the dialog's
            // value to openFileFromPath, which returns quietly when LibraryEntry.parse rejects it.
            // Cancelling does nothing.
            new FileInfoDialog(this, "", prompt, title, new FileInfoDialog.FileInfoListener() {
                @Override
                public void onConfirmed(FileInfoDialog dialog, String value) {
                    if (exitMode == LaunchAction.APP_EXIT) {
                        exitApp();
                    } else {
                        openFileFromPath(value);
                    }
                }

                @Override
                public void onCancelled(FileInfoDialog dialog) {
                }
            }).show();
        } catch (Exception ignored) {}
    }

    /**
     * Brings the stored reading position and every page-number widget in line with the view. It is
     * called after page moves (codes 2500 and 2501) and after each options-label refresh; with no
     * view it returns at once.
     */
    private void refreshPageInfo(boolean updateTitle) {
        if (getTextView() == null) {
            return;
        }
        try {
            ViewerHelper.rememberFile(this, getTextView().getFileName());
        } catch (Exception ignored) {}
        LinearLayout layoutTitleBar = ViewerHelper.findTitleBarLayout(this);
        if (layoutTitleBar != null) {
            int h = layoutTitleBar.getHeight();
            String s = getTextView().getBackImageColor();
            if (!backColor.equals(s)) {
                backColor = s;
            }
            // A changed title-bar height means the bar was laid out again; it is rebuilt and
            // onStopRequested is called on the view so the text is measured against the new bar.
            if (h != ViewerHelper.getTitleBarHeight()) {
                ViewerHelper.updateTitleBar(this);
                getTextView().onStopRequested();
            }
        }
        // The view's file name is an encoded library entry. When parse returns null, nothing is
        // saved, the name is left as is and the notification is not refreshed.
        LibraryEntry entry = LibraryEntry.parse(getTextView().getFileName());
        if (entry != null) {
            // The entry is rewritten with the buffer length and the start offset of the current
            // row, then stored back as the view's name, so the name itself carries the reading
            // position. For example, a row whose page starts at offset 12000 stores floor 12000.
            entry.setFileSize(getTextView().getFileBufLen());
            entry.setFloor(getTextView().getPageStart(getTextView().getRow()));
            entry.raiseLevel(getTextView().getLastPos());
            entry.setCreatedAt(System.currentTimeMillis());
            // The same floor and size are kept in the settings holder, so the position is also
            // available without parsing the name again.
            ViewerHelper.settingsHolder().savedPage = entry.getFloor();
            ViewerHelper.settingsHolder().savedPosition = entry.getFileSize();
            getTextView().setFileName(entry.toString());
            // Only callers passing true, such as code 2500 and updateOptionLabels, also push the
            // updated entry into the last-file list; code 2501 skips that step.
            if (updateTitle) {
                ViewerHelper.addLastFile(this, entry.toString(), false);
            }
            ViewerHelper.saveLibraryKey(this, LibraryEntry.buildKey(getTextView().getFileName()));
            startNotification();
        }
        // The view reports a zero-based page index while the widgets show it one-based: index 4 of
        // 10 pages is shown as page 5, and the seek bar range is 0 to 9.
        int curPageIdx = getTextView().getInfo_Page();
        int maxPageIdx = getTextView().getInfo_PageMax();
        String pagePosition = (curPageIdx + 1) + "/" + maxPageIdx;
        ViewerHelper.updatePageInfo(this, curPageIdx + 1, maxPageIdx);
        SeekBar seekPageMoveText = (SeekBar) findViewById(R.id.seekPageMove_Text);
        if (seekPageMoveText != null) {
            // The seek bar's maximum is pageMax - 1 so that its progress equals the zero-based
            // page index; setMax is only called when the page count has changed.
            if (seekPageMoveText.getMax() != getTextView().getInfo_PageMax() - 1) {
                seekPageMoveText.setMax(getTextView().getInfo_PageMax() - 1);
            }
            seekPageMoveText.setProgress(getTextView().getInfo_Page());
            // The quick-menu copy of the seek bar is only updated while that panel is shown;
            // updateQuickMenu fills it in again when it opens.
            if (quickMenuLayout != null && FileUtils.isShown(quickMenuLayout)) {
                SeekBar seekQuick = (SeekBar) quickMenuLayout.findViewById(R.id.seekPageMove_Text_Quick);
                if (seekQuick != null) {
                    if (seekQuick.getMax() != getTextView().getInfo_PageMax() - 1) {
                        seekQuick.setMax(getTextView().getInfo_PageMax() - 1);
                    }
                    seekQuick.setProgress(getTextView().getInfo_Page());
                }
            }
        }
        EditText et = (EditText) findViewById(R.id.edPageMove_Text);
        TextView tv = (TextView) findViewById(R.id.txtPageMax_Text);
        if (et != null && tv != null) {
            String pageNoText = "" + (curPageIdx + 1);
            String pageTotalText = "/ " + maxPageIdx;
            // Text is replaced only when it differs, so a refresh does not reset the field while
            // it already shows the right page. After a change, selectAll lets the next typed
            // number replace the old one.
            if (!et.getText().toString().equals(pageNoText)) {
                et.setText(pageNoText);
                et.selectAll();
            }
            if (!tv.getText().toString().equals(pageTotalText)) {
                tv.setText(pageTotalText);
            }
            try {
                // The quick-menu fields are refreshed with the same strings; any failure here is
                // swallowed so the main fields above are kept.
                if (quickMenuLayout != null && FileUtils.isShown(quickMenuLayout)) {
                    EditText etQuick = (EditText) quickMenuLayout.findViewById(R.id.edPageMove_Text_Quick);
                    TextView tvQuick = (TextView) quickMenuLayout.findViewById(R.id.txtPageMax_Text_Quick);
                    if (etQuick != null && tvQuick != null) {
                        if (!etQuick.getText().toString().equals(pageNoText)) {
                            etQuick.setText(pageNoText);
                            etQuick.selectAll();
                        }
                        if (!tvQuick.getText().toString().equals(pageTotalText)) {
                            tvQuick.setText(pageTotalText);
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * After the image flag is saved, all three BookNavigator flags are set again from
     * ViewerHelper, as the ruby and link toggles do, so the navigator always follows the stored
     * settings.
     */
    private void toggleImgUse(CheckedTextView checkView, View clickedView) {
        checkView.setChecked(!checkView.isChecked());
        getTextView().setImgUse(checkView.isChecked());
        ViewerHelper.setViewImage(getTextView().isImageMode2());
        BookNavigator.setNightMode(ViewerHelper.isRubyChange());
        BookNavigator.setShowHints(ViewerHelper.isViewLink());
        BookNavigator.setBookmarkEnabled(ViewerHelper.isViewImage());
    }

    /**
     * Opens the file picker in font mode. Only onFileChosen acts: the chosen URI is parsed as an
     * entry and its path applied as the user font through applyFontFile. Every callback returns
     * false.
     */
    private void openFontDialog() {
        try {
            new FileSelectDialog(this, FileSelectDialog.FileSelectType.ffFont, new FileSelectDialog.SelectListener() {
                @Override
                public boolean onFileChosen(FileSelectDialog dialog, String uriPath) {
                    try {
                        LibraryEntry entry = LibraryEntry.parse(uriPath);
                        if (entry == null) {
                            return false;
                        }
                        applyFontFile(entry.getPath());
                    } catch (Exception ignored) {}
                    return false;
                }

                @Override
                public boolean onAlphaChanged(FileSelectDialog dialog, int alpha) {
                    return false;
                }

                @Override
                public boolean onNoUseSelected(FileSelectDialog dialog) {
                    return false;
                }

                @Override
                public boolean onImageScaleChanged(FileSelectDialog dialog, BackgroundFit mode) {
                    return false;
                }

                @Override
                public void onDismissed(FileSelectDialog dialog) {
                }

                @Override
                public boolean onBackPaperChosen(FileSelectDialog dialog, int imageResId) {
                    return false;
                }

                @Override
                public boolean onBwToggled(FileSelectDialog dialog, boolean on) {
                    return false;
                }
            }).show();
        } catch (Exception ignored) {}
    }

    /**
     * Runs from the insets listener set in setupWindow. Only when the system reports a cutout are
     * the cutout, title bar and view layout updated; the insets are returned unchanged either way.
     */
    private WindowInsets applyDisplayCutout(View view, WindowInsets insets) {
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout != null) {
            FileUtils.applyCutout(activity, cutout);
            ViewerHelper.updateTitleBar(activity);
            try {
                if (getTextView() != null) {
                    getTextView().getTextInfo();
                    getTextView().onStopRequested();
                }
            } catch (Exception ignored) {}
        }
        return insets;
    }

    /**
     * Opens the file picker in image mode for the background. Each callback changes the view first
     * and then stores the view's resulting value; errors in any step are swallowed and every
     * callback returns false.
     */
    private void openBackImageDialog() {
        try {
            new FileSelectDialog(this, FileSelectDialog.FileSelectType.ffImage, new FileSelectDialog.SelectListener() {
                @Override
                public boolean onAlphaChanged(FileSelectDialog dialog, int alpha) {
                    try {
                        getTextView().setBackImageAlpha(alpha);
                        getTextView().onStopRequested();
                        ViewerHelper.setColorBackImageAlpha(getTextView().getBackImageAlpha());
                    } catch (Exception ignored) {}
                    return false;
                }

                @Override
                public boolean onNoUseSelected(FileSelectDialog dialog) {
                    try {
                        // Choosing no image clears both the file and the resource background, then
                        // asks the view to redraw.
                        clearBackImage();
                        getTextView().onStopRequested();
                    } catch (Exception ignored) {}
                    return false;
                }

                @Override
                public boolean onFileChosen(FileSelectDialog dialog, String uriPath) {
                    try {
                        LibraryEntry entry = LibraryEntry.parse(uriPath);
                        if (entry == null) {
                            return false;
                        }
                        applyBackImage(entry.getPath());
                    } catch (Exception ignored) {}
                    return false;
                }

                @Override
                public boolean onImageScaleChanged(FileSelectDialog dialog, BackgroundFit mode) {
                    try {
                        ViewerHelper.setColorBackImageMode(mode);
                        // A built-in paper resource always uses STRETCH; the chosen fit only
                        // applies to user image files. The fit is still saved, so it takes effect
                        // once the resource is cleared. For example, with resource id 5 set,
                        // picking another fit saves it while the view stays stretched.
                        BackgroundFit mode2 = getTextView().getBackImageRes() > 0 ? BackgroundFit.STRETCH : mode;
                        getTextView().setBackImageMode(mode2);
                        getTextView().onStopRequested();
                    } catch (Exception ignored) {}
                    return false;
                }

                @Override
                public boolean onBackPaperChosen(FileSelectDialog dialog, int imageResId) {
                    try {
                        // A paper chosen from the built-in set is applied with white text on a
                        // black base (blackText false) before the resource is set.
                        applyBackColorPreset(imageResId, false);
                    } catch (Exception ignored) {}
                    return false;
                }

                @Override
                public boolean onBwToggled(FileSelectDialog dialog, boolean on) {
                    try {
                        // The black-and-white flag only takes effect after loadBackImage reloads
                        // the image.
                        ViewerHelper.setColorBackImageBw(on);
                        getTextView().setBackImageBW(on);
                        getTextView().loadBackImage();
                    } catch (Exception ignored) {}
                    return false;
                }

                @Override
                public void onDismissed(FileSelectDialog dialog) {
                }
            }).show();
        } catch (Exception ignored) {}
    }

    /**
     * changeViewMode is computed before BookNavigator is updated, comparing the new setting with
     * the hint state still held there. Only a real change closes and reloads the open file, and
     * only when its name parses as an entry.
     */
    private void toggleLinkUse(CheckedTextView checkView, View clickedView) {
        checkView.setChecked(!checkView.isChecked());
        ViewerHelper.setViewLink(checkView.isChecked());
        boolean changeViewMode = ViewerHelper.isViewLink() != BookNavigator.isShowHints();
        BookNavigator.setNightMode(ViewerHelper.isRubyChange());
        BookNavigator.setShowHints(ViewerHelper.isViewLink());
        BookNavigator.setBookmarkEnabled(ViewerHelper.isViewImage());
        if (changeViewMode) {
            String path = getTextView().getFileName();
            if (LibraryEntry.parse(path) != null) {
                getTextView().close();
                getTextView().reloadFile(path);
            }
        }
    }

    /**
     * When the notification-bar option is off, any existing notification is cancelled instead of
     * posted. Without a view an empty path is sent.
     */
    private void startNotification() {
        try {
            if (!ViewerHelper.isTtsNotibar()) {
                cancelNotification();
                return;
            }
            String path = getTextView() != null ? getTextView().getFileName() : "";
            NotificationHelper.notifyUser(this, actViewText.class, path);
        } catch (Exception ignored) {}
    }

    /**
     * Does nothing while options are locked. With no view animation, no active speech and no
     * running gesture, the FAB opens the options pager on the last tab; otherwise it opens the
     * quick-menu panel.
     */
    private void onQuickMenuFabClick(View v) {
        if (ViewerHelper.isOptionLocked()) {
            return;
        }
        if (!ViewerHelper.isViewAni() && !ttsController.isActive() && !getTextView().isGesturing()) {
            FileRowRenderer.setThumbEnabled(false);
            showPage(currentTab);
        } else {
            showTextPanels();
        }
    }

    private void refreshOptionLabels() {
        updateOptionLabels(currentTab);
    }

    /**
     * The flag is handed to the view between close and reload, so the reopened file is read with
     * the new value. Files whose name does not parse keep the saved setting without a reload.
     */
    private void toggleUnicodeDecimal(CheckedTextView checkView, View clickedView) {
        getTextView().getUnicodeDecimal();
        checkView.setChecked(!checkView.isChecked());
        ViewerHelper.setUnicodeDecimal(checkView.isChecked());
        String path = getTextView().getFileName();
        if (LibraryEntry.parse(path) != null) {
            getTextView().close();
            getTextView().setUnicodeDecimal_Value(ViewerHelper.isViewUnicodeDecimal());
            getTextView().reloadFile(path);
        }
    }

    /**
     * Refreshes the labels of one options tab from the view's current values and then refreshes
     * page info with updateTitle true. Nothing happens while the view is absent, and any exception
     * ends the refresh silently.
     */
    private void updateOptionLabels(int tabId) {
        if (getTextView() == null) {
            return;
        }
        try {
            if (tabId == 0) {
                TextView txtMarginSplitInfo = (TextView) findViewById(R.id.txtMarginSplitInfo);
                if (txtMarginSplitInfo != null) {
                    // The split margin is shown in parentheses, e.g. a split of 10 shows "(10)".
                    txtMarginSplitInfo.setText("(" + String.valueOf(getTextView().getMarginSplit()) + ")");
                }
            } else if (tabId == 1) {
                TextView txtFontSize = (TextView) findViewById(R.id.txtFontSize);
                if (txtFontSize != null) {
                    // The font size is shown as a signed offset with a trailing ".0" dropped: 2.0
                    // shows "+2", 1.5 shows "+1.5", 0.0 shows "0" and -1.0 shows "-1", because
                    // only positive values get a plus sign.
                    float fontSize = getTextView().getFontSize();
                    String fontSizeText = String.valueOf(fontSize);
                    int decIndex = fontSizeText.indexOf(".0");
                    if (decIndex > 0) {
                        fontSizeText = fontSizeText.substring(0, decIndex);
                    }
                    if (fontSize > 0.0f) {
                        fontSizeText = "+" + fontSizeText;
                    }
                    txtFontSize.setText(FileUtils.getString(this, R.string.option_fontsize) + "(" + fontSizeText + ")");
                }
                TextView txtLineSpace = (TextView) findViewById(R.id.txtLineSpace);
                if (txtLineSpace != null) {
                    // Line spacing and font scale are shown as percentages, e.g. "(120%)";
                    // character spacing and margins are shown as plain numbers.
                    String lineSpaceText = getTextView().getLineSpace() + "%";
                    txtLineSpace.setText(FileUtils.getString(this, R.string.option_linespace) + "(" + lineSpaceText + ")");
                }
                TextView txtCharSpace = (TextView) findViewById(R.id.txtCharSpace);
                if (txtCharSpace != null) {
                    String charSpaceText = String.valueOf(getTextView().getCharSpace());
                    txtCharSpace.setText(FileUtils.getString(this, R.string.option_charspace) + "(" + charSpaceText + ")");
                }
                TextView txtMargin = (TextView) findViewById(R.id.txtMargin);
                if (txtMargin != null) {
                    String marginText = String.valueOf(getTextView().getMarginWidth());
                    txtMargin.setText(FileUtils.getString(this, R.string.option_margin_width) + "(" + marginText + ")");
                }
                TextView txtMarginTop = (TextView) findViewById(R.id.txtMarginTop);
                if (txtMarginTop != null) {
                    String marginTopText = String.valueOf(getTextView().getMarginHeight());
                    txtMarginTop.setText(FileUtils.getString(this, R.string.option_margin_height) + "(" + marginTopText + ")");
                }
                TextView txtFontScale = (TextView) findViewById(R.id.txtFontScale);
                if (txtFontScale != null) {
                    String fontScaleText = getTextView().getFontScale() + "%";
                    txtFontScale.setText(FileUtils.getString(this, R.string.option_font_scale) + "(" + fontScaleText + ")");
                }
            } else if (tabId == 2) {
                RadioButton checkedRadioButton = null;
                // Font styles 0 to 3 select the matching radio button; any other stored value
                // leaves the group as it is.
                int fontName = ViewerHelper.getFontName();
                if (fontName == 0) {
                    checkedRadioButton = (RadioButton) findViewById(R.id.rgFont_SanSerif);
                } else if (fontName == 1) {
                    checkedRadioButton = (RadioButton) findViewById(R.id.rgFont_NaMyungjo);
                } else if (fontName == 2) {
                    checkedRadioButton = (RadioButton) findViewById(R.id.rgFont_NaSquare);
                } else if (fontName == 3) {
                    checkedRadioButton = (RadioButton) findViewById(R.id.rgFont_User);
                }
                if (checkedRadioButton != null) {
                    checkedRadioButton.setChecked(true);
                }
            } else if (tabId != 3 && tabId == 4) {
                CheckedTextView chkImgUse = (CheckedTextView) findViewById(R.id.chkImgUse);
                if (chkImgUse != null) {
                    chkImgUse.setChecked(ViewerHelper.isViewImage());
                }
                CheckedTextView chkLinkUse = (CheckedTextView) findViewById(R.id.chkLinkUse);
                if (chkLinkUse != null) {
                    chkLinkUse.setChecked(ViewerHelper.isViewLink());
                }
                CheckedTextView chkUnicodeDecimal = (CheckedTextView) findViewById(R.id.chkUnicodeDecimal);
                if (chkUnicodeDecimal != null) {
                    chkUnicodeDecimal.setChecked(ViewerHelper.isViewUnicodeDecimal());
                }
            }
            refreshPageInfo(true);
        } catch (Exception ignored) {}
    }

    /**
     * Moves back one page unless already on page 0; on the first page nothing happens.
     */
    private void onPrevPageClick(View v) {
        try {
            if (getTextView() != null) {
                int nPageNo = getTextView().getPage();
                if (nPageNo > 0) {
                    getTextView().setPage(nPageNo - 1);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Shows the quick-menu panel with fresh values and list buttons after closing every other
     * panel, so it is the only open overlay.
     */
    private void showTextPanels() {
        updateFileListButtons();
        updateQuickMenu();
        closeAllPanels();
        showPanel(quickMenuLayout, false);
    }

    /**
     * Central dispatcher for handler messages and direct calls. It returns true when a code is
     * consumed; codes that break out of the switch, codes not listed and codes whose branch throws
     * go on to handleExtraCommand. Nothing is handled until the quick-menu layout exists, which
     * setupPager creates.
     */
    private boolean handleCommand(int message) {
        if (quickMenuLayout == null) {
            return false;
        }
        try {
            LibraryEntry entry;
            ViewerHelper.setHandlerForCommand(handler);
            switch (message) {
                // Codes 2010 and 2011 look up the neighboring file; 2012 asks for confirmation
                // before opening pendingFile; 2021 opens it, starting an asynchronous transfer
                // when the path is not on disk but PathResolver treats it as absolute.
                case 2010:
                    openPrevFileRequest();
                    return true;
                case 2011:
                    openNextFileRequest();
                    return true;
                case 2012:
                    entry = LibraryEntry.parse(ViewerHelper.pendingFile);
                    if (entry == null) {
                        return false;
                    }
                    showExitDialog(LaunchAction.OPEN_NEXT, entry.getPath());
                    return true;
                // Codes 2020 and 2026 both save the current position, reset per-file state and the
                // search start, then load pendingFile: 2020 through reloadFile and 2026 through
                // openFile at offset -1.
                case 2020:
                    ViewerHelper.saveReadPosition(activity, ViewerHelper.getCurrentFileName(), true);
                    ViewerHelper.resetFileState(activity);
                    findPosition = 0;
                    getTextView().reloadFile(ViewerHelper.pendingFile);
                    updateFileListButtons();
                    return true;
                case 2021:
                    ViewerHelper.saveReadPosition(activity, ViewerHelper.getCurrentFileName(), true);
                    entry = LibraryEntry.parse(ViewerHelper.pendingFile);
                    if (entry == null) {
                        return false;
                    }
                    // A missing local path that is still absolute is fetched through the transfer
                    // holder instead of being opened directly.
                    if (!new File(entry.getPath()).exists() && PathResolver.isAbsolutePath(activity, ViewerHelper.pendingFile)) {
                        ViewerHelper.transferStateHolder().openFileAsync(activity, handler, ViewerHelper.pendingFile, ContentType.TEXT, false);
                        return true;
                    }
                    openFile(ViewerHelper.pendingFile, ContentType.TEXT);
                    return true;
                case 2026:
                    ViewerHelper.saveReadPosition(activity, ViewerHelper.getCurrentFileName(), true);
                    ViewerHelper.resetFileState(activity);
                    findPosition = 0;
                    getTextView().openFile(ViewerHelper.pendingFile, -1);
                    updateFileListButtons();
                    return true;
                case 2027:
                    ViewerHelper.saveReadPosition(activity, ViewerHelper.getCurrentFileName(), true);
                    entry = LibraryEntry.parse(ViewerHelper.pendingFile);
                    if (entry == null) {
                        return false;
                    }
                    if (!new File(entry.getPath()).exists() && PathResolver.isAbsolutePath(activity, ViewerHelper.pendingFile)) {
                        ViewerHelper.transferStateHolder().openFileAsync(activity, handler, ViewerHelper.pendingFile, ContentType.TEXT, false);
                        return true;
                    }
                    // Code 2027 opens at the floor stored inside the entry, so a saved reading
                    // position is restored; onCreate posts this code at startup.
                    getTextView().openFile(entry.toString(), entry.getFloor());
                    return true;
                case 2028:
                    openTextSelection();
                    return true;
                // Codes 2100 and 2101 show a toast and then break, so they also reach
                // handleExtraCommand, whose default branch hides the download layer and shows the
                // main screen. Code 2410 takes the same path after starting or stopping
                // auto-scroll.
                case 2100:
                    FileUtils.showToast(activity, R.string.msg_file_open_first);
                    break;
                case 2101:
                    FileUtils.showToast(activity, R.string.msg_file_open_last);
                    break;
                case 2112:
                    ViewerHelper.updateProgress(activity);
                    return true;
                case 2113:
                    ViewerHelper.showFileMenu(this);
                    return true;
                case 2114:
                    ViewerHelper.clearProgressDialog();
                    return true;
                // Code 2400 is posted 50 ms after a configuration change so the view switches
                // layout after the new configuration is applied.
                case 2400:
                    try {
                        getTextView().switchLayoutMode();
                    } catch (Exception ignored2) {}
                    return true;
                case 2401:
                    updateSleepTimer();
                    return true;
                // Code 2402 runs the back-press policy and then records the code with
                // ViewerHelper.
                case 2402:
                    onBackPressedAction();
                    ViewerHelper.recordAction(2402);
                    return true;
                case 2403:
                    confirmDeleteFile();
                    return true;
                case 2404:
                    btnOptionClick(null);
                    return true;
                // Code 2408 toggles speech: it starts a session when none is active, otherwise it
                // pauses or resumes through pauseTts.
                case 2408:
                    if (!ttsController.isActive()) {
                        startTts(false);
                    } else {
                        pauseTts();
                    }
                    return true;
                case 2409:
                    showPage(currentTab);
                    return true;
                case 2410:
                    btnTextView_Side_AutoScrollClick(getTextView());
                    break;
                // Codes 2500 and 2501 both refresh keep-screen and page info; only 2500 also
                // writes the position into the last-file list.
                case 2500:
                    try {
                        ViewerHelper.updateKeepScreen(getTextView(), true);
                    } catch (Exception ignored2) {}
                    refreshPageInfo(true);
                    return true;
                case 2501:
                    try {
                        ViewerHelper.updateKeepScreen(getTextView(), true);
                    } catch (Exception ignored2) {}
                    refreshPageInfo(false);
                    return true;
                case 2503:
                case 2504:
                    exitApp();
                    return true;
                case 2505:
                    showPage(currentTab);
                    return true;
                case 2600:
                    startTts(false);
                    return true;
                case 2601:
                    pauseTts();
                    return true;
                case 2602:
                    stopTts();
                    return true;
                case 2603:
                    btnTextView_Side_TTS_OptionClick(null);
                    return true;
                // Maps the transfer's last error to a toast: -7, -6 and -3 each have their own
                // message, any other nonzero value shows the generic open error, and 0 shows
                // nothing.
                case 5005:
                    int nError = ViewerHelper.transferStateHolder().getLastError();
                    if (nError != 0) {
                        if (nError == -7) {
                            FileUtils.showToast(this, R.string.msg_zip_no_text);
                        } else if (nError == -6) {
                            FileUtils.showToast(this, R.string.msg_file_size_large);
                        } else if (nError == -3) {
                            FileUtils.showToast(this, R.string.msg_file_not_found);
                        } else {
                            FileUtils.showToast(this, R.string.msg_zip_open_error);
                        }
                    }
                    return true;
                case 30000:
                    ViewerHelper.transferStateHolder().openMenu(this);
                    return true;
                // The 999xx codes drive TtsController: 99989 and 99990 create the player with or
                // without language selection, 99991 begins a session, 99992 speaks the next chunk,
                // 99993 stops, 99994 resumes, 99995 pauses, and 99999 re-sends itself as 99993.
                case 99989:
                    ttsController.start(this, true);
                    return true;
                case 99990:
                    ttsController.start(this, false);
                    return true;
                case 99991:
                    ttsController.startTts(this);
                    return true;
                case 99992:
                    ttsController.onTtsProgress(this);
                    return true;
                case 99993:
                    ttsController.stopTts(this);
                    return true;
                case 99994:
                    ttsController.resumeTts(this);
                    return true;
                case 99995:
                    ttsController.pauseTts(this);
                    return true;
                case 99999:
                    sendCommand(99993);
                    return true;
                // Codes 900096 and 900097 switch the auto-scroll buttons to the pause or play
                // icon.
                case 900096:
                    applyTitleFlag(true);
                    return true;
                case 900097:
                    applyTitleFlag(false);
                    return true;
                default:
                    break;
            }
        } catch (Exception ignored) {}
        return handleExtraCommand(message);
    }

    /**
     * Moves forward one page unless already on the last one, using getPage and getPageMax; the
     * quick-menu variants use the getInfo_ counterparts.
     */
    private void onNextPageClick(View v) {
        try {
            if (getTextView() != null) {
                int page = getTextView().getPage();
                if (page < getTextView().getPageMax() - 1) {
                    getTextView().setPage(page + 1);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Same flip, apply and read-back order as the other toggles, for the first-line indent.
     */
    private void toggleIndent(CheckedTextView checkView, View clickedView) {
        checkView.setChecked(!checkView.isChecked());
        getTextView().setIndent(checkView.isChecked());
        ViewerHelper.setIndent(getTextView().getIndent());
    }

    /**
     * Called from the view's color-change callback with a color string; strings that
     * Color.parseColor cannot read are ignored by the catch.
     */
    private void setBackgroundColorFromString(String colorValue) {
        try {
            View view = findViewById(R.id.layoutViewText);
            if (view != null) {
                view.setBackgroundColor(Color.parseColor(colorValue));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Lists the sizes in arrIndentSize; the chosen item is parsed in onIndentSizeSelected, which
     * also updates the label passed in here.
     */
    private void showIndentSizeDialog(TextView labelView, View clickedView) {
        AlertDialog.Builder dialog = FileUtils.createDialogBuilder(this);
        dialog.setItems(R.array.arrIndentSize, (dialogInterface, which) -> onIndentSizeSelected(labelView, dialogInterface, which))
                .setNegativeButton(FileUtils.getString(this, R.string.btn_cancel), null);
        ThemeHelper.applyDialogBackground(dialog);
    }

    /**
     * Enter on key-up jumps to the typed one-based page, e.g. "7" sets page index 6. Text that is
     * not a number throws inside the try and is ignored; Enter key-up is reported as handled
     * either way, and other keys pass through.
     */
    private boolean onPageEditKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            try {
                EditText et0 = (EditText) v;
                int pageNo = Integer.parseInt(et0.getText().toString());
                getTextView().setPage(pageNo - 1);
                et0.selectAll();
            } catch (Exception ignored) {}
            return true;
        }
        return false;
    }

    private void toggleTrimLeft(CheckedTextView checkView, View clickedView) {
        checkView.setChecked(!checkView.isChecked());
        getTextView().setTrimLeft(checkView.isChecked());
        ViewerHelper.setTrimLeft(getTextView().getTrimLeft());
    }

    private void toggleWordWrapAlign(CheckedTextView checkView, View clickedView) {
        checkView.setChecked(!checkView.isChecked());
        getTextView().setWordWrapAlign(checkView.isChecked());
        ViewerHelper.setWordWrapAlign(getTextView().getWordWrapAlign());
    }

    /**
     * Quick-menu twin of onPageEditKey with the same one-based page number and the same handling
     * of Enter.
     */
    private boolean onQuickPageKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            try {
                EditText et0 = (EditText) v;
                int pageNo = Integer.parseInt(et0.getText().toString());
                getTextView().setPage(pageNo - 1);
                et0.selectAll();
            } catch (Exception ignored) {}
            return true;
        }
        return false;
    }

    /**
     * Moves v to the front of viewStack, removing an earlier entry first so a view is listed once
     * at most. With hideActive, closeMenus first closes one level. The FABs are hidden while any
     * panel is open.
     */
    private void showPanel(View v, boolean hideActive) {
        if (v == null) {
            return;
        }
        try {
            if (hideActive) {
                closeMenus(false);
            }
            for (int i = viewStack.size() - 1; i >= 0; i--) {
                if (viewStack.get(i) == v) {
                    viewStack.remove(i);
                    break;
                }
            }
            // Both branches put v at index 0: add on an empty list, and add(0, v) otherwise.
            if (viewStack.size() == 0) {
                viewStack.add(v);
            } else {
                viewStack.add(0, v);
            }
            updateFabVisibility(false);
            FileUtils.showView(v);
            v.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {}
    }

    /**
     * The file is reloaded only when the view's current ruby state, read through hasExtraSpace,
     * differs from the new setting. Names that do not parse are reloaded directly; parsed files
     * are reloaded unless the type check reports EPUB or the view is marked dirty.
     */
    private void toggleRubyUse(CheckedTextView checkView, View clickedView) {
        checkView.setChecked(!checkView.isChecked());
        ViewerHelper.setRubyUse(checkView.isChecked());
        BookNavigator.setNightMode(ViewerHelper.isRubyChange());
        BookNavigator.setShowHints(ViewerHelper.isViewLink());
        BookNavigator.setBookmarkEnabled(ViewerHelper.isViewImage());
        if (getTextView().hasExtraSpace() != ViewerHelper.isRubyChange()) {
            getTextView().setRubyUse(ViewerHelper.isRubyChange());
            LibraryEntry entry = LibraryEntry.parse(getTextView().getFileName());
            if (entry == null) {
                getTextView().reloadFile(getTextView().getFileName());
            } else if (FileTypes.detectFileTypeAlt(entry.getPathText()) != FileFormat.EPUB && !getTextView().dirty) {
                getTextView().reloadFile(getTextView().getFileName());
            }
        }
    }

    /**
     * An empty file path and resource 0 mean no back image; both are saved and loadBackImage then
     * loads the empty state into the view.
     */
    private void clearBackImage() {
        getTextView().setBackImageFile("");
        getTextView().setBackImageRes(0);
        ViewerHelper.setColorBackImage(getTextView().getBackImageFile());
        ViewerHelper.setColorBackImageRes(getTextView().getBackImageRes());
        getTextView().loadBackImage();
    }

    /**
     * Quick-menu previous-page button; it reads the page through getInfo_Page and stays put on
     * page 0.
     */
    private void onPrevPageQuickClick(View v) {
        try {
            if (getTextView() != null) {
                int page = getTextView().getInfo_Page();
                getTextView().getInfo_PageMax();
                if (page > 0) {
                    getTextView().setPage(page - 1);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Back mode 0 exits at once, mode 1 asks through the exit dialog, and mode 2 needs two presses
     * within 300 ms: a press at t stamps the time, a press at t+250 exits and clears it, and one
     * at t+400 only stamps again. Other modes do nothing.
     */
    private void onBackPressedAction() {
        int mode = ViewerHelper.getKeyBackFile();
        long now = System.currentTimeMillis();
        if (mode != 0) {
            if (mode == 1) {
                showExitDialogDefault(LaunchAction.APP_EXIT);
            } else if (mode == 2) {
                if (now - lastBackPressTime < 300L) {
                    lastBackPressTime = 0L;
                    exitApp();
                } else {
                    lastBackPressTime = now;
                }
            }
        } else {
            exitApp();
        }
    }

    private void toggleSplitScreen(CheckedTextView checkView, View clickedView) {
        checkView.setChecked(!checkView.isChecked());
        getTextView().setSplitScreen(checkView.isChecked());
        ViewerHelper.setScreenSplit(getTextView().getSplitScreen());
    }

    /**
     * With includeTts, a running gesture is stopped first, otherwise an active speech session is
     * stopped; either counts as the close and returns true. In all other cases one level of panels
     * is closed through closeMenusInternal.
     */
    private boolean closeMenus(boolean includeTts) {
        if (includeTts && getTextView().isGesturing()) {
            getTextView().stopGesture();
            return true;
        }
        if (includeTts && ttsController.isActive()) {
            sendCommand(99993);
            return true;
        }
        return closeMenusInternal(false);
    }

    private void onNextPageQuickClick(View v) {
        try {
            if (getTextView() != null) {
                int page = getTextView().getInfo_Page();
                if (page < getTextView().getInfo_PageMax() - 1) {
                    getTextView().setPage(page + 1);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Closes the download layer and every stacked panel in one call; returns whether anything was
     * closed.
     */
    private boolean closeAllPanels() {
        return closeMenusInternal(true);
    }

    /**
     * Expands path tokens, lets ViewerHelper choose a viewer for the resolved type, and falls back
     * to the text-select dialog for any other type. Exceptions with a non-empty message are shown
     * to the user, others are silent.
     */
    private void openFile(String path, ContentType type) {
        try {
            ViewerHelper.setHandlerForCommand(handler);
        } catch (Exception ignored) {}
        closeMenus(false);
        String path2 = PathResolver.expandToken(this, path);
        try {
            ContentType ftype = ViewerHelper.resolveViewerType(this, path2, type);
            if (ftype == ContentType.IMAGE) {
                ViewerHelper.openImageViewer(this, path2);
            } else if (ftype == ContentType.TEXT) {
                ViewerHelper.openTextFile(this, handler, path2);
            } else {
                showExitDialog(LaunchAction.OPEN_TEXT_SELECT, path2);
            }
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                FileUtils.showError(this, e.getMessage());
            }
        }
    }

    /**
     * Walks from the oldest entry toward index 0, the newest. Returns true if v was found; if the
     * banner or FAB refresh throws during the walk, the walk stops there and returns true.
     */
    private boolean removeFromStack(View v) {
        boolean found = false;
        try {
            for (int i = viewStack.size() - 1; i >= 0; i--) {
                View viewInList = viewStack.get(i);
                if (viewInList == v || found) {
                    // Once the view is found, everything stacked after it is closed as well.
                    FileUtils.hideView(viewInList);
                    viewStack.remove(i);
                    try {
                        adHelper.refreshBanners(this);
                        updateFabVisibility(viewStack.size() == 0);
                    } catch (Exception e) {
                        return true;
                    }
                    found = true;
                }
            }
        } catch (Exception ignored) {}
        return found;
    }

    /**
     * Second half of openFileInternal, run on the UI thread: hands the parsed buffer and file list
     * to the view. A failure sends 2114 to clear the progress dialog, and the loading flag is
     * cleared in finally so later opens are not refused by isLoading.
     */
    private void loadTextDeferred(TextBuffer buf, List fileList, String path, int position) {
        try {
            if (getTextView() != null) {
                getTextView().cacheContent(buf, fileList, path, position);
                getTextView().notifyLoadComplete();
            }
        } catch (Exception ex) {
            ViewerHelper.sendCommandId(2114);
        } finally {
            if (getTextView() != null) {
                getTextView().setLoading(false);
            }
        }
    }

    /**
     * Looks up the previous sibling file; with none, code 2101 shows its toast. A found entry goes
     * to pendingFile and is opened through 2021, or through 2012 when the next-file policy asks
     * for confirmation.
     */
    private void openPrevFileRequest() {
        if (!ViewerHelper.canMoveFile()) {
            return;
        }
        LibraryEntry entry = ViewerHelper.findNeighborFile(this, true, false);
        if (entry == null) {
            sendCommand(2101);
            return;
        }
        ViewerHelper.pendingFile = entry.toString();
        if (ViewerHelper.getFileNext() == ConfirmPolicy.CONFIRM) {
            sendCommand(2012);
        } else {
            sendCommand(2021);
        }
    }

    /**
     * Unregisters the receiver only when one is registered, then releases media buttons unless the
     * keep-media-button setting is on. Errors are swallowed.
     */
    private void unregisterReceivers() {
        try {
            if (timeReceiver != null) {
                unregisterReceiver(timeReceiver);
                timeReceiver = null;
            }
            if (!ViewerHelper.keepMediaButton()) {
                MediaButtonHelper.release(viewKind);
            }
        } catch (Exception ignored) {}
    }

    private void cancelNotification() {
        try {
            NotificationHelper.cancelAll(this);
        } catch (Exception ignored) {}
    }

    /**
     * Forward counterpart of openPrevFileRequest; with no next file, code 2100 shows its toast.
     */
    private void openNextFileRequest() {
        if (!ViewerHelper.canMoveFile()) {
            return;
        }
        LibraryEntry entry = ViewerHelper.findNeighborFile(this, false, false);
        if (entry == null) {
            sendCommand(2100);
            return;
        }
        ViewerHelper.pendingFile = entry.toString();
        if (ViewerHelper.getFileNext() == ConfirmPolicy.CONFIRM) {
            sendCommand(2012);
        } else {
            sendCommand(2021);
        }
    }

    /**
     * Always unregisters first, so repeated onResume calls leave one receiver. TIME_TICK arrives
     * once a minute and drives keep-screen and the sleep timer; BATTERY_CHANGED is requested only
     * when the title bar shows the battery.
     */
    private void registerReceivers() {
        try {
            unregisterReceivers();
            timeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    try {
                        String action = intent.getAction();
                        if (action == null) {
                            return;
                        }
                        if (action.contains("android.intent.action.TIME_TICK")) {
                            ViewerHelper.updateKeepScreen(getTextView(), false);
                            updateSleepTimer();
                        } else if (action.contains("android.intent.action.BATTERY_CHANGED")) {
                            // The receiver's context is cast to Activity before ViewerHelper
                            // updates the battery display.
                            ViewerHelper.updateBattery((Activity) c, intent);
                        }
                    } catch (Exception ignored) {}
                }
            };
            IntentFilter filter = new IntentFilter("android.intent.action.TIME_TICK");
            if (ViewerHelper.isTitleBattery()) {
                filter.addAction("android.intent.action.BATTERY_CHANGED");
            }
            filter.addAction("android.intent.action.MEDIA_BUTTON");
            registerReceiver(timeReceiver, filter);
            // The sleep timer and battery display are refreshed once right away instead of waiting
            // for the first broadcast.
            updateSleepTimer();
            ViewerHelper.updateBattery(this, null);
            MediaButtonHelper.setEnabled(ViewerHelper.isBtUse());
            MediaButtonHelper.start(this, viewKind, null);
            // Play, next and previous keys run the TapAction chosen in settings. Volume keys turn
            // pages only when speech is idle and the volume-key option is on; returning false
            // reports the key as not handled.
            MediaButtonHelper.setKeyListener(new MediaButtonHelper.MediaKeyListener() {
                @Override
                public boolean play() {
                    TapAction action = ViewerHelper.getPlayPauseButton();
                    handleSideAction(action);
                    return true;
                }

                @Override
                public boolean next() {
                    TapAction action = ViewerHelper.getNextButton();
                    handleSideAction(action);
                    return true;
                }

                @Override
                public boolean previous() {
                    TapAction action = ViewerHelper.getPrevButton();
                    handleSideAction(action);
                    return true;
                }

                @Override
                public boolean volumeUp() {
                    if (!ttsController.isActive() && ViewerHelper.isKeyVolume()) {
                        getTextView().turnPage(false);
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean volumeDown() {
                    if (!ttsController.isActive() && ViewerHelper.isKeyVolume()) {
                        getTextView().turnPage(true);
                        return true;
                    }
                    return false;
                }

                // A pause key is treated exactly like play, so it runs the configured play-pause
                // action.
                @Override
                public boolean onPause() {
                    return play();
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Leaves the options view: turns thumbnails back on, hides the keyboard, shows the FABs,
     * detaches the banner and closes one panel level.
     */
    private void hideOptions() {
        FileRowRenderer.setThumbEnabled(true);
        FileUtils.hideKeyboard(this);
        updateFabVisibility(true);
        adHelper.attachBanner(null);
        closeMenus(false);
    }

    /**
     * Parses the chosen array item as an int and keeps the current size when it is not numeric.
     * The label and the view then read back the stored value, e.g. picking "4" stores 4 and shows
     * "4".
     */
    private void onIndentSizeSelected(TextView labelView, DialogInterface dialog, int which) {
        dialog.dismiss();
        ViewerHelper.getIndentSize();
        int indentSize;
        try {
            indentSize = Integer.parseInt(FileUtils.getArrayItem(this, R.array.arrIndentSize, which));
        } catch (Exception e) {
            indentSize = ViewerHelper.getIndentSize();
        }
        ViewerHelper.setIndentSize(indentSize);
        labelView.setText(String.valueOf(ViewerHelper.getIndentSize()));
        getTextView().setIndentSize(ViewerHelper.getIndentSize());
    }

    /**
     * Same flow as openFile, but text files go through openTextFileAuto instead of openTextFile.
     */
    private void openFileDirect(String path, ContentType type) {
        try {
            ViewerHelper.setHandlerForCommand(handler);
        } catch (Exception ignored) {}
        closeMenus(false);
        String path2 = PathResolver.expandToken(this, path);
        try {
            ContentType ftype = ViewerHelper.resolveViewerType(this, path2, type);
            if (ftype == ContentType.IMAGE) {
                ViewerHelper.openImageViewer(this, path2);
            } else if (ftype == ContentType.TEXT) {
                ViewerHelper.openTextFileAuto(this, handler, path2);
            } else {
                showExitDialog(LaunchAction.OPEN_TEXT_SELECT, path2);
            }
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                FileUtils.showError(this, e.getMessage());
            }
        }
    }

    /**
     * Maps a configurable TapAction to its action: TTS toggles speech, AUTO_SCROLL toggles
     * auto-scroll, and the page and file values step in either direction. Null or any other value
     * does nothing.
     */
    private void handleSideAction(TapAction action) {
        if (action == TapAction.TTS) {
            if (!ttsController.isActive()) {
                startTts(false);
            } else {
                pauseTts();
            }
        } else if (action == TapAction.AUTO_SCROLL) {
            btnTextView_Side_AutoScrollClick(null);
        } else if (action == TapAction.PAGE_PREV) {
            movePage(false);
        } else if (action == TapAction.PAGE_NEXT) {
            movePage(true);
        } else if (action == TapAction.FILE_PREV) {
            openNeighborFile(false);
        } else if (action == TapAction.FILE_NEXT) {
            openNeighborFile(true);
        }
    }

    /**
     * Returns true once the confirmation dialog has been built and handed to ThemeHelper, and
     * false when the current name does not parse or building throws. The path is captured now, so
     * the file open at prompt time is the one passed on.
     */
    private boolean confirmDeleteFile() {
        boolean bResult = false;
        try {
            LibraryEntry entry = LibraryEntry.parse(getTextView().getFileName());
            if (entry == null) {
                return false;
            }
            String path = entry.getPath();
            String message = FileUtils.getString(this, R.string.dlg_file_del);
            AlertDialog.Builder dialog = FileUtils.createDialogBuilder(this);
            dialog.setTitle(FileUtils.getString(this, R.string.file_del)).setMessage(message)
                    .setPositiveButton(FileUtils.getString(this, R.string.btn_ok), (dialogInterface, which) -> deleteFileConfirmed(path, dialogInterface, which))
                    .setNegativeButton(FileUtils.getString(this, R.string.btn_cancel), null);
            // The builder's setOnDismissListener exists only from API 17 on, hence the version
            // check; the listener does nothing.
            if (Build.VERSION.SDK_INT >= 17) {
                dialog.setOnDismissListener(dialogInterface -> {});
            }
            ThemeHelper.applyDialogBackground(dialog);
            bResult = true;
        } catch (Exception ignored) {}
        return bResult;
    }

    /**
     * Counterpart of saveWindowFlags, called from onResume: clears the secure flag and shows both
     * reader views whatever the secure-screen setting is.
     */
    private void restoreWindowFlags() {
        try {
            // 8192 = WindowManager.LayoutParams.FLAG_SECURE
            getWindow().clearFlags(8192);
            FileUtils.showView(findViewById(R.id.layoutViewText));
            FileUtils.showView(findViewById(R.id.EzViewText));
        } catch (Exception ignored) {}
    }

    /**
     * Turns the auto-stop choice into a deadline: 30, 60, 90 or 120 minutes in milliseconds added
     * to now, e.g. MIN_90 gives now + 5,400,000 ms. Any other choice sets the deadline to 0, which
     * means no timer.
     */
    private void setupSleepTimer() {
        try {
            AutoOffTimer autoStop = ViewerHelper.getTtsAutoStop();
            long duration;
            if (autoStop == AutoOffTimer.MIN_30) {
                duration = 1800000L;
            } else if (autoStop == AutoOffTimer.MIN_60) {
                duration = 3600000L;
            } else if (autoStop == AutoOffTimer.MIN_90) {
                duration = 5400000L;
            } else if (autoStop == AutoOffTimer.HOUR_2) {
                duration = 7200000L;
            } else {
                duration = 0L;
            }
            if (duration <= 0L) {
                ttsController.sleepEndTime = 0L;
            } else {
                ttsController.sleepEndTime = System.currentTimeMillis() + duration;
            }
        } catch (Exception ignored) {}
    }

    private void exitApp() {
        ViewerHelper.finishViewer(this);
    }

    /**
     * The list index is used as the PageDirection value for both the view and the setting; the
     * label then reads back the stored value.
     */
    private void onBidiSelected(DialogInterface dialog, int which) {
        getTextView().setBidiMode(PageDirection.fromValue(which));
        ViewerHelper.setBidiMode(PageDirection.fromValue(which));
        FileUtils.setArrayTextById(activity, R.id.txtBidiMode, R.array.arrViewDirect_Text, ViewerHelper.getBidiMode().getValue());
        dialog.dismiss();
    }

    /**
     * Only with the secure-screen option: hides the reader views and marks the window secure while
     * the activity pauses; restoreWindowFlags reverses both on resume.
     */
    private void saveWindowFlags() {
        try {
            if (!ViewerHelper.isSecureScreen()) {
                return;
            }
            FileUtils.hideView(findViewById(R.id.layoutViewText));
            FileUtils.hideView(findViewById(R.id.EzViewText));
            // 8192 = WindowManager.LayoutParams.FLAG_SECURE
            getWindow().addFlags(8192);
        } catch (Exception ignored) {}
    }

    /**
     * Runs on each clock tick, after each spoken chunk and when the timer changes. Once the
     * deadline has passed it is cleared and code 99993 stops speech; the current deadline, 0 when
     * off, is then passed to ViewerHelper.
     */
    private void updateSleepTimer() {
        try {
            long endTime = ttsController.sleepEndTime;
            if (endTime > 0L && endTime <= System.currentTimeMillis()) {
                ttsController.sleepEndTime = 0L;
                sendCommand(99993);
            }
            ViewerHelper.setSleepTimer(this, ttsController.sleepEndTime);
        } catch (Exception ignored) {}
    }

    /**
     * Closes all panels and opens a parsed entry. When its path is not on disk, paths PathResolver
     * treats as absolute go through the asynchronous transfer and others show the not-found toast.
     */
    private void openFileFromPath(String path) {
        closeAllPanels();
        LibraryEntry entry = LibraryEntry.parse(path);
        if (entry == null) {
            return;
        }
        if (!new File(entry.getPath()).exists()) {
            if (PathResolver.isAbsolutePath(this, path)) {
                ViewerHelper.transferStateHolder().openFileAsync(this, handler, path, ContentType.AUTO, false);
            } else {
                FileUtils.showToast(this, R.string.msg_file_not_found);
            }
            return;
        }
        openFile(path, ContentType.AUTO);
    }

    /**
     * Sends a code through the main-looper handler; the branch runs later, not inside this call.
     */
    private void sendCommand(int command) {
        FileUtils.sendMessage(handler, command);
    }

    /**
     * Starts the sleep timer from the current auto-stop choice and passes the new deadline on at
     * once.
     */
    private void startTtsTimers() {
        setupSleepTimer();
        updateSleepTimer();
    }

    /**
     * Same checks as openFileFromPath, but an existing file is opened through openFileDirect.
     */
    private void openFileAuto(String path) {
        closeAllPanels();
        LibraryEntry entry = LibraryEntry.parse(path);
        if (entry == null) {
            return;
        }
        if (!new File(entry.getPath()).exists()) {
            if (PathResolver.isAbsolutePath(this, path)) {
                ViewerHelper.transferStateHolder().openFileAsync(this, handler, path, ContentType.AUTO, false);
            } else {
                FileUtils.showToast(this, R.string.msg_file_not_found);
            }
            return;
        }
        openFileDirect(path, ContentType.AUTO);
    }

    /**
     * Installed as the title-bar listener in onCreate: pads the reader view by the bar's top and
     * bottom sizes and leaves the sides at 0.
     */
    private void setPaddingPx(int top, int bottom) {
        try {
            if (getTextView() != null) {
                getTextView().setPadding(0, top, 0, bottom);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Posts a code to run after delay milliseconds, e.g. 2027 with delay 0 at startup or 2400 with
     * 50 after rotation.
     */
    private void postCommand(int command, int delay) {
        FileUtils.sendMessageDelayed(handler, command, delay);
    }

    /**
     * Clears the deadline and passes the cleared value on at once.
     */
    private void cancelSleepTimer() {
        ttsController.sleepEndTime = 0L;
        updateSleepTimer();
    }

    /**
     * Second-stage dispatcher for transfer codes. Listed codes return true after their action;
     * 5029, 5042, 5049 and 5102 to 5104 break out and, like any unlisted code, end with the main
     * screen shown and the download layer hidden, in opposite orders. It returns false only when a
     * step throws.
     */
    private boolean handleExtraCommand(int message) {
        try {
            switch (message) {
                // Reads the file list from the transfer state; when the count is positive, each
                // path that parses is removed from recents and bookmarks, and one toast is shown
                // at the end.
                case 5030: {
                    List<String> fileList = ViewerHelper.transferStateHolder().getListValue("file_list");
                    ViewerHelper.transferStateHolder().getIntValue("file_count_all");
                    if (ViewerHelper.transferStateHolder().getIntValue("file_count") > 0) {
                        for (String path : fileList) {
                            LibraryEntry entry = LibraryEntry.parse(path);
                            if (entry == null) {
                                continue;
                            }
                            ViewerHelper.removeRecentFile(this, path, false);
                            ViewerHelper.removeBookmarks(this, path, entry.getParentPath(), false);
                        }
                        FileUtils.showToast(this, R.string.msg_file_del);
                    }
                    return true;
                }
                case 5000:
                    return true;
                case 5001:
                    FileUtils.dismissAll();
                    return true;
                case 5002:
                    FileUtils.showToast(this, R.string.msg_wait_connect);
                    return true;
                case 5003:
                    FileUtils.showToast(this, R.string.msg_alarm_working);
                    return true;
                case 5004:
                    ViewerHelper.hideDownloadLayer(this);
                    ViewerHelper.showMainScreen(this);
                    return true;
                case 5040:
                    ViewerHelper.hideDownloadLayer(this);
                    // The assignment inside the call both stores the transferred name as
                    // pendingFile and opens it with automatic type detection.
                    openFile(ViewerHelper.pendingFile = ViewerHelper.transferStateHolder().getStringValue("file_name"), ContentType.AUTO);
                    return true;
                case 5041:
                    closeAllPanels();
                    ViewerHelper.showRemoteList(this);
                    return true;
                case 5043:
                    ViewerHelper.refreshRemoteList(this);
                    return true;
                // Applies the same confirm-or-open rule as the file-step requests to a name
                // reported by the transfer.
                case 5101:
                    ViewerHelper.pendingFile = ViewerHelper.transferStateHolder().getStringValue("file_name");
                    if (ViewerHelper.getFileNext() == ConfirmPolicy.CONFIRM) {
                        sendCommand(2012);
                    } else {
                        sendCommand(2021);
                    }
                    return true;
                case 5029:
                case 5042:
                case 5049:
                case 5102:
                case 5103:
                case 5104:
                    break;
                default:
                    ViewerHelper.hideDownloadLayer(this);
                    ViewerHelper.showMainScreen(this);
                    return true;
            }
            ViewerHelper.showMainScreen(this);
            ViewerHelper.hideDownloadLayer(this);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The changes are applied between advanceLine and endUpdate, with endUpdate in finally so it
     * runs even when loading fails. Display settings come from the stored values, then
     * applyCurrentColors recomputes the title bar, which depends on whether a back image is
     * present.
     */
    private void applyBackImage(String path) {
        try {
            getTextView().advanceLine();
            BackgroundFit mode = ViewerHelper.getColorBackImageMode();
            // A resource background forces STRETCH here too, so a user file picked while a
            // resource is set is still shown stretched.
            BackgroundFit mode2 = ViewerHelper.getColorBackImageRes() > 0 ? BackgroundFit.STRETCH : mode;
            getTextView().setBackImageMode(mode2);
            getTextView().setBackImageAlpha(ViewerHelper.getColorBackImageAlpha());
            getTextView().setBackImageBW(ViewerHelper.isColorBackImageBw());
            getTextView().setBackImageRes(ViewerHelper.getColorBackImageRes());
            getTextView().setBackImageFile(path);
            ViewerHelper.setColorBackImage(getTextView().getBackImageFile());
            ViewerHelper.setColorBackImageRes(getTextView().getBackImageRes());
            getTextView().loadBackImage();
            applyCurrentColors();
        } catch (Exception ignored) {
        } finally {
            getTextView().endUpdate();
        }
    }

    /**
     * Acts as a toggle: while speech is audible it posts 99995 to pause, otherwise 99994 to
     * resume. Does nothing without an active session or a handler.
     */
    private void pauseTts() {
        if (!ttsController.isActive()) {
            return;
        }
        if (handler == null) {
            return;
        }
        if (ttsController.isSpeaking()) {
            sendCommand(99995);
        } else {
            sendCommand(99994);
        }
    }

    /**
     * Loads a user font file and returns null on any failure, since allowNull is true.
     */
    private Typeface createTypeface(String path) {
        return loadTypeface(path, true);
    }

    /**
     * The view is updated and the file reloaded only when the type really changed, and the reload
     * happens only while ruby is enabled.
     */
    private void onRubyTypeSelected(DialogInterface dialog, int which) {
        try {
            ViewerHelper.setRubyType(TextFormat.fromCode(which));
            FileUtils.setArrayTextById(activity, R.id.txtRubyType, R.array.arrRubyType, ViewerHelper.getRubyType().getValue());
            if (getTextView().getRubyType() != ViewerHelper.getRubyType()) {
                getTextView().setRubyType(ViewerHelper.getRubyType());
                if (ViewerHelper.isRubyChange()) {
                    getTextView().reloadFile(getTextView().getFileName());
                }
            }
        } catch (Exception ignored) {}
        dialog.dismiss();
    }

    /**
     * The first applyColors call with empty strings changes no color but still reruns the theme
     * and title-bar update. Then blackText true sets black text on white, and false sets white
     * text on black, before the resource is applied.
     */
    private void applyBackColorPreset(int imageResId, boolean blackText) {
        applyColors("", "");
        getTextView().setBackImageMode(BackgroundFit.STRETCH);
        if (blackText) {
            applyColors("#FF000000", "#FFFFFFFF");
        } else {
            applyColors("#FFFFFFFF", "#FF000000");
        }
        applyBackImageRes(imageResId);
    }

    /**
     * Hides the options and sets the delay before checking the handler. With a session active it
     * stops it; otherwise it stops any gesture, shows the quick menu and creates the player, and
     * reading then starts from the player's onReady callback.
     */
    private void startTts(boolean selectLang) {
        hideOptions();
        TextToSpeechPlayer.setDefaultDelay(ViewerHelper.getTtsDelayTime());
        if (handler == null) {
            return;
        }
        if (ttsController.isActive()) {
            sendCommand(99993);
        } else {
            getTextView().stopGesture();
            showTextPanels();
            ttsController.start(this, selectLang);
        }
    }

    /**
     * Returns null for an empty path, a missing file or a file Typeface cannot read; with
     * allowNull false those cases give the default typeface instead. Any other exception returns
     * null either way.
     */
    private Typeface loadTypeface(String path, boolean allowNull) {
        try {
            Typeface loaded;
            if (!path.isEmpty()) {
                File file = new File(path);
                if (file.exists()) {
                    try {
                        loaded = Typeface.createFromFile(file);
                    } catch (Exception e) {
                        loaded = null;
                    }
                } else {
                    loaded = null;
                }
            } else {
                loaded = null;
            }
            return !allowNull && loaded == null ? Typeface.create(Typeface.DEFAULT, 0) : loaded;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the resource id changes; the stored file path is saved again unchanged, and the alpha
     * comes from the stored setting.
     */
    private void applyBackImageRes(int imageResId) {
        getTextView().setBackImageAlpha(ViewerHelper.getColorBackImageAlpha());
        getTextView().setBackImageRes(imageResId);
        ViewerHelper.setColorBackImage(getTextView().getBackImageFile());
        ViewerHelper.setColorBackImageRes(getTextView().getBackImageRes());
        getTextView().loadBackImage();
    }

    /**
     * Stops speech if active, clears the highlighted block, and stops a running gesture.
     */
    private void stopTts() {
        if (ttsController.isActive()) {
            sendCommand(99993);
        }
        getTextView().clearBlock();
        if (getTextView().isGesturing()) {
            getTextView().stopGesture();
        }
    }

    /**
     * Names a language in that language, e.g. "fr" gives "français"; null, empty or failing codes
     * give the system-language string.
     */
    private String languageDisplayName(String code) {
        String displayLanguage;
        if (code != null && !code.isEmpty()) {
            try {
                Locale locale = new Locale(code);
                displayLanguage = locale.getDisplayLanguage(locale);
            } catch (Exception e) {
                displayLanguage = FileUtils.getString(this, R.string.system_language);
            }
        } else {
            displayLanguage = FileUtils.getString(this, R.string.system_language);
        }
        return displayLanguage;
    }

    /**
     * The file is reloaded only when the arrangement type differs from the view's current one.
     */
    private void onTextArrangeSelected(DialogInterface dialog, int which) {
        ViewerHelper.setChangeArrangeType(EditAction.fromCode(which));
        FileUtils.setArrayTextById(activity, R.id.txtTextArrange, R.array.arrTextArrange, ViewerHelper.getChangeArrangeType().getValue());
        if (getTextView().getTextArrangeType() != ViewerHelper.getChangeArrangeType()) {
            getTextView().setTextArrangeType(ViewerHelper.getChangeArrangeType());
            getTextView().reloadFile(getTextView().getFileName());
        }
        dialog.dismiss();
    }

    /**
     * Sets the play or pause icon on the three auto-scroll buttons; if any layout or button is
     * missing, none of them is changed.
     */
    private void applyTitleFlag(boolean playing) {
        LinearLayout layerOption = (LinearLayout) findViewById(R.id.layerTextViewOption);
        if (layerOption == null) {
            return;
        }
        LinearLayout layerQuick = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu);
        if (layerQuick == null) {
            return;
        }
        LinearLayout layerQuickLand = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu_Land);
        if (layerQuickLand == null) {
            return;
        }
        ImageView btnAutoScroll = (ImageView) layerOption.findViewById(R.id.btnAutoScroll);
        if (btnAutoScroll == null) {
            return;
        }
        ImageView btnSideAutoScroll = (ImageView) layerQuick.findViewById(R.id.btnTextView_Side_AutoScroll);
        if (btnSideAutoScroll == null) {
            return;
        }
        ImageView btnSideAutoScrollLand = (ImageView) layerQuickLand.findViewById(R.id.btnTextView_Side_AutoScroll);
        if (btnSideAutoScrollLand == null) {
            return;
        }
        int iconRes = R.drawable.ic_media_play;
        if (playing) {
            iconRes = R.drawable.a32_ic_media_pause;
        }
        btnAutoScroll.setImageResource(iconRes);
        btnSideAutoScroll.setImageResource(iconRes);
        btnSideAutoScrollLand.setImageResource(iconRes);
        FileUtils.showView(btnAutoScroll);
    }

    /**
     * Positive delays are shown as milliseconds, e.g. "300ms"; 0 or less shows the first entry of
     * the delay array.
     */
    private void refreshTtsDelayLabel(TextView label) {
        if (label == null) {
            return;
        }
        try {
            String defaultText = FileUtils.getArrayItem(this, R.array.arrTTS_DelayTime, 0);
            int delay = ViewerHelper.getTtsDelayTime();
            label.setText(delay > 0 ? delay + "ms" : defaultText);
        } catch (Exception ignored) {}
    }

    /**
     * Chooses the landscape or portrait quick menu, removing the old layout from the stack first
     * so no stale layout stays listed. An orientation that is neither keeps the current one, a
     * missing layout falls back to the portrait one, and a menu that was visible is shown again.
     */
    private void updateSideLayout() {
        try {
            Configuration configuration = getResources().getConfiguration();
            boolean wasShown = FileUtils.isShown(quickMenuLayout);
            int orientation = configuration.orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                removeFromStack(quickMenuLayout);
                quickMenuLayout = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu_Land);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                removeFromStack(quickMenuLayout);
                quickMenuLayout = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu);
            }
            if (quickMenuLayout == null) {
                quickMenuLayout = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu);
            }
            updateQuickMenu();
            if (wasShown) {
                updateFileListButtons();
                showPanel(quickMenuLayout, false);
            }
        } catch (Exception ignored) {}
    }

    /**
     * With no active session, playing is forced to false. The speak button shows the off icon
     * while active, the pause buttons are hidden when inactive, and the notification reflects
     * active and playing together.
     */
    private void updateTtsIcons(boolean playing) {
        boolean active = ttsController.isActive();
        if (!active) {
            playing = false;
        }
        LinearLayout layerOption = (LinearLayout) findViewById(R.id.layerTextViewOption);
        if (layerOption == null) {
            return;
        }
        LinearLayout layerQuick = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu);
        if (layerQuick == null) {
            return;
        }
        LinearLayout layerQuickLand = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu_Land);
        if (layerQuickLand == null) {
            return;
        }
        ImageView btnTts = (ImageView) layerOption.findViewById(R.id.btnTTS);
        if (btnTts == null) {
            return;
        }
        ImageView btnSideTts = (ImageView) layerQuick.findViewById(R.id.btnTextView_Side_TTS);
        if (btnSideTts == null) {
            return;
        }
        ImageView btnSideTtsLand = (ImageView) layerQuickLand.findViewById(R.id.btnTextView_Side_TTS);
        if (btnSideTtsLand == null) {
            return;
        }
        int iconRes = R.drawable.ic_btn_speak_on;
        if (active) {
            iconRes = R.drawable.ic_btn_speak_off;
        }
        btnTts.setImageResource(iconRes);
        btnSideTts.setImageResource(iconRes);
        btnSideTtsLand.setImageResource(iconRes);
        updateTtsPauseIcons(playing, !active);
        ViewerHelper.setTtsNotification(this, active && playing);
    }

    /**
     * Looks an id up inside the current quick-menu layout; returns null when there is no layout or
     * the lookup throws.
     */
    private View findQuickMenuView(int id) {
        try {
            if (quickMenuLayout == null) {
                return null;
            }
            return quickMenuLayout.findViewById(id);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The view is updated only when the chosen mode differs from its current one; no reload
     * follows.
     */
    private void onVertModeSelected(DialogInterface dialog, int which) {
        try {
            ViewerHelper.setVerticalMode(HyphenationMode.fromValue(which));
            FileUtils.setArrayTextById(activity, R.id.txtVertMode, R.array.arrTextView_VertMode, ViewerHelper.getVerticalMode().getValue());
            if (getTextView().getVerticalMode() != ViewerHelper.getVerticalMode()) {
                getTextView().setVerticalMode(ViewerHelper.getVerticalMode());
            }
        } catch (Exception ignored) {}
        dialog.dismiss();
    }

    /**
     * Sets the play or pause icon on all three pause buttons and then hides or shows them
     * together; any missing layout or button stops the update before anything changes.
     */
    private void updateTtsPauseIcons(boolean playing, boolean hide) {
        LinearLayout layerOption = (LinearLayout) findViewById(R.id.layerTextViewOption);
        if (layerOption == null) {
            return;
        }
        LinearLayout layerQuick = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu);
        if (layerQuick == null) {
            return;
        }
        LinearLayout layerQuickLand = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu_Land);
        if (layerQuickLand == null) {
            return;
        }
        ImageView btnPause = (ImageView) layerOption.findViewById(R.id.btnTTS_Pause);
        if (btnPause == null) {
            return;
        }
        ImageView btnSidePause = (ImageView) layerQuick.findViewById(R.id.btnTextView_Side_TTS_Pause);
        if (btnSidePause == null) {
            return;
        }
        ImageView btnSidePauseLand = (ImageView) layerQuickLand.findViewById(R.id.btnTextView_Side_TTS_Pause);
        if (btnSidePauseLand == null) {
            return;
        }
        int iconRes = R.drawable.ic_media_play;
        if (playing) {
            iconRes = R.drawable.a32_ic_media_pause;
        }
        btnPause.setImageResource(iconRes);
        btnSidePause.setImageResource(iconRes);
        btnSidePauseLand.setImageResource(iconRes);
        if (hide) {
            FileUtils.hideView(btnPause);
            FileUtils.hideView(btnSidePause);
            FileUtils.hideView(btnSidePauseLand);
        } else {
            FileUtils.showView(btnPause);
            FileUtils.showView(btnSidePause);
            FileUtils.showView(btnSidePauseLand);
        }
    }

    /**
     * If the download layer was open, hiding it counts as the close and panels stay unless
     * closeAll is set. Otherwise the newest panel is popped, or every panel with closeAll. Returns
     * whether anything closed; the FABs return only when the stack is empty.
     */
    private boolean closeMenusInternal(boolean closeAll) {
        boolean closed;
        try {
            adHelper.refreshBanners(this);
            closed = ViewerHelper.hideDownloadLayer(this);
        } catch (Exception e) {
            return false;
        }
        try {
            if (!closed || closeAll) {
                while (viewStack.size() > 0) {
                    FileUtils.hideView(viewStack.get(0));
                    viewStack.remove(0);
                    closed = true;
                    if (!closeAll) {
                        break;
                    }
                }
            }
            updateFabVisibility(viewStack.size() == 0);
        } catch (Exception ignored) {}
        return closed;
    }

    /**
     * Looks up and caches the reader view on first use; returns null before setContentView or when
     * the id is missing, and keeps retrying on later calls while null.
     */
    private TEzViewText getTextView() {
        if (textView == null) {
            try {
                textView = (TEzViewText) findViewById(R.id.EzViewText);
            } catch (Exception e) {
                textView = null;
            }
        }
        return textView;
    }

    /**
     * Hides all four corner FABs, then with visible true shows the one set by the button-position
     * option: 0 top-left, 1 bottom-left, 3 bottom-right, any other value top-right.
     */
    private void updateFabVisibility(boolean visible) {
        try {
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabTextViewOption_TopR);
            FloatingActionButton fabb = (FloatingActionButton) findViewById(R.id.fabTextViewOption_BottomL);
            FloatingActionButton fabbr = (FloatingActionButton) findViewById(R.id.fabTextViewOption_BottomR);
            FloatingActionButton fabl = (FloatingActionButton) findViewById(R.id.fabTextViewOption_TopL);
            ThemeHelper.applyAlphaForLevel(fab);
            ThemeHelper.applyAlphaForLevel(fabl);
            ThemeHelper.applyAlphaForLevel(fabb);
            ThemeHelper.applyAlphaForLevel(fabbr);
            FileUtils.hideView(fab);
            FileUtils.hideView(fabb);
            FileUtils.hideView(fabbr);
            FileUtils.hideView(fabl);
            if (visible) {
                switch (ViewerHelper.getOptionButtonPosition()) {
                    case 0:
                        FileUtils.showView(fabl);
                        break;
                    case 1:
                        FileUtils.showView(fabb);
                        break;
                    case 3:
                        FileUtils.showView(fabbr);
                        break;
                    default:
                        FileUtils.showView(fab);
                        break;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * The list index is used as the SelectionUnit value for both the view and the setting; the
     * label reads back the stored value.
     */
    private void onWordWrapSelected(DialogInterface dialog, int which) {
        getTextView().setWordWrapType(SelectionUnit.fromValue(which));
        ViewerHelper.setWordWrapType(SelectionUnit.fromValue(which));
        FileUtils.setArrayTextById(activity, R.id.txtWordWrapType, R.array.arrWordWrapType, ViewerHelper.getWordWrapType().getValue());
        dialog.dismiss();
    }

    /**
     * Shows the file-list controls tinted white only when the view has more than one TOC entry,
     * and the folder controls only when the last folder list has more than one entry; otherwise
     * they are hidden and tinted grey.
     */
    private void updateFileListButtons() {
        if (getTextView() != null && getTextView().getTocList() != null && getTextView().getTocList().size() > 1) {
            FileUtils.showView(findViewById(R.id.layoutFileList_Text));
            FileUtils.setSelectedFlag(findQuickMenuView(R.id.btnTextView_Side_FileList), true);
            FileUtils.setTint(findQuickMenuView(R.id.btnTextView_Side_FileList), Color.parseColor("#FFFFFFFF"));
        } else {
            FileUtils.hideView(findViewById(R.id.layoutFileList_Text));
            FileUtils.setSelectedFlag(findQuickMenuView(R.id.btnTextView_Side_FileList), false);
            FileUtils.setTint(findQuickMenuView(R.id.btnTextView_Side_FileList), Color.parseColor("#FF606060"));
        }
        if (getTextView() != null && getTextView().getFolderListLast() != null && getTextView().getFolderListLast().size() > 1) {
            FileUtils.showView(findViewById(R.id.layoutFolderList_Text));
            FileUtils.setSelectedFlag(findQuickMenuView(R.id.btnTextView_Side_FolderList), true);
            FileUtils.setTint(findQuickMenuView(R.id.btnTextView_Side_FolderList), Color.parseColor("#FFFFFFFF"));
        } else {
            FileUtils.hideView(findViewById(R.id.layoutFolderList_Text));
            FileUtils.setSelectedFlag(findQuickMenuView(R.id.btnTextView_Side_FolderList), false);
            FileUtils.setTint(findQuickMenuView(R.id.btnTextView_Side_FolderList), Color.parseColor("#FF606060"));
        }
    }

    /**
     * Both banner slots are registered before initialize, and the ad-free flag is set first so it
     * applies to them.
     */
    private void setupBanners() {
        try {
            adHelper.setAdFree(ViewerHelper.isAdRemoved());
            optionBannerLayout = (LinearLayout) findViewById(R.id.layoutBannerMain_Option);
            findBannerLayout = (LinearLayout) findViewById(R.id.layoutBannerMain_Find);
            adHelper.addBanner(optionBannerLayout);
            adHelper.addBanner(findBannerLayout);
            adHelper.initialize(this);
        } catch (Exception ignored) {}
    }

    private boolean handleMessage(Message msg) {
        return handleCommand(msg.what);
    }

    /**
     * When font use is on and BookNavigator holds a current path, isSystemFontName applies that
     * path's typeface and returns true, so this method stops there. Otherwise it builds a key such
     * as "1#0#1" and reloads the typeface only when the key differs from lastFontKey.
     */
    private void applyFont() {
        try {
            if (ViewerHelper.isFontUse() && !BookNavigator.getCurrentPath().isEmpty() && isSystemFontName(BookNavigator.getCurrentPath())) {
                return;
            }
            int nStyle = ViewerHelper.getFontName();
            int nBold = ViewerHelper.isFontBold() ? 1 : 0;
            String fontKey = nStyle + "#" + nBold + "#" + (ViewerHelper.isFontShadow() ? 1 : 0);
            // Only the user style adds the file path to the key, so picking another user font file
            // counts as a change.
            if (nStyle == 3) {
                fontKey = fontKey + "#" + ViewerHelper.getFontUser();
            }
            if (lastFontKey == null || lastFontKey.isEmpty() || !lastFontKey.equalsIgnoreCase(fontKey)) {
                if (nStyle == 1) {
                    typeface = Typeface.createFromAsset(getAssets(), "fonts/iropkebatangm.otf");
                } else if (nStyle == 2) {
                    typeface = Typeface.createFromAsset(getAssets(), "fonts/nixgonfonts.otf");
                } else if (nStyle == 3) {
                    typeface = createTypeface(ViewerHelper.getFontUser());
                } else {
                    typeface = Typeface.create(Typeface.DEFAULT, 0);
                }
                // lastFontKey is updated only once a non-null typeface reached the view, so a user
                // font that failed to load is tried again on the next call.
                if (getTextView() != null && typeface != null) {
                    lastFontKey = fontKey;
                    getTextView().advanceLineUnlessEnd();
                    getTextView().setViewTypeface(typeface, nBold);
                    getTextView().setFontShadow(ViewerHelper.isFontShadow());
                    getTextView().endLayout(false);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Runs once until onSaveInstanceState clears initialized. The insets listener is set only from
     * API 28, where DisplayCutout exists, and every FAB gets the same click handler.
     */
    private void setupWindow() {
        try {
            if (initialized) {
                return;
            }
            initialized = true;
            ViewerHelper.initApp(this);
            if (!ViewerHelper.isPrefsReady()) {
                ViewerHelper.initSettings(this);
            }
            View rootView = getWindow().getDecorView();
            if (rootView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                rootView.setOnApplyWindowInsetsListener((view, insets) -> onWindowInsets(view, insets));
            }
            ViewerHelper.applyWindowFlags(this, true);
            FileUtils.setPageMode(getTextView(), ViewerHelper.getKeepScreen() > 1);
            ViewerHelper.updateTitleBar(this);
            try {
                if (getTextView() != null) {
                    getTextView().getTextInfo();
                }
            } catch (Exception ignored) {}
            try {
                ImageButton fab = (FloatingActionButton) findViewById(R.id.fabTextViewOption_TopR);
                ImageButton fabb = (FloatingActionButton) findViewById(R.id.fabTextViewOption_BottomL);
                ImageButton fabbr = (FloatingActionButton) findViewById(R.id.fabTextViewOption_BottomR);
                ImageButton fabl = (FloatingActionButton) findViewById(R.id.fabTextViewOption_TopL);
                View.OnClickListener fabClickListener = v -> onQuickMenuFabClick(v);
                fab.setOnClickListener(fabClickListener);
                fabb.setOnClickListener(fabClickListener);
                fabbr.setOnClickListener(fabClickListener);
                fabl.setOnClickListener(fabClickListener);
                updateFabVisibility(true);
            } catch (Exception ignored) {}
            ViewerHelper.applyExtraOrientation(this);
            // Resource colors are applied only when the strings are non-empty; a value
            // Color.parseColor cannot read throws and ends the rest of the setup.
            String colorB = FileUtils.getString(this, Colors.valueB);
            if (colorB != null && !colorB.isEmpty()) {
                ThemeHelper.setBackgroundColorsByIds(this, false, Color.parseColor(colorB), R.id.layerDialog_Main);
            }
            String colorC = FileUtils.getString(this, Colors.valueC);
            if (colorC != null && !colorC.isEmpty()) {
                ThemeHelper.setBackgroundColorsByIds(this, false, Color.parseColor(colorC), R.id.txtDialogAppName);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Switches to style 3, the user font, only when the stored path is non-empty, then reapplies
     * the font; an empty path keeps the current style.
     */
    private void applyFontFile(String path) {
        ViewerHelper.setFontUser(path);
        String fontUser = ViewerHelper.getFontUser();
        if (fontUser != null && !fontUser.isEmpty()) {
            ViewerHelper.setFontName(3);
        }
        applyFont();
    }

    /**
     * Starts with both dialog layers hidden and no banner attached.
     */
    private void hideDialogs() {
        adHelper.refreshBanners(this);
        adHelper.attachBanner(null);
        FileUtils.setViewVisible(findViewById(R.id.layerDialog_FileSelect), false);
        FileUtils.setViewVisible(findViewById(R.id.layerDialog), false);
    }

    /**
     * Font radio handler: stores style 0, reapplies the font, then clears the view's font cache
     * and redraws; the other two radios do the same with styles 1 and 2.
     */
    private void onSanSerifSelected(View v) {
        ViewerHelper.setFontName(0);
        applyFont();
        if (getTextView() != null) {
            getTextView().clearFontCache();
            getTextView().invalidate();
        }
    }

    /**
     * The handler runs on the main looper, so posted codes always run on the UI thread; it is
     * created once and registered again with ViewerHelper on each call.
     */
    private void createHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), message -> handleMessage(message));
        }
        ViewerHelper.setHandlerForCommand(handler);
    }

    /**
     * Installs the view's callbacks, then copies every stored reading setting into it between
     * advanceLine and endUpdate, with endUpdate in finally. Page-edit and page-button listeners
     * are attached after the update ends.
     */
    private void setupTextView() {
        getTextView().setRootHandler(handler);
        try {
            BookNavigator.setEnabled(ViewerHelper.isFontUse());
            // A loaded font path is applied through isSystemFontName, while a cancelled load
            // restores the configured font through applyFont.
            getTextView().setOnFontLoad(new TEzViewText.Callback() {
                @Override
                public void onSelect(String input) {
                    isSystemFontName(input);
                }

                @Override
                public void onCancel() {
                    applyFont();
                }
            });
            backColor = ViewerHelper.getColorBack();
            getTextView().setOnColorChange(value -> setBackgroundColorFromString(value));
            // Opening a file records it and refreshes the notification; closing a file records it
            // and sends 99993 so speech stops with the file.
            getTextView().setOnFileOpen(new BookView.FileOpenListener() {
                @Override
                public void onFileOpened(String filePath) {
                    ViewerHelper.rememberFile(actViewText.this, filePath);
                    ViewerHelper.openedFile = filePath;
                    startNotification();
                }

                @Override
                public void onFileClosed(String filePath) {
                    ViewerHelper.rememberFile(actViewText.this, filePath);
                    sendCommand(99993);
                }
            });
            getTextView().locked = false;
            getTextView().advanceLine();
            getTextView().setTextView((TextView) findViewById(R.id.txtPreview));
            getTextView().setLineSpace(ViewerHelper.getLineSpace());
            getTextView().setCharSpace(ViewerHelper.getCharSpace());
            getTextView().setMarginWidth(ViewerHelper.getMarginWidth());
            getTextView().setMarginHeight(ViewerHelper.getMarginHeight());
            getTextView().setMarginSplit(ViewerHelper.getMarginSplit());
            getTextView().setFontSize(ViewerHelper.getFontSize());
            getTextView().setFontScale(ViewerHelper.getFontScale());
            applyColors(ViewerHelper.getColorText(), ViewerHelper.getColorBack());
            getTextView().setFontShadow(ViewerHelper.isFontShadow());
            getTextView().setScrollSmooth(ViewerHelper.isScrollSmooth());
            getTextView().setPagePrevLine(ViewerHelper.isPagePrevLine());
            getTextView().setTrimLeft(ViewerHelper.isTrimLeft());
            getTextView().setWordWrapAlign(ViewerHelper.isWordWrapAlign());
            getTextView().setWordWrapType(ViewerHelper.getWordWrapType());
            getTextView().setIndent(ViewerHelper.isIndent());
            getTextView().setIndentSize(ViewerHelper.getIndentSize());
            getTextView().setBidiMode(ViewerHelper.getBidiMode());
            getTextView().setSplitScreen(ViewerHelper.isScreenSplit());
            getTextView().setVerticalMode(ViewerHelper.getVerticalMode());
            getTextView().setChangeHanja(ViewerHelper.isChangeHanja());
            getTextView().setChangeJapan(ViewerHelper.isChangeJapan());
            getTextView().setTextArrangeType(ViewerHelper.getChangeArrangeType());
            getTextView().setRubyType(ViewerHelper.getRubyType());
            getTextView().setRubyUse(ViewerHelper.isRubyChange());
            getTextView().setImgUse(ViewerHelper.isViewImage());
            getTextView().setUnicodeDecimal_Value(ViewerHelper.isViewUnicodeDecimal());
            getTextView().setAutoScrollType(ViewerHelper.getAutoScrollType());
            getTextView().setAutoScrollTime(ViewerHelper.getAutoScrollTime());
            getTextView().setBackImageAlpha(ViewerHelper.getColorBackImageAlpha());
            BackgroundFit mode = ViewerHelper.getColorBackImageMode();
            // A resource background forces STRETCH at startup as well, matching applyBackImage and
            // the image dialog.
            BackgroundFit mode2 = ViewerHelper.getColorBackImageRes() > 0 ? BackgroundFit.STRETCH : mode;
            getTextView().setBackImageMode(mode2);
            getTextView().setBackImageBW(ViewerHelper.isColorBackImageBw());
            getTextView().setBackImageRes(ViewerHelper.getColorBackImageRes());
            getTextView().setBackImageFile(ViewerHelper.getColorBackImage());
            // Loading the back image and recomputing colors may fail without stopping the font
            // setup that follows.
            try {
                getTextView().loadBackImage();
                applyCurrentColors();
            } catch (Exception ignored) {}
            applyFont();
        } finally {
            getTextView().endUpdate();
        }
        EditText et = (EditText) findViewById(R.id.edPageMove_Text);
        if (et != null) {
            et.setOnKeyListener((view, keyCode, event) -> onPageEditKey(view, keyCode, event));
        }
        ImageButton btnNavPrev = (ImageButton) findViewById(R.id.btnPagePrev);
        if (btnNavPrev != null) {
            btnNavPrev.setOnClickListener(view -> onPrevPageClick(view));
        }
        ImageButton btnNavNext = (ImageButton) findViewById(R.id.btnPageNext);
        if (btnNavNext != null) {
            btnNavNext.setOnClickListener(view -> onNextPageClick(view));
        }
    }

    /**
     * Closes every panel, moves the pager to the requested tab, then shows the options layer with
     * its banner. Tab 4 is set up again each time it is shown, using the pager itself as the root
     * view for the lookups.
     */
    private void showPage(int page) {
        try {
            ViewerHelper.sizeSpace((Space) findViewById(R.id.spaceNaviBar), true);
            updateFileListButtons();
            closeAllPanels();
            FileUtils.hideKeyboard(this);
            currentTab = page;
            viewPager.setCurrentItem(page);
            if (currentTab == 4) {
                setupColorTab(viewPager);
            }
        } catch (Exception ignored) {}
        try {
            adHelper.attachBanner(optionBannerLayout);
            showPanel(findViewById(R.id.layerTextViewOption), false);
        } catch (Exception ignored) {}
    }

    /**
     * Cancels every notification and posts a fresh one for the current file through initAndNotify.
     */
    private void closeNotification() {
        try {
            cancelNotification();
            String path = getTextView() != null ? getTextView().getFileName() : "";
            NotificationHelper.initAndNotify(this, actViewText.class, path);
        } catch (Exception ignored) {}
    }

    private void onMyungjoSelected(View v) {
        ViewerHelper.setFontName(1);
        applyFont();
        if (getTextView() != null) {
            getTextView().clearFontCache();
            getTextView().invalidate();
        }
    }

    /**
     * The extra tab only refreshes labels for tab 3, which in updateOptionLabels leads to the
     * page-info refresh.
     */
    private void setupEtcTab(View view) {
        if (view == null) {
            return;
        }
        updateOptionLabels(3);
    }

    /**
     * Swaps the quick menu for the current orientation, then shows the horizontal side layout in
     * landscape and the vertical one otherwise.
     */
    private void updateSideLayoutVisibility() {
        try {
            updateSideLayout();
            LinearLayout layout_side_vert = (LinearLayout) findViewById(R.id.layout_Side_Vert);
            LinearLayout layout_side_horz = (LinearLayout) findViewById(R.id.layout_Side_Horz);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                FileUtils.hideView(layout_side_vert);
                FileUtils.showView(layout_side_horz);
            } else {
                FileUtils.showView(layout_side_vert);
                FileUtils.hideView(layout_side_horz);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Wires the radio handlers and previews each built-in font on its own radio; asset fonts that
     * fail to load are skipped. When style 3 is active the user font is applied again as soon as
     * this page is built.
     */
    private void setupFontTab(View view) {
        if (view == null) {
            return;
        }
        RadioButton rg0 = (RadioButton) view.findViewById(R.id.rgFont_SanSerif);
        if (rg0 != null) {
            rg0.setOnClickListener(viewIn -> onSanSerifSelected(viewIn));
        }
        RadioButton rg1 = (RadioButton) view.findViewById(R.id.rgFont_NaMyungjo);
        if (rg1 != null) {
            rg1.setOnClickListener(viewIn -> onMyungjoSelected(viewIn));
        }
        RadioButton rg2 = (RadioButton) view.findViewById(R.id.rgFont_NaSquare);
        if (rg2 != null) {
            rg2.setOnClickListener(viewIn -> onSquareFontSelected(viewIn));
        }
        Typeface typeFace = Typeface.create(Typeface.DEFAULT, 0);
        if (rg0 != null && typeFace != null) {
            rg0.setTypeface(typeFace, 0);
        }
        try {
            Typeface typeFace1 = Typeface.createFromAsset(getAssets(), "fonts/iropkebatangm.otf");
            if (rg1 != null && typeFace1 != null) {
                rg1.setTypeface(typeFace1, 0);
            }
        } catch (Exception ignored) {}
        try {
            Typeface typeFace2 = Typeface.createFromAsset(getAssets(), "fonts/nixgonfonts.otf");
            if (rg2 != null && typeFace2 != null) {
                rg2.setTypeface(typeFace2, 0);
            }
        } catch (Exception ignored) {}
        RadioButton rg4 = (RadioButton) view.findViewById(R.id.rgFont_User);
        if (rg4 != null && ViewerHelper.getFontName() == 3) {
            applyFontFile(ViewerHelper.getFontUser());
        }
        CheckedTextView chkFontBold = (CheckedTextView) view.findViewById(R.id.chkFontBold);
        if (chkFontBold != null) {
            chkFontBold.setChecked(ViewerHelper.isFontBold());
            chkFontBold.setOnClickListener(v -> toggleFontBold(chkFontBold, v));
        }
        CheckedTextView chkFontShadow = (CheckedTextView) view.findViewById(R.id.chkFontShadow);
        if (chkFontShadow != null) {
            chkFontShadow.setChecked(ViewerHelper.isFontShadow());
            chkFontShadow.setOnClickListener(v -> toggleFontShadow(chkFontShadow, v));
        }
        updateOptionLabels(2);
    }

    private void onSquareFontSelected(View v) {
        ViewerHelper.setFontName(2);
        applyFont();
        if (getTextView() != null) {
            getTextView().clearFontCache();
            getTextView().invalidate();
        }
    }

    /**
     * Must run after setContentView; updateSideLayoutVisibility creates the quick-menu layout that
     * handleCommand needs. Listeners are cleared before being added so they are not added twice.
     * Selecting a tab moves the pager, and a page change selects the tab and calls showPage.
     */
    private void setupPager() {
        updateSideLayoutVisibility();
        ViewerHelper.updateTitleBar(this);
        SeekBar seekPageMove = (SeekBar) findViewById(R.id.seekPageMove_Text);
        if (seekPageMove != null) {
            seekPageMove.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The fromUser check keeps setProgress calls from refreshPageInfo from turning
                    // pages; the page cache is released before the jump.
                    if (fromUser) {
                        getTextView().releaseCache();
                        getTextView().setPage(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        updateFabVisibility(true);
        viewPager = (ViewPager) findViewById(R.id.view_pager_text);
        OptionPagerAdapter adapter = new OptionPagerAdapter(this);
        viewPager.setAdapter(adapter);
        tabLayout = (TabLayout) findViewById(R.id.tabOption);
        updateTabTitles();
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTabTitles();
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                try {
                    // Positions outside the tab range are ignored, so a page with no matching tab
                    // neither selects a tab nor opens the options layer.
                    if (position >= 0 && position < tabLayout.getTabCount()) {
                        if (tabLayout.getTabAt(position) != null) {
                            TabLayout.Tab tab = tabLayout.getTabAt(position);
                            tab.select();
                        }
                        showPage(position);
                    }
                } catch (Exception ignored) {}
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Each step button changes one metric by a fixed amount: font size 0.5, line space 10,
     * character space 1, margins 5 and font scale 5, as the click handlers show.
     */
    private void setupMarginTab(View view) {
        if (view == null) {
            return;
        }
        ImageButton imgButton = (ImageButton) view.findViewById(R.id.btnOptFontSizeDec);
        if (imgButton != null) {
            imgButton.setOnClickListener(this::btnOptFontSizeDecClick);
        }
        ImageButton imgButton2 = (ImageButton) view.findViewById(R.id.btnOptFontSizeInc);
        if (imgButton2 != null) {
            imgButton2.setOnClickListener(this::btnOptFontSizeIncClick);
        }
        ImageButton imgButton3 = (ImageButton) view.findViewById(R.id.btnOptLineDec);
        if (imgButton3 != null) {
            imgButton3.setOnClickListener(this::btnOptLineDecClick);
        }
        ImageButton imgButton4 = (ImageButton) view.findViewById(R.id.btnOptLineInc);
        if (imgButton4 != null) {
            imgButton4.setOnClickListener(this::btnOptLineIncClick);
        }
        ImageButton imgButton5 = (ImageButton) view.findViewById(R.id.btnOptCharDec);
        if (imgButton5 != null) {
            imgButton5.setOnClickListener(this::btnOptCharDecClick);
        }
        ImageButton imgButton6 = (ImageButton) view.findViewById(R.id.btnOptCharInc);
        if (imgButton6 != null) {
            imgButton6.setOnClickListener(this::btnOptCharIncClick);
        }
        ImageButton imgButton7 = (ImageButton) view.findViewById(R.id.btnMarginDec);
        if (imgButton7 != null) {
            imgButton7.setOnClickListener(this::btnOptMarginDecClick);
        }
        ImageButton imgButton8 = (ImageButton) view.findViewById(R.id.btnMarginInc);
        if (imgButton8 != null) {
            imgButton8.setOnClickListener(this::btnOptMarginIncClick);
        }
        ImageButton imgButton9 = (ImageButton) view.findViewById(R.id.btnMarginTopDec);
        if (imgButton9 != null) {
            imgButton9.setOnClickListener(this::btnOptMarginTopDecClick);
        }
        ImageButton imgButton10 = (ImageButton) view.findViewById(R.id.btnMarginTopInc);
        if (imgButton10 != null) {
            imgButton10.setOnClickListener(this::btnOptMarginTopIncClick);
        }
        ImageButton imgButton11 = (ImageButton) view.findViewById(R.id.btnFontScaleDec);
        if (imgButton11 != null) {
            imgButton11.setOnClickListener(this::btnFontScaleDecClick);
        }
        ImageButton imgButton12 = (ImageButton) view.findViewById(R.id.btnFontScaleInc);
        if (imgButton12 != null) {
            imgButton12.setOnClickListener(this::btnFontScaleIncClick);
        }
        updateOptionLabels(1);
    }

    /**
     * Rebinds every quick-menu listener and reloads its values each time the panel opens. When the
     * layout is missing it is created first; if still missing, only the thumbnail flag changes.
     */
    private void updateQuickMenu() {
        if (quickMenuLayout == null) {
            updateSideLayout();
        }
        FileRowRenderer.setThumbEnabled(false);
        if (quickMenuLayout == null) {
            return;
        }
        try {
            CheckedTextView chkBrightUse_Text_Quick = (CheckedTextView) quickMenuLayout.findViewById(R.id.chkBrightUse_Text_Quick);
            if (chkBrightUse_Text_Quick != null) {
                chkBrightUse_Text_Quick.setChecked(ViewerHelper.isBrightnessUse());
                chkBrightUse_Text_Quick.setOnClickListener(view -> {
                    chkBrightUse_Text_Quick.setChecked(!chkBrightUse_Text_Quick.isChecked());
                    ViewerHelper.setBrightnessUse(view.getContext(), chkBrightUse_Text_Quick.isChecked());
                    ViewerHelper.updateScreenBrightnessWindow(view.getContext());
                });
            }
            SeekBar seekScreenBright_Text_Quick = (SeekBar) quickMenuLayout.findViewById(R.id.seekScreenBright_Text_Quick);
            if (seekScreenBright_Text_Quick != null) {
                // Brightness is a 0 to 100 range; only changes made by the user are stored and
                // applied to the window.
                seekScreenBright_Text_Quick.setMax(100);
                seekScreenBright_Text_Quick.setProgress(ViewerHelper.getBrightness(this));
                seekScreenBright_Text_Quick.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            ViewerHelper.setBrightness(seekBar.getContext(), progress);
                            ViewerHelper.updateScreenBrightnessWindow(seekBar.getContext());
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
            // The page index is made one-based here, and the seek bar subtracts 1 again; e.g.
            // index 4 of 10 sets max 9, progress 4 and the text "5".
            int curPageIdx = getTextView().getInfo_Page() + 1;
            int maxPageIdx = getTextView().getInfo_PageMax();
            SeekBar seekPageMove_Text_Quick = (SeekBar) quickMenuLayout.findViewById(R.id.seekPageMove_Text_Quick);
            if (seekPageMove_Text_Quick != null) {
                seekPageMove_Text_Quick.setMax(maxPageIdx - 1);
                seekPageMove_Text_Quick.setProgress(curPageIdx - 1);
                seekPageMove_Text_Quick.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            getTextView().setPage(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
            EditText edPageMove_Text_Quick = (EditText) quickMenuLayout.findViewById(R.id.edPageMove_Text_Quick);
            TextView txtPageMax_Text_Quick = (TextView) quickMenuLayout.findViewById(R.id.txtPageMax_Text_Quick);
            if (edPageMove_Text_Quick != null && txtPageMax_Text_Quick != null) {
                String pageNoText = "" + curPageIdx;
                String pageTotalText = "/" + maxPageIdx;
                if (!edPageMove_Text_Quick.getText().toString().equals(pageNoText)) {
                    edPageMove_Text_Quick.setText(pageNoText);
                    edPageMove_Text_Quick.selectAll();
                }
                if (!txtPageMax_Text_Quick.getText().toString().equals(pageTotalText)) {
                    txtPageMax_Text_Quick.setText(pageTotalText);
                }
                edPageMove_Text_Quick.setOnKeyListener((view, keyCode, event) -> onQuickPageKey(view, keyCode, event));
            }
            ImageButton btnPagePrev_Quick = (ImageButton) quickMenuLayout.findViewById(R.id.btnPagePrev_Quick);
            if (btnPagePrev_Quick != null) {
                btnPagePrev_Quick.setOnClickListener(viewIn -> onPrevPageQuickClick(viewIn));
            }
            ImageButton btnPageNext_Quick = (ImageButton) quickMenuLayout.findViewById(R.id.btnPageNext_Quick);
            if (btnPageNext_Quick != null) {
                btnPageNext_Quick.setOnClickListener(viewIn -> onNextPageQuickClick(viewIn));
            }
            ViewerHelper.sizeStatusSpace((Space) quickMenuLayout.findViewById(R.id.spaceNaviBar));
        } catch (Exception ignored) {}
    }

    /**
     * Sets up the tab shown at pager position 4: text conversion flags, wrap and vertical labels,
     * image and link flags, and brightness. Each checkbox toggles through its own handler and the
     * labels are refreshed at the end.
     */
    private void setupColorTab(View view) {
        if (view == null) {
            return;
        }
        CheckedTextView chkChangeHanja = (CheckedTextView) view.findViewById(R.id.chkChangeHanja);
        if (chkChangeHanja != null) {
            chkChangeHanja.setChecked(ViewerHelper.isChangeHanja());
            chkChangeHanja.setOnClickListener(v -> toggleChangeHanja(chkChangeHanja, v));
        }
        CheckedTextView chkChangeJapan = (CheckedTextView) view.findViewById(R.id.chkChangeJapan);
        if (chkChangeJapan != null) {
            chkChangeJapan.setChecked(ViewerHelper.isChangeJapan());
            chkChangeJapan.setOnClickListener(v -> toggleChangeJapan(chkChangeJapan, v));
        }
        FileUtils.setArrayTextById(view.getContext(), R.id.txtWordWrapType, R.array.arrWordWrapType, ViewerHelper.getWordWrapType().getValue());
        CheckedTextView chkImgUse = (CheckedTextView) view.findViewById(R.id.chkImgUse);
        if (chkImgUse != null) {
            chkImgUse.setChecked(ViewerHelper.isViewImage());
            chkImgUse.setOnClickListener(v -> toggleImgUse(chkImgUse, v));
        }
        CheckedTextView chkLinkUse = (CheckedTextView) view.findViewById(R.id.chkLinkUse);
        if (chkLinkUse != null) {
            chkLinkUse.setChecked(ViewerHelper.isViewLink());
            chkLinkUse.setOnClickListener(v -> toggleLinkUse(chkLinkUse, v));
        }
        CheckedTextView chkUnicodeDecimal = (CheckedTextView) view.findViewById(R.id.chkUnicodeDecimal);
        if (chkUnicodeDecimal != null) {
            chkUnicodeDecimal.setChecked(ViewerHelper.isViewUnicodeDecimal());
            chkUnicodeDecimal.setOnClickListener(v -> toggleUnicodeDecimal(chkUnicodeDecimal, v));
        }
        FileUtils.setArrayTextById(view.getContext(), R.id.txtVertMode, R.array.arrTextView_VertMode, ViewerHelper.getVerticalMode().getValue());
        FileUtils.setArrayTextById(view.getContext(), R.id.txtRubyType, R.array.arrRubyType, ViewerHelper.getRubyType().getValue());
        CheckedTextView chkBrightUse_Text = (CheckedTextView) view.findViewById(R.id.chkBrightUse_Text);
        if (chkBrightUse_Text != null) {
            chkBrightUse_Text.setChecked(ViewerHelper.isBrightnessUse());
            chkBrightUse_Text.setOnClickListener(viewIn -> {
                chkBrightUse_Text.setChecked(!chkBrightUse_Text.isChecked());
                ViewerHelper.setBrightnessUse(viewIn.getContext(), chkBrightUse_Text.isChecked());
                ViewerHelper.updateScreenBrightnessWindow(viewIn.getContext());
            });
        }
        SeekBar seekScreenBright_Text = (SeekBar) view.findViewById(R.id.seekScreenBright_Text);
        if (seekScreenBright_Text != null) {
            seekScreenBright_Text.setMax(100);
            seekScreenBright_Text.setProgress(ViewerHelper.getBrightness(this));
            seekScreenBright_Text.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        ViewerHelper.setBrightness(seekBar.getContext(), progress);
                        ViewerHelper.updateScreenBrightnessWindow(seekBar.getContext());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        updateOptionLabels(4);
    }

    /**
     * Runs from the task queued by openTextSelection and does nothing when the view is missing or
     * already loading. loadFile fills the buffer and list; on success the rest is passed to
     * runOnUiThread, otherwise notifyLoadComplete is called at once.
     */
    private void openFileInternal(String path, int floor) {
        if (getTextView() == null) {
            return;
        }
        if (getTextView().isLoading()) {
            return;
        }
        TextBuffer fileBuf = new TextBuffer();
        List fileList = new ArrayList<>();
        if (getTextView().loadFile(fileBuf, fileList, path, floor)) {
            try {
                // If posting throws, the loading flag is cleared here, because loadTextDeferred,
                // which would clear it, never runs.
                runOnUiThread(() -> loadTextDeferred(fileBuf, fileList, path, floor));
            } catch (Exception e) {
                if (getTextView() != null) {
                    getTextView().setLoading(false);
                }
                ViewerHelper.sendCommandId(2114);
            }
        } else {
            getTextView().notifyLoadComplete();
        }
    }

    /**
     * Stores the bold flag and reapplies the font; the new key differs in its bold part, so the
     * typeface is set again.
     */
    private void toggleFontBold(CheckedTextView checkView, View clickedView) {
        checkView.setChecked(!checkView.isChecked());
        ViewerHelper.setFontBold(checkView.isChecked());
        applyFont();
    }

    /**
     * Wires the tab built at pager position 0: indent, indent size, trim, wrap alignment, ruby and
     * split-screen toggles, and the arrange and direction labels.
     */
    private void setupIndentTab(View view) {
        if (view == null) {
            return;
        }
        CheckedTextView chkIndent = (CheckedTextView) view.findViewById(R.id.chkIndent);
        if (chkIndent != null) {
            chkIndent.setChecked(ViewerHelper.isIndent());
            chkIndent.setOnClickListener(v -> toggleIndent(chkIndent, v));
        }
        TextView txtIndentSize = (TextView) view.findViewById(R.id.txtIndentSize);
        if (txtIndentSize != null) {
            txtIndentSize.setText(String.valueOf(ViewerHelper.getIndentSize()));
            txtIndentSize.setOnClickListener(v -> showIndentSizeDialog(txtIndentSize, v));
        }
        CheckedTextView chkTrimLeft = (CheckedTextView) view.findViewById(R.id.chkTrimLeft);
        if (chkTrimLeft != null) {
            chkTrimLeft.setChecked(ViewerHelper.isTrimLeft());
            chkTrimLeft.setOnClickListener(v -> toggleTrimLeft(chkTrimLeft, v));
        }
        CheckedTextView chkWordWrapAlign = (CheckedTextView) view.findViewById(R.id.chkWordWrapAlign);
        if (chkWordWrapAlign != null) {
            chkWordWrapAlign.setChecked(ViewerHelper.isWordWrapAlign());
            chkWordWrapAlign.setOnClickListener(v -> toggleWordWrapAlign(chkWordWrapAlign, v));
        }
        FileUtils.setArrayTextById(this.activity, R.id.txtTextArrange, R.array.arrTextArrange, ViewerHelper.getChangeArrangeType().getValue());
        CheckedTextView chkRubyUse = (CheckedTextView) view.findViewById(R.id.chkRubyUse);
        if (chkRubyUse != null) {
            chkRubyUse.setChecked(ViewerHelper.isRubyChange());
            chkRubyUse.setOnClickListener(v -> toggleRubyUse(chkRubyUse, v));
        }
        CheckedTextView chkSplitScreen = (CheckedTextView) view.findViewById(R.id.chkSplitScreen);
        if (chkSplitScreen != null) {
            chkSplitScreen.setChecked(ViewerHelper.isScreenSplit());
            chkSplitScreen.setOnClickListener(v -> toggleSplitScreen(chkSplitScreen, v));
        }
        FileUtils.setArrayTextById(view.getContext(), R.id.txtBidiMode, R.array.arrViewDirect_Text, ViewerHelper.getBidiMode().getValue());
        updateOptionLabels(0);
    }

    /**
     * Runs for every page the adapter builds: applies the black theme mode and then stores the
     * saved theme name again; errors are swallowed.
     */
    private void setupTtsTab(View view) {
        if (view == null) {
            return;
        }
        try {
            String theme = ViewerHelper.getThemeName();
            ThemeHelper.applyThemeMode(this, ThemeMode.BLACK);
            FileRowRenderer.setThumbEnabled(false);
            ViewerHelper.setTheme(theme);
            updateFileListButtons();
        } catch (Exception ignored) {}
    }

    /**
     * Result code 1011 is passed on as this activity's result. Window flags, title bar, theme,
     * timer, battery, FABs, voice and view settings are then applied again, since the options
     * screen can change any of them.
     */
    private void onOptionResult(ActivityResult result) {
        try {
            if (result.getResultCode() == 1011) {
                setResult(1011);
            }
            ViewerHelper.applyWindowFlags(activity, true);
            FileUtils.setPageMode(getTextView(), ViewerHelper.getKeepScreen() > 1);
            ViewerHelper.updateTitleBar(activity);
            ViewerHelper.applyTheme(activity, Color.parseColor(ViewerHelper.getColorBack()));
            ViewerHelper.setSleepTimer(activity, ttsController.sleepEndTime);
            ViewerHelper.updateBatteryVisibility(activity);
            updateFabVisibility(true);
            if (ttsController != null) {
                ttsController.applyVoice();
            }
            if (getTextView() != null) {
                closeNotification();
                getTextView().getTextInfo();
                getTextView().setPagePrevLine(ViewerHelper.isPagePrevLine());
                getTextView().setScrollSmooth(ViewerHelper.isScrollSmooth());
                getTextView().onStopRequested();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Stores the shadow flag and reapplies the font; the key's shadow part changes, so the view is
     * updated.
     */
    private void toggleFontShadow(CheckedTextView checkView, View clickedView) {
        checkView.setChecked(!checkView.isChecked());
        ViewerHelper.setFontShadow(checkView.isChecked());
        applyFont();
    }

    /**
     * The tab text color -1 is opaque white as an int. In black-and-white mode both states are
     * white; otherwise the selected tab is amber. Tab titles are set only for tabs that exist.
     */
    private void updateTabTitles() {
        try {
            ViewerHelper.setHandlerForCommand(handler);
            tabLayout = (TabLayout) findViewById(R.id.tabOption);
            if (tabLayout == null) {
                return;
            }
            if (ViewerHelper.getModeBw() > 0) {
                tabLayout.setTabTextColors(-1, -1);
            } else {
                tabLayout.setTabTextColors(-1, Color.parseColor(Colors.colorAmber));
            }
            if (tabLayout.getTabAt(0) != null) {
                TabLayout.Tab tab = tabLayout.getTabAt(0);
                tab.setText(R.string.option_tab_option);
            }
            if (tabLayout.getTabAt(1) != null) {
                TabLayout.Tab tab = tabLayout.getTabAt(1);
                tab.setText(R.string.option_tab_margin);
            }
            if (tabLayout.getTabAt(2) != null) {
                TabLayout.Tab tab = tabLayout.getTabAt(2);
                tab.setText(R.string.option_tab_font);
            }
            if (tabLayout.getTabAt(3) != null) {
                TabLayout.Tab tab = tabLayout.getTabAt(3);
                tab.setText(R.string.option_tab_color);
            }
            if (tabLayout.getTabAt(4) != null) {
                TabLayout.Tab tab = tabLayout.getTabAt(4);
                tab.setText(R.string.option_image_etc);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Applies the view's own colors again, which reruns the theme and title-bar updates in
     * applyColors.
     */
    private void applyCurrentColors() {
        applyColors(getTextView().getFontColor(), getTextView().getBackColor());
    }

    /**
     * The list index is taken as the encoding code and applied at once; no reload is started here.
     */
    private void onEncodeSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        encodeIndex = which;
        getTextView().setEncodeType(TextEncoding.fromCode(encodeIndex));
    }

    /**
     * Same flip, apply and read-back order as the other toggles, for Hanja conversion.
     */
    private void toggleChangeHanja(CheckedTextView checkView, View clickedView) {
        checkView.setChecked(!checkView.isChecked());
        getTextView().setChangeHanja(checkView.isChecked());
        ViewerHelper.setChangeHanja(getTextView().getChangeHanja());
    }

    /**
     * An empty string keeps that side's current color. Both changes go into the view between
     * advanceLine and endUpdate, only sides that were given are saved, then the theme and title
     * bar are recomputed from the view's final colors.
     */
    private void applyColors(String fontColor, String backColor2) {
        try {
            getTextView().advanceLine();
            if (!fontColor.isEmpty()) {
                getTextView().setFontColor(fontColor);
            }
            if (!backColor2.isEmpty()) {
                getTextView().setBackColor(backColor2);
            }
            getTextView().endUpdate();
            if (!fontColor.isEmpty()) {
                ViewerHelper.setColorText(getTextView().getFontColor());
            }
            if (!backColor2.isEmpty()) {
                ViewerHelper.setColorBack(getTextView().getBackColor());
            }
            backColor = getTextView().getBackColor();
            // The title-bar text color is derived from the font and background colors through
            // FileUtils.shadeColor with factor 0.6.
            String themeFontColor = FileUtils.shadeColor(getTextView().getFontColor(), backColor, 0.6f);
            ViewerHelper.applyTheme(this, Color.parseColor(backColor));
            ViewerHelper.applyTitleBarColors(this, themeFontColor, backColor, getTextView().hasBackImage());
        } catch (Exception ignored) {}
    }

    private void showExitDialogDefault(LaunchAction mode) {
        showExitDialog(mode, "");
    }

    public void btnFileDown_CancelClick(View v) {
        ViewerHelper.hideDownloadLayer(this);
    }

    /**
     * Builds TOC items by pairing the zip list with the TOC list up to the shorter length and
     * skipping empty titles. Each item is the current entry with floor -1, a control character 5
     * as separator, then the title; the dialog needs more than one file.
     */
    public void btnFileListClick(View v) {
        try {
            String path = getTextView().getFileName();
            if (path != null && !path.isEmpty()) {
                List<String> fileList = getTextView().getZipListLast();
                List<String> tocList = getTextView().getTocListLast();
                if (fileList.size() <= 1) {
                    return;
                }
                String separator = String.format(Locale.getDefault(), "%c", 5);
                List<String> dlgList = new ArrayList<>();
                for (int i = 0; i < fileList.size() && i < tocList.size(); i++) {
                    String title = FileUtils.formatTitle(tocList.get(i));
                    if (!title.isEmpty()) {
                        LibraryEntry entry = LibraryEntry.parse(getTextView().getFileName());
                        if (entry != null) {
                            List<String> lst = entry.getValues();
                            ViewerHelper.settingsHolder().addRecentPath(activity, lst, fileList.get(i));
                            entry.setFloor(-1);
                            dlgList.add(entry.toString() + separator + title);
                        }
                    }
                }
                new FolderDialog(this, R.string.toc, dlgList, new FolderDialog.FolderListener() {
                    @Override
                    public boolean onItemSelected(FolderDialog dialog, String uriPath) {
                        boolean bResult = false;
                        try {
                            if (LibraryEntry.parse(uriPath) == null) {
                                return false;
                            }
                            openFileFromPath(uriPath);
                            FileUtils.hideView(findViewById(R.id.layerDialog_ZipFolder));
                            bResult = true;
                        } catch (Exception ignored) {}
                        return bResult;
                    }

                    @Override
                    public void onCancel(FolderDialog dialog) {
                    }
                }).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Closes the options, highlights an empty range at the current page start, then shows the find
     * panel with its banner and focuses the input.
     */
    public void btnFind_TextClick(View v) {
        onViewOptionCloseClick(null);
        EditText edFindText = (EditText) findViewById(R.id.edFindText);
        if (edFindText == null) {
            return;
        }
        int nPageNo = getTextView().getPageStart(getTextView().getRow());
        getTextView().setHighlightRange(nPageNo, nPageNo, true);
        adHelper.attachBanner(findBannerLayout);
        showPanel(findViewById(R.id.layerTextViewFind), false);
        try {
            edFindText.requestFocus();
        } catch (Exception ignored) {}
    }

    /**
     * Shows the folder dialog only for a parsed current entry with more than one folder item;
     * choosing an item opens it through openFileFromPath.
     */
    public void btnFolderListClick(View v) {
        try {
            String path = getTextView().getFileName();
            if (path != null && !path.isEmpty()) {
                if (LibraryEntry.parse(path) == null) {
                    return;
                }
                List<String> folderList = getTextView().getFolderListLast();
                if (folderList != null && folderList.size() > 1) {
                    new FolderDialog(this, R.string.folder, folderList, new FolderDialog.FolderListener() {
                        @Override
                        public boolean onItemSelected(FolderDialog dialog, String uriPath) {
                            boolean bResult = false;
                            try {
                                if (LibraryEntry.parse(uriPath) == null) {
                                    return false;
                                }
                                openFileFromPath(uriPath);
                                bResult = true;
                            } catch (Exception ignored) {}
                            return bResult;
                        }

                        @Override
                        public void onCancel(FolderDialog dialog) {
                        }
                    }).show();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Shows a delayed progress notice (2000 ms), changes the scale by 5, saves the value read back
     * from the view and clears the notice; the other step handlers with a progress notice follow
     * the same order.
     */
    public void btnFontScaleDecClick(View v) {
        try {
            if (((ImageButton) findViewById(R.id.btnFontScaleDec)) != null) {
                ViewerHelper.showDelayedProgress(this, handler, R.string.msg_alarm_working, 2000L);
                getTextView().setFontScale(getTextView().getFontScale() - 5);
                ViewerHelper.setFontScale(getTextView().getFontScale());
                refreshOptionLabels();
                ViewerHelper.clearProgressDialog();
            }
        } catch (Exception ignored) {}
    }

    public void btnFontScaleIncClick(View v) {
        try {
            if (((ImageButton) findViewById(R.id.btnFontScaleInc)) != null) {
                ViewerHelper.showDelayedProgress(this, handler, R.string.msg_alarm_working, 2000L);
                getTextView().setFontScale(getTextView().getFontScale() + 5);
                ViewerHelper.setFontScale(getTextView().getFontScale());
                refreshOptionLabels();
                ViewerHelper.clearProgressDialog();
            }
        } catch (Exception ignored) {}
    }

    public void btnOptCharDecClick(View v) {
        try {
            if (((ImageButton) findViewById(R.id.btnOptCharDec)) != null) {
                ViewerHelper.showDelayedProgress(this, handler, R.string.msg_alarm_working, 2000L);
                getTextView().setCharSpace(getTextView().getCharSpace() - 1);
                ViewerHelper.setCharSpace(getTextView().getCharSpace());
                refreshOptionLabels();
                ViewerHelper.clearProgressDialog();
            }
        } catch (Exception ignored) {}
    }

    public void btnOptCharIncClick(View v) {
        try {
            if (((ImageButton) findViewById(R.id.btnOptCharInc)) != null) {
                ViewerHelper.showDelayedProgress(this, handler, R.string.msg_alarm_working, 2000L);
                getTextView().setCharSpace(getTextView().getCharSpace() + 1);
                ViewerHelper.setCharSpace(getTextView().getCharSpace());
                refreshOptionLabels();
                ViewerHelper.clearProgressDialog();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Color presets clear any back image first so the solid background shows, then set text and
     * background as ARGB hex strings; this one is white on black.
     */
    public void btnOptColor_BlackClick(View v) {
        clearBackImage();
        applyColors("#FFFFFFFF", "#FF000000");
    }

    public void btnOptColor_BlueClick(View v) {
        clearBackImage();
        applyColors("#FFFFFFFF", "#FF223355");
    }

    public void btnOptColor_BrownClick(View v) {
        clearBackImage();
        applyColors("#FFEFEFEF", "#FF100000");
    }

    public void btnOptColor_DarkClick(View v) {
        clearBackImage();
        applyColors("#FF707070", "#FF000000");
    }

    public void btnOptColor_GrayClick(View v) {
        clearBackImage();
        applyColors("#FFFFFFFF", "#FF303030");
    }

    public void btnOptColor_GreenClick(View v) {
        clearBackImage();
        applyColors("#FFEFEFEF", "#FF001000");
    }

    public void btnOptColor_PastelBrownClick(View v) {
        clearBackImage();
        applyColors("#FF000000", "#FFF3E3DC");
    }

    public void btnOptColor_PastelOliveClick(View v) {
        clearBackImage();
        applyColors("#FF000000", "#FFDCDCBA");
    }

    public void btnOptColor_PastelPaperClick(View v) {
        clearBackImage();
        applyColors("#FF000000", "#FFF8EDD1");
    }

    public void btnOptColor_PastelSangaClick(View v) {
        clearBackImage();
        applyColors("#FF000000", "#FFFFFDE9");
    }

    public void btnOptColor_SilverClick(View v) {
        clearBackImage();
        applyColors("#FF000000", "#FFCFCFCF");
    }

    /**
     * Opens the picker on the stored background color; the chosen int is turned into a hex string
     * through ColorShade, any back image is cleared, and only the background changes.
     */
    public void btnOptColor_UserBackClick(View v) {
        new ColorPickerDialog(this, Color.parseColor(ViewerHelper.getColorBack()), new ColorPickerDialog.ColorListener() {
            @Override
            public void onColorSelected(ColorPickerDialog dialog, int colorVal) {
                ColorShade colorShade = new ColorShade();
                colorShade.setColor(colorVal);
                String pickedBackColor = colorShade.toHex();
                clearBackImage();
                applyColors("", pickedBackColor);
            }

            @Override
            public void onCancel(ColorPickerDialog dialog) {
            }
        }).show();
    }

    public void btnOptColor_UserBackImageClick(View v) {
        openBackImageDialog();
    }

    /**
     * Only the text color changes; an existing back image is kept.
     */
    public void btnOptColor_UserTextClick(View v) {
        new ColorPickerDialog(this, Color.parseColor(ViewerHelper.getColorText()), new ColorPickerDialog.ColorListener() {
            @Override
            public void onColorSelected(ColorPickerDialog dialog, int colorVal) {
                ColorShade colorShade = new ColorShade();
                colorShade.setColor(colorVal);
                String itemColor = colorShade.toHex();
                applyColors(itemColor, "");
            }

            @Override
            public void onCancel(ColorPickerDialog dialog) {
            }
        }).show();
    }

    public void btnOptColor_WhiteClick(View v) {
        clearBackImage();
        applyColors("#FF000000", "#FFFFFFFF");
    }

    /**
     * Steps the font offset by 0.5, so two presses from 0 reach "+1" in the label.
     */
    public void btnOptFontSizeDecClick(View v) {
        try {
            if (((ImageButton) findViewById(R.id.btnOptFontSizeDec)) != null) {
                ViewerHelper.showDelayedProgress(this, handler, R.string.msg_alarm_working, 2000L);
                getTextView().setFontSize(getTextView().getFontSize() - 0.5f);
                ViewerHelper.setFontSize(getTextView().getFontSize());
                refreshOptionLabels();
                ViewerHelper.clearProgressDialog();
            }
        } catch (Exception ignored) {}
    }

    public void btnOptFontSizeIncClick(View v) {
        try {
            if (((ImageButton) findViewById(R.id.btnOptFontSizeInc)) != null) {
                ViewerHelper.showDelayedProgress(this, handler, R.string.msg_alarm_working, 2000L);
                getTextView().setFontSize(getTextView().getFontSize() + 0.5f);
                ViewerHelper.setFontSize(getTextView().getFontSize());
                refreshOptionLabels();
                ViewerHelper.clearProgressDialog();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Line spacing moves by 10 percent per press and, unlike the font and margin steps, without a
     * progress notice.
     */
    public void btnOptLineDecClick(View v) {
        if (((ImageButton) findViewById(R.id.btnOptLineDec)) != null) {
            getTextView().setLineSpace(getTextView().getLineSpace() - 10);
            ViewerHelper.setLineSpace(getTextView().getLineSpace());
            refreshOptionLabels();
        }
    }

    public void btnOptLineIncClick(View v) {
        if (((ImageButton) findViewById(R.id.btnOptLineInc)) != null) {
            getTextView().setLineSpace(getTextView().getLineSpace() + 10);
            ViewerHelper.setLineSpace(getTextView().getLineSpace());
            refreshOptionLabels();
        }
    }

    public void btnOptMarginDecClick(View v) {
        try {
            if (((ImageButton) findViewById(R.id.btnMarginDec)) != null) {
                ViewerHelper.showDelayedProgress(this, handler, R.string.msg_alarm_working, 2000L);
                getTextView().setMarginWidth(getTextView().getMarginWidth() - 5);
                ViewerHelper.setMarginWidth(getTextView().getMarginWidth());
                refreshOptionLabels();
                ViewerHelper.clearProgressDialog();
            }
        } catch (Exception ignored) {}
    }

    public void btnOptMarginIncClick(View v) {
        try {
            if (((ImageButton) findViewById(R.id.btnMarginInc)) != null) {
                ViewerHelper.showDelayedProgress(this, handler, R.string.msg_alarm_working, 2000L);
                getTextView().setMarginWidth(getTextView().getMarginWidth() + 5);
                ViewerHelper.setMarginWidth(getTextView().getMarginWidth());
                refreshOptionLabels();
                ViewerHelper.clearProgressDialog();
            }
        } catch (Exception ignored) {}
    }

    public void btnOptMarginSplitDecClick(View v) {
        try {
            if (((ImageButton) findViewById(R.id.btnMarginSplitDec)) != null) {
                ViewerHelper.showDelayedProgress(this, handler, R.string.msg_alarm_working, 2000L);
                getTextView().setMarginSplit(getTextView().getMarginSplit() - 5);
                ViewerHelper.setMarginSplit(getTextView().getMarginSplit());
                refreshOptionLabels();
                ViewerHelper.clearProgressDialog();
            }
        } catch (Exception ignored) {}
    }

    public void btnOptMarginSplitIncClick(View v) {
        try {
            if (((ImageButton) findViewById(R.id.btnMarginSplitInc)) != null) {
                ViewerHelper.showDelayedProgress(this, handler, R.string.msg_alarm_working, 2000L);
                getTextView().setMarginSplit(getTextView().getMarginSplit() + 5);
                ViewerHelper.setMarginSplit(getTextView().getMarginSplit());
                refreshOptionLabels();
                ViewerHelper.clearProgressDialog();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Top and bottom margins move by 5 per press without a progress notice.
     */
    public void btnOptMarginTopDecClick(View v) {
        try {
            if (((ImageButton) findViewById(R.id.btnMarginTopDec)) != null) {
                getTextView().setMarginHeight(getTextView().getMarginHeight() - 5);
                ViewerHelper.setMarginHeight(getTextView().getMarginHeight());
                refreshOptionLabels();
            }
        } catch (Exception ignored) {}
    }

    public void btnOptMarginTopIncClick(View v) {
        try {
            if (((ImageButton) findViewById(R.id.btnMarginTopInc)) != null) {
                getTextView().setMarginHeight(getTextView().getMarginHeight() + 5);
                ViewerHelper.setMarginHeight(getTextView().getMarginHeight());
                refreshOptionLabels();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Shows the FABs, drops the banner, closes all panels and launches the options screen; its
     * result arrives in onOptionResult.
     */
    public void btnOptionClick(View view) {
        updateFabVisibility(true);
        adHelper.attachBanner(null);
        closeAllPanels();
        ViewerHelper.setSingleLoad(false);
        Intent intent = new Intent(this, actOption.class);
        try {
            optionLauncher.launch(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Starts or stops speech; the language prompt appears only when the language-select option is
     * on.
     */
    public void btnTTSClick(View v) {
        startTts(ViewerHelper.isTtsLangSelect());
    }

    public void btnTTS_PauseClick(View v) {
        pauseTts();
    }

    /**
     * The first item gets the current encoding's name appended: if the view's code is 3, item 0
     * becomes item 0 + " (" + item 3 + ")". The current code is preselected, and choosing an item
     * goes to onEncodeSelected.
     */
    public void btnTextEncodeClick(View v) {
        onNoActionClick(v);
        try {
            List<String> encodeList = FileUtils.getArrayList(this, R.array.arrEncodeType);
            if (encodeList == null) {
                return;
            }
            if (encodeList.size() > 0) {
                encodeList.set(0, encodeList.get(0) + " (" + encodeList.get(getTextView().encodeType.getCode()) + ")");
            }
            String[] items = new String[encodeList.size()];
            for (int i = 0; i < encodeList.size(); i++) {
                items[i] = encodeList.get(i);
            }
            encodeIndex = getTextView().getEncodeType().getCode();
            AlertDialog.Builder dialog = FileUtils.createDialogBuilder(this);
            dialog.setSingleChoiceItems(items, encodeIndex, (dialogInterface, which) -> onEncodeSelected(dialogInterface, which))
                    .setNegativeButton(FileUtils.getString(this, R.string.btn_cancel), null);
            ThemeHelper.applyDialogBackground(dialog);
        } catch (Exception ignored) {}
    }

    /**
     * Starts a fresh search from the current page start with the highlight cleared; an empty query
     * does nothing.
     */
    public void btnTextFindClick(View v) {
        EditText edFindText = (EditText) findViewById(R.id.edFindText);
        if (edFindText == null) {
            return;
        }
        if (edFindText.getText().toString().isEmpty()) {
            return;
        }
        findPosition = getTextView().getPageStart(getTextView().getRow());
        getTextView().clearBlock();
        btnTextFindNextClick(v);
    }

    /**
     * Searches forward from findPosition; a hit is highlighted, findPosition moves just past it
     * and the row moves to the line holding it. For "abc" found at 500, offsets 500 to 503 are
     * highlighted and the next search starts at 503.
     */
    public void btnTextFindNextClick(View v) {
        EditText edFindText = (EditText) findViewById(R.id.edFindText);
        if (edFindText == null) {
            return;
        }
        String strSearch = edFindText.getText().toString();
        if (strSearch.isEmpty()) {
            return;
        }
        char[] cbSearch = TextBuffer.stringToChars(strSearch);
        if (cbSearch == null) {
            return;
        }
        FileUtils.hideKeyboard(this);
        // A start at or past the end of the buffer means nothing is left to search.
        if (findPosition >= getTextView().getFileBufLen()) {
            FileUtils.showToast(this, R.string.msg_find_result_no);
            return;
        }
        int nNext = getTextView().indexOfForward(findPosition, cbSearch, true);
        if (nNext < 0) {
            FileUtils.showToast(this, R.string.msg_find_result_no);
            return;
        }
        getTextView().setHighlightRange(nNext, cbSearch.length + nNext, false);
        findPosition = cbSearch.length + nNext;
        getTextView().setRow(getTextView().getPageStartLine(nNext, false, false));
    }

    /**
     * Searches backward starting len + 1 before findPosition, so the current hit is skipped: after
     * "abc" at 500, findPosition is 503 and the search starts at 499. findPosition must lie
     * strictly between 0 and the buffer length.
     */
    public void btnTextFindPrevClick(View v) {
        EditText edFindText = (EditText) findViewById(R.id.edFindText);
        if (edFindText == null) {
            return;
        }
        String strSearch = edFindText.getText().toString();
        if (strSearch.isEmpty()) {
            return;
        }
        char[] cbSearch = TextBuffer.stringToChars(strSearch);
        if (cbSearch == null) {
            return;
        }
        FileUtils.hideKeyboard(this);
        if (findPosition < getTextView().getFileBufLen() && findPosition > 0) {
            int nPrev = getTextView().indexOfBackward(findPosition - cbSearch.length - 1, cbSearch, true);
            if (nPrev < 0) {
                FileUtils.showToast(this, R.string.msg_find_result_no);
                return;
            }
            getTextView().setHighlightRange(nPrev, cbSearch.length + nPrev, false);
            findPosition = cbSearch.length + nPrev;
            getTextView().setRow(getTextView().getPageStartLine(nPrev, false, false));
            return;
        }
        FileUtils.showToast(this, R.string.msg_find_result_no);
    }

    /**
     * Opens the options pager by posting 2505 instead of calling showPage directly.
     */
    public void btnTextViewOptionClick(View view) {
        sendCommand(2505);
    }

    public void btnTextViewViewOptionClick(View view) {
        showPage(currentTab);
    }

    public void btnTextView_FontSelectClick(View v) {
        openFontDialog();
    }

    /**
     * Acts as a toggle: speech and the highlighted block are cleared first, then a running gesture
     * is stopped, or otherwise the quick menu is shown and auto-scroll starts.
     */
    public void btnTextView_Side_AutoScrollClick(View v) {
        if (ttsController.isActive()) {
            sendCommand(99993);
        }
        getTextView().clearBlock();
        if (getTextView().isGesturing()) {
            getTextView().stopGesture();
        } else {
            showTextPanels();
            getTextView().startAutoScroll();
        }
    }

    /**
     * Type changes apply only for non-negative indices, and the label is always refreshed from the
     * stored value. Time changes are relative: 5000 ms plus a delta of 1000 stores the view's
     * value, 6000, shown as "6 sec".
     */
    public void btnTextView_Side_AutoScroll_OptionClick(View v) {
        try {
            new AutoScrollDialog(this, R.string.option_auto_scroll, true, new AutoScrollDialog.AutoScrollListener() {
                @Override
                public boolean onTypeChanged(AutoScrollDialog dialog, TextView label, int nWhich) {
                    ViewerHelper.getAutoScrollType();
                    if (nWhich >= 0) {
                        try {
                            ScrollUnit scrollType = ScrollUnit.fromValue(nWhich);
                            getTextView().setAutoScrollType(scrollType);
                        } catch (Exception ignored) {}
                    }
                    ViewerHelper.setAutoScrollType(getTextView().getAutoScrollType());
                    FileUtils.setArrayLabel(activity, label, R.array.arrAutoScrollType, ViewerHelper.getAutoScrollType().getValue());
                    return false;
                }

                @Override
                public boolean onTimeChanged(AutoScrollDialog dialog, TextView label, int nDelta) {
                    if (label != null) {
                        int nAutoScrollTime = ViewerHelper.getAutoScrollTime() + nDelta;
                        getTextView().setAutoScrollTime(nAutoScrollTime);
                        ViewerHelper.setAutoScrollTime(getTextView().getAutoScrollTime());
                        FileUtils.setTextLabel(label,
                                ViewerHelper.getAutoScrollTime() / 1000 + " " + FileUtils.getString(activity, R.string.time_sec));
                    }
                    return false;
                }

                @Override
                public void onCancel(AutoScrollDialog dialog) {
                }
            }).show();
        } catch (Exception ignored) {}
    }

    /**
     * Changes from the speech dialog are stored at once and sent to the live player where one
     * exists; every callback except the delay one returns false.
     */
    public void btnTextView_Side_TTS_OptionClick(View v) {
        try {
            new TtsDialog(this, ViewerHelper.isTtsStopTel(), new TtsDialog.TtsListener() {
                @Override
                public boolean onTelStopToggled(TtsDialog dialog, boolean on) {
                    try {
                        ViewerHelper.setTtsStopTel(on);
                    } catch (Exception ignored) {}
                    return false;
                }

                @Override
                public boolean onTimerStarted(TtsDialog dialog, Button label, boolean bResult) {
                    // When bResult is false the button toggles the sleep timer: with no deadline
                    // it starts one from the auto-stop choice, otherwise it cancels it. The label
                    // then reads start or stop according to the deadline.
                    try {
                        if (!bResult) {
                            if (ttsController.sleepEndTime == 0L) {
                                startTtsTimers();
                            } else {
                                cancelSleepTimer();
                            }
                        }
                        if (ttsController.sleepEndTime == 0L) {
                            FileUtils.setButtonText(label, R.string.start);
                        } else {
                            FileUtils.setButtonText(label, R.string.stop);
                        }
                    } catch (Exception ignored) {}
                    return false;
                }

                @Override
                public boolean onAutoStopChanged(TtsDialog dialog, TextView label, int nWhich) {
                    try {
                        ViewerHelper.getTtsAutoStop();
                        if (nWhich >= 0) {
                            ViewerHelper.setTtsAutoStop(AutoOffTimer.fromCode(nWhich));
                        }
                        FileUtils.setArrayLabel(activity, label, R.array.arrTTS_AutoStop, ViewerHelper.getTtsAutoStop().getValue());
                    } catch (Exception ignored) {}
                    return false;
                }

                @Override
                public boolean onDelayChanged(TtsDialog dialog, TextView label, int nWhich) {
                    try {
                        if (nWhich >= 0) {
                            TextToSpeechPlayer.setDefaultDelay(nWhich);
                            ViewerHelper.setTtsDelayTime(TextToSpeechPlayer.getDefaultDelay());
                        }
                        refreshTtsDelayLabel(label);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                // Speed and pitch change by relative deltas, e.g. speed 10 with delta -1 stores 9,
                // sends it to the player and shows it in the label.
                @Override
                public boolean onSpeedChanged(TtsDialog dialog, TextView label, int nDelta) {
                    if (label != null) {
                        try {
                            ViewerHelper.setTtsSpeed(ViewerHelper.getTtsSpeed() + nDelta);
                            ttsController.setRate(ViewerHelper.getTtsSpeed());
                            int rate = ViewerHelper.getTtsSpeed();
                            label.setText(FileUtils.getString(activity, R.string.option_tts_speed) + "(" + rate + ")");
                        } catch (Exception ignored) {}
                    }
                    return false;
                }

                @Override
                public boolean onPitchChanged(TtsDialog dialog, TextView label, int nDelta) {
                    if (label != null) {
                        try {
                            ViewerHelper.setTtsPitch(ViewerHelper.getTtsPitch() + nDelta);
                            ttsController.setPitch(ViewerHelper.getTtsPitch());
                            int pitch = ViewerHelper.getTtsPitch();
                            label.setText(FileUtils.getString(activity, R.string.option_tts_pitch) + "(" + pitch + ")");
                        } catch (Exception ignored) {}
                    }
                    return false;
                }

                @Override
                public void onCancel(TtsDialog dialog) {
                }
            }).show();
        } catch (Exception ignored) {}
    }

    /**
     * Releases speech, notification, ads and media buttons, and lowers the close count; failures
     * are swallowed.
     */
    @Override
    public void close() {
        try {
            cancelNotification();
            ttsController.release();
            adHelper.close();
            ViewerHelper.decrementCloseCount();
            MediaButtonHelper.release(viewKind);
        } catch (Exception ignored) {}
    }

    /**
     * Reads the pending query and page from SearchState and resets it, so each request is taken
     * once. Loading is queued as an OPEN task; if queuing throws, message 900201 goes to the view
     * and false is returned.
     */
    public boolean openTextSelection() {
        try {
            String uriPath = SearchState.query;
            int nFilePos = SearchState.page;
            SearchState.reset();
            if (getTextView() == null) {
                return false;
            }
            getTextView().releaseCache();
            getTextView().releaseCache();
            if (getTextView().isLoading()) {
                return false;
            }
            try {
                TaskQueues.enqueue(TaskAction.OPEN, () -> openFileInternal(uriPath, nFilePos));
                TaskQueues.restartAll();
                return true;
            } catch (Exception ex) {
                getTextView().sendViewMessage(900201);
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stops speech before the view opens the sibling file, so reading does not continue from the
     * old file.
     */
    public void openNeighborFile(boolean next) {
        try {
            stopTts();
            getTextView().openSiblingFile(next);
        } catch (Exception ignored) {}
    }

    /**
     * Returns nothing; speech restarts from a fresh session on the new page, not from the old
     * position.
     */
    public void movePage(boolean isNext) {
        boolean isTtsPlay = false;
        try {
            try {
                // Whether speech was audible is read before the session is stopped.
                isTtsPlay = ttsController.isActive() && handler != null && ttsController.isSpeaking();
                try {
                    ttsController.stopTts(this);
                } catch (Exception ignored) {}
            } catch (Exception ignored) {}
            getTextView().turnPage(isNext);
        } finally {
            // Resume reading aloud on the new page if it was speaking before.
            if (isTtsPlay) {
                try {
                    startTts(false);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * For a non-empty path, applies it as the user font when its key differs from lastFontKey and
     * returns true. Paths that FileUtils does not list as system fonts are first passed to
     * BookNavigator.openDocument. A null or empty path reapplies the configured font and returns
     * false.
     */
    public boolean isSystemFontName(String path) {
        if (path != null && !path.isEmpty()) {
            int nBold = ViewerHelper.isFontBold() ? 1 : 0;
            String fontKey = "3#" + nBold + "#" + (ViewerHelper.isFontShadow() ? 1 : 0) + "#" + path;
            if (lastFontKey.isEmpty() || !lastFontKey.equalsIgnoreCase(fontKey)) {
                if (!FileUtils.isSystemFont(path, 0)) {
                    BookNavigator.openDocument(ViewerHelper.settingsHolder(), path);
                }
                if ((typeface = createTypeface(path)) != null && getTextView() != null) {
                    BookNavigator.setCurrentPath(path);
                    lastFontKey = fontKey;
                    getTextView().advanceLineUnlessEnd();
                    getTextView().setViewTypeface(typeface, nBold);
                    getTextView().setFontShadow(ViewerHelper.isFontShadow());
                    getTextView().switchLayoutMode();
                }
            }
            return true;
        }
        applyFont();
        return false;
    }

    /**
     * Preselects the stored direction; choosing one goes to onBidiSelected.
     */
    public void onBidiModeClick(View v) {
        AlertDialog.Builder dialog = FileUtils.createDialogBuilder(this);
        dialog.setSingleChoiceItems(R.array.arrViewDirect_Text, ViewerHelper.getBidiMode().getValue(), (dialogInterface, which) -> onBidiSelected(dialogInterface, which));
        ThemeHelper.applyDialogBackground(dialog);
    }

    /**
     * Stores the current page start and buffer length in the entry, so the bookmark carries this
     * position, then saves it with the line text as its label.
     */
    public void onBookmark_AddClick(View v) {
        String strBookmark = getTextView().getLineText_Bookmark();
        LibraryEntry entry = LibraryEntry.parse(getTextView().getFileName());
        if (entry == null) {
            return;
        }
        entry.setFloor(getTextView().getPageStart(-1));
        entry.setFileSize(getTextView().getFileBufLen());
        ViewerHelper.addBookmarkEntry(entry.toString(), strBookmark);
        PageSelector.selectPage3();
        FileUtils.showToast(this, R.string.msg_bookmark_add_ok);
    }

    /**
     * A selected bookmark path is opened through the asynchronous transfer with automatic type
     * detection; an empty path is refused.
     */
    public void onBookmark_ListClick(View v) {
        try {
            new BookmarkDialog(this, true, true, new BookmarkDialog.BookmarkListener() {
                @Override
                public boolean onBookmarkSelected(BookmarkDialog dialog, String path) {
                    boolean bResult = false;
                    try {
                        if (path.isEmpty()) {
                            return false;
                        }
                        ViewerHelper.transferStateHolder().openFileAsync(activity, handler, path, ContentType.AUTO, true);
                        bResult = true;
                    } catch (Exception ignored) {}
                    return bResult;
                }

                @Override
                public void onClosed(BookmarkDialog dialog) {
                }
            }).show();
        } catch (Exception ignored) {}
    }

    /**
     * Saves settings before the layout changes, swaps the quick menu for the new orientation, and
     * posts 2400 after 50 ms so the view switches layout after the new configuration is applied.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            if (ViewerHelper.isPrefsReady()) {
                ViewerHelper.saveSettings(this);
            }
            getTextView().advanceLineUnlessEnd();
            super.onConfigurationChanged(newConfig);
            updateSideLayoutVisibility();
            postCommand(2400, 50);
        } catch (Exception ignored) {}
    }

    /**
     * The content view is set before setupWindow and setupBanners, which look up views, and the
     * handler is created before setupPager and setupTextView, which use it. When text is not
     * supported, 2504 ends the viewer after 100 ms.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ViewerHelper.loadLanguage(this);
            ViewerHelper.initApp(this);
            ViewerHelper.incrementCloseCount();
        } catch (Exception ignored) {}
        setContentView(R.layout.activity_view_text);
        ViewerHelper.installExceptionHandler(this);
        ViewerHelper.setTtsNotification(this, false);
        AnalyticsLogger.logContentSelect(this);
        ViewerHelper.titleBarListener = (top, bottom) -> setPaddingPx(top, bottom);
        setupWindow();
        setupBanners();
        adHelper.attachBanner(optionBannerLayout);
        hideDialogs();
        createHandler();
        setupPager();
        setupTextView();
        onViewOptionCloseClick(null);
        registerReceivers();
        ViewerHelper.releaseDownload();
        if (!ViewerHelper.isTextSupported()) {
            postCommand(2504, 100);
            return;
        }
        String uriPath;
        // Tries the saved-state file, then the last file, then the fallback. A parsable path is
        // opened through 2027 at its saved floor; otherwise error -3 is recorded and 2504 ends the
        // viewer.
        if (savedInstanceState != null) {
            uriPath = savedInstanceState.getString("last_file", "");
        } else {
            uriPath = "";
        }
        if (uriPath == null || uriPath.isEmpty()) {
            uriPath = RecentFileStore.getLastFile(this);
        }
        if (uriPath == null || uriPath.isEmpty()) {
            uriPath = RecentFileStore.getLastFileOr(this, "");
        }
        if (uriPath != null && !uriPath.isEmpty() && LibraryEntry.parse(uriPath) != null) {
            ViewerHelper.dismissProgress(this);
            ViewerHelper.releaseDownload();
            ViewerHelper.pendingFile = uriPath;
            ViewerHelper.setStartCommand(2504);
            postCommand(2027, 0);
            setResult(0);
            return;
        }
        ViewerHelper.transferStateHolder().setLastError(-3);
        ViewerHelper.showMainScreen(this);
        sendCommand(2504);
        setResult(0);
    }

    /**
     * Releases speech, ads, listeners, media buttons, the shuffled-list cache and the notification
     * before super.onDestroy; any failure skips the rest of the cleanup but super still runs.
     */
    @Override
    public void onDestroy() {
        try {
            lastFontKey = "";
            FileRowRenderer.setThumbEnabled(true);
            ttsController.release();
            adHelper.close();
            try {
                if (tabLayout != null) {
                    tabLayout.clearOnTabSelectedListeners();
                }
                if (viewPager != null) {
                    viewPager.clearOnPageChangeListeners();
                }
            } catch (Exception ignored) {}
            ViewerHelper.decrementCloseCount();
            MediaButtonHelper.release(viewKind);
            ShuffledListCache.clear();
            cancelNotification();
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * A tap on the blank dialog area closes panels unless the dialog is in exit mode.
     */
    public void onDialog_BlankClick(View v) {
        if (exitMode == LaunchAction.APP_EXIT) {
            return;
        }
        closeAllPanels();
    }

    public void onDialog_ButtonCancelClick(View v) {
        closeAllPanels();
    }

    public void onDialog_ButtonExitClick(View v) {
        exitApp();
    }

    /**
     * Opens with an empty path and the TEXT type; path expansion and type resolution decide what
     * follows.
     */
    public void onDialog_ButtonTextOpenClick(View v) {
        closeAllPanels();
        openFile("", ContentType.TEXT);
    }

    public void onDialog_MainClick(View v) {
        if (exitMode == LaunchAction.APP_EXIT) {
            return;
        }
        openFileAuto("");
    }

    /**
     * Media keys are offered to MediaButtonHelper first. Back first closes a gesture, speech or
     * one panel, and only when nothing closed does the back policy run; back is always consumed.
     * Volume keys turn pages only while speech is idle and the option is on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (MediaButtonHelper.onKeyEvent(keyCode, event)) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                updateFabVisibility(true);
                if (closeMenus(true)) {
                    return true;
                }
                onBackPressedAction();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (!ttsController.isActive() && ViewerHelper.isKeyVolume()) {
                    getTextView().turnPage(false);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !ttsController.isActive() && ViewerHelper.isKeyVolume()) {
                getTextView().turnPage(true);
                return true;
            }
        } catch (Exception ignored) {}
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    public void onMyBannerClick(View v) {
        ViewerHelper.openMyBanner(this);
    }

    /**
     * Notification actions control speech without touching the file. Any other non-empty action
     * becomes the current intent and reopens the last file through 2020 after clearing the view's
     * name; a null or empty action does nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action != null && !action.isEmpty()) {
                if (action.equalsIgnoreCase("TTS_START")) {
                    startTts(false);
                    return;
                }
                if (action.equalsIgnoreCase("TTS_PAUSE")) {
                    pauseTts();
                    return;
                }
                if (action.equalsIgnoreCase("TTS_STOP")) {
                    stopTts();
                    return;
                }
                if (action.equalsIgnoreCase("TTS_OPTION")) {
                    btnTextView_Side_TTS_OptionClick(null);
                    return;
                }
                setIntent(intent);
                ViewerHelper.setStartCommand(2504);
                String uriPath = RecentFileStore.getLastFile(this);
                if (uriPath == null || uriPath.isEmpty()) {
                    uriPath = RecentFileStore.getLastFileOr(this, "");
                }
                if (uriPath != null && !uriPath.isEmpty() && LibraryEntry.parse(uriPath) != null) {
                    getTextView().clearFileName();
                    ViewerHelper.pendingFile = uriPath;
                    postCommand(2020, 0);
                }
            }
        } catch (Exception ignored) {}
    }

    public void onNoActionClick(View v) {
        FileUtils.hideKeyboard(this);
    }

    /**
     * Stops any gesture, closes dialogs and panels, saves settings, pauses banners and unregisters
     * receivers before optionally securing the window.
     */
    @Override
    public void onPause() {
        try {
            getTextView().stopGesture();
        } catch (Exception ignored) {}
        try {
            BaseDialog.dismissCurrent();
            closeAllPanels();
            FileUtils.dismissAll();
            ViewerHelper.saveSettings(this);
            ViewerHelper.applyOrientation(this);
            try {
                adHelper.pauseBanners();
            } catch (Exception ignored) {}
            unregisterReceivers();
            saveWindowFlags();
        } catch (Exception ignored) {}
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * forceRedraw is set before super.onResume; then the transfer holder is attached and
     * receivers, brightness, orientation and window flags are applied again.
     */
    @Override
    public void onResume() {
        if (getTextView() != null) {
            try {
                getTextView().forceRedraw = true;
            } catch (Exception ignored) {}
        }
        super.onResume();
        try {
            ViewerHelper.transferStateHolder().attach(this);
        } catch (Exception ignored) {}
        try {
            ViewerHelper.installExceptionHandler(this);
            restoreWindowFlags();
            try {
                adHelper.resumeBanners();
            } catch (Exception ignored) {}
            try {
                updateTabTitles();
                refreshOptionLabels();
            } catch (Exception ignored) {}
            registerReceivers();
            ViewerHelper.updateScreenBrightnessWindow(this);
            ViewerHelper.applyExtraOrientation(this);
            ViewerHelper.applyWindowFlags(this, true);
            FileUtils.setPageMode(getTextView(), ViewerHelper.getKeepScreen() > 1);
        } catch (Exception ignored) {}
    }

    /**
     * Preselects the stored ruby type; choosing one goes to onRubyTypeSelected.
     */
    public void onRubyTypeClick(View v) {
        AlertDialog.Builder dialog = FileUtils.createDialogBuilder(activity);
        dialog.setSingleChoiceItems(R.array.arrRubyType, ViewerHelper.getRubyType().getValue(), (dialogInterface, which) -> onRubyTypeSelected(dialogInterface, which));
        ThemeHelper.applyDialogBackground(dialog);
    }

    /**
     * Clears initialized so setupWindow runs again, and stores the file name in three places: the
     * bundle under "last_file", the last-file list and the intent's "file" extra.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            initialized = false;
            if (getTextView() != null) {
                outState.putString("last_file", getTextView().getFileName());
                ViewerHelper.addLastFile(this, getTextView().getFileName(), true);
                try {
                    Intent intent = getIntent();
                    if (intent == null) {
                        intent = new Intent();
                    }
                    intent.putExtra("file", getTextView().getFileName());
                    setIntent(intent);
                } catch (Exception ignored) {}
            }
            ViewerHelper.saveSettings(this);
        } catch (Exception ignored) {}
        super.onSaveInstanceState(outState);
    }

    public void onSide_Bookmark_AddClick(View v) {
        onBookmark_AddClick(v);
    }

    public void onSide_Bookmark_ListClick(View v) {
        onBookmark_ListClick(v);
    }

    public void onSide_FileListClick(View v) {
        btnFileListClick(v);
    }

    public void onSide_FolderListClick(View v) {
        btnFolderListClick(v);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void onTextArrangeClick(View v) {
        AlertDialog.Builder dialog = FileUtils.createDialogBuilder(this);
        dialog.setSingleChoiceItems(R.array.arrTextArrange, ViewerHelper.getChangeArrangeType().getValue(), (dialogInterface, which) -> onTextArrangeSelected(dialogInterface, which));
        ThemeHelper.applyDialogBackground(dialog);
    }

    public void onVertModeClick(View v) {
        AlertDialog.Builder dialog = FileUtils.createDialogBuilder(activity);
        dialog.setSingleChoiceItems(R.array.arrTextView_VertMode, ViewerHelper.getVerticalMode().getValue(), (dialogInterface, which) -> onVertModeSelected(dialogInterface, which));
        ThemeHelper.applyDialogBackground(dialog);
    }

    public void onViewOptionCloseClick(View v) {
        hideOptions();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            super.onWindowFocusChanged(hasFocus);
            ViewerHelper.applyWindowFlags(this, true);
            FileUtils.setPageMode(getTextView(), ViewerHelper.getKeepScreen() > 1);
            ViewerHelper.updateTitleBar(this);
            try {
                if (getTextView() != null) {
                    getTextView().getTextInfo();
                }
            } catch (Exception ignored) {}
            if (hasFocus) {
                ViewerHelper.applyTheme(this, Color.parseColor(ViewerHelper.getColorBack()));
            }
        } catch (Exception ignored) {}
    }

    public void onWordWrapTypeClick(View v) {
        AlertDialog.Builder dialog = FileUtils.createDialogBuilder(this);
        dialog.setSingleChoiceItems(R.array.arrWordWrapType, ViewerHelper.getWordWrapType().getValue(), (dialogInterface, which) -> onWordWrapSelected(dialogInterface, which));
        ThemeHelper.applyDialogBackground(dialog);
    }

    /**
     * Applies the cutout handling and returns the insets unchanged.
     */
    public WindowInsets onWindowInsets(View view, WindowInsets insets) {
        applyDisplayCutout(view, insets);
        return insets;
    }

    public void edPageMove_TextClick(View view) {
    }

    /**
     * Five option pages inflated on demand. Every page first runs setupTtsTab, then the setup
     * method for its position; the position picks both the layout and the setup method. Pages
     * removed by destroyItem are built again through instantiateItem, which rebinds their
     * listeners.
     */
    private class OptionPagerAdapter extends PagerAdapter {
        final int[] layoutIds = {R.layout.layout_view_text_option_tts, R.layout.layout_view_text_option_margin,
                R.layout.layout_view_text_option_font, R.layout.layout_view_text_option_color,
                R.layout.layout_view_text_option_etc};
        final LayoutInflater inflater;

        private OptionPagerAdapter(Context context) {
            // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((View) obj);
        }

        @Override
        public int getCount() {
            return this.layoutIds.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View pageView = inflater.inflate(layoutIds[position], container, false);
            // Both -1 values are MATCH_PARENT, so each page fills the pager.
            container.addView(pageView, -1, -1);
            setupTtsTab(pageView);
            if (position == 0) {
                setupIndentTab(pageView);
            } else if (position == 1) {
                setupMarginTab(pageView);
            } else if (position == 2) {
                setupFontTab(pageView);
            } else if (position == 3) {
                setupEtcTab(pageView);
            } else if (position == 4) {
                setupColorTab(pageView);
            }
            return pageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }

    /**
     * Drives reading aloud. start creates or reuses the player; its onReady leads to
     * onTtsFinished, which asks for a language or posts 99991; startTts then marks the session
     * active and posts 99992. Each onTtsProgress speaks one chunk and onSpeechDone posts the next
     * 99992. begPos is where the next chunk starts, prevBegPos where the current one started.
     */
    public class TtsController {
        public boolean active = false;
        public int begPos = -1;
        public int prevBegPos = -1;
        public String language = "";
        public long sleepEndTime = 0L;
        private TextToSpeechPlayer ttsPlayer = null;

        /**
         * Stores the chosen language and applies it to the player; reading starts after 500 ms
         * only when the player reports ready, and a language the player refuses brings up the main
         * screen.
         */
        private void onTtsLangSelected(List langList, Context ctx, DialogInterface dialog, int which) {
            try {
                String selected = language = (String) langList.get(which);
                if (ttsPlayer != null) {
                    ViewerHelper.setTtsLang(selected);
                    if (!ttsPlayer.setLanguageTag(ViewerHelper.getTtsLang(), false)) {
                        ViewerHelper.showMainScreen(ctx);
                    }
                    if (ttsPlayer.isReady()) {
                        postCommand(99991, 500);
                    }
                }
            } catch (Exception ignored) {}
            dialog.dismiss();
        }

        /**
         * Cancelling the language list still starts reading after 500 ms with the current
         * language.
         */
        private void onTtsLangCancel(DialogInterface dialog) {
            postCommand(99991, 500);
        }

        /**
         * Shuts the player down and drops it, so the next start creates a fresh player.
         */
        public void release() {
            try {
                if (ttsPlayer != null) {
                    ttsPlayer.shutdown();
                }
                ttsPlayer = null;
            } catch (Exception ignored) {}
        }

        /**
         * Creates the player on first use; later calls stop the existing player and swap its
         * listener. An empty stored language defaults to the app's language code before it is
         * applied.
         */
        public void start(Context context, boolean bLang) {
            try {
                TextToSpeechPlayer.Listener listener = new TextToSpeechPlayer.Listener() {
                    @Override
                    public void onFail() {
                        sendCommand(99999);
                    }

                    @Override
                    public void onReady(boolean ready) {
                        onTtsFinished(context, ready);
                    }

                    @Override
                    public void onSpeechDone(String utteranceId, int duration) {
                        // Durations at or below 100 ms are raised to 100, so a reported 40 ms
                        // still waits 100 ms before the next chunk.
                        if (duration <= 100) {
                            duration = 100;
                        }
                        // When no chunk start has been recorded yet, the current start is kept so
                        // a resume has a position.
                        if (prevBegPos < 0) {
                            prevBegPos = begPos;
                        }
                        postCommand(99992, duration);
                    }

                    @Override
                    public void onPause() {
                        sendCommand(99995);
                    }

                    @Override
                    public void onStop() {
                        sendCommand(99993);
                    }
                };
                if (ttsPlayer == null) {
                    ttsPlayer = new TextToSpeechPlayer(context, language, listener);
                } else {
                    ttsPlayer.stop();
                    ttsPlayer.setListener(listener);
                }
                applyVoice();
                if (ViewerHelper.getTtsLang().isEmpty()) {
                    ViewerHelper.setTtsLang(ViewerHelper.languageCode());
                }
                if (!ttsPlayer.setLanguageTag(ViewerHelper.getTtsLang(), bLang)) {
                    ViewerHelper.showMainScreen(context);
                }
            } catch (Exception ignored) {}
        }

        public boolean isActive() {
            return active;
        }

        public boolean isSpeaking() {
            boolean speaking = false;
            try {
                if (ttsPlayer != null && isActive()) {
                    speaking = ttsPlayer.isSpeaking();
                }
            } catch (Exception ignored) {}
            return speaking;
        }

        /**
         * Asks the player for audio focus; false without a player or on failure.
         */
        public boolean isReady(Context context) {
            try {
                if (ttsPlayer != null) {
                    return ttsPlayer.requestAudioFocus(context);
                }
            } catch (Exception ignored) {}
            return false;
        }

        public void setActive(boolean value) {
            active = value;
        }

        public void setPitch(int value) {
            try {
                if (ttsPlayer == null) {
                    return;
                }
                ttsPlayer.setPitch(value);
            } catch (Exception ignored) {}
        }

        public void setRate(int value) {
            try {
                if (ttsPlayer == null) {
                    return;
                }
                ttsPlayer.setSpeechRate(value);
            } catch (Exception ignored) {}
        }

        public void applyVoice() {
            try {
                if (ttsPlayer != null) {
                    ttsPlayer.setFocusManaged(ViewerHelper.isTtsStopTel());
                }
            } catch (Exception ignored) {}
        }

        public void speakText(String text) {
            try {
                if (ttsPlayer != null) {
                    ttsPlayer.speak(text);
                }
            } catch (Exception ignored) {}
        }

        public void stopSpeech() {
            try {
                if (ttsPlayer != null) {
                    ttsPlayer.stop();
                }
            } catch (Exception ignored) {}
        }

        /**
         * Applies pitch and rate, then clears the timer, the selection and both positions. When
         * ready, it shows the language list preselected on the current language (index 0 when none
         * matches); an empty list returns without starting. When not ready it posts 99991 after
         * 500 ms.
         */
        public void onTtsFinished(Context ctx, boolean ready) {
            if (ttsPlayer != null) {
                try {
                    ttsPlayer.setPitch(ViewerHelper.getTtsPitch());
                    ttsPlayer.setSpeechRate(ViewerHelper.getTtsSpeed());
                } catch (Exception ignored) {}
            }
            sleepEndTime = 0L;
            getTextView().clearSelection();
            begPos = -1;
            prevBegPos = -1;
            if (ready) {
                List lang = FileUtils.getArrayList(ctx, R.array.arrTTS_Lang);
                if (lang == null || lang.size() <= 0) {
                    return;
                }
                String[] isoLang = new String[lang.size()];
                int nLang = 0;
                for (int i = 0; i < lang.size(); i++) {
                    isoLang[i] = languageDisplayName((String) lang.get(i));
                    if (nLang == 0 && !language.isEmpty() && !((String) lang.get(i)).isEmpty()
                            && ((String) lang.get(i)).equals(language)) {
                        nLang = i;
                    }
                }
                AlertDialog.Builder dialog = FileUtils.createDialogBuilder(ctx);
                dialog.setSingleChoiceItems(isoLang, nLang, (dialogInterface, which) -> onTtsLangSelected(lang, ctx, dialogInterface, which))
                        .setOnCancelListener(dialogInterface -> onTtsLangCancel(dialogInterface));
                ThemeHelper.applyDialogBackground(dialog);
            } else {
                postCommand(99991, 500);
            }
        }

        public void setPlaying(boolean playing) {
            if (ttsPlayer == null) {
                return;
            }
            ttsPlayer.setReady(playing);
        }

        /**
         * Fetches the text starting at begPos, or stops on a view error. When the chunk's lines
         * fall outside the visible rows from row to row + pageLine, the view scrolls to the chunk
         * start. The positions then move forward and the chunk is spoken.
         */
        public void onTtsProgress(Context ctx) {
            try {
                String strText = getTextView().getPageText(begPos);
                if (getTextView().getTTS_error()) {
                    sendCommand(99993);
                } else {
                    int nTts_beg = getTextView().getPageStartLine(getTextView().getTTS_beg(), false, false);
                    int nTts_end = getTextView().getPageStartLine(getTextView().getTTS_end(), false, false);
                    if (nTts_beg < getTextView().getRow()
                            || nTts_end >= getTextView().getRow() + getTextView().getPageLine()) {
                        try {
                            getTextView().setRow(getTextView().getPageStartLine(getTextView().getTTS_beg(), false, false));
                        } catch (Exception ignored) {}
                    }
                    try {
                        getTextView().onStopRequested();
                    } catch (Exception ignored) {}
                    prevBegPos = begPos;
                    begPos = getTextView().getTTS_end();
                    TextToSpeechPlayer.setDefaultDelay(ViewerHelper.getTtsDelayTime());
                    speakText(strText);
                }
                updateSleepTimer();
            } catch (Exception ignored) {}
        }

        /**
         * Pauses only an active session and updates the icons either way.
         */
        public void pauseTts(Context ctx) {
            if (isActive()) {
                FileUtils.showToast(ctx, R.string.msg_tts_pause);
                stopSpeech();
                setPlaying(false);
            }
            updateTtsIcons(false);
        }

        /**
         * Resumes from the start of the chunk that was being spoken; if that start is no longer
         * between the visible page's first and last offsets, begPos is cleared to -1. The view
         * still receives prevBegPos as its start.
         */
        public void resumeTts(Context ctx) {
            if (!isActive()) {
                updateTtsIcons(false);
                return;
            }
            FileUtils.showToast(ctx, R.string.msg_tts_resume);
            updateTtsIcons(true);
            if ((begPos = prevBegPos) >= 0) {
                int nPageStart = getTextView().getPageStart(-1);
                int nPageEnd = getTextView().getPageStart(getTextView().getRow() + getTextView().getPageLine());
                if (begPos < nPageStart || begPos >= nPageEnd) {
                    begPos = -1;
                }
            }
            getTextView().setTTS_beg(prevBegPos);
            setPlaying(true);
            if (!isReady(ctx)) {
                sendCommand(99999);
            } else {
                postCommand(99992, 500);
            }
        }

        /**
         * Shows the start toast only when no session was active, then marks it active and clears
         * positions. Without audio focus it posts 99999, which stops; otherwise the first chunk is
         * posted after 500 ms.
         */
        public void startTts(Context ctx) {
            try {
                if (!isActive()) {
                    FileUtils.showToast(ctx, R.string.msg_tts_start);
                }
                setActive(true);
                updateTtsIcons(true);
                getTextView().clearSelection();
                prevBegPos = -1;
                begPos = -1;
                if (!isReady(ctx)) {
                    sendCommand(99999);
                } else {
                    postCommand(99992, 500);
                }
            } catch (Exception ignored) {}
        }

        /**
         * Shows the stop toast only for an active session, then clears every position and the
         * timer, updates icons and timer, and releases the player.
         */
        public void stopTts(Context ctx) {
            try {
                if (isActive()) {
                    FileUtils.showToast(ctx, R.string.msg_tts_stop);
                }
                stopSpeech();
                getTextView().clearSelection();
                setActive(false);
                begPos = -1;
                prevBegPos = -1;
                sleepEndTime = 0L;
                updateTtsIcons(false);
                updateSleepTimer();
                begPos = -1;
                prevBegPos = -1;
                release();
            } catch (Exception ignored) {}
        }
    }
}
