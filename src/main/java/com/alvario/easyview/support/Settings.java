package com.alvario.easyview.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvario.easyview.cache.FileCache;
import com.alvario.easyview.ezview.AutoOffTimer;
import com.alvario.easyview.ezview.BackgroundFit;
import com.alvario.easyview.ezview.EditAction;
import com.alvario.easyview.ezview.KeyAction;
import com.alvario.easyview.ezview.PageDirection;
import com.alvario.easyview.ezview.ScrollUnit;
import com.alvario.easyview.ezview.SelectionUnit;
import com.alvario.easyview.ezview.SpecialCharMode;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.TextFormat;
import com.alvario.easyview.ezview.ZoomMode;
import com.alvario.easyview.o.R;
import com.alvario.ezlib.text.HyphenationMode;

import app.book.nav.CategoryResolver;
import app.book.nav.FileFormat;
import app.book.nav.FileSearch;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.KeyValueStore;
import app.book.nav.LibraryEntry;
import app.book.nav.BookNavigator;
import app.book.nav.ServerProfile;
import app.book.nav.SettingsStore;
import app.book.nav.TextBuffer;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Settings {
	@SuppressLint("StaticFieldLeak")
	private static final SettingsStore prefs = new SettingsStore();

	protected static boolean rubyChange = false;
	protected static boolean viewImage = true;
	protected static boolean fontUse = true;
	private static final List<LibraryEntry> history = new ArrayList<LibraryEntry>();
	private static final List<LibraryEntry> recent = new ArrayList<LibraryEntry>();
	private static final List<LibraryEntry> bookmarks = new ArrayList<LibraryEntry>();

	protected static int recentLimit = 30;
	protected static int listLimit = 200;

	protected static String configFile = "easyview.ezvcfg";
	protected static String historyFile = "easyview.his";
	private static final KeyValueStore sdIndex = new KeyValueStore();
	private static final KeyValueStore historyIndex = new KeyValueStore();
	private static final KeyValueStore recentIndex = new KeyValueStore();
	private static final KeyValueStore deviceIndex = new KeyValueStore();
	protected static String baseDir = "";

	protected static int titleMode = 1;

	private static String defaultPath = "";
	private static String lastPathCache = "";

	private static int brightness = -1;
	private static int originalBrightness = -1;
	private static boolean brightnessUse = false;
	private static boolean brightnessSet = false;
	private static boolean fileSortAi = true;
	private static boolean deviceShow = true;
	private static boolean touchSoundMute = false;
	private static int fileOverwrite = 1;
	private static boolean networkListWifi = false;
	private static boolean networkDownWifi = false;
	private static boolean networkDownAll = false;
	private static boolean gestureBright = false;
	private static int fileSort = 0;
	private static boolean sortAscending = true;
	private static FileSearch.SortOrder sortType = FileSearch.SortOrder.NAME;
	private static boolean sortSet = false;
	private static boolean sortDone = false;
	private static int viewFileSort = 0;
	private static boolean deviceShowFlag = true;
	private static boolean menuFileTop = true;
	private static int screenOrientation = 0;
	private static int fullScreen = 1;
	private static int keepScreen = 0;
	private static int keepScreenMinutes = 0;
	private static long keepScreenStart = 0L;
	private static int keyBack = 0;
	private static boolean titleBatteryPos = false;
	private static boolean titleBattery = true;
	private static ConfirmPolicy fileNext = ConfirmPolicy.CONFIRM;
	private static RewindOption fileFinish = RewindOption.NONE;
	private static int fileStartup = 1;
	private static int keyBackFile = 0;
	private static int modeBw = 0;
	private static boolean quickMenu = true;
	private static boolean fileHighLight = true;
	private static boolean fileHighLightOld = true;
	private static boolean fileHighLightDone = true;
	private static int optionButtonPosition = 2;
	private static int optionButtonTransparency = 0;
	private static boolean loaded = false;
	private static final List<ServerProfile> devices = new ArrayList<ServerProfile>();
	private static int naviBarColor = 0;
	private static FileScope fileIconType = FileScope.ALL;

	private static PageDirection bidiMode = PageDirection.LEFT_RIGHT;
	private static TextFormat rubyType = TextFormat.AUTO;
	private static int marginWidth = 5;
	private static int marginHeight = 5;
	private static int marginSplit = 5;
	private static int lineSpace = 30;
	private static int charSpace = 0;
	private static boolean indent = false;
	private static int indentSize = 1;
	private static boolean trimLeft = true;
	private static boolean wordWrapAlign = true;
	private static int pageMove = 0;
	private static boolean pageMoveScroll = true;
	private static boolean pageMoveScrollHorz = true;
	private static boolean zoomVert = true;
	private static boolean zoomHorz = true;
	private static boolean ttsLangSelect = true;
	private static boolean ttsStopTel = false;
	private static boolean ttsNotibar = true;
	private static SpecialCharMode ttsSpecIgnore = SpecialCharMode.SPEC;
	private static TapAction playPauseButton = TapAction.TTS;
	private static TapAction prevButton = TapAction.PAGE_PREV;
	private static TapAction nextButton = TapAction.PAGE_NEXT;
	private static boolean btUse = true;
	private static boolean btConnectionKeep = true;
	private static boolean touchReverse = false;
	private static boolean scrollSmooth = true;
	private static boolean pagePrevLine = false;
	private static boolean keyVolume = true;
	private static int pageAni = 0;
	private static String colorText = "#FFFFFFFF";
	private static String colorBack = "#FF000000";
	private static String colorBackImage = "";
	private static int colorBackImageRes = 0;
	private static int colorBackImageAlpha = 0;
	private static boolean colorBackImageBw = false;
	private static BackgroundFit colorBackImageMode = BackgroundFit.CENTER;
	private static float fontSize = 6f;
	private static int fontName = 0;
	private static String fontUser = "";
	private static boolean fontBold = false;
	private static boolean fontShadow = false;
	private static int fontScale = 100;
	private static boolean screenSplit = false;
	private static HyphenationMode verticalMode = HyphenationMode.AUTO;
	private static boolean changeHanja = false;
	private static boolean changeJapan = false;
	private static EditAction changeArrangeType = EditAction.NONE;
	private static boolean viewLink = false;
	private static boolean viewUnicodeDecimal = false;
	private static SelectionUnit wordWrapType = SelectionUnit.ENG_WORD;
	private static int autoScrollTime = 60000;
	private static ScrollUnit autoScrollType = ScrollUnit.PIXEL;
	private static String ttsLang = "";
	private static int ttsSpeed = 100;
	private static int ttsPitch = 100;
	private static int ttsDelayTime = 300;
	private static AutoOffTimer ttsAutoStop = AutoOffTimer.NONE;
	private static boolean viewRight = false;
	private static ZoomMode splitType = ZoomMode.AUTO;
	private static int marginWidthImage = 0;
	private static int marginHeightImage = 0;
	private static boolean effectReverse = false;
	private static boolean effectGray = false;
	private static boolean effectSepia = false;
	private static boolean effectSharp = false;
	private static boolean effectThick = false;
	private static boolean effectThickMore = false;
	private static boolean effectDark = false;
	private static boolean effectDarkMore = false;
	private static boolean effectGamma = false;
	private static boolean viewAni = false;
	private static boolean viewShuffle = false;
	private static boolean viewShufflePage = false;
	private static int viewRotate = 0;
	private static int pageMoveImage = 0;
	private static boolean splitTwoPageMode = false;
	private static boolean pageMoveScrollImage = true;
	private static int pageMoveScrollHorzImage = 1;
	private static boolean touchReverseImage = false;
	private static int colorBackMode = 2;
	private static boolean keyVolumeImage = true;
	private static int pageAniImage = 0;
	private static boolean zoomKeep = false;
	private static boolean pageMoveZoomIgnore = false;
	private static int marginLeft = 0;
	private static int marginRight = 0;
	private static int marginCenter = 50;
	private static TapAction imagePlayPause = playPauseButton;
	private static TapAction imagePrev = prevButton;
	private static TapAction imageNext = nextButton;
	private static boolean btUseImage = true;
	private static boolean btConnectionKeepImage = true;
	private static int autoScrollTimeImage = 20000;
	private static ScrollUnit autoScrollTypeImage = ScrollUnit.PAGE;
	private static int titleBarHeight = 0;

	static {
		TEzViewImage.ImageMode imageMode = TEzViewImage.ImageMode.NONE;
	}

	public static final LastSelection lastSelection = new LastSelection();
	public static int selectedIndex = 0;

	public static int lastSelectedIndex = -1;

	public static TitleBarListener titleBarListener = null;

	public interface TitleBarListener {
		void onTitleBarHeight(int top, int bottom);
	}

	public static void onStart(String configName) {
	}

	public static void onLoaded(boolean reload) {
	}

	public static void resetEffects() {
		setEffectReverse(false);
		setEffectGray(false);
		setEffectSepia(false);
		setEffectSharp(false);
		setEffectThick(false);
		setEffectThickMore(false);
		setEffectDark(false);
		setEffectDarkMore(false);
		setEffectGamma(false);
	}

	public static void setMsgProcess(boolean value) {
		deviceShow = value;
		prefs.putBoolean("App", "Msg.Process", value);
	}

	public static boolean isMsgProcess() {
		deviceShow = prefs.getBoolean("App", "Msg.Process", deviceShow);
		return deviceShow;
	}

	public static void setTouchSoundMute(boolean value) {
		touchSoundMute = value;
		prefs.putBoolean("App", "Touch.Sound.Mute", value);
	}

	public static boolean isTouchSoundMute() {
		touchSoundMute = prefs.getBoolean("App", "Touch.Sound.Mute", touchSoundMute);
		return touchSoundMute;
	}

	public static void setFileSortAi(boolean value) {
		fileSortAi = value;
		prefs.putBoolean("App", "File.Sort.AI", value);
		CategoryResolver.setSmartSort(fileSortAi);
	}

	public static boolean isFileSortAi() {
		fileSortAi = prefs.getBoolean("App", "File.Sort.AI", fileSortAi);
		return fileSortAi;
	}

	public static void setFileOverwrite(int value) {
		fileOverwrite = value;
		prefs.putInt("App", "File.Overwrite", value);
	}

	public static int getFileOverwrite() {
		fileOverwrite = prefs.getInt("App", "File.Overwrite", fileOverwrite);
		return fileOverwrite;
	}

	public static void setNetworkListWifi(boolean value) {
		networkListWifi = value;
		prefs.putBoolean("App", "Network.List.Wifi", value);
	}

	public static boolean isNetworkListWifi() {
		networkListWifi = prefs.getBoolean("App", "Network.List.Wifi", networkListWifi);
		return networkListWifi;
	}

	public static void setNetworkDownWifi(boolean value) {
		networkDownWifi = value;
		prefs.putBoolean("App", "Network.Down.Wifi", value);
	}

	public static boolean isNetworkDownWifi() {
		networkDownWifi = prefs.getBoolean("App", "Network.Down.Wifi", networkDownWifi);
		return networkDownWifi;
	}

	public static void setNetworkDownAll(boolean value) {
		networkDownAll = value;
		prefs.putBoolean("App", "Network.Down.All", value);
	}

	public static boolean isNetworkDownAll() {
		networkDownAll = prefs.getBoolean("App", "Network.Down.All", networkDownAll);
		return networkDownAll;
	}

	public static void setGestureBright(boolean value) {
		gestureBright = value;
		prefs.putBoolean("App", "Gesture.Bright", value);
	}

	public static boolean isGestureBright() {
		gestureBright = prefs.getBoolean("App", "Gesture.Bright", gestureBright);
		return gestureBright;
	}

	public static void setFileSort(int value) {
		fileSort = value;
		switch (value) {
		case 0:
			sortAscending = true;
			sortType = FileSearch.SortOrder.NAME;
			sortSet = false;
			break;
		case 1:
			sortAscending = false;
			sortType = FileSearch.SortOrder.NAME;
			sortSet = false;
			break;
		case 2:
			sortAscending = true;
			sortType = FileSearch.SortOrder.DATE;
			sortSet = true;
			break;
		case 3:
			sortAscending = false;
			sortType = FileSearch.SortOrder.DATE;
			sortSet = true;
			break;
		case 4:
			sortAscending = true;
			sortType = FileSearch.SortOrder.SIZE;
			sortSet = true;
			break;
		case 5:
			sortAscending = false;
			sortType = FileSearch.SortOrder.SIZE;
			sortSet = true;
			break;
		}
		prefs.putInt("App", "File.Sort", fileSort);
	}

	public static int getFileSort() {
		fileSort = prefs.getInt("App", "File.Sort", fileSort);
		return fileSort;
	}

	public static void setSortDone(boolean value) {
		sortDone = value;
	}

	public static boolean isSortDone() {
		return sortDone;
	}

	public static boolean isSortSet() {
		return sortSet;
	}

	public static FileSearch.SortOrder getSortType() {
		return sortType;
	}

	public static boolean isSortAscending() {
		return sortAscending;
	}

	public static void setViewFileSort(int value) {
		if (viewFileSort == value) {
			return;
		}
		viewFileSort = value;
		prefs.putInt("App", "View.File.Sort", value);
	}

	public static int getFileSortViewed() {
		viewFileSort = prefs.getInt("App", "View.File.Sort", viewFileSort);
		return viewFileSort;
	}

	public static void setDeviceShow(boolean value) {
		deviceShowFlag = value;
		prefs.putBoolean("App", "Device.Show", value);
	}
	
	public static boolean isDeviceShow() {
		try {
			deviceShowFlag = prefs.getBoolean("App", "Device.Show", deviceShowFlag);
		} catch (Exception ex) {
		}
		return deviceShowFlag;
	}

	public static void setMenuFileTop(boolean value) {
		menuFileTop = value;
		prefs.putBoolean("App", "Menu.File.Top", value);
	}

	public static boolean isMenuFileTop() {
		menuFileTop = prefs.getBoolean("App", "Menu.File.Top", menuFileTop);
		return menuFileTop;
	}

	@SuppressLint("SourceLockedOrientationActivity")
	public static void setScreenOrientation(Context context, int value) {
		if (value < 0) {
			value = 0;
		}
		if (value > 4) {
			value = 4;
		}
		screenOrientation = value;
		prefs.putInt("App", "Screen.Orientation", value);
		if (!(context instanceof Context)) {
			return;
		}
		try {
			Activity act = (Activity) context;
			switch (screenOrientation) {
			case 0:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
			case 1:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 2:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 3:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case 4:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			return;
		}
	}

	public static int getScreenOrientation() {
		screenOrientation = prefs.getInt("App", "Screen.Orientation", screenOrientation);
		return screenOrientation;
	}

	public static void setFullScreen(Context context, int mode) {
		fullScreen = mode;
		prefs.putInt("App", "FullScreen", mode);
	}

	public static int getFullScreen() {
		fullScreen = prefs.getInt("App", "FullScreen", fullScreen);
		return fullScreen;
	}

	public static void applyFullScreenMode(Context context, int mode, boolean cutout) {
		setFullScreen(context, mode);
		boolean full = false;
		boolean hideNavigation = true;
		if (mode == 1) {
			cutout = false;
			full = true;
			hideNavigation = false;
		} else if (mode == 2) {
			cutout = false;
			full = true;
		} else if (mode == 3) {
			full = true;
			hideNavigation = false;
		} else if (mode == 4) {
			full = true;
		} else {
			cutout = false;
			hideNavigation = false;
		}
		FileUtils.applyFullScreen(context, full, hideNavigation, cutout);
	}

	public static boolean isFullScreenMode(boolean reverse) {
		boolean full = false;
		int mode = getFullScreen();
		if ((mode == 1) || (mode == 2) || (mode == 3) || (mode == 4)) {
			full = true;
		}
		return full;
	}

	public static boolean isFullScreenLandscape() {
		boolean full = false;
		int mode = getFullScreen();
		if (mode == 1) {
			full = false;
		} else if (mode == 2) {
			full = true;
		} else if (mode == 3) {
			full = false;
		} else if (mode == 4) {
			full = true;
		}
		return full;
	}

	public static boolean isScreenSplitMode(boolean reverse) {
		boolean full = false;
		int mode = getFullScreen();
		if (mode == 1) {
			full = false;
		} else if (mode == 2) {
			full = true;
		} else if (mode == 3) {
			full = false;
		} else if (mode == 4) {
			full = true;
		}
		if (FileUtils.isLandscape()) {
			full = !full;
		} else {
			full = false;
		}
		return full;
	}

	public static boolean isTitleBarOn(boolean reverse) {
		boolean full = false;
		int mode = getFullScreen();
		if ((mode == 3) || (mode == 4)) {
			full = true;
		}
		return full ? reverse : false;
	}

	public static void setKeepScreen(Context context, int mode) {
		keepScreen = mode;
		keepScreenMinutes = 0;
		boolean usePref = false;
		if (mode != 0) {
			switch (mode) {
			case 1:
				keepScreenMinutes = 0;
				break;
			case 2:
				keepScreenMinutes = 5;
				break;
			case 3:
				keepScreenMinutes = 10;
				break;
			case 4:
				keepScreenMinutes = 20;
				break;
			case 5:
				keepScreenMinutes = 30;
				break;
			case 6:
				keepScreenMinutes = 60;
				break;
			default:
				break;
			}
			usePref = true;
		}
		prefs.putInt("App", "KeepScreen", mode);
		keepScreenStart = 0L;
		try {
			FileUtils.setKeepScreenOn(context, usePref);
		} catch (Exception e) {
			;
		}
	}

	public static int getKeepScreen() {
		keepScreen = prefs.getInt("App", "KeepScreen", keepScreen);
		return keepScreen;
	}

	public static void restartKeepScreenTimer() {
		keepScreenStart = System.currentTimeMillis();
	}

	public static void updateKeepScreen(View baseView, boolean flag) {
		try {
			if ((getKeepScreen() != 0) && (keepScreenMinutes != 0)) {
				if (flag) {
					keepScreenStart = System.currentTimeMillis();
					FileUtils.setViewKeepScreenOn(baseView, true);
				} else {
					if (keepScreenMinutes > 0) {
						if ((keepScreenStart > 0L)) {
							long diff = System.currentTimeMillis() - keepScreenStart;
							if (diff >= ((keepScreenMinutes * 60L * 1000L) + 30000L)) {
								FileUtils.setViewKeepScreenOn(baseView, false);
							}
						}
					}
				}
				return;
			} else if (getKeepScreen() == 0) {
				keepScreenStart = 0L;
				FileUtils.setViewKeepScreenOn(baseView, false);
			} else {
				keepScreenStart = 0L;
				FileUtils.setViewKeepScreenOn(baseView, true);
			}
		} catch (Exception e) {
			;
		}
	}

	public static void setBrightness(Context context, int value) {
		if (value < 0) {
			value = getBrightness(context);
		}
		if (value > 100) {
			value = 100;
		}
		if (value < 0) {
			value = 0;
		}
		brightness = value;
		prefs.putInt("App", "Screen.Bright", value);
		applyBrightness(context);
	}

	public static int getBrightness(Context context) {
		brightness = prefs.getInt("App", "Screen.Bright", brightness);
		if (brightness < 0 && context != null) {
			try {
				brightness = getSystemBrightness(context);
			} catch (Exception e) {
			}
		}
		return brightness;
	}

	public static void setBrightnessUse(Context context, boolean value) {
		brightnessUse = value;
		prefs.putBoolean("App", "Screen.Bright.Use", value);
		applyBrightness(context);
	}

	public static boolean isBrightnessUse() {
		boolean use = prefs.getBoolean("App", "Screen.Bright.Use", brightnessUse);
		brightnessUse = use;
		if (use) {
			brightnessSet = true;
		}
		return use;
	}

	public static void saveOriginalBrightness(Context context) {
		if (context == null) {
			return;
		}
		if (originalBrightness > 0) {
			return;
		}
		try {
			if (((Activity) context).getWindow() == null) {
				return;
			}
			originalBrightness = (int) (((Activity) context).getWindow().getAttributes().screenBrightness * 100.0F);
		} catch (Exception e) {
		}
	}

	public static int getSystemBrightness(Context context) {
		try {
			if (context != null && ((Activity) context).getWindow() != null) {
				return (int) (((Activity) context).getWindow().getAttributes().screenBrightness * 100.0F);
			}
		} catch (Exception e) {
		}
		return 50;
	}

	public static void applyBrightness(Context context) {
		if (Build.VERSION.SDK_INT < 19) {
			return;
		}
		if (context == null) {
			return;
		}
		try {
			saveOriginalBrightness(context);
			if (context instanceof Context) {
				Activity activity = (Activity) context;
				if (activity.getWindow() == null) {
					return;
				}
				int value = getBrightness(context);
				WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
				if (isBrightnessUse()) {
					attributes.screenBrightness = value / 100.0F;
					activity.getWindow().setAttributes(attributes);
				} else if (brightnessSet) {
					attributes.screenBrightness = originalBrightness;
					activity.getWindow().setAttributes(attributes);
					attributes.screenBrightness = -1.0F;
					activity.getWindow().setAttributes(attributes);
				}
			}
		} catch (Exception e) {
		}
	}

	public static void setKeyBack(int value) {
		keyBack = value;
		prefs.putInt("App", "Key.Back", value);
	}

	public static int getKeyBack() {
		keyBack = prefs.getInt("App", "Key.Back", keyBack);
		return keyBack;
	}

	public static void setKeyBackFile(int value) {
		keyBackFile = value;
		prefs.putInt("App", "Key.Back.File", value);
	}

	public static int getKeyBackFile() {
		keyBackFile = prefs.getInt("App", "Key.Back.File", keyBackFile);
		return keyBackFile;
	}

	public static void setTitleMode(int value) {
		titleMode = value;
		prefs.putInt("App", "View.Title", value);
	}

	public static int getTitleMode() {
		titleMode = prefs.getInt("App", "View.Title", titleMode);
		return titleMode;
	}

	public static void setTitleBarPos(boolean value) {
		titleBatteryPos = value;
		prefs.putBoolean("App", "View.Title.Pos", value);
	}

	public static boolean isTitleBarPos() {
		titleBatteryPos = prefs.getBoolean("App", "View.Title.Pos", titleBatteryPos);
		return titleBatteryPos;
	}

	public static void setBatteryTitle(boolean value) {
		titleBattery = value;
		prefs.putBoolean("App", "View.Title.Battery", value);
	}

	public static boolean isTitleBattery() {
		titleBattery = prefs.getBoolean("App", "View.Title.Battery", titleBattery);
		return titleBattery;
	}

	public static int getTitleBarHeight() {
		return titleBarHeight;
	}

	public static void updateBatteryView(Activity activity) {
		try {
			View battery = activity.findViewById(R.id.txtBattery_TitleBar);
			View batteryBottom = activity.findViewById(R.id.txtBattery_TitleBar_Bottom);
			if (isTitleBattery()) {
				FileUtils.showView(battery);
				FileUtils.showView(batteryBottom);
			} else {
				FileUtils.hideView(battery);
				FileUtils.hideView(batteryBottom);
			}
		} catch (Exception e) {
		}
	}

	public static void updateTitleBar(Activity activity) {
		try {
			titleBarHeight = 0;
			View titleBar = activity.findViewById(R.id.layoutViewTitleBar);
			View titleBarBottom = activity.findViewById(R.id.layoutViewTitleBar_Bottom);
			if (titleBar == null) {
				return;
			}
			if (titleBarBottom == null) {
				return;
			}
			TextView blank = (TextView) titleBar.findViewById(R.id.layoutViewTitleBlank);
			TextView blankBottom = (TextView) titleBarBottom.findViewById(R.id.layoutViewTitleBlank);
			if (blank == null) {
				return;
			}
			if (blankBottom == null) {
				return;
			}
			if (isTitleBarOn(true)) {
				int top;
				if (FileUtils.getCutoutInsets().top > 0) {
					top = FileUtils.getCutoutInsets().top;
				} else if (FileUtils.getCutoutInsets().bottom > 0) {
					top = FileUtils.getCutoutInsets().bottom;
				} else {
					top = 0;
				}
				if (top < 0) {
					top = 0;
				}
				FileUtils.showView(blank);
				FileUtils.showView(blankBottom);
				blank.getLayoutParams().height = top;
				blankBottom.getLayoutParams().height = top == 0 ? 4 : top;
			} else {
				FileUtils.hideView(blank);
				FileUtils.hideView(blankBottom);
			}
			int mode = getTitleMode();
			boolean bottom = isTitleBarPos();
			if (mode == 0) {
				FileUtils.hideView(titleBar);
				FileUtils.hideView(titleBarBottom);
			} else if (!bottom) {
				FileUtils.showView(titleBar);
				FileUtils.hideView(titleBarBottom);
			} else {
				FileUtils.hideView(titleBar);
				FileUtils.showView(titleBarBottom);
			}
			if (FileUtils.isVisible(titleBar)) {
				titleBarHeight = titleBar.getHeight();
				TitleBarListener listener = titleBarListener;
				if (listener != null) {
					listener.onTitleBarHeight(titleBar.getHeight(), 0);
				}
			} else if (FileUtils.isVisible(titleBarBottom)) {
				titleBarHeight = titleBarBottom.getHeight();
				TitleBarListener listener = titleBarListener;
				if (listener != null) {
					listener.onTitleBarHeight(0, titleBarBottom.getHeight());
				}
			} else {
				titleBarHeight = 0;
				TitleBarListener listener = titleBarListener;
				if (listener != null) {
					listener.onTitleBarHeight(0, 0);
				}
			}
		} catch (Exception e) {
		}
	}

	public static LinearLayout getVisibleTitleBar(Activity activity) {
		if (activity == null) {
			return null;
		}
		try {
			LinearLayout titleBar = (LinearLayout) activity.findViewById(R.id.layoutViewTitleBar);
			LinearLayout titleBarBottom = (LinearLayout) activity.findViewById(R.id.layoutViewTitleBar_Bottom);
			if (titleBar == null) {
				return null;
			}
			if (titleBarBottom == null) {
				return null;
			}
			if (FileUtils.isVisible(titleBar)) {
				return titleBar;
			}
			if (FileUtils.isVisible(titleBarBottom)) {
				TitleBarListener listener = titleBarListener;
				if (listener != null) {
					listener.onTitleBarHeight(0, titleBarBottom.getHeight());
				}
				return titleBarBottom;
			}
			TitleBarListener listener = titleBarListener;
			if (listener != null) {
				listener.onTitleBarHeight(0, 0);
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static void setFileHighLight(boolean value) {
		fileHighLight = value;
		prefs.putBoolean("App", "File.HighLight", value);
	}

	public static boolean isFileHighLight() {
		fileHighLight = prefs.getBoolean("App", "File.HighLight", fileHighLight);
		return fileHighLight;
	}

	public static void setFileHighLightOld(boolean value) {
		fileHighLightOld = value;
		prefs.putBoolean("App", "File.HighLight.Old", value);
	}

	public static boolean isFileHighLightOld() {
		fileHighLightOld = prefs.getBoolean("App", "File.HighLight.Old", fileHighLightOld);
		return fileHighLightOld;
	}

	public static void setFileHighLightDone(boolean value) {
		fileHighLightDone = value;
		prefs.putBoolean("App", "File.HighLight.Done", value);
	}

	public static boolean isFileHighLightDone() {
		fileHighLightDone = prefs.getBoolean("App", "File.HighLight.Done", fileHighLightDone);
		return fileHighLightDone;
	}

	public static void setModeBw(int value) {
		modeBw = value;
		prefs.putInt("App", "Mode.BW", value);
	}

	public static int getModeBw() {
		modeBw = prefs.getInt("App", "Mode.BW", modeBw);
		return modeBw;
	}

	public static void setQuickMenu(boolean value) {
		quickMenu = value;
		prefs.putBoolean("App", "Option.QuickMenu", value);
	}

	public static boolean isQuickMenu() {
		quickMenu = prefs.getBoolean("App", "Option.QuickMenu", quickMenu);
		return quickMenu;
	}

	public static void setOptionButtonPosition(int value) {
		optionButtonPosition = value;
		prefs.putInt("App", "Option.Button.Position", value);
	}

	public static int getOptionButtonPosition() {
		optionButtonPosition = prefs.getInt("App", "Option.Button.Position", optionButtonPosition);
		return optionButtonPosition;
	}

	public static void setOptionButtonTransparency(int value) {
		optionButtonTransparency = value;
		prefs.putInt("App", "Option.Button.Transparency", value);
	}

	public static int getOptionButtonTransparency() {
		optionButtonTransparency = prefs.getInt("App", "Option.Button.Transparency", optionButtonTransparency);
		return optionButtonTransparency;
	}

	public static void setNaviBarColor(int value) {
		naviBarColor = value;
		prefs.putInt("App", "App.NaviBar.Color", value);
	}

	public static int getNaviBarColor() {
		naviBarColor = prefs.getInt("App", "App.NaviBar.Color", naviBarColor);
		return naviBarColor;
	}

	public static void setFileIconType(FileScope value) {
		fileIconType = value;
		prefs.putInt("App", "File.Icon.Type", value.getCode());
	}

	public static FileScope getFileIconType() {
		fileIconType = FileScope.fromCode(prefs.getInt("App", "File.Icon.Type", fileIconType.getCode()));
		return fileIconType;
	}

	public static void setAppTheme(String name) {
		AppTheme.setName(name);
		if (AppTheme.getName() == null || AppTheme.getName().isEmpty()) {
			AppTheme.setName("dark");
		}
		prefs.putValue("App", "App.Theme", AppTheme.getName());
	}

	public static String getAppTheme() {
		AppTheme.setName(prefs.getValue("App", "App.Theme", AppTheme.getName()));
		if (AppTheme.getName() == null || AppTheme.getName().isEmpty()) {
			AppTheme.setName("dark");
		}
		return AppTheme.getName();
	}

	public static void setChangeRuby(boolean value) {
		rubyChange = value;
		prefs.putBoolean("TextView", "Change.Ruby", value);
	}

	public static boolean isRubyChange() {
		rubyChange = prefs.getBoolean("TextView", "Change.Ruby", rubyChange);
		return rubyChange;
	}

	public static void setViewRotate(int value) {
		viewRotate = (value % 360);
		prefs.putInt("ImageView", "View.Rotate", viewRotate);
	}

	public static int getViewRotate() {
		viewRotate = prefs.getInt("ImageView", "View.Rotate", viewRotate) % 360;
		return viewRotate;
	}

	public static void setViewImage(boolean value) {
		viewImage = value;
		if (!ViewerHelper.isImageSupported()) {
			viewImage = true;
		}
		prefs.putBoolean("TextView", "View.Image", viewImage);
	}

	public static boolean isViewImage() {
		viewImage = prefs.getBoolean("TextView", "View.Image", viewImage);
		if (!ViewerHelper.isImageSupported()) {
			viewImage = true;
		}
		return viewImage;
	}

	public static void setFontUse(boolean value) {
		fontUse = value;
		prefs.putBoolean("TextView", "View.Font.Use", value);
	}

	public static boolean isFontUse() {
		fontUse = prefs.getBoolean("TextView", "View.Font.Use", fontUse);
		return fontUse;
	}

	// 区切り文字 \u0003 の前をタイトルとして本文の前に付ける
	public static String formatMessage(String text) {
		String title = "";
		if (text != null && !text.isEmpty()) {
			TextBuffer buffer = new TextBuffer(text);
			int pos = buffer.indexOf(0, '\u0003', false);
			String body;
			if (pos >= 0) {
				if (pos > 0) {
					title = buffer.substring(0, pos).trim();
				}
				body = buffer.substring(pos + 1, buffer.length() - pos - 1).trim();
			} else {
				body = text;
			}
			return !title.isEmpty() ? "<" + title + ">\n" + body : text;
		}
		return "";
	}

	public static void setDefaultPath(Context context, String path) {
		LibraryEntry entry = LibraryEntry.parse(PathResolver.toAbsolutePath(context, path));
		if (entry == null) {
			return;
		}
		String entryPath = entry.getPath();
		entry.setValue(0, entry.isNotFavorite() ? FileUtils.getParentPath(entryPath) : entryPath);
		String defPath = PathResolver.toDisplayPath(context, entry.toString());
		defaultPath = defPath;
		prefs.putValue("App", "Path.Def", FileUtils.encodeString(defPath));
	}

	public static String getDefaultPath() {
		return defaultPath;
	}

	public static void addLastFile(Context context, String path, boolean save) {
		addHistoryEntry(context, path, true, save);
		saveLastFile(context, path);
	}

	public static void clearHistory(Context context) {
		try {
			history.clear();
			historyIndex.clear();
			saveSettings(context);
		} catch (Exception e) {
			;
		}
	}

	public static void deleteHistoryEntry(Context context, String path) {
		removeHistoryEntry(context, path, true);
	}

	public static String[] getHistoryNames(boolean reverse) {
		String[] out = new String[history.size()];
		int pos = 0;
		if (!reverse) {
			for (int i = 0; i < history.size(); i++) {
				out[pos] = history.get(i).toString();
				pos++;
			}
		} else {
			for (int i = history.size() - 1; i >= 0; i--) {
				out[pos] = history.get(i).toString();
				pos++;
			}
		}
		return out;
	}

	private static int indexOfInList(Context context, List<LibraryEntry> list, KeyValueStore index, String line) {
		line = line.trim();
		if (line.isEmpty()) {
			return -1;
		}
		LibraryEntry entry = LibraryEntry.parse(FileUtils.cleanPath(PathResolver.normalizePath(context, line)));
		if (entry == null) {
			return -1;
		}
		line = entry.getPath().toLowerCase();
		if (index.getInt(line) <= 0) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			LibraryEntry item = list.get(i);
			if (item != null) {
				String path = FileUtils.cleanPath(PathResolver.normalizePath(context, item.getPath()).toLowerCase());
				if (path.equals(line)) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int indexOfHistory(Context context, String line) {
		return indexOfInList(context, history, historyIndex, line);
	}

	public static int getFileStartup() {
		fileStartup = prefs.getInt("App", "File.Startup", fileStartup);
		return fileStartup;
	}

	public static void setFileStartup(int value) {
		fileStartup = value;
		prefs.putInt("App", "File.Startup", value);
	}

	public static ConfirmPolicy getFileNext() {
		fileNext = ConfirmPolicy.fromCode(prefs.getInt("App", "File.Next", fileNext.getCode()));
		return fileNext;
	}

	public static void setFileNext(ConfirmPolicy value) {
		fileNext = value;
		prefs.putInt("App", "File.Next", value.getCode());
	}

	public static RewindOption getFileFinish() {
		fileFinish = RewindOption.fromCode(prefs.getInt("App", "File.Finish", fileFinish.getCode()));
		return fileFinish;
	}

	public static void setFileFinish(RewindOption value) {
		fileFinish = value;
		prefs.putInt("App", "File.Finish", value.getCode());
	}

	public static boolean addToList(Context context, List<LibraryEntry> list, KeyValueStore index, String line, boolean upgrade) {
		line = line.trim();
		if (line.isEmpty()) {
			return false;
		}
		if (line.contains("//")) {
			return false;
		}
		LibraryEntry entry = LibraryEntry.parse(PathResolver.normalizePath(context, line));
		if (entry == null) {
			return false;
		}
		try {
			if (FileUtils.getFileName(entry.getPath()).isEmpty()) {
				return false;
			}
			if (entry.isFavorite()) {
				return false;
			}
			entry.setFavorite(false);
			if (upgrade) {
				String exts = FileTypes.buildImageExtensions(false, false, true);
				if (FileUtils.hasExtension(entry.getPath(), exts)) {
					String path = FileUtils.getParentPath(entry.getPath());
					for (int i = list.size() - 1; i >= 0; i -= 1) {
						LibraryEntry item = list.get(i);
						if (item == null) {
							list.remove(i);
							continue;
						}
						String itemPath = item.getPath();
						if (FileUtils.hasExtension(itemPath, exts)) {
							String itemFolder = FileUtils.getParentPath(itemPath);
							if ((itemFolder != null) && (!itemFolder.isEmpty())) {
								if (itemFolder.equalsIgnoreCase(path)) {
									list.remove(i);
								}
							}
						}
					}
				}
			}
			String normalized = PathResolver.normalizePath(context, entry.getPath());
			for (int i = list.size() - 1; i >= 0; i -= 1) {
				LibraryEntry item = list.get(i);
				if (item == null) {
					list.remove(i);
				} else {
					String path = PathResolver.normalizePath(context, item.getPath());
					if (path.equalsIgnoreCase(normalized)) {
						list.remove(i);
					}
				}
			}
			list.add(entry);
			index.put(normalized.toLowerCase(), "1");
			while (list.size() > listLimit) {
				list.remove(0);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void addRecent(Context context, String line, boolean notFavorite, boolean save) {
		line = line.trim();
		if (line.isEmpty()) {
			return;
		}
		if (line.contains("//")) {
			return;
		}
		LibraryEntry entry = LibraryEntry.parse(line);
		if (entry == null) {
			return;
		}
		List<String> values = entry.getValues();
		if (values != null) {
			while (values.size() > 1) {
				values.remove(1);
			}
		}
		entry.setFloor(-1);
		int pos = indexOfRecent(context, entry.toString());
		if (pos >= 0) {
			recent.remove(pos);
		}
		recent.add(entry);
		String normalized = FileUtils.cleanPath(PathResolver.normalizePath(context, entry.getPath()));
		recentIndex.put(normalized.toLowerCase(), "1");
		while (recent.size() > recentLimit) {
			recent.remove(0);
		}
		if (save) {
			saveSettings(context);
		}
	}

	public static boolean addHistoryEntry(Context context, String line, boolean upgrade, boolean save) {
		try {
			if (!addToList(context, history, historyIndex, line, upgrade)) {
				return false;
			}
			if (save) {
				saveSettings(context);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void removeRecent(Context context, String line, boolean notFavorite, boolean save) {
		int pos = indexOfRecent(context, FileUtils.cleanPath(line.trim()).toLowerCase());
		if (pos >= 0) {
			recent.remove(pos);
			if (save) {
				saveSettings(context);
			}
		}
	}

	public static boolean removeHistoryEntry(Context context, String line, boolean save) {
		try {
			line = PathResolver.normalizePath(context, line).trim();
			if (line.isEmpty()) {
				return false;
			}
			int pos = indexOfHistory(context, line);
			if (pos < 0) {
				return false;
			}
			history.remove(pos);
			historyIndex.put(line.toLowerCase(), "");
			if (save) {
				saveSettings(context);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static int getHistoryStatus(Context context, String path) {
		int find = -1;
		path = path.trim();
		if (path.isEmpty()) {
			return find;
		}
		path = FileUtils.cleanPath(PathResolver.normalizePath(context, path).toLowerCase());
		if (historyIndex.getInt(path) <= 0) {
			return find;
		}
		long time = System.currentTimeMillis();
		LibraryEntry entry = null;
		for (int i = 0; i < history.size(); i++) {
			entry = history.get(i);
			if (entry == null) {
				continue;
			}
			String p = FileUtils.cleanPath(PathResolver.normalizePath(context, entry.getPath()).toLowerCase());
			if (p.equals(path)) {
				find = i;
				break;
			}
		}
		if (find < 0) {
			return -1;
		}
		long floor = entry.getFloor() + 1;
		long size = entry.getFileSize();
		// 最後に開いたファイルは未読にしない
		if (find == (history.size() - 1)) {
			return 0;
		}
		boolean flag1 = (size == 1L);
		boolean flag2 = ((size > 0) && (floor > 0) && (floor >= size));
		if (flag1 || flag2) {
			return 99;
		} else {
			if ((time - entry.getCreatedAt()) < (1000L * 60L * 60L * 24L * 7L)) {
				return 1;
			} else {
				return 2;
			}
		}
	}

	public static int getFolderStatus(Context context, String path) {
		String last = FileUtils.toFolderPath(getLastEntry()).toLowerCase();
		String line = path.trim();
		if (line.isEmpty()) {
			return -1;
		}
		String folder = FileUtils.toFolderPath(line).toLowerCase();
		if (!last.isEmpty() && folder.equalsIgnoreCase(last)) {
			return 0;
		}
		int status = sdIndex.getInt(folder);
		if (status <= 0) {
			return -1;
		}
		if (status == 1) {
			return 1;
		}
		return 2;
	}

	// 履歴の最後を取得する
	public static LibraryEntry getLastHistory() {
		if (history.size() <= 0) {
			return null;
		}
		return history.get(history.size() - 1);
	}

	public static LibraryEntry getHistoryAt(int index) {
		if (index >= 0 && index < history.size()) {
			return new LibraryEntry(history.get(index));
		}
		return null;
	}

	// 履歴の最後のファイルのフォルダを取得する
	public static String getLastEntry() {
		String last = "";
		if (history.size() <= 0) {
			return last;
		}
		LibraryEntry entry = getLastHistory();
		if (entry == null) {
			return last;
		}
		last = FileUtils.getParentPath(entry.getPath());
		return last;
	}

	public static int indexOfRecent(Context context, String line) {
		return indexOfInList(context, recent, recentIndex, line);
	}

	// 履歴の最後のファイル名を取得する
	public static String getLastHistoryName(Context context) {
		try {
			lastPathCache = "";
			for (int i = history.size() - 1; i >= 0; i--) {
				LibraryEntry item = history.get(i);
				if (item != null) {
					LibraryEntry entry = new LibraryEntry(item);
					String path = entry.getPath();
					if (entry.isNotFavorite()) {
						path = FileUtils.getParentPath(path);
					}
					if (PathResolver.isAbsolutePath(context, path)) {
						continue;
					}
					entry.setValue(0, path);
					lastPathCache = entry.toString();
					break;
				}
			}
			if (lastPathCache.isEmpty()) {
				lastPathCache = getDefaultPath();
			}
			if (lastPathCache.isEmpty()) {
				String sdPath = "#SD";
				lastPathCache = FileUtils.resolveRootPath(context, sdPath);
				lastPathCache = FileUtils.cleanPath(lastPathCache);
			}
		} catch (Exception e) {
			lastPathCache = "";
		}
		return lastPathCache;
	}

	// 履歴の最後のファイル名を取得する
	public static String getLastFileName(Context context) {
		try {
			lastPathCache = "";
			LibraryEntry item = getLastHistory();
			if (item != null) {
				LibraryEntry entry = new LibraryEntry(item);
				String path = entry.getPath();
				entry.setValue(0, entry.isNotFavorite() ? FileUtils.getParentPath(path) : path);
				lastPathCache = entry.toString();
			}
			if (lastPathCache.isEmpty()) {
				lastPathCache = getDefaultPath();
			}
			if (lastPathCache.isEmpty()) {
				String sdPath = "#SD";
				lastPathCache = FileUtils.resolveRootPath(context, sdPath);
				lastPathCache = FileUtils.cleanPath(lastPathCache);
			}
		} catch (Exception e) {
			lastPathCache = "";
		}
		return lastPathCache;
	}

	public static LibraryEntry findHistory(String line) {
		if (history.size() <= 0) {
			return null;
		}
		line = line.trim();
		if (line.isEmpty()) {
			return null;
		}
		LibraryEntry key = LibraryEntry.parse(line);
		if (key == null) {
			return null;
		}
		try {
			String folder = FileUtils.getParentPath(key.getPath());
			for (int i = history.size() - 1; i >= 0; i -= 1) {
				LibraryEntry item = history.get(i);
				if (item == null) {
					continue;
				}
				String itemFolder = FileUtils.getParentPath(item.getPath());
				if ((itemFolder != null) && (!itemFolder.isEmpty())) {
					if (itemFolder.equalsIgnoreCase(folder)) {
						return item;
					}
				}
			}
		} catch (Exception e) {
			;
		}
		return null;
	}

	public static LibraryEntry findHistoryMatch(Context context, LibraryEntry key) {
		if (key == null) {
			return null;
		}
		String normalized = PathResolver.normalizePath(context, key.getValue(0));
		key.setValue(0, normalized);

		int pos = indexOfHistory(context, key.getPath());
		if (pos < 0) {
			return null;
		}
		LibraryEntry found = getHistoryAt(pos);
		if (found == null) {
			return null;
		}
		LibraryEntry out = getHistoryAt(pos);

		List<String> aList = key.getValues();
		List<String> bList = found.getValues();
		if (aList.size() >= 2) {
			FileFormat ext1 = FileFormat.detectFormat(aList.get(aList.size() - 2));
			FileFormat ext2 = FileFormat.detectFormat(aList.get(aList.size() - 1));
			if ((ext1 == FileFormat.ZIP) || (ext1 == FileFormat.EPUB) || (ext1 == FileFormat.PDF) || (ext1 == FileFormat.TIFF)) {
				if ((ext2 == FileFormat.IMAGE) || (ext1 == FileFormat.PDF) || (ext1 == FileFormat.TIFF)) {
					aList.remove(aList.size() - 1);
				}
			}
		}
		if (bList.size() >= 2) {
			FileFormat ext1 = FileFormat.detectFormat(bList.get(bList.size() - 2));
			FileFormat ext2 = FileFormat.detectFormat(bList.get(bList.size() - 1));
			if ((ext1 == FileFormat.ZIP) || (ext1 == FileFormat.EPUB) || (ext1 == FileFormat.PDF) || (ext1 == FileFormat.TIFF)) {
				if ((ext2 == FileFormat.IMAGE) || (ext1 == FileFormat.PDF) || (ext1 == FileFormat.TIFF)) {
					bList.remove(bList.size() - 1);
				}
			}
		}

		if (aList.size() <= bList.size()) {
			StringBuilder sb1 = new StringBuilder();
			StringBuilder sb2 = new StringBuilder();
			for (int i = 0; i < aList.size(); i++) {
				sb1 = sb1.append(aList.get(i)).append("\t");
			}
			for (int i = 0; i < bList.size(); i++) {
				sb2 = sb2.append(bList.get(i)).append("\t");
			}
			if (sb1.length() <= sb2.length()) {
				int len = sb1.length();
				if (sb1.toString().equalsIgnoreCase(sb2.substring(0, len))) {
					return out;
				}
			}
		}

		return null;
	}

	public static void clearRecent(Context context) {
		try {
			recent.clear();
			recentIndex.clear();
			saveSettings(context);
		} catch (Exception e) {
			;
		}
	}

	public static String[] getRecentNames(boolean reverse) {
		String[] out = new String[recent.size()];
		int pos = 0;
		if (!reverse) {
			for (int i = 0; i < recent.size(); i++) {
				out[pos] = recent.get(i).toString();
				pos++;
			}
		} else {
			for (int i = recent.size() - 1; i >= 0; i--) {
				out[pos] = recent.get(i).toString();
				pos++;
			}
		}
		return out;
	}

	public static void clearLoadedFlag(boolean value) {
		loaded = value;
		prefs.putBoolean("App", "Protect.Use", value);
	}

	public static boolean isLoaded() {
		loaded = prefs.getBoolean("App", "Protect.Use", loaded);
		return loaded;
	}

	/**
	 * Start-up loader: the saved config (or an old easyview.ini), the device file and the lists,
	 * then the default path, AI sort and sort order, which are kept outside the store.
	 */
	public static void initSettings(Context context) {
		if (!loadFile(context, "")) {
			importIniFile(context);
		}
		String defPath = prefs.getValue("App", "Path.Def", "");
		defaultPath = defPath.isEmpty() ? "" : FileUtils.decodeString(defPath);
		CategoryResolver.setSmartSort(isFileSortAi());
		setFileSort(getFileSort());
	}

	public static boolean isPrefsReady() {
		return prefs.hasData();
	}

	public static void importIniFile(Context context) {
		try {
			FileCache cache = new FileCache();
			String iniName = FileUtils.changeExtension(getConfigPath(), ".ini");
			cache.convert(context, null, iniName, iniName, getConfigPath());
			loadFile(context, getConfigPath());
			if (context != null && Build.VERSION.SDK_INT >= 17) {
				context.getResources().getConfiguration().setLocale(Locale.ENGLISH);
			}
		} catch (Exception e) {
		}
	}

	public static boolean loadFile(Context context, String file) {
		try {
			prefs.setDebuggable(ViewerHelper.debugMode);
			String fileName = file;
			if (fileName.isEmpty()) {
				fileName = prefs.getFileName();
			}
			boolean result = prefs.loadFile(fileName);
			if (!result) {
				if (fileName.isEmpty()) {
					fileName = prefs.getFileName();
				}
				if (fileName.isEmpty()) {
					return false;
				}
				fileName = FileUtils.getParentPath(fileName);
				fileName = FileUtils.toFolderPath(fileName) + getConfigName();
				result = prefs.loadFile(fileName);
			}
			applyStartupSettings(context);
			return result;
		} catch (Exception e) {
			;
		}
		return false;
	}

	private static String readLastFile(Context context) {
		try {
			SharedPreferences pref = context.getSharedPreferences("ezview.temp.last", Context.MODE_PRIVATE);
			if (pref == null) {
				return "";
			}
			String file = pref.getString("file", "");
			if (file == null) {
				file = "";
			}
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.remove("file");
				ed.clear();
				ed.commit();
			}
			return file;
		} catch (Exception e) {
			;
		}
		return "";
	}

	protected static synchronized boolean saveLastFile(Context context, String line) {
		try {
			if (LibraryEntry.parse(line) == null) {
				return false;
			}
			SharedPreferences pref = context.getSharedPreferences("ezview.temp.last", Context.MODE_PRIVATE);
			if (pref == null) {
				return false;
			}
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("file", line);
				ed.commit();
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static void saveSettings(Context context) {
		saveFile(context, getConfigPath());
	}

	public static boolean saveFile(Context context, String file) {
		return saveToFile(context, file, false);
	}

	public static boolean saveToFile(Context context, String file, boolean defaultList) {
		try {
			String fileName = file;
			String oldName = prefs.getFileName();
			if (fileName.isEmpty()) {
				fileName = oldName;
			}
			if (fileName.isEmpty()) {
				return false;
			}
			saveRecents(context, defaultList);
			return prefs.saveFile(context, fileName);
		} catch (OutOfMemoryError ex) {
		} catch (Exception ex) {
		}
		;
		return false;
	}

	// defaultList が true の時は App.* の値に符号化して保存し、false の時はセクションに保存する
	private static void saveRecents(Context context, boolean defaultList) {
		try {
			StringBuilder recentText = new StringBuilder();
			for (int i = 0; i < recent.size(); i++) {
				recentText.append(PathResolver.toDisplayPath(context, recent.get(i).toString()));
				recentText.append("\n");
			}
			if (defaultList) {
				prefs.putProtected("@Favorites", "");
				prefs.putValue("App", "App.Favorites", FileUtils.encodeString(recentText.toString()));
			} else {
				prefs.putProtected("@Favorites", recentText.toString());
				prefs.putValue("App", "App.Favorites", "");
			}
			StringBuilder historyText = new StringBuilder();
			for (int i = 0; i < history.size(); i++) {
				historyText.append(PathResolver.toDisplayPath(context, history.get(i).toString()));
				historyText.append("\n");
			}
			if (defaultList) {
				prefs.putProtected("@History", "");
				prefs.putValue("App", "App.History", FileUtils.encodeString(historyText.toString()));
			} else {
				prefs.putProtected("@History", historyText.toString());
				prefs.putValue("App", "App.History", "");
			}
			StringBuilder bookmarkText = new StringBuilder();
			for (int i = 0; i < bookmarks.size(); i++) {
				bookmarkText.append(PathResolver.toDisplayPath(context, bookmarks.get(i).toString()));
				bookmarkText.append("\n");
			}
			if (defaultList) {
				prefs.putProtected("@Bookmark", "");
				prefs.putValue("App", "App.Bookmark", FileUtils.encodeString(bookmarkText.toString()));
			} else {
				prefs.putProtected("@Bookmark", bookmarkText.toString());
				prefs.putValue("App", "App.Bookmark", "");
			}
			StringBuilder deviceText = new StringBuilder();
			for (int i = 0; i < devices.size(); i++) {
				deviceText.append(devices.get(i).toString());
				deviceText.append("\n");
			}
			writeFile(context, deviceText.toString());
			if (defaultList) {
				StringBuilder deviceList = new StringBuilder();
				for (int i = 0; i < devices.size(); i++) {
					ServerProfile device = new ServerProfile();
					device.copyFrom(devices.get(i), true);
					if (defaultList) {
						device.setPassword("");
					}
					deviceList.append(device.toString());
					deviceList.append("\n");
				}
				prefs.putValue("App", "App.Device", FileUtils.encodeString(deviceList.toString()));
				return;
			}
			prefs.putValue("App", "App.Device", "");
		} catch (Exception e) {
		}
	}

	public static void setPrefix(String prefix) {
	}

	private static String getConfigName() {
		return "easyview.ezvcfg";
	}

	public static String getConfigPath() {
		String fileName = baseDir + FileUtils.getFileName(configFile);
		return fileName;
	}

	private static String getFtpPath() {
		String fileName = baseDir + FileUtils.getFileName("easyview.ftp");
		return fileName;
	}

	private static String readDeviceFile(Context context) {
		try {
			byte[] bin = FileUtils.readAllBytes(DocumentFiles.openInputStream(context, getFtpPath()));
			if (bin == null) {
				return "";
			}
			String data = new String(bin);
			if (data.isEmpty()) {
				return data;
			}
			if (ViewerHelper.debugMode) {
				return data;
			}
			return FileUtils.decodeString(data);
		} catch (Exception e) {
			return "";
		}
	}

	private static boolean writeFile(Context context, String data) {
		try {
			if (!ViewerHelper.debugMode) {
				data = FileUtils.encodeString(data);
			}
			String fileName = getFtpPath();
			OutputStream out = DocumentFiles.openOutputStream2(context, fileName);
			if (out == null) {
				return false;
			}
			return FileUtils.writeBytes(context, out, data.getBytes());
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean saveDevices(Context context) {
		try {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < devices.size(); i++) {
				builder.append(devices.get(i).toString());
				builder.append("\n");
			}
			return writeFile(context, builder.toString());
		} catch (Exception e) {
			return false;
		}
	}

	private static void applyStartupSettings(Context context) {
		try {
			int n = prefs.getInt("App", "Screen.Orientation", getScreenOrientation());
			setScreenOrientation(context, n);
			n = prefs.getInt("App", "FullScreen", getFullScreen());
			setFullScreen(context, n);
			n = prefs.getInt("App", "KeepScreen", getKeepScreen());
			setKeepScreen(context, n);

			loadSelection(context, 0);

			String list = readDeviceFile(context);
			if (!list.isEmpty()) {
				String[] array = list.split("\\n");
				for (String line : array) {
					line = line.trim();
					if (!line.isEmpty()) {
						ServerProfile device = ServerProfile.parse(line);
						if (device != null) {
							addDevice(device);
						}
					}
				}
			}
			list = prefs.getValue("App", "App.Device", "");
			list = FileUtils.decodeString(list).trim();
			if (!list.isEmpty()) {
				String[] array = list.split("\\n");
				for (String line : array) {
					line = line.trim();
					if (!line.isEmpty()) {
						ServerProfile device = ServerProfile.parse(line);
						if (device != null) {
							addDevice(device);
						}
					}
				}
			}
			prefs.putValue("App", "App.Device", "");

			list = "@Favorites";
			String[] array = prefs.getSection(list);
			if (array != null) {
				for (String line : array) {
					line = line.trim();
					if (!line.isEmpty()) {
						line = PathResolver.expandToken(context, line);
						line = PathResolver.normalizePath(context, line);
						if ((line.startsWith("/")) || (findDevice(context, line) != null)) {
							LibraryEntry entry = LibraryEntry.parse(line);
							if (entry == null) {
								continue;
							}
							addRecent(context, line, entry.isNotFavorite(), false);
						}
					}
				}
			}
			list = "@History";
			array = prefs.getSection(list);
			if (array != null) {
				for (String line : array) {
					line = line.trim();
					if (!line.isEmpty()) {
						line = PathResolver.expandToken(context, line);
						line = PathResolver.normalizePath(context, line);
						if ((line.startsWith("/")) || (findDevice(context, line) != null)) {
							addHistoryEntry(context, line, false, false);
						}
					}
				}
			}
			list = "@Bookmark";
			array = prefs.getSection(list);
			if (array != null) {
				for (String line : array) {
					line = line.trim();
					if (!line.isEmpty()) {
						line = PathResolver.expandToken(context, line);
						line = PathResolver.normalizePath(context, line);
						if ((line.startsWith("/")) || (findDevice(context, line) != null)) {
							LibraryEntry entry = LibraryEntry.parse(line);
							addBookmarkEntry(entry.toString(), entry.getTitle());
						}
					}
				}
			}

			list = "App.Favorites";
			list = prefs.getValue("App", list, "").trim();
			if (!list.isEmpty()) {
				list = FileUtils.decodeString(list);
				array = list.split("\\n");
				for (String line : array) {
					line = line.trim();
					if (!line.isEmpty()) {
						line = PathResolver.expandToken(context, line);
						line = PathResolver.normalizePath(context, line);
						if ((line.startsWith("/")) || (findDevice(context, line) != null)) {
							LibraryEntry entry = LibraryEntry.parse(line);
							if (entry == null) {
								continue;
							}
							addRecent(context, line, entry.isNotFavorite(), false);
						}
					}
				}
			}
			list = "App.History";
			list = prefs.getValue("App", list, "").trim();
			if (!list.isEmpty()) {
				list = FileUtils.decodeString(list);
				array = list.split("\\n");
				for (String line : array) {
					line = line.trim();
					if (!line.isEmpty()) {
						line = PathResolver.expandToken(context, line);
						line = PathResolver.normalizePath(context, line);
						if ((line.startsWith("/")) || (findDevice(context, line) != null)) {
							addHistoryEntry(context, line, false, false);
						}
					}
				}
			}
			list = readLastFile(context);
			if (!list.isEmpty()) {
				addHistoryEntry(context, list, false, false);
			}
			
			list = "App.Bookmark";
			list = prefs.getValue("App", list, "").trim();
			if (!list.isEmpty()) {
				list = FileUtils.decodeString(list);
				array = list.split("\\n");
				for (String line : array) {
					line = line.trim();
					if (!line.isEmpty()) {
						line = PathResolver.expandToken(context, line);
						line = PathResolver.normalizePath(context, line);
						if ((line.startsWith("/")) || (findDevice(context, line) != null)) {
							LibraryEntry entry = LibraryEntry.parse(line);
							addBookmarkEntry(entry.toString(), entry.getTitle());
						}
					}
				}
			}
			
			rebuildIndex(context, "");
			
			onLoaded(false);

			BookNavigator.setNightMode(isRubyChange());
			BookNavigator.setBookmarkEnabled(Settings.isViewImage());
			BookNavigator.setShowHints(Settings.isViewLink());
		} catch (Exception e) {
			;
		}
	}
	
	public static void rebuildIndex(Context context, String baseDir) {
		try {
			String sdPath = "#SD";
			String extPath = "#EXT_SD";
			sdPath = FileUtils.resolveRootPath(context, sdPath);
			sdPath = FileUtils.cleanPath(sdPath);
			extPath = FileUtils.resolveRootPath(context, extPath);
			extPath = FileUtils.cleanPath(extPath);
			
			sdIndex.clear();
			for (int i = 0; i < history.size(); i++) {
				LibraryEntry entry = new LibraryEntry(history.get(i));
				String folder = FileUtils.getParentPath(entry.getPath());
				folder = folder.toLowerCase();
				if (sdIndex.getInt(folder) > 0) {
					continue;
				}
				entry.clearValues();
				entry.setFavorite(true);
				entry.setValue(0, folder);
				// 履歴の最後ファイルと同じフォルダのファイルは完了にしない
				if (i < history.size() - 1) {
					sdIndex.put(folder, "1");
				} else {
					sdIndex.put(folder, "2");
				}
				while (true) {
					folder = FileUtils.getParentPath(FileUtils.cleanPath(folder));
					if (folder.isEmpty()) {
						break;
					}
					if (folder.equals(sdPath)) {
						break;
					}
					if (folder.equals(extPath)) {
						break;
					}
					sdIndex.put(folder, "1");
				}
			}
		} catch (Exception e) {
			;
		}
	}

	protected static void loadConfig(Context context) {
		configFile = FileUtils.getFileName(getConfigPath());
		configFile = FileUtils.combinePath(baseDir, configFile);
		historyFile = FileUtils.combinePath(baseDir, FileUtils.getFileName(historyFile));
		prefs.readDebuggableFlag(context);
		prefs.setFileName(configFile);
		onStart(configFile);
	}

	public static boolean isViewLink() {
		viewLink = prefs.getBoolean("TextView", "View.Link", viewLink);
		return viewLink;
	}

	public static void setViewLink(boolean value) {
		viewLink = value;
		prefs.putBoolean("TextView", "View.Link", value);
	}

	public static boolean isViewUnicodeDecimal() {
		viewUnicodeDecimal = prefs.getBoolean("TextView", "View.Unicode.Decimal", viewUnicodeDecimal);
		return viewUnicodeDecimal;
	}

	public static void setUnicodeDecimal(boolean value) {
		viewUnicodeDecimal = value;
		prefs.putBoolean("TextView", "View.Unicode.Decimal", value);
	}

	public static int getIndentSize() {
		indentSize = prefs.getInt("TextView", "Indent.size", indentSize);
		if (indentSize < 1) {
			indentSize = 1;
		}
		if (indentSize > 50) {
			indentSize = 50;
		}
		return indentSize;
	}

	public static void setIndentSize(int value) {
		if (value < 1) {
			value = 1;
		}
		if (value > 50) {
			value = 50;
		}
		indentSize = value;
		prefs.putInt("TextView", "Indent.size", value);
	}

	public static void setVerticalMode(HyphenationMode value) {
		verticalMode = value;
		prefs.putInt("TextView", "View.Vertical", value.getCode());
	}

	public static HyphenationMode getVerticalMode() {
		verticalMode = HyphenationMode.fromCode(prefs.getInt("TextView", "View.Vertical", verticalMode.getCode()));
		return verticalMode;
	}

	public static PageDirection getBidiMode() {
		bidiMode = PageDirection.fromValue(prefs.getInt("TextView", "Bidi.Mode", bidiMode.getValue()));
		return bidiMode;
	}

	public static void setBidiMode(PageDirection value) {
		bidiMode = value;
		prefs.putInt("TextView", "Bidi.Mode", value.getValue());
	}

	public static TextFormat getRubyType() {
		rubyType = TextFormat.fromCode(prefs.getInt("TextView", "Ruby.Type", rubyType.getCode()));
		return rubyType;
	}

	public static void setRubyType(TextFormat value) {
		rubyType = value;
		prefs.putInt("TextView", "Ruby.Type", value.getCode());
	}

	public static int getMarginWidth() {
		marginWidth = prefs.getInt("TextView", "Margin.Width", marginWidth);
		return marginWidth;
	}

	public static void setMarginWidth(int value) {
		marginWidth = value;
		prefs.putInt("TextView", "Margin.Width", value);
	}

	public static int getMarginHeight() {
		marginHeight = prefs.getInt("TextView", "Margin.Height", marginHeight);
		return marginHeight;
	}

	public static void setMarginHeight(int value) {
		marginHeight = value;
		prefs.putInt("TextView", "Margin.Height", value);
	}

	public static int getMarginSplit() {
		marginSplit = prefs.getInt("TextView", "Margin.Split", marginSplit);
		return marginSplit;
	}

	public static void setMarginSplit(int value) {
		marginSplit = value;
		prefs.putInt("TextView", "Margin.Split", value);
	}

	public static int getLineSpace() {
		lineSpace = prefs.getInt("TextView", "LineSpace", lineSpace);
		return lineSpace;
	}

	public static void setLineSpace(int value) {
		lineSpace = value;
		prefs.putInt("TextView", "LineSpace", value);
	}

	public static int getCharSpace() {
		charSpace = prefs.getInt("TextView", "CharSpace", charSpace);
		return charSpace;
	}

	public static void setCharSpace(int value) {
		charSpace = value;
		prefs.putInt("TextView", "CharSpace", value);
	}

	public static boolean isIndent() {
		indent = prefs.getBoolean("TextView", "Indent", indent);
		return indent;
	}

	public static void setIndent(boolean value) {
		indent = value;
		prefs.putBoolean("TextView", "Indent", value);
	}

	public static boolean isTrimLeft() {
		trimLeft = prefs.getBoolean("TextView", "Trim.Left", trimLeft);
		return trimLeft;
	}

	public static void setTrimLeft(boolean value) {
		trimLeft = value;
		prefs.putBoolean("TextView", "Trim.Left", value);
	}

	public static boolean isWordWrapAlign() {
		wordWrapAlign = prefs.getBoolean("TextView", "WordWrap.Align", wordWrapAlign);
		return wordWrapAlign;
	}

	public static void setWordWrapAlign(boolean value) {
		wordWrapAlign = value;
		prefs.putBoolean("TextView", "WordWrap.Align", value);
	}

	public static SelectionUnit getWordWrapType() {
		wordWrapType = SelectionUnit.fromValue(prefs.getInt("TextView", "WordWrap.Type", wordWrapType.getValue()));
		return wordWrapType;
	}

	public static void setWordWrapType(SelectionUnit value) {
		wordWrapType = value;
		prefs.putInt("TextView", "WordWrap.Type", value.getValue());
	}

	public static int getPageMove() {
		pageMove = prefs.getInt("TextView", "Page.Move", pageMove);
		return pageMove;
	}

	public static void setPageMove(int value) {
		pageMove = value;
		prefs.putInt("TextView", "Page.Move", value);
	}

	public static boolean isPageMoveScroll() {
		pageMoveScroll = prefs.getBoolean("TextView", "Page.Move.Scroll", pageMoveScroll);
		return pageMoveScroll;
	}

	public static void setPageMoveScroll(boolean value) {
		pageMoveScroll = value;
		prefs.putBoolean("TextView", "Page.Move.Scroll", value);
	}

	public static boolean isPageMoveScrollHorz() {
		pageMoveScrollHorz = prefs.getBoolean("TextView", "Page.Move.Scroll.Horz", pageMoveScrollHorz);
		return pageMoveScrollHorz;
	}

	public static void setPageMoveScrollHorz(boolean value) {
		pageMoveScrollHorz = value;
		prefs.putBoolean("TextView", "Page.Move.Scroll.Horz", value);
	}

	public static boolean isZoomVert() {
		zoomVert = prefs.getBoolean("TextView", "Zoom.Vert", zoomVert);
		return zoomVert;
	}

	public static void setZoomVert(boolean value) {
		zoomVert = value;
		prefs.putBoolean("TextView", "Zoom.Vert", value);
	}

	public static boolean isZoomHorz() {
		zoomHorz = prefs.getBoolean("TextView", "Zoom.Horz", zoomHorz);
		return zoomHorz;
	}

	public static void setZoomHorz(boolean value) {
		zoomHorz = value;
		prefs.putBoolean("TextView", "Zoom.Horz", value);
	}

	public static boolean isTtsLangSelect() {
		ttsLangSelect = prefs.getBoolean("TextView", "TTS.lang.select", ttsLangSelect);
		return ttsLangSelect;
	}

	public static void setTtsLangSelect(boolean value) {
		ttsLangSelect = value;
		prefs.putBoolean("TextView", "TTS.lang.select", value);
	}

	public static boolean isTtsStopTel() {
		ttsStopTel = prefs.getBoolean("TextView", "TTS.stop.tel", ttsStopTel);
		return ttsStopTel;
	}

	public static void setTtsStopTel(boolean value) {
		ttsStopTel = value;
		prefs.putBoolean("TextView", "TTS.stop.tel", value);
	}

	public static boolean isTtsNotibar() {
		ttsNotibar = prefs.getBoolean("TextView", "TTS.notibar", ttsNotibar);
		return ttsNotibar;
	}

	public static void setTtsNotibar(boolean value) {
		ttsNotibar = value;
		prefs.putBoolean("TextView", "TTS.notibar", value);
	}

	public static SpecialCharMode getTtsSpecIgnore() {
		ttsSpecIgnore = SpecialCharMode.fromCode(prefs.getInt("TextView", "TTS.spec.ignore", ttsSpecIgnore.getCode()));
		return ttsSpecIgnore;
	}

	public static void setTtsSpecIgnore(SpecialCharMode code) {
		ttsSpecIgnore = code;
		prefs.putInt("TextView", "TTS.spec.ignore", code.getCode());
	}

	public static TapAction getPlayPauseButton() {
		playPauseButton = TapAction.fromCode(prefs.getInt("TextView", "BT.button.play_pause", playPauseButton.getCode()));
		return playPauseButton;
	}

	public static void setBtPlayPause(TapAction value) {
		playPauseButton = value;
		prefs.putInt("TextView", "BT.button.play_pause", value.getCode());
	}

	public static TapAction getPrevButton() {
		prevButton = TapAction.fromCode(prefs.getInt("TextView", "BT.button.prev", prevButton.getCode()));
		return prevButton;
	}

	public static void setBtPrev(TapAction value) {
		prevButton = value;
		prefs.putInt("TextView", "BT.button.prev", value.getCode());
	}

	public static TapAction getNextButton() {
		nextButton = TapAction.fromCode(prefs.getInt("TextView", "BT.button.next", nextButton.getCode()));
		return nextButton;
	}

	public static void setBtNext(TapAction value) {
		nextButton = value;
		prefs.putInt("TextView", "BT.button.next", value.getCode());
	}

	public static boolean isBtUse() {
		btUse = prefs.getBoolean("TextView", "BT.use", btUse);
		return btUse;
	}

	public static void setBtUse(boolean value) {
		btUse = value;
		prefs.putBoolean("TextView", "BT.use", value);
	}

	public static boolean isBtConnectionKeep() {
		btConnectionKeep = prefs.getBoolean("TextView", "BT.button.connection.keep", btConnectionKeep);
		return btConnectionKeep;
	}

	public static void setBtConnectionKeep(boolean value) {
		btConnectionKeep = value;
		prefs.putBoolean("TextView", "BT.button.connection.keep", value);
	}

	public static boolean isTouchReverseText() {
		touchReverse = prefs.getBoolean("TextView", "Touch.Reverse", touchReverse);
		return touchReverse;
	}

	public static void setTouchReverse(boolean value) {
		touchReverse = value;
		prefs.putBoolean("TextView", "Touch.Reverse", value);
	}

	public static boolean isScrollSmooth() {
		scrollSmooth = prefs.getBoolean("TextView", "Scroll.Smooth", scrollSmooth);
		return scrollSmooth;
	}

	public static void setScrollSmooth(boolean value) {
		scrollSmooth = value;
		prefs.putBoolean("TextView", "Scroll.Smooth", value);
	}

	public static boolean isPagePrevLine() {
		pagePrevLine = prefs.getBoolean("TextView", "Page.PrevLine", pagePrevLine);
		return pagePrevLine;
	}

	public static void setPagePrevLine(boolean value) {
		pagePrevLine = value;
		prefs.putBoolean("TextView", "Page.PrevLine", value);
	}

	public static boolean isKeyVolume() {
		keyVolume = prefs.getBoolean("TextView", "Key.Volume", keyVolume);
		return keyVolume;
	}

	public static void setKeyVolume(boolean value) {
		keyVolume = value;
		prefs.putBoolean("TextView", "Key.Volume", value);
	}

	public static int getPageAniText() {
		pageAni = prefs.getInt("TextView", "Page.Ani", pageAni);
		return pageAni;
	}

	public static void setPageAni(int value) {
		pageAni = value;
		prefs.putInt("TextView", "Page.Ani", value);
	}

	public static String getColorBack() {
		colorBack = prefs.getValue("TextView", "Color.Back", colorBack);
		return colorBack;
	}

	public static String getColorBackImage() {
		colorBackImage = prefs.getValue("TextView", "Color.Back.Image", colorBackImage);
		return colorBackImage;
	}

	public static void setColorBackImage(String value) {
		colorBackImage = value;
		prefs.putValue("TextView", "Color.Back.Image", value);
		if ((colorBackImage != null) && (!colorBackImage.isEmpty())) {
			setColorBackImageRes(0);
		}
	}

	public static int getColorBackImageRes() {
		colorBackImageRes = prefs.getInt("TextView", "Color.Back.Image.Res", colorBackImageRes);
		return colorBackImageRes;
	}

	public static void setColorBackImageRes(int value) {
		colorBackImageRes = value;
		prefs.putInt("TextView", "Color.Back.Image.Res", value);
		if (colorBackImageRes > 0) {
			setColorBackImage("");
		}
	}

	public static BackgroundFit getColorBackImageMode() {
		colorBackImageMode = BackgroundFit.fromCode(prefs.getInt("TextView", "Color.Back.Image.Mode", colorBackImageMode.getCode()));
		return colorBackImageMode;
	}

	public static void setColorBackImageMode(BackgroundFit value) {
		colorBackImageMode = value;
		prefs.putInt("TextView", "Color.Back.Image.Mode", value.getCode());
	}

	public static int getColorBackImageAlpha() {
		colorBackImageAlpha = prefs.getInt("TextView", "Color.Back.Image.Alpha", colorBackImageAlpha);
		return colorBackImageAlpha;
	}

	public static void setColorBackImageAlpha(int value) {
		colorBackImageAlpha = value;
		prefs.putInt("TextView", "Color.Back.Image.Alpha", value);
	}

	public static boolean isColorBackImageBw() {
		colorBackImageBw = prefs.getBoolean("TextView", "Color.Back.Image.BW", colorBackImageBw);
		return colorBackImageBw;
	}

	public static void setColorBackImageBw(boolean value) {
		colorBackImageBw = value;
		prefs.putBoolean("TextView", "Color.Back.Image.BW", value);
	}

	public static String getColorText() {
		colorText = prefs.getValue("TextView", "Color.Text", colorText);
		return colorText;
	}

	public static void setColorBack(String value) {
		if (value.isEmpty()) {
			return;
		}
		colorBack = value;
		prefs.putValue("TextView", "Color.Back", value);
	}

	public static void setColorText(String value) {
		if (value.isEmpty()) {
			return;
		}
		colorText = value;
		prefs.putValue("TextView", "Color.Text", value);
	}

	public static float getFontSize() {
		fontSize = prefs.getFloat("TextView", "Font.Size", fontSize);
		if (fontSize < -2f) {
			fontSize = -2f;
		}
		return fontSize;
	}

	public static void setFontSize(float value) {
		fontSize = value;
		prefs.putFloat("TextView", "Font.Size", value);
	}

	public static int getFontName() {
		fontName = prefs.getInt("TextView", "Font.Name", fontName);
		if (fontName < 0) {
			fontName = 0;
		}
		if (fontName > 3) {
			fontName = 3;
		}
		return fontName;
	}

	public static void setFontName(int value) {
		fontName = value;
		prefs.putInt("TextView", "Font.Name", value);
	}

	public static String getFontUser() {
		fontUser = prefs.getValue("TextView", "Font.User", fontUser);
		fontUser = FileUtils.decodeString(fontUser);
		fontUser = fontUser.trim();
		return fontUser;
	}

	public static void setFontUser(String value) {
		fontUser = value;
		prefs.putValue("TextView", "Font.User", FileUtils.encodeString(fontUser));
	}

	public static boolean isFontBold() {
		fontBold = prefs.getBoolean("TextView", "Font.Bold", fontBold);
		return fontBold;
	}

	public static void setFontBold(boolean value) {
		fontBold = value;
		prefs.putBoolean("TextView", "Font.Bold", value);
	}

	public static boolean isFontShadow() {
		fontShadow = prefs.getBoolean("TextView", "Font.Shadow", fontShadow);
		return fontShadow;
	}

	public static void setFontShadow(boolean value) {
		fontShadow = value;
		prefs.putBoolean("TextView", "Font.Shadow", value);
	}

	public static int getFontScale() {
		fontScale = prefs.getInt("TextView", "Font.Scale", fontScale);
		return fontScale;
	}

	public static void setFontScale(int value) {
		fontScale = value;
		prefs.putInt("TextView", "Font.Scale", value);
	}

	public static boolean isScreenSplit() {
		screenSplit = prefs.getBoolean("TextView", "Screen.Split", screenSplit);
		return screenSplit;
	}

	public static void setScreenSplit(boolean value) {
		screenSplit = value;
		prefs.putBoolean("TextView", "Screen.Split", value);
	}

	public static boolean isChangeHanja() {
		changeHanja = prefs.getBoolean("TextView", "Change.Hanja", changeHanja);
		return changeHanja;
	}

	public static void setChangeHanja(boolean value) {
		changeHanja = value;
		prefs.putBoolean("TextView", "Change.Hanja", value);
	}

	public static boolean isChangeJapan() {
		changeJapan = prefs.getBoolean("TextView", "Change.Japan", changeJapan);
		return changeJapan;
	}

	public static void setChangeJapan(boolean value) {
		changeJapan = value;
		prefs.putBoolean("TextView", "Change.Japan", value);
	}

	public static EditAction getChangeArrangeType() {
		changeArrangeType = EditAction.fromCode(prefs.getInt("TextView", "Change.Arrange.Type", changeArrangeType.getCode()));
		return changeArrangeType;
	}

	public static void setChangeArrangeType(EditAction value) {
		changeArrangeType = value;
		prefs.putInt("TextView", "Change.Arrange.Type", value.getCode());
	}

	public static int getAutoScrollTime() {
		autoScrollTime = prefs.getInt("TextView", "AutoScroll.Time", autoScrollTime);
		return autoScrollTime;
	}

	public static void setAutoScrollTime(int value) {
		if (value < 20000) {
			value = 20000;
		}
		if (value > 60 * 60 * 1000) {
			value = 60 * 60 * 1000;
		}
		if (autoScrollTime == value) {
			return;
		}
		autoScrollTime = value;
		prefs.putInt("TextView", "AutoScroll.Time", value);
	}

	public static ScrollUnit getAutoScrollType() {
		autoScrollType = ScrollUnit.fromValue(prefs.getInt("TextView", "AutoScroll.Type", autoScrollType.getValue()));
		return autoScrollType;
	}

	public static void setAutoScrollType(ScrollUnit value) {
		if (autoScrollType == value) {
			return;
		}
		autoScrollType = value;
		prefs.putInt("TextView", "AutoScroll.Type", value.getValue());
	}

	public static String getTtsLang() {
		String lang = prefs.getValue("TextView", "TTS.Lang", ttsLang);
		boolean numeric;
		try {
			numeric = !lang.isEmpty() && FileUtils.isNumeric(lang);
		} catch (Exception e) {
			numeric = false;
		}
		if (numeric) {
			try {
				String[] langList = { "", "ko", "en", "ja", "zh", "fr", "it", "es", "ru", "ar", "hi", "vi", };
				int code = Integer.parseInt(lang);
				if (code >= 0 && code < 12) {
					lang = langList[code];
				} else {
					lang = "";
				}
			} catch (Exception e) {
				lang = "";
			}
		}
		ttsLang = lang;
		return lang;
	}

	public static void setTtsLang(String value) {
		if (ttsLang.equals(value)) {
			return;
		}
		ttsLang = value;
		prefs.putValue("TextView", "TTS.Lang", value);
	}

	public static int getTtsSpeed() {
		ttsSpeed = prefs.getInt("TextView", "TTS.Speed", ttsSpeed);
		return ttsSpeed;
	}

	public static void setTtsSpeed(int value) {
		if (value < 50) {
			value = 50;
		}
		if (value > 500) {
			value = 500;
		}
		if (ttsSpeed == value) {
			return;
		}
		ttsSpeed = value;
		prefs.putInt("TextView", "TTS.Speed", value);
	}

	public static int getTtsPitch() {
		ttsPitch = prefs.getInt("TextView", "TTS.Pitch", ttsPitch);
		return ttsPitch;
	}

	public static void setTtsPitch(int value) {
		if (value < 50) {
			value = 50;
		}
		if (value > 200) {
			value = 200;
		}
		if (ttsPitch == value) {
			return;
		}
		ttsPitch = value;
		prefs.putInt("TextView", "TTS.Pitch", value);
	}

	public static int getTtsDelayTime() {
		ttsDelayTime = prefs.getInt("TextView", "TTS.Delay.Time", ttsDelayTime);
		return ttsDelayTime;
	}

	public static void setTtsDelayTime(int value) {
		if (value < 0) {
			value = 0;
		}
		if (value > 2000) {
			value = 2000;
		}
		if (ttsDelayTime == value) {
			return;
		}
		ttsDelayTime = value;
		prefs.putInt("TextView", "TTS.Delay.Time", value);
	}

	public static AutoOffTimer getTtsAutoStop() {
		ttsAutoStop = AutoOffTimer.fromCode(prefs.getInt("TextView", "TTS.AutoStop", ttsAutoStop.getCode()));
		return ttsAutoStop;
	}

	public static void setTtsAutoStop(AutoOffTimer value) {
		if (ttsAutoStop == value) {
			return;
		}
		ttsAutoStop = value;
		prefs.putInt("TextView", "TTS.AutoStop", value.getCode());
	}

	public static boolean isViewRight() {
		viewRight = prefs.getBoolean("ImageView", "View.Right", viewRight);
		return viewRight;
	}

	public static void setViewRight(boolean value) {
		viewRight = value;
		prefs.putBoolean("ImageView", "View.Right", value);
	}

	public static ZoomMode getSplitType() {
		splitType = ZoomMode.fromCode(prefs.getInt("ImageView", "Split.Type", splitType.getCode()));
		return splitType;
	}

	public static void setSplitType(ZoomMode value) {
		splitType = value;
		prefs.putInt("ImageView", "Split.Type", value.getCode());
	}

	public static int getMarginWidthImage() {
		marginWidthImage = prefs.getInt("ImageView", "Margin.Width", marginWidthImage);
		return marginWidthImage;
	}

	public static void setMarginWidthImage(int value) {
		marginWidthImage = value;
		prefs.putInt("ImageView", "Margin.Width", value);
	}

	public static int getMarginHeightImage() {
		marginHeightImage = prefs.getInt("ImageView", "Margin.Height", marginHeightImage);
		return marginHeightImage;
	}

	public static void setMarginHeightImage(int value) {
		marginHeightImage = value;
		prefs.putInt("ImageView", "Margin.Height", value);
	}

	public static boolean isEffectReverse() {
		effectReverse = prefs.getBoolean("ImageView", "View.Effect.Reverse", effectReverse);
		return effectReverse;
	}

	public static void setEffectReverse(boolean value) {
		effectReverse = value;
		prefs.putBoolean("ImageView", "View.Effect.Reverse", value);
	}

	public static boolean isEffectGray() {
		effectGray = prefs.getBoolean("ImageView", "View.Effect.Gray", effectGray);
		return effectGray;
	}

	public static void setEffectGray(boolean value) {
		effectGray = value;
		prefs.putBoolean("ImageView", "View.Effect.Gray", value);
	}

	public static boolean isEffectSepia() {
		effectSepia = prefs.getBoolean("ImageView", "View.Effect.Sepia", effectSepia);
		return effectSepia;
	}

	public static void setEffectSepia(boolean value) {
		effectSepia = value;
		prefs.putBoolean("ImageView", "View.Effect.Sepia", value);
	}

	public static boolean isEffectSharp() {
		effectSharp = prefs.getBoolean("ImageView", "View.Effect.Sharp", effectSharp);
		return effectSharp;
	}

	public static void setEffectSharp(boolean value) {
		effectSharp = value;
		prefs.putBoolean("ImageView", "View.Effect.Sharp", value);
	}

	public static boolean isEffectThick() {
		effectThick = prefs.getBoolean("ImageView", "View.Effect.Thick", effectThick);
		return effectThick;
	}

	public static void setEffectThick(boolean value) {
		effectThick = value;
		prefs.putBoolean("ImageView", "View.Effect.Thick", value);
	}

	public static boolean isEffectThickMore() {
		effectThickMore = prefs.getBoolean("ImageView", "View.Effect.Thick.More", effectThickMore);
		return effectThickMore;
	}

	public static void setEffectThickMore(boolean value) {
		effectThickMore = value;
		prefs.putBoolean("ImageView", "View.Effect.Thick.More", value);
	}

	public static boolean isEffectDark() {
		effectDark = prefs.getBoolean("ImageView", "View.Effect.Dark", effectDark);
		return effectDark;
	}

	public static void setEffectDark(boolean value) {
		effectDark = value;
		prefs.putBoolean("ImageView", "View.Effect.Dark", value);
	}

	public static boolean isEffectDarkMore() {
		effectDarkMore = prefs.getBoolean("ImageView", "View.Effect.Dark.More", effectDarkMore);
		return effectDarkMore;
	}

	public static void setEffectDarkMore(boolean value) {
		effectDarkMore = value;
		prefs.putBoolean("ImageView", "View.Effect.Dark.More", value);
	}

	public static boolean isEffectGamma() {
		effectGamma = prefs.getBoolean("ImageView", "View.Effect.Gamma", effectGamma);
		return effectGamma;
	}

	public static void setEffectGamma(boolean value) {
		effectGamma = value;
		prefs.putBoolean("ImageView", "View.Effect.Gamma", value);
	}

	public static boolean isViewAni() {
		viewAni = prefs.getBoolean("ImageView", "View.Ani", viewAni);
		return viewAni;
	}

	public static void setViewAni(boolean value) {
		viewAni = value;
		prefs.putBoolean("ImageView", "View.Ani", value);
	}
	
	public static boolean isViewShuffle() {
		viewShuffle = prefs.getBoolean("ImageView", "View.Shuffle", viewShuffle);
		return viewShuffle;
	}

	public static void setViewShuffle(boolean value) {
		viewShuffle = value;
		prefs.putBoolean("ImageView", "View.Shuffle", value);
	}

	public static boolean isViewShufflePage() {
		viewShufflePage = prefs.getBoolean("ImageView", "View.Shuffle.Page", viewShufflePage);
		return viewShufflePage;
	}

	public static void setViewShufflePage(boolean value) {
		viewShufflePage = value;
		prefs.putBoolean("ImageView", "View.Shuffle.Page", value);
	}

	public static int getPageMoveImage() {
		pageMoveImage = prefs.getInt("ImageView", "Page.Move", pageMoveImage);
		return pageMoveImage;
	}

	public static void setPageMoveImage(int value) {
		pageMoveImage = value;
		prefs.putInt("ImageView", "Page.Move", value);
	}

	public static boolean isSplitTwoPageMode() {
		splitTwoPageMode = prefs.getBoolean("ImageView", "Split.TwoPage.Mode", splitTwoPageMode);
		return splitTwoPageMode;
	}

	public static void setSplitTwoPageMode(boolean value) {
		splitTwoPageMode = value;
		prefs.putBoolean("ImageView", "Split.TwoPage.Mode", value);
	}

	public static boolean isPageMoveScrollImage() {
		pageMoveScrollImage = prefs.getBoolean("ImageView", "Page.Move.Scroll", pageMoveScrollImage);
		return pageMoveScrollImage;
	}

	public static void setPageMoveScrollImage(boolean value) {
		pageMoveScrollImage = value;
		prefs.putBoolean("ImageView", "Page.Move.Scroll", value);
	}

	public static int getPageMoveScrollHorzImage() {
		pageMoveScrollHorzImage = prefs.getInt("ImageView", "Page.Move.Scroll.Horz", pageMoveScrollHorzImage);
		return pageMoveScrollHorzImage;
	}

	public static void setPageMoveScrollHorzImage(int value) {
		pageMoveScrollHorzImage = value;
		prefs.putInt("ImageView", "Page.Move.Scroll.Horz", value);
	}

	public static boolean isTouchReverseImage() {
		touchReverseImage = prefs.getBoolean("ImageView", "Touch.Reverse", touchReverseImage);
		return touchReverseImage;
	}

	public static void setTouchReverseImage(boolean value) {
		touchReverseImage = value;
		prefs.putBoolean("ImageView", "Touch.Reverse", value);
	}

	public static int getColorBackMode() {
		colorBackMode = prefs.getInt("ImageView", "Color.Back.Mode", colorBackMode);
		return colorBackMode;
	}

	public static void setColorBackMode(int value) {
		colorBackMode = value;
		prefs.putInt("ImageView", "Color.Back.Mode", value);
	}

	public static boolean isKeyVolumeImage() {
		keyVolumeImage = prefs.getBoolean("ImageView", "Key.Volume", keyVolumeImage);
		return keyVolumeImage;
	}

	public static void setKeyVolumeImage(boolean value) {
		keyVolumeImage = value;
		prefs.putBoolean("ImageView", "Key.Volume", value);
	}

	public static int getPageAniImage() {
		pageAniImage = prefs.getInt("ImageView", "Page.Ani", pageAniImage);
		return pageAniImage;
	}

	public static void setPageAniImage(int value) {
		pageAniImage = value;
		prefs.putInt("ImageView", "Page.Ani", value);
	}

	public static boolean isZoomKeep() {
		zoomKeep = prefs.getBoolean("ImageView", "Zoom.Keep", zoomKeep);
		return zoomKeep;
	}

	public static void setZoomKeep(boolean value) {
		zoomKeep = value;
		prefs.putBoolean("ImageView", "Zoom.Keep", value);
	}

	public static boolean isPageMoveZoomIgnore() {
		pageMoveZoomIgnore = prefs.getBoolean("ImageView", "Page.Move.Zoom.Ignore", pageMoveZoomIgnore);
		return pageMoveZoomIgnore;
	}

	public static void setPageMoveZoomIgnore(boolean value) {
		pageMoveZoomIgnore = value;
		prefs.putBoolean("ImageView", "Page.Move.Zoom.Ignore", value);
	}

	public static int getMarginLeft() {
		marginLeft = prefs.getInt("ImageView", "Margin.Left", marginLeft);
		return marginLeft;
	}

	public static void setMarginLeft(int value) {
		if (value >= 0 && marginRight + value <= 100) {
			marginLeft = value;
			prefs.putInt("ImageView", "Margin.Left", value);
		}
	}

	public static int getMarginRight() {
		marginRight = prefs.getInt("ImageView", "Margin.Right", marginRight);
		return marginRight;
	}

	public static void setMarginRight(int value) {
		if (value >= 0 && marginLeft + value <= 100) {
			marginRight = value;
			prefs.putInt("ImageView", "Margin.Right", value);
		}
	}

	public static int getMarginCenter() {
		marginCenter = prefs.getInt("ImageView", "Margin.Center", marginCenter);
		return marginCenter;
	}

	public static void setMarginCenter(int value) {
		if (value >= 0 && value <= 100) {
			marginCenter = value;
			prefs.putInt("ImageView", "Margin.Center", value);
		}
	}

	public static TapAction getPlayPauseImage() {
		imagePlayPause = TapAction.fromCode(prefs.getInt("ImageView", "BT.button.play_pause", imagePlayPause.getCode()));
		return imagePlayPause;
	}

	public static void setBtPlayPauseImage(TapAction value) {
		imagePlayPause = value;
		prefs.putInt("ImageView", "BT.button.play_pause", value.getCode());
	}

	public static TapAction getPrevImage() {
		imagePrev = TapAction.fromCode(prefs.getInt("ImageView", "BT.button.prev", imagePrev.getCode()));
		return imagePrev;
	}

	public static void setBtPrevImage(TapAction value) {
		imagePrev = value;
		prefs.putInt("ImageView", "BT.button.prev", value.getCode());
	}

	public static TapAction getBtNextImage() {
		imageNext = TapAction.fromCode(prefs.getInt("ImageView", "BT.button.next", imageNext.getCode()));
		return imageNext;
	}

	public static void setBtNextImage(TapAction value) {
		imageNext = value;
		prefs.putInt("ImageView", "BT.button.next", value.getCode());
	}

	public static boolean isBtUseImage() {
		btUseImage = prefs.getBoolean("ImageView", "BT.use", btUseImage);
		return btUseImage;
	}

	public static void setBtUseImage(boolean value) {
		btUseImage = value;
		prefs.putBoolean("ImageView", "BT.use", value);
	}

	public static boolean isBtConnectionKeepImage() {
		btConnectionKeepImage = prefs.getBoolean("ImageView", "BT.button.connection.keep", btConnectionKeepImage);
		return btConnectionKeepImage;
	}

	public static void setBtConnectionKeepImage(boolean value) {
		btConnectionKeepImage = value;
		prefs.putBoolean("ImageView", "BT.button.connection.keep", value);
	}

	public static int getAutoScrollTimeImage() {
		autoScrollTimeImage = prefs.getInt("ImageView", "AutoScroll.Time", autoScrollTimeImage);
		return autoScrollTimeImage;
	}

	public static void setAutoScrollTimeImage(int value) {
		if (value < 1000) {
			value = 1000;
		}
		if (value > 60 * 60 * 1000) {
			value = 60 * 60 * 1000;
		}
		if (value == autoScrollTimeImage) {
			return;
		}
		autoScrollTimeImage = value;
		prefs.putInt("ImageView", "AutoScroll.Time", value);
	}

	public static ScrollUnit getAutoScrollTypeImage() {
		autoScrollTypeImage = ScrollUnit.fromValue(prefs.getInt("ImageView", "AutoScroll.Type", autoScrollTypeImage.getValue()));
		return autoScrollTypeImage;
	}

	public static void setAutoScrollTypeImage(ScrollUnit value) {
		if (autoScrollTypeImage == value) {
			return;
		}
		autoScrollTypeImage = value;
		prefs.putInt("ImageView", "AutoScroll.Type", value.getValue());
	}

	public static List<ServerProfile> getDevices() {
		return devices;
	}

	public static KeyValueStore getDeviceIndex() {
		return deviceIndex;
	}

	public static ServerProfile getDeviceAt(int index) {
		if (index >= 0 && index < deviceIndex.size()) {
			return ServerProfile.parse(deviceIndex.valueAt(index));
		}
		return null;
	}

	public static ServerProfile findDevice(Context context, String name) {
		name = PathResolver.normalizePath(context, name);
		if (name.startsWith("/")) {
			return null;
		}
		int i = name.indexOf("/");
		if (i <= 0) {
			return findDeviceByName(name);
		} else {
			return findDeviceByName(name.substring(0, i));
		}
	}

	public static ServerProfile findDeviceByName(String name) {
		if (name == null) {
			return null;
		}
		if (name.isEmpty()) {
			return null;
		}
		String line = deviceIndex.getString(name);
		return ServerProfile.parse(line);
	}

	public static String getDeviceName(int index) {
		if (index < 0 || index >= deviceIndex.size()) {
			return "";
		}
		ServerProfile device = ServerProfile.parse(deviceIndex.valueAt(index));
		if (device == null) {
			return "";
		}
		return device.getHost();
	}

	public static boolean addDevice(ServerProfile device) {
		if (device == null) {
			return false;
		}
		for (int i = 0; i < deviceIndex.size(); i++) {
			ServerProfile item = ServerProfile.parse(deviceIndex.valueAt(i));
			if (item == null) {
				continue;
			}
			if (item.isSameConnection(device)) {
				return false;
			}
		}
		for (int i = devices.size() - 1; i >= 0; i -= 1) {
			ServerProfile item = devices.get(i);
			if (item == null) {
				devices.remove(i);
			} else {
				String path1 = item.getDisplayName();
				String path2 = device.getDisplayName();
				if (path1.equals(path2)) {
					devices.set(i, device);
					deviceIndex.put(device.getDisplayName(), device.toString());
					return true;
				}
			}
		}
		devices.add(device);
		deviceIndex.put(device.getDisplayName(), device.toString());
		return true;
	}

	public static boolean removeDevice(Context context, ServerProfile device) {
		if (device == null) {
			return false;
		}
		String path = device.getDisplayName();
		return removeDeviceByPath(context, path);
	}

	public static boolean removeDeviceByPath(Context context, String path) {
		boolean flag = false;
		if (path.isEmpty()) {
			return flag;
		}
		try {
			for (int i = devices.size() - 1; i >= 0; i -= 1) {
				ServerProfile device = devices.get(i);
				if (device == null) {
					devices.remove(i);
					continue;
				}
				String name = device.getDisplayName();
				if (name.equals(path)) {
					devices.remove(i);
					break;
				}
			}
			deviceIndex.remove(path);
			path = path + "/";
			for (int i = recent.size() - 1; i >= 0; i -= 1) {
				LibraryEntry entry = recent.get(i);
				if (entry == null) {
					continue;
				}
				String entryPath = entry.getPath();
				entryPath = PathResolver.normalizePath(context, entryPath);
				if (entryPath.startsWith(path)) {
					recent.remove(i);
					flag = true;
				}
			}
			for (int i = history.size() - 1; i >= 0; i -= 1) {
				LibraryEntry entry = history.get(i);
				if (entry == null) {
					continue;
				}
				String entryPath = entry.getPath();
				entryPath = PathResolver.normalizePath(context, entryPath);
				if (entryPath.startsWith(path)) {
					history.remove(i);
					flag = true;
				}
			}
			for (int i = bookmarks.size() - 1; i >= 0; i -= 1) {
				LibraryEntry entry = bookmarks.get(i);
				if (entry == null) {
					continue;
				}
				String entryPath = entry.getPath();
				entryPath = PathResolver.normalizePath(context, entryPath);
				if (entryPath.startsWith(path)) {
					bookmarks.remove(i);
					flag = true;
				}
			}

			String pathName = PathResolver.ftpRoot + "/" + path;
			FileUtils.deleteFolder(context, pathName, true);
			File folder = new File(pathName);
			if (folder.exists()) {
				folder.delete();
			}

		} catch (Exception e) {
			;
		}
		return flag;
	}

	public static void clearBookmarks() {
		if ((bookmarks != null) && (bookmarks.size() > 0)) {
			bookmarks.clear();
		}
	}

	public static int indexOfBookmark(String line, boolean checkFloor) {
		if (bookmarks == null) {
			return -1;
		}
		LibraryEntry key = LibraryEntry.parse(line);
		if (key == null) {
			return -1;
		}
		for (int i = 0; i < bookmarks.size(); i++) {
			LibraryEntry entry = bookmarks.get(i);
			if (entry == null) {
				continue;
			}
			if (LibraryEntry.sameEntry(entry, key)) {
				if (checkFloor) {
					if (entry.getFloor() != key.getFloor()) {
						continue;
					}
				}
				return i;
			}
		}
		return -1;
	}

	// ブックマークを解決する
	public static boolean resolveBookmarks(Context context) {
		for (int i = bookmarks.size() - 1; i >= 0; i -= 1) {
			LibraryEntry entry = bookmarks.get(i);
			if (entry == null) {
				bookmarks.remove(i);
				continue;
			}
			String path = entry.getPath();
			path = FileUtils.cleanPath(path);
			path = PathResolver.normalizePath(context, path);
			path = ViewerHelper.transferStateHolder().getPathMapper().mapPath(path);
			if ((path == null) || (path.isEmpty())) {
				continue;
			}
			entry.setValue(0, path);
			bookmarks.set(i, entry);
		}
		return true;
	}

	// 最近の履歴を解決する
	public static boolean resolveRecent(Context context) {
		for (int i = recent.size() - 1; i >= 0; i -= 1) {
			LibraryEntry entry = recent.get(i);
			if (entry == null) {
				recent.remove(i);
				continue;
			}
			String path = entry.getPath();
			path = FileUtils.cleanPath(path);
			path = PathResolver.normalizePath(context, path);
			path = ViewerHelper.transferStateHolder().getPathMapper().mapPath(path);
			if ((path == null) || (path.isEmpty())) {
				continue;
			}
			if (entry.isFavorite()) {
				path = FileUtils.cleanPath(path);
			}
			entry.setValue(0, path);
			recent.set(i, entry);
		}
		return true;
	}

	// 履歴を解決する
	public static boolean resolveHistory(Context context) {
		for (int i = history.size() - 1; i >= 0; i -= 1) {
			LibraryEntry entry = history.get(i);
			if (entry == null) {
				history.remove(i);
				continue;
			}
			String path = entry.getPath();
			path = FileUtils.cleanPath(path);
			path = PathResolver.normalizePath(context, path);
			path = ViewerHelper.transferStateHolder().getPathMapper().mapPath(path);
			if ((path == null) || (path.isEmpty())) {
				continue;
			}
			if (entry.isFavorite()) {
				path = FileUtils.cleanPath(path);
			}
			entry.setValue(0, path);
			history.set(i, entry);
		}
		return true;
	}

	// ブックマークを並べ替えて文字列の配列で返す
	public static String[] getBookmarkPaths() {
		try {
			if ((bookmarks == null) || (bookmarks.size() <= 0)) {
				return null;
			}
			String line = "";
			List<String> list = new ArrayList<String>();
			for (LibraryEntry entry : bookmarks) {
				line = entry.toString();
				if (!line.contains("//")) {
					list.add(line);
				}
			}
			FileUtils.sortList(list, true);
			String[] array = new String[list.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = list.get(i);
			}
			bookmarks.clear();
			for (String s : list) {
				LibraryEntry entry = LibraryEntry.parse(s);
				bookmarks.add(entry);
			}
			return array;
		} catch (Exception e) {
			;
		}
		return null;
	}

	public static boolean removeBookmark(int pos) {
		try {
			if (bookmarks == null) {
				return false;
			}
			if (pos >= 0 && pos < bookmarks.size()) {
				bookmarks.remove(pos);
				return true;
			}
		} catch (Exception e) {
			;
		}
		return false;
	}

	public static boolean removeBookmarkByPath(String path) {
		try {
			if (bookmarks == null) {
				return false;
			}
			int pos = indexOfBookmark(path, true);
			return removeBookmark(pos);
		} catch (Exception e) {
			;
		}
		return false;
	}

	public static void addBookmarkEntry(String value, String title) {
		try {
			if (bookmarks == null) {
				return;
			}
			LibraryEntry entry = LibraryEntry.parse(value);
			if (entry == null) {
				return;
			}
			removeBookmarkByPath(value);
			entry.setFavorite(false);
			entry.setTitle(title);
			bookmarks.add(entry);
		} catch (Exception e) {
			;
		}
	}

	public static int getTouchActionCode(FileFormat fileType, int x, int y) {
		KeyAction act = KeyAction.NONE;
		if (y == 0) {
			act = KeyAction.PAGE_PREV;
		} else if (y == 2) {
			act = KeyAction.PAGE_NEXT;
		} else if (y == 1) {
			if (x == 0) {
				act = KeyAction.VIEW_OPTION;
			} else if (x == 2) {
				act = KeyAction.OPTION;
			}
		}

		String formatName = "ImageView";
		if (fileType == FileFormat.IMAGE) {
			if (x == 1 && y == 1) {
				act = KeyAction.ZOOM;
			}
		} else {
			formatName = "TextView";
		}

		int def = act.getCode();
		String line = String.format(Locale.getDefault(), "%s.%d_%d", "Touch", Integer.valueOf(x), Integer.valueOf(y));
		return prefs.getInt(formatName, line, def);
	}

	public static void setTouchAction(FileFormat fileType, int x, int y, int action) {
		String formatName = fileType == FileFormat.IMAGE ? "ImageView" : "TextView";
		String line = String.format(Locale.getDefault(), "%s.%d_%d", "Touch", Integer.valueOf(x), Integer.valueOf(y));
		prefs.putInt(formatName, line, action);
	}

	// 画面を縦横 3 分割した位置の操作を取得する
	public static KeyAction getTouchAction(FileFormat fileType, final int w, final int h, MotionEvent event) {
		int x = 1;
		if (event.getX() < w / 3.0F) {
			x = 0;
		} else if (event.getX() > w * 2.0F / 3.0F) {
			x = 2;
		}
		int y = 1;
		if (event.getY() < h / 3.0F) {
			y = 0;
		} else if (event.getY() > h * 2.0F / 3.0F) {
			y = 2;
		}
		int ret = getTouchActionCode(fileType, x, y);
		return KeyAction.fromCode(ret);
	}

	public static void setLastSelection(Context context, int position, int pos, String selectFile) {
		writeSelection(context, position, pos, selectFile);
		if (position == 0) {
			ViewerHelper.lastSelected = pos;
		}
	}

	private static boolean writeSelection(Context context, int position, int pos, String selectFile) {
		try {
			if (position == 0) {
				LastSelection selection = lastSelection;
				selection.index = pos;
				selection.file = selectFile;
			}
			SharedPreferences pref = context.getSharedPreferences("ezview.temp.sel." + position, Context.MODE_PRIVATE);
			if (pref == null) {
				return false;
			}
			SharedPreferences.Editor ed = pref.edit();
			if (ed == null) {
				return false;
			}
			ed.putInt("pos", pos);
			ed.putString("file", selectFile);
			ed.commit();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static int loadSelection(Context context, int position) {
		int pos = readSelectionPosition(context, position);
		if (position == 0) {
			if (ViewerHelper.lastSelected < 0) {
				ViewerHelper.lastSelected = pos;
			}
		}
		return pos;
	}

	private static int readSelectionPosition(Context context, int position) {
		try {
			LastSelection selection = lastSelection;
			selection.reset();
			SharedPreferences pref = context.getSharedPreferences("ezview.temp.sel." + position, Context.MODE_PRIVATE);
			if (pref == null) {
				return -1;
			}
			selection.index = pref.getInt("pos", -1);
			selection.file = pref.getString("file", "");
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.remove("pos");
				ed.remove("file");
				ed.clear();
				ed.commit();
			}
			return selection.index;
		} catch (Exception e) {
			return -1;
		}
	}

	public static class LastSelection {
		public int index = -1;
		public String file = "";

		public LastSelection() {
			reset();
		}

		public void reset() {
			index = -1;
			file = "";
		}
	}
}
