/*
 * Runs the main screen: a tab bar over a five-page ViewPager2 of file pages, a list of saved
 * remote devices, buttons for local storage roots, and an ad banner. Most control passes through
 * one main-looper Handler. Pages, dialogs and transfer tasks post integer codes to it.
 * handleMessage acts on the UI codes, then offers each code that breaks out of its switch to the
 * page adapter, and finally to handleCommand, which handles task results numbered 5000 and up.
 * Shared state sits in static tab, pager and adapter fields and in ViewerHelper statics: the
 * selected tab, last folder, pending file and the trialMode unlock flag. initTabs must create the
 * handler before the adapter, which is built with it.
 */
package com.alvario.easyview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.cache.DropboxFileService;
import com.alvario.easyview.cache.FileTaskController;
import com.alvario.easyview.cache.FtpSupport;
import com.alvario.easyview.cache.GoogleDriveClient;
import com.alvario.easyview.cache.OneDriveStorage;
import com.alvario.easyview.cache.SftpClient;
import com.alvario.easyview.cache.SmbCacheStore;
import com.alvario.easyview.cache.WebDavStorage;
import com.alvario.easyview.list.AppInfo;
import com.alvario.easyview.list.DeviceListAdapter;
import com.alvario.easyview.list.DeviceListModel;
import com.alvario.easyview.dialog.AppPickerDialog;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.DeviceEditDialog;
import com.alvario.easyview.dialog.FileInfoDialog;
import com.alvario.easyview.filebrowser.FilePageController;
import com.alvario.easyview.filebrowser.FindPage;
import com.alvario.easyview.filebrowser.FolderPage;
import com.alvario.easyview.filebrowser.PagerAdapter;
import com.alvario.easyview.filebrowser.PathPage;
import com.alvario.easyview.filebrowser.RecentPage;
import com.alvario.easyview.filebrowser.RootPage;
import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.easyview.noti.NotificationHelper;
import com.alvario.easyview.res.R;
import com.alvario.easyview.support.AdManager;
import com.alvario.easyview.support.AnalyticsLogger;
import com.alvario.easyview.support.Colors;
import com.alvario.easyview.support.ConfirmPolicy;
import com.alvario.easyview.support.ContentType;
import com.alvario.easyview.support.FileOperation;
import com.alvario.easyview.support.LaunchAction;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.PinDialog;
import com.alvario.easyview.support.Settings;
import com.alvario.easyview.support.ThemeHelper;
import com.alvario.easyview.support.ViewerHelper;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.book.nav.ExpandableSearchList;
import app.book.nav.FileSearch;
import app.book.nav.FileUtils;
import app.book.nav.LaunchIntent;
import app.book.nav.LibraryEntry;
import app.book.nav.PermissionHelper;
import app.book.nav.ServerProfile;
import app.book.nav.TextBuffer;
import app.task.TaskQueues;

/**
 * The tab bar, pager, adapter and page list are static, so a recreated activity overwrites them in
 * initTabs instead of holding its own copies.
 */
public class actMain extends AppCompatActivity {
	 private static TabLayout tabLayout;
	 private static ViewPager2 viewPager;
	 private static PagerAdapter pagerAdapter;
	 /**
	  * initTabs refills this list, and its order fixes the indices the rest of the class passes to
	  * getPage. Index 0 is the page that openPath and goToParentFolder drive, and indices 1 to 4
	  * are the pages reloaded by reloadHistory, reloadFavor, reloadBookmarks and reloadFind.
	  */
	 private static final ArrayList<FilePageController> pages;
	 /**
	  * Holds this activity for the anonymous listeners below, where a bare this would be the
	  * listener object.
	  */
	 private final Activity activity;
	 private final AdManager bannerAds;
	 private ServerProfile.ProtocolType selectedType;
	 /**
	  * Row of the device last clicked or long-clicked. It is -1 before any click, and
	  * refreshDeviceList resets it to 0. Duplicate checks use it to skip the row being edited, and
	  * moveDeviceUp/moveDeviceDown use it as the adapter row to swap.
	  */
	 private int selectedDeviceIndex;
	 private PermissionHelper permissionRequester;
	 private Handler handler;
	 /**
	  * True while a file from the launch intent is being opened. openViewer passes it to the
	  * transfer holder's openFile as its last argument.
	  */
	 private boolean autoOpening;
	 /**
	  * Makes initApp's setup run once. It is cleared when preferences are found not ready and in
	  * onSaveInstanceState, so the next initApp runs the setup again.
	  */
	 private boolean initialized;
	 /**
	  * Non-null when the activity was recreated from saved state, in which case autoOpenLastFile
	  * opens nothing.
	  */
	 private Bundle savedState;
	 /**
	  * Set on every key down. onKeyUp handles back only when this is set, and onKeyLongPress
	  * clears it, so the release that ends a long press does not run the back logic a second time.
	  */
	 private boolean keyDownSeen;
	 /**
	  * Time of the previous back press under key-back mode 3. It is reset to 0 after an exit, so
	  * the next press starts a new pair.
	  */
	 private long lastBackPressTime;
	 /**
	  * Time of the last accepted reload button press, used for the 500 ms debounce.
	  */
	 private long lastReloadTime;
	 private LinearLayout bannerLayout;
	 /**
	  * Action of the most recent showConfirmDialog call. The dialog listener reads it when the
	  * user confirms, not when the dialog is shown, so the latest call decides what a confirmation
	  * does.
	  */
	 private LaunchAction dialogType;
	 private DeviceListAdapter deviceList;

	static {
		pages = new ArrayList<>();
		tabLayout = null;
		viewPager = null;
		pagerAdapter = null;
	}

	/**
	 * Builds the AdManager here, before onCreate, so initBanner only configures it. The confirm
	 * action defaults to APP_EXIT, and the help protocol defaults to FTP.
	 */
	public actMain() {
		activity = this;
		bannerAds = new AdManager(this);
		handler = null;
		autoOpening = false;
		initialized = false;
		keyDownSeen = false;
		lastBackPressTime = 0L;
		lastReloadTime = 0L;
		dialogType = LaunchAction.APP_EXIT;
		selectedType = ServerProfile.ProtocolType.FTP;
		selectedDeviceIndex = -1;
		permissionRequester = null;
	}

	 /**
	  * Clears the transfer holder's cache and ignores any failure, so callers can run it before
	  * every domain switch without their own guard.
	  */
	 private void resetRemoteSession() {
		try {
			ViewerHelper.transferStateHolder().clearCache(this);
		} catch (Exception e) {
		}
	}

	 private void showConfirmDialog(LaunchAction whichAction) {
		showConfirmDialog(whichAction, "");
	}

	 /**
	  * Forces a full reload of the page under the selected tab.
	  */
	 private boolean refreshCurrentPage() {
		return refreshPage(true);
	}

	 /**
	  * Returns false instead of throwing when the adapter is missing or the selected index has no
	  * page.
	  */
	 private boolean refreshPage(boolean reload) {
		try {
			return pagerAdapter.getPage(getSelectedTab()).reload(reload);
		} catch (Exception unused) {
			return false;
		}
	}

	 /**
	  * Works only on tab 0. If ViewerHelper.lastFolder, normalized with null turned into empty, is
	  * not an absolute path, the remote session is reset first. The back key uses the page's
	  * refreshPage result to decide between staying put and showing the exit dialog.
	  */
	 private boolean goToParentFolder() {
		boolean moved = false;
		try {
			if (getSelectedTab() != 0) {
				return false;
			}
			if (!PathResolver.isAbsolutePath(this, FileUtils.nullToEmpty(PathResolver.normalizePath(this, ViewerHelper.lastFolder)))) {
				resetRemoteSession();
			}
			moved = pagerAdapter.getPage(0).refreshPage();
		} catch (Exception unused) {
		}
		return moved;
	}

	 /**
	  * When preferences are not ready, the settings are reloaded and initialized is cleared so the
	  * rest runs again. Otherwise a second call returns at once. The steps apply orientation and
	  * theme, show the storage row, and rebuild the device list.
	  */
	 private void initApp() {
		if (!ViewerHelper.isPrefsReady()) {
			initialized = false;
			ViewerHelper.initSettings(this);
		}
		if (initialized) {
			return;
		}
		initialized = true;
		ViewerHelper.refreshAll(this, false);
		ViewerHelper.applyExtraOrientation(this);
		applyThemeColors(false);
		ViewerHelper.setDeviceShow(true);
		updateStorageLayer();
		refreshDeviceList();
	}

	 /**
	  * Returns at once when already unlocked (trialMode true). With a saved password it shows the
	  * PIN dialog in CHECK_EXIT mode, and the PIN result arrives later. With no password it
	  * unlocks right away and posts 2300 so the auto-open runs on the handler.
	  */
	 private void checkExitDialog() {
		if (ViewerHelper.trialMode) {
			return;
		}
		String password = ViewerHelper.loadPassword(this);
		if (!ViewerHelper.trialMode && !password.isEmpty()) {
			PinDialog.showDialog(this, PinDialog.Mode.CHECK_EXIT);
		} else {
			ViewerHelper.trialMode = true;
			postMessage(2300);
		}
	}

	 /**
	  * Reports true only when hiding the current page's view made a change. The page then gets
	  * onRefresh(null). The back-key chain relies on this result to stop after closing one layer.
	  */
	 private boolean dismissPageDialog() {
		if (pagerAdapter != null) {
			try {
				if (FileUtils.hide(pagerAdapter.getPageView(getSelectedTab()))) {
					pagerAdapter.getPage(getSelectedTab()).onRefresh(null);
					return true;
				}
			} catch (Exception unused) {
			}
		}
		return false;
	}

	 /**
	  * Deletes temporary files. In debug mode it also deletes the whole cache folder for protocol
	  * NONE. onDestroy calls it only when the activity is finishing.
	  */
	 private void finalizeSession() {
		FileUtils.clearTempFiles(this);
		if (ViewerHelper.debugMode) {
			try {
				FileUtils.deleteFolder(this, FileUtils.getCacheFolder(this, ServerProfile.ProtocolType.NONE));
			} catch (Exception unused) {
			}
		}
	}

	 /**
	  * Falls back from the tab bar, to the adapter's selectedIndex, to ViewerHelper.selectedTab,
	  * so a position is available before the views exist and after an exception.
	  */
	 private int getSelectedTab() {
		try {
			if (tabLayout != null) {
				return tabLayout.getSelectedTabPosition();
			}
			return pagerAdapter != null ? pagerAdapter.selectedIndex : ViewerHelper.selectedTab;
		} catch (Exception unused) {
			return ViewerHelper.selectedTab;
		}
	}

