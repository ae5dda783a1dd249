/*
 * Runs the image viewer screen. It opens the file named by saved state or by the launching intent,
 * pushes stored settings into the TEzViewImage view, and lets the user change split, margin,
 * effect, rotation and auto-scroll options from an option pager, a quick menu and floating
 * buttons. Most work goes through one main-looper Handler: sendEvent posts an integer code,
 * handleAction handles the viewer codes, and handleMenuAction gets the rest. Code that picks a
 * file first writes ViewerHelper.pendingFile and then posts a code, so the handler opens whatever
 * pendingFile holds when the message runs. Overlays are kept newest-first in viewStack; pushView
 * hides the floating option button, and hideViews and popView show it again once the stack is
 * empty.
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
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.alvario.easyview.dialog.AutoScrollDialog;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.BookmarkDialog;
import com.alvario.easyview.dialog.FileInfoDialog;
import com.alvario.easyview.dialog.FolderDialog;
import com.alvario.easyview.ezview.BookView;
import com.alvario.easyview.ezview.DocumentKind;
import com.alvario.easyview.ezview.ScrollUnit;
import com.alvario.easyview.ezview.SearchState;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.ZoomMode;
import com.alvario.easyview.support.AdManager;
import com.alvario.easyview.support.AnalyticsLogger;
import com.alvario.easyview.support.ConfirmPolicy;
import com.alvario.easyview.support.ContentType;
import com.alvario.easyview.support.LaunchAction;
import com.alvario.easyview.support.MediaButtonHelper;
import com.alvario.easyview.support.PageSelector;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.TapAction;
import com.alvario.easyview.support.ThemeHelper;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.easyview.support.Colors;
import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.easyview.o.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.book.nav.ExpandableSearchList;
import app.book.nav.FileUtils;
import app.book.nav.IntentFileReader;
import app.book.nav.LibraryEntry;
import app.book.nav.ShuffledListCache;
import app.task.TaskAction;
import app.task.TaskQueues;

/**
 * Implements Closeable so that close() can release the banner controller, the shared viewer
 * resources and this viewer's media-button registration. onDestroy performs the same releases
 * without calling close().
 */
