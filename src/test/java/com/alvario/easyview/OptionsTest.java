/*
 * Drives the option screen with Robolectric. Each test starts the main screen on a temporary
 * storage root and follows its options button to the started actOption. It then works the option
 * pages by tapping views and picking items from the latest alert dialog, running the main looper
 * after each step. The tests cover settings that survive a restart, cache deletion, backup and
 * restore, setting, changing and deleting a PIN with the locked start, and theme colours on each
 * screen. The PIN helpers share static state, so pinScreen must run before result or recreation.
 */
package com.alvario.easyview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.PopupMenu;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import app.book.nav.FileUtils;
import app.book.nav.ServerProfile;
import com.alvario.easyview.o.R;
import com.alvario.easyview.support.ThemeHelper;
import com.alvario.easyview.support.ViewerHelper;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class OptionsTest {
    /**
     * Runs the tasks queued on the main looper, so clicks, dialogs and posted work take effect
     * before the next assertion.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The options button of the main screen's file page, followed to the started actOption. */
    static ActivityController<actOption> openOptions(actMain main) {
        main.findViewById(R.id.btnOption).performClick();
        // Takes the intent from the shadow's queue of started activities. It must name actOption,
        // or the screen that opens is not the option screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(actOption.class.getName(), intent.getComponent().getClassName());
        // setup() takes the new activity through its lifecycle up to resumed, so its views can be
        // found and clicked at once.
        ActivityController<actOption> c = Robolectric.buildActivity(actOption.class, intent).setup();
        idle();
        return c;
    }

    /**
     * Depth-first search like MainScreenTest.shows. It returns the first TextView whose text
     * matches exactly, or null if there is none, and visibility is not checked.
     */
    static View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Every tap idles the looper, so a dialog or page change it causes is present when the call
     * returns.
     */
    static void tap(Activity a, int id) { a.findViewById(id).performClick(); idle(); }

    static void choose(int which) {
        // Picks the item at zero-based position which in the most recent alert dialog. For
        // example, choose(1) picks the second entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static boolean on(Activity a, int id) { return ((CompoundButton) a.findViewById(id)).isChecked(); }

    /**
     * Set by pinScreen and read later: result() answers this request, and the locked-start test
     * recreates the PIN screen through pinCtl.
     */
    static Intent pinIntent;
    static ActivityController<actPassDialog> pinCtl;

    /** The PIN screen `from` started for a result (other started requests are skipped). */
    static actPassDialog pinScreen(Activity from) {
        Intent intent;
        // Skips any other activities started for a result. A request for actPassDialog must be
        // queued, or the loop cannot end normally.
        do intent = shadowOf(from).getNextStartedActivityForResult().intent;
        while (intent.getComponent() == null || !actPassDialog.class.getName().equals(intent.getComponent().getClassName()));
        pinIntent = intent;
        pinCtl = Robolectric.buildActivity(actPassDialog.class, intent).setup();
        idle();
        return pinCtl.get();
    }

    static void type(actPassDialog pass, String pin) {
        int[] ids = {R.id.btnNum_0, R.id.btnNum_1, R.id.btnNum_2, R.id.btnNum_3, R.id.btnNum_4,
                R.id.btnNum_5, R.id.btnNum_6, R.id.btnNum_7, R.id.btnNum_8, R.id.btnNum_9};
        // Maps each digit character to its button, so '7' minus '0' gives index 7. Only strings of
        // digits fit the array.
        for (char ch : pin.toCharArray()) tap(pass, ids[ch - '0']);
    }

    static void result(Activity from, actPassDialog pass) {
        // Delivers the PIN screen's result code, with no data, to the screen that started it,
        // matched through the recorded request intent.
        shadowOf(from).receiveResult(pinIntent, shadowOf(pass).getResultCode(), null);
        idle();
    }

    /** Types the PINs on the PIN screen started by `from` and hands its result back. */
    static void enterPin(Activity from, String... pins) {
        actPassDialog pass = pinScreen(from);
        for (String p : pins) type(pass, p);
        // All the PINs given must together finish the PIN screen. A sequence that leaves it open
        // fails here before any result is delivered.
        assertTrue(pass.isFinishing());
        result(from, pass);
    }

    @Test
    public void everyPageChangesItsSettingAndItSurvivesARestart() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        ActivityController<actOption> c = openOptions(Start.launch(root));
        actOption opt = c.get();
        tap(opt, R.id.txtOption_Design);
        assertTrue(opt.findViewById(R.id.layoutOption_Design).isShown());
        assertEquals(R.id.txtOptionTitle_Design, ((ViewGroup) opt.findViewById(R.id.layoutOption_Design)).getChildAt(0).getId());
        // The second keep-screen choice turns on FLAG_KEEP_SCREEN_ON for the option screen's own
        // window straight away.
        tap(opt, R.id.txtKeepScreen); choose(1);
        assertTrue((opt.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        tap(opt, R.id.txtViewLang); choose(1);
        assertEquals("English", text(opt, R.id.txtViewLang));
        tap(opt, R.id.txtFullScreen); choose(2);
        assertTrue((opt.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        tap(opt, R.id.txtSoftKeyColor); choose(2);
        assertEquals(Color.WHITE, opt.getWindow().getNavigationBarColor());
        tap(opt, R.id.txtScreenRotate); choose(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, opt.getRequestedOrientation());
        tap(opt, R.id.txtOptionButton_Position); choose(1);
        // Taps only when unchecked, so brightness ends enabled whatever state was stored before.
        if (!on(opt, R.id.chkBrightUse)) tap(opt, R.id.chkBrightUse);
        SeekBar bright = opt.findViewById(R.id.seekScreenBright);
        // Calls the listener directly as a user change. A progress of 70 gives a window brightness
        // of 0.7, and the restart later expects the bar at 70.
        shadowOf(bright).getOnSeekBarChangeListener().onProgressChanged(bright, 70, true);
        assertEquals(0.7f, opt.getWindow().getAttributes().screenBrightness, 0.001f);
        tap(opt, R.id.txtViewTitleBar);
        // The title-bar setting opens a custom dialog. Its radio button and check box are set
        // directly, then the positive button applies them.
        AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) title.findViewById(R.id.rgTitleBar_time_used)).setChecked(true);
        ((CheckBox) title.findViewById(R.id.chkTitleBar_Battery)).setChecked(true);
        title.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Back on a sub-page returns to the main option list rather than closing the screen.
        opt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(opt.findViewById(R.id.layoutOption_Main).isShown());
        tap(opt, R.id.txtOption_App);
        tap(opt, R.id.txtBackKey); choose(2);
        tap(opt, R.id.chkFileHighLight_Old);
        tap(opt, R.id.chkShowProcessMsg);
        // Leaves the current page so the next page's entry can be tapped. The click handler is
        // called directly with a null view.
        opt.btnOptionCloseClick(null);
        tap(opt, R.id.txtOption_Pass);
        tap(opt, R.id.chkProtectUse);
        opt.btnOptionCloseClick(null);
        tap(opt, R.id.txtOption_Network);
        tap(opt, R.id.chkNetwork_Down_Wifi);
        opt.btnOptionCloseClick(null);
        tap(opt, R.id.txtOption_TextView);
        assertTrue(opt.findViewById(R.id.layoutOption_Text).isShown());
        tap(opt, R.id.chkTextView_VolKey);
        tap(opt, R.id.txtTextView_Ani); choose(1);
        tap(opt, R.id.txtTextView_Touch);
        // Chooses the top-left touch zone, then action item 4 from the list it opens. After the
        // restart this is read back as the text viewer's action for zone 0, 0.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnTouchLeft_Top).performClick();
        idle();
        choose(4);
        opt.btnOptionCloseClick(null);
        tap(opt, R.id.layout_ImageView);
        tap(opt, R.id.chkImageView_ZoomKeep);
        tap(opt, R.id.txtImageView_BackColor); choose(2);
        assertEquals(1011, shadowOf(opt).getResultCode());
        // Taken before the screen is destroyed, so the restarted screen can be compared against
        // what this one showed.
        String[] labels = {text(opt, R.id.txtFullScreen), text(opt, R.id.txtSoftKeyColor), text(opt, R.id.txtKeepScreen), text(opt, R.id.txtScreenRotate), text(opt, R.id.txtOptionButton_Position),
                text(opt, R.id.txtBackKey), text(opt, R.id.txtTextView_Ani), text(opt, R.id.txtImageView_BackColor), text(opt, R.id.txtViewTitleBar)};
        boolean[] switches = {on(opt, R.id.chkFileHighLight_Old), on(opt, R.id.chkNetwork_Down_Wifi), on(opt, R.id.chkTextView_VolKey), on(opt, R.id.chkImageView_ZoomKeep), on(opt, R.id.chkProtectUse), on(opt, R.id.chkShowProcessMsg)};
        c.pause().stop().destroy();

        // Restart: an unsaved change is lost, the config file is read again at start.
        ViewerHelper.setKeyVolume(!switches[2]);
        ViewerHelper.initSettings(RuntimeEnvironment.getApplication());
        actOption again = openOptions(Start.launch(root)).get();
        assertArrayEquals(labels, new String[]{text(again, R.id.txtFullScreen), text(again, R.id.txtSoftKeyColor), text(again, R.id.txtKeepScreen), text(again, R.id.txtScreenRotate), text(again, R.id.txtOptionButton_Position),
                text(again, R.id.txtBackKey), text(again, R.id.txtTextView_Ani), text(again, R.id.txtImageView_BackColor), text(again, R.id.txtViewTitleBar)});
        assertEquals(70, ((SeekBar) again.findViewById(R.id.seekScreenBright)).getProgress());
        assertEquals(4, ViewerHelper.getTouchActionCode(app.book.nav.FileFormat.TEXT, 0, 0));
        assertArrayEquals(switches, new boolean[]{on(again, R.id.chkFileHighLight_Old), on(again, R.id.chkNetwork_Down_Wifi), on(again, R.id.chkTextView_VolKey), on(again, R.id.chkImageView_ZoomKeep), on(again, R.id.chkProtectUse), on(again, R.id.chkShowProcessMsg)});
        // The back-key choice made on the app page, item 2, must have been saved.
        assertEquals(2, ViewerHelper.getKeyBack());
    }

    @Test
    public void cacheDeleteEmptiesTheFileCacheButKeepsThumbnails() throws Exception {
        actOption opt = openOptions(Start.launch(Files.createTempDirectory("root").toFile())).get();
        File cached = new File(FileUtils.getCacheFolder(opt, ServerProfile.ProtocolType.FTP), "book.txt");
        File thumb = new File(FileUtils.getCacheFolder(opt, ServerProfile.ProtocolType.ICON), "book.png");
        Files.writeString(cached.toPath(), "0123456789");
        Files.writeString(thumb.toPath(), "png");
        tap(opt, R.id.txtOption_App);
        tap(opt, R.id.txtCacheDeleteInfo);
        assertFalse(cached.exists());
        assertTrue(thumb.exists());
        assertEquals("10 B of cache files deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupThenRestoreBringsTheThemeBack() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        ActivityController<actOption> c = openOptions(Start.launch(root));
        actOption opt = c.get();
        tap(opt, R.id.txtOption_Design);
        // Theme index 3 is "pink" in the order the theme test uses, and index 5 is "blue", so the
        // restore must bring back pink.
        tap(opt, R.id.txtAppTheme); choose(3);
        opt.btnOptionCloseClick(null);
        tap(opt, R.id.txtOption_ConfigBackup);
        // The backup is written into the storage root under an easyview_*.ezvcfg name, and exactly
        // one must exist.
        File[] backups = root.listFiles((d, n) -> n.startsWith("easyview_") && n.endsWith(".ezvcfg"));
        assertEquals(1, backups.length);
        tap(opt, R.id.txtOption_Design);
        tap(opt, R.id.txtAppTheme); choose(5);
        assertEquals("blue", ViewerHelper.getThemeName());
        opt.btnOptionCloseClick(null);
        // The restore entry is found by its label, and the first item of the popup it opens is
        // picked through the popup's listener.
        byText(opt.getWindow().getDecorView(), "Restore settings").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        idle();
        assertEquals("pink", ViewerHelper.getThemeName());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog shown after restoring finishes the option screen.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(opt.isFinishing());
    }

    @Test
    public void pinIsSetChangedAndDeletedAndLocksTheStart() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        actOption opt = openOptions(Start.launch(root)).get();
        tap(opt, R.id.txtOption_Pass);
        tap(opt, R.id.txtAppPass);
        enterPin(opt, "1234", "1111", "1234"); // a mistyped confirmation is refused, the retry counts
        assertEquals("1234", ViewerHelper.loadPassword(opt));
        tap(opt, R.id.txtAppPass);
        // A change asks for the current PIN first, then the new one twice.
        enterPin(opt, "1234", "5678", "5678");
        assertEquals("5678", ViewerHelper.loadPassword(opt));
        opt.btnOptionCloseClick(null);
        tap(opt, R.id.txtOption_App);
        tap(opt, R.id.txtBackKey); choose(1); // go home
        tap(opt, R.id.txtFileCloseConfirm); choose(0); // close a file at once

        // Start with the lock (storage access granted): a wrong PIN is refused, the right one unlocks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK", "android.permission.VIBRATE",
                "com.android.launcher.permission.INSTALL_SHORTCUT", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
        // Cleared before launch, so the later check shows that unlocking set it again.
        ViewerHelper.trialMode = false;
        actMain main = Start.launch(root);
        actPassDialog pass = pinScreen(main);
        type(pass, "0000");
        // A wrong four-digit PIN keeps the screen open and empties the first digit field.
        assertFalse(pass.isFinishing());
        assertEquals("", text(pass, R.id.txtPass1));
        // A file sent to the locked screen opens nothing until the right PIN.
        File sent = new File(root, "sent.txt");
        Files.writeString(sent.toPath(), "Sent to the locked app.");
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent)));
        idle();
        // Drains every activity started since the file was sent. None may be a viewer while the
        // lock is up.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
            assertFalse(String.valueOf(started.getComponent()).contains("actView"));
        type(pass, "56");
        pass = pinCtl.recreate().get(); // turning the screen keeps the digits typed so far
        type(pass, "78");
        // Once the right PIN's result arrives, the held file opens in the text viewer, with its
        // path in the "file" extra.
        result(main, pass);
        assertTrue(ViewerHelper.trialMode);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(actViewText.class.getName(), opened.getComponent().getClassName());
        assertEquals(sent.getPath(), opened.getStringExtra("file"));
        // Back in the text viewer follows the file-close setting: it closes at once.
        actViewText viewer = Robolectric.buildActivity(actViewText.class, opened).setup().get();
        idle();
        // The back-key setting of 1 and the close choice of 0 made earlier mean one back press
        // finishes the viewer without a question.
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(viewer.isFinishing());
        // Cancel leaves the app.
        ViewerHelper.trialMode = false;
        main = Start.launch(root);
        pass = pinScreen(main);
        // Cancelling the PIN screen hands back a result that makes the main screen finish.
        pass.onBackPressed();
        result(main, pass);
        assertTrue(main.isFinishing());

        // Uses the option screen opened at the start of the test, which is still on its PIN page.
        // Deleting needs the current PIN once and leaves an empty stored password.
        byText(opt.getWindow().getDecorView(), "Delete PIN").performClick();
        idle();
        enterPin(opt, "5678");
        assertEquals("", ViewerHelper.loadPassword(opt));
    }

    /** The colour the screen shows near its lower right corner, away from text. */
    static int back(Activity a) {
        // Draws the whole window into an ARGB bitmap and samples a point 3/4 across and 4 px above
        // the bottom. For example, an 800 by 1400 view is sampled at (600, 1396).
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(v.getWidth() * 3 / 4, v.getHeight() - 4);
    }

    static boolean readable(int text, int back) {
        // A rough check on relative luminance, which runs from 0 to 1. Black on white differs by 1
        // and passes, while white on 0xFFF5F5F5 differs by about 0.09 and fails.
        return Math.abs(Color.luminance(text) - Color.luminance(back)) > 0.4f;
    }

    @Test
    public void everyThemeColoursEveryScreen() throws Exception {
        MainJobsTest jobs = new MainJobsTest();
        jobs.fresh(); // no folder remembered by an earlier test
        jobs.file("a.txt", "a");
        File root = jobs.root;
        actOption opt = openOptions(Start.launch(root)).get();
        ViewerHelper.setKeyBack(0);
        String[] names = {"black", "dark", "light", "pink", "brown", "blue"};
        // Indexed like names, because choose(i) picks the i-th theme in the list. passBacks holds
        // the PIN screen's background for each theme.
        int[] backs = {0xFF000000, 0xFF303030, 0xFFFFFFFF, 0xFFFCE4EC, 0xFF3E2723, 0xFF0D2B4E};
        int[] passBacks = {0xFF202020, 0xFF303030, 0xFFF5F5F5, 0xFFF8BBD0, 0xFF4E342E, 0xFF0D47A1};
        for (int i = 0; i < names.length; i++) {
            tap(opt, R.id.txtOption_Design);
            tap(opt, R.id.txtAppTheme); choose(i);
            opt.btnOptionCloseClick(null);
            assertEquals(names[i], ThemeHelper.getCurrentTheme());
            assertEquals(backs[i], back(opt));
            assertTrue(readable(((TextView) opt.findViewById(R.id.txtOption_Design)).getCurrentTextColor(), backs[i]));
            assertTrue(readable(((TextView) opt.findViewById(R.id.txtAppPassDel)).getCurrentTextColor(), backs[i]));
            actMain main = Start.launch(root);
            assertEquals(backs[i], back(main));
            // The main screen's dialogs: sort, server editor, rename and the exit question
            main.findViewById(R.id.layerMainDevice_SD).performClick(); // the phone's storage, whatever the tests before it opened
            MainJobsTest.click(main, R.id.btnToolBar_Sort);
            // The Dialog overload asserts by itself, so its boolean-free calls still fail the test
            // on poor contrast.
            readable(ShadowDialog.getLatestDialog(), names[i] + " sort");
            main.btnMainDevice_AddClick(main.findViewById(R.id.btnMainDevice_Add));
            MainJobsTest.menu("FTP");
            readable(ShadowDialog.getLatestDialog(), names[i] + " server");
            MainJobsTest.rowMenu(main, "a.txt", R.string.file_rename);
            readable(ShadowDialog.getLatestDialog(), names[i] + " rename");
            // Back on the main screen raises the exit question. Dismissing it keeps later dialogs
            // from stacking on it.
            MainJobsTest.back(main);
            readable(ShadowDialog.getLatestDialog(), names[i] + " exit");
            ShadowDialog.getLatestDialog().dismiss();
            tap(opt, R.id.txtOption_Pass);
            tap(opt, R.id.txtAppPass);
            actPassDialog pass = pinScreen(opt);
            assertEquals(passBacks[i], back(pass));
            assertTrue(readable(((TextView) pass.findViewById(R.id.txtDialog_Pass_Title)).getCurrentTextColor(), passBacks[i]));
            opt.btnOptionCloseClick(null);
            tap(opt, R.id.txtOption_Design);
            tap(opt, R.id.txtAppTheme);
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            // The theme list's window background must be a plain ColorDrawable for this cast, and
            // its first row is read against that colour.
            int listBack = ((ColorDrawable) list.getWindow().getDecorView().getBackground()).getColor();
            assertTrue(readable(((TextView) list.getListView().getChildAt(0)).getCurrentTextColor(), listBack));
            list.dismiss();
            opt.btnOptionCloseClick(null);
        }
    }

    /** Each text of a dialog against the dialog's own background: WCAG contrast at least 4.5:1. */
    static void readable(android.app.Dialog d, String what) {
        // The background must be a plain ColorDrawable. TextViews are collected from the decor by
        // MainJobsTest.all into a fresh list.
        View decor = d.getWindow().getDecorView();
        int back = ((ColorDrawable) decor.getBackground()).getColor();
        for (TextView t : MainJobsTest.all(decor, TextView.class, 0, new java.util.ArrayList<>())) {
            // An empty field with a hint is judged by its hint colour, since the hint is what
            // shows.
            int c = t.getText().length() == 0 && t.getHint() != null ? t.getCurrentHintTextColor() : t.getCurrentTextColor();
            // Disabled views are skipped. calculateContrast gives (L1 + 0.05) / (L2 + 0.05), so
            // black on white is 21 and a ratio under 4.5 fails with both colours in the message.
            if (t.isEnabled())
                assertTrue(what + " \"" + t.getText() + "\" " + Integer.toHexString(c) + " on " + Integer.toHexString(back),
                        androidx.core.graphics.ColorUtils.calculateContrast(c, back) >= 4.5);
        }
    }
}