	 /**
	  * Applies the theme from settings, then repaints backgrounds and icons unless the theme is
	  * black and preserve is false. In that black case only switchTab and the tab text colors run.
	  * An unparsable color string makes Color.parseColor throw, which ends the method early.
	  */
	 private void applyThemeColors(boolean preserve) {
		TabLayout tabs;
		try {
			ThemeHelper.applyThemeFromSettings(this, preserve);
			// For example, a black theme with preserve false skips the custom colors below, while
			// the same theme with preserve true still applies them.
			if (preserve || !ThemeHelper.getCurrentTheme().equalsIgnoreCase("black")) {
				String valueB = FileUtils.getString(this, Colors.valueB);
				// A stored color that is missing or empty leaves that view's background as it is.
				if (valueB != null && !valueB.isEmpty()) {
					ThemeHelper.setBackgroundColorsByIds(this, false, Color.parseColor(valueB), R.id.layerDialog_Main);
				}
				String valueC = FileUtils.getString(this, Colors.valueC);
				if (valueC != null && !valueC.isEmpty()) {
					ThemeHelper.setBackgroundColorsByIds(this, false, Color.parseColor(valueC), R.id.txtDialogAppName);
				}
				ThemeHelper.setBackgroundStyleByIds(this, "btn_round_black", false, R.id.btnToolBar_SD, R.id.btnToolBar_History, R.id.btnToolBar_Favor, R.id.btnToolBar_Bookmark, R.id.btnToolBar_Find);
				ThemeHelper.setBackgroundColorsByIds(this, true, Color.parseColor("#00000000"), R.id.txtMainDevice_SD, R.id.txtMainDevice_ExtSD, R.id.txtMainDevice_USB, R.id.txtDevice_Name, R.id.txtDownFile, R.id.txtDownProgress, R.id.tabMain, R.id.tabSD, R.id.tabHistory, R.id.tabFavor, R.id.tabBookmark, R.id.tabFind);
				if (tabLayout != null) {
					int colorText2 = Color.parseColor(Colors.colorText);
					// Selected and unselected tab text get the same color, so only the indicator
					// marks the selected tab.
					tabLayout.setTabTextColors(Color.parseColor(Colors.colorText), colorText2);
				}
				ThemeHelper.setBackgroundStyleByIds(this, "btn_rect_black2", true, R.id.btnFile_FindType, R.id.btnFile_Find);
				ThemeHelper.setBackgroundStyleByIds(this, "btn_rect_trans_device", true, R.id.layerMainDevice_SD, R.id.layerMainDevice_ExtSD, R.id.layerMainDevice_USB, R.id.btnMainDevice_Add);
				ThemeHelper.setIconById(this, R.id.imgMainDevice_SD, "ic_device_sd");
				ThemeHelper.setIconById(this, R.id.imgMainDevice_USB, "ic_device_usb");
				TextView textView = (TextView) findViewById(R.id.txtMainDevice_SD);
				if (textView != null) {
					// Shortens the internal storage label to 12 characters.
					textView.setText(FileUtils.truncate(textView.getText().toString(), 12));
				}
				// switchTab reloads every page, so a theme change also redraws the lists.
				switchTab(getSelectedTab(), preserve);
				return;
			}
			// This is the black theme without preserve: only the tab text and page reload happen,
			// outside the try above.
			tabs = tabLayout;
		} catch (Exception unused) {
			return;
		}
		if (tabs != null) {
			try {
				switchTab(getSelectedTab(), preserve);
				int colorText = Color.parseColor(Colors.colorText);
				tabLayout.setTabTextColors(Color.parseColor(Colors.colorText), colorText);
			} catch (Exception unused) {
			}
		}
	}

	 private void setupListeners() {
	}

	 /**
	  * Returns null when there is no adapter or the lookup throws. Callers such as onTabMenu_Find
	  * null-check the result before use.
	  */
	 private ExpandableSearchList getPage(int index) {
		try {
			if (pagerAdapter != null) {
				return pagerAdapter.getPageController(index);
			}
		} catch (Exception unused) {
		}
		return null;
	}

	 private ExpandableSearchList currentPage() {
		return getPage(getSelectedTab());
	}

	 /**
	  * On tab 0 the path loads at once and the page's result is returned. On any other tab the
	  * path is stored in ViewerHelper.lastFolder and 2041 is posted, which loads it on page 0 and
	  * switches to tab 0. That branch returns true before the load happens.
	  */
	 private boolean openPath(String arg) {
		try {
			if (getSelectedTab() != 0) {
				ViewerHelper.lastFolder = arg;
				postMessage(2041);
				return true;
			}
			return pagerAdapter.getPage(0).loadPath(arg);
		} catch (Exception unused) {
			return false;
		}
	}

	 /**
	  * Hands the code to FileUtils.sendMessage with this activity's handler, which is null until
	  * initHandler runs.
	  */
	 private void postMessage(int msgType) {
		FileUtils.sendMessage(handler, msgType);
	}

	 /**
	  * Each of these four reloads one fixed page index and turns any exception into false.
	  */
	 private boolean reloadHistory() {
		try {
			return pagerAdapter.getPage(1).reloadList();
		} catch (Exception unused) {
			return false;
		}
	}

	 private boolean reloadFavor() {
		try {
			return pagerAdapter.getPage(2).reloadList();
		} catch (Exception unused) {
			return false;
		}
	}

	 private boolean reloadBookmarks() {
		try {
			return pagerAdapter.getPage(3).reloadList();
		} catch (Exception unused) {
			return false;
		}
	}

	 private boolean reloadFind() {
		try {
			return pagerAdapter.getPage(4).reloadList();
		} catch (Exception unused) {
			return false;
		}
	}

	 /**
	  * Re-publishes the handler on every message. Codes that return inside the switch (1000,
	  * 30000, 2300, 2504, 2012 and 2041 to 2045) stop there. Codes that break go on to the page
	  * adapter and then to handleCommand. For example, 2001 refreshes the current page, and if the
	  * adapter does not claim it, handleCommand returns false because 2001 is below 5000.
	  */
	 private boolean handleMessage(Message msg) {
		try {
			ViewerHelper.setMainHandler(handler);
			switch (msg.what) {
				case 1000:
					return true;
				case 30000:
					ViewerHelper.transferStateHolder().onAuthComplete(this);
					return true;
				// Unlocks the screen and runs the auto-open before clearing the task queues. Each
				// step has its own catch, so a failed open still clears the queues.
				case 2300:
					ViewerHelper.trialMode = true;
					try {
						autoOpenLastFile();
					} catch (Exception ignored) {
					}
					try {
						TaskQueues.clearAll();
					} catch (Exception ignored) {
					}
					return true;
				case 2504: {
					// A VIEW or SEND intent handed to the running screen through onNewIntent. While
					// locked it opens nothing: the kept intent opens after the PIN (2300).
					String path = LaunchIntent.getSharedPath(this);
					if (path == null || path.isEmpty()) {
						path = LaunchIntent.getViewPath(this, "");
					}
					if (ViewerHelper.trialMode && path != null && !path.isEmpty()) {
						TaskQueues.clearAll();
						openViewer(path);
					}
					return true;
				}
				// Re-enables thumbnails and reapplies orientation and theme with preserve, then
				// reloads every page and refreshes the current list. It then posts 2001 for a
				// second, tab-aware refresh.
				case 1999:
					FileRowRenderer.setThumbEnabled(true);
					ViewerHelper.applyExtraOrientation(this);
					applyThemeColors(true);
					try {
						pagerAdapter.reloadAll();
					} catch (Exception ignored) {
					}
					try {
						pagerAdapter.getCurrentList().refresh();
					} catch (Exception ignored) {
					}
					postMessage(2001);
					break;
				case 2000:
					try {
						currentPage().refreshUi();
					} catch (Exception ignored) {
					}
					break;
				case 2001:
					try {
						// Tabs 1 to 3 reload their lists without forcing, and the other tabs only
						// redraw.
						if (getSelectedTab() != 1 && getSelectedTab() != 2 && getSelectedTab() != 3) {
							if (currentPage() != null) {
								currentPage().refreshUi();
							}
						} else {
							refreshPage(false);
						}
					} catch (Exception ignored) {
					}
					break;
				// 2010 and 2011 step to the next and previous file, posting 2012 or 2020 in turn.
				case 2010:
					navigateFile(true);
					break;
				case 2011:
					navigateFile(false);
					break;
				case 2012:
					// An unparsable pending file returns false, and the message is not offered to
					// the adapter or handleCommand.
					LibraryEntry entry = LibraryEntry.parse(ViewerHelper.pendingFile);
					if (entry == null) {
						return false;
					}
					showConfirmDialog(LaunchAction.OPEN_NEXT, entry.getPath());
					return true;
				// 2020, 2022 and 2023 open the pending file with the AUTO, IMAGE and TEXT types.
				case 2020:
					openFile(ViewerHelper.pendingFile, ContentType.AUTO);
					break;
				case 2022:
					openFile(ViewerHelper.pendingFile, ContentType.IMAGE);
					break;
				case 2023:
					openFile(ViewerHelper.pendingFile, ContentType.TEXT);
					break;
				case 2041:
					try {
						// Loads the folder that openPath stored while another tab was selected.
						// The tab switch below runs even if the load throws.
						pagerAdapter.getPage(0).loadPath(ViewerHelper.lastFolder);
					} catch (Exception ignored) {
					}
					selectTab(0, false);
					return true;
				case 2042:
					selectTab(1, false);
					return true;
				case 2043:
					selectTab(2, false);
					return true;
				case 2044:
					selectTab(3, false);
					return true;
				case 2045:
					selectTab(4, false);
					return true;
				// These two toasts come from navigateFile when there is no file beyond the first
				// or last one.
				case 2100:
					FileUtils.showToast(this, R.string.msg_file_open_first);
					break;
				case 2101:
					FileUtils.showToast(this, R.string.msg_file_open_last);
					break;
				case 2112:
					ViewerHelper.showProgress();
					break;
				case 2402:
					goHome();
					break;
				default:
					break;
			}
			// Page adapter gets the first chance to consume the message
			try {
				if (pagerAdapter != null && pagerAdapter.containsItem(msg.what)) {
					return true;
				}
			} catch (Exception ignored) {
			}
			return handleCommand(msg.what);
		} catch (Exception unused) {
			return false;
		}
	}

	 /**
	  * Sets the ad-free flag before the banner is added and initialized. onConfigurationChanged
	  * calls this again.
	  */
	 private void initBanner() {
		bannerAds.setAdFree(ViewerHelper.isAdFree());
		bannerLayout = (LinearLayout) findViewById(R.id.layoutBannerMain_Main);
		bannerAds.addBanner(bannerLayout);
		bannerAds.initialize(this);
	}