public class actViewImage
        extends AppCompatActivity
        implements Closeable
{
    /**
     * Layout that holds the banner. It is looked up in initBanner and attached again by showTab
     * and hideDialogs, so it is null until initBanner has run.
     */
    private LinearLayout bannerLayout;

    /**
     * Passed to MediaButtonHelper.start and release, so the media-button registration made here is
     * released under the same kind.
     */
    private final DocumentKind viewKind = DocumentKind.IMAGE;
    private final Activity activity = this;
    private final ExpandableSearchList fileListView = null;
    /**
     * Split page to restore when reopening a file. -1 means none. onCreate reads it from the saved
     * bundle, and handler codes 2020, 2026 and 2027 pass it to the view's open calls.
     */
    private int lastSplitPage = -1;

    /**
     * Quick menu layer. It is looked up lazily and looked up again in refreshQuickMenu after an
     * orientation change; findQuickMenuView searches only inside it.
     */
    private LinearLayout quickMenu;
    /**
     * Cached image view; always read it through getEzView, which looks it up on first use.
     */
    private TEzViewImage ezView = null;
    /**
     * Main-looper handler created once by initHandler. sendEvent, sendEventDelayed and
     * ViewerHelper's UI handler all post through it, so it must exist before the first code is
     * sent.
     */
    private Handler handler = null;
    private BroadcastReceiver timeReceiver = null;
    private ViewPager pager = null;
    private TabLayout tabs = null;
    /**
     * Index of the option page last shown by showTab. The bottom button, btnOptionViewClick and
     * handler code 2409 reopen this page.
     */
    private int currentTab = 0;
    /**
     * Overlay views currently shown. Index 0 is the newest because pushView inserts at the front
     * once the list is non-empty. hideViews removes from index 0 and popView removes a view
     * together with everything newer.
     */
    private final List< View > viewStack = new ArrayList <>();
    /**
     * Time in milliseconds of the previous back press. Used only by the double-press exit mode of
     * handleBackPress; 0 means no press is pending.
     */
    private long lastBackTime = 0L;
    /**
     * Mode of the FileInfoDialog shown last. Its confirm callback reads this field when the user
     * confirms, and the onDialog_* click handlers ignore taps while it is APP_EXIT.
     */
    private LaunchAction dialogMode = LaunchAction.APP_EXIT;
    private final AdManager bannerController = new AdManager(this);

    /**
     * Guard so that initUi runs its body once. onSaveInstanceState clears it, so the next onResume
     * runs initUi in full again.
     */
    private boolean initialized = false;
    /**
     * Last background colour string applied by applyBackColor. The empty string means no colour
     * has been applied yet, which forces the first application.
     */
    private String lastBackColor = "";
    /**
     * Parsed form of lastBackColor. onWindowFocusChanged reapplies the theme with it; it stays 0
     * until applyBackColor has run once.
     */
    private int lastBackColorValue = 0;

    /**
     * Registered as a field initialiser because AndroidX requires result launchers to be
     * registered before the activity reaches the started state. The option screen's result arrives
     * in onOptionResult.
     */
    private final ActivityResultLauncher<Intent> optionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onOptionResult);

    private enum ImageFitMode
    {
        ffNone,
        ffFont,
        ffImage
    }

    /** Open file */
    private void openFile(String fileName)
    {
        // Overlays are cleared before the name is checked, so an invalid name still closes them. A
        // name that LibraryEntry cannot parse is dropped without a message.
        this.hideAllViews();
        LibraryEntry entry = LibraryEntry.parse(fileName);
        if (entry == null) return;

        File file = new File(entry.getPath());
        // A missing local file is not always an error: names that PathResolver treats as absolute
        // are handed to the transfer holder, which opens them with the handler and an AUTO content
        // type.
        if (!file.exists())
        {
            // Path handled by the transfer holder
            if (PathResolver.isAbsolutePath(this, fileName))
            {
                ViewerHelper.transferStateHolder().openRemoteFile(
                        this, handler, fileName, ContentType.AUTO, false);
                return;
            }

            // File not found
            FileUtils.showMessage(this, R.string.msg_file_not_found);
            return;
        }

        // The file exists locally, so openFileAs resolves AUTO into image, text or an ask-the-user
        // dialog.
        this.openFileAs(fileName, ContentType.AUTO);
    }

    /** Open file optional */
    private void openFileAlt(String fileName)
    {
        // Same checks as openFile. The only difference is that the final step goes through
        // openFileAsAlt, which reopens images with reopenImageViewer instead of openImageFile.
        this.hideAllViews();
        LibraryEntry entry = LibraryEntry.parse(fileName);
        if (entry == null) return;

        File file = new File(entry.getPath());
        if (!file.exists())
        {
            // Path handled by the transfer holder
            if (PathResolver.isAbsolutePath(this, fileName))
            {
                ViewerHelper.transferStateHolder().openRemoteFile(
                        this, handler, fileName, ContentType.AUTO, false);
                return;
            }

            // File not found
            FileUtils.showMessage(this, R.string.msg_file_not_found);
            return;
        }

        this.openFileAsAlt(fileName, ContentType.AUTO);
    }

    /**
     * CheckedTextView does not toggle itself on click, so the handler flips the check, stores it
     * in ViewerHelper and passes the stored value back to the view, which keeps view and
     * preference equal.
     */
    private void onShufflePageClick(CheckedTextView chkImageShufflePage, View v)
    {
        chkImageShufflePage.setChecked(!chkImageShufflePage.isChecked());
        ViewerHelper.setViewShufflePage(chkImageShufflePage.isChecked());
        this.getEzView().setShufflePage(ViewerHelper.isViewShufflePage());
    }

    // ----------------------------------------
    // Confirmation
    // ----------------------------------------

    /** Confirm delete file */
    private void onDeleteConfirmed(String fileName, DialogInterface dialog, int which)
    {
        // The delete runs inside the transfer holder. Its progress and result come back to this
        // handler as menu codes, which handleMenuAction processes.
        ViewerHelper.transferStateHolder().deleteFile(this, handler, fileName);
    }

    /**
     * Fallback for handler codes that handleAction did not handle. Every case, including the
     * default, returns true, so false is returned only when a case throws and the exception is
     * swallowed.
     */
    private boolean handleMenuAction(int menuId)
    {
        try
        {
            switch (menuId)
            {
                // 5010 shows the file list stored in the transfer holder. Lists whose path
                // PathResolver treats as absolute use SORT, and all others use SORT_NAME; nothing
                // is shown when the stored list is null.
                case 5010:
                    String listPath = ViewerHelper.transferStateHolder().getString("file_list_path");
                    List< String > list = ViewerHelper.transferStateHolder().getStringList("file_list");
                    if (list != null)
                    {
                        fileListView.setGrouped(false);
                        fileListView.setAutoExpand(false);
                        FileRowRenderer.SortMode sort = FileRowRenderer.SortMode.SORT_NAME;
                        if (PathResolver.isAbsolutePath(this, listPath)) sort = FileRowRenderer.SortMode.SORT;
                        FileRowRenderer.openSorted(this, fileListView, list, sort);
                        showFilePath(listPath);
                    }
                    return true;

                case 5019:
                    return true;

                // Progress of a delete (start, one file done); 5030 or 5039 ends it.
                case 5031:
                case 5033:
                    return true;

                // 5049 shows a blank second page (handled as 2025) only when the transfer state
                // says two-page mode; otherwise the code is just consumed.
                case 5049:
                    if (ViewerHelper.transferStateHolder().getBoolean("two_page"))
                    {
                        sendEvent( 2025 );
                    }
                    return true;

                // 5030 removes each listed file from history and from the recent list, skipping
                // names that do not parse. The message and the RESULT_CANCELED result are given
                // only when file_count is above zero.
                case 5030:
                    List< String > lsNotFavor = ViewerHelper.transferStateHolder().getStringList("file_list");
                    if (ViewerHelper.transferStateHolder().getInt("file_count") > 0)
                    {
                        for (String fileName : lsNotFavor)
                        {
                            LibraryEntry entry = LibraryEntry.parse(fileName);
                            if (entry == null) continue;

                            ViewerHelper.removeHistoryEntry(this, fileName, false);
                            ViewerHelper.removeRecent(this, fileName, entry.isNotFavorite(), false);
                        }

                        FileUtils.showMessage(this, R.string.msg_file_del);
                        this.setResult(Activity.RESULT_CANCELED);
                    }
                    return true;

                case 5002:
                    FileUtils.showMessage(this, R.string.msg_wait_connect);
                    return true;

                case 5003:
                    FileUtils.showMessage(this, R.string.msg_alarm_working);
                    return true;

                case 5000:
                    return true;

                case 5001:
                    FileUtils.hideMessage();
                    return true;

                case 5004:
                    ViewerHelper.refreshPageInfo(this);
                    ViewerHelper.stopDownload(this, true);
                    return true;

                // 5040 stops the download and takes its file name as pendingFile. In two-page
                // state it is shown as the second page through 2024; otherwise it is opened
                // directly with AUTO type.
                case 5040:
                    ViewerHelper.stopDownload(this, true);
                    ViewerHelper.pendingFile = ViewerHelper.transferStateHolder().getString("file_name");
                    if (ViewerHelper.transferStateHolder().getBoolean("two_page"))
                    {
                        this.sendEvent( 2024 );
                    }
                    else
                    {
                        this.openFileAs( ViewerHelper.pendingFile, ContentType.AUTO );
                    }
                    return true;

                case 5102:
                case 5104:
                case 5103:
                    ViewerHelper.refreshPageInfo(this);
                    ViewerHelper.stopDownload(this, true);
                    return true;

                // 5101 stores the finished file as pendingFile. It then posts 2012 to ask the user
                // first when the file-next policy is CONFIRM, or 2021 to open it at once.
                case 5101:
                    ViewerHelper.pendingFile = ViewerHelper.transferStateHolder().getString("file_name");

                    // Confirm opening
                    if ( ViewerHelper.getFileNext() == ConfirmPolicy.CONFIRM)
                    {
                        this.sendEvent( 2012 );
                    }
                    else
                    {
                        this.sendEvent( 2021 );
                    }
                    return true;

                case 5041:
                    ViewerHelper.showTransferResult(this);
                    return true;

                case 5029:
                    ViewerHelper.refreshPageInfo(this);
                    ViewerHelper.stopDownload(this, true);
                    return true;

                case 5043:
                    ViewerHelper.showTransferStatus(this);
                    return true;

                // 5042 and any unknown code both refresh the page info and stop the download, so
                // stray codes still leave the download state stopped.
                case 5042:
                default:
                    ViewerHelper.refreshPageInfo(this);
                    ViewerHelper.stopDownload(this, true);
                    return true;
            }
        }
        catch (Exception ignored)
        {
        }
        return false;
    }

    /** Reload quick menu */
    private void refreshQuickMenu()
    {
        // Both orientation branches do the same thing: the old quick menu is popped, which hides
        // it and removes it from viewStack, and the layer is looked up again. In an undefined
        // orientation the existing reference is kept unless it is null.
        try
        {
            Configuration configuration = this.getResources().getConfiguration();
            // Visibility is read before popView hides the menu, so a menu that was open before the
            // rotation is pushed again at the end.
            boolean visible = FileUtils.isViewShown( quickMenu );
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                popView( quickMenu );
                quickMenu = findViewById(R.id.layerImageView_QuickMenu);
            }
            else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                popView( quickMenu );
                quickMenu = findViewById(R.id.layerImageView_QuickMenu);
            }

            if (quickMenu == null) quickMenu = findViewById(R.id.layerImageView_QuickMenu);
            this.refreshQuickMenuValues();
            if (visible)
            {
                this.updateSideButtons();
                pushView( quickMenu, false );
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Searches only inside quickMenu. It returns null while quickMenu has not been found, or if
     * the lookup throws, so callers receive null rather than a view from another layer.
     */
    private View findQuickMenuView(int resId)
    {
        try
        {
            if ( quickMenu != null )
            {
                return quickMenu.findViewById( resId );
            }
        }
        catch (Exception ignored)
        {
        }
        return null;
    }

    /** Get view */
    private TEzViewImage getEzView()
    {
        // The lookup result is cached only when it is non-null; a null from a call made before the
        // layout exists is retried on the next call.
        if (this.ezView == null)
        {
            try
            {
                this.ezView = findViewById( R.id.EzViewImg );
            }
            catch (Exception ignored)
            {
                this.ezView = null;
            }
        }
        return this.ezView;
    }

    /** View animation gif Click */
    private void onAniGifClick(CheckedTextView chkImageAni, View v)
    {
        // After the toggle is stored, the view's animation, page info and GIF flag are updated.
        // Turning animation off stops the running animation first.
        chkImageAni.setChecked( !chkImageAni.isChecked() );
        ViewerHelper.setViewAni(chkImageAni.isChecked());
        if (!ViewerHelper.isViewAni()) this.getEzView().stopAnimation();
        this.getEzView().refreshPageInfo();
        this.getEzView().setAniGif(ViewerHelper.isViewAni());
        this.getEzView().onStopRequested();

        // With animation now off, the current file's absolute path becomes pendingFile, event 2022
        // is posted and this viewer finishes. With animation on, only the split-animation message
        // is shown.
        if (!ViewerHelper.isViewAni())
        {
            ViewerHelper.pendingFile = PathResolver.toAbsolutePath(this, getEzView().getFileName());
            ViewerHelper.postEvent(2022, 0);
            this.exitApp();
        }
        else
        {
            FileUtils.showMessage(this, R.string.msg_error_split_ani);
        }
    }

    /** Initialize banner */
    private void initBanner()
    {
        try
        {
            // The ad-free flag is set before the banner is added and initialised. Any failure is
            // swallowed, leaving bannerLayout possibly null.
            bannerController.setAdFree(ViewerHelper.isAdFree());
            bannerLayout = findViewById(R.id.layoutBannerMain_Option);
            bannerController.addBanner( bannerLayout );
            bannerController.initialize(this);
        }
        catch (Exception ignored)
        {
        }
    }


    /** Initialize UI */
    private void initUi()
    {
        try
        {
            // Runs once per initialized cycle. onCreate and every onResume call it, but only the
            // first call after creation or after onSaveInstanceState gets past this guard.
            if (initialized)
            {
                return;
            }

            initialized = true;
            ViewerHelper.initApp(this);
            // Settings are loaded only when ViewerHelper reports that preferences are not ready
            // yet, so a repeat run keeps settings the user already changed.
            if ( !ViewerHelper.isPrefsReady() )
            {
                ViewerHelper.initSettings(this);
            }

            View decorView = getWindow().getDecorView();
            if ( decorView != null )
            {
                // DisplayCutout exists only from API 28 (P), so the insets listener that reacts to
                // cutouts is installed only there.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
                {
                    decorView.setOnApplyWindowInsetsListener(new ImageInsetsListener(this));
                }
            }

            ViewerHelper.refreshAll(this, true);
            // The keep-screen preference keeps the screen on only for values above 1; for example
            // 2 keeps it on, while 0 or 1 leaves it off.
            FileUtils.setKeepScreenOn(getEzView(), ViewerHelper.getKeepScreen() > 1);
            ViewerHelper.updateTitleBar(this);

            try
            {
                if ( this.getEzView() != null ) this.getEzView().getTextInfo();
            }
            catch (Exception ignored)
            {
            }

            try
            {
                // All four floating buttons share one click listener, and updateFabs(true) then
                // shows the one that matches the position preference. If any lookup or cast fails,
                // the rest of this block is skipped.
                ImageButton fabOptionTopR = (FloatingActionButton) findViewById(R.id.fabImageViewOption_TopR);
                ImageButton fabOptionBottomL = (FloatingActionButton) findViewById(R.id.fabImageViewOption_BottomL);
                ImageButton fabOptionBottomR = (FloatingActionButton) findViewById(R.id.fabImageViewOption_BottomR);
                ImageButton fabOptionTopL = (FloatingActionButton) findViewById(R.id.fabImageViewOption_TopL);

                View.OnClickListener listener = (this::onBottomButtonClick);
                fabOptionTopR.setOnClickListener(listener);
                fabOptionBottomL.setOnClickListener(listener);
                fabOptionBottomR.setOnClickListener(listener);
                fabOptionTopL.setOnClickListener(listener);

                updateFabs( true );
            }
            catch (Exception ignored)
            {
            }

            ViewerHelper.applyExtraOrientation(this);

            // Theme colours come from resource strings and are applied only when non-empty. A
            // malformed colour makes parseColor throw, which the outer catch swallows, so the
            // app-name colour is then skipped too.
            String themeColor = FileUtils.getResString(this, Colors.dialogMainColor);
            if ( themeColor != null && !themeColor.isEmpty() )
            {
                ThemeHelper.setBackgroundColorsByIds(this, false, android.graphics.Color.parseColor(themeColor), R.id.layerDialog_Main);
            }
            themeColor = FileUtils.getResString(this, Colors.dialogAppNameColor);
            if ( themeColor != null && !themeColor.isEmpty() )
            {
                ThemeHelper.setBackgroundColorsByIds(this, false, android.graphics.Color.parseColor(themeColor), R.id.txtDialogAppName);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Reacts only when the insets carry a cutout: it applies the cutout, rebuilds the title bar
     * and asks the view to refresh its text info and stop. The insets are returned unchanged.
     */
    private WindowInsets onCutoutChanged(View v, WindowInsets insets)
    {
        DisplayCutout cutout = insets.getDisplayCutout();
        if ( cutout != null )
        {
            FileUtils.applyCutout( this, cutout );
            ViewerHelper.updateTitleBar( this );
            try
            {
                if ( this.getEzView() != null )
                {
                    this.getEzView().getTextInfo();
                    this.getEzView().onStopRequested();
                }
            }
            catch (Exception ignored)
            {
            }
        }
        return insets;
    }

    /** Update rotate buttons */
    private void updateRotateButtons()
    {
        // Maps the stored angle to one selected button: 0 selects None, 180 selects Inverse, any
        // negative angle selects Left, and any other value selects Right. For example -180 after
        // two left turns selects Left, while 180 after two right turns selects Inverse.
        int selectedId = R.id.btnRotate_None;
        if ( ViewerHelper.getViewRotate() == 0 )
        {
            selectedId = R.id.btnRotate_None;
        }
        else if (ViewerHelper.getViewRotate() == 180 )
        {
            selectedId = R.id.btnRotate_Inverse;
        }
        else if (ViewerHelper.getViewRotate() < 0 )
        {
            selectedId = R.id.btnRotate_Left;
        }
        else
        {
            selectedId = R.id.btnRotate_Right;
        }

        this.selectRotateButton(selectedId);
    }

    /** Select rotate button */
    private void selectRotateButton(int selectedId)
    {
        // Every one of the four rotate buttons is reset, and only the one whose id equals
        // selectedId gets the yellow selected background.
        int[] ids = new int[] {
                R.id.btnRotate_None, R.id.btnRotate_Left, R.id.btnRotate_Right, R.id.btnRotate_Inverse
        };

        for (int i = 0; i < 4; i++)
        {
            int id = ids[i];
            setBackgroundByState( findViewById(id), R.drawable.btn_round_trans,
                    R.drawable.btn_round_select_yellow, id == selectedId);
        }
    }

    /** Open quick menu or option tab */
    private void onBottomButtonClick(View v)
    {
        // Taps are ignored while ViewerHelper reports a download as available. Otherwise the quick
        // menu opens when its preference is set or a gesture is running, and the last option page
        // opens in every other case.
        if ( ViewerHelper.isDownloadAvailable() ) return;
        if ( ViewerHelper.isQuickMenu() || this.getEzView().isGesturing() )
        {
            this.showQuickMenu();
        }
        else
        {
            this.showTab( currentTab );
        }
    }

    /** Show/hide option buttons */
    private void updateFabs(boolean visible )
    {
        // All four buttons get the level alpha and are hidden first, then at most one is shown.
        // Position 0 shows top-left, 1 bottom-left, 3 bottom-right, and any other value, including
        // 2, shows top-right; visible=false leaves all four hidden.
        try
        {
            FloatingActionButton fabOptionTopR = findViewById(R.id.fabImageViewOption_TopR);
            FloatingActionButton fabOptionBottomL = findViewById(R.id.fabImageViewOption_BottomL);
            FloatingActionButton fabOptionBottomR = findViewById(R.id.fabImageViewOption_BottomR);
            FloatingActionButton fabOptionTopL = findViewById(R.id.fabImageViewOption_TopL);

            ThemeHelper.applyAlphaForLevel(fabOptionTopR);
            ThemeHelper.applyAlphaForLevel(fabOptionTopL);
            ThemeHelper.applyAlphaForLevel(fabOptionBottomL);
            ThemeHelper.applyAlphaForLevel(fabOptionBottomR);

            FileUtils.hideView(fabOptionTopR);
            FileUtils.hideView(fabOptionBottomL);
            FileUtils.hideView(fabOptionBottomR);
            FileUtils.hideView(fabOptionTopL);

            if (visible)
            {
                switch (ViewerHelper.getOptionButtonPosition() )
                {
                    case 0:
                        FileUtils.showView(fabOptionTopL);
                        break;

                    case 1:
                        FileUtils.showView(fabOptionBottomL);
                        break;

                    case 3:
                        FileUtils.showView(fabOptionBottomR);
                        break;

                    default:
                        FileUtils.showView(fabOptionTopR);
                        break;
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /** Release receiver */
    private void releaseReceiver()
    {
        // Can be called more than once, because the field is cleared after unregistering. The
        // media-button registration is released only when the keep-Bluetooth-connection preference
        // is off.
        try
        {
            if (timeReceiver != null)
            {
                unregisterReceiver(timeReceiver);
                timeReceiver = null;
            }

            if ( !ViewerHelper.isBtConnectionKeepImage() )
            {
                MediaButtonHelper.release( viewKind );
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /** Update side buttons */
    private void updateSideButtons()
    {
        // The file-list button is enabled and white only when the view has a zip list and a table
        // of contents with more than one entry; otherwise it is disabled, greyed and its layout
        // hidden.
        if ( this.getEzView() != null && this.getEzView().getZipList() != null && this.getEzView().getTocList().size() > 1 )
        {
            FileUtils.showView(findViewById(R.id.layoutFileList_Image));
            FileUtils.setViewEnabled(findQuickMenuView(R.id.btnImageView_Side_FileList), true);
            FileUtils.setViewTint(findQuickMenuView(R.id.btnImageView_Side_FileList), Color.parseColor("#FFFFFFFF"));
        }
        else
        {
            FileUtils.hideView(findViewById(R.id.layoutFileList_Image));
            FileUtils.setViewEnabled(findQuickMenuView(R.id.btnImageView_Side_FileList), false);
            FileUtils.setViewTint(findQuickMenuView(R.id.btnImageView_Side_FileList), Color.parseColor("#FF606060"));
        }

        // The same rule applies to the folder list: the folder list of the last file must hold
        // more than one entry.
        if ( this.getEzView() != null && this.getEzView().getFolderListLast() != null && this.getEzView().getFolderListLast().size() > 1 )
        {
            FileUtils.showView(findViewById(R.id.layoutFolderList_Image));
            FileUtils.setViewEnabled(findQuickMenuView(R.id.btnImageView_Side_FolderList), true);
            FileUtils.setViewTint(findQuickMenuView(R.id.btnImageView_Side_FolderList), Color.parseColor("#FFFFFFFF"));
        }
        else
        {
            FileUtils.hideView(findViewById(R.id.layoutFolderList_Image));
            FileUtils.setViewEnabled(findQuickMenuView(R.id.btnImageView_Side_FolderList), false);
            FileUtils.setViewTint(findQuickMenuView(R.id.btnImageView_Side_FolderList), Color.parseColor("#FF606060"));
        }

        {
            // With one zip entry or none, the reverse button is disabled and shows the off icon.
            // With more entries it is only re-enabled, and its icon keeps the state set by
            // btnOption_Zip_ReverseClick.
            ImageView btnOptionZipReverse = findViewById(R.id.btnOption_Zip_Reverse);
            if ( this.getEzView().getZipList().size() > 1 )
            {
                btnOptionZipReverse.setEnabled(true);
            }
            else
            {
                btnOptionZipReverse.setImageResource(R.drawable.ic_zip_reverse_off);
                btnOptionZipReverse.setEnabled(false);
            }
        }
    }

    /** Register receiver */
    private void registerReceivers()
    {
        // The previous receiver is released first, so the repeated calls from onCreate and each
        // onResume never leave two receivers registered.
        try
        {
            this.releaseReceiver();
            timeReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    try
                    {
                        String action = intent.getAction();
                        if (action == null) return;

                        // TIME_TICK is delivered once a minute to a registered receiver. Each tick
                        // refreshes the keep-screen state and the clock in the title bar.
                        if (action.compareTo(Intent.ACTION_TIME_TICK ) == 0)
                        {
                            ViewerHelper.updateKeepScreen( getEzView(), false);

                            // Title
                            ViewerHelper.updateTitleTime((Activity)context);
                        }
                        else if ( action.contains(Intent.ACTION_BATTERY_CHANGED ))
                        {
                            // Battery status
                            ViewerHelper.updateBatteryStatus((Activity)context, intent);
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            };

            // The filter always has the time tick and the media button action. The battery action
            // is added only when the title shows battery, so battery updates stop when that option
            // is off.
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK );
            if ( ViewerHelper.isTitleBattery() )
            {
                filter.addAction(Intent.ACTION_BATTERY_CHANGED );
            }
            filter.addAction(Intent.ACTION_MEDIA_BUTTON);
            registerReceiver(timeReceiver, filter);
            // Clock and battery are drawn right away instead of waiting up to a minute for the
            // first tick. The null intent is passed to the battery update here.
            ViewerHelper.updateTitleTime(this);
            ViewerHelper.updateBatteryStatus( this, null );

            // Media button
            MediaButtonHelper.setEnabled( ViewerHelper.isBtUseImage() );
            MediaButtonHelper.start( this, viewKind, null );

            // Play, pause, next and previous keys each look up their configured TapAction and run
            // it. The volume callbacks return false, so volume keys are not consumed here.
            MediaButtonHelper.setKeyListener(new MediaButtonHelper.MediaKeyListener()
            {
                public boolean play()
                {
                    TapAction ta = ViewerHelper.getPlayPauseImage();
                    dispatchTapAction( ta );
                    return true;
                }

                public boolean next()
                {
                    TapAction ta = ViewerHelper.getBtNextImage();
                    dispatchTapAction( ta );
                    return true;
                }

                public boolean previous()
                {
                    TapAction ta = ViewerHelper.getPrevImage();
                    dispatchTapAction( ta );
                    return true;
                }

                public boolean onPause()
                {
                    return play();
                }

                public boolean volumeUp()
                {
                    return false;
                }

                public boolean volumeDown()
                {
                    return false;
                }
            } );
        }
        catch (Exception ignored)
        {
        }
    }

    /** Set layout background color */
    private void setLayoutBackground(String sValue)
    {
        // The colour string comes from the view's colour-change callback set in
        // applyViewerSettings. A malformed value makes parseColor throw and the background stays
        // as it was.
        try
        {
            View ll = findViewById(R.id.layoutViewImage);
            if ( ll != null ) ll.setBackgroundColor( android.graphics.Color.parseColor(sValue) );
        }
        catch (Exception ignored)
        {
        }
    }

    /** Create handler */
    private void initHandler()
    {
        // The handler is created once on the main looper. Its callback returns handleMessage's
        // result, so codes that were not handled are reported back to Handler as unconsumed.
        if (handler == null)
        {
            handler = new Handler( Looper.getMainLooper(), message -> handleMessage( message ) );
        }

        // Registered again on every call so that ViewerHelper posts to this activity's handler
        // even after another screen replaced it.
        ViewerHelper.setUiHandler(this.handler);
    }

    /** Run action for a media key */
    private void dispatchTapAction( TapAction ta )
    {
        // TTS and any action not listed here do nothing. AUTO_SCROLL toggles auto scroll through
        // the side-button handler, and the others move one page or one neighbouring file.
        if ( ta == TapAction.TTS )
        {
        }
        else if ( ta == TapAction.AUTO_SCROLL )
        {
            this.btnImageView_Side_AutoScrollClick( null );
        }
        else if ( ta == TapAction.PAGE_PREV )
        {
            this.getEzView().movePage( false );
        }
        else if ( ta == TapAction.PAGE_NEXT )
        {
            this.getEzView().movePage( true );
        }
        else if ( ta == TapAction.FILE_PREV )
        {
            this.getEzView().openNeighborFile( false );
        }
        else if ( ta == TapAction.FILE_NEXT )
        {
            this.getEzView().openNeighborFile( true );
        }
    }

    /** Show tab */
    private void showTab( int tabIndex )
    {
        // The order matters: side buttons are updated, other overlays are hidden, and only then
        // does the pager switch. Page 3 is rebound each time, so its checkboxes show current
        // settings.
        try
        {
            Space naviBar = findViewById(R.id.spaceNaviBar);
            ViewerHelper.sizeSpace( naviBar,true );
            this.updateSideButtons();
            this.hideAllViews();
            FileUtils.hideKeyboard(this);
            this.currentTab = tabIndex;
            pager.setCurrentItem( tabIndex );
            if ( this.currentTab == 3 ) this.bindEtcOptions( pager );
        }
        catch (Exception ignored)
        {
        }

        // A separate try block, so a failure while switching pages still lets the margin labels,
        // the banner and the option layer appear.
        try
        {
            this.initMarginControls();
            bannerController.attachBanner( this.bannerLayout );
            View optionLayer = findViewById(R.id.layerImageViewOption);
            pushView( optionLayer, false );
        }
        catch (Exception ignored)
        {
        }
    }

    /** Move page(Page number) */
    private boolean onPageMoveKey(View view, int keyCode, KeyEvent event)
    {
        // Acts only on the Enter key-up. The typed number is 1-based, so "5" calls setPage(4).
        // Text that is not a number throws, is ignored, and the key is still consumed.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
        {
            try
            {
                EditText edPage = (EditText) view;
                int pageIndex = Integer.parseInt(edPage.getText().toString());
                this.getEzView().setPage(pageIndex - 1);
                edPage.selectAll();
            }
            catch (Exception ignored)
            {
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    private boolean hideViews(boolean clearStack)
    {
        // The download layer is hidden first. If that hid something and the stack is not being
        // cleared, viewStack is left alone. Otherwise views are removed from index 0, the newest:
        // one view, or all of them when clearStack is set.
        boolean result;

        try
        {
            bannerController.refreshBanners(this);
            result = ViewerHelper.hideDownloadLayerDefault(this);
        }
        catch (Exception ignored)
        {
            return false;
        }

        try
        {
            if ( !result || clearStack )
            {
                while (viewStack.size() > 0)
                {
                    FileUtils.hideView( viewStack.get( 0 ) );
                    viewStack.remove( 0 );
                    result = true;
                    if ( !clearStack ) break;
                }
            }

            // The floating option button comes back only once no overlay is left. For example,
            // with the option layer over the quick menu one back press removes the option layer
            // and the button stays hidden.
            updateFabs( viewStack.size() == 0 );
        }
        catch (Exception ignored)
        {
        }
        return result;
    }

    /** Move left page */
    private void onPagePrevClick(View v)
    {
        // Moves back one page and stops at page 0. The empty branch means nothing happens while no
        // view exists.
        try
        {
            if (this.getEzView() == null)
            {
            }
            else
            {
                int pageIdx = this.getEzView().getPage();
                if (pageIdx > 0) this.getEzView().setPage(pageIdx - 1);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /** Bind other options */
    private void bindEtcOptions( View view )
    {
        // Shuffle display
        CheckedTextView chkImageSuffle = this.findViewById(R.id.chkImageSuffle);
        // findViewById searches the whole activity, so these controls are found only after the
        // pager has inflated the etc page. Each one is null-checked and bound again on every call.
        if (chkImageSuffle != null)
        {
            chkImageSuffle.setChecked(ViewerHelper.isViewShuffle());
            chkImageSuffle.setOnClickListener(v -> onShuffleClick(chkImageSuffle, v));
        }

        // Shuffle page
        CheckedTextView chkImageSufflePage = this.findViewById(R.id.chkImageSufflePage);
        if (chkImageSufflePage != null)
        {
            chkImageSufflePage.setChecked(ViewerHelper.isViewShufflePage());
            chkImageSufflePage.setOnClickListener(v -> onShufflePageClick(chkImageSufflePage, v));
        }

        CheckedTextView chkImageZoomKeep = this.findViewById(R.id.chkImageZoomKeep);
        if (chkImageZoomKeep != null)
        {
            chkImageZoomKeep.setChecked(ViewerHelper.isZoomKeep());
            chkImageZoomKeep.setOnClickListener(v ->
            {
                chkImageZoomKeep.setChecked(!chkImageZoomKeep.isChecked());
                ViewerHelper.setZoomKeep(chkImageZoomKeep.isChecked());
            });
        }

        CheckedTextView chkBrightUse = this.findViewById(R.id.chkBrightUse_Image);
        if (chkBrightUse != null)
        {
            chkBrightUse.setChecked(ViewerHelper.isBrightnessUse());
            chkBrightUse.setOnClickListener(v ->
            {
                chkBrightUse.setChecked(!chkBrightUse.isChecked());
                ViewerHelper.setBrightnessUse( v.getContext(), chkBrightUse.isChecked());
                ViewerHelper.updateScreenBrightnessWindow( v.getContext());
            });
        }
        // Brightness runs from 0 to 100. Only changes made by the user are stored and applied to
        // the window, so setting the initial progress here writes nothing back.
        SeekBar seekBright = (SeekBar)findViewById(R.id.seekScreenBright_Image);
        if (seekBright != null)
        {
            seekBright.setMax(100);
            seekBright.setProgress(ViewerHelper.getBrightness( this ));
            seekBright.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if ( fromUser )
                    {
                        ViewerHelper.setBrightness( seekBar.getContext(), progress);
                        ViewerHelper.updateScreenBrightnessWindow( seekBar.getContext());
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
        }
    }

    /** Bind split options */
    private void bindSplitOptions( View view )
    {
        // The labels are read from string arrays indexed by the stored settings. The direction
        // index is 1 for right-to-left and 0 otherwise.
        FileUtils.setTextFromArray(this, R.id.txtSplitMode, R.array.arrImageSplit, ViewerHelper.getSplitType().getCode());
        FileUtils.setTextFromArray(this, R.id.txtSplitDirect, R.array.arrViewDirect_Image, ViewerHelper.isViewRight() ? 1 : 0);
        FileUtils.setTextFromArray(this, R.id.txtImageView_BackColor, R.array.arrBackColor, ViewerHelper.getColorBackMode());

        CheckedTextView chkImageAni = findViewById(R.id.chkImageAni);
        if (chkImageAni != null)
        {
            chkImageAni.setChecked(this.getEzView().isAnimationEnabled());
            chkImageAni.setOnClickListener(v -> onAniGifClick(chkImageAni, v));
        }

        // The two two-page mode buttons are set as a pair, so exactly one of them shows as
        // selected.
        setButtonSelected( findViewById(R.id.btnTwoPageMode1), !ViewerHelper.isSplitTwoPageMode() );
        setButtonSelected( findViewById(R.id.btnTwoPageMode2), ViewerHelper.isSplitTwoPageMode() );
    }

    /** Move right page */
    private void onPageNextClick(View v)
    {
        try
        {
            if (this.getEzView() == null)
            {
            }
            else
            {
                int pageIdx = this.getEzView().getPage();
                // Moves forward one page and stops at the last 0-based page; for example with
                // pageMax 10 nothing happens on page 9.
                if (pageIdx < this.getEzView().getPageMax() - 1) this.getEzView().setPage(pageIdx + 1);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /** Bind common options */
    private void bindCommonOptions( View view )
    {
        // Runs for every option page the pager instantiates. It turns thumbnails off, reapplies
        // the current theme, hides the keyboard and refreshes the tab titles.
        try
        {
            String themeName = ViewerHelper.getThemeName();
            FileRowRenderer.setThumbEnabled(false);
            ViewerHelper.setTheme(themeName);
            FileUtils.hideKeyboard(this);
            this.updateTabs();
        }
        catch (Exception ignored)
        {
        }
    }

    /** Update tab titles */
    private void updateTabs()
    {
        try
        {
            // Also unlocks the view and makes sure the handler exists, because a tab selection can
            // arrive before onCreate has finished its setup.
            if (this.getEzView() != null) this.getEzView().locked = false;
            this.initHandler();
            tabs = findViewById(R.id.tabOption_image);
            if ( tabs == null ) return;

            tabs = findViewById(R.id.tabOption_image);
            // In black-and-white mode both normal and selected tab text use -1, which is opaque
            // white as an ARGB int; otherwise the selected tab is drawn in amber.
            if (ViewerHelper.getModeBw() > 0)
            {
                tabs.setTabTextColors(-1, -1);
            }
            else
            {
                tabs.setTabTextColors(-1, Color.parseColor( Colors.colorAmber ));
            }
            // Titles are set by index and each is guarded by the tab count, so a layout with fewer
            // tabs just gets fewer titles. The order split, margin, effect, etc matches
            // OptionPagerAdapter.pageLayouts.
            int tabCount = tabs.getTabCount();
            if (tabCount > 0 && tabs.getTabAt(0) != null)
            {
                TabLayout.Tab tab = tabs.getTabAt(0);
                tab.setText(R.string.option_split);
            }
            if (tabCount > 1 && tabs.getTabAt(1) != null)
            {
                TabLayout.Tab tab = tabs.getTabAt(1);
                tab.setText(R.string.option_image_view_margin);
            }
            if (tabCount > 2 && tabs.getTabAt(2) != null)
            {
                TabLayout.Tab tab = tabs.getTabAt(2);
                tab.setText(R.string.option_image_effect);
            }
            if (tabCount > 3 && tabs.getTabAt(3) != null)
            {
                TabLayout.Tab tab = tabs.getTabAt(3);
                tab.setText(R.string.option_image_etc);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /** Move left page */
    private void onPagePrevQuickClick(View v)
    {
        try
        {
            if (this.getEzView() == null)
            {
            }
            else
            {
                int pageIdx = this.getEzView().getPage();
                if (pageIdx > 0) this.getEzView().setPage(pageIdx - 1);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /** Set background color */
    private void applyBackColor( boolean force )
    {
        // Applies theme and title-bar colours only when forced, when nothing has been applied yet,
        // or when the view's colour changed. For example, two calls with "#000000" and force false
        // apply it once.
        String backColor = this.getEzView().getBackColor();
        if ( force || lastBackColor.isEmpty() || !lastBackColor.equals( backColor) )
        {
            lastBackColor = backColor;
            lastBackColorValue = Color.parseColor(lastBackColor);
            String sTitleColor = FileUtils.getTitleColor(lastBackColor, true);
            ViewerHelper.applyTheme(this, lastBackColorValue);
            ViewerHelper.applyTitleBarColors(this, sTitleColor, lastBackColor, false);
        }
    }

    /**
     * Shows the dialog with an empty initial path.
     */
    private void showDialogFor(LaunchAction mode )
    {
        showDialog( mode, "" );
    }

    /** Move right page */
    private void onPageNextQuickClick(View v)
    {
        try
        {
            if (this.getEzView() == null)
            {
            }
            else
            {
                int pageIdx = this.getEzView().getPage();
                if (pageIdx < this.getEzView().getPageMax() - 1) this.getEzView().setPage(pageIdx + 1);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /** Show dialog */
    private void showDialog(LaunchAction mode, String initPath )
    {
        try
        {
            // The mode is stored in the field before the dialog is built; the confirm callback
            // reads the field, so it acts on the mode of the dialog shown most recently.
            dialogMode = mode;
            // APP_EXIT, OPEN_LAST, OPEN_NEXT and OPEN_TEXT_SELECT each get their own message; any
            // other mode shows an empty message.
            String msg = "";
            if ( mode == LaunchAction.APP_EXIT )
            {
                msg = this.getString( R.string.dlg_app_exit );
            }
            else if ( mode == LaunchAction.OPEN_LAST )
            {
                msg = this.getString( R.string.dlg_open_last );
            }
            else if ( mode == LaunchAction.OPEN_NEXT )
            {
                msg = this.getString( R.string.dlg_open_next );
            }
            else if ( mode == LaunchAction.OPEN_TEXT_SELECT )
            {
                msg = this.getString( R.string.dlg_open_text_select );
            }

            FileInfoDialog dlg = new FileInfoDialog( this, "", msg, initPath, new FileInfoDialog.FileInfoListener()
            {
                public void onCancelled( FileInfoDialog dlg )
                {
                }
                public void onConfirmed( FileInfoDialog dlg, String fileName )
                {
                    // Confirming in APP_EXIT mode finishes the viewer. Every other mode opens the
                    // name returned by the dialog through openFile, with the usual existence
                    // checks.
                    if ( dialogMode == LaunchAction.APP_EXIT )
                    {
                        exitApp();
                    }
                    else
                    {
                        openFile( fileName );
                    }
                }
            } );
            dlg.show();
        }
        catch (Exception ignored)
        {
        }
    }

    /** Reload page info */
    private void refreshPageInfo()
    {
        // Recomputes everything that depends on the current page: current file, background colour,
        // recent-file entry and title, the page indicators in both the option layer and the quick
        // menu, and the effect button states.
        try
        {
            if ( this.getEzView() == null ) return;

            try
            {
                ViewerHelper.setCurrentFile(this, this.getEzView().getFileName());
            }
            catch (Exception ignored)
            {
            }
            this.applyBackColor( false );

            LibraryEntry entry = LibraryEntry.parse( this.getEzView().getFileName() );
            if (entry != null)
            {
                ViewerHelper.addLastFile(this, entry.toString(), false);
                ViewerHelper.setTitleName(this, this.getEzView().getDisplayName());
            }

            // Pages are shown 1-based. When the view has a page list but reports a single page,
            // the settings holder's index and count are used instead; for example index 4 of 20
            // shows as 5/20.
            int pageIdx = this.getEzView().getPage() + 1;
            int pageMax = this.getEzView().getPageMax();
            if ( this.getEzView().hasPageList() && pageMax == 1)
            {
                pageIdx = ViewerHelper.settingsHolder().getPageIndex() + 1;
                pageMax = ViewerHelper.settingsHolder().getPageCount();
            }

            ViewerHelper.setTitlePage(this, pageIdx, pageMax);

            SeekBar seekPageMove_Image = (SeekBar)findViewById(R.id.seekPageMove_Image);
            if (seekPageMove_Image != null)
            {
                // Seek bars are 0-based, so 20 pages give a range of 0 to 19 and page 5 sits at
                // progress 4.
                seekPageMove_Image.setMax(pageMax - 1);
                seekPageMove_Image.setProgress(pageIdx - 1);

                // The quick-menu seek bar is updated only while the quick menu is on screen;
                // refreshQuickMenuValues sets it up when the menu opens.
                if ( quickMenu != null && FileUtils.isViewShown( quickMenu ) )
                {
                    SeekBar seekPageMove_Image_Quick = (SeekBar) quickMenu.findViewById(R.id.seekPageMove_Image_Quick);
                    if (seekPageMove_Image_Quick != null)
                    {
                        seekPageMove_Image_Quick.setMax(pageMax - 1);
                        seekPageMove_Image_Quick.setProgress(pageIdx - 1);
                    }
                }
            }

            EditText edPageMove_Image = findViewById(R.id.edPageMove_Image);
            TextView txtPageMax_Image = findViewById(R.id.txtPageMax_Image);
            if (edPageMove_Image != null && txtPageMax_Image != null)
            {
                String sPageIdx = "" + pageIdx;
                String sPageMax = "/" + pageMax;
                // Text is replaced only when it differs, so an unchanged page number does not lose
                // its selection on every refresh.
                if (!edPageMove_Image.getText().toString().equals(sPageIdx))
                {
                    edPageMove_Image.setText(sPageIdx);
                    edPageMove_Image.selectAll();
                }
                if (!txtPageMax_Image.getText().toString().equals(sPageMax))
                {
                    txtPageMax_Image.setText(sPageMax);
                }

                try
                {
                    if ( quickMenu != null && FileUtils.isViewShown( quickMenu ) )
                    {
                        EditText edPageMove_Image_Quick = quickMenu.findViewById(R.id.edPageMove_Image_Quick);
                        TextView txtPageMax_Image_Quick = quickMenu.findViewById(R.id.txtPageMax_Image_Quick);
                        if (edPageMove_Image_Quick != null && txtPageMax_Image_Quick != null)
                        {
                            if (!edPageMove_Image_Quick.getText().toString().equals(sPageIdx))
                            {
                                edPageMove_Image_Quick.setText(sPageIdx);
                                edPageMove_Image_Quick.selectAll();
                            }
                            if (!txtPageMax_Image_Quick.getText().toString().equals(sPageMax))
                            {
                                txtPageMax_Image_Quick.setText(sPageMax);
                            }
                        }
                    }
                }
                catch (Exception ignored)
                {
                }
            }

            // Each effect button mirrors the stored effect flag and shows as selected when the
            // flag is on.
            setButtonSelected( findViewById(R.id.btnOptEffect_Reverse), ViewerHelper.isEffectReverse() );
            setButtonSelected( findViewById(R.id.btnOptEffect_Gray), ViewerHelper.isEffectGray() );
            setButtonSelected( findViewById(R.id.btnOptEffect_Sepia), ViewerHelper.isEffectSepia() );
            setButtonSelected( findViewById(R.id.btnOptEffect_Sharp), ViewerHelper.isEffectSharp() );
            setButtonSelected( findViewById(R.id.btnOptEffect_Thick), ViewerHelper.isEffectThick() );
            setButtonSelected( findViewById(R.id.btnOptEffect_ThickMore), ViewerHelper.isEffectThickMore() );
            setButtonSelected( findViewById(R.id.btnOptEffect_Dark), ViewerHelper.isEffectDark() );
            setButtonSelected( findViewById(R.id.btnOptEffect_DarkMore), ViewerHelper.isEffectDarkMore() );
            setButtonSelected( findViewById(R.id.btnOptEffect_Gamma), ViewerHelper.isEffectGamma() );
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Margins are shown as percentages with the default locale, for example "Left (5%)", and width
     * and height as "name(value)". This also refreshes the rotate buttons and the page info, so
     * every margin press updates those too.
     */
    private void refreshMarginLabels()
    {
        TextView txtMarginLeft = findViewById(R.id.txtMarginLeft_Image);
        if (txtMarginLeft != null)
        {
            txtMarginLeft.setText(String.format(Locale.getDefault(), "%s (%d%%)", FileUtils.getResString(this, R.string.txt_left), this.getEzView().getMarginLeft()));
        }

        TextView txtMarginRight = findViewById(R.id.txtMarginRight_Image);
        if (txtMarginRight != null)
        {
            txtMarginRight.setText(String.format(Locale.getDefault(), "%s (%d%%)", FileUtils.getResString(this, R.string.txt_right), this.getEzView().getMarginRight()));
        }

        TextView txtMarginCenter = findViewById(R.id.txtMarginCenter_Image);
        if (txtMarginCenter != null)
        {
            txtMarginCenter.setText(String.format(Locale.getDefault(), "%s (%d%%)", FileUtils.getResString(this, R.string.txt_center), this.getEzView().getMarginCenter()));
        }

        TextView txtMargin = findViewById(R.id.txtMargin);
        String sMargin = "";
        if (txtMargin != null)
        {
            sMargin = String.valueOf(ViewerHelper.getMarginWidthImage());
            txtMargin.setText(FileUtils.getResString(this, R.string.option_margin_width) + "(" + sMargin + ")");
        }

        txtMargin = (TextView) findViewById(R.id.txtMarginTop);
        if (txtMargin != null)
        {
            sMargin = String.valueOf(ViewerHelper.getMarginHeightImage());
            txtMargin.setText(FileUtils.getResString(this, R.string.option_margin_height) + "(" + sMargin + ")");
        }
        this.updateRotateButtons();
        this.refreshPageInfo();
    }

    /** Move page(Page number) */
    private boolean onPageMoveKeyQuick(View view, int keyCode, KeyEvent event)
    {
        // Same as onPageMoveKey for the quick menu's page field: on Enter key-up the 1-based
        // number typed is converted to a 0-based page, and other keys are passed on.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
        {
            try
            {
                EditText edPage = (EditText) view;
                int pageIndex = Integer.parseInt(edPage.getText().toString());
                this.getEzView().setPage(pageIndex - 1);
                edPage.selectAll();
            }
            catch (Exception ignored)
            {
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /** Initialize margin controls */
    private void initMarginControls()
    {
        // Tapping this label starts or stops auto scroll through onTextInfoClick. If the label is
        // missing the call throws and the labels are not refreshed.
        TextView txtMarginCenter_Image = (TextView) findViewById(R.id.textView14);
        txtMarginCenter_Image.setOnClickListener(this::onTextInfoClick);
        this.refreshMarginLabels();
    }

    /** Apply padding */
    private void applyPadding(int paddingTop, int paddingBottom)
    {
        // Receives the padding from ViewerHelper.titleBarListener, set in onCreate. Only top and
        // bottom padding are changed, and left and right are set to 0.
        try
        {
            if (this.getEzView() != null) this.getEzView().setPadding(0, paddingTop, 0, paddingBottom);
        }
        catch (Exception ignored)
        {
        }
    }

    /** Show quickmenu */
    private void showQuickMenu()
    {
        // The order matters: the menu values are refreshed before other overlays are hidden, and
        // the menu is then pushed as the only overlay.
        this.updateSideButtons();
        this.refreshQuickMenuValues();
        this.hideAllViews();
        pushView( quickMenu, false );
    }

    /** Show file dialog */
    public void onDialog_MainClick(View v)
    {
        // Ignored while the exit dialog is the current mode; otherwise it goes through openFileAlt
        // with an empty name.
        if ( dialogMode == LaunchAction.APP_EXIT ) return;
        this.openFileAlt("");
    }

    /** Show text file dialog */
    public void onDialog_ButtonTextOpenClick(View v)
    {
        // Overlays are closed first, then the empty name is passed with TEXT type, which
        // openFileAs resolves through resolveViewerType.
        this.hideAllViews();
        this.openFileAs("", ContentType.TEXT);
    }

    /** Exit dialog */
    public void onDialog_ButtonExitClick(View v)
    {
        this.exitApp();
    }

    /** Dialog background */
    public void onDialog_BlankClick(View v)
    {
        // Taps on the dialog background close overlays except in exit mode, where the exit dialog
        // stays.
        if ( dialogMode == LaunchAction.APP_EXIT ) return;
        this.hideAllViews();
    }

    /** Cancel dialog */
    public void onDialog_ButtonCancelClick(View v)
    {
        this.hideAllViews();
    }

    /** Open file as text or image */
    private void openFileAs(String fileName, ContentType type )
    {
        try
        {
            // The handler is registered again before opening, so callbacks from the open go to
            // this activity.
            ViewerHelper.setUiHandler( handler );
        }
        catch (Exception ignored)
        {
        }

        // Closes one overlay level (or the download layer), then turns the name into an absolute
        // path before the content type is resolved.
        this.closeOverlays(false);
        fileName = PathResolver.toAbsolutePath( this, fileName );

        try
        {
            // IMAGE opens in the image viewer and TEXT in the text viewer. Any other result shows
            // the OPEN_TEXT_SELECT dialog with the file preselected. A thrown exception is shown
            // only if its message is non-empty.
            ContentType finalType = ViewerHelper.resolveViewerType( this, fileName, type );
            if ( finalType == ContentType.IMAGE )
            {
                ViewerHelper.openImageFile( this, handler, fileName );
            }
            else if ( finalType == ContentType.TEXT )
            {
                ViewerHelper.openTextViewer( this, fileName );
            }
            else
            {
                this.showDialog( LaunchAction.OPEN_TEXT_SELECT, fileName );
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null && !e.getMessage().isEmpty())
            {
                FileUtils.showMessageText( this, e.getMessage());
            }
        }
    }

    /** Open file as text or image */
    private void openFileAsAlt(String fileName, ContentType type )
    {
        // Same steps as openFileAs, except that images go through reopenImageViewer.
        try
        {
            ViewerHelper.setUiHandler( handler );
        }
        catch (Exception ignored)
        {
        }

        this.closeOverlays(false);
        fileName = PathResolver.toAbsolutePath( this, fileName );

        try
        {
            ContentType finalType = ViewerHelper.resolveViewerType( this, fileName, type );
            if ( finalType == ContentType.IMAGE )
            {
                ViewerHelper.reopenImageViewer( this, handler, fileName );
            }
            else if ( finalType == ContentType.TEXT )
            {
                ViewerHelper.openTextViewer( this, fileName );
            }
            else
            {
                this.showDialog( LaunchAction.OPEN_TEXT_SELECT, fileName );
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null && !e.getMessage().isEmpty())
            {
                FileUtils.showMessageText( this, e.getMessage());
            }
        }
    }

    private void setupViews()
    {
        this.updateSideLayout();
        ViewerHelper.updateTitleBar(this);

        {
            ImageView btnShare = (ImageView) findViewById(R.id.btnShare);
            if (btnShare != null) FileUtils.hideView(btnShare);
        }

        {
            // The seek bar's progress is the 0-based page, so dragging it calls setPage directly.
            // Only changes made by the user move the page.
            SeekBar seekPageMove_Image = (SeekBar) findViewById(R.id.seekPageMove_Image);
            if (seekPageMove_Image != null)
            {
                seekPageMove_Image.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) getEzView().setPage(progress);
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
            }
        }

        {
            this.updateFabs( true );
            // The pager holds the four option pages. Tab selection moves the pager, and a page
            // change selects the matching tab and shows it through showTab.
            pager = findViewById(R.id.view_pager_image);
            OptionPagerAdapter pagerAdapter = new OptionPagerAdapter(this);
            pager.setAdapter(pagerAdapter);
            tabs = (TabLayout) findViewById(R.id.tabOption_image);
            this.updateTabs();
            // Old listeners are cleared before new ones are added, so running setup again does not
            // stack duplicate callbacks.
            tabs.clearOnTabSelectedListeners();
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
            {
                public void onTabSelected(TabLayout.Tab tab)
                {
                    updateTabs();
                    pager.setCurrentItem(tab.getPosition());
                }

                public void onTabUnselected(TabLayout.Tab tab)
                {
                }

                public void onTabReselected(TabLayout.Tab tab)
                {
                }
            });
            pager.clearOnPageChangeListeners();
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                public void onPageScrolled(int position, float offset, int offsetPixels)
                {
                }

                public void onPageScrollStateChanged(int state)
                {
                }

                public void onPageSelected(int position)
                {
                    try
                    {
                        // Positions outside the tab count are ignored, so a pager with more pages
                        // than tabs cannot select a missing tab.
                        if (position >= 0 && position < tabs.getTabCount())
                        {
                            TabLayout.Tab tab = tabs.getTabAt(position);
                            tab.select();
                            showTab(position);
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            });
        }

        {
            // The shortcut button is shown only from API 26 (O), matching btnShortCutClick, which
            // returns early below that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                View btnShortCut = findViewById(R.id.btnShortCut);
                FileUtils.showView(btnShortCut);
            }
            else
            {
                View btnShortCut = findViewById(R.id.btnShortCut);
                FileUtils.hideView(btnShortCut);
            }
        }

        this.initMarginControls();
    }


    /**
     * Looks for the previous file, honouring shuffle. With none it posts 2100, the "first file"
     * message. Otherwise the result becomes pendingFile and 2012 asks first under the CONFIRM
     * policy, or 2021 opens at once.
     */
    private void openPrevFile()
    {
        LibraryEntry entry = ViewerHelper.findNeighborFile(
                this, false, ViewerHelper.isViewShuffle());
        if (entry == null)
        {
            this.sendEvent( 2100 );
        }
        else
        {
            ViewerHelper.pendingFile = entry.toString();
            if ( ViewerHelper.getFileNext() == ConfirmPolicy.CONFIRM)
            {
                this.sendEvent( 2012 );
            }
            else
            {
                this.sendEvent( 2021 );
            }
        }
    }

    /**
     * Binds all quick-menu controls again each time it is shown: brightness, page seek bar, page
     * field and prev/next buttons. If the menu still cannot be found, nothing is bound.
     */
    private void refreshQuickMenuValues()
    {
        if (quickMenu == null) this.refreshQuickMenu();
        FileRowRenderer.setThumbEnabled(false);
        if ( quickMenu == null ) return;

        try
        {
            CheckedTextView chkBrightUse_Image_Quick = quickMenu.findViewById(R.id.chkBrightUse_Image_Quick);
            if (chkBrightUse_Image_Quick != null)
            {
                chkBrightUse_Image_Quick.setChecked(ViewerHelper.isBrightnessUse());
                chkBrightUse_Image_Quick.setOnClickListener(v ->
                {
                    chkBrightUse_Image_Quick.setChecked(!chkBrightUse_Image_Quick.isChecked());
                    ViewerHelper.setBrightnessUse(v.getContext(), chkBrightUse_Image_Quick.isChecked());
                    ViewerHelper.updateScreenBrightnessWindow(v.getContext());
                });
            }
            SeekBar seekScreenBright_Image_Quick = (SeekBar)quickMenu.findViewById(R.id.seekScreenBright_Image_Quick);
            if (seekScreenBright_Image_Quick != null)
            {
                seekScreenBright_Image_Quick.setMax(100);
                seekScreenBright_Image_Quick.setProgress(ViewerHelper.getBrightness( this ));
                seekScreenBright_Image_Quick.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if ( fromUser )
                        {
                            ViewerHelper.setBrightness( seekBar.getContext(), progress);
                            ViewerHelper.updateScreenBrightnessWindow( seekBar.getContext());
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
            }
            {
                // The page numbers are worked out the same way as in refreshPageInfo, so both page
                // displays agree, including the case where the settings holder supplies the index
                // and count.
                int pageIdx = this.getEzView().getPage() + 1;
                int pageMax = this.getEzView().getPageMax();
                if ( this.getEzView().hasPageList() && pageMax == 1)
                {
                    pageIdx = ViewerHelper.settingsHolder().getPageIndex() + 1;
                    pageMax = ViewerHelper.settingsHolder().getPageCount();
                }
                SeekBar seekPageMove_Image_Quick = (SeekBar) quickMenu.findViewById(R.id.seekPageMove_Image_Quick);
                if (seekPageMove_Image_Quick != null)
                {
                    seekPageMove_Image_Quick.setMax(pageMax - 1);
                    seekPageMove_Image_Quick.setProgress(pageIdx - 1);
                    seekPageMove_Image_Quick.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser) getEzView().setPage(progress);
                        }
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });
                }
                EditText edPageMove_Image_Quick = quickMenu.findViewById(R.id.edPageMove_Image_Quick);
                TextView txtPageMax_Image_Quick = quickMenu.findViewById(R.id.txtPageMax_Image_Quick);
                if (edPageMove_Image_Quick != null && txtPageMax_Image_Quick != null)
                {
                    String sPageIdx = "" + pageIdx;
                    String sPageMax = "/" + pageMax;
                    if (!edPageMove_Image_Quick.getText().toString().equals(sPageIdx))
                    {
                        edPageMove_Image_Quick.setText(sPageIdx);
                        edPageMove_Image_Quick.selectAll();
                    }
                    if (!txtPageMax_Image_Quick.getText().toString().equals(sPageMax))
                    {
                        txtPageMax_Image_Quick.setText(sPageMax);
                    }
                    edPageMove_Image_Quick.setOnKeyListener((v, keyCode, event) -> onPageMoveKeyQuick(v, keyCode, event));
                }
                ImageButton btnPagePrev_Quick = (ImageButton) quickMenu.findViewById(R.id.btnPagePrev_Quick);
                if (btnPagePrev_Quick != null)
                {
                    btnPagePrev_Quick.setOnClickListener(v -> onPagePrevQuickClick(v));
                }
                ImageButton btnPageNext_Quick = (ImageButton) quickMenu.findViewById(R.id.btnPageNext_Quick);
                if (btnPageNext_Quick != null)
                {
                    btnPageNext_Quick.setOnClickListener(v -> onPageNextQuickClick(v));
                }

                // The navigation spacer inside the quick menu is sized with sizeStatusSpace, while
                // showTab sizes the option layer's spacer with sizeSpace.
                Space spaceNaviBar = (Space)quickMenu.findViewById(R.id.spaceNaviBar);
                ViewerHelper.sizeStatusSpace( spaceNaviBar );
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /** Bind margin options */
    private void bindMarginOptions( View view )
    {
    }

    /** Bind effect options */
    private void bindEffectOptions( View view )
    {
    }

    /**
     * Runs as the OPEN task queued by runPageLoad. It returns at once while the view is already
     * loading. loadFileState prepares the state, and applying it is posted to the UI thread; every
     * failure path calls finishLoad so the load state is ended.
     */
    private void loadPageInBackground(String query, int page, int offset)
    {
        if (this.getEzView() == null) return;
        if ( this.getEzView().isLoading() ) return;
        if ( this.getEzView().loadFileState(query, page, offset) )
        {
            try
            {
                this.runOnUiThread(() -> loadPageInUi(query, page, offset));
            }
            catch (Exception ex)
            {
                if ( this.getEzView() != null ) this.getEzView().finishLoad();
            }
        }
        else
        {
            if ( this.getEzView() != null ) this.getEzView().finishLoad();
        }
    }

    /** Show the loaded page on the UI thread */
    private void loadPageInUi(String query, int page, int offset)
    {
        // Applies the prepared state and ends the load. A failure posts 2114, which clears loading
        // and the progress dialog. The finally block always clears the loading flag.
        try
        {
            if ( this.getEzView() != null )
            {
                this.getEzView().applyLoadedFile(query, page, offset);
                this.getEzView().finishLoad();
            }
        }
        catch (Exception ex)
        {
            ViewerHelper.sendEvent(2114);
        }
        finally
        {
            if ( this.getEzView() != null ) this.getEzView().setLoading(false);
        }
    }

    /** Allow screenshots and show content */
    private void disableSecureScreen()
    {
        // Called from onResume. It clears FLAG_SECURE and shows the image layers that
        // enableSecureScreen hid.
        try
        {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            FileUtils.showView(this.findViewById( R.id.layoutViewImage));
            FileUtils.showView(this.findViewById( R.id.EzViewImg));
        }
        catch (Exception ignored)
        {
        }
    }

    /** Block screenshots and hide content */
    private void enableSecureScreen()
    {
        // Called from onPause, and only once a file is loaded. FLAG_SECURE keeps the window out of
        // screenshots and the recent-apps preview, and the image layers are hidden as well.
        try
        {
            if ( !ViewerHelper.isLoaded() ) return;
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            FileUtils.hideView(this.findViewById( R.id.layoutViewImage));
            FileUtils.hideView(this.findViewById( R.id.EzViewImg));
        }
        catch (Exception ignored)
        {
        }
    }

    /** Reload top and bottom layout */
    private void updateSideLayout()
    {
        // Landscape shows the horizontal side layout; portrait and any other orientation show the
        // vertical one.
        try
        {
            LinearLayout layoutSide_Vert = (LinearLayout)this.findViewById(R.id.layout_Side_Vert);
            LinearLayout layoutSide_Horz = (LinearLayout)this.findViewById(R.id.layout_Side_Horz);
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                FileUtils.hideView( layoutSide_Vert );
                FileUtils.showView( layoutSide_Horz );
            }
            else
            {
                FileUtils.showView( layoutSide_Vert );
                FileUtils.hideView( layoutSide_Horz );
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Mirror of openPrevFile in the forward direction. With no next file it posts 2101, the "last
     * file" message; otherwise it asks first or opens depending on the file-next policy.
     */
    private void openNextFile()
    {
        LibraryEntry entry = ViewerHelper.findNeighborFile(
                this, true, ViewerHelper.isViewShuffle());
        if (entry == null)
        {
            this.sendEvent( 2101 );
        }
        else
        {
            ViewerHelper.pendingFile = entry.toString();
            if ( ViewerHelper.getFileNext() == ConfirmPolicy.CONFIRM)
            {
                this.sendEvent( 2012 );
            }
            else
            {
                this.sendEvent( 2021 );
            }
        }
    }

    /** Initialize viewer */
    private void applyViewerSettings()
    {
        {
            // Records the display size in ViewerHelper before the view is configured.
            WindowManager wm = this.getWindowManager();
            if (wm != null)
            {
                Display display = wm.getDefaultDisplay();
                if ( display != null )
                {
                    Point point = new Point();
                    display.getSize( point );
                    ViewerHelper.setDisplayWidth( point.x );
                    ViewerHelper.setDisplayHeight( point.y );
                }
            }
        }

        if (this.getEzView() != null)
        {
            // All settings are pushed between lockUpdates and unlockAndRefresh. The finally block
            // unlocks and refreshes even if a setter throws, so the view is not left locked.
            try
            {
                // Set event handler
                this.getEzView().setOnColorChange((sValue) -> setLayoutBackground(sValue));
                this.getEzView().setOnFileOpen(new BookView.FileOpenListener()
                {
                    @Override
                    public void onFileClosed(String fileName)
                    {
                        ViewerHelper.setCurrentFile(actViewImage.this, fileName);
                    }

                    @Override
                    public void onFileOpened(String fileName)
                    {
                        ViewerHelper.setCurrentFile(actViewImage.this, fileName);
                        ViewerHelper.openedFile = fileName;
                    }
                });

                this.getEzView().locked = false;
                this.getEzView().lockUpdates();

                // Set handler
                this.getEzView().setRootHandler( handler );

                // Color
                this.getEzView().setBackColor("");

                // Color mode
                this.getEzView().setBackColorMode(ViewerHelper.getColorBackMode());

                // Animation
                this.getEzView().setAniGif(ViewerHelper.isViewAni());

                // Margin
                this.getEzView().setMarginWidth(ViewerHelper.getMarginWidthImage());
                this.getEzView().setMarginHeight(ViewerHelper.getMarginHeightImage());

                // Effect
                this.getEzView().setViewEffect_Reverse(ViewerHelper.isEffectReverse());
                this.getEzView().setViewEffect_Gray(ViewerHelper.isEffectGray());
                this.getEzView().setViewEffect_Sepia(ViewerHelper.isEffectSepia());
                this.getEzView().setViewEffect_Sharp(ViewerHelper.isEffectSharp());
                this.getEzView().setViewEffect_Thick(ViewerHelper.isEffectThick());
                this.getEzView().setViewEffect_ThickMore(ViewerHelper.isEffectThickMore());
                this.getEzView().setViewEffect_Dark(ViewerHelper.isEffectDark());
                this.getEzView().setViewEffect_DarkMore(ViewerHelper.isEffectDarkMore());
                this.getEzView().setViewEffect_Gamma(ViewerHelper.isEffectGamma());
                this.getEzView().setViewRotateAngle(ViewerHelper.getViewRotate());

                // Margin
                this.getEzView().setMarginLeft(ViewerHelper.getMarginLeftImage());
                this.getEzView().setMarginRight(ViewerHelper.getMarginRightImage());
                this.getEzView().setMarginCenter(ViewerHelper.getMarginCenter());

                // Split
                this.getEzView().setViewDirect( ViewerHelper.isViewRight() );
                this.getEzView().setTwoPageMode( ViewerHelper.isSplitTwoPageMode() );
                this.getEzView().setSplitMode(ViewerHelper.getSplitType());

                this.getEzView().setAutoScrollType(ViewerHelper.getAutoScrollTypeImage());
                this.getEzView().setAutoScrollTime(ViewerHelper.getAutoScrollTimeImage());
            }
            finally
            {
                // Apply settings
                this.getEzView().refreshPageInfo();
                this.getEzView().unlockAndRefresh();
            }
        }

        // Forced, because setBackColor above may have left the same colour string as before while
        // the theme still has to be applied.
        this.applyBackColor( true );

        // A width of 10 or less means the view size is not known yet. The screen size is used
        // instead and, if that is also unknown, it is read from the view's display.
        // NoSuchMethodError is caught for platforms without that call.
        if ( ViewerHelper.getViewWidth() <= 10 )
        {
            if ( ViewerHelper.screenSize.y <= 10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
            {
                try
                {
                    if ( this.getEzView().getDisplay() != null )
                    {
                        Point point = new Point();
                        this.getEzView().getDisplay().getSize( point );
                        ViewerHelper.screenSize.x = point.x;
                        ViewerHelper.screenSize.y = point.y;
                    }
                }
                catch (NoSuchMethodError ignored)
                {
                }
                catch (Exception ignored)
                {
                }
            }

            ViewerHelper.setViewWidth(ViewerHelper.screenSize.x);
            ViewerHelper.setViewHeight(ViewerHelper.screenSize.y);
            // With a title bar shown, its height is subtracted; for example a 2280 px screen with
            // a 120 px title leaves 2160.
            if ( ViewerHelper.getTitleMode() > 0 )
            {
                LinearLayout layoutTitle = ViewerHelper.findTitleBarLayout( this );
                if ( layoutTitle != null )
                {
                    ViewerHelper.setViewHeight(ViewerHelper.screenSize.y - layoutTitle.getHeight());
                }
            }
        }

        // The page field and the prev/next buttons are wired here, not in setupViews, so they are
        // re-bound on every onResume.
        EditText edPageMove_Image = findViewById(R.id.edPageMove_Image);
        if (edPageMove_Image != null)
        {
            edPageMove_Image.setOnKeyListener((v, keyCode, event) -> onPageMoveKey(v, keyCode, event));
        }
        ImageButton btnPagePrev = (ImageButton)findViewById(R.id.btnPagePrev);
        if (btnPagePrev != null)
        {
            btnPagePrev.setOnClickListener(v -> onPagePrevClick(v));
        }
        ImageButton btnPageNext = (ImageButton)findViewById(R.id.btnPageNext);
        if (btnPageNext != null)
        {
            btnPageNext.setOnClickListener(v -> onPageNextClick(v));
        }
    }

    /** Apply result of option screen */
    private void onOptionResult(ActivityResult result)
    {
        try
        {
            // Result code 1011 re-applies the background colour mode and passes 1011 on as this
            // activity's own result. Every result then refreshes settings, the title bar, the
            // floating button and the colour (2502).
            int resultCode = result.getResultCode();
            if (resultCode == 1011)
            {
                this.getEzView().setBackColorMode(ViewerHelper.getColorBackMode());
                this.setResult( 1011 );
            }
            ViewerHelper.refreshAll(this, true);
            FileUtils.setKeepScreenOn(this.getEzView(), ViewerHelper.getKeepScreen() > 1);
            ViewerHelper.updateTitleBar(this);
            ViewerHelper.updateTitleTime(this);
            ViewerHelper.updateBatteryVisibility(this);
            this.updateFabs( true );
            this.sendEvent( 2502 );
            if (this.getEzView() != null)
            {
                // Auto two-page layouts depend on the new settings, so the file is reopened by
                // posting 2022; other modes only ask the view to stop and redraw.
                if (this.getEzView().getSplitMode() == ZoomMode.AUTO_TWO_PAGE )
                {
                    ViewerHelper.pendingFile = this.getEzView().getFileName();
                    ViewerHelper.postEvent( 2022, 0 );
                }
                else
                {
                    this.getEzView().onStopRequested();
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /** Send event */
    private void sendEvent( int id )
    {
        // Posts the code to this activity's handler, which handles it in handleAction after the
        // current work finishes.
        FileUtils.sendMessage( handler, id);
    }

    /** Send event */
    private void sendEventDelayed( int id, int delay )
    {
        FileUtils.sendMessageDelayed( handler, id, delay);
    }

    /**
     * Null views are ignored, and the background comes from activeRes or normalRes.
     */
    private void setBackgroundByState( View view, int normalRes, int activeRes, boolean active )
    {
        if ( view == null ) return;

        try
        {
            view.setBackgroundResource( active ? activeRes : normalRes );
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Selected buttons use the round selected background and others the transparent one.
     */
    private void setButtonSelected( View view, boolean selected )
    {
        setBackgroundByState( view, R.drawable.btn_round_trans, R.drawable.btn_round_select, selected );
    }

    /** Set icon for auto scroll */
    private void setAutoScrollIcon(boolean run)
    {
        // Needs both layers and both buttons; if any is missing no icon changes. Running shows the
        // pause icon and stopped shows play, in the option layer and the quick menu alike.
        LinearLayout layerImageViewOption = (LinearLayout)findViewById(R.id.layerImageViewOption);
        if ( layerImageViewOption == null ) return;
        LinearLayout layerImageView_QuickMenu = (LinearLayout)findViewById(R.id.layerImageView_QuickMenu);
        if ( layerImageView_QuickMenu == null ) return;

        ImageView btnAutoScroll = (ImageView)layerImageViewOption.findViewById(R.id.btnAutoScroll);
        if ( btnAutoScroll == null ) return;
        ImageView btnImageView_Side_AutoScroll = (ImageView)layerImageView_QuickMenu.findViewById(R.id.btnImageView_Side_AutoScroll);
        if ( btnImageView_Side_AutoScroll == null ) return;

        int res = run ? R.drawable.a32_ic_media_pause : R.drawable.ic_media_play;
        btnAutoScroll.setImageResource( res );
        btnImageView_Side_AutoScroll.setImageResource( res );
        FileUtils.showView( btnAutoScroll );
    }

    /** Load the searched page in the background */
    public boolean runPageLoad()
    {
        try
        {
            // The search target is copied and reset before any check, so each request is used once
            // even when this call then returns false.
            String query = SearchState.query;
            int page = SearchState.page;
            int offset = SearchState.offset;
            SearchState.reset();
            if (this.getEzView() == null) return false;

            // Pending work is cancelled before the loading check; if the view is still loading the
            // request is dropped and false is returned.
            this.getEzView().cancelPending();
            this.getEzView().cancelPending();
            if (this.getEzView().isLoading()) return false;
            try
            {
                // Queues the load as an OPEN task and restarts the queues. If queueing throws, the
                // view is sent message 38318 and false is returned.
                TaskQueues.enqueue( TaskAction.OPEN, () ->
                {
                    loadPageInBackground(query, page, offset);
                } );
                TaskQueues.restartAll();
                return true;
            }
            catch (Exception ignores)
            {
                this.getEzView().sendViewMessage( 38318);
            }
        }
        catch (Exception ignored)
        {
        }
        return false;
    }

    /** Handle message */
    private boolean handleAction(int action)
    {
        // Handles viewer codes and returns true. Codes that need pendingFile return false when it
        // does not parse. A thrown exception, or any code not listed, falls through to
        // handleMenuAction.
        try
        {
            ViewerHelper.setUiHandler( handler );
            // 2020 prepares the open and opens pendingFile at its stored floor and the last split
            // page through openFileSafe.
            if (action == 2020)
            {
                ViewerHelper.prepareOpen( this );
                LibraryEntry entry = LibraryEntry.parse( ViewerHelper.pendingFile );
                if ( entry == null ) return false;
                ViewerHelper.updateTitleBar( this );
                this.getEzView().openFileSafe( entry.toString(), entry.getFloor(), lastSplitPage );
                this.updateSideButtons();
                return true;
            }
            else if (action == 2021 || action == 2022)
            {
                LibraryEntry entry = LibraryEntry.parse( ViewerHelper.pendingFile );
                if ( entry == null ) return false;

                File file = new File( entry.getPath() );
                if ( !file.exists() && PathResolver.isAbsolutePath( this, ViewerHelper.pendingFile ) )
                {
                    ViewerHelper.transferStateHolder().openRemoteFile( this, handler, ViewerHelper.pendingFile, ContentType.IMAGE, false);
                    return true;
                }

                ViewerHelper.updateTitleBar( this );
                this.openFileAs( ViewerHelper.pendingFile, ContentType.IMAGE );
                return true;
            }
            else if (action == 2101)
            {
                FileUtils.showMessage(this, R.string.msg_file_open_last);
                return true;
            }
            else if (action == 2100)
            {
                FileUtils.showMessage(this, R.string.msg_file_open_first);
                return true;
            }
            else if (action == 2112)
            {
                ViewerHelper.updateProgress(this);
                return true;
            }
            else if (action == 2113)
            {
                ViewerHelper.refreshTitleInfo(this);
                return true;
            }
            else if (action == 2114)
            {
                if (this.getEzView() != null) this.getEzView().setLoading( false );
                ViewerHelper.clearProgressDialog();
                return true;
            }
            else if (action == 2409)
            {
                this.showTab( currentTab );
                return true;
            }
            else if (action == 2410)
            {
                this.btnImageView_Side_AutoScrollClick( this.getEzView() );
                return true;
            }
            else if (action == 5005)
            {
                int errorCode = ViewerHelper.transferStateHolder().getErrorCode();
                if (errorCode != 0) ViewerHelper.showErrorCode(this, errorCode);
                return true;
            }
            else if (action == 2503 || action == 2504)
            {
                this.exitApp();
                return true;
            }
            else if (action == 2401)
            {
                ViewerHelper.updateTitleTime(this);
                return true;
            }
            else if (action == 2402)
            {
                this.handleBackPress();
                ViewerHelper.consumeEvent(2402);
                return true;
            }
            else if (action == 2403)
            {
                showDeleteDialog();
                return true;
            }
            else if (action == 2404)
            {
                btnOptionClick(null);
                return true;
            }
            else if (action == 2405)
            {
                btnRotate_LeftClick(null);
                return true;
            }
            else if (action == 2406)
            {
                btnRotate_RightClick(null);
                return true;
            }
            else if (action == 2500)
            {
                try
                {
                    ViewerHelper.updateKeepScreen( this.getEzView(), true );
                }
                catch (Exception ignored)
                {
                }
                this.refreshPageInfo();
                return true;
            }
            else if (action == 2502)
            {
                this.applyBackColor( true );
                return true;
            }
            else if (action == 2012)
            {
                LibraryEntry entry = LibraryEntry.parse( ViewerHelper.pendingFile );
                if ( entry == null ) return false;

                this.showDialog( LaunchAction.OPEN_NEXT, entry.toString() );
                return true;
            }
            else if (action == 2024)
            {
                LibraryEntry entry = LibraryEntry.parse( ViewerHelper.pendingFile );
                if ( entry == null ) return false;

                this.getEzView().showSecondPageOf( entry.toString() );
                this.updateSideButtons();
                return true;
            }
            else if (action == 2025)
            {
                this.getEzView().showBlankSecondPage();
                this.updateSideButtons();
                return true;
            }
            else if (action == 2120)
            {
                FileUtils.showMessageText( this, ViewerHelper.loadString(this, R.string.msg_capture_ok));
                return true;
            }
            else if (action == 2121)
            {
                FileUtils.showMessageText( this, ViewerHelper.loadString(this, R.string.msg_capture_error));
                return true;
            }
            else if (action == 2026)
            {
                ViewerHelper.prepareOpen( this );
                LibraryEntry entry = LibraryEntry.parse( ViewerHelper.pendingFile );
                if ( entry == null ) return false;

                ViewerHelper.updateTitleBar( this );
                this.getEzView().openFileAt( entry.toString(), entry.getFloor(), lastSplitPage );
                this.updateSideButtons();
                return true;
            }
            else if (action == 2011)
            {
                this.openPrevFile();
                return true;
            }
            else if (action == 2028)
            {
                runPageLoad();
                return true;
            }
            else if (action == 2027)
            {
                LibraryEntry entry = LibraryEntry.parse( ViewerHelper.pendingFile );
                if ( entry == null ) return false;

                File file = new File( entry.getPath() );
                if ( !file.exists() && PathResolver.isAbsolutePath( this, ViewerHelper.pendingFile ) )
                {
                    ViewerHelper.transferStateHolder().openRemoteFile( this, handler, ViewerHelper.pendingFile, ContentType.IMAGE, false);
                    return true;
                }

                ViewerHelper.updateTitleBar( this );
                this.getEzView().openFileAt( entry.toString(), entry.getFloor(), lastSplitPage );
                return true;
            }
            else if (action == 2010)
            {
                this.openNextFile();
                return true;
            }
            else if (action == 30000)
            {
                ViewerHelper.transferStateHolder().handlePending(this);
                return true;
            }
            else if (action == 900096)
            {
                setAutoScrollIcon( true );
                return true;
            }
            else if (action == 900097)
            {
                try
                {
                    if ( this.getEzView() != null && this.getEzView().isGesturing() )
                    {
                        this.getEzView().stopGesture();
                    }
                }
                catch (Exception ignored)
                {
                }
                setAutoScrollIcon( false );
                return true;
            }
        }
        catch (Exception ignored)
        {
        }
        return this.handleMenuAction( action );
    }

    /** Select background color */
    private void onBackColorSelected(DialogInterface dialog, int which )
    {
        // The chosen list index is stored directly as the colour mode. The label, the view and the
        // redraw follow, and then applyBackColor(true) runs so the title bar picks up the view's
        // new colour.
        ViewerHelper.setColorBackMode(which);
        FileUtils.setTextFromArray(this, R.id.txtImageView_BackColor, R.array.arrBackColor, ViewerHelper.getColorBackMode());
        try
        {
            this.getEzView().setBackColorMode(ViewerHelper.getColorBackMode());
            this.getEzView().showCurrentPages();
        }
        catch (Exception ignored)
        {
        }

        this.applyBackColor( true );
        dialog.dismiss();
    }

    /** Show view and put it on top of the stack */
    private boolean pushView( View view, boolean closeAll)
    {
        // A view already in the stack is moved to the front instead of being added twice. For
        // example, pushing B onto [A, B] gives [B, A]. closeAll closes one overlay level first.
        if ( view == null ) return false;
        try
        {
            if (closeAll) this.closeOverlays(false);
            View layout;
            for (int i = viewStack.size() - 1; i >= 0; i--)
            {
                layout = viewStack.get(i);
                if (layout == view)
                {
                    viewStack.remove(i);
                    break;
                }
            }
            if ( viewStack.size() == 0 )
            {
                viewStack.add(view);
            }
            else
            {
                viewStack.add(0, view);
            }

            // Any shown overlay hides the floating option button.
            updateFabs( false );
            FileUtils.showView(view);
            return true;
        }
        catch (Exception ignored)
        {
        }
        return false;
    }

    /** Execute back button action (Option) */
    private void handleBackPress()
    {
        // Back mode 0 exits at once, 1 asks first, and 2 needs two presses less than 300 ms apart;
        // any other value does nothing. For example, presses at 1000 and 1250 ms exit, while 1000
        // and 1400 ms only restart the timer.
        int keyBackFile = ViewerHelper.getKeyBackFile();
        long thisTime = System.currentTimeMillis();
        switch (keyBackFile )
        {
            case 0:
                this.exitApp();
                break;

            case 1:
                this.showDialogFor( LaunchAction.APP_EXIT );
                break;

            case 2:
                if ( (thisTime - lastBackTime) < 300 )
                {
                    lastBackTime = 0;
                    this.exitApp();
                }
                else
                {
                    lastBackTime = thisTime;
                }
                break;
        }
    }

    /** Execute back button action */
    @SuppressWarnings("UnusedReturnValue")
    private boolean closeOverlays(boolean backPressed)
    {
        // On back, a running gesture or auto scroll is stopped and counts as handled. Otherwise
        // one overlay level or the download layer is closed, and the result tells onKeyDown
        // whether the back action must still run.
        if ( backPressed && getEzView().isGesturing() )
        {
            getEzView().stopGesture();
            return true;
        }
        else
        {
            return this.hideViews( false );
        }
    }

    /** Select split direction */
    private void onSplitDirectSelected( DialogInterface dialog, int which )
    {
        // List index 0 means left-to-right and any higher index means right-to-left. The stored
        // value is shown in the label and sent to the view.
        ViewerHelper.setViewRight(which > 0);
        FileUtils.setTextFromArray(this, R.id.txtSplitDirect, R.array.arrViewDirect_Image, ViewerHelper.isViewRight() ? 1 : 0);
        this.getEzView().setViewDirect(ViewerHelper.isViewRight());
        dialog.dismiss();
    }

    /** Hide all views */
    @SuppressWarnings("UnusedReturnValue")
    private boolean hideAllViews()
    {
        // Clears the whole overlay stack as well as the download layer.
        return this.hideViews( true );
    }

    private void onSplitModeSelected( DialogInterface dialog, int which )
    {
        try
        {
            // The list index is turned into a ZoomMode by its code. The animation message is shown
            // whenever animation is on, with any mode.
            ZoomMode zoomMode = ZoomMode.fromCode( which );
            ViewerHelper.setSplitType( zoomMode );
            this.getEzView().setSplitMode(ViewerHelper.getSplitType());
            FileUtils.setTextFromArray(this, R.id.txtSplitMode, R.array.arrImageSplit,zoomMode.getCode());
            if ( ViewerHelper.isViewAni() ) FileUtils.showMessage(this, R.string.msg_error_split_ani);

            // Restart to apply
            if (this.getEzView().getOption().splitMode == ZoomMode.TWO_PAGE && ViewerHelper.isViewAni())
            {
                ViewerHelper.pendingFile = PathResolver.toAbsolutePath(this, getEzView().getFileName());
                ViewerHelper.postEvent(2022, 0);
                this.exitApp();
            }
        }
        catch (Exception ignored)
        {
        }
        dialog.dismiss();
    }

    /** Hide view and the views above it */
    private boolean popView(View targetView )
    {
        // Scans from the oldest entry to the newest. The target is removed, and every newer entry
        // after it is removed too. For example, popping B from [C, B, A] (C newest) leaves [A]. A
        // view not in the stack changes nothing and returns false.
        boolean targetFound = false;
        try
        {
            View currentView;
            for (int i = viewStack.size() - 1; i >= 0; i--)
            {
                currentView = viewStack.get(i);
                if (currentView == targetView)
                {
                    FileUtils.hideView(currentView);
                    viewStack.remove(i);
                }
                else if (targetFound)
                {
                    FileUtils.hideView(currentView);
                    viewStack.remove(i);
                }
                else
                {
                    continue;
                }

                // The banner and the floating button are refreshed after each removal. If that
                // fails the method returns true at once, and any newer views are left in place.
                try
                {
                    bannerController.refreshBanners(this);
                    updateFabs( viewStack.size() == 0 );
                }
                catch (Exception ignored)
                {
                    return true;
                }
                targetFound = true;
            }
        }
        catch (Exception ignored)
        {
        }
        return targetFound;
    }

    /** Reset view state */
    private void resetViewState()
    {
        // Used when the option view closes: it turns thumbnails back on, hides the keyboard, shows
        // the floating button, detaches the banner and closes one overlay level.
        FileRowRenderer.setThumbEnabled( true );
        FileUtils.hideKeyboard(this);
        this.updateFabs( true );
        bannerController.attachBanner(null);
        this.closeOverlays(false);
    }

    @Override
    public void onPause()
    {
        // Animation and gestures stop in their own try block, so a failure there still lets
        // settings be saved and receivers released.
        try
        {
            if (this.getEzView() != null)
            {
                this.getEzView().stopAnimation();
                this.getEzView().stopGesture();
            }
        }
        catch (Exception ignored)
        {
        }

        // Order: dialogs and overlays are closed, settings saved, orientation restored, the banner
        // paused, receivers released, and the content hidden behind FLAG_SECURE last.
        try
        {
            BaseDialog.dismissCurrent();
            this.hideAllViews();
            this.onViewOptionCloseClick(null);
            FileUtils.hideMessage();
            ViewerHelper.saveSettings(this);
            ViewerHelper.restoreExtraOrientation(this);

            try
            {
                bannerController.pause();
            }
            catch (Exception ignored)
            {
            }
            this.releaseReceiver();
            this.enableSecureScreen();
        }
        catch (Exception ignored)
        {
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        // The view's resumed flag is set before super.onResume, so it is already set for the rest
        // of the resume.
        if ( this.getEzView() != null )
        {
            try
            {
                this.getEzView().resumed = true;
            }
            catch (Exception ignored)
            {
            }
        }
        super.onResume();

        try
        {
            ViewerHelper.transferStateHolder().attach(this);
        }
        catch (Exception ignored)
        {
        }

        try
        {
            // initUi does its full work only after onSaveInstanceState reset its guard. Settings,
            // tabs and receivers are re-applied on every resume, because onPause released the
            // receivers and saved the settings.
            ViewerHelper.installExceptionHandler(this);
            this.disableSecureScreen();
            try
            {
                bannerController.resume();
            }
            catch (Exception ignored)
            {
            }

            this.initUi();
            this.updateTabs();
            this.applyViewerSettings();
            this.registerReceivers();

            ViewerHelper.updateScreenBrightnessWindow(this);
            ViewerHelper.applyExtraOrientation(this);

            if (this.getEzView() != null) this.getEzView().resumeView();
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try
        {
            // Settings are saved before the configuration is applied. The view is told the new
            // width and height, which decide its two-page mode.
            if ( ViewerHelper.isPrefsReady() ) ViewerHelper.saveSettings(this);
            super.onConfigurationChanged(newConfig);

            try
            {
                if ( this.getEzView() != null )
                {
                    this.getEzView().updateTwoPageMode(newConfig.screenWidthDp, newConfig.screenHeightDp);
                    // Auto two-page mode may change the number of pages, so the file is reopened
                    // through 2022. Other modes redraw both pages in place.
                    if ( this.getEzView().getSplitMode() == ZoomMode.AUTO_TWO_PAGE )
                    {
                        ViewerHelper.pendingFile = this.getEzView().getFileName();
                        ViewerHelper.postEvent( 2022, 0 );
                    }
                    else
                    {
                        this.getEzView().showPageFor(true);
                        this.getEzView().showPageFor(false);
                    }
                }
            }
            catch (Exception ignored)
            {
            }
            this.updateSideLayout();
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The language is loaded before setContentView, so inflated text uses it. The title-bar
        // listener must be set before initUi, as the existing note below says.
        super.onCreate(savedInstanceState);
        ViewerHelper.loadLanguage( this );
        ViewerHelper.initApp( this );
        ViewerHelper.incrementOpenCount();

        this.setContentView( R.layout.activity_view_image );
        ViewerHelper.installExceptionHandler(this);
        ViewerHelper.initScreen(this, false);
        AnalyticsLogger.logContentSelect(this);

        // The title bar listener is set before initUi and the view setup, so insets applied from
        // then on reach the image view.
        ViewerHelper.titleBarListener = (paddingTop, paddingBottom) -> applyPadding(paddingTop, paddingBottom);
        this.initUi();
        this.initBanner();
        this.hideDialogs();
        this.initHandler();
        this.setupViews();

        // Settings are applied after setupViews, so the page controls and the pager exist when
        // they are wired.
        this.applyViewerSettings();
        this.onViewOptionCloseClick(null);
        this.registerReceivers();
        ViewerHelper.releaseDownload();

        // Without image support, exit (2504) is posted 100 ms later and no file is opened.
        if ( !ViewerHelper.isImageSupported() )
        {
            this.sendEventDelayed( 2504, 100 );
            return;
        }

        // File source priority: the saved bundle first, then the intent's file, then the intent's
        // file or default.
        lastSplitPage = -1;
        String lastFile = "";
        if ( savedInstanceState != null )
        {
            lastFile = savedInstanceState.getString( "last_file", "" );
            lastSplitPage = savedInstanceState.getInt( "last_split_page", -1 );
        }

        if ( lastFile == null || lastFile.isEmpty() ) lastFile = IntentFileReader.getFile(this);
        if ( lastFile == null || lastFile.isEmpty() ) lastFile = IntentFileReader.getFileOrDefault( this, "");
        // A parseable name is opened by posting 2027 with no delay, so the open runs after
        // onCreate returns. A pending 2504 is cancelled first, so a queued exit cannot close the
        // new file.
        if ( lastFile != null && !lastFile.isEmpty() && LibraryEntry.parse( lastFile ) != null )
        {
            ViewerHelper.dismissProgress( this );
            ViewerHelper.releaseDownload();

            ViewerHelper.pendingFile = lastFile;
            ViewerHelper.cancelEvent(2504);
            this.sendEventDelayed( 2027, 0 );
            this.setResult( Activity.RESULT_CANCELED );
        }
        else
        {
            // With nothing to open, the transfer status is set to -3, the page info is refreshed
            // and 2504 finishes the viewer.
            ViewerHelper.transferStateHolder().setStatus( -3 );
            ViewerHelper.refreshPageInfo(this);
            this.sendEvent( 2504 );
            this.setResult( Activity.RESULT_CANCELED );
        }
    }

    /** Hide dialog layers */
    private void hideDialogs()
    {
        // Attaches the banner and hides both dialog layers, so the screen starts with only the
        // viewer visible.
        bannerController.refreshBanners(this);
        bannerController.attachBanner(bannerLayout);
        FileUtils.setViewShown(findViewById(R.id.layerDialog_FileSelect), false);
        FileUtils.setViewShown(findViewById(R.id.layerDialog), false);
    }

    /** Show path of the file list */
    private void showFilePath(String path)
    {
        // The file list path is shortened for display.
        String displayPath = FileUtils.shortenPath(PathResolver.getDisplayPath(this, path));
        FileUtils.setViewText(findViewById(R.id.txtFilePath), displayPath);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Clearing the guard makes the next onResume run initUi in full. The current file and its
        // split page are stored under the keys onCreate reads back.
        try
        {
            initialized = false;
            if (this.getEzView() != null)
            {
                outState.putString("last_file", this.getEzView().getFileName());
                outState.putInt("last_split_page", this.getEzView().getSplitPage());
                ViewerHelper.addLastFile(this, this.getEzView().getFileName(), true);
                this.getEzView().saveScrollState();
            }
            ViewerHelper.saveSettings( this );
        }
        catch (Exception ignored)
        {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Left empty without calling super, so the framework does not restore view state; onCreate
     * reads the saved file and split page from the bundle itself.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent makes IntentFileReader read the new intent. A pending exit is cancelled, and a
        // parseable file replaces the current one by posting 2021, which opens it as an image.
        super.onNewIntent(intent);

        try
        {
            setIntent(intent);
            ViewerHelper.cancelEvent(2504);
            String openFile = IntentFileReader.getFile(this);
            if ( openFile == null || openFile.isEmpty() ) openFile = IntentFileReader.getFileOrDefault( this, "");
            if ( openFile != null && !openFile.isEmpty() && LibraryEntry.parse( openFile ) != null )
            {
                this.getEzView().closeFile();
                ViewerHelper.pendingFile = openFile;
                this.sendEventDelayed( 2021, 0 );
            }
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        try
        {
            // Focus changes re-read all settings, because another screen may have changed them. On
            // gaining focus the theme is reapplied with the cached colour, which is 0 until
            // applyBackColor has run.
            super.onWindowFocusChanged(hasFocus);

            ViewerHelper.refreshAll( this, true );
            FileUtils.setKeepScreenOn( this.getEzView(), ViewerHelper.getKeepScreen() > 1 );
            ViewerHelper.updateTitleBar( this );

            try
            {
                if ( this.getEzView() != null ) this.getEzView().getTextInfo();
            }
            catch (Exception ignored)
            {
            }

            if ( hasFocus )
            {
                ViewerHelper.applyTheme( this, lastBackColorValue );
            }
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        try
        {
            // Media keys are offered to MediaButtonHelper first. Back is always consumed: it
            // closes a gesture or overlay if there is one, and otherwise runs the configured back
            // action, so super never sees it.
            if ( MediaButtonHelper.handleKeyDown( keyCode, event ) ) return true;

            if ( keyCode == KeyEvent.KEYCODE_BACK )
            {
                this.updateFabs( true );
                if ( this.closeOverlays( true ) ) return true;
                this.handleBackPress();
                return true;
            }

            // Volume keys are consumed even when volume paging is off, so they never change the
            // system volume in this screen. Up moves back one page and down moves forward.
            if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP )
            {
                if ( ViewerHelper.isVolumeKeyPage() ) this.getEzView().movePage( false );
                return true;
            }

            if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
            {
                if ( ViewerHelper.isVolumeKeyPage() ) this.getEzView().movePage( true );
                return true;
            }
        }
        catch (Exception ignored)
        {
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return super.onKeyUp(keyCode, event);
    }

    /** Open banner */
    public void onMyBannerClick(View v)
    {
        ViewerHelper.openBannerLink(this);
    }

    @Override
    public void close()
    {
        try
        {
            // Releases the banner, the viewer resources and the media-button registration;
            // failures are swallowed.
            bannerController.close();
            ViewerHelper.releaseResources();
            MediaButtonHelper.release( viewKind );
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Each release runs inside the outer try, and banner and listener cleanup have their
            // own tries, so a failure there does not skip the resource release or clearing the
            // shuffled list cache.
            FileRowRenderer.setThumbEnabled( true );
            try
            {
                bannerController.close();
            }
            catch (Exception ignored)
            {
            }

            try
            {
                if (tabs != null) tabs.clearOnTabSelectedListeners();
                if (pager != null) pager.clearOnPageChangeListeners();
            }
            catch (Exception ignored)
            {
            }

            ViewerHelper.releaseResources();
            MediaButtonHelper.release( viewKind );
            ShuffledListCache.clear();
        }
        catch (Exception ignored)
        {
        }
        super.onDestroy();
    }

    /** Dispatch handler message */
    private boolean handleMessage(Message msg )
    {
        // msg.what carries the event code, and the boolean tells the Handler whether the message
        // was handled.
        return this.handleAction( msg.what );
    }

    /** Delete file */
    @SuppressWarnings("deprecation")
    private boolean showDeleteDialog()
    {
        try
        {
            // Returns false when the current file does not parse. The builder is given a title, a
            // message, and an OK button that deletes the entry's path (not the whole entry string)
            // through onDeleteConfirmed.
            LibraryEntry entry = LibraryEntry.parse( getEzView().getFileName() );
            if ( entry == null ) return false;

            String fileName = entry.getPath();
            String message = FileUtils.getResString(this, R.string.dlg_file_del);
            AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
            builder.setTitle(FileUtils.getResString(this, R.string.file_del)).setMessage(message)
                    .setPositiveButton(FileUtils.getResString(this, R.string.btn_ok), (dialog, which) ->
                    {
                        onDeleteConfirmed(fileName, dialog, which);
                    })
                    .setNegativeButton(FileUtils.getResString(this, R.string.btn_cancel), null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                builder.setOnDismissListener(dialog ->
                {
                });
            }

            ThemeHelper.applyDialogBackground( builder );
            return true;
        }
        catch (Exception ignored)
        {
        }
        return false;
    }

    /** Exit viewer */
    private void exitApp()
    {
        // Finishes through ViewerHelper instead of calling finish directly.
        ViewerHelper.finishViewer(this);
    }

    /** Show shuffle */
    private void onShuffleClick(CheckedTextView chkImageSuffle, View v)
    {
        // Toggles the file shuffle flag, which openNextFile and openPrevFile pass to
        // findNeighborFile.
        chkImageSuffle.setChecked( !chkImageSuffle.isChecked() );
        ViewerHelper.setViewShuffle(chkImageSuffle.isChecked());
        this.getEzView().setShuffle(ViewerHelper.isViewShuffle());
    }

    /** Capture page */
    public void btnCaptureClick(View v)
    {
        try
        {
            if (this.getEzView() == null)
            {
            }
            else
            {
                // Opens the view's save dialog for the current file; nothing happens while no view
                // exists.
                this.getEzView().showSaveDialog(this.getEzView().getFileName());
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /** Cancel download */
    public void btnFileDown_CancelClick(View v)
    {
        ViewerHelper.stopDownload( this, false );
    }

    /** Show file list */
    public void btnFileListClick(View v)
    {
        // Needs a current file and more than one zip entry. Each entry is paired with the title at
        // the same index, and entries without a title, or with an empty cleaned title, are
        // skipped. For example 3 entries with 2 titles list only the first two.
        try
        {
            String currentFile = this.getEzView().getFileName();
            if ( currentFile == null || currentFile.isEmpty() ) return;

            List< String > fileList = this.getEzView().getZipListLast();
            List< String > tocList = this.getEzView().getTocListLast();
            if ( fileList.size() <= 1 ) return;

            // A single character with code 5 joins each entry string to its title in the list sent
            // to FolderDialog.
            String sSeparate = String.format(Locale.getDefault(),"%c", 5 );
            List< String > folderList = new ArrayList<>();
            for (int i = 0; i < fileList.size(); i++)
            {
                if (i >= tocList.size()) continue;
                String sTitle = tocList.get(i);
                sTitle = FileUtils.cleanTitle(sTitle);
                if ( sTitle.isEmpty() ) continue;
                // The current file is parsed again for each entry, its path is pointed at the i-th
                // zip member, and the floor is set to -1 before the entry is turned into a string.
                LibraryEntry libraryEntry = LibraryEntry.parse( this.getEzView().getFileName() );
                if ( libraryEntry == null ) continue;

                List<String> titles = libraryEntry.getPathParts();
                ViewerHelper.settingsHolder().setEntryPath(this, titles, fileList.get(i));
                libraryEntry.setFloor(-1);
                folderList.add(libraryEntry.toString() + sSeparate + sTitle);
            }
            FolderDialog dlg = new FolderDialog( this, R.string.toc, folderList, new FolderDialog.FolderListener()
            {
                public void onCancel(FolderDialog dlg )
                {
                }
                public boolean onItemSelected(FolderDialog dlg, String fileName)
                {
                    // The chosen entry is opened at floor 0 through openFile. A name that does not
                    // parse keeps the dialog open by returning false.
                    try
                    {
                        LibraryEntry entry = LibraryEntry.parse( fileName );
                        if ( entry == null ) return false;

                        entry.setFloor(0);
                        openFile( entry.toString() );
                        return true;
                    }
                    catch (Exception ignored)
                    {
                    }
                    return false;
                }
            } );
            dlg.show();
        }
        catch (Exception ignored)
        {
        }
    }

    /** Show folder list */
    public void btnFolderListClick(View v)
    {
        // Shown only for a parseable current file whose folder list has more than one entry.
        try
        {
            String currentFile = this.getEzView().getFileName();
            if ( currentFile == null || currentFile.isEmpty() ) return;
            if ( LibraryEntry.parse( currentFile ) == null ) return;

            List< String > folderList = this.getEzView().getFolderListLast();
            if ( folderList == null ) return;
            if ( folderList.size() <= 1 ) return;

            FolderDialog dlg = new FolderDialog( this, R.string.folder, folderList, new FolderDialog.FolderListener()
            {
                public void onCancel(FolderDialog dlg )
                {
                }
                public boolean onItemSelected(FolderDialog dlg, String fileName)
                {
                    try
                    {
                        LibraryEntry entry = LibraryEntry.parse( fileName );
                        if ( entry == null ) return false;

                        entry.setFloor(0);
                        openFile( entry.toString() );
                        return true;
                    }
                    catch (Exception ignored)
                    {
                    }
                    return false;
                }
            } );
            dlg.show();
        }
        catch (Exception ignored)
        {
        }
    }

    /** Run auto scroll */
    public void btnImageView_Side_AutoScrollClick(View v)
    {
        // Acts as a toggle: a running gesture is stopped; otherwise the quick menu is shown and
        // auto scroll starts at once.
        if (this.getEzView() == null)
        {
        }
        else if (this.getEzView().isGesturing())
        {
            this.getEzView().stopGesture();
        }
        else
        {
            this.showQuickMenu();
            this.getEzView().startAutoScrollNow();
        }
    }

    /** Show options for auto scroll */
    public void btnImageView_Side_AutoScroll_OptionClick(View v)
    {
        // The auto-scroll options need the quick menu; while it has not been found this does
        // nothing.
        if (quickMenu == null)
        {
        }
        else
        {
            try
            {
                AutoScrollDialog asd = new AutoScrollDialog( this, R.string.option_auto_slide, false, new AutoScrollDialog.AutoScrollListener()
                {
                    public void onCancel(AutoScrollDialog dlg )
                    {
                    }
                    public boolean onTypeChanged(AutoScrollDialog dlg, TextView txtAutoScroll, int type)
                    {
                        // A negative type keeps the stored type. The type read back from the view
                        // is what gets stored and shown.
                        ScrollUnit st = ViewerHelper.getAutoScrollTypeImage();
                        if ( type >= 0 )
                        {
                            try
                            {
                                st = ScrollUnit.fromValue(type);
                                getEzView().setAutoScrollType(st);
                            }
                            catch (Exception ignored)
                            {
                            }
                        }
                        ViewerHelper.setAutoScrollTypeImage(getEzView().getAutoScrollType());
                        FileUtils.setViewTextFromArray(activity, txtAutoScroll, R.array.arrAutoScrollType, ViewerHelper.getAutoScrollTypeImage().getValue());
                        return false;
                    }
                    public boolean onTimeChanged(AutoScrollDialog dlg, TextView autoScroll_second, int sign)
                    {
                        if (autoScroll_second == null) return false;
                        // Time changes by sign milliseconds from the stored value. The view's
                        // value is stored and shown in whole seconds, for example 4500 ms shows
                        // "4".
                        int time = ViewerHelper.getAutoScrollTimeImage() + sign;
                        getEzView().setAutoScrollTime(time);
                        ViewerHelper.setAutoScrollTimeImage(getEzView().getAutoScrollTime());
                        FileUtils.setViewText(autoScroll_second, ViewerHelper.getAutoScrollTimeImage() / 1000 + " " + FileUtils.getResString(activity, R.string.time_sec));
                        return false;
                    }
                } );
                asd.show();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /** Set margin of center */
    public void btnMarginCenterDec_ImageClick(View v)
    {
        // The button lookup only checks that the control exists. The centre margin moves by 1, and
        // the view's value is stored so any limit the view applies is kept.
        ImageButton btnMarginCenterDec_Image = findViewById(R.id.btnMarginCenterDec_Image);
        if ( btnMarginCenterDec_Image == null ) return;

        this.getEzView().setMarginCenter(this.getEzView().getMarginCenter() - 1);
        ViewerHelper.setMarginCenter(this.getEzView().getMarginCenter());
        this.refreshMarginLabels();
        ViewerHelper.clearProgressDialog();
    }

    /** Set margin of center */
    public void btnMarginCenterInc_ImageClick(View v)
    {
        ImageButton btnMarginCenterInc_Image = findViewById(R.id.btnMarginCenterInc_Image);
        if ( btnMarginCenterInc_Image == null ) return;

        this.getEzView().setMarginCenter(this.getEzView().getMarginCenter() + 1);
        ViewerHelper.setMarginCenter(this.getEzView().getMarginCenter());
        this.refreshMarginLabels();
        ViewerHelper.clearProgressDialog();
    }

    /** Set margin of left */
    public void btnMarginLeftDec_ImageClick(View v)
    {
        ImageButton btnMarginLeftDec_Image = findViewById(R.id.btnMarginLeftDec_Image);
        if ( btnMarginLeftDec_Image == null ) return;

        this.getEzView().setMarginLeft(this.getEzView().getMarginLeft() - 1);
        ViewerHelper.setMarginLeft(this.getEzView().getMarginLeft());
        this.refreshMarginLabels();
        ViewerHelper.clearProgressDialog();
    }

    /** Set margin of left */
    public void btnMarginLeftInc_ImageClick(View v)
    {
        ImageButton btnMarginLeftInc_Image = findViewById(R.id.btnMarginLeftInc_Image);
        if ( btnMarginLeftInc_Image == null ) return;

        this.getEzView().setMarginLeft(this.getEzView().getMarginLeft() + 1);
        ViewerHelper.setMarginLeft(this.getEzView().getMarginLeft());
        this.refreshMarginLabels();
        ViewerHelper.clearProgressDialog();
    }

    /** Set default value */
    public void btnMarginReset_ImageClick(View v)
    {
        // Resets left and right to 0 and centre to 50 while the view is locked. The finally block
        // unlocks, refreshes the labels and clears the progress dialog even if a setter throws.
        try
        {
            this.getEzView().lockUpdates();
            this.getEzView().setMarginLeft(0);
            ViewerHelper.setMarginLeft(this.getEzView().getMarginLeft());
            this.getEzView().setMarginRight(0);
            ViewerHelper.setMarginRight(this.getEzView().getMarginRight());
            this.getEzView().setMarginCenter(50);
            ViewerHelper.setMarginCenter(this.getEzView().getMarginCenter());
        }
        finally
        {
            this.getEzView().unlockAndRefresh();
            this.refreshMarginLabels();
            ViewerHelper.clearProgressDialog();
        }
    }

    /** Set margin of right */
    public void btnMarginRightDec_ImageClick(View v)
    {
        ImageButton btnMarginRightDec_Image = findViewById(R.id.btnMarginRightDec_Image);
        if ( btnMarginRightDec_Image == null ) return;

        this.getEzView().setMarginRight(this.getEzView().getMarginRight() - 1);
        ViewerHelper.setMarginRight(this.getEzView().getMarginRight());
        this.refreshMarginLabels();
        ViewerHelper.clearProgressDialog();
    }

    /** Set margin of right */
    public void btnMarginRightInc_ImageClick(View v)
    {
        ImageButton btnMarginRightInc_Image = findViewById(R.id.btnMarginRightInc_Image);
        if ( btnMarginRightInc_Image == null ) return;

        this.getEzView().setMarginRight(this.getEzView().getMarginRight() + 1);
        ViewerHelper.setMarginRight(this.getEzView().getMarginRight());
        this.refreshMarginLabels();
        ViewerHelper.clearProgressDialog();
    }

    /**
     * Each effect button follows the same steps: flip the stored flag, update the button
     * background, refresh the view's page info, then pass the flag to the view.
     */
    public void btnOptEffect_DarkClick(View v)
    {
        ViewerHelper.setEffectDark(!ViewerHelper.isEffectDark());
        this.setButtonSelected( findViewById(R.id.btnOptEffect_Dark), ViewerHelper.isEffectDark() );
        this.getEzView().refreshPageInfo();
        this.getEzView().setViewEffect_Dark(ViewerHelper.isEffectDark());
    }

    public void btnOptEffect_DarkMoreClick(View v)
    {
        ViewerHelper.setEffectDarkMore(!ViewerHelper.isEffectDarkMore());
        this.setButtonSelected( findViewById(R.id.btnOptEffect_DarkMore), ViewerHelper.isEffectDarkMore() );
        this.getEzView().refreshPageInfo();
        this.getEzView().setViewEffect_DarkMore(ViewerHelper.isEffectDarkMore());
    }

    public void btnOptEffect_GammaClick(View v)
    {
        ViewerHelper.setEffectGamma(!ViewerHelper.isEffectGamma());
        this.setButtonSelected( findViewById(R.id.btnOptEffect_Gamma), ViewerHelper.isEffectGamma() );
        this.getEzView().refreshPageInfo();
        this.getEzView().setViewEffect_Gamma(ViewerHelper.isEffectGamma());
        this.getEzView().setViewEffect_Gamma(ViewerHelper.isEffectGamma());
    }

    public void btnOptEffect_GrayClick(View v)
    {
        ViewerHelper.setEffectGray(!ViewerHelper.isEffectGray());
        this.setButtonSelected( findViewById(R.id.btnOptEffect_Gray), ViewerHelper.isEffectGray());
        this.getEzView().refreshPageInfo();
        this.getEzView().setViewEffect_Gray(ViewerHelper.isEffectGray());
    }

    /**
     * Clears every stored effect and resets the view's effects. The effect buttons are not updated
     * here; refreshPageInfo redraws them later.
     */
    public void btnOptEffect_NoneClick(View v)
    {
        ViewerHelper.resetEffects();
        this.getEzView().refreshPageInfo();
        this.getEzView().resetViewEffects();
    }

    public void btnOptEffect_ReverseClick(View v)
    {
        ViewerHelper.setEffectReverse(!ViewerHelper.isEffectReverse());
        this.setButtonSelected( findViewById(R.id.btnOptEffect_Reverse), ViewerHelper.isEffectReverse() );
        this.getEzView().refreshPageInfo();
        this.getEzView().setViewEffect_Reverse(ViewerHelper.isEffectReverse());
    }

    public void btnOptEffect_SepiaClick(View v)
    {
        ViewerHelper.setEffectSepia(!ViewerHelper.isEffectSepia());
        this.setButtonSelected( findViewById(R.id.btnOptEffect_Sepia), ViewerHelper.isEffectSepia() );
        this.getEzView().refreshPageInfo();
        this.getEzView().setViewEffect_Sepia(ViewerHelper.isEffectSepia());
    }

    public void btnOptEffect_SharpClick(View v)
    {
        ViewerHelper.setEffectSharp(!ViewerHelper.isEffectSharp());
        this.setButtonSelected( findViewById(R.id.btnOptEffect_Sharp), ViewerHelper.isEffectSharp() );
        this.getEzView().refreshPageInfo();
        this.getEzView().setViewEffect_Sharp(ViewerHelper.isEffectSharp());
    }

    public void btnOptEffect_ThickClick(View v)
    {
        ViewerHelper.setEffectThick(!ViewerHelper.isEffectThick());
        this.setButtonSelected( findViewById(R.id.btnOptEffect_Thick), ViewerHelper.isEffectThick() );
        this.getEzView().refreshPageInfo();
        this.getEzView().setViewEffect_Thick(ViewerHelper.isEffectThick());
    }

    public void btnOptEffect_ThickMoreClick(View v)
    {
        ViewerHelper.setEffectThickMore(!ViewerHelper.isEffectThickMore());
        this.setButtonSelected( findViewById(R.id.btnOptEffect_ThickMore), ViewerHelper.isEffectThickMore() );
        this.getEzView().refreshPageInfo();
        this.getEzView().setViewEffect_ThickMore(ViewerHelper.isEffectThickMore());
    }

    /** Set margin */
    public void btnOptMarginDecClick(View v)
    {
        ImageButton btnMarginDec = findViewById(R.id.btnMarginDec);
        if ( btnMarginDec == null ) return;

        // Width margin steps down by 5 and is clamped at 0; for example 3 becomes 0, and at 0
        // nothing happens.
        int marginValue = ViewerHelper.getMarginWidthImage();
        if (marginValue <= 0) return;

        marginValue = marginValue - 5;
        if (marginValue < 0) marginValue = 0;
        ViewerHelper.setMarginWidthImage(marginValue);
        this.getEzView().setMarginWidth(marginValue);
        this.refreshMarginLabels();
    }

    /** Set margin */
    public void btnOptMarginIncClick(View v)
    {
        ImageButton btnMarginInc = findViewById(R.id.btnMarginInc);
        if ( btnMarginInc == null ) return;

        // Width margin steps up by 5 while it is below 100; starting from multiples of 5, 95
        // becomes 100 and further presses do nothing.
        int marginValue = ViewerHelper.getMarginWidthImage();
        if (marginValue >= 100) return;

        marginValue = marginValue + 5;
        ViewerHelper.setMarginWidthImage(marginValue);
        this.getEzView().setMarginWidth(marginValue);
        this.refreshMarginLabels();
    }

    /** Set margin */
    public void btnOptMarginTopDecClick(View v)
    {
        ImageButton btnMarginTopDec = findViewById(R.id.btnMarginTopDec);
        if ( btnMarginTopDec == null ) return;

        // Height margin follows the same rule as the width: down by 5, clamped at 0.
        int marginValue = ViewerHelper.getMarginHeightImage();
        if (marginValue <= 0) return;

        marginValue = marginValue - 5;
        if (marginValue < 0) marginValue = 0;
        ViewerHelper.setMarginHeightImage(marginValue);
        this.getEzView().setMarginHeight(marginValue);
        this.refreshMarginLabels();
    }

    /** Set margin */
    public void btnOptMarginTopIncClick(View v)
    {
        ImageButton btnMarginTopInc = findViewById(R.id.btnMarginTopInc);
        if ( btnMarginTopInc == null ) return;

        // Height margin steps up by 5 while it is below 100.
        int marginValue = ViewerHelper.getMarginHeightImage();
        if (marginValue >= 100) return;

        marginValue = marginValue + 5;
        ViewerHelper.setMarginHeightImage(marginValue);
        this.getEzView().setMarginHeight(marginValue);
        this.refreshMarginLabels();
    }

    /** Open options */
    public void btnOptionClick(View v )
    {
        // The option layer is hidden and the banner detached before actOption starts; its result
        // returns through optionLauncher to onOptionResult.
        this.updateFabs( true );
        bannerController.attachBanner( null );
        FileUtils.setViewShown( (LinearLayout)findViewById( R.id.layerImageViewOption),  false);
        ViewerHelper.setOptionShown( false );
        Intent intent = new Intent( this, actOption.class );
        try
        {
            optionLauncher.launch(intent);
        }
        catch (Exception ignored)
        {
        }
    }

    /** Show view option */
    public void btnOptionViewClick(View v)
    {
        this.showTab( currentTab );
    }

    /** Set zip reverse */
    public void btnOption_Zip_ReverseClick(View v)
    {
        ImageView btnOptionZipReverse = findViewById(R.id.btnOption_Zip_Reverse);
        // Reverse order can be toggled only with more than one zip entry; the icon shows the new
        // state. Otherwise the button is disabled with the off icon.
        if ( this.getEzView().getZipList().size() > 1 )
        {
            if ( this.getEzView().getZipReverse() )
            {
                this.getEzView().setZipReverse( false );
                btnOptionZipReverse.setImageResource(R.drawable.ic_zip_reverse_off);
            }
            else
            {
                this.getEzView().setZipReverse( true );
                btnOptionZipReverse.setImageResource(R.drawable.ic_zip_reverse);
            }
            btnOptionZipReverse.setEnabled(true);
        }
        else
        {
            btnOptionZipReverse.setImageResource(R.drawable.ic_zip_reverse_off);
            btnOptionZipReverse.setEnabled(false);
        }
    }

    /**
     * Switches between 180 and 0; any other angle, such as 90, becomes 180.
     */
    public void btnRotate_InverseClick(View v)
    {
        ViewerHelper.setViewRotate( ViewerHelper.getViewRotate() == 180 ? 0 : 180 );
        this.updateRotateButtons();
        this.getEzView().setViewRotateAngle(ViewerHelper.getViewRotate());
    }

    /**
     * Subtracts 90 with no wrap-around, so 0 becomes -90 and then -180; updateRotateButtons shows
     * any negative angle as Left.
     */
    public void btnRotate_LeftClick(View v)
    {
        ViewerHelper.setViewRotate( ViewerHelper.getViewRotate() - 90 );
        updateRotateButtons();
        this.getEzView().setViewRotateAngle(ViewerHelper.getViewRotate());
    }

    public void btnRotate_NoneClick(View v)
    {
        ViewerHelper.setViewRotate(0);
        updateRotateButtons();
        this.getEzView().setViewRotateAngle(ViewerHelper.getViewRotate());
    }

    /**
     * Adds 90 with no wrap-around; 0 becomes 90 and then 180, which selects the Inverse button.
     */
    public void btnRotate_RightClick(View v)
    {
        ViewerHelper.setViewRotate( ViewerHelper.getViewRotate() + 90 );
        this.updateRotateButtons();
        this.getEzView().setViewRotateAngle(ViewerHelper.getViewRotate());
    }

    /** Share file */
    public void btnShareClick(View v)
    {
        ViewerHelper.shareFilesVarargs( this, this.getEzView().getFileName() );
    }

    /** Create shortcut */
    public void btnShortCutClick(View v)
    {
        // The shortcut name drops the last extension only when the dot is past the first
        // character: "comic.v2.zip" gives "comic.v2", and ".hidden" stays as it is.
        if (this.getEzView() == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        LibraryEntry entry = LibraryEntry.parse( this.getEzView().getFileName() );
        if (entry == null)
        {
        }
        else
        {
            String sName = entry.getName();
            int dotIndex = sName.lastIndexOf(".");
            if ( dotIndex > 0 ) sName = sName.substring( 0, dotIndex );
            ViewerHelper.createShortcut( this, sName, PathResolver.normalizePath( this, entry.getPath() ) );
        }
    }

    /**
     * Stores two-page mode off, selects button 1, and refreshes the view before passing the mode
     * on.
     */
    public void btnTwoPageMode1Click(View v)
    {
        ViewerHelper.setSplitTwoPageMode( false );
        setButtonSelected( findViewById(R.id.btnTwoPageMode1), !ViewerHelper.isSplitTwoPageMode() );
        setButtonSelected( findViewById(R.id.btnTwoPageMode2), ViewerHelper.isSplitTwoPageMode() );
        this.getEzView().refreshPageInfo();
        this.getEzView().setTwoPageMode(ViewerHelper.isSplitTwoPageMode());
    }

    /**
     * Stores two-page mode on and selects button 2.
     */
    public void btnTwoPageMode2Click(View v)
    {
        ViewerHelper.setSplitTwoPageMode( true );
        setButtonSelected( findViewById(R.id.btnTwoPageMode1), !ViewerHelper.isSplitTwoPageMode() );
        setButtonSelected( findViewById(R.id.btnTwoPageMode2), ViewerHelper.isSplitTwoPageMode() );
        this.getEzView().refreshPageInfo();
        this.getEzView().setTwoPageMode(ViewerHelper.isSplitTwoPageMode());
    }

    /** Set background color */
    public void onBackColorClick(View v)
    {
        // The list preselects the current colour mode, and a choice goes to onBackColorSelected.
        this.onNoActionClick( v );
        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setTitle(FileUtils.getResString(this, R.string.option_image_view_back_color)).setSingleChoiceItems(R.array.arrBackColor, ViewerHelper.getColorBackMode(), (dialog, which) ->
        {
            onBackColorSelected(dialog, which);
        });
        ThemeHelper.applyDialogBackground( builder );
    }

    /** Add bookmark */
    public void onBookmark_AddClick(View v)
    {
        // The bookmark stores the 0-based current page as its floor and the page count, then
        // refreshes PageSelector.
        LibraryEntry entry = LibraryEntry.parse( this.getEzView().getFileName() );
        if ( entry == null ) return;

        entry.setFloor(this.getEzView().getPage());
        entry.setFloorCount(this.getEzView().getPageMax());
        ViewerHelper.addBookmarkEntry(entry.toString(),"");
        PageSelector.refresh();

        FileUtils.showMessage(this, R.string.msg_bookmark_add_ok);
    }

    /** Show bookmark dialog */
    public void onBookmark_ListClick(View v)
    {
        try
        {
            BookmarkDialog bookmark = new BookmarkDialog( this, true, true,
                    new BookmarkDialog.BookmarkListener()
            {
                public void onClosed(BookmarkDialog dlg )
                {
                }

                public boolean onBookmarkSelected(BookmarkDialog md, String sValue)
                {
                    // An empty value keeps the dialog open. Any other value is opened through the
                    // transfer holder with AUTO type and the final flag set.
                    try
                    {
                        if ( sValue.isEmpty() ) return false;
                        ViewerHelper.transferStateHolder().openRemoteFile(
                                activity, handler, sValue, ContentType.AUTO, true );
                        return true;
                    }
                    catch (Exception ignored)
                    {
                    }
                    return false;
                }
            });
            bookmark.show();
        }
        catch (Exception ignored)
        {
        }
    }

    /** Close view options */
    public void onViewOptionCloseClick(View v)
    {
        // Closing the option view resets the view state and closes one overlay level.
        this.resetViewState();
    }

    /** Set split direction */
    public void onSplitDirectClick(View view)
    {
        // The direction list preselects index 1 for right-to-left and 0 otherwise.
        AlertDialog.Builder builder = FileUtils.createDialogBuilder( this );
        builder.setSingleChoiceItems( R.array.arrViewDirect_Image, ViewerHelper.isViewRight() ? 1 : 0, (dialog, which) ->
        {
            onSplitDirectSelected(dialog, which);
        } );
        ThemeHelper.applyDialogBackground( builder );
    }

    /** Select split mode */
    public void onSplitModeClick(View v)
    {
        AlertDialog.Builder builder = FileUtils.createDialogBuilder(this);
        builder.setSingleChoiceItems(R.array.arrImageSplit, ViewerHelper.getSplitType().getCode(), (dialog, which) ->
        {
            onSplitModeSelected(dialog, which);
        });
        ThemeHelper.applyDialogBackground( builder );
    }

    /** Handle window insets */
    public WindowInsets onApplyInsets(View view, WindowInsets insets)
    {
        // Forwards the insets to onCutoutChanged and returns them unchanged.
        onCutoutChanged(view, insets);
        return insets;
    }

    /**
     * Supplies the four option pages: split, margin, effect and etc. Each page is inflated on
     * demand, gets the common bindings, and then its page-specific bindings chosen by index.
     */
    private class OptionPagerAdapter extends androidx.viewpager.widget.PagerAdapter
    {
        final int[] pageLayouts =
                {
                        R.layout.layout_view_image_option_split,
                        R.layout.layout_view_image_option_margin,
                        R.layout.layout_view_image_option_effect,
                        R.layout.layout_view_image_option_etc};
        final LayoutInflater inflater;

        @Override
        public int getCount()
        {
            return pageLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view,
                         Object object)
        {
            // instantiateItem returns the inflated view itself, so a page and its key are compared
            // by identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int index )
        {
            View layout = inflater.inflate(pageLayouts[index], container, false);
            // The -1 width and height are MATCH_PARENT, so each page fills the pager.
            container.addView(layout, -1, -1);
            bindCommonOptions(layout);
            switch (index)
            {
                case 0:
                    bindSplitOptions(layout);
                    break;
                case 1:
                    bindMarginOptions(layout);
                    break;
                case 2:
                    bindEffectOptions(layout);
                    break;
                case 3:
                    bindEtcOptions(layout);
                    break;
            }

            return layout;
        }

        @Override
        public void destroyItem( ViewGroup container, int position, Object object )
        {
            container.removeView((View) object);
        }

        private OptionPagerAdapter(Context context)
        {
            super();

            // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
            inflater = (LayoutInflater) context.getSystemService( "layout_inflater" );
        }
    }

    private void onTextInfoClick(View view)
    {
        // Reads the ezView field directly rather than getEzView, so nothing happens until the view
        // has been cached. A running gesture is stopped; otherwise auto scroll starts.
        BookView currentView = this.ezView;
        if ( currentView != null )
        {
            if ( currentView.isGesturing() )
            {
                this.ezView.stopScroll( true );
            }
            else
            {
                this.ezView.startAutoScroll( true );
            }
        }
    }

    /**
     * Does nothing; onBackColorClick calls it first.
     */
    public void onNoActionClick(View view)
    {
    }

}