	 /**
	  * Stores the current tab in ViewerHelper.selectedTab before building the adapter. Click and
	  * long click parse each row's string back into a ServerProfile.
	  */
	 private void initDeviceList() {
		setSelectedType(getSelectedTab());
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.lvDevice);
		DeviceListModel deviceListModel = new DeviceListModel();
		deviceList = new DeviceListAdapter(this, recyclerView, deviceListModel);
		deviceList.setOnItemClickListener((view, position, value) -> onDeviceClick(view, position, value));
		deviceList.setOnItemLongClickListener((view, position, value) -> onDeviceLongClick(view, position, value));
	}

	 /**
	  * The handler runs on the main looper, so every posted code is handled on the UI thread.
	  * Publishing it lets ViewerHelper and other code post to this screen.
	  */
	 private void initHandler() {
		handler = new Handler(Looper.getMainLooper(), message -> handleMessage(message));
		ViewerHelper.setMainHandler(handler);
	}

	 /**
	  * Clears the cached storage paths so getStoragePath looks them up again. An external SD or
	  * USB root equal to the internal one, compared ignoring case, is treated as absent, so its
	  * row hides. For example, if USB resolves to the same path as SD, the USB row hides. A found
	  * root also seeds ViewerHelper.lastAction or ViewerHelper.language when that field is empty,
	  * and the storage buttons read those fields.
	  */
	 private void initStorageDevices() {
		FileUtils.sdPathCache = "";
		FileUtils.extSdPathCache = "";
		FileUtils.usbPathCache = "";
		String externalStoragePath = FileUtils.getStoragePath(this, "#SD");
		String extSoragePath = FileUtils.getStoragePath(this, "#EXT_SD");
		String usbStoragePath = FileUtils.getStoragePath(this, "#USB");
		if (!extSoragePath.isEmpty() && extSoragePath.equalsIgnoreCase(externalStoragePath)) {
			extSoragePath = "";
		}
		if (!usbStoragePath.isEmpty() && usbStoragePath.equalsIgnoreCase(externalStoragePath)) {
			usbStoragePath = "";
		}
		if (!extSoragePath.isEmpty() && ViewerHelper.lastAction.isEmpty()) {
			ViewerHelper.lastAction = extSoragePath;
		}
		if (!usbStoragePath.isEmpty() && ViewerHelper.language.isEmpty()) {
			ViewerHelper.language = usbStoragePath;
		}
		if (!extSoragePath.isEmpty()) {
			FileUtils.show(findViewById(R.id.layerMainDevice_ExtSD));
		} else {
			FileUtils.hide(findViewById(R.id.layerMainDevice_ExtSD));
		}
		if (!usbStoragePath.isEmpty()) {
			FileUtils.show(findViewById(R.id.layerMainDevice_USB));
		} else {
			FileUtils.hide(findViewById(R.id.layerMainDevice_USB));
		}
	}

	 /**
	  * The order matters. The handler must exist before the PagerAdapter receives it, and the
	  * device list must exist before initApp refreshes it. checkExitDialog runs here only when
	  * permissions are already granted. Otherwise onRequestPermissionsResult calls it after a
	  * grant.
	  */
	 private void initTabs() {
		tabLayout = (TabLayout) findViewById(R.id.tabMain);
		if (tabLayout != null) {
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					if (pagerAdapter != null) {
						pagerAdapter.selectedIndex = tab.getPosition();
					}
					// setCurrentItem to the page already shown does not fire onPageSelected, so in
					// that case and when there is no pager, onPageChanged is called directly.
					// Otherwise the pager callback calls it.
					if (viewPager == null || viewPager.getAdapter() == null) {
						onPageChanged(tab.getPosition(), false);
					} else if (viewPager.getCurrentItem() != tab.getPosition()) {
						viewPager.setCurrentItem(tab.getPosition(), false);
					} else {
						onPageChanged(tab.getPosition(), false);
					}
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {
					if (pagerAdapter != null) {
						pagerAdapter.selectedIndex = tab.getPosition();
					}
					// A reselect passes true, which makes selectDefaultDevice toggle the storage
					// row when tab 0 is reselected.
					onPageChanged(tab.getPosition(), true);
				}
			});
		}
		initBanner();
		requestPermissions();
		initStorageDevices();
		initHandler();
		initDeviceList();
		initApp();
		prepareLayout();
		updateMenuState(ViewerHelper.isMenuFileTop());
		setupListeners();
		viewPager = (ViewPager2) findViewById(R.id.viewPager);
		if (viewPager != null) {
			ArrayList<FilePageController> arrayList = pages;
			// Clears the static list before refilling it, so a recreated activity does not end up
			// with ten pages.
			arrayList.clear();
			arrayList.add(new PathPage());
			arrayList.add(new RootPage());
			arrayList.add(new FolderPage());
			arrayList.add(new RecentPage());
			arrayList.add(new FindPage());
			pagerAdapter = new PagerAdapter(this, arrayList, handler);
			pagerAdapter.attachPager(viewPager);
			viewPager.setAdapter(pagerAdapter);
			// Orientation 0 is ViewPager2's horizontal orientation.
			viewPager.setOrientation(0);
			// A limit of 10 keeps all five pages alive off screen, so switching tabs does not
			// rebuild them.
			viewPager.setOffscreenPageLimit(arrayList.size() + 5);
			viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					super.onPageScrolled(position, positionOffset, positionOffsetPixels);
					// Syncs the tab only once scrolling has settled with zero offset. selectTab
					// without force does nothing when the tab already matches.
					if (positionOffset == 0.0f && positionOffsetPixels == 0) {
						try {
							if (pagerAdapter != null) {
								pagerAdapter.selectedIndex = position;
							}
							selectTab(position, false);
						} catch (Exception unused) {
						}
					}
				}

				@Override
				public void onPageSelected(int page) {
					super.onPageSelected(page);
					onPageChanged(page, false);
				}
			});
		}
		if (isPermissionGranted()) {
			checkExitDialog();
		}
	}

	 /**
	  * Shows or hides the storage row to match the saved device-show setting.
	  */
	 private void updateStorageLayer() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.id_main_storage);
		if (linearLayout == null) {
			return;
		}
		if (ViewerHelper.isDeviceShow()) {
			FileUtils.show(linearLayout);
			return;
		}
		FileUtils.hide(linearLayout);
	}

	 /**
	  * Flips the row and saves the new state, so updateStorageLayer restores it the next time.
	  */
	 private void toggleStorageLayer() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.id_main_storage);
		if (linearLayout != null) {
			if (FileUtils.isVisible(linearLayout)) {
				FileUtils.hide(linearLayout);
				ViewerHelper.setDeviceShow(false);
			} else {
				FileUtils.show(linearLayout);
				ViewerHelper.setDeviceShow(true);
			}
		}
	}

	 /**
	  * With no requester yet, permissions count as granted.
	  */
	 private boolean isPermissionGranted() {
		PermissionHelper permissionHelper = permissionRequester;
		if (permissionHelper == null) {
			return true;
		}
		return permissionHelper.isGranted();
	}

	 /**
	  * Builds and requests the list only once per activity instance. Bluetooth is added only in
	  * pro mode, and the rest depends on the SDK level.
	  */
	 private void requestPermissions() {
		if (permissionRequester != null) {
			return;
		}
		permissionRequester = new PermissionHelper(this, R.string.msg_perm_title, R.string.msg_perm_msg);
		List<String> permissions = new ArrayList<>();
		permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
		permissions.add("android.permission.INTERNET");
		permissions.add("android.permission.ACCESS_NETWORK_STATE");
		permissions.add("android.permission.WAKE_LOCK");
		if (ViewerHelper.proEnabled) {
			permissions.add("android.permission.BLUETOOTH");
			permissions.add("android.permission.BLUETOOTH_ADMIN");
		}
		permissions.add("android.permission.VIBRATE");
		int sdkLevel = Build.VERSION.SDK_INT;
		if (sdkLevel >= 19) {
			permissions.add("com.android.launcher.permission.INSTALL_SHORTCUT");
		}
		if (sdkLevel >= 16) {
			permissions.add("android.permission.READ_EXTERNAL_STORAGE");
		}
		// The read-aloud notification (NotificationHelper) needs this from Android 13 on.
		if (sdkLevel >= 33) {
			permissions.add("android.permission.POST_NOTIFICATIONS");
		}
		permissionRequester.request(this, permissions);
	}

	 private void releaseResources() {
	}

	 /**
	  * Marks the screen unlocked and opens nothing after a recreate. A shared path wins over a
	  * view path. Without either, the last file is offered once per run (hasPendingIntent). Mode 1
	  * asks first, mode 2 opens directly, and any other mode opens nothing. onDestroy clears
	  * hasPendingIntent only when finishing.
	  */
	 private void autoOpenLastFile() {
		try {
			ViewerHelper.trialMode = true;
			if (savedState != null) {
				return;
			}
			prepareLayout();
			String path = LaunchIntent.getSharedPath(this);
			if (path == null || path.isEmpty()) {
				path = LaunchIntent.getViewPath(this, "");
			}
			if (path != null && !path.isEmpty()) {
				autoOpening = true;
				TaskQueues.clearAll();
				openViewer(path);
				return;
			}
			if (!ViewerHelper.hasPendingIntent) {
				LibraryEntry entry = ViewerHelper.getLastFile();
				if (entry == null) {
					return;
				}
				String lastFile = entry.toString();
				ViewerHelper.hasPendingIntent = true;
				int mode = ViewerHelper.getOpenLastMode();
				if (mode == 1) {
					showConfirmDialog(LaunchAction.OPEN_LAST, lastFile);
				} else if (mode == 2) {
					TaskQueues.clearAll();
					openViewer(lastFile);
				}
			}
		} catch (Exception ignored) {
		}
	}

	 /**
	  * Both popup dismiss handlers forward to the empty onNoActionClick.
	  */
	 private void onAddMenuDismissed(PopupMenu menu) {
		onNoActionClick(null);
	}

	 /**
	  * Item ids 40 to 47 match the menu built in btnMainDevice_AddClick. FTP, SFTP, SMB and WEBDAV
	  * open the editor. GDRIVE, DROPBOX and ONEDRIVE switch the transfer holder to a blank profile
	  * of that protocol and open its root without saving a device. An unsupported protocol shows a
	  * toast, and every id returns true.
	  */
	 private boolean onAddMenuClick(MenuItem item) {
		switch (item.getItemId()) {
			case 40:
				if (!FtpSupport.isSupported()) {
					FileUtils.showToast(this, R.string.msg_not_os_support);
					return true;
				}
				showDeviceEditor(null, ServerProfile.ProtocolType.FTP);
				break;
			case 41:
				if (!SftpClient.isSupported()) {
					FileUtils.showToast(this, R.string.msg_not_os_support);
					return true;
				}
				showDeviceEditor(null, ServerProfile.ProtocolType.SFTP);
				break;
			case 42:
				if (!SmbCacheStore.isSupported()) {
					FileUtils.showToast(this, R.string.msg_not_os_support);
					return true;
				}
				showDeviceEditor(null, ServerProfile.ProtocolType.SMB);
				break;
			case 43: {
				if (!GoogleDriveClient.isSupported()) {
					FileUtils.showToast(this, R.string.msg_not_os_support);
					return true;
				}
				// GDRIVE clears the cache and initializes the provider both before and after
				// switchToDomain, then switches again, which is the same sequence as request code
				// 30003 in onRequestPermissionsResult.
				resetRemoteSession();
				ViewerHelper.transferStateHolder().clearCache(this);
				ViewerHelper.transferStateHolder().getCurrentProvider().initialize(this);
				ServerProfile profile = new ServerProfile();
				profile.setProtocol(ServerProfile.ProtocolType.GDRIVE);
				ViewerHelper.transferStateHolder().switchToDomain(this, profile);
				try {
					ViewerHelper.transferStateHolder().clearCache(this);
					ViewerHelper.transferStateHolder().getCurrentProvider().initialize(this);
				} catch (Exception ignored) {
				}
				ViewerHelper.transferStateHolder().switchToDomain(this, profile);
				openPath(FileUtils.joinPath(profile.getDisplayName(), profile.getPath()));
				break;
			}
			case 44: {
				if (!DropboxFileService.isSupported()) {
					FileUtils.showToast(this, R.string.msg_not_os_support);
					return true;
				}
				resetRemoteSession();
				ServerProfile profile = new ServerProfile();
				profile.setProtocol(ServerProfile.ProtocolType.DROPBOX);
				ViewerHelper.transferStateHolder().switchToDomain(this, profile);
				ViewerHelper.transferStateHolder().getCurrentProvider().initialize(this);
				// Marks the new provider as needing login before its root path is opened.
				ViewerHelper.transferStateHolder().getCurrentProvider().needsLogin = true;
				openPath(FileUtils.joinPath(profile.getDisplayName(), profile.getPath()));
				break;
			}
			case 45:
				if (!WebDavStorage.isSupported()) {
					FileUtils.showToast(this, R.string.msg_not_os_support);
					return true;
				}
				showDeviceEditor(null, ServerProfile.ProtocolType.WEBDAV);
				break;
			case 46: {
				if (!OneDriveStorage.isSupported()) {
					FileUtils.showToast(this, R.string.msg_not_os_support);
					return true;
				}
				resetRemoteSession();
				ServerProfile profile = new ServerProfile();
				profile.setProtocol(ServerProfile.ProtocolType.ONEDRIVE);
				ViewerHelper.transferStateHolder().switchToDomain(this, profile);
				ViewerHelper.transferStateHolder().getCurrentProvider().initialize(this);
				ViewerHelper.transferStateHolder().getCurrentProvider().needsLogin = true;
				// ONEDRIVE also resets the stored account, so opening the root starts from a fresh
				// sign-in.
				ViewerHelper.transferStateHolder().getOneDriveProvider().resetAccount();
				openPath(FileUtils.joinPath(profile.getDisplayName(), profile.getPath()));
				break;
			}
			case 47:
				showAppPicker(null);
				break;
			default:
				break;
		}
		return true;
	}

	 /**
	  * Stores the row as selectedDeviceIndex before the menu opens, because the editor and the
	  * move arrows use it. Switch account (16) appears only for ONEDRIVE, and edit (12) only for
	  * protocols other than GDRIVE, DROPBOX and ONEDRIVE. Delete (13) and move (15) appear for
	  * every profile. An unparsable row returns false and shows no menu.
	  */
	 private boolean onDeviceLongClick(View view, int position, String value) {
		ServerProfile profile = ServerProfile.parse(value);
		if (profile == null) {
			return false;
		}
		selectedDeviceIndex = position;
		PopupMenu popup = new PopupMenu(this, view);
		Menu menu = popup.getMenu();
		ServerProfile.ProtocolType protocol = profile.getProtocol();
		ServerProfile.ProtocolType oneDrive = ServerProfile.ProtocolType.ONEDRIVE;
		if (protocol == oneDrive) {
			menu.add(1, 16, 0, FileUtils.getArrayString(this, R.array.arrPopupFtp, 0));
		}
		if (profile.getProtocol() != ServerProfile.ProtocolType.GDRIVE && profile.getProtocol() != ServerProfile.ProtocolType.DROPBOX && profile.getProtocol() != oneDrive) {
			menu.add(1, 12, 0, FileUtils.getArrayString(this, R.array.arrPopupFtp, 1));
		}
		menu.add(1, 13, 0, FileUtils.getArrayString(this, R.array.arrPopupFtp, 2));
		menu.add(1, 15, 0, FileUtils.getArrayString(this, R.array.arrPopupFtp, 3));
		popup.setOnMenuItemClickListener(item -> onDeviceMenuClick(profile, item));
		popup.setOnDismissListener(dismissed -> onDeviceMenuDismissed(dismissed));
		popup.show();
		return true;
	}

	 /**
	  * The profile comes from the long-clicked row, and the menu ids are those added in
	  * onDeviceLongClick. Edit sends APP profiles to the app picker and all other protocols to the
	  * server editor.
	  */
	 private boolean onDeviceMenuClick(ServerProfile profile, MenuItem item) {
		switch (item.getItemId()) {
			case 12:
				if (profile.getProtocol() == ServerProfile.ProtocolType.APP) {
					showAppPicker(profile);
					break;
				}
				showDeviceEditor(profile, profile.getProtocol());
				break;
			case 13: {
				AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
				builder.setTitle(FileUtils.getString(this, R.string.file_del_list)).setMessage(R.string.dlg_file_del_list)
						.setPositiveButton(FileUtils.getString(this, R.string.btn_ok), (dialog, which) -> onDeleteDeviceConfirmed(profile, dialog, which))
						.setNegativeButton(FileUtils.getString(this, R.string.btn_cancel), null);
				// The dismiss listener is set only from API 17, the level where
				// AlertDialog.Builder gained setOnDismissListener.
				if (Build.VERSION.SDK_INT >= 17) {
					builder.setOnDismissListener(dialog -> {
					});
				}
				ThemeHelper.applyDialogBackground(builder);
				break;
			}
			case 15:
				showMoveLayer(profile);
				break;
			case 16: {
				AlertDialog.Builder builder = FileUtils.newDialogBuilder(this);
				builder.setTitle(R.string.dlg_ftp_switch_account_title).setMessage(R.string.dlg_ftp_switch_account)
						.setPositiveButton(FileUtils.getString(this, R.string.btn_ok), (dialog, which) -> onSwitchAccountConfirmed(profile, dialog, which))
						.setNegativeButton(FileUtils.getString(this, R.string.btn_cancel), null);
				ThemeHelper.applyDialogBackground(builder);
				break;
			}
			default:
				break;
		}
		return true;
	}

	 private void onDeviceMenuDismissed(PopupMenu menu) {
		onNoActionClick(null);
	}

	 /**
	  * Resets the account and removes the saved device, then reuses the same profile object
	  * cleared to a bare ONEDRIVE profile named "onedrive". Its root becomes the provider's root
	  * path and is opened. Any failure stops the sequence where it happened.
	  */
	 private void onSwitchAccountConfirmed(ServerProfile profile, DialogInterface dialog, int which) {
		try {
			ViewerHelper.transferStateHolder().getOneDriveProvider().initialize(this);
			resetRemoteSession();
			ViewerHelper.transferStateHolder().getOneDriveProvider().resetAccount();
			ViewerHelper.removeDevice(this, profile);
			ViewerHelper.saveDevices(this);
			refreshDeviceList();
			profile.clear();
			profile.setProtocol(ServerProfile.ProtocolType.ONEDRIVE);
			profile.setName("onedrive");
			ViewerHelper.transferStateHolder().switchToDomain(this, profile);
			String path = FileUtils.joinPath(profile.getDisplayName(), profile.getPath());
			if (profile.getProtocol() == ServerProfile.ProtocolType.SMB || profile.getProtocol() == ServerProfile.ProtocolType.SMB2) {
				path = profile.getDisplayName();
			}
			ViewerHelper.transferStateHolder().getOneDriveProvider().setRootPath(path);
			openPath(path);
		} catch (Exception ignored) {
		}
	}

	 /**
	  * Removes and saves before rebuilding the list, and refreshes the page only on tabs 1 and 2.
	  */
	 private void onDeleteDeviceConfirmed(ServerProfile profile, DialogInterface dialog, int which) {
		ViewerHelper.removeDevice(this, profile);
		ViewerHelper.saveDevices(this);
		refreshDeviceList();
		if (getSelectedTab() == 1 || getSelectedTab() == 2) {
			refreshCurrentPage();
		}
	}

	 /**
	  * Records the protocol for the help button. A null profile opens the editor in add mode.
	  * onSave returns false to keep the dialog open after a duplicate or a failed add.
	  */
	 private void showDeviceEditor(ServerProfile profile, ServerProfile.ProtocolType type) {
		try {
			selectedType = type;
			new DeviceEditDialog(this, profile, type, selectedDeviceIndex, new DeviceEditDialog.DeviceDialogListener() {
				@Override
				public boolean onSave(DeviceEditDialog dialog, ServerProfile edited) {
					// Duplicate check skips the row being edited (selectedDeviceIndex; in add mode
					// none). A match anywhere else rejects the save with a toast, and nothing is stored.
					List<ServerProfile> devices = ViewerHelper.getDevices();
					if (devices != null) {
						for (int i = 0; i < devices.size(); i++) {
							if (profile == null || i != selectedDeviceIndex) {
								ServerProfile other = devices.get(i);
								if (other != null && other.isSameDevice(edited)) {
									FileUtils.showToast(activity, R.string.msg_device_ftp_data_exist);
									return false;
								}
							}
						}
					}
					// When editing, the old record (list entry and index) goes first, as addDevice
					// refuses the same connection; its History, bookmarks and cache stay.
					if (profile != null && devices != null) {
						devices.removeIf(d -> d != null && d.getDisplayName().equals(profile.getDisplayName()));
						Settings.getDeviceIndex().remove(profile.getDisplayName());
					}
					if (ViewerHelper.addDevice(edited)) {
						// addDevice appends; an edited entry goes back to its row.
						if (profile != null && devices != null && devices.remove(edited)) devices.add(Math.min(selectedDeviceIndex, devices.size()), edited);
						ViewerHelper.saveDevices(activity);
						refreshDeviceList();
						// An absolute last folder gets a full page reload, and any other folder
						// only gets a UI refresh through 2000.
						if (PathResolver.isAbsolutePath(activity, ViewerHelper.lastFolder)) {
							refreshCurrentPage();
						} else {
							postMessage(2000);
						}
						return true;
					}
					return false;
				}

				@Override
				public void onCancel(DeviceEditDialog dialog) {
				}
			}).show();
		} catch (Exception ignored) {
		}
	}

	 /**
	  * The arrows are bound to the display name taken now, so moves find the device by name even
	  * after the list reorders. The layer shows only when both arrow views exist.
	  */
	 private void showMoveLayer(ServerProfile profile) {
		FileUtils.hideKeyboard(this);
		if (profile == null) {
			return;
		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.layerDeviceFtp_Move);
		if (layout == null) {
			return;
		}
		String name = profile.getDisplayName();
		FileUtils.setText(layout.findViewById(R.id.txtDevice_Name), profile.getName());
		ServerProfile.ProtocolType protocol = profile.getProtocol();
		ImageView icon = (ImageView) layout.findViewById(R.id.imgDevice);
		if (icon != null) {
			icon.setImageResource(ThemeHelper.getDrawableId(this, ViewerHelper.getDeviceIconName(protocol), "dark"));
		}
		ImageView moveLeft = (ImageView) layout.findViewById(R.id.imgDeviceMoveLeft);
		ImageView moveRight = (ImageView) layout.findViewById(R.id.imgDeviceMoveRight);
		if (moveLeft != null && moveRight != null) {
			moveLeft.setOnClickListener(view -> moveDeviceUp(name, view));
			moveRight.setOnClickListener(view -> moveDeviceDown(name, view));
			FileUtils.show(layout);
		}
	}

	 /**
	  * Looks up the device by display name and swaps it with the one above through fresh copies,
	  * then saves the list. The adapter rows swapped are selectedDeviceIndex-1 and
	  * selectedDeviceIndex, so they match only when that index equals the name's position. For
	  * example, with the device at index 3, rows 2 and 3 swap, the selection becomes 2, and the
	  * list scrolls if row 2 is at or above the first visible row.
	  */
	 private void moveDeviceUp(String name, View view) {
		int index = -1;
		for (int i = 0; i < ViewerHelper.getDevices().size(); i++) {
			if (ViewerHelper.getDevices().get(i).getDisplayName().equals(name)) {
				index = i;
				break;
			}
		}
		if (index > 0) {
			ServerProfile first = new ServerProfile();
			ServerProfile second = new ServerProfile();
			List<ServerProfile> devices = ViewerHelper.getDevices();
			int previous = index - 1;
			first.copyFrom(devices.get(previous), true);
			second.copyFrom(ViewerHelper.getDevices().get(index), true);
			ViewerHelper.getDevices().set(previous, second);
			ViewerHelper.getDevices().set(index, first);
			ViewerHelper.saveDevices(this);
			deviceList.swapItems(selectedDeviceIndex - 1, selectedDeviceIndex);
			if (selectedDeviceIndex > 0) {
				selectedDeviceIndex--;
			}
			if (selectedDeviceIndex <= deviceList.getFirstVisiblePosition()) {
				deviceList.scrollToPosition(selectedDeviceIndex);
			}
		}
	}

	 /**
	  * The mirror of moveDeviceUp. The bound index < size-1 keeps the last device in place, so
	  * with 5 devices a move at index 4 does nothing. The selection moves down only while it is
	  * below the model's last row.
	  */
	 private void moveDeviceDown(String name, View view) {
		int index = -1;
		for (int i = 0; i < ViewerHelper.getDevices().size(); i++) {
			if (ViewerHelper.getDevices().get(i).getDisplayName().equals(name)) {
				index = i;
				break;
			}
		}
		if (index >= 0 && index < ViewerHelper.getDevices().size() - 1) {
			ServerProfile first = new ServerProfile();
			ServerProfile second = new ServerProfile();
			first.copyFrom(ViewerHelper.getDevices().get(index), true);
			List<ServerProfile> devices = ViewerHelper.getDevices();
			int next = index + 1;
			second.copyFrom(devices.get(next), true);
			ViewerHelper.getDevices().set(index, second);
			ViewerHelper.getDevices().set(next, first);
			ViewerHelper.saveDevices(this);
			deviceList.swapItems(selectedDeviceIndex, selectedDeviceIndex + 1);
			if (selectedDeviceIndex >= 0 && selectedDeviceIndex < deviceList.getModel().items.size() - 1) {
				selectedDeviceIndex++;
			}
			if (selectedDeviceIndex >= deviceList.getLastVisiblePosition()) {
				deviceList.scrollToPosition(selectedDeviceIndex);
			}
		}
	}

	 /**
	  * On API 17 and up it records the list's display size in ViewerHelper.screenSize.
	  * NoSuchMethodError is caught as well for older platforms. IMAGE and TEXT types open their
	  * viewers, and any other resolved type asks through OPEN_TEXT_SELECT, whose confirmation goes
	  * to openViewer. An exception's message is shown as a toast.
	  */
	 private void openFile(String path, ContentType contentType) {
		ViewerHelper.setMainHandler(handler);
		if (Build.VERSION.SDK_INT >= 17) {
			try {
				if (currentPage().getListView().getDisplay() != null) {
					Point point = new Point();
					currentPage().getListView().getDisplay().getSize(point);
					Point screenSize = ViewerHelper.screenSize;
					screenSize.x = point.x;
					screenSize.y = point.y;
				}
			} catch (NoSuchMethodError | Exception unused) {
			}
		}
		dismissPageDialog();
		if (pagerAdapter != null) {
			try {
				pagerAdapter.setEnabledAt(1, true);
			} catch (Exception ignored) {
			}
		}
		try {
			ContentType resolvedType = ViewerHelper.resolveViewerType(this, path, contentType);
			if (resolvedType == ContentType.IMAGE) {
				ViewerHelper.openImageViewer(this, path);
			} else if (resolvedType == ContentType.TEXT) {
				ViewerHelper.openTextViewer(this, path);
			} else {
				showConfirmDialog(LaunchAction.OPEN_TEXT_SELECT, path);
			}
		} catch (Exception ex) {
			FileUtils.showToastText(this, ex.getMessage());
		}
	}

	 /**
	  * Does nothing when navigation is not allowed. Running off the end posts 2101 going forward
	  * and 2100 going back. A found file becomes the pending file and is opened through 2012 (ask
	  * first) or 2020 (open directly) by the ConfirmPolicy setting.
	  */
	 private void navigateFile(boolean forward) {
		if (!ViewerHelper.canNavigate()) {
			return;
		}
		LibraryEntry entry = ViewerHelper.findNeighborFile(this, forward, false);
		if (entry == null) {
			postMessage(forward ? 2101 : 2100);
			return;
		}
		ViewerHelper.pendingFile = entry.toString();
		if (ViewerHelper.getFileNext() == ConfirmPolicy.CONFIRM) {
			postMessage(2012);
		} else {
			postMessage(2020);
		}
	}

	// 8192 is WindowManager.LayoutParams.FLAG_SECURE
	 private void clearSecureFlag() {
		// Pages are redrawn after the flag changes so their views follow the new window state.
		try {
			getWindow().clearFlags(8192);
			if (pagerAdapter != null) {
				pagerAdapter.refreshAll();
			}
		} catch (Exception ignored) {
		}
	}

	 /**
	  * Sets the flag only when secure mode is on. onPause calls this so a paused screen is
	  * covered, and onResume clears the flag again.
	  */
	 private void setSecureFlag() {
		try {
			if (!ViewerHelper.isSecureMode()) {
				return;
			}
			getWindow().addFlags(8192);
			if (pagerAdapter != null) {
				pagerAdapter.refreshAll();
			}
		} catch (Exception ignored) {
		}
	}

	 /**
	  * Shows or hides the file menu on the selected page. Before the adapter exists the call
	  * throws and is ignored.
	  */
	 private void updateMenuState(boolean fileTop) {
		try {
			pagerAdapter.setVisibleAt(getSelectedTab(), fileTop);
		} catch (Exception ignored) {
		}
	}

	 /**
	  * Rebuilds the rows from ViewerHelper.getDevices, using each profile's toString, which click
	  * handlers parse back with ServerProfile.parse. Rows are added without notifying and then
	  * announced once. The selection is reset to row 0.
	  */
	 private void refreshDeviceList() {
		DeviceListAdapter adapter = deviceList;
		if (adapter != null) {
			selectedDeviceIndex = 0;
			adapter.clear();
			for (int i = 0; i < ViewerHelper.getDevices().size(); i++) {
				deviceList.addItem(ViewerHelper.getDevices().get(i).toString(), false);
			}
			deviceList.notifyChanged();
		}
	}

	 /**
	  * Cancels running searches, resets the remote session and re-reads storage roots before
	  * reloading every page, so no old search or connection feeds the new tab.
	  */
	 private void switchTab(int position, boolean preserve) {
		try {
			FileUtils.hideKeyboard(this);
			updateMenuState(ViewerHelper.isMenuFileTop());
			ViewerHelper.selectedTab = position;
			setSelectedType(position);
			FileSearch.cancelAll();
			FileRowRenderer.setReloadIcons(true);
			resetRemoteSession();
			initStorageDevices();
			pagerAdapter.reloadAll();
		} catch (Exception ignored) {
		}
	}

	 /**
	  * Despite the name, this writes the tab index to ViewerHelper.selectedTab and leaves
	  * selectedType untouched.
	  */
	 private void setSelectedType(int type) {
		ViewerHelper.selectedTab = type;
	}

	 /**
	  * Returns hide's result, so the back chain stops only when the layer was actually visible.
	  */
	 private boolean hideMoveLayer() {
		FileUtils.hideKeyboard(this);
		return FileUtils.hide((LinearLayout) findViewById(R.id.layerDeviceFtp_Move));
	}

	 private void goHome() {
		ViewerHelper.finishActivity(this);
	}

	 /**
	  * Builds an APP profile from the chosen app. Its display name is "app_" plus the package
	  * name, with dots passed through TextBuffer.replace with '_' as the replacement. The URL
	  * holds the package, which onDeviceClick launches. The duplicate check skips the edited row.
	  * In edit mode the old entry is removed before the add, and unlike the server editor it is
	  * not moved back to its row.
	  */
	 private void showAppPicker(ServerProfile existing) {
		try {
			new AppPickerDialog(this, new AppPickerDialog.AppPickerListener() {
				@Override
				public boolean onAppClicked(AppPickerDialog dialog, AppInfo app) {
					ServerProfile profile = new ServerProfile();
					profile.setProtocol(ServerProfile.ProtocolType.APP);
					String id = "app_" + app.getPackageName();
					TextBuffer buffer = new TextBuffer(id);
					buffer.replace(0, '.', '_', false);
					profile.setDisplayName(buffer.getText());
					profile.setUrl(app.getPackageName());
					profile.setLabel(app.getLabel());
					List<ServerProfile> devices = ViewerHelper.getDevices();
					if (devices != null) {
						for (int i = 0; i < devices.size(); i++) {
							if (existing == null || i != selectedDeviceIndex) {
								ServerProfile other = devices.get(i);
								if (other != null && other.isSameDevice(profile)) {
									FileUtils.showToast(activity, R.string.msg_device_ftp_data_exist);
									return false;
								}
							}
						}
					}
					if (existing != null) {
						ViewerHelper.removeDevice(activity, existing);
					}
					if (ViewerHelper.addDevice(profile)) {
						ViewerHelper.saveDevices(activity);
						refreshDeviceList();
						return true;
					}
					return false;
				}

				@Override
				public void onCancelled(AppPickerDialog dialog) {
				}
			}).show();
		} catch (Exception ignored) {
		}
	}

	 /**
	  * Sets openingPath to the raw path, or to the parsed full path when the raw path is empty.
	  * autoOpening is cleared during the open call and restored in finally, while the value taken
	  * before the call goes to openFile.
	  */
	 private void openViewer(String path) {
		try {
			dismissPageDialog();
			LibraryEntry entry = LibraryEntry.parse(path);
			String fullPath = entry != null ? entry.getFullPath() : path;
			ViewerHelper.openingPath = path;
			if (path == null || path.isEmpty()) {
				ViewerHelper.openingPath = fullPath;
			}
			boolean wasAutoOpening = autoOpening;
			try {
				autoOpening = false;
				ViewerHelper.transferStateHolder().openFile(this, handler, path, ContentType.AUTO, wasAutoOpening);
			} finally {
				autoOpening = wasAutoOpening;
			}
		} catch (Exception ignored) {
		}
	}

	 /**
	  * APP profiles launch their package and return true, and every other path returns false. SMB
	  * and SMB2 open at the display name alone, and other protocols at the display name joined
	  * with the profile path. If the holder's current name lies inside this device, that spot
	  * reopens. For example, with name "nas", a current name "nas/docs" reopens "nas/docs", while
	  * "nas/" opens the default.
	  */
	 private boolean onDeviceClick(View view, int position, String value) {
		try {
			ServerProfile serverProfile = ServerProfile.parse(value);
			if (serverProfile == null) {
				return false;
			}
			selectedDeviceIndex = position;
			resetRemoteSession();
			if (serverProfile.getProtocol() == ServerProfile.ProtocolType.APP) {
				FileUtils.launchApp(this, serverProfile.getUrl());
				return true;
			}
			ViewerHelper.transferStateHolder().switchToDomain(this, serverProfile);
			String joinedPath = FileUtils.joinPath(serverProfile.getDisplayName(), serverProfile.getPath());
			String path = serverProfile.getProtocol() == ServerProfile.ProtocolType.SMB || serverProfile.getProtocol() == ServerProfile.ProtocolType.SMB2 ? serverProfile.getDisplayName() : joinedPath;
			String lastPath = ViewerHelper.transferStateHolder().getCurrentName();
			openPath(lastPath.startsWith(serverProfile.getDisplayName() + "/") && !lastPath.equals(serverProfile.getDisplayName() + "/") ? lastPath : path);
		} catch (Exception ignored) {
		}
		return false;
	}

	 /**
	  * Codes below 5000 return false, so handleMessage reports them unhandled. Copy, move, delete
	  * and download results map to toasts, layer changes and page refreshes. Any unlisted code of
	  * 5000 or more refreshes the page info, hides the download layer and counts as handled.
	  */
	 private boolean handleCommand(int what) {
		if (what < 5000) {
			return false;
		}
		switch (what) {
			case 5000:
				return true;
			case 5001:
				try {
					FileUtils.cancelToast();
					return true;
				} catch (Exception unused) {
					return false;
				}
			case 5002:
				try {
					FileUtils.showToast(this, R.string.msg_wait_connect);
					return true;
				} catch (Exception unused) {
					return false;
				}
			case 5003:
				try {
					FileUtils.showToast(this, R.string.msg_alarm_working);
					return true;
				} catch (Exception unused) {
					return false;
				}
			case 5004:
			case 5102:
				try {
					ViewerHelper.refreshPageInfo(this);
					ViewerHelper.hideDownloadLayerDefault(this);
					return true;
				} catch (Exception unused) {
					return false;
				}
			case 5009:
				try {
					ViewerHelper.saveDevices(this);
					refreshDeviceList();
					return true;
				} catch (Exception unused) {
					return false;
				}
			case 5030:
				try {
					ViewerHelper.hideFileLayer(this);
					// Each deleted file that parses as a LibraryEntry is removed from history and
					// bookmarks, and unparsable names are skipped.
					List<String> files = ViewerHelper.transferStateHolder().getListExtra("file_list");
					ViewerHelper.transferStateHolder().getIntExtra("file_count_all");
					ViewerHelper.transferStateHolder().getIntExtra("file_count");
					for (String file : files) {
						LibraryEntry entry = LibraryEntry.parse(file);
						if (entry == null) {
							continue;
						}
						ViewerHelper.removeHistory(this, file, false);
						ViewerHelper.removeBookmarkByPath(file);
					}
					refreshCurrentPage();
					FileUtils.showToast(this, R.string.msg_file_del);
					return true;
				} catch (Exception unused) {
					return false;
				}
			// Task errors show a message but return false, so the message counts as unhandled.
			case 5031:
			case 5071:
				try {
					ViewerHelper.showTaskError(this);
				} catch (Exception ignored) {
				}
				return false;
			case 5032:
			case 5039:
			case 5072:
			case 5079:
				try {
					ViewerHelper.refreshPageInfo(this);
					ViewerHelper.hideFileLayer(this);
					return true;
				} catch (Exception unused) {
					return false;
				}
			case 5033:
			case 5073:
				try {
					ViewerHelper.showTaskCancelled(this);
					return true;
				} catch (Exception unused) {
					return false;
				}
			case 5040:
				try {
					ViewerHelper.hideDownloadLayerDefault(this);
					// A finished download is opened only when the returned file name is non-empty
					// and parses as a LibraryEntry. It is opened through 2020 with the AUTO type.
					String fileName = ViewerHelper.transferStateHolder().getResultIntent().getStringExtra("file_name");
					if (fileName != null && !fileName.isEmpty() && LibraryEntry.parse(fileName) != null) {
						ViewerHelper.pendingFile = fileName;
						postMessage(2020);
					}
					return true;
				} catch (Exception unused) {
					return false;
				}
			case 5041:
				try {
					ViewerHelper.showDownloadDone(this);
					return true;
				} catch (Exception unused) {
					return false;
				}
			case 5042:
			case 5048:
			case 5049:
				try {
					ViewerHelper.refreshPageInfo(this);
					ViewerHelper.hideDownloadLayerDefault(this);
					currentPage().invalidateAdapter();
				} catch (Exception ignored) {
				}
				return true;
			case 5043:
				try {
					ViewerHelper.showDownloadCancelled(this);
					return true;
				} catch (Exception unused) {
					return false;
				}
			case 5050:
			case 5060:
				try {
					ViewerHelper.hideTaskLayer(this);
					FileUtils.showToast(this, R.string.msg_file_copy);
					return true;
				} catch (Exception unused) {
					return false;
				}
			case 5051:
			case 5061:
				try {
					ViewerHelper.showCopyError(this);
					return true;
				} catch (Exception unused) {
					return false;
				}
			case 5052:
			case 5059:
			case 5062:
			case 5069:
				try {
					ViewerHelper.refreshPageInfo(this);
					ViewerHelper.hideTaskLayer(this);
					currentPage().invalidateAdapter();
				} catch (Exception ignored) {
				}
				return true;
			case 5053:
			case 5063:
				try {
					ViewerHelper.showCopyCancelled(this);
					return true;
				} catch (Exception unused) {
					return false;
				}
			case 5070:
				try {
					ViewerHelper.hideFileLayer(this);
					ViewerHelper.refreshHistoryList(this);
					ViewerHelper.refreshFavorList(this);
					ViewerHelper.refreshBookmarkList(this);
					FileUtils.showToast(this, R.string.msg_file_move);
					refreshCurrentPage();
					return true;
				} catch (Exception unused) {
					return false;
				}
			case 25039:
				try {
					if (currentPage() != null) {
						currentPage().refreshUi();
					}
					ViewerHelper.refreshPageInfo(this);
					ViewerHelper.hideDownloadLayerDefault(this);
				} catch (Exception ignored) {
				}
				return true;
			default:
				try {
					ViewerHelper.refreshPageInfo(this);
					ViewerHelper.hideDownloadLayerDefault(this);
					return true;
				} catch (Exception unused) {
					return false;
				}
		}
	}

	/**
	 * Uses the stored path when it is non-empty and not absolute. Otherwise it opens the external
	 * SD root. The SD and USB buttons below follow the same rule with their own fields.
	 */
	public void btnDevice_ExtSD_Click(View view) {
		try {
			String path = ViewerHelper.lastAction;
			openPath(path.isEmpty() || PathResolver.isAbsolutePath(this, path) ? FileUtils.getStoragePath(this, "#EXT_SD") : path);
		} catch (Exception ignored) {
		}
	}

	public void btnDevice_SD_Click(View view) {
		try {
			String path = ViewerHelper.lastSearch;
			openPath(path.isEmpty() || PathResolver.isAbsolutePath(this, path) ? FileUtils.getStoragePath(this, "#SD") : path);
		} catch (Exception ignored) {
		}
	}

	public void btnDevice_USB_Click(View view) {
		try {
			String path = ViewerHelper.language;
			openPath(path.isEmpty() || PathResolver.isAbsolutePath(this, path) ? FileUtils.getStoragePath(this, "#USB") : path);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Cancels the transfer only when there was a visible download layer to hide.
	 */
	public void btnFileDown_CancelClick(View view) {
		if (ViewerHelper.hideDownloadLayerDefault(this)) {
			ViewerHelper.transferStateHolder().setCancelled(true);
		}
	}

	/**
	 * Lists the app entry first, and Dropbox (string 5) before Google Drive (string 4). Items for
	 * protocols the platform does not support are disabled, but onAddMenuClick checks support
	 * again.
	 */
	public void btnMainDevice_AddClick(View view) {
		PopupMenu popup = new PopupMenu(this, view);
		Menu menu = popup.getMenu();
		MenuItem appItem = menu.add(1, 47, 0, FileUtils.getArrayString(this, R.array.arrPopupFtpAdd, 0));
		MenuItem ftpItem = menu.add(1, 40, 0, FileUtils.getArrayString(this, R.array.arrPopupFtpAdd, 1));
		MenuItem sftpItem = menu.add(1, 41, 0, FileUtils.getArrayString(this, R.array.arrPopupFtpAdd, 2));
		MenuItem smbItem = menu.add(1, 42, 0, FileUtils.getArrayString(this, R.array.arrPopupFtpAdd, 3));
		MenuItem dropboxItem = menu.add(1, 44, 0, FileUtils.getArrayString(this, R.array.arrPopupFtpAdd, 5));
		MenuItem gdriveItem = menu.add(1, 43, 0, FileUtils.getArrayString(this, R.array.arrPopupFtpAdd, 4));
		MenuItem webdavItem = menu.add(1, 45, 0, FileUtils.getArrayString(this, R.array.arrPopupFtpAdd, 6));
		MenuItem onedriveItem = menu.add(1, 46, 0, FileUtils.getArrayString(this, R.array.arrPopupFtpAdd, 7));
		appItem.setEnabled(true);
		ftpItem.setEnabled(FtpSupport.isSupported());
		sftpItem.setEnabled(SftpClient.isSupported());
		smbItem.setEnabled(SmbCacheStore.isSupported());
		dropboxItem.setEnabled(DropboxFileService.isSupported());
		gdriveItem.setEnabled(GoogleDriveClient.isSupported());
		webdavItem.setEnabled(WebDavStorage.isSupported());
		onedriveItem.setEnabled(OneDriveStorage.isSupported());
		popup.setOnMenuItemClickListener(item -> onAddMenuClick(item));
		popup.setOnDismissListener(dismissed -> onAddMenuDismissed(dismissed));
		popup.show();
	}

	public void btnToolBar_FolderUpClick(View view) {
		goToParentFolder();
	}

	/**
	 * Ignores a press within 500 ms of the last accepted one. A press at 1000 ms is accepted, one
	 * at 1300 ms is ignored, and one at 1600 ms is accepted.
	 */
	public void btnToolBar_ReloadClick(View view) {
		if (System.currentTimeMillis() - lastReloadTime < 500L) {
			return;
		}
		lastReloadTime = System.currentTimeMillis();
		refreshCurrentPage();
	}

	/**
	 * onPageChanged calls this for tab 0 before ViewerHelper.selectedTab is updated. Coming from
	 * another tab, it still holds the old value, so the pending path is cleared and the last
	 * folder, or the SD root when there is none, opens. When tab 0 was already selected, the
	 * adapter index is copied back, and a reselect toggles the storage row.
	 */
	public void selectDefaultDevice(View view, boolean toggle) {
		try {
			initStorageDevices();
			if (ViewerHelper.selectedTab != 0) {
				PathResolver.clearPendingPath();
			}
			if (ViewerHelper.selectedTab != 0) {
				String path = ViewerHelper.lastFolder;
				openPath(path.isEmpty() ? FileUtils.getStoragePath(this, "#SD") : path);
				return;
			}
			ViewerHelper.selectedTab = pagerAdapter.selectedIndex;
			if (toggle) {
				toggleStorageLayer();
			}
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// The transfer holder gets the first chance at every result, and a consumed result
			// skips the rest, including super.
			if (ViewerHelper.transferStateHolder().onActivityResult(this, requestCode, resultCode, data)) {
				return;
			}
			FileRowRenderer.setThumbEnabled(true);
			ViewerHelper.applyExtraOrientation(this);
			if (requestCode == 42) {
				// -1 is Activity.RESULT_OK. A result with no data is dropped.
				if (resultCode == -1) {
					if (data == null) {
						return;
					}
					ViewerHelper.handleResultIntent(this, data);
				}
			} else if (requestCode == 1004) {
				// For request 1004, result code 2300 unlocks the screen as the PIN check does, and
				// any other result leaves the screen.
				if (resultCode == 2300) {
					postMessage(2300);
				} else {
					goHome();
				}
			} else if (requestCode == 1013) {
				if (data == null) {
					return;
				}
				String foldername = FileUtils.nullToEmpty(data.getStringExtra("select_folder"));
				if (!foldername.isEmpty()) {
					// A chosen folder receives page 0's selected paths. The COPY code copies them,
					// and any other result code goes to deleteFiles with that folder.
					if (resultCode == FileOperation.COPY.getCode()) {
						ViewerHelper.transferStateHolder().copyFiles(this, handler, foldername, pagerAdapter.getPage(0).getSelectedPaths());
					} else {
						ViewerHelper.transferStateHolder().deleteFiles(this, handler, foldername, pagerAdapter.getPage(0).getSelectedPaths());
					}
				}
			} else {
				// Any other request refreshes the theme and the current list, then posts 2001 for
				// a tab-aware refresh.
				applyThemeColors(true);
				try {
					if (pagerAdapter != null) {
						pagerAdapter.getCurrentList().refresh();
					}
				} catch (Exception ignored) {
				}
				postMessage(2001);
			}
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
		}
	}

	/**
	 * Hides every overlay that the back key would close, in one call.
	 */
	public void onCloseDlalogAll(View arg) {
		ViewerHelper.hideDownloadLayerDefault(this);
		hideMoveLayer();
		dismissPageDialog();
	}

	/**
	 * Settings are saved before super, then each page re-runs its setup. initApp does work here
	 * only if the preferences were lost, and the banner is set up again for the new layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			if (ViewerHelper.isPrefsReady()) {
				ViewerHelper.saveSettings(this);
			}
			super.onConfigurationChanged(newConfig);
			try {
				if (pagerAdapter != null) {
					for (int j = 0; j < pagerAdapter.getItemCount(); ++j) {
						ExpandableSearchList c = pagerAdapter.getPageController(j);
						if (c != null) {
							c.onSetup();
						}
					}
				}
			} catch (Exception unused_ex) {
			}
			initApp();
			prepareLayout();
			initBanner();
		} catch (Exception unused_ex) {
		}
	}

	/**
	 * trialMode starts false, so the screen stays locked until checkExitDialog or the PIN unlocks
	 * it. A saved tab is restored, and its list position only for tab 0. initTabs does the rest of
	 * the setup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		try {
			ViewerHelper.loadLanguage(this);
			ViewerHelper.initApp(this);
			ViewerHelper.trialMode = false;
		} catch (Exception unused_ex) {
		}
		setContentView(R.layout.activity_main);
		ViewerHelper.installExceptionHandler(this);
		if (savedInstanceState != null) {
			ViewerHelper.selectedTab = savedInstanceState.getInt("sel_type");
			if (ViewerHelper.selectedTab == 0) {
				ViewerHelper.selectedListPos = savedInstanceState.getInt("sel_type_list_pos");
			}
			ViewerHelper.loadSelection(this, ViewerHelper.selectedTab);
		}
		AnalyticsLogger.logContentSelect(this);
		initTabs();
	}

	/**
	 * Pending handler messages are removed before the session files are deleted, so no queued code
	 * runs against a finishing activity. Session cleanup and the hasPendingIntent reset happen
	 * only when finishing, not on a configuration recreate.
	 */
	@Override
	public void onDestroy() {
		try {
			ViewerHelper.releaseDownload();
			ViewerHelper.trialMode = false;
			ViewerHelper.saveSettings(this);
			if (isFinishing()) {
				ViewerHelper.hasPendingIntent = false;
			}
			try {
				if (tabLayout != null) {
					tabLayout.clearOnTabSelectedListeners();
				}
			} catch (Exception unused_ex) {
			}
			try {
				NotificationHelper.cancelAll(this);
			} catch (Exception unused_ex) {
			}
			releaseResources();
			try {
				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
				}
			} catch (Exception unused_ex) {
			}
			bannerAds.close();
			if (isFinishing()) {
				finalizeSession();
			}
			setSecureFlag();
		} catch (Exception unused_ex) {
		}
		super.onDestroy();
	}

	/**
	 * Protocols without their own help page, such as ONEDRIVE and APP, fall back to the home page
	 * string.
	 */
	public void onHost_Help_ButtonClick(View arg) {
		String help = FileUtils.getString(this, R.string.app_home);
		// selectedType is the protocol of the server editor last opened (FTP until then).
		ServerProfile.ProtocolType protocol = selectedType;
		if (protocol == ServerProfile.ProtocolType.FTP) {
			help = FileUtils.getString(this, R.string.help_url_ftp);
		} else if (protocol == ServerProfile.ProtocolType.SFTP) {
			help = FileUtils.getString(this, R.string.help_url_sftp);
		} else if (protocol == ServerProfile.ProtocolType.SMB || protocol == ServerProfile.ProtocolType.SMB2) {
			help = FileUtils.getString(this, R.string.help_url_smb);
		} else if (protocol == ServerProfile.ProtocolType.GDRIVE) {
			help = FileUtils.getString(this, R.string.help_url_gdrive);
		} else if (protocol == ServerProfile.ProtocolType.DROPBOX) {
			help = FileUtils.getString(this, R.string.help_url_dropbox);
		} else if (protocol == ServerProfile.ProtocolType.WEBDAV) {
			help = FileUtils.getString(this, R.string.help_url_webdav);
		}
		FileUtils.openUrl(this, help);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Records the press so onKeyUp knows it belongs to this activity.
		keyDownSeen = true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		keyDownSeen = false;
		// 4 is KeyEvent.KEYCODE_BACK. Open layers close first in the same order as a short press.
		// Key-back mode 5 then leaves the screen and modes 6 and 7 ask to exit, while other modes
		// fall to the default handling.
		if (keyCode == 4) {
			if (ViewerHelper.hideDownloadLayerDefault(this)) {
				return true;
			}
			if (hideMoveLayer()) {
				return true;
			}
			if (dismissPageDialog()) {
				return true;
			}
			int keyBack = ViewerHelper.getKeyBack();
			if (keyBack == 5) {
				goHome();
				return true;
			}
			if (keyBack == 6) {
				showConfirmDialog(LaunchAction.APP_EXIT);
				return true;
			}
			if (keyBack == 7) {
				showConfirmDialog(LaunchAction.APP_EXIT);
				return true;
			}
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyDownSeen) {
			keyDownSeen = false;
			// After the layers, the key-back setting decides. Mode 1 leaves at once, modes 2 and 4
			// to 7 go up a folder and ask to exit only when that fails, and mode 3 needs a double
			// press. Any other value asks to exit.
			if (keyCode == 4) {
				if (ViewerHelper.hideDownloadLayerDefault(this)) {
					return true;
				}
				if (hideMoveLayer()) {
					return true;
				}
				if (dismissPageDialog()) {
					return true;
				}
				int keyBack = ViewerHelper.getKeyBack();
				long now = System.currentTimeMillis();
				switch (keyBack) {
					case 1: {
						goHome();
						return true;
					}
					case 2:
					case 4:
					case 5:
					case 6:
					case 7: {
						if (goToParentFolder()) {
							return true;
						}
						showConfirmDialog(LaunchAction.APP_EXIT);
						return true;
					}
					case 3: {
						// double back press within 300 ms exits
						if (now - lastBackPressTime < 300L) {
							lastBackPressTime = 0L;
							goHome();
						} else {
							lastBackPressTime = now;
						}
						return true;
					}
					default: {
						showConfirmDialog(LaunchAction.APP_EXIT);
						return true;
					}
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onMyBannerClick(View arg) {
		ViewerHelper.showHomeIfNeeded(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		postMessage(2504);
	}

	public void onNoActionClick(View arg) {
	}

	@Override
	public void onPause() {
		// Saves provider state and settings and closes any open dialog before pausing, so nothing
		// from this screen stays up in the background.
		FileUtils.cancelToast();
		ViewerHelper.applyOrientation(this);
		ViewerHelper.transferStateHolder().initProviders(this);
		ViewerHelper.saveSettings(this);
		BaseDialog.dismissCurrent();
		try {
			bannerAds.pauseBanners();
		} catch (Exception unused_ex) {
		}
		dismissPageDialog();
		setSecureFlag();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// Request 30003 is separate from the permission helper. It reopens the default cloud
			// domain, GDRIVE or ONEDRIVE, with the same steps as the add menu, and any other
			// domain does nothing.
			if (requestCode == 30003) {
				if (FileTaskController.defaultDomain == ServerProfile.ProtocolType.GDRIVE) {
					resetRemoteSession();
					ViewerHelper.transferStateHolder().clearCache(this);
					ViewerHelper.transferStateHolder().getCurrentProvider().initialize(this);
					ServerProfile serverProfile = new ServerProfile();
					serverProfile.setProtocol(ServerProfile.ProtocolType.GDRIVE);
					ViewerHelper.transferStateHolder().switchToDomain(this, serverProfile);
					try {
						ViewerHelper.transferStateHolder().clearCache(this);
						ViewerHelper.transferStateHolder().getCurrentProvider().initialize(this);
					} catch (Exception unused_ex) {
					}
					ViewerHelper.transferStateHolder().switchToDomain(this, serverProfile);
					openPath(FileUtils.joinPath(serverProfile.getDisplayName(), serverProfile.getPath()));
				} else if (FileTaskController.defaultDomain == ServerProfile.ProtocolType.ONEDRIVE) {
					if (!OneDriveStorage.isSupported()) {
						FileUtils.showToast(this, R.string.msg_not_os_support);
						return;
					}
					resetRemoteSession();
					ServerProfile serverProfile = new ServerProfile();
					serverProfile.setProtocol(ServerProfile.ProtocolType.ONEDRIVE);
					ViewerHelper.transferStateHolder().switchToDomain(this, serverProfile);
					ViewerHelper.transferStateHolder().getCurrentProvider().initialize(this);
					ViewerHelper.transferStateHolder().getCurrentProvider().needsLogin = true;
					ViewerHelper.transferStateHolder().getOneDriveProvider().resetAccount();
					openPath(FileUtils.joinPath(serverProfile.getDisplayName(), serverProfile.getPath()));
				}
				return;
			}
			if (permissionRequester == null) {
				return;
			}
			permissionRequester.onResult(this, requestCode, permissions, grantResults);
			boolean granted = false;
			// One granted entry is enough to run the exit check. For example, results of [-1, 0,
			// -1] count as granted, since 0 is PackageManager.PERMISSION_GRANTED.
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == 0) {
					granted = true;
					break;
				}
			}
			if (granted) {
				checkExitDialog();
			}
		} catch (Exception unused_ex) {
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Re-installs the exception handler and lifts the secure flag set in onPause. initApp runs
		// again, and does work only if the preferences were lost.
		super.onResume();
		try {
			ViewerHelper.transferStateHolder().isProviderReady(this);
		} catch (Exception unused_ex) {
		}
		ViewerHelper.installExceptionHandler(this);
		clearSecureFlag();
		try {
			bannerAds.resumeBanners();
		} catch (Exception unused_ex) {
		}
		ViewerHelper.applyExtraOrientation(this);
		initApp();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		int type = getSelectedTab();
		// Clearing initialized makes the next initApp redo the full setup.
		initialized = false;
		ViewerHelper.saveSettings(this);
		int pos;
		String lastPath;
		try {
			// sel_type is the live tab. If loadSelection throws, the live list position and
			// current path are saved instead.
			pos = ViewerHelper.loadSelection(this, type);
			lastPath = ViewerHelper.lastSelection.file;
		} catch (Exception ignored) {
			type = getSelectedTab();
			pos = ViewerHelper.selectedListPos;
			lastPath = ViewerHelper.currentPath;
		}
		outState.putInt("sel_type", type);
		outState.putInt("sel_type_list_pos", pos);
		// Saves the same tab, position and path to ViewerHelper's last selection as well as to the
		// bundle.
		ViewerHelper.setLastSelection(this, type, pos, lastPath);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The four tab handlers share one pattern. Leaving another tab clears the pending path, then
	 * the tab index is stored and the tab's page list is reloaded.
	 */
	public void onTabMenu_Bookmark(View arg) {
		try {
			if (getSelectedTab() != 3) {
				PathResolver.clearPendingPath();
			}
			ViewerHelper.selectedTab = 3;
			setSelectedType(3);
			reloadBookmarks();
		} catch (Exception unused_ex) {
		}
	}

	public void onTabMenu_Bookmark_Click(View arg) {
		selectTab(3, true);
	}

	public void onTabMenu_Favor(View arg) {
		try {
			if (getSelectedTab() != 2) {
				PathResolver.clearPendingPath();
			}
			ViewerHelper.selectedTab = 2;
			setSelectedType(2);
			reloadFavor();
		} catch (Exception unused_ex) {
		}
	}

	public void onTabMenu_Favor_Click(View arg) {
		selectTab(2, true);
	}

	public void onTabMenu_File_Click(View arg) {
		selectTab(0, true);
	}

	public void onTabMenu_Find(View arg) {
		try {
			if (getSelectedTab() != 4) {
				PathResolver.clearPendingPath();
			}
			try {
				// When the find page already holds results, only the current adapter is
				// invalidated and the reload is skipped, so the results stay.
				if (getPage(4) != null && getPage(4).getAddedCount() > 0) {
					currentPage().invalidateAdapter();
					return;
				}
			} catch (Exception unused_ex) {
			}
			ViewerHelper.selectedTab = 4;
			setSelectedType(4);
			reloadFind();
		} catch (Exception unused_ex) {
		}
	}

	public void onTabMenu_Find_Click(View arg) {
		selectTab(4, true);
	}

	public void onTabMenu_History(View arg) {
		try {
			// When page 1 is not ready but already holds entries, it only invalidates the current
			// adapter. Any other case, including an exception here, reloads the list.
			if (!pagerAdapter.isPageReady(1) && getPage(1) != null && getPage(1).getAddedCount() > 0) {
				currentPage().invalidateAdapter();
				return;
			}
		} catch (Exception unused_ex) {
		}
		try {
			ViewerHelper.selectedTab = 1;
			setSelectedType(1);
			reloadHistory();
		} catch (Exception unused_ex) {
		}
	}

	public void onTabMenu_History_Click(View arg) {
		selectTab(1, true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The toolbar refreshes on every focus change, and the default theme is applied only when
		// focus is gained.
		ViewerHelper.refreshToolbar(this);
		if (hasFocus) {
			ViewerHelper.applyDefaultTheme(this);
		}
	}

	 private void prepareLayout() {
	}

	/**
	 * Out-of-range positions only update the adapter index. Without force, the call returns when
	 * the tab bar and pager both already show the position. Selecting a tab fires the tab
	 * listener, which leads to onPageChanged.
	 */
	public void selectTab(int position, boolean force) {
		try {
			if (pagerAdapter != null) {
				pagerAdapter.selectedIndex = position;
			}
			if (tabLayout != null && position >= 0 && position < tabLayout.getTabCount()) {
				if (!force && tabLayout.getSelectedTabPosition() == position && tabLayout.getSelectedTabPosition() == viewPager.getCurrentItem()) {
					return;
				}
				tabLayout.getTabAt(position).select();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * A ready page is force-reloaded, then the tab handler runs: tab 0 goes to
	 * selectDefaultDevice, and tabs 1 to 4 go to their onTabMenu_ methods. The finally block
	 * copies the adapter index into ViewerHelper.selectedTab and disables the page at this
	 * position, even when the handler throws.
	 */
	public void onPageChanged(int position, boolean reselected) {
		try {
			if (pagerAdapter != null) {
				pagerAdapter.selectedIndex = position;
			}
			try {
				if (pagerAdapter != null && pagerAdapter.isPageReady(position)) {
					pagerAdapter.getPage(position).reload(true);
				}
			} catch (Exception ignored) {
			}
			switch (position) {
				case 0:
					selectDefaultDevice(null, reselected);
					break;
				case 1:
					onTabMenu_History(null);
					break;
				case 2:
					onTabMenu_Favor(null);
					break;
				case 3:
					onTabMenu_Bookmark(null);
					break;
				case 4:
					onTabMenu_Find(null);
					break;
			}
		} catch (Exception unused) {
		} finally {
			if (pagerAdapter != null) {
				try {
					ViewerHelper.selectedTab = pagerAdapter.selectedIndex;
					pagerAdapter.setEnabledAt(position, false);
				} catch (Exception ignored) {
				}
			}
		}
	}

	 /**
	  * Picks the message for the action and leaves it empty for any other action. Confirming
	  * APP_EXIT leaves the screen. Confirming any other action opens the dialog's file path with
	  * openViewer. Cancelling does nothing.
	  */
	 private void showConfirmDialog(LaunchAction whichAction, String openFilePath) {
		try {
			dialogType = whichAction;
			String message = "";
			if (whichAction == LaunchAction.APP_EXIT) {
				message = getString(R.string.dlg_app_exit);
			} else if (whichAction == LaunchAction.OPEN_LAST) {
				message = getString(R.string.dlg_open_last);
			} else if (whichAction == LaunchAction.OPEN_NEXT) {
				message = getString(R.string.dlg_open_next);
			} else if (whichAction == LaunchAction.OPEN_TEXT_SELECT) {
				message = getString(R.string.dlg_open_text_select);
			}
			new FileInfoDialog(this, "", message, openFilePath, new FileInfoDialog.FileInfoListener() {
				@Override
				public void onConfirmed(FileInfoDialog dialog, String filePath) {
					if (dialogType == LaunchAction.APP_EXIT) {
						goHome();
					} else {
						openViewer(filePath);
					}
				}

				@Override
				public void onCancelled(FileInfoDialog dialog) {
				}
			}).show();
		} catch (Exception unused_ex) {
		}
	}
}
