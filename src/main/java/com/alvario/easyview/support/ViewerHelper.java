package com.alvario.easyview.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.actMain;
import com.alvario.easyview.actViewImage;
import com.alvario.easyview.actViewText;
import com.alvario.easyview.res.R;
import com.alvario.easyview.ezview.AutoOffTimer;
import com.alvario.easyview.ezview.BackgroundFit;
import com.alvario.easyview.ezview.EditAction;
import com.alvario.easyview.ezview.KeyAction;
import com.alvario.easyview.ezview.PageDirection;
import com.alvario.easyview.ezview.ScrollUnit;
import com.alvario.easyview.ezview.SelectionUnit;
import com.alvario.easyview.ezview.SpecialCharMode;
import com.alvario.easyview.ezview.TextFormat;
import com.alvario.easyview.ezview.ZoomMode;
import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.easyview.cache.FileCache;
import com.alvario.easyview.cache.FileTaskController;
import com.alvario.ezlib.text.HyphenationMode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.book.nav.AppLog;
import app.book.nav.BookNavigator;
import app.book.nav.TextChunk;
import app.book.nav.FileFormat;
import app.book.nav.FileProviderUtils;
import app.book.nav.FileSearch;
import app.book.nav.FileUtils;
import app.book.nav.FileTypes;
import app.book.nav.KeyValueStore;
import app.book.nav.LanguageManager;
import app.book.nav.LibraryEntry;
import app.book.nav.LoadingDialog;
import app.book.nav.NameNormalizer;
import app.book.nav.OrientationHelper;
import app.book.nav.ServerProfile;
import app.book.nav.ShuffledListCache;
import app.book.nav.crash.CrashHandler;
import app.book.nav.font.FontScale;
import app.task.TaskQueues;
import app.thumbnail.ThumbnailUtils;

public final class ViewerHelper extends Settings {
	/**
	 * Created lazily by ensureSettings and read only through getNavigator, which also re-applies
	 * the static BookNavigator configuration on every call.
	 */
	private static BookNavigator settings;
	/**
	 * Folder path kept by requestStoragePerm until the dialog's positive button hands it to
	 * openDocumentTree; each new request overwrites it, so only the latest folder is remembered.
	 */
	private static String pendingPermPath;
	/**
	 * Built on first use by languageHelperInstance; it stays null while no context has been given
	 * or if construction threw, and the language methods then return early.
	 */
	private static LanguageManager languageHelper;
	public static int stateFlag = 0;
	/**
	 * Filled by optimizeScreenSize from the default display and overwritten one axis at a time by
	 * setDisplayWidth and setDisplayHeight.
	 */
	@SuppressLint("StaticFieldLeak")
	public static final Point screenSize = new Point();
	/**
	 * Five-slot tables indexed by the inherited selectedIndex. The accessors further down catch an
	 * out-of-range index, so reads then return "" or 0 and writes are dropped.
	 */
	public static final String[] titles = new String[5];
	public static final String[] subtitles = new String[5];
	public static final int[] positions = new int[5];
	/**
	 * The one transfer controller for the process. The progress methods use getFileCount as the
	 * bar maximum and getFileCountAll as the current value, and the stop methods end or flag it.
	 */
	private static final FileTaskController transferState = new FileTaskController();
	/**
	 * Taken when the class loads; getTimeText in title mode 2 shows the whole minutes elapsed
	 * since this moment.
	 */
	private static final long startTime = System.currentTimeMillis();
	public static boolean proEnabled = true;
	public static boolean debugMode = false;
	public static boolean trialMode = false;
	public static String currentPath = "";
	public static String openedFile = "";
	public static String lastFolder = "";
	public static String lastSearch = "";
	public static String lastAction = "";
	public static String language = "";
	public static boolean hasPendingIntent = false;
	public static String pendingFile = "";
	public static String pendingFolder = "";
	private static int rotation = 0;
	private static int brightness2 = 0;
	private static int fontSize2 = 0;
	/**
	 * Only one loading dialog is held at a time: the show methods reuse it while it is non-null,
	 * and dismissProgress and clearProgressDialog close it and reset the field to null.
	 */
	private static LoadingDialog progressDialog = null;
	/**
	 * Both start true and are narrowed in initAppMode from the package-name suffix; every open
	 * method and resolveViewerType checks them before a viewer is launched.
	 */
	private static boolean zipTextSupported = true;
	private static boolean zipImageSupported = true;
	private static boolean extraFeature = false;
	private static boolean featureH = false;
	private static boolean featureI = false;
	private static boolean featureJ = false;
	private static boolean featureK = false;
	public static String progressMessage = "";
	/**
	 * Delay handed to LoadingDialog.show. clearProgressDialog sets it to -1, which turns
	 * updateProgress into a no-op until setPendingProgress or showDelayedProgressText records a
	 * new value.
	 */
	private static long progressDelay = 0;
	/**
	 * Counters paired with the UI and secondary handlers. Increments are plain, while the
	 * decrement methods clamp at zero and, on reaching it, quit that handler's looper and clear
	 * the handler field.
	 */
	private static int openCount = 0;
	private static int closeCount = 0;
	private static boolean languageLoaded = false;
	/**
	 * Handlers are registered by the screens through the setters. postToUiHandler,
	 * postToWorkerHandler and removeMessages skip a null handler; the send helpers pass the field
	 * to FileUtils as it is.
	 */
	private static Handler mainHandler = null;
	private static Handler secondaryHandler = null;
	private static Handler uiHandler = null;
	private static String languageCode = "";
	/**
	 * Created once by installExceptionHandler and reused afterwards; attachCrashHandler and
	 * reportCrash do nothing while it is null.
	 */
	private static CrashHandler uncaughtHandler = null;
	
	/**
	 * Password file in the base directory. Because it uses Settings.baseDir, it moves to the
	 * external EasyView folder when initAppMode runs in debug mode.
	 */
	private static String appPassFilePath() {
		return Settings.baseDir + "app.pass";
	}

	/**
	 * Starts the text viewer directly. A path whose file is missing or empty gets a not-found
	 * toast; a path that does not parse as a LibraryEntry fails silently; a package without text
	 * support gets the no-text toast. On success it posts 2504 to the UI handler, clears the
	 * loaded flag, and starts actViewText through an activity-result registration whose callback
	 * sends 1999 to the main handler when the viewer returns.
	 */
	public static boolean openTextFile(Context context, String path) {
		if (!fileExists(context, path)) {
			FileUtils.showToast(context, R.string.msg_file_not_found);
			return false;
		} else if (LibraryEntry.parse(path) == null) {
			return false;
		}

		if (isTextSupported()) {
			postToUiCommand(2504);
			onLoaded(false);
			Intent intent = new Intent(context, actViewText.class);
			intent.putExtra("file", path);
			// CLEAR_TOP with SINGLE_TOP brings an existing viewer instance in the task forward
			// instead of stacking a second copy on top of it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The cast requires an AppCompatActivity. Any other context throws here, the exception
			// is swallowed, and the method still returns true afterwards.
			try {
				((AppCompatActivity) context).getActivityResultRegistry()
						.register("text_viewer", new ActivityResultContracts.StartActivityForResult(),
								result -> {
									try {
										// 텍스트 뷰어에서 복귀
										sendCommand(1999);
									} catch (Exception ignored) {
									}
								}).launch(intent);
			} catch (Exception ignored) {
			}
			onViewerLaunched(context);
			return true;
		} else {
			FileUtils.showToast(context, R.string.msg_zip_no_text);
		}
		return false;
	}
	
	/**
	 * Returns a constant false, so showHomeIfNeeded and its banner aliases never open the home
	 * page.
	 */
	private static boolean isHomeRedirectEnabled() {
		return false;
	}

	/**
	 * Shows the transfer layer with the percentage text and the bar hidden, so only the file-name
	 * line is visible. That name is filled by updateDownloadFileName.
	 */
	public static void showDownloadLayer(Activity activity) {
		try {
			FileUtils.prepareProgress();
			FileUtils.showView(activity.findViewById(R.id.layerFtp_Download));
			FileUtils.hideView(activity.findViewById(R.id.txtDownProgress));
			FileUtils.hideView(activity.findViewById(R.id.DownProgressBar));
			updateDownloadFileName(activity);
		} catch (Exception ignored) {
		}
	}

	public static String baseDir() {
		return Settings.baseDir;
	}

	/**
	 * Always true, so the first guard in resolveViewerType never throws.
	 */
	public static boolean isViewerAllowed() {
		return true;
	}

	/**
	 * The field is copied to a local first, so a concurrent setUiHandler(null) between the null
	 * check and the post cannot turn into a NullPointerException.
	 */
	public static void postToUiHandler(Runnable runnable) {
		Handler handler = uiHandler;
		if (handler == null || runnable == null) {
			return;
		}
		try {
			handler.post(runnable);
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * The label falls back in three steps: the location label from PathResolver, then the bare
	 * file name of the last path, then the generic "working" string when both are empty.
	 */
	public static void updateDownloadFileName(Activity activity) {
		try {
			
			String lastPath = transferStateHolder().getLastPath();
			String fileName = PathResolver.toLocationLabel(activity, lastPath);
			if (fileName.isEmpty()) {
				fileName = FileUtils.getFileName(transferStateHolder().getLastPath());
			}
			if (fileName.isEmpty()) {
				fileName = FileUtils.getString(activity, R.string.msg_alarm_working);
			}
			TextView textView = activity.findViewById(R.id.txtDownFile);
			FileUtils.setText(textView, fileName);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Title mode 2 shows elapsed minutes since class load; any other mode shows the wall-clock
	 * time.
	 */
	public static String getTimeText(Context context) {
		if (Settings.titleMode == 2) {
			long curMs = System.currentTimeMillis();
			long diffMs = curMs - startTime;
			// Integer division drops the remainder. For example, 125000 ms becomes 125 s, then 2,
			// so the text reads "2" plus the minute suffix.
			diffMs = diffMs / 1000 / 60;
			return diffMs + FileUtils.getString(context, R.string.time_min);
		} else {
			long time = System.currentTimeMillis();
			Date date = new Date(time);
			// The pattern "a hh:mm" puts the AM/PM marker first and uses the 12-hour clock, for
			// example "PM 03:07". The marker's wording follows the default locale.
			@SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("a hh:mm");
			return format.format(date);
		}
	}

	public static void setMainHandler(Handler handler) {
		mainHandler = handler;
	}

	public static void postToWorkerHandler(Runnable runnable) {
		Handler handler = secondaryHandler;
		if (handler == null || runnable == null) {
			return;
		}
		try {
			handler.post(runnable);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Shows all three transfer views and sets the bar maximum from getFileCount before the first
	 * update, so setProgress in updateDownloadProgress is scaled against that maximum.
	 */
	public static void setupDownloadProgress(Activity activity) {
		try {
			FileUtils.prepareProgress();
			FileUtils.showView(activity.findViewById(R.id.layerFtp_Download));
			FileUtils.showView(activity.findViewById(R.id.txtDownProgress));
			FileUtils.showView(activity.findViewById(R.id.DownProgressBar));
			ProgressBar progressBar = activity.findViewById(R.id.DownProgressBar);
			if (progressBar != null) {
				progressBar.setMax((int) transferStateHolder().getFileCount());
			}
			updateDownloadProgress(activity);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Appends, without clearing the list, the easyview.ini at the root and every ".ezvcfg" file
	 * directly in it, and returns how many files were added. For example, root "/sdcard" is first
	 * given a trailing slash, so "/sdcard/easyview.ini" is checked before the folder is listed. A
	 * null or empty root adds nothing and returns 0.
	 */
	public static int collectConfigFiles(Context context, List<File> result, String root) {
		if (root == null || root.isEmpty()) {
			return 0;
		}

		String easyRoot = FileUtils.withTrailingSlash(root);
		String iniPath = easyRoot + "easyview.ini";
		int matched = 0;
		File iniFile = new File(iniPath);
		if (iniFile.exists()) {
			result.add(iniFile);
			matched ++;
		}

		File easyDir = new File(easyRoot);
		if (!easyDir.exists()) {
			return matched;
		}

		// File.listFiles returns null when the path is not a directory or cannot be read; the ini
		// counted so far is still reported.
		File[] files = easyDir.listFiles();
		if (files == null) {
			return matched;
		}

		for (File file : files) {
			if (FileUtils.hasExtension(file.getAbsolutePath(), ".ezvcfg")) {
				result.add(file);
				matched ++;
			}
		}
		return matched;
	}

	/**
	 * Looks up a stored permission for the key in the perm.sd file inside the base directory, the
	 * same file that handlePermissionResult writes.
	 */
	public static String getPermissionFilePath(Context context, String key) {
		return FileUtils.getStoredPermission(context, permFilePath(), key);
	}

	private static String permFilePath() {
		return baseDir() + "perm.sd";
	}

	/**
	 * Fills the transfer layer with the current file name and a percentage of current over
	 * maximum. For example, 30 of 120 gives ratio 25.0 and the text "25.0%". When the ratio passes
	 * 100 or the maximum is 1, a size or the wait-connect text replaces the percentage. The
	 * progress bar is then set to the current value.
	 */
	public static void updateDownloadProgress(Activity activity) {
		try {

			String fileName = FileUtils.getFileName(transferStateHolder().getLastPath());
			if (fileName.isEmpty()) {
				fileName = FileUtils.getString(activity, R.string.msg_alarm_working);
			}
			TextView textFileName = activity.findViewById(R.id.txtDownFile);
			FileUtils.setText(textFileName, fileName);
			
			// A maximum of zero or below stops after the name is shown. This rules out division by
			// zero, and the percentage text and bar keep their previous values.
			if (transferStateHolder().getFileCount() <= 0) {
				return;
			}

			float ratio = transferStateHolder().getFileCountAll() * 100f / (float) transferStateHolder().getFileCount();
			String percent = String.format(Locale.getDefault(), "%.1f", ratio) + "%";
			// With a maximum of 1, or a current value above the maximum, the current value is
			// shown through FileUtils.formatSize; a current value of 0 or below shows the
			// wait-connect text instead.
			if (ratio > 100f || transferStateHolder().getFileCount() == 1) {
				if (transferStateHolder().getFileCountAll() <= 0) {
					percent = FileUtils.getString(activity, R.string.msg_wait_connect);
				} else {
					percent = String.format(Locale.getDefault(), "%s", FileUtils.formatSize(transferStateHolder().getFileCountAll()));
				}
			}
			// These extras are counted separately from the values above. The "(done/total)" suffix
			// is added only when both are positive, for example "25.0%\n(3/10)".
			int fileCountAll = transferStateHolder().getIntExtra2("file_count_all");
			int fileCount = transferStateHolder().getIntExtra2("file_count");
			if (fileCountAll > 0 && fileCount > 0) {
				percent += String.format(Locale.getDefault(), "\n(%d/%d)", fileCount, fileCountAll);
			}

			TextView textPercent = activity.findViewById(R.id.txtDownProgress);
			FileUtils.setText(textPercent, percent);
			ProgressBar progressBar = activity.findViewById(R.id.DownProgressBar);
			if (progressBar != null) {
				progressBar.setProgress((int) transferStateHolder().getFileCountAll());
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Gathers the config files from the SD root and the external SD root, sorts them newest first,
	 * and trims the list to ten by deleting the oldest files on disk.
	 */
	public static List<File> listStorageFiles(Context context) {
		String sd = FileUtils.withTrailingSlash(FileUtils.resolvePath(context, "#SD"));
		String extSd = FileUtils.withTrailingSlash(FileUtils.resolvePath(context, "#EXT_SD"));
		// When both roots resolve to the same folder, the second is blanked; collectConfigFiles
		// returns 0 for an empty root, so no folder is scanned twice.
		if (extSd.equalsIgnoreCase(sd)) {
			extSd = "";
		}

		List<File> configFiles = new ArrayList<>();
		collectConfigFiles(context, configFiles, sd);
		collectConfigFiles(context, configFiles, extSd);
		sortFilesByDate(configFiles);

		// 최대 10개까지만 관리
		FileCache fileCache = new FileCache();
		// After the newest-first sort, entries from index 10 on are the oldest ones. Each is
		// deleted through FileCache and removed from the list. A delete that fails or throws ends
		// the loop, so the returned list can then hold more than ten files.
		while (configFiles.size() > 10) {
			try {
				File file = configFiles.get(10);
				if (fileCache.deleteItems(context, null, file.getAbsolutePath())) {
					configFiles.remove(10);
				} else {
					break;
				}
			} catch (Exception ignored) {
				break;
			}
		}

		return configFiles;
	}

	public static void incrementOpenCount() {
		openCount += 1;
	}

	/**
	 * Acts only when the end-of-file option is REWIND; otherwise, or when the path does not parse,
	 * it returns "". The entry's floor and level are reset to 0, it is saved as the last file with
	 * persist false, and the rebuilt path is returned.
	 */
	public static String rewindFile(Context context, String path) {
		if (getFileFinish() != RewindOption.REWIND) {
			return "";
		}
		// 인덱스 변경
		LibraryEntry subFile = LibraryEntry.parse(path);
		if (subFile == null) {
			return "";
		}
		subFile.setFloor(0);
		subFile.level = 0;
		path = subFile.getPath();
		addLastFile(context, path, false);
		return path;
	}

	/**
	 * Same setup as setupDownloadProgress, but it finishes with updateDownloadProgressSimple,
	 * which also handles a task whose range has no known end.
	 */
	public static void setupDownloadMaxProgress(Activity activity) {
		try {
			FileUtils.prepareProgress();
			FileUtils.showView(activity.findViewById(R.id.layerFtp_Download));
			FileUtils.showView(activity.findViewById(R.id.txtDownProgress));
			FileUtils.showView(activity.findViewById(R.id.DownProgressBar));
			ProgressBar progressBar = activity.findViewById(R.id.DownProgressBar);
			if (progressBar != null) {
				progressBar.setMax((int) transferStateHolder().getFileCount());
			}
			updateDownloadProgressSimple(activity);
		} catch (Exception ignored) {
		}
	}

	public static String languageCode() {
		return languageCode;
	}

	/**
	 * Stores the granted-permission result intent in the perm.sd file; the permission lookups read
	 * the same file.
	 */
	public static boolean handlePermissionResult(Context context, Intent intent) {
		return FileUtils.storePermission(context, permFilePath(), intent);
	}

	/**
	 * Variant of updateDownloadProgress without the size fallback. It adds a branch for a negative
	 * current value with a maximum of 1, which shows the upload "working" text instead of a
	 * percentage.
	 */
	public static void updateDownloadProgressSimple(Activity activity) {
		try {

			String fileName = FileUtils.getFileName(transferStateHolder().getLastPath());
			if (fileName.isEmpty()) {
				fileName = FileUtils.getString(activity, R.string.msg_alarm_working);
			}
			TextView textFileName = activity.findViewById(R.id.txtDownFile);
			FileUtils.setText(textFileName, fileName);
			
			if (transferStateHolder().getFileCount() <= 0) {
				return;
			}

			// 패킷작업은 범위가 무한대인 경우 file count 1
			// 퍼센트 출력이 불가함
			if (transferStateHolder().getFileCountAll() < 0 && transferStateHolder().getFileCount() == 1) {
				// The bar is set to 1 of 1 so it shows as full, not empty, while no percentage can
				// be computed.
				FileUtils.setText(activity.findViewById(R.id.txtDownProgress), FileUtils.getString(activity, R.string.msg_alarm_working_upload));
				ProgressBar progressBar = activity.findViewById(R.id.DownProgressBar);
				if (progressBar != null) {
					progressBar.setMax(1);
					progressBar.setProgress(1);
				}
				return;
			}
			
			// No clamping here, so a current value above the maximum prints over 100%; for
			// example, 150 of 100 gives "150.0%".
			float ratio = transferStateHolder().getFileCountAll() * 100f / (float) transferStateHolder().getFileCount();
			String percent = String.format(Locale.getDefault(), "%.1f", ratio) + "%";
			
			int fileCountAll = transferStateHolder().getIntExtra2("file_count_all");
			int fileCount = transferStateHolder().getIntExtra2("file_count");
			if (fileCountAll > 0 && fileCount > 0) {
				percent += String.format(Locale.getDefault(), "\n(%d/%d)", fileCount, fileCountAll);
			}

			TextView textPercent = activity.findViewById(R.id.txtDownProgress);
			FileUtils.setText(textPercent, percent);
			ProgressBar progressBar = activity.findViewById(R.id.DownProgressBar);
			if (progressBar != null) {
				progressBar.setProgress((int) transferStateHolder().getFileCountAll());
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Single accessor for the shared controller; the many aliases further down return the same
	 * object.
	 */
	public static FileTaskController transferStateHolder() {
		return transferState;
	}

	/**
	 * Verifies the file and image support, then stores the path in pendingFile and sends message
	 * 2020 to the given handler. The message carries no path, so the receiver must read the shared
	 * field.
	 */
	public static boolean openImageFile(Context context, Handler handler, String path) {
		if (!fileExists(context, path)) {
			FileUtils.showToast(context, R.string.msg_file_not_found);
			return false;
		}

		if (isImageSupported()) {
			pendingFile = path;
			// A zero delay still goes through the handler's queue, so the open happens after the
			// current message finishes rather than inside this call.
			FileUtils.sendMessageDelayed(handler, 2020, 0L);
			return true;
		}
		FileUtils.showToast(context, R.string.msg_zip_no_image);
		return false;
	}
	
	public static synchronized void showProgressMessage2(Context context, String message) {
		if (progressDialog != null) {
			try {
				progressMessage = message;
				progressDialog.setMessage(message);
				progressDialog.show();
			} catch (Exception ignored) {
			}
			return;
		}
		
		if (context == null) {
			return;
		}
		
		progressMessage = message;
		try {
			progressDialog = LoadingDialog.show(context, "", message, progressDelay);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Maps a server protocol to a drawable name. SMB and SMB2 share one icon, as do FTP and SFTP;
	 * any other type, or null, gets the folder icon.
	 */
	public static String deviceIconName(ServerProfile.ProtocolType type) {
		if (type == ServerProfile.ProtocolType.GDRIVE) {
			return "ic_device_gdrive";
		} else if (type == ServerProfile.ProtocolType.DROPBOX) {
			return "ic_device_dropbox";
		} else if (type == ServerProfile.ProtocolType.SMB || type == ServerProfile.ProtocolType.SMB2) {
			return "ic_device_smb";
		} else if (type == ServerProfile.ProtocolType.WEBDAV) {
			return "ic_device_webdav";
		} else if (type == ServerProfile.ProtocolType.ONEDRIVE) {
			return "ic_device_onedrive";
		} else if (type == ServerProfile.ProtocolType.FTP || type == ServerProfile.ProtocolType.SFTP) {
			return "ic_device_ftp";
		}
		return "ic_file_folder";
	}

	/**
	 * With a handler, it queues message 2026 and leaves the path in pendingFile. Without one, it
	 * opens the image viewer at once through openImageViewer, which repeats the existence check.
	 */
	public static boolean openImageRequest(Context context, Handler handler, String path) {
		if (!fileExists(context, path)) {
			FileUtils.showToast(context, R.string.msg_file_not_found);
			return false;
		}

		if (isImageSupported()) {
			pendingFile = path;
			if (handler != null) {
				handler.sendEmptyMessageDelayed(2026, 0L);
				return true;
			} else {
				return openImageViewer(context, path);
			}
		}
		FileUtils.showToast(context, R.string.msg_zip_no_image);
		return false;
	}

	/**
	 * Shows the battery percentage in both title bars. For example, EXTRA_LEVEL 45 with
	 * EXTRA_SCALE 50 gives 45 * 100 / 50 = 90, shown as "90%". A null intent leaves current at -1,
	 * which hides both views.
	 */
	public static void updateBatteryLevel(Activity activity, Intent intent) {
		if (activity == null) {
			return;
		}
		try {
			int current = -1;
			if (intent != null) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// A scale of zero or below returns before any view is touched, which avoids
				// division by zero and leaves the last reading on screen.
				if (scale <= 0) {
					return;
				}
				current = level * 100 / scale;
			}
			TextView txtBattery1 = activity.findViewById(R.id.txtBattery_TitleBar);
			TextView txtBattery2 = activity.findViewById(R.id.txtBattery_TitleBar_Bottom);
			// The views are hidden whenever there is no reading or the title-battery setting is
			// off.
			if (current >= 0 && isTitleBattery()) {
				FileUtils.showView(txtBattery1);
				FileUtils.showView(txtBattery2);
				String strText = String.format(Locale.getDefault(), "%d%%", current);
				if (txtBattery1 != null) txtBattery1.setText(strText);
				if (txtBattery2 != null) txtBattery2.setText(strText);
			} else {
				FileUtils.hideView(txtBattery1);
				FileUtils.hideView(txtBattery2);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Creates the shared navigator on first use; each call also refreshes its static text
	 * resources and image flag.
	 */
	public static BookNavigator getNavigator() {
		ensureSettings();
		return settings;
	}

	/**
	 * Text counterpart of openImageRequest: it queues message 2020 when a handler is given and
	 * otherwise opens the text viewer directly.
	 */
	public static boolean openTextRequest(Context context, Handler handler, String path) {
		if (!fileExists(context, path)) {
			FileUtils.showToast(context, R.string.msg_file_not_found);
			return false;
		}

		if (isTextSupported()) {
			pendingFile = path;
			if (handler != null) {
				handler.sendEmptyMessageDelayed(2020, 0L);
				return true;
			} else {
				return openTextFile(context, path);
			}
		}
		FileUtils.showToast(context, R.string.msg_zip_no_text);
		return false;
	}

	/**
	 * A limit of 0 means no countdown is added to the time.
	 */
	public static void updateTitleBarTimeNow(Activity activity) {
		updateTitleBarTime(activity, 0);
	}

	/**
	 * Finds the neighbour of currentPath in folder and returns it as a LibraryEntry, or null at
	 * either end of the list or on any failure. The folder is listed with the viewable extensions,
	 * sorted as configured, and optionally shuffled. The current file is then located and the
	 * index moved by one. There is no wrap-around, so walking forward from the last file returns
	 * null.
	 */
	public static LibraryEntry findAdjacentFile(Context context, String folder, String defaultExt, String currentPath, boolean forward, boolean shuffle) {
		try {
			if (currentPath.isEmpty()) {
				return null;
			}

			LibraryEntry subFile = LibraryEntry.parse(currentPath);
			if (subFile == null) {
				return null;
			}

			FileSearch search = new FileSearch();
			search.setSortDone(isSortDone());
			search.setRecursive(false);
			// A viewed-sort setting of 0 leaves FileSearch in its own order, and indexOfPath is
			// told whether a sort was configured.
			boolean hasSort = getFileSortViewed() > 0;
			if (hasSort) {
				search.configureSort(isSortAscending(), getSortType(), true, isFoldersFirst());
			}
			if (!search.searchFolderWithExtensions(context, folder, defaultExt)) {
				return null;
			}
			List<String> files = search.getResults();
			// The results are read before close; the list is used afterwards.
			search.close();

			if (files == null) {
				return null;
			}

			// The shuffled order comes from ShuffledListCache keyed by folder, so repeated calls
			// walk the same order. Turning shuffle off drops that folder's entry, so the next
			// shuffle starts fresh.
			if (shuffle) {
				files = ShuffledListCache.getShuffledStrings(folder, files);
			} else {
				ShuffledListCache.removeEntry(folder);
			}

			// If the indexed lookup misses, a linear case-insensitive scan is the fallback; both
			// sides are lowercased before the comparison.
			int currentIndex = FileUtils.indexOfPath(files, subFile.getPath(), true, hasSort);
			if (currentIndex < 0) {
				String currentPathLc = subFile.getPath().toLowerCase();
				for (int i = 0; i < files.size(); i ++) {
					String path = files.get(i).toLowerCase();
					if (path.equalsIgnoreCase(currentPathLc)) {
						currentIndex = i;
						break;
					}
				}
			}

			// For example, with files [a, b, c] and current b at index 1, forward gives c at 2 and
			// backward gives a at 0. From a, backward gives -1 and null is returned.
			int targetIndex = forward ? currentIndex + 1 : currentIndex - 1;
			if (targetIndex < 0 || targetIndex >= files.size()) {
				return null;
			}

			// The parsed entry of the current file is reused as the result: value 0 becomes the
			// neighbour path, value 1 is cleared, and floor is set to -1.
			subFile.setValue(0, files.get(targetIndex));
			subFile.setValue(1, "");
			subFile.setFloor(-1);
			// The search's result list is cleared only after the target path has been copied into
			// the entry.
			search.getResults().clear();
			return subFile;
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Same as openTextRequest with a handler, but it queues message 2026 instead of 2020 and needs
	 * a handler.
	 */
	public static boolean openTextDelayed(Context context, Handler handler, String path) {
		if (!fileExists(context, path)) {
			FileUtils.showToast(context, R.string.msg_file_not_found);
			return false;
		}

		if (isTextSupported()) {
			pendingFile = path;
			FileUtils.sendMessageDelayed(handler, 2026, 0L);
			return true;
		}
		FileUtils.showToast(context, R.string.msg_zip_no_text);
		return false;
	}

	/**
	 * Writes the time into both title bars, followed by a countdown while limitTime is still in
	 * the future. For example, a limit 90 s ahead gives a difference of -90000 ms, whose absolute
	 * value in seconds is 90, shown as " (01:30)".
	 */
	public static void updateTitleBarTime(Activity activity, long limitTime) {
		if (activity == null) {
			return;
		}
		try {
			String time = getTimeText(activity);
			if (limitTime > 0 && limitTime >= System.currentTimeMillis()) {
				// The difference is cast to int, so only limits less than about 24.8 days (2^31
				// ms) away show a correct countdown.
				int diffMs = (int) (System.currentTimeMillis() - limitTime);
				diffMs = Math.abs(diffMs / 1000);
				long diffSec = diffMs % 60;
				long diffMin = diffMs / 60;
				time += String.format(Locale.getDefault(), " (%02d:%02d)", diffMin, diffSec);
			}
			TextView txtTime1 = activity.findViewById(R.id.txtTime_TitleBar);
			if (txtTime1 != null) {
				txtTime1.setText(time);
				txtTime1.invalidate();
			}
			TextView txtTime2 = activity.findViewById(R.id.txtTime_TitleBar_Bottom);
			if (txtTime2 != null) {
				txtTime2.setText(time);
				txtTime2.invalidate();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Works from the currently opened file: its parent folder is searched with every viewable
	 * extension, and the neighbour in the requested direction is returned, or null.
	 */
	public static LibraryEntry findNeighborFile(Context context, boolean forward, boolean shuffle) {
		String currentPath = ViewerHelper.openedFile;
		if (currentPath.isEmpty()) {
			return null;
		}

		LibraryEntry subFile = LibraryEntry.parse(currentPath);
		if (subFile == null) {
			return null;
		}
		String defaultExt = FileTypes.getViewableExtensions();
		String folder = FileUtils.getParentPath(subFile.getPath());
		return findAdjacentFile(context, folder, defaultExt, currentPath, forward, shuffle);
	}

	/**
	 * Both the top and bottom title-bar labels are updated, and a layout that has only one of them
	 * is accepted.
	 */
	public static void updateTitleBarFileName(Activity activity, String title) {
		if (activity == null) {
			return;
		}
		try {
			TextView txtFileName1 = activity.findViewById(R.id.txtFileName_TitleBar);
			TextView txtFileName2 = activity.findViewById(R.id.txtFileName_TitleBar_Bottom);
			if (txtFileName1 != null) {
				txtFileName1.setText(title);
			}
			if (txtFileName2 != null) {
				txtFileName2.setText(title);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Turns a path and a requested type into IMAGE or TEXT, throwing an Exception whose message is
	 * a localized reason when the file is missing or the type is not supported. AUTO is resolved
	 * in order: document extensions first, then the detected format; anything unrecognised becomes
	 * IMAGE.
	 */
	public static ContentType resolveViewerType(Context context, String path, ContentType type) throws Exception {
		// The path is made absolute before checks; callers of the open methods pass it on
		// unchanged.
		path = PathResolver.toAbsolutePath(context, path);
		
		if (!isViewerAllowed()) {
			throw new Exception("");
		} else if (!fileExists(context, path)) {
			throw new Exception(FileUtils.getString(context, R.string.msg_file_not_found));
		}
		LibraryEntry subFile = LibraryEntry.parse(path);
		if (subFile == null) {
			throw new Exception("");
		}

		String referFile = subFile.getPathText();
		// Files matching the document extensions go straight to the image viewer when images are
		// supported, before format detection runs.
		if (type == ContentType.AUTO && isImageSupported()) {
			if (isPdf(referFile)) {
				type = ContentType.IMAGE;
			}
		}
		if (type == ContentType.AUTO) {
			FileFormat fileFormat = FileFormat.detectFormat(referFile);
			// ZIP maps to IMAGE only with image support. Without it, ZIP falls through to the
			// final else, still becomes IMAGE, and the support check below then throws the
			// no-image message.
			if (fileFormat == FileFormat.ZIP && isImageSupported()) {
				type = ContentType.IMAGE;
			} else if (fileFormat == FileFormat.IMAGE || fileFormat == FileFormat.PDF || fileFormat == FileFormat.TIFF) {
				type = ContentType.IMAGE;
			} else if (fileFormat == FileFormat.TEXT || fileFormat == FileFormat.EPUB || fileFormat == FileFormat.HTML) {
				type = ContentType.TEXT;
			} else {
				type = ContentType.IMAGE;
			}
		}
		// This support check also applies when the caller asked for TEXT or IMAGE explicitly, not
		// just for AUTO.
		if (type == ContentType.TEXT && !isTextSupported()) {
			throw new Exception(FileUtils.getString(context, R.string.msg_zip_no_text));
		} else if (type == ContentType.IMAGE && !isImageSupported()) {
			throw new Exception(FileUtils.getString(context, R.string.msg_zip_no_image));
		}
		return type;
	}

	/**
	 * Sends to the main handler with no delay; sendCommandAt adds a delay in milliseconds.
	 */
	public static boolean sendCommand(int what) {
		return sendCommandAt(what, 0);
	}

	public static boolean sendCommandAt(int what, int delay) {
		return FileUtils.sendMessageDelayed(mainHandler, what, delay);
	}

	/**
	 * Shows "current/max" in both title bars, with current raised to at least 1 and max raised to
	 * at least current. For example, (0, 0) gives "1/1", and (5, 3) gives "5/5".
	 */
	public static void updateTitleBarPageInfo(Activity activity, int curPage, int maxPage) {
		if (activity == null) {
			return;
		} else if (curPage <= 0) {
			curPage = 1;
		}
		try {
			if (maxPage < curPage) {
				maxPage = curPage;
			}
			String pageInfo = curPage + "/" + maxPage;
			TextView txtPageInfo1 = activity.findViewById(R.id.txtPageInfo_TitleBar);
			TextView txtPageInfo2 = activity.findViewById(R.id.txtPageInfo_TitleBar_Bottom);
			if (txtPageInfo1 != null) {
				txtPageInfo1.setText(pageInfo);
			}
			if (txtPageInfo2 != null) {
				txtPageInfo2.setText(pageInfo);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns the shared LanguageManager, building it from the arrLang array the first time. It
	 * returns null for a null context or a failed construction.
	 */
	public static LanguageManager languageHelperInstance(Context context) {
		if (context == null) {
			return null;
		}
		try {
			if (languageHelper == null) {
				languageHelper = new LanguageManager(context, R.array.arrLang);
			}
			return languageHelper;
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Sends an empty message with this code to the UI handler; postToUiHandler posts a Runnable to
	 * the same handler.
	 */
	public static void postToUiCommand(int what) {
		FileUtils.sendMessage(uiHandler, what);
	}

	/**
	 * Shows or hides the TTS marker in both title bars; a missing activity throws inside and is
	 * swallowed.
	 */
	public static void updateTtsTitleVisibility(Activity activity, boolean visible) {
		try {
			TextView txtTTS1 = activity.findViewById(R.id.txtTTS_TitleBar);
			TextView txtTTS2 = activity.findViewById(R.id.txtTTS_TitleBar_Bottom);
			if (visible) {
				FileUtils.showView(txtTTS1);
				FileUtils.showView(txtTTS2);
			} else {
				FileUtils.hideView(txtTTS1);
				FileUtils.hideView(txtTTS2);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Accepts either a language code or a display name and returns the code. For example, with
	 * "de" in arrLang, both "de" and "Deutsch" give back a code. On an empty input, no match, or
	 * an error, the input is returned unchanged.
	 */
	public static String matchLanguageName(Context context, String langName) {
		try {
			// 약어, 전체명으로 조회해서 약어명으로 리턴하도록 함
			// 비교시에는 대소문자 상관없이 조회됨
			if (langName.isEmpty()) {
				return langName;
			}
			List<String> strLangArr = FileUtils.getStringList(context, R.array.arrLang);
			if (strLangArr != null && strLangArr.size() > 0) {
				int nArrCount = strLangArr.size();
				String[] strDispLang = new String[nArrCount];
				// The first pass fills in the display names while it checks codes. A code match
				// returns the input as it was typed, so "DE" comes back as "DE", not "de".
				for (int nIndex = 0; nIndex < strLangArr.size(); nIndex ++) {
					strDispLang[nIndex] = languageDisplayName(context, strLangArr.get(nIndex));

					if (strLangArr.get(nIndex).equalsIgnoreCase(langName)) {
						return langName;
					}
				}
				// Display names are compared only after every code has failed to match, so a code
				// always wins over a display name spelled the same.
				for (int nIndex = 0; nIndex < nArrCount; nIndex ++) {
					if (strDispLang[nIndex].equalsIgnoreCase(langName)) {
						return strLangArr.get(nIndex);
					}
				}
			}
		} catch (Exception ignored) {
		}
		return langName;
	}

	/**
	 * Sends an empty message with this code to the secondary handler.
	 */
	public static void postToWorkerCommand(int what) {
		FileUtils.sendMessage(secondaryHandler, what);
	}

	/**
	 * Schedules the generic "working" dialog with a 2000 ms delay through showDelayedProgressText.
	 */
	public static void showWorkingProgress(Context context) {
		showProgressById(context, R.string.msg_alarm_working, 2000);
	}

	/**
	 * Names the language in that language itself, for example "fr" gives "français". A null or
	 * empty code, or a failure, gives the "system language" string instead.
	 */
	public static String languageDisplayName(Context context, String languageCode) {
		try {
			String langName = "";
			if (languageCode != null && !languageCode.isEmpty()) {
				try {
					Locale locale = new Locale(languageCode);
					langName = locale.getDisplayLanguage(locale);
				} catch (Exception ignored) {
					langName = FileUtils.getString(context, R.string.system_language);
				}
			} else {
				langName = FileUtils.getString(context, R.string.system_language);
			}
			return langName;
		} catch (Exception ignored) {
		}
		return languageCode;
	}

	/**
	 * Resolves the string resource and passes it on; any failure, including a bad resource id, is
	 * swallowed.
	 */
	public static void showProgressById(Context context, int msgId, long delay) {
		try {
			showDelayedProgressText(context, FileUtils.getString(context, msgId), delay);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns the title stored for the current selectedIndex. A null slot is replaced by "" first,
	 * so callers do not receive null.
	 */
	public static String titleAt() {
		String title = "";
		try {
			if (titles[selectedIndex] == null) {
				titles[selectedIndex] = "";
			}
			title = titles[selectedIndex];
		} catch (Exception ignored) {
		}
		return title;
	}

	/**
	 * Only records the message and delay through setPendingProgress; no dialog is shown by this
	 * call.
	 */
	public static void showDelayedProgressId(Context context, Handler handler, int msgId, long delay) {
		setPendingProgress(context, handler, FileUtils.getString(context, msgId), delay);
	}

	/**
	 * Always closes any current dialog first, then opens a new one with this message and delay. It
	 * returns with no dialog open when progress is disabled, the delay is 0 or below, or the
	 * context is null.
	 */
	public static void showDelayedProgressText(Context context, String message, long delay) {
		try {
			dismissProgress(context);
			if (!isProgressEnabled()) {
				return;
			}
			if (delay <= 0) {
				return;
			}
			if (progressDialog != null) {
				try {
					progressDialog.show();
				} catch (Exception ignored) {
				}
				return;
			}
			if (context == null) {
				return;
			}
			progressMessage = message;
			progressDelay = delay;
			progressDialog = LoadingDialog.show(context, "", message, delay);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns the position stored for the current selectedIndex, or 0 when the index is out of
	 * range.
	 */
	public static int positionAt() {
		try {
			return positions[selectedIndex];
		} catch (Exception ignored) {
		}
		return 0;
	}

	/**
	 * Records the message and delay so a later updateProgress can show them; nothing appears on
	 * screen here.
	 */
	public static void setPendingProgress(Context context, Handler handler, String message, long delay) {
		progressMessage = message;
		progressDelay = delay;
	}

	/**
	 * Sorts in place, newest lastModified first. An empty or single-element list gives right <=
	 * left, and the sort returns at once.
	 */
	public static void sortFilesByDate(List<File> files) {
		quickSortFilesByDate(files, 0, files.size() - 1);
	}

	/**
	 * Same null-to-"" rule as titleAt, applied to the subtitle table.
	 */
	public static String subtitleAt() {
		String subTitle = "";
		try {
			if (subtitles[selectedIndex] == null) {
				subtitles[selectedIndex] = "";
			}
			subTitle = subtitles[selectedIndex];
		} catch (Exception ignored) {
		}
		return subTitle;
	}

	/**
	 * One-time setup for the process. It picks the debug mode and base directory, loads the saved
	 * config, sets the feature and support flags from the package-name suffix, and then prepares
	 * the navigator and TextChunk. A null context returns before anything is set.
	 */
	private static void initAppMode(Context context) {
		if (context == null) {
			return;
		}
		try {
			// A debugMode already set to true is kept; otherwise it follows the manifest's
			// debuggable flag.
			if (!debugMode) {
				ApplicationInfo appInfo = context.getApplicationInfo();
				debugMode = ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			}
			// The base directory is normally the app's internal files folder. In debug mode it
			// becomes an EasyView folder under the SD root, with logging on and the SD root passed
			// to FileUtils.
			Settings.baseDir = FileUtils.withTrailingSlash(context.getFilesDir().getAbsolutePath());
			if (debugMode) {
				Settings.baseDir = FileUtils.withTrailingSlash(FileUtils.resolvePath(context, "#SD")) + "EasyView/";
				AppLog.enableLogging();
				FileUtils.setSdRoot(FileUtils.resolvePath(context, "#SD"));
			}
			// The directory is created before loadConfig, so the config is read from, and later
			// written to, a folder that exists.
			FileUtils.makeDirs(Settings.baseDir);
			// 설정값 로드
			Settings.loadConfig(context);
			noopView(null);
		} catch (Exception ignored) {
		}

		// The branches are tested in order, and the first matching suffix wins. A package ending
		// in ".easypdf.pro" therefore gets the PDF-only profile with the higher limits, not the
		// general ".pro" profile. A package matching no suffix keeps the field defaults.
		String strPackage = context.getPackageName();
		strPackage = strPackage.toLowerCase();
		if (strPackage.endsWith(".easypdf") || strPackage.endsWith(".pdf")) {
			// PDF, 이미지 전용
			extraFeature = false;
			zipTextSupported = false;
			zipImageSupported = true;
			FileTypes.setTextExtensions("");
			FileTypes.setExtraTextExtensions("");
			featureH = false;
			featureI = false;
			featureJ = false;
			featureK = false;
			proEnabled = true;
		} else if (strPackage.endsWith(".easypdf.pro") || strPackage.endsWith(".pdf.pro")) {
			// PDF, 이미지 전용 (프로)
			recentLimit = 200;
			listLimit = 500;
			extraFeature = true;
			zipTextSupported = false;
			zipImageSupported = true;
			FileTypes.setTextExtensions("");
			FileTypes.setExtraTextExtensions("");
			featureH = true;
			featureI = true;
			featureJ = true;
			featureK = true;
			proEnabled = true;
		} else if (strPackage.endsWith(".pro")) {
			recentLimit = 200;
			listLimit = 500;
			extraFeature = true;
			zipTextSupported = true;
			zipImageSupported = true;
			featureH = true;
			featureI = true;
			featureJ = true;
			featureK = true;
			proEnabled = true;
		} else if (strPackage.endsWith(".text")) {
			// 텍스트 전용
			extraFeature = false;
			zipTextSupported = true;
			zipImageSupported = false;
			featureH = true;
			featureI = false;
			featureJ = false;
			featureK = false;
			proEnabled = true;
		} else if (strPackage.endsWith(".image")) {
			extraFeature = false;
			zipTextSupported = false;
			zipImageSupported = true;
			FileTypes.setTextExtensions("");
			FileTypes.setExtraTextExtensions("");
			featureH = false;
			featureI = false;
			featureJ = false;
			featureK = false;
			proEnabled = true;
		} else if (strPackage.endsWith(".n")) {
			extraFeature = false;
			zipTextSupported = true;
			zipImageSupported = true;
			featureH = false;
			featureI = false;
			featureJ = false;
			featureK = false;
			proEnabled = false;
		} else if (strPackage.endsWith(".o")) {
			extraFeature = false;
			zipTextSupported = true;
			zipImageSupported = true;
			featureH = false;
			featureI = false;
			featureJ = false;
			featureK = false;
			proEnabled = true;
		}
		//
		if (!zipImageSupported) {
			// 이미지 지원안하면 텍스트 전용으로 사용
			viewImage = true;
		}
		// Below API 16 all four feature flags are turned on, whatever profile the package
		// selected.
		if (!isApiSixteenOrLater()) {
			featureH = true;
			featureI = true;
			featureJ = true;
			featureK = true;
		}
		//
		ensureSettings();
		//
		TextChunk.init(context);
		try {
			isExtraFeature();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Hoare-style quicksort ordered by descending lastModified. For example, times [1, 3, 2] take
	 * pivot 3, swap to [3, 1, 2], then sort the tail to give [3, 2, 1]. An exception stops the
	 * sort, which can leave the list partly ordered.
	 */
	private static void quickSortFilesByDate(List<File> files, int left, int right) {
		if (files == null) {
			return;
		}
		if (left >= right) {
			return;
		}
		try {
			// The middle pivot is computed as left + (right - left) / 2, which cannot overflow the
			// way (left + right) / 2 can.
			File pivot = files.get(left + (right - left) / 2);
			int i = left;
			int j = right;
			while (i <= j) {
				while (files.get(i).lastModified() > pivot.lastModified()) {
					i++;
				}
				while (files.get(j).lastModified() < pivot.lastModified()) {
					j--;
				}
				if (i <= j) {
					File swap = files.get(i);
					files.set(i, files.get(j));
					files.set(j, swap);
					i++;
					j--;
				}
			}
			if (left < j) {
				quickSortFilesByDate(files, left, j);
			}
			if (i < right) {
				quickSortFilesByDate(files, i, right);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Loads a path template from a string resource and fills its placeholders through
	 * expandSavePath; it returns "" on failure.
	 */
	public static String resolveSavePath(Context context, int pathResId) {
		try {
			String path = FileUtils.getString(context, pathResId);
			path = expandSavePath(context, path);
			return path;
		} catch (Exception ignored) {
		}
		return "";
	}

	public static void attachCrashHandler(Activity activity) {
		try {
			if (uncaughtHandler == null) {
				return;
			}
			uncaughtHandler.attach(activity);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Replaces {app_name} with the app name and {save_path} with "/Pictures/" plus the
	 * app_save_path string. For example, "{save_path}/x" becomes "/Pictures/" + that string +
	 * "/x". On failure the template is returned unchanged.
	 */
	public static String expandSavePath(Context context, String targetPath) {
		try {
			// 경로에 대한 파라메터 변경 후 리턴
			String appName = FileUtils.getString(context, R.string.app_name);
			String savePath = "/Pictures/" + FileUtils.getString(context, R.string.app_save_path);
			targetPath = targetPath.replace("{app_name}", appName);
			targetPath = targetPath.replace("{save_path}", savePath);
			return targetPath;
		} catch (Exception ignored) {
		}
		return targetPath;
	}

	/**
	 * Replaces the app.pass file. The old file is deleted first, so an empty password leaves no
	 * file at all. The text is written through FileUtils.encodeText, which loadPassword undoes
	 * with decodeText.
	 */
	public static void savePassFile(String password) {
		deletePermFile();
		if (password.isEmpty()) {
			return;
		}
		String passwordFile = appPassFilePath();
		if (passwordFile.isEmpty()) {
			return;
		}
		BufferedWriter output;
		try {
			output = new BufferedWriter(new FileWriter(passwordFile));
			password = FileUtils.encodeText(password);
			String data = password;
			output.write(data);
			output.close();
		} catch (OutOfMemoryError | Exception ignored) {
		}
	}

	/**
	 * Forwards the exception text to the installed crash handler; it does nothing until
	 * installExceptionHandler has created one.
	 */
	public static void reportCrash(Activity activity, String exception) {
		try {
			if (uncaughtHandler == null) {
				return;
			}
			uncaughtHandler.report(activity, exception);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Mirror of findNextFileName walking backward: same-folder neighbour first, otherwise the last
	 * file of the previous sibling folder.
	 */
	public static String findPrevFileName(Context context, String path, boolean shuffle) {
		try {
			LibraryEntry subFile = LibraryEntry.parse(path);
			if (subFile == null) {
				return "";
			}
			String folder = FileUtils.getParentPath(subFile.getPath());
			String fileName = FileUtils.getFileName(subFile.getPath());
			String defaultExt = FileTypes.getViewableExtensions();
			String found = findAdjacentName(context, folder, defaultExt, fileName, false, shuffle);
			if (found.isEmpty()) {
				found = findAdjacentFolderFile(context, folder, defaultExt, fileName, false, shuffle);
			}
			return found;
		} catch (Exception ignored) {
		}
		return "";
	}

	public static void incrementCloseCount() {
		closeCount += 1;
	}

	/**
	 * Tries the neighbour in the same folder first. If there is none, it takes the first file of
	 * the next sibling folder. It returns "" when neither exists or the path does not parse.
	 */
	public static String findNextFileName(Context context, String path, boolean shuffle) {
		// 이전, 이후 파일명 찾기
		try {
			LibraryEntry subFile = LibraryEntry.parse(path);
			if (subFile == null) {
				return "";
			}
			String folder = FileUtils.getParentPath(subFile.getPath());
			String fileName = FileUtils.getFileName(subFile.getPath());
			String defaultExt = FileTypes.getViewableExtensions();
			String found = findAdjacentName(context, folder, defaultExt, fileName, true, shuffle);
			if (found.isEmpty()) {
				found = findAdjacentFolderFile(context, folder, defaultExt, fileName, true, shuffle);
			}
			return found;
		} catch (Exception ignored) {
		}
		return "";
	}

	/**
	 * Creates the crash handler once, binds it to the given activity, and installs it as the
	 * process default. If any step throws, the field is reset to null so the other crash methods
	 * skip it.
	 */
	public static void installExceptionHandler(Activity activity) {
		try {
			if (uncaughtHandler == null) {
				uncaughtHandler = new CrashHandler(activity);
			}
			attachCrashHandler(activity);
			Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
		} catch (Exception ignored) {
			uncaughtHandler = null;
		}
	}

	/**
	 * Works from openedFile through findNeighborFile, not from the folder, extensions or name it
	 * is given, and returns the neighbour's path or "".
	 */
	public static String findAdjacentName(Context context, String folder, String resolvedPath, String refer, boolean forward, boolean includeHidden) {
		LibraryEntry subFile = findNeighborFile(context, forward, includeHidden);
		if (subFile == null) {
			return "";
		}
		return subFile.getPath();
	}

	/**
	 * Resets the font scale to 1.0 and raises it to 1.2 only when the active language code is
	 * "zh".
	 */
	public static void applyLanguageScale() {
		FontScale.setScale(1.0f);
		if (languageCode != null && !languageCode.isEmpty() && languageCode.equals("zh")) {
			FontScale.setScale(1.2f);
		}
	}

	/**
	 * Returns the edge file of the sibling folder next to folder: the first file when moving
	 * forward, the last when moving back. Sibling directories are keyed by normalized name, the
	 * current folder is located among them and the index moved by one, and the target is listed
	 * with the same sort settings. It returns "" at either end or on failure.
	 */
	public static String findAdjacentFolderFile(Context context, String folder, String resolvedPath, String refer, boolean forward, boolean includeHidden) {
		// 이전, 다음 폴더의 파일목록 구한 후 최상위 파일 리턴
		try {
			String currentFolder = FileUtils.withTrailingSlash(folder);
			String parentFolder = FileUtils.withTrailingSlash(FileUtils.getUpperPath(currentFolder));
			File dir = new File(parentFolder);
			File[] files = dir.listFiles();
			if (files == null) {
				return "";
			} else if (files.length <= 1) {
				return "";
			}

			int fileIndex = 0;
			KeyValueStore dic = new KeyValueStore();

			// Only directories are collected; each value is the folder path with a trailing slash,
			// ready to be searched.
			for (int nIndex = 0; nIndex < files.length; nIndex++) {
				File file = files[nIndex];
				try {
					if (!file.isDirectory()) {
						continue;
					}
					String strFileName = NameNormalizer.normalize(file.getName());
					dic.put(strFileName, FileUtils.withTrailingSlash(file.getAbsolutePath()));
				} catch (Exception ignored) {
				}
			}

			// 현재 폴더 위치 확인
			String currentName = FileUtils.getFileName(FileUtils.withoutTrailingSlash(currentFolder));
			// The current folder's name is normalized and lowercased before the key lookup.
			currentName = NameNormalizer.normalize(currentName).toLowerCase();

			fileIndex = dic.indexOfKey(currentName);

			// A negative index from the lookup is left as it is, so the range check below rejects
			// it.
			if (fileIndex >= 0) {
				if (!forward) {
					// 이전 목록
					fileIndex--;
				} else {
					// 다음 목록
					fileIndex++;
				}
			}

			// 이전 폴더가 있는지 재확인
			String targetFolder;
			// There is no wrap-around: moving back from the first sibling or forward from the last
			// gives "".
			if (fileIndex >= 0 && fileIndex < dic.size()) {
				targetFolder = dic.valueAt(fileIndex);
				dic.clear();
			} else {
				// 이전, 다음 폴더가 없음
				dic.clear();
				return "";
			}

			FileSearch search = new FileSearch();
			search.setSortDone(isSortDone());
			search.setRecursive(false);
			if (getFileSortViewed() > 0) {
				search.configureSort(isSortAscending(), getSortType(), true, isFoldersFirst());
			}

			if (!search.searchFolderWithExtensions(context, targetFolder, resolvedPath)) {
				return "";
			}
			List<String> fileList = search.getResults();
			search.close();

			if (fileList.size() <= 0) {
				return "";
			}
			// The caller's shuffle flag arrives here, and the target folder's list is then read in
			// its cached shuffled order.
			if (includeHidden) {
				fileList = ShuffledListCache.getShuffledStrings(targetFolder, fileList);
			}

			// A backward move takes the last file and a forward move the first, returned as its
			// entry string when it parses as one.
			LibraryEntry fileParse = LibraryEntry.parse(fileList.get(forward ? 0 : fileList.size() - 1));
			if (fileParse != null) {
				return fileParse.toString();
			}

			if (!forward) {
				// 이전 리스트라서 끝파일명 리턴
				return fileList.get(fileList.size() - 1);
			} else {
				return fileList.get(0);
			}
		} catch (Exception ignored) {
		}
		return "";
	}

	/**
	 * Applies the saved language and records its code. Japanese turns on rubyChange only the first
	 * time a language loads in the process, so a user who later turns it off is not overridden.
	 * The font scale is then set for the language.
	 */
	public static void loadLanguage(Context context) {
		try {
			languageHelperInstance(context);
			LanguageManager helper = languageHelper;
			if (helper == null) {
				return;
			}

			Locale languageLocal = helper.applyLocale(context, helper.getSavedLanguage());
			if (languageLocal != null) {
				languageCode = languageLocal.getLanguage();
			}
			if (!languageLoaded && languageLocal != null) {
				languageLoaded = true;
				if (languageLocal.getLanguage().equals("ja")) {
					rubyChange = true;
				}
			}

			applyLanguageScale();
		} catch (Exception ignored) {
		}
	}

	public static void applyViewBackground(View targetView, int defaultColor) {
		FileUtils.applyBackground(targetView, defaultColor);
	}

	/**
	 * Checks are made in a fixed order, so an extension in two lists takes the first type. A
	 * document extension gives "application/" plus the extension without its first character,
	 * lowercased; for example ".DOCX" gives "application/docx". An unknown extension gives "".
	 */
	public static String mimeTypeFor(String path) {
		// 파일의 확장자를 기반으로 타입
		if (FileUtils.hasExtension(path, FileTypes.getTextExtensions())) {
			return "text/*";
		} else if (FileUtils.hasExtension(path, FileTypes.getImageExtensions())) {
			return "image/*";
		} else if (FileUtils.hasExtension(path, FileTypes.getDocumentExtensions())) {
			return "application/" + FileUtils.getExtension(path).substring(1).toLowerCase();
		} else if (FileUtils.hasExtension(path, FileTypes.getPdfExtensions())) {
			return "application/pdf";
		} else if (FileUtils.hasExtension(path, FileTypes.getExtraImageExtensions())) {
			return "image/*";
		}
		return "";
	}

	/**
	 * Like loadLanguage, but applies the given name or code after matchLanguageName has turned it
	 * into a code.
	 */
	public static void setLanguage(Context context, String lang) {
		try {
			languageHelperInstance(context);
			if (languageHelper == null) {
				return;
			}

			String matched = matchLanguageName(context, lang);
			Locale languageLocal = languageHelper.applyLocale(context, matched);
			if (languageLocal != null) {
				languageCode = languageLocal.getLanguage();
			}
			if (!languageLoaded && languageLocal != null) {
				languageLoaded = true;
				if (languageLocal.getLanguage().equals("ja")) {
					rubyChange = true;
				}
			}

			applyLanguageScale();
		} catch (Exception ignored) {
		}
	}

	public static int getBrightnessValue() {
		return brightness2;
	}

	/**
	 * Writes to the slot of the current selectedIndex; an out-of-range index drops the write.
	 */
	public static void setTitleAt(String title) {
		try {
			titles[selectedIndex] = title;
		} catch (Exception ignored) {
		}
	}

	public static Handler getUiHandler() {
		return uiHandler;
	}

	public static void setPositionAt(int position) {
		try {
			positions[selectedIndex] = position;
		} catch (Exception ignored) {
		}
	}

	public static int getFontSize2() {
		return fontSize2;
	}

	public static void setSubtitleAt(String subTitle) {
		try {
			subtitles[selectedIndex] = subTitle;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Parses the key, makes its path absolute and requires a size above zero, so an empty file
	 * counts as missing, as does a key that does not parse.
	 */
	public static boolean fileExists(Context context, String keyPath) {
		LibraryEntry subFile = LibraryEntry.parse(keyPath);
		if (subFile == null) {
			return false;
		}
		keyPath = subFile.getPath();
		keyPath = PathResolver.toAbsolutePath(context, keyPath);
		return FileUtils.getFileSize(keyPath) > 0;
	}

	public static Handler getSecondaryHandlerValue() {
		return secondaryHandler;
	}

	public static void applyDefaultTheme(Context context) {
		applyTheme(context, 0);
	}

	public static boolean isMatchingExt(String path, boolean option) {
		return FileUtils.hasExtension(path, FileTypes.getExtensions(option));
	}

	public static int getRotation() {
		return rotation;
	}

	/**
	 * Navi-bar colour setting 1 passes Color.BLACK and setting 2 passes Color.WHITE in place of
	 * the given index; any other setting keeps the index.
	 */
	public static void applyTheme(Context context, int defaultThemeIndex) {
		if (getNaviBarColor() == 1) {
			defaultThemeIndex = Color.BLACK;
		} else if (getNaviBarColor() == 2) {
			defaultThemeIndex = Color.WHITE;
		}
		FileUtils.applyThemeColor(context, defaultThemeIndex);
	}

	/**
	 * Checks the document extension list, the same list mimeTypeFor turns into "application/..."
	 * types.
	 */
	public static boolean isPdf(String path) {
		return FileUtils.hasExtension(path, FileTypes.getDocumentExtensions());
	}

	public static void showHomeIfNeeded(Context context) {
		if (context == null) {
			return;
		}
		if (isHomeRedirectEnabled()) {
			FileUtils.openUrl(context, FileUtils.getString(context, R.string.app_home));
		}
	}

	/**
	 * True when the perm.sd file holds a stored grant covering the folder.
	 */
	public static boolean hasStoragePerm(Context context, String absolufolderPath) {
		return FileUtils.hasStoredPermission(context, permFilePath(), absolufolderPath);
	}

	/**
	 * FileTypes.init runs first; initAppMode may then empty its text extension lists for packages
	 * without text support.
	 */
	public static void initApp(Context context) {
		FileTypes.init();
		initAppMode(context);
	}

	/**
	 * Outside full screen the space takes the status-bar height, in full screen a fixed 10 px. In
	 * both cases it is made visible.
	 */
	public static void sizeSpace(Space spaceTarget, boolean portrait) {
		if (spaceTarget == null) {
			return;
		}
		try {
			if (!Settings.isFullScreenMode(portrait)) {
				FileUtils.showView(spaceTarget);
				spaceTarget.getLayoutParams().height = FileUtils.getStatusBarHeight(spaceTarget.getContext(), !Settings.isFullScreenMode(portrait));
			} else {
				FileUtils.showView(spaceTarget);
				spaceTarget.getLayoutParams().height = 10;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Deletes the cache for an absolute path and toasts how much was freed. While this runs,
	 * FileUtils.statusMessage holds the given message, and the finally block clears it on every
	 * exit, including the early returns.
	 */
	public static void deleteCacheFile(Context context, String keyPath, String message) {
		try {
			if (!PathResolver.isAbsolutePath(context, keyPath)) {
				return;
			}

			long deleteCount = 0;
			FileUtils.statusMessage = message;
			LibraryEntry subFile = LibraryEntry.parse(keyPath);
			if (subFile == null) {
				return;
			}

			keyPath = PathResolver.toAbsolutePath(context, keyPath);
			deleteCount += FileUtils.deleteCache(context, keyPath, true);

			String strMessage = FileUtils.formatSize(deleteCount) + " of cache files deleted.";
			FileUtils.showToastText(context, strMessage);
		} finally {
			FileUtils.statusMessage = "";
		}
	}

	/**
	 * Creates the navigator on first use. On every call it sets the skip and begin text resources
	 * and the image flag, so a support change after initAppMode is picked up on the next
	 * getNavigator.
	 */
	private static void ensureSettings() {
		try {
			if (settings == null) {
				settings = new BookNavigator();
			}
			//
			BookNavigator.setSkipTextRes(R.string.txt_image_skip);
			BookNavigator.setBeginTextRes(R.string.list_begin);
			BookNavigator.setImageEnabled(isImageSupported());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Sets the top spacer to the safe-inset top when the title bar is on, but never less than 8.
	 * For example, an inset of 0 or 5 gives 8, and 48 gives 48.
	 */
	public static void sizeStatusSpace(Space spaceTarget) {
		// 상단 여백 크기 자동 조절
		if (spaceTarget == null) {
			return;
		}
		try {
			boolean hasInsets = Settings.isTitleBarOn(true);

			int marginSize = 8;
			int topMargin = 0;
			if (hasInsets && FileUtils.getSafeInsets().top > 0) {
				topMargin = FileUtils.getSafeInsets().top;
			}
			if (topMargin < marginSize) {
				topMargin = marginSize;
			}
			spaceTarget.getLayoutParams().height = topMargin;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Stronger than dismissProgress: it also sets progressDelay to -1, so a later updateProgress
	 * does not reopen the dialog.
	 */
	public static void clearProgressDialog() {
		progressDelay = -1;
		try {
			dismissProgress(null);
			LoadingDialog.visible = false;
			if (progressDialog != null) {
				progressDialog.close();
			}
		} catch (Exception ignored) {
		}
		progressDialog = null;
	}

	public static boolean isFeatureJ() {
		return featureJ;
	}

	public static void refreshTheme(Context context) {
		refreshAll(context, false);
	}

	/**
	 * Stops all queued tasks before finishing. When the loaded flag is set on API 21 or later, the
	 * task is also removed from recents; otherwise the activity just finishes. onActivityFinished
	 * runs afterwards.
	 */
	public static void finishActivity(Activity activity) {
		if (activity == null) {
			return;
		}

		try {
			ViewerHelper.releaseDownload();
			if (ViewerHelper.isLoaded() && Build.VERSION.SDK_INT >= 21) {
				activity.finishAndRemoveTask();
			} else {
				activity.finish();
			}
			onActivityFinished(activity);
		} catch (Exception ignored) {
		}
	}

	public static boolean isFeatureH() {
		return featureH;
	}

	/**
	 * Re-applies the window state in a fixed order: full-screen mode, orientation, keep-screen-on,
	 * then brightness. A null context returns before any of it.
	 */
	public static void refreshAll(Context context, boolean landscape2) {
		if (context == null) {
			return;
		}

		applyFullScreenMode(context, getFullScreen(), landscape2);
		setScreenOrientation(context, getScreenOrientation());
		setKeepScreen(context, getKeepScreen());
		updateScreenBrightnessWindow(context);
	}

	public static boolean hideDownloadLayer(Activity activity) {
		return hideDownloadLayerDefault(activity);
	}

	public static boolean isFeatureK() {
		return featureK;
	}

	/**
	 * Like refreshAll, except the window mode goes through FileUtils.applyWindowMode with the
	 * navi-bar colour and no forced update.
	 */
	public static void refreshToolbar(Context context) {
		if (context == null) {
			return;
		}
		FileUtils.applyWindowMode(context, Settings.getFullScreen(), Settings.getNaviBarColor(), false);
		setScreenOrientation(context, getScreenOrientation());
		setKeepScreen(context, getKeepScreen());
		updateScreenBrightnessWindow(context);
	}

	/**
	 * Hides the transfer layer and stops the running task at once (autoConfirm true).
	 */
	public static boolean hideDownloadLayerDefault(Activity activity) {
		return stopDownload(activity, true);
	}

	public static boolean isFeatureI() {
		return featureI;
	}

	/**
	 * Makes the toolbar buttons of both layouts transparent ("#00000000") and gives them the
	 * device button background. The setup icon is set only when the first layout is present; both
	 * layouts are passed to it.
	 */
	public static void applyButtonStyles(View layoutComponent, View layoutComponent2) {
		try {
			int btnColor = Color.parseColor("#00000000");
			if (layoutComponent != null) {
				ThemeHelper.setBackgroundColorsInView(layoutComponent, true, btnColor,
						layoutComponent.findViewById(R.id.btnToolBar_Reload),
						layoutComponent.findViewById(R.id.btnToolBar_FolderUp),
						layoutComponent.findViewById(R.id.btnToolBar_Sort),
						layoutComponent.findViewById(R.id.btnToolBar_FileDel),
						layoutComponent.findViewById(R.id.btnToolBar_Expand),
						layoutComponent.findViewById(R.id.btnFile_FindType),
						layoutComponent.findViewById(R.id.btnFile_Find));

				ThemeHelper.applyBackgrounds(layoutComponent, "btn_rect_trans_device", true,
						layoutComponent.findViewById(R.id.btnToolBar_Reload),
						layoutComponent.findViewById(R.id.btnToolBar_FolderUp),
						layoutComponent.findViewById(R.id.btnToolBar_Sort),
						layoutComponent.findViewById(R.id.btnToolBar_FileDel),
						layoutComponent.findViewById(R.id.btnToolBar_Expand),
						layoutComponent.findViewById(R.id.btnFile_FindType),
						layoutComponent.findViewById(R.id.btnFile_Find));
			}
			if (layoutComponent2 != null) {
				ThemeHelper.setBackgroundColorsInView(layoutComponent2, true, btnColor,
						layoutComponent2.findViewById(R.id.btnToolBar_Reload),
						layoutComponent2.findViewById(R.id.btnToolBar_FolderUp),
						layoutComponent2.findViewById(R.id.btnToolBar_Sort),
						layoutComponent2.findViewById(R.id.btnToolBar_FileDel),
						layoutComponent2.findViewById(R.id.btnToolBar_Expand),
						layoutComponent2.findViewById(R.id.btnFile_FindType),
						layoutComponent2.findViewById(R.id.btnFile_Find));

				ThemeHelper.applyBackgrounds(layoutComponent2, "btn_rect_trans_device", true,
						layoutComponent2.findViewById(R.id.btnToolBar_Reload),
						layoutComponent2.findViewById(R.id.btnToolBar_FolderUp),
						layoutComponent2.findViewById(R.id.btnToolBar_Sort),
						layoutComponent2.findViewById(R.id.btnToolBar_FileDel),
						layoutComponent2.findViewById(R.id.btnToolBar_Expand),
						layoutComponent2.findViewById(R.id.btnFile_FindType),
						layoutComponent2.findViewById(R.id.btnFile_Find));
			}
			// 설정 버튼
			if (layoutComponent != null) {
				ThemeHelper.setIconsInViews(layoutComponent.getContext(), "ic_btn_setup", layoutComponent, layoutComponent2);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Acts only when FileUtils.hideView reports that it hid the layer. With autoConfirm the
	 * controller is stopped at once; otherwise only a stop request is flagged for the task to
	 * honour. A null activity throws inside and returns false.
	 */
	public static boolean stopDownload(Activity activity, boolean autoConfirm) {
		try {
			if (FileUtils.hideView(activity.findViewById(R.id.layerFtp_Download))) {
				if (autoConfirm) {
					transferStateHolder().stop();
				} else {
					transferStateHolder().setStopRequested(true);
				}
				return true;
			}
			return false;
		} catch (Exception ignored) {
		}
		return false;
	}

	public static boolean isImageSupported() {
		return zipImageSupported;
	}

	/**
	 * Colours both title bars. clear makes only the top bar transparent. The bottom bar background
	 * is left as it is when FileUtils reports it transparent. Color.parseColor throws on a
	 * malformed string, which is swallowed and stops the remaining steps.
	 */
	public static void applyTitleBarColors(Activity activity, String txtColor, String bgColor, boolean clear) {
		if (activity == null) {
			return;
		}
		try {
			LinearLayout layoutViewTitleBar = activity.findViewById(R.id.layoutViewTitleBar);
			if (layoutViewTitleBar != null) {
				if (clear) {
					layoutViewTitleBar.setBackgroundColor(Color.TRANSPARENT);
				} else {
					layoutViewTitleBar.setBackgroundColor(Color.parseColor(bgColor));
				}
				TextView txtBattery1 = activity.findViewById(R.id.txtBattery_TitleBar);
				TextView txtTime1 = activity.findViewById(R.id.txtTime_TitleBar);
				TextView txtFileName1 = activity.findViewById(R.id.txtFileName_TitleBar);
				TextView txtPageInfo1 = activity.findViewById(R.id.txtPageInfo_TitleBar);
				if (txtBattery1 != null) {
					txtBattery1.setTextColor(Color.parseColor(txtColor));
				}
				if (txtTime1 != null) {
					txtTime1.setTextColor(Color.parseColor(txtColor));
				}
				if (txtFileName1 != null) {
					txtFileName1.setTextColor(Color.parseColor(txtColor));
				}
				if (txtPageInfo1 != null) {
					txtPageInfo1.setTextColor(Color.parseColor(txtColor));
				}
			}
			LinearLayout layoutViewTitleBarBottom = activity.findViewById(R.id.layoutViewTitleBar_Bottom);
			if (layoutViewTitleBarBottom != null) {
				if (!FileUtils.isBottomTransparent()) {
					layoutViewTitleBarBottom.setBackgroundColor(Color.parseColor(bgColor));
				}
				TextView txtBattery2 = activity.findViewById(R.id.txtBattery_TitleBar_Bottom);
				TextView txtTime2 = activity.findViewById(R.id.txtTime_TitleBar_Bottom);
				TextView txtFileName2 = activity.findViewById(R.id.txtFileName_TitleBar_Bottom);
				TextView txtPageInfo2 = activity.findViewById(R.id.txtPageInfo_TitleBar_Bottom);
				if (txtBattery2 != null) {
					txtBattery2.setTextColor(Color.parseColor(txtColor));
				}
				if (txtTime2 != null) {
					txtTime2.setTextColor(Color.parseColor(txtColor));
				}
				if (txtFileName2 != null) {
					txtFileName2.setTextColor(Color.parseColor(txtColor));
				}
				if (txtPageInfo2 != null) {
					txtPageInfo2.setTextColor(Color.parseColor(txtColor));
				}
			}
		} catch (Exception ignored) {
		}
	}

	public static boolean cancelDownload(Activity activity) {
		return stopDownloadInternal(activity, true);
	}

	public static boolean isTextSupported() {
		return zipTextSupported;
	}

	public static void setBrightnessValue(int percent) {
		brightness2 = percent;
	}

	public static boolean isExtraFeature() {
		return extraFeature;
	}

	/**
	 * Same steps as stopDownload; cancelDownload calls it with autoConfirm true.
	 */
	public static boolean stopDownloadInternal(Activity activity, boolean autoConfirm) {
		try {
			if (FileUtils.hideView(activity.findViewById(R.id.layerFtp_Download))) {
				if (autoConfirm) {
					transferStateHolder().stop();
				} else {
					transferStateHolder().setStopRequested(true);
				}
				return true;
			}
			return false;
		} catch (Exception ignored) {
		}
		return false;
	}

	public static void setUiHandler(Handler handler) {
		uiHandler = handler;
	}

	/**
	 * Stops every task queue; finishActivity calls it before the activity goes away.
	 */
	public static void releaseDownload() {
		TaskQueues.stopAll();
	}

	public static boolean hasProgressDialog() {
		return progressDialog != null;
	}

	public static void setFontSize2(int fontSize) {
		fontSize2 = fontSize;
	}

	/**
	 * At zero it quits the UI handler's looper and clears the field, so later UI posts are dropped
	 * until a new handler is set.
	 */
	public static void decrementOpenCount() {
		openCount -= 1;
		if (openCount < 0) {
			openCount = 0;
		}
		if (openCount <= 0) {
			try {
				if (uiHandler != null) {
					uiHandler.getLooper().quit();
				}
			} catch (Exception ignored) {
			}
			setUiHandler(null);
		}
	}

	public static boolean isApiSixteenOrLater() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public static void setSecondaryHandler(Handler handler) {
		secondaryHandler = handler;
	}

	public static void decrementCloseCount() {
		closeCount -= 1;
		if (closeCount < 0) {
			closeCount = 0;
		}
		// Same rule for the secondary handler: at zero its looper is quit (never the main looper,
		// which a device refuses to quit) and the reference is cleared.
		if (closeCount <= 0) {
			try {
				if (secondaryHandler != null && secondaryHandler.getLooper() != android.os.Looper.getMainLooper()) {
					secondaryHandler.getLooper().quit();
				}
			} catch (Exception ignored) {
			}
			setSecondaryHandler(null);
		}
	}

	/**
	 * True while any task queue still has work; canMoveFile and canNavigate use the inverse.
	 */
	public static boolean isDownloadAvailable() {
		return TaskQueues.hasPending();
	}

	public static void setRotation(int angle) {
		rotation = angle;
	}

	/**
	 * LoadingDialog.visible is cleared before the close, and the field is nulled even if the close
	 * throws, so the next show builds a new dialog.
	 */
	public static void dismissProgress(Context context) {
		try {
			LoadingDialog.visible = false;
			if (progressDialog != null) {
				progressDialog.close();
			}
		} catch (Exception ignored) {
		}
		progressDialog = null;
	}

	/**
	 * Builds one ACTION_SEND_MULTIPLE chooser for the files that exist and have a MIME type. It
	 * returns true once the chooser is started, or false when nothing qualified or starting it
	 * failed.
	 */
	public static boolean shareFiles(Context context, List<String> paths) {
		try {
			ArrayList<Uri> uris = new ArrayList<>();
			List<String> mimeTypes = new ArrayList<>();
			for (String targetPath : paths) {
				LibraryEntry subFile = LibraryEntry.parse(targetPath);
				if (subFile == null) {
					continue;
				}
				String shareFile = subFile.getPath();
				shareFile = PathResolver.toAbsolutePath(context, shareFile);
				File file = new File(shareFile);
				if (!file.exists()) {
					continue;
				}
				String fileExt = FileUtils.getExtension(shareFile);
				String mime = new ExtensionResolver().getTypeName(context, fileExt);
				if (mime != null && !mime.isEmpty()) {
					// A content URI from FileProviderUtils is preferred; a plain file URI is used
					// only when none is available.
					Uri realUri = FileProviderUtils.getUri(context, shareFile);
					if (realUri == null) {
						realUri = Uri.fromFile(file);
					}

					// Distinct types keep first-seen order; the merge below starts from the first.
					// A single type, such as "application/pdf", is kept exactly as it is.
					if (!mimeTypes.contains(mime)) {
						mimeTypes.add(mime);
					}
					uris.add(realUri);
				}
			}

			// Files with no MIME type are skipped. Returns false when nothing is shareable.
			// Distinct types are merged into a shared wildcard, e.g. "image/*" or "*/*".
			if (mimeTypes.size() > 0 && paths.size() > 0) {
				String type = mimeTypes.get(0);
				for (int i = 1; i < mimeTypes.size(); i ++) {
					String major = type.substring(0, type.indexOf('/') + 1);
					if (major.isEmpty() || !mimeTypes.get(i).startsWith(major)) {
						type = "*/*";
						break;
					}
					type = major + "*";
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				shareIntent.setType(type);
				shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(Intent.createChooser(shareIntent, null));
				return true;
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Creates a home-screen shortcut that opens filePath in actMain. Below API 25 it sends the
	 * legacy install broadcast. On API 25 it replaces all dynamic shortcuts with this one. From
	 * API 26 it asks the launcher to pin it, and returns false if pinning is unsupported.
	 */
	public static boolean createShortcut(Context context, String label, String filePath) {
		int sdk = 0;
		try {
			sdk = Build.VERSION.SDK_INT;
			LibraryEntry subFile = LibraryEntry.parse(filePath);
			if (subFile == null) {
				return false;
			}

			filePath = subFile.getPath();

			// getIconResource runs between a read and a restore of the row renderer's cache flag,
			// so the flag afterwards equals its value before the call.
			boolean isThumb = FileRowRenderer.isCacheEnabled();
			int res = FileRowRenderer.getIconResource(context, filePath, "_sc", true);
			FileRowRenderer.setCacheEnabled(isThumb);

			Intent shortcutIntent = new Intent(context, actMain.class);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			shortcutIntent.setAction(Intent.ACTION_VIEW);
			shortcutIntent.putExtra("file", filePath);

			// The raw path is used as the data URI, with the type from mimeTypeFor, which may be
			// "" for an unknown extension.
			shortcutIntent.setDataAndType(Uri.parse(filePath), mimeTypeFor(filePath));

			if (sdk < Build.VERSION_CODES.N_MR1) {
				Intent shortcut = new Intent("com.android.launcher.permission.INSTALL_SHORTCUT");
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);

				shortcut.putExtra("file", filePath);
				shortcut.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
				shortcut.setType(mimeTypeFor(filePath));

				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_app));
				shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

				context.sendBroadcast(shortcut);
				return true;
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(filePath));
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

				Icon icon = null;
				try {
					String findPath = filePath;
					// The icon comes from a found thumbnail, then from the file's own thumbnail,
					// and finally from the drawable resource chosen above.
					findPath = ThumbnailUtils.findThumbnail(context, findPath, false);
					Bitmap bitmap = ThumbnailUtils.loadThumbnail(context, findPath);
					if (bitmap == null) {
						bitmap = ThumbnailUtils.loadThumbnail(context, subFile.getPath());
					}
					if (bitmap != null) {
						icon = Icon.createWithBitmap(bitmap);
					}
				} catch (Exception ignored) {
				}

				if (icon == null) {
					icon = Icon.createWithResource(context, res);
				}

				ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
				ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, label)
						.setShortLabel(label)
						.setLongLabel("Open => " + label)
						.setIcon(icon)
						.setIntent(shortcutIntent)
						.build();

				// On API 25 the current dynamic list is emptied, so only this shortcut remains.
				if (sdk < Build.VERSION_CODES.O) {
					List<ShortcutInfo> shortcutList = shortcutManager.getDynamicShortcuts();
					shortcutList.clear();
					shortcutList.add(shortcutInfo);
					return shortcutManager.setDynamicShortcuts(shortcutList);
				} else {
					if (shortcutManager.isRequestPinShortcutSupported()) {
						Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(shortcutInfo);
						// Request code 1012 with FLAG_IMMUTABLE; the launcher fires this intent
						// when the pin succeeds.
						PendingIntent successCallback = PendingIntent.getBroadcast(context, 1012, pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);
						return shortcutManager.requestPinShortcut(shortcutInfo, successCallback.getIntentSender());
					}
				}
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Copies the arguments into a mutable list and shares them; a null array throws and returns
	 * false.
	 */
	public static boolean shareFilesVarargs(Context context, String... paths) {
		try {
			return shareFiles(context, new ArrayList<>(Arrays.asList(paths)));
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Removes the app.pass password file; true only when it existed and was deleted.
	 */
	public static boolean deletePermFile() {
		try {
			String filename = appPassFilePath();
			File file = new File(filename);
			if (file.exists()) {
				return file.delete();
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Re-shows the current dialog, if there is one; it never creates a dialog.
	 */
	public static void showProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.show();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Shows the recorded message with the recorded delay, unless clearProgressDialog has set the
	 * delay to -1.
	 */
	public static void updateProgress(Context context) {
		if (progressDelay < 0) {
			return;
		}
		showProgressMessage(context, progressMessage);
	}

	/**
	 * Asks for storage access to a folder. It first tries the volume-based request. Otherwise it
	 * builds an explanation dialog whose positive button opens the document-tree picker for the
	 * folder saved in pendingPermPath. It returns false below API 21 or for a null context.
	 */
	public static boolean requestStoragePerm(Context context, String absolufolderPath) {
		// 스토리지 권한 요청 다이알로그 처리용
		if (context == null) {
			return false;
		}
		try {
			if (Build.VERSION.SDK_INT < 21) {
				return false;
			}
			if (requestStorageVolumePerm(context, absolufolderPath)) {
				return true;
			}

			pendingPermPath = absolufolderPath;
			String appName = FileUtils.getString(context, R.string.app_name);
			String msg = FileUtils.getString(context, R.string.storage_perm_msg);
			msg = msg.replace("{app_name}", appName);
			ThemeHelper.applyDialogBackground(FileUtils.createDialogBuilder(context)
					.setTitle(R.string.storage_perm_title)
					.setMessage(msg)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("확인", (dialog, which) -> {
						openDocumentTree(context, pendingPermPath);
					})
					.setNegativeButton(R.string.btn_cancel, null));

			return true;
		} catch (Exception ignored) {
		}
		return false;
	}
	
	/**
	 * Opens a delayed progress dialog only when progress is enabled and none is open. It records
	 * the message and delay, then shows them through updateProgress.
	 */
	public static void showDelayedProgress(Context context, Handler handler, int stringId, long time) {
		try {
			if (!isProgressEnabled()) {
				return;
			}

			if (progressDialog != null) {
				return;
			}

			if (context == null) {
				return;
			}

			showDelayedProgressId(context, handler, stringId, time);
			updateProgress(context);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Starts the system folder picker with read, write and persistable grants. The result arrives
	 * asynchronously in the registered callback. It returns true whenever the intent could be
	 * built on API 21 or later, even if the launch then fails.
	 */
	private static boolean openDocumentTree(Context context, String absolufolderPath) {
		if (context == null) {
			return false;
		}
		// 저장 장치 선택창
		// 결과는 비동기로 전달됨
		Intent intent = null;
		try {
			if (Build.VERSION.SDK_INT < 21) {
				return false;
			}
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		} catch (Exception ignored) {
			return false;
		}
		try {
			final AppCompatActivity activity = ((AppCompatActivity) context);
			ActivityResultLauncher<Intent> result = activity.getActivityResultRegistry().register("document_tree", new ActivityResultContracts.StartActivityForResult(),
					activityResult -> {
						try {
							int resultCode = activityResult.getResultCode();
							Intent data = activityResult.getData();
							if (data == null) {
								return;
							}
							// Only RESULT_OK with data is stored; a cancelled picker leaves the
							// stored permissions unchanged.
							if (resultCode == Activity.RESULT_OK) {
								if (data == null) {
									return;
								}
								handlePermissionResult(activity, data);
							}
						} catch (Exception ignored) {
						}
					});
			if (result != null) {
				result.launch(intent);
			}
		} catch (Exception ignored) {
		}
		return true;
	}

	public static void applyOrientation(Context context) {
		OrientationHelper.apply(context, false);
	}

	/**
	 * Same flow as showProgressMessage2, with a progress-enabled check first. An open dialog has
	 * its message replaced and is re-shown; otherwise a new one opens with the recorded delay.
	 */
	public static synchronized void showProgressMessage(Context context, String message) {
		if (!isProgressEnabled()) {
			return;
		}

		if (progressDialog != null) {
			try {
				progressMessage = message;
				progressDialog.setMessage(message);
				progressDialog.show();
			} catch (Exception ignored) {
			}
			return;
		}

		if (context == null) {
			return;
		}

		progressMessage = message;
		try {
			progressDialog = LoadingDialog.show(context, "", message, progressDelay);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Above API 28 it returns false at once. From API 26 to 28 it hands off to openDocumentTree,
	 * which returns true once its intent is built.
	 */
	private static boolean requestStorageVolumePerm(Context context, String absolufolderPath) {
		if (Build.VERSION.SDK_INT > 28) {
			return false;
		} else if (Build.VERSION.SDK_INT >= 26) {
			if (openDocumentTree(context, absolufolderPath)) {
				return true;
			}
		}
		//
		if (Build.VERSION.SDK_INT >= 24) {
			try {
				StorageManager mgr = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE));
				if (mgr == null) {
					return false;
				}
				// 외부 sd 카드 정보 조회
				List<StorageVolume> volumeList = mgr.getStorageVolumes();
				if (volumeList == null) {
					return false;
				}
				// 내장 메모리만 있는 경우는 처리 안함
				if (volumeList.size() <= 1) {
					return false;
				} else if (Build.VERSION.SDK_INT < 29) {
					return false;
				}
				//
				for (int nIndex = 1; nIndex <= 2; nIndex++) {
					if (nIndex >= volumeList.size()) {
						break;
					}
					StorageVolume volume = volumeList.get(nIndex);
					if (volume == null) {
						return false;
					}
					Intent intent = volume.createOpenDocumentTreeIntent();
					if (intent != null) {
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
						try {
							final AppCompatActivity activity = ((AppCompatActivity) context);
							ActivityResultLauncher<Intent> result = activity.getActivityResultRegistry().register("storage_volume", new ActivityResultContracts.StartActivityForResult(),
									activityResult -> {
										try {
											int resultCode = activityResult.getResultCode();
											Intent data = activityResult.getData();
											if (data == null) {
												return;
											}
											if (resultCode == Activity.RESULT_OK) {
												if (data == null) {
													return;
												}
												handlePermissionResult(activity, data);
											}
										} catch (Exception ignored) {
										}
									});
							if (result != null) {
								result.launch(intent);
							}
						} catch (Exception ignored) {
						}
						return true;
					}
				}
			} catch (Exception ignored) {
			}
		}
		return false;
	}
	
	/**
	 * Applies the normal orientation, then a second OrientationHelper pass with true when the
	 * touch-sound-mute setting is on.
	 */
	public static void applyExtraOrientation(Context context) {
		ViewerHelper.applyOrientation(context);
		if (ViewerHelper.isTouchSoundMute()) {
			OrientationHelper.apply(context, true);
		}
	}

	/**
	 * Shows the controller's last error code, then resets it to 0, so the same error is not
	 * toasted twice.
	 */
	public static void refreshPageInfo(Context context) {
		showErrorCode(context, transferStateHolder().getErrorCode());
		transferStateHolder().setErrorCode(0);
	}

	/**
	 * Reads and decodes the app.pass file and returns it only when it is exactly four digits. For
	 * example, "1234" is returned, while "12a4" or "12345" give "". A missing or unreadable file
	 * gives "".
	 */
	public static String loadPassword(Context context) {
		String passwordFile = appPassFilePath();
		if (!passwordFile.isEmpty()) {
			try {
				byte[] data = FileUtils.readBytes(DocumentFiles.openInputStream(context, passwordFile));
				if (data == null) {
					return "";
				}
				String output = new String(data);
				output = FileUtils.decodeText(output);
				if (!output.isEmpty()) {
					// 4자리 숫자 아니면 출력 안함
					if (!output.equals(FileUtils.filterNumber(output, false))) {
						output = "";
					}
					if (output.length() != 4) {
						output = "";
					}
				}
				return output;
			} catch (Exception ignored) {
			}
		}
		return "";
	}

	/**
	 * Image counterpart of openTextFile. It posts 2504 to the secondary handler rather than the UI
	 * handler, and registers under "image_viewer" to start actViewImage.
	 */
	public static boolean openImageViewer(Context context, String keyPath) {
		if (!fileExists(context, keyPath)) {
			FileUtils.showToast(context, R.string.msg_file_not_found);
			return false;
		} else if (LibraryEntry.parse(keyPath) == null) {
			return false;
		}

		if (isImageSupported()) {
			postToWorkerCommand(2504);
			onLoaded(false);
			Intent intent = new Intent(context, actViewImage.class);
			intent.putExtra("file", keyPath);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			try {
				((AppCompatActivity) context).getActivityResultRegistry()
						.register("image_viewer", new ActivityResultContracts.StartActivityForResult(),
								result -> {
									try {
										// 파일뷰어에서 복귀
										sendCommand(1999);
									} catch (Exception ignored) {
									}
								}).launch(intent);
			} catch (Exception ignored) {
			}
			onViewerLaunched(context);
			return true;
		} else {
			FileUtils.showToast(context, R.string.msg_zip_no_image);
		}
		return false;
	}

	/**
	 * Maps a task exit code to a toast. Code 0 shows nothing, and neither does any unmapped code,
	 * since messageResId stays 0. Several codes share one message, for example -3 and -14 (not
	 * found) and -1012, -1022 and -1052 (Wi-Fi download).
	 */
	public static void showErrorCode(Context context, int exitCode) {
		int messageResId = 0;
		if (exitCode == 0) {
			return;
		} else if (exitCode == -5) {
			messageResId = R.string.msg_zip_open_error;
		} else if (exitCode == -6) {
			messageResId = R.string.msg_file_size_large;
		} else if (exitCode == -7) {
			messageResId = R.string.msg_zip_no_text;
		} else if (exitCode == -8) {
			messageResId = R.string.msg_zip_no_image;
		} else if (exitCode == -10) {
			messageResId = R.string.msg_file_open_first;
		} else if (exitCode == -11) {
			messageResId = R.string.msg_file_open_last;
		} else if (exitCode == -14) {
			messageResId = R.string.msg_file_not_found;
		} else if (exitCode == -9) {
			messageResId = R.string.msg_not_os_support;
		} else if (exitCode == -90) {
			messageResId = R.string.msg_error_tts_data;
		} else if (exitCode == -901) {
			messageResId = R.string.msg_error_wifi;
		} else if (exitCode == -900) {
			messageResId = R.string.msg_error_internet;
		} else if (exitCode == -1000) {
			messageResId = R.string.msg_ftp_error_connect;
		} else if (exitCode == -1001 || exitCode == -1002 || exitCode == -1003) {
			messageResId = R.string.msg_ftp_error_login;
		} else if (exitCode == -1004) {
			messageResId = R.string.msg_ftp_error_change_path;
		} else if (exitCode == -1006) {
			messageResId = R.string.msg_ftp_error_rename;
		} else if (exitCode == -1007) {
			messageResId = R.string.msg_file_perm_error;
		} else if (exitCode == -3) {
			messageResId = R.string.msg_file_not_found;
		} else if (exitCode == -1010) {
			messageResId = R.string.msg_ftp_error_down;
		} else if (exitCode == -1011) {
			messageResId = R.string.msg_ftp_error_down_stop;
		} else if (exitCode == -1012 || exitCode == -1022) {
			messageResId = R.string.msg_ftp_error_down_wifi;
		} else if (exitCode == -1020) {
			messageResId = R.string.msg_ftp_error_upload;
		} else if (exitCode == -1021) {
			messageResId = R.string.msg_ftp_error_upload_stop;
		} else if (exitCode == -1030) {
			messageResId = R.string.msg_file_del_error;
		} else if (exitCode == -1040) {
			messageResId = R.string.msg_file_move_error;
		} else if (exitCode == -1041) {
			messageResId = R.string.msg_file_move_error_stop;
		} else if (exitCode == -1050) {
			messageResId = R.string.msg_ftp_error_copy;
		} else if (exitCode == -1051) {
			messageResId = R.string.msg_ftp_error_copy_stop;
		} else if (exitCode == -1052) {
			messageResId = R.string.msg_ftp_error_down_wifi;
		} else if (exitCode == -100) {
			messageResId = R.string.msg_error_encoding;
		} else if (exitCode == -101) {
			messageResId = R.string.msg_error_encoding_len;
		} else if (exitCode == -102) {
			messageResId = R.string.msg_error_encoding_max_len;
		}

		if (messageResId > 0) {
			try {
				// These messages hold an {app_name} placeholder, so the app name is substituted
				// before the toast.
				if (messageResId == R.string.msg_file_perm_error || messageResId == R.string.msg_no_support_gdrive) {
					String appName = FileUtils.getString(context, R.string.app_name);
					String strMessage = FileUtils.getString(context, messageResId).replace("{app_name}", appName);
					FileUtils.showToastText(context, strMessage);
				} else {
					FileUtils.showToast(context, messageResId);
				}
			} catch (Exception ignored) {
			}
		}
	}

	public static int loadSelection(Context context, int startup) {
		return Settings.loadSelection(context, startup);
	}

	public static boolean isViewRight() {
		return Settings.isViewRight();
	}

	public static boolean isFontUse() {
		return Settings.isFontUse();
	}

	public static void addRecent(Context context, String path, boolean toggle, boolean isAppend) {
		Settings.addRecent(context, path, toggle, isAppend);
	}

	public static void setViewAni(boolean enabled) {
		Settings.setViewAni(enabled);
	}

	public static void setBrightness(Context context, int brightness) {
		Settings.setBrightness(context, brightness);
	}

	public static void setTtsLangSelect(boolean selected) {
		Settings.setTtsLangSelect(selected);
	}

	public static int getKeyBack() {
		return Settings.getKeyBack();
	}

	public static boolean isEffectDark() {
		return Settings.isEffectDark();
	}

	public static boolean isFontBold() {
		return Settings.isFontBold();
	}

	public static void clearRecent(Context context) {
		Settings.clearRecent(context);
	}

	public static void setAutoScrollTimeImage(int autoScrollTime) {
		Settings.setAutoScrollTimeImage(autoScrollTime);
	}

	public static void setBrightnessUse(Context context, boolean use) {
		Settings.setBrightnessUse(context, use);
	}

	public static void setTtsNotibar(boolean useNotibar) {
		Settings.setTtsNotibar(useNotibar);
	}

	public static String formatHeader(String formatH) {
		return Settings.formatMessage(formatH);
	}

	public static boolean isEffectDarkMore() {
		return Settings.isEffectDarkMore();
	}

	public static String getColorText() {
		return Settings.getColorText();
	}

	public static void removeRecent(Context context, String path, boolean refresh, boolean isEnd) {
		Settings.removeRecent(context, path, refresh, isEnd);
	}

	public static void setAutoScrollTypeImage(ScrollUnit autoScrollType) {
		Settings.setAutoScrollTypeImage(autoScrollType);
	}

	@SuppressLint("SourceLockedOrientationActivity")
	public static void setScreenOrientation(Context context, int screenOrientation) {
		Settings.setScreenOrientation(context, screenOrientation);
	}

	public static void setTtsPitch(int ttsPitch) {
		Settings.setTtsPitch(ttsPitch);
	}

	public static boolean isEffectGamma() {
		return Settings.isEffectGamma();
	}

	public static int getFontName() {
		return Settings.getFontName();
	}

	public static void setBtConnectionKeepImage(boolean btConnectionKeepImage) {
		Settings.setBtConnectionKeepImage(btConnectionKeepImage);
	}

	public static void setMsgProcess(boolean msgProcess) {
		Settings.setMsgProcess(msgProcess);
	}

	public static void setTtsSpecIgnore(SpecialCharMode ttsSpecIgnore) {
		Settings.setTtsSpecIgnore(ttsSpecIgnore);
	}

	public static boolean isEffectGray() {
		return Settings.isEffectGray();
	}

	public static int getFontScale() {
		return Settings.getFontScale();
	}

	public static String[] getRecentNames(boolean checkExist) {
		return Settings.getRecentNames(checkExist);
	}

	public static void setBtNextImage(TapAction action) {
		Settings.setBtNextImage(action);
	}

	/**
	 * The path is not used; any change simply restarts the keep-screen timer.
	 */
	public static void onPathChanged(String path) {
		restartKeepScreenTimer();
	}

	public static void setTtsSpeed(int ttsSpeed) {
		Settings.setTtsSpeed(ttsSpeed);
	}

	public static String getDefaultPath() {
		return Settings.getDefaultPath();
	}

	public static boolean isEffectReverse() {
		return Settings.isEffectReverse();
	}

	public static boolean isFontShadow() {
		return Settings.isFontShadow();
	}

	public static void addLastFile(Context context, String path, boolean persist) {
		Settings.addLastFile(context, path, persist);
	}

	public static void setBtPlayPauseImage(TapAction action) {
		Settings.setBtPlayPauseImage(action);
	}

	public static void setAutoScrollTime(int autoScrollTime) {
		Settings.setAutoScrollTime(autoScrollTime);
	}

	public static void setTtsStopTel(boolean ttsStopTel) {
		Settings.setTtsStopTel(ttsStopTel);
	}

	public static boolean isEffectSepia() {
		return Settings.isEffectSepia();
	}

	public static float getFontSize() {
		return Settings.getFontSize();
	}

	public static int getHistoryStatus(Context context, String path) {
		return Settings.getHistoryStatus(context, path);
	}

	public static void setBtPrevImage(TapAction action) {
		Settings.setBtPrevImage(action);
	}

	public static void setAutoScrollType(ScrollUnit autoScrollType) {
		Settings.setAutoScrollType(autoScrollType);
	}

	public static void setChangeArrangeType(EditAction changeArrangeType) {
		Settings.setChangeArrangeType(changeArrangeType);
	}

	public static boolean isDeviceShow() {
		return Settings.isDeviceShow();
	}

	public static boolean isEffectSharp() {
		return Settings.isEffectSharp();
	}

	public static String getFontUser() {
		return Settings.getFontUser();
	}

	public static void clearHistory(Context context) {
		Settings.clearHistory(context);
	}

	public static void setBtUseImage(boolean btUseImage) {
		Settings.setBtUseImage(btUseImage);
	}

	public static void setBtConnectionKeep(boolean btConnectionKeep) {
		Settings.setBtConnectionKeep(btConnectionKeep);
	}

	public static void setTouchReverse(boolean touchReverse) {
		Settings.setTouchReverse(touchReverse);
	}

	public static int getKeyBackFile() {
		return Settings.getKeyBackFile();
	}

	public static boolean isEffectThick() {
		return Settings.isEffectThick();
	}

	public static boolean isViewImage() {
		return Settings.isViewImage();
	}

	public static void deleteHistoryEntry(Context context, String path) {
		Settings.deleteHistoryEntry(context, path);
	}

	/**
	 * Any non-zero value requests a full clear.
	 */
	public static void clearLoaded(int value) {
		Settings.clearLoadedFlag(value != 0);
	}

	public static void setBtNext(TapAction btNext) {
		Settings.setBtNext(btNext);
	}

	public static void setTrimLeft(boolean realTm) {
		Settings.setTrimLeft(realTm);
	}

	public static boolean isFileHighLight() {
		return Settings.isFileHighLight();
	}

	public static boolean isEffectThickMore() {
		return Settings.isEffectThickMore();
	}

	public static boolean isIndent() {
		return Settings.isIndent();
	}

	public static boolean removeHistoryEntry(Context context, String path, boolean notify) {
		return Settings.removeHistoryEntry(context, path, notify);
	}

	public static void setMarginCenter(int marginCenter) {
		Settings.setMarginCenter(marginCenter);
	}

	public static void setBtPlayPause(TapAction btPlayPause) {
		Settings.setBtPlayPause(btPlayPause);
	}

	public static void setUnicodeDecimal(boolean coderu) {
		Settings.setUnicodeDecimal(coderu);
	}

	public static boolean isFileHighLightDone() {
		return Settings.isFileHighLightDone();
	}

	public static int getViewRotate() {
		return Settings.getViewRotate();
	}

	public static int getIndentSize() {
		return Settings.getIndentSize();
	}

	public static int indexOfHistory(Context context, String path) {
		return Settings.indexOfHistory(context, path);
	}

	public static void setMarginHeightImage(int marginHeightImage) {
		Settings.setMarginHeightImage(marginHeightImage);
	}

	public static void setBtPrev(TapAction btPrev) {
		Settings.setBtPrev(btPrev);
	}

	public static void setVerticalMode(HyphenationMode mode) {
		Settings.setVerticalMode(mode);
	}

	public static boolean isFileHighLightOld() {
		return Settings.isFileHighLightOld();
	}

	public static boolean isKeyVolumeImage() {
		return Settings.isKeyVolumeImage();
	}

	public static int getLineSpace() {
		return Settings.getLineSpace();
	}

	public static LibraryEntry getHistoryAt(int index) {
		return Settings.getHistoryAt(index);
	}

	public static void setMarginLeft(int marginLeft) {
		Settings.setMarginLeft(marginLeft);
	}

	public static void setBtUse(boolean btUse) {
		Settings.setBtUse(btUse);
	}

	public static void setKeyVolume(boolean keyVolume) {
		Settings.setKeyVolume(keyVolume);
	}

	public static FileScope getFileIconType() {
		return Settings.getFileIconType();
	}

	public static boolean isZoomKeep() {
		return Settings.isZoomKeep();
	}

	public static boolean isViewLink() {
		return Settings.isViewLink();
	}

	public static LibraryEntry findHistoryMatch(Context context, LibraryEntry subFile) {
		return Settings.findHistoryMatch(context, subFile);
	}

	public static void setMarginRight(int marginRight) {
		Settings.setMarginRight(marginRight);
	}

	public static void setColorBack(String colorBack) {
		Settings.setColorBack(colorBack);
	}

	public static void setWordWrapAlign(boolean wordWrapAlign) {
		Settings.setWordWrapAlign(wordWrapAlign);
	}

	public static int getFileOverwrite() {
		return Settings.getFileOverwrite();
	}

	public static int getKeepScreen() {
		return Settings.getKeepScreen();
	}

	public static int getMarginHeight() {
		return Settings.getMarginHeight();
	}

	public static LibraryEntry getLastHistory() {
		return Settings.getLastHistory();
	}

	public static void setMarginWidthImage(int marginWidthImage) {
		Settings.setMarginWidthImage(marginWidthImage);
	}

	public static void setColorBackImageAlpha(int colorBackImageAlpha) {
		Settings.setColorBackImageAlpha(colorBackImageAlpha);
	}

	public static void setWordWrapType(SelectionUnit wordWrapType) {
		Settings.setWordWrapType(wordWrapType);
	}

	public static int getFileSort() {
		return Settings.getFileSort();
	}

	public static String getLastFileName(Context context) {
		return Settings.getLastFileName(context);
	}

	public static int getMarginSplit() {
		return Settings.getMarginSplit();
	}

	public static String[] getHistoryNames(boolean checkExist) {
		return Settings.getHistoryNames(checkExist);
	}

	public static void setPageAniImage(int pageAniImage) {
		Settings.setPageAniImage(pageAniImage);
	}

	public static void setColorBackImageBw(boolean colorBackImageBw) {
		Settings.setColorBackImageBw(colorBackImageBw);
	}

	public static void setViewFileSort(int viewFileSort) {
		Settings.setViewFileSort(viewFileSort);
	}

	public static void noopFlag(boolean flag) {
	}

	public static boolean isFileSortAi() {
		return Settings.isFileSortAi();
	}

	public static String getLastHistoryName(Context context) {
		return Settings.getLastHistoryName(context);
	}

	public static int getMarginWidth() {
		return Settings.getMarginWidth();
	}

	public static void setPageMoveImage(int pageMoveImage) {
		Settings.setPageMoveImage(pageMoveImage);
	}

	public static void setColorBackImage(String colorBackImage) {
		Settings.setColorBackImage(colorBackImage);
	}

	public static void setTitleMode(int titleMode) {
		Settings.setTitleMode(titleMode);
	}

	public static boolean isSortAscending() {
		return Settings.isSortAscending();
	}

	public static int getModeBw() {
		return Settings.getModeBw();
	}

	public static int getPageAniText() {
		return Settings.getPageAniText();
	}

	public static void setPageMoveZoomIgnore(boolean pageMoveZoomIgnore) {
		Settings.setPageMoveZoomIgnore(pageMoveZoomIgnore);
	}

	public static void setColorBackImageMode(BackgroundFit colorBackImageMode) {
		Settings.setColorBackImageMode(colorBackImageMode);
	}

	public static void updateBatteryVisibility(Activity activity) {
		Settings.updateBatteryView(activity);
	}

	/**
	 * Folders come first exactly when the inherited sort-set flag is off.
	 */
	public static boolean isFoldersFirst() {
		return !isSortSet();
	}

	public static boolean isTouchSoundMute() {
		return Settings.isTouchSoundMute();
	}

	public static int getPageMove() {
		return Settings.getPageMove();
	}

	/**
	 * Returns the folder status from Settings, despite the index-like name.
	 */
	public static int getFileMatchIndex(Context context, String path) {
		return Settings.getFolderStatus(context, path);
	}

	public static void setPageMoveScrollHorzImage(int pageMoveScrollHorzImage) {
		Settings.setPageMoveScrollHorzImage(pageMoveScrollHorzImage);
	}

	public static void setColorBackImageRes(int colorBackImageRes) {
		Settings.setColorBackImageRes(colorBackImageRes);
	}

	public static void setBatteryTitle(boolean batteryTitle) {
		Settings.setBatteryTitle(batteryTitle);
	}

	public static FileSearch.SortOrder getSortType() {
		return Settings.getSortType();
	}

	public static boolean isNetworkDownAll() {
		return Settings.isNetworkDownAll();
	}

	public static boolean isPagePrevLine() {
		return Settings.isPagePrevLine();
	}

	public static void setPageMoveScrollImage(boolean pageMoveScrollImage) {
		Settings.setPageMoveScrollImage(pageMoveScrollImage);
	}

	public static void setBidiMode(PageDirection bidiMode) {
		Settings.setBidiMode(bidiMode);
	}

	public static void setChangeRuby(boolean changeRuby) {
		Settings.setChangeRuby(changeRuby);
	}

	public static void noopCommand(int ret) {
	}

	public static boolean isSortDone() {
		return Settings.isSortDone();
	}

	public static boolean isNetworkDownWifi() {
		return Settings.isNetworkDownWifi();
	}

	public static boolean isZoomHorz() {
		return Settings.isZoomHorz();
	}

	public static void setViewShuffle(boolean viewShuffle) {
		Settings.setViewShuffle(viewShuffle);
	}

	public static void setChangeHanja(boolean changeHanja) {
		Settings.setChangeHanja(changeHanja);
	}

	public static void updateTitleBar(Activity activity) {
		Settings.updateTitleBar(activity);
	}

	public static int getFullScreen() {
		return Settings.getFullScreen();
	}

	public static boolean isNetworkListWifi() {
		return Settings.isNetworkListWifi();
	}

	public static boolean isZoomVert() {
		return Settings.isZoomVert();
	}

	public static void setViewShufflePage(boolean viewShufflePage) {
		Settings.setViewShufflePage(viewShufflePage);
	}

	public static void setChangeJapan(boolean changeJapan) {
		Settings.setChangeJapan(changeJapan);
	}

	public static void setTouchAction(FileFormat format, int x, int y, int action) {
		Settings.setTouchAction(format, x, y, action);
	}

	public static void noopView(View view) {
	}

	public static boolean isGestureBright() {
		return Settings.isGestureBright();
	}

	public static ConfirmPolicy getFileNext() {
		return Settings.getFileNext();
	}

	public static TextFormat getRubyType() {
		return Settings.getRubyType();
	}

	public static void setSplitType(ZoomMode splitType) {
		Settings.setSplitType(splitType);
	}

	public static void setCharSpace(int charSpace) {
		Settings.setCharSpace(charSpace);
	}

	/**
	 * Restarts the keep-screen timer, the same as onPathChanged.
	 */
	public static void markStartTime() {
		Settings.restartKeepScreenTimer();
	}

	public static void noopResult(int ret) {
	}

	public static List<ServerProfile> getDevices() {
		return Settings.getDevices();
	}

	public static int getFileStartup() {
		return Settings.getFileStartup();
	}

	public static boolean isRubyChange() {
		return Settings.isRubyChange();
	}

	public static void setTouchReverseImage(boolean touchReverseImage) {
		Settings.setTouchReverseImage(touchReverseImage);
	}

	public static void setFontUse(boolean fontUse) {
		Settings.setFontUse(fontUse);
	}

	public static String getThemeName() {
		return Settings.getAppTheme();
	}

	public static boolean isPageMoveScrollHorz() {
		return Settings.isPageMoveScrollHorz();
	}

	public static void setSplitTwoPageMode(boolean splitTwoPageMode) {
		Settings.setSplitTwoPageMode(splitTwoPageMode);
	}

	public static void setFontBold(boolean fontBold) {
		Settings.setFontBold(fontBold);
	}

	public static ServerProfile findDevice(Context context, String name) {
		return Settings.findDevice(context, name);
	}

	public static int getOptionButtonPosition() {
		return Settings.getOptionButtonPosition();
	}

	public static boolean isPageMoveScroll() {
		return Settings.isPageMoveScroll();
	}

	public static void setViewRight(boolean viewRight) {
		Settings.setViewRight(viewRight);
	}

	public static void setColorText(String colorText) {
		Settings.setColorText(colorText);
	}

	public static void onViewerLaunched(Context context) {
	}

	public static int getOptionButtonTransparency() {
		return Settings.getOptionButtonTransparency();
	}

	public static boolean isScrollSmooth() {
		return Settings.isScrollSmooth();
	}

	public static void setEffectDark(boolean effectDark) {
		Settings.setEffectDark(effectDark);
	}

	public static void setFontName(int fontName) {
		Settings.setFontName(fontName);
	}

	public static void addBookmarkEntry(String keyPath, String eventName) {
		Settings.addBookmarkEntry(keyPath, eventName);
	}

	public static boolean isQuickMenu() {
		return Settings.isQuickMenu();
	}

	public static boolean isScreenSplit() {
		return Settings.isScreenSplit();
	}

	public static void setEffectDarkMore(boolean effectDarkMore) {
		Settings.setEffectDarkMore(effectDarkMore);
	}

	public static void setFontScale(int fontScale) {
		Settings.setFontScale(fontScale);
	}

	public static void onActivityFinished(Context context) {
	}

	public static void clearBookmarks() {
		Settings.clearBookmarks();
	}

	public static RewindOption getFileFinish() {
		return Settings.getFileFinish();
	}

	public static AutoOffTimer getTtsAutoStop() {
		return Settings.getTtsAutoStop();
	}

	public static void setEffectGamma(boolean effectGamma) {
		Settings.setEffectGamma(effectGamma);
	}

	public static void setFontShadow(boolean fontShadow) {
		Settings.setFontShadow(fontShadow);
	}

	public static boolean isViewAni() {
		return Settings.isViewAni();
	}

	public static int getBrightness(Context context) {
		return Settings.getBrightness(context);
	}

	public static int getTtsDelayTime() {
		return Settings.getTtsDelayTime();
	}

	public static boolean saveDevices(Context context) {
		return Settings.saveDevices(context);
	}

	public static void setEffectGray(boolean effectGray) {
		Settings.setEffectGray(effectGray);
	}

	public static void setFontSize(float fontSize) {
		Settings.setFontSize(fontSize);
	}

	public static boolean removeBookmarkByPath(String keyPath) {
		return Settings.removeBookmarkByPath(keyPath);
	}

	public static int getAutoScrollTimeImage() {
		return Settings.getAutoScrollTimeImage();
	}

	public static String getTtsLang() {
		return Settings.getTtsLang();
	}

	public static void resetEffects() {
		Settings.resetEffects();
	}

	public static void setFontUser(String fontUser) {
		Settings.setFontUser(fontUser);
	}

	public static ScrollUnit getAutoScrollTypeImage() {
		return Settings.getAutoScrollTypeImage();
	}

	public static boolean isBrightnessUse() {
		return Settings.isBrightnessUse();
	}

	public static boolean isTtsLangSelect() {
		return Settings.isTtsLangSelect();
	}

	public static void setEffectReverse(boolean effectReverse) {
		Settings.setEffectReverse(effectReverse);
	}

	public static void setViewImage(boolean viewImage) {
		Settings.setViewImage(viewImage);
	}

	public static String[] getBookmarkPaths() {
		return Settings.getBookmarkPaths();
	}

	public static boolean isBtConnectionKeepImage() {
		return Settings.isBtConnectionKeepImage();
	}

	public static int getWindowBrightness(Context context) {
		return Settings.getSystemBrightness(context);
	}

	public static boolean isTtsNotibar() {
		return Settings.isTtsNotibar();
	}

	public static void setEffectSepia(boolean effectSepia) {
		Settings.setEffectSepia(effectSepia);
	}

	public static void setIndent(boolean indent) {
		Settings.setIndent(indent);
	}

	public static void initSettings(Context context) {
		Settings.initSettings(context);
	}

	public static TapAction getBtNextImage() {
		return Settings.getBtNextImage();
	}

	public static int getScreenOrientation() {
		return Settings.getScreenOrientation();
	}

	public static int getTtsPitch() {
		return Settings.getTtsPitch();
	}

	public static void setMenuFileTop(boolean menuFileTop) {
		Settings.setMenuFileTop(menuFileTop);
	}

	public static void setEffectSharp(boolean effectSharp) {
		Settings.setEffectSharp(effectSharp);
	}

	public static void setIndentSize(int indentSize) {
		Settings.setIndentSize(indentSize);
	}

	public static boolean hasStorage(Context context, String absolufolderPath) {
		return hasStoragePerm(context, absolufolderPath);
	}

	public static TapAction getPlayPauseImage() {
		return Settings.getPlayPauseImage();
	}

	public static boolean isProgressEnabled() {
		return Settings.isMsgProcess();
	}

	public static SpecialCharMode getTtsSpecIgnore() {
		return Settings.getTtsSpecIgnore();
	}

	public static void setNaviBarColor(int naviBarColor) {
		Settings.setNaviBarColor(naviBarColor);
	}

	public static void setEffectThick(boolean effectThick) {
		Settings.setEffectThick(effectThick);
	}

	public static void setLineSpace(int lineSpace) {
		Settings.setLineSpace(lineSpace);
	}

	public static void saveSettings(Context context) {
		Settings.saveSettings(context);
	}

	public static TapAction getPrevImage() {
		return Settings.getPrevImage();
	}

	public static void onLoaded(boolean isLoaded) {
		Settings.onLoaded(isLoaded);
	}

	public static int getTtsSpeed() {
		return Settings.getTtsSpeed();
	}

	public static void clearLoadedFlag(boolean fullClear) {
		Settings.clearLoadedFlag(fullClear);
	}

	public static void setEffectThickMore(boolean effectThickMore) {
		Settings.setEffectThickMore(effectThickMore);
	}

	public static void setViewLink(boolean viewLink) {
		Settings.setViewLink(viewLink);
	}

	public static boolean isBtUseImage() {
		return Settings.isBtUseImage();
	}

	public static int getAutoScrollTime() {
		return Settings.getAutoScrollTime();
	}

	public static boolean isTtsStopTel() {
		return Settings.isTtsStopTel();
	}

	public static void setLastSelection(Context context, int index, int selIndex, String text) {
		Settings.setLastSelection(context, index, selIndex, text);
	}

	public static void setViewRotate(int viewRotate) {
		Settings.setViewRotate(viewRotate);
	}

	public static void setMarginHeight(int marginHeight) {
		Settings.setMarginHeight(marginHeight);
	}

	public static boolean saveToFile(Context context, String name, boolean desc) {
		return Settings.saveToFile(context, name, desc);
	}

	public static int getColorBackMode() {
		return Settings.getColorBackMode();
	}

	public static ScrollUnit getAutoScrollType() {
		return Settings.getAutoScrollType();
	}

	public static EditAction getChangeArrangeType() {
		return Settings.getChangeArrangeType();
	}

	public static void setKeyBack(int keyBack) {
		Settings.setKeyBack(keyBack);
	}

	public static void setKeyVolumeImage(boolean keyVolumeImage) {
		Settings.setKeyVolumeImage(keyVolumeImage);
	}

	public static void setMarginSplit(int marginSplit) {
		Settings.setMarginSplit(marginSplit);
	}

	public static boolean isPrefsReady() {
		return Settings.isPrefsReady();
	}

	public static int getMarginCenter() {
		return Settings.getMarginCenter();
	}

	public static boolean isBtConnectionKeep() {
		return Settings.isBtConnectionKeep();
	}

	public static boolean isTouchReverseText() {
		return Settings.isTouchReverseText();
	}

	public static void setZoomKeep(boolean zoomKeep) {
		Settings.setZoomKeep(zoomKeep);
	}

	public static void setMarginWidth(int marginWidth) {
		Settings.setMarginWidth(marginWidth);
	}

	public static int getMarginHeightImage() {
		return Settings.getMarginHeightImage();
	}

	public static TapAction getNextButton() {
		return Settings.getNextButton();
	}

	public static boolean isTrimLeft() {
		return Settings.isTrimLeft();
	}

	public static void setDefaultPath(Context context, String defaultPath) {
		Settings.setDefaultPath(context, defaultPath);
	}

	public static void setKeepScreen(Context context, int keepScreen) {
		Settings.setKeepScreen(context, keepScreen);
	}

	public static void setPageAni(int pageAni) {
		Settings.setPageAni(pageAni);
	}

	/**
	 * Reads the general left margin from Settings, not an image-specific one; getMarginRightImage
	 * does the same for the right margin.
	 */
	public static int getMarginLeftImage() {
		return Settings.getMarginLeft();
	}

	public static TapAction getPlayPauseButton() {
		return Settings.getPlayPauseButton();
	}

	public static boolean isViewUnicodeDecimal() {
		return Settings.isViewUnicodeDecimal();
	}

	public static void setDeviceShow(boolean deviceShow) {
		Settings.setDeviceShow(deviceShow);
	}

	public static void setModeBw(int modeBw) {
		Settings.setModeBw(modeBw);
	}

	/**
	 * Stores into Settings' page-move value, the one getPageMove returns.
	 */
	public static void setPageMoveText(int pageMoveText) {
		Settings.setPageMove(pageMoveText);
	}

	public static int getMarginRightImage() {
		return Settings.getMarginRight();
	}

	public static TapAction getPrevButton() {
		return Settings.getPrevButton();
	}

	public static HyphenationMode getVerticalMode() {
		return Settings.getVerticalMode();
	}

	public static void setKeyBackFile(int keyBackFile) {
		Settings.setKeyBackFile(keyBackFile);
	}

	public static void setTouchSoundMute(boolean touchSoundMute) {
		Settings.setTouchSoundMute(touchSoundMute);
	}

	public static void setPagePrevLine(boolean pagePrevLine) {
		Settings.setPagePrevLine(pagePrevLine);
	}

	public static int getMarginWidthImage() {
		return Settings.getMarginWidthImage();
	}

	public static boolean isBtUse() {
		return Settings.isBtUse();
	}

	public static boolean isKeyVolume() {
		return Settings.isKeyVolume();
	}

	public static void setFileHighLight(boolean fileHighLight) {
		Settings.setFileHighLight(fileHighLight);
	}

	public static void setNetworkDownAll(boolean networkDownAll) {
		Settings.setNetworkDownAll(networkDownAll);
	}

	public static void setZoomHorz(boolean zoomHorz) {
		Settings.setZoomHorz(zoomHorz);
	}

	public static boolean addDevice(ServerProfile device) {
		return Settings.addDevice(device);
	}

	public static int getPageAniImage() {
		return Settings.getPageAniImage();
	}

	public static String getColorBack() {
		return Settings.getColorBack();
	}

	public static boolean isWordWrapAlign() {
		return Settings.isWordWrapAlign();
	}

	public static void setFileHighLightDone(boolean fileHighLightDone) {
		Settings.setFileHighLightDone(fileHighLightDone);
	}

	public static void setNetworkDownWifi(boolean networkDownWifi) {
		Settings.setNetworkDownWifi(networkDownWifi);
	}

	public static void setZoomVert(boolean zoomVert) {
		Settings.setZoomVert(zoomVert);
	}

	public static boolean resolveBookmarks(Context context) {
		return Settings.resolveBookmarks(context);
	}

	public static int getPageMoveImage() {
		return Settings.getPageMoveImage();
	}

	public static int getColorBackImageAlpha() {
		return Settings.getColorBackImageAlpha();
	}

	public static SelectionUnit getWordWrapType() {
		return Settings.getWordWrapType();
	}

	public static void setFileHighLightOld(boolean fileHighLightOld) {
		Settings.setFileHighLightOld(fileHighLightOld);
	}

	public static void setNetworkListWifi(boolean networkListWifi) {
		Settings.setNetworkListWifi(networkListWifi);
	}

	public static void setRubyType(TextFormat rubyType) {
		Settings.setRubyType(rubyType);
	}

	public static boolean resolveRecent(Context context) {
		return Settings.resolveRecent(context);
	}

	public static boolean isPageMoveZoomIgnore() {
		return Settings.isPageMoveZoomIgnore();
	}

	public static boolean isColorBackImageBw() {
		return Settings.isColorBackImageBw();
	}

	public static KeyAction getTouchAction(FileFormat format, int y2, int line, MotionEvent event) {
		return Settings.getTouchAction(format, y2, line, event);
	}

	public static void setFileIconType(FileScope fileIconType) {
		Settings.setFileIconType(fileIconType);
	}

	public static void setFileNext(ConfirmPolicy fileNext) {
		Settings.setFileNext(fileNext);
	}

	/**
	 * Writes the same ruby flag as setChangeRuby and setRubyUse.
	 */
	public static void setTtsRuby(boolean ttsRuby) {
		Settings.setChangeRuby(ttsRuby);
	}

	public static boolean resolveHistory(Context context) {
		return Settings.resolveHistory(context);
	}

	public static int getPageMoveScrollHorzImage() {
		return Settings.getPageMoveScrollHorzImage();
	}

	public static String getColorBackImage() {
		return Settings.getColorBackImage();
	}

	public static int getFileSortViewed() {
		return Settings.getFileSortViewed();
	}

	public static void setFileOverwrite(int fileOverwrite) {
		Settings.setFileOverwrite(fileOverwrite);
	}

	public static void setFileStartup(int fileStartup) {
		Settings.setFileStartup(fileStartup);
	}

	public static void setPageMoveScrollHorz(boolean pageMoveScrollHorz) {
		Settings.setPageMoveScrollHorz(pageMoveScrollHorz);
	}

	public static void updateKeepScreen(View view, boolean enableHorizontalInsets) {
		Settings.updateKeepScreen(view, enableHorizontalInsets);
	}

	public static boolean isPageMoveScrollImage() {
		return Settings.isPageMoveScrollImage();
	}

	public static BackgroundFit getColorBackImageMode() {
		return Settings.getColorBackImageMode();
	}

	public static int getTitleMode() {
		return Settings.getTitleMode();
	}

	public static void setFileSort(int fileSort) {
		Settings.setFileSort(fileSort);
	}

	public static void setTheme(String theme) {
		Settings.setAppTheme(theme);
	}

	public static void setPageMoveScroll(boolean pageMoveScroll) {
		Settings.setPageMoveScroll(pageMoveScroll);
	}

	public static boolean removeDevice(Context context, ServerProfile device) {
		return Settings.removeDevice(context, device);
	}

	public static boolean isViewShuffle() {
		return Settings.isViewShuffle();
	}

	public static int getColorBackImageRes() {
		return Settings.getColorBackImageRes();
	}

	public static boolean isTitleBattery() {
		return Settings.isTitleBattery();
	}

	public static void setFileSortAi(boolean fileSortAi) {
		Settings.setFileSortAi(fileSortAi);
	}

	public static void setOptionButtonPosition(int optionButtonPosition) {
		Settings.setOptionButtonPosition(optionButtonPosition);
	}

	public static void setScrollSmooth(boolean scrollSmooth) {
		Settings.setScrollSmooth(scrollSmooth);
	}

	public static void noop() {
	}

	public static boolean isViewShufflePage() {
		return Settings.isViewShufflePage();
	}

	public static PageDirection getBidiMode() {
		return Settings.getBidiMode();
	}

	public static boolean isTitleBarPos() {
		return Settings.isTitleBarPos();
	}

	public static void setSortDone(boolean sortDone) {
		Settings.setSortDone(sortDone);
	}

	public static void setOptionButtonTransparency(int optionButtonTransparency) {
		Settings.setOptionButtonTransparency(optionButtonTransparency);
	}

	public static void setScreenSplit(boolean screenSplit) {
		Settings.setScreenSplit(screenSplit);
	}

	public static boolean isMenuFileTop() {
		return Settings.isMenuFileTop();
	}

	public static ZoomMode getSplitType() {
		return Settings.getSplitType();
	}

	public static boolean isChangeHanja() {
		return Settings.isChangeHanja();
	}

	public static int getTitleBarHeight() {
		return Settings.getTitleBarHeight();
	}

	public static void setQuickMenu(boolean quickMenu) {
		Settings.setQuickMenu(quickMenu);
	}

	public static void setTtsAutoStop(AutoOffTimer ttsAutoStop) {
		Settings.setTtsAutoStop(ttsAutoStop);
	}

	public static int getNaviBarColor() {
		return Settings.getNaviBarColor();
	}

	public static boolean isTouchReverseImage() {
		return Settings.isTouchReverseImage();
	}

	public static boolean isChangeJapan() {
		return Settings.isChangeJapan();
	}

	public static LinearLayout findTitleBarLayout(Activity activity) {
		return Settings.getVisibleTitleBar(activity);
	}

	public static void applyFullScreenMode(Context context, int fullScreenType, boolean forceUpdate) {
		Settings.applyFullScreenMode(context, fullScreenType, forceUpdate);
	}

	public static void setFileFinish(RewindOption fileFinish) {
		Settings.setFileFinish(fileFinish);
	}

	public static void setTtsDelayTime(int ttsDelayTime) {
		Settings.setTtsDelayTime(ttsDelayTime);
	}

	public static boolean isLoaded() {
		return Settings.isLoaded();
	}

	public static boolean isSplitTwoPageMode() {
		return Settings.isSplitTwoPageMode();
	}

	public static int getCharSpace() {
		return Settings.getCharSpace();
	}

	public static int getTouchActionCode(FileFormat format, int y2, int line) {
		return Settings.getTouchActionCode(format, y2, line);
	}

	public static void setGestureBright(boolean gestureBright) {
		Settings.setGestureBright(gestureBright);
	}

	public static void updateScreenBrightnessWindow(Context context) {
		Settings.applyBrightness(context);
	}

	public static void setTtsLang(String ttsLang) {
		Settings.setTtsLang(ttsLang);
	}

	// Names the other screens use for the members above; each one delegates.
	public static int lastSelected = -1;
	public static int selectedTab = 0;
	public static int selectedListPos = 0;
	public static int menuPosition = -1;
	public static int pendingSelection = -1;
	public static String openingPath = "";
	public static String startDir = "";
	public static String startFullPath = "";
	public static String lastOpenPath = "";
	private static boolean adInitialized = false;
	private static boolean restoreMode = false;
	private static boolean optionShown = false;
	private static boolean singleLoad = true;
	private static int scrollDelay = 0;
	private static int cropPass = 1;
	private static int viewWidth = 0;
	private static int viewHeight = 0;

	/**
	 * Reports the loaded flag; isSecureScreen returns the same value.
	 */
	public static boolean isSecureMode() {
		return isLoaded();
	}

	public static boolean isSecureScreen() {
		return isLoaded();
	}

	/**
	 * Follows feature flag K, as isAdRemoved does.
	 */
	public static boolean isAdFree() {
		return isFeatureK();
	}

	public static boolean isAdRemoved() {
		return isFeatureK();
	}

	/**
	 * Follows the extra-feature flag set by initAppMode.
	 */
	public static boolean isBannerDisabled() {
		return isExtraFeature();
	}

	public static void setAdInitialized(boolean initialized) {
		adInitialized = initialized;
	}

	public static int getOpenLastMode() {
		return getFileStartup();
	}

	public static LibraryEntry getLastFile() {
		return getLastHistory();
	}

	/**
	 * Registers the handler as the secondary handler, the one postToWorkerCommand and
	 * getMainActivity use.
	 */
	public static void setHandlerForCommand(Handler handler) {
		setSecondaryHandler(handler);
	}

	/** The handler of the text viewer, which takes the neighbour-file results (5101-5104). */
	public static Handler getMainActivity() {
		return secondaryHandler;
	}

	public static FileTaskController getTransferStateHolder() {
		return transferStateHolder();
	}

	public static FileTaskController getFileNavigator() {
		return transferStateHolder();
	}

	public static FileTaskController loadStatus() {
		return transferStateHolder();
	}

	public static BookNavigator settingsHolder() {
		return getNavigator();
	}

	public static BookNavigator getDocumentTree() {
		return getNavigator();
	}

	public static String getDeviceIconName(ServerProfile.ProtocolType type) {
		return deviceIconName(type);
	}

	public static LanguageManager getLanguageOption(Context context) {
		return languageHelperInstance(context);
	}

	public static boolean handleResultIntent(Context context, Intent intent) {
		return handlePermissionResult(context, intent);
	}

	public static List<File> listBackupFiles(Context context) {
		return listStorageFiles(context);
	}

	public static void savePassword(String password) {
		savePassFile(password);
	}

	/**
	 * Sends the result value as a command code to the main handler.
	 */
	public static void setPassResult(int result) {
		sendCommand(result);
	}

	public static void onPassDialogOpened(Context context) {
		onViewerLaunched(context);
	}

	public static void onOptionsOpened(Context context) {
		onViewerLaunched(context);
	}

	// Messages: the main handler is actMain's, the UI handler actViewImage's, the secondary one
	// actViewText's.
	public static boolean notifyActivityResult(int what) {
		return sendCommand(what);
	}

	public static boolean postEvent(int what, int delay) {
		return sendCommandAt(what, delay);
	}

	public static boolean sendDelayed(int what, int delay) {
		return sendCommandAt(what, delay);
	}

	public static boolean postMessageDelayed(int what, int delay) {
		return sendCommandAt(what, delay);
	}

	public static void sendEvent(int what) {
		postToUiCommand(what);
	}

	public static void broadcastUpdate(int what) {
		postToUiCommand(what);
	}

	public static void sendUpdate(int what) {
		postToWorkerCommand(what);
	}

	public static void sendCommandId(int what) {
		postToWorkerCommand(what);
	}

	/**
	 * Removes only messages with this code that are still queued on the UI handler; one already
	 * being handled is not affected.
	 */
	public static void cancelEvent(int what) {
		removeMessages(uiHandler, what);
	}

	public static void consumeEvent(int what) {
		removeMessages(uiHandler, what);
	}

	/**
	 * Removes queued messages with this code from the secondary handler, as recordAction does.
	 */
	public static void setStartCommand(int what) {
		removeMessages(secondaryHandler, what);
	}

	public static void recordAction(int what) {
		removeMessages(secondaryHandler, what);
	}

	private static void removeMessages(Handler handler, int what) {
		if (handler != null) {
			handler.removeMessages(what);
		}
	}

	/**
	 * Builds a new main-looper Handler on each call; the Runnable runs after the main thread's
	 * current work.
	 */
	public static void runOnMain(Runnable runnable) {
		new Handler(android.os.Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Starts a new, unpooled thread on each call.
	 */
	public static void runInBackground(Runnable runnable) {
		new Thread(runnable).start();
	}

	public static void cancelTasks() {
		TaskQueues.clearAll();
	}

	public static void resetReader() {
		TaskQueues.clearAll();
	}

	public static void releaseResources() {
		clearProgressDialog();
	}

	public static void finishViewer(Activity activity) {
		finishActivity(activity);
	}

	public static void prepareOpen(Context context) {
		dismissProgress(context);
	}

	public static String loadString(Context context, int resId) {
		return FileUtils.getString(context, resId);
	}

	public static boolean isOptionLocked() {
		return isDownloadAvailable();
	}

	public static boolean canMoveFile() {
		return !isDownloadAvailable();
	}

	public static boolean canNavigate() {
		return !isDownloadAvailable();
	}

	// Opening files
	public static boolean openTextViewer(Context context, String path) {
		return openTextFile(context, path);
	}

	public static boolean openTextFile(Context context, Handler handler, String path) {
		return openTextRequest(context, handler, path);
	}

	public static boolean openTextFileAuto(Context context, Handler handler, String path) {
		return openTextRequest(context, handler, path);
	}

	public static boolean reopenImageViewer(Context context, Handler handler, String path) {
		return openImageFile(context, handler, path);
	}

	/**
	 * Resolves AUTO to a viewer type, then opens the image or text viewer. Any exception from the
	 * resolution, including the localized not-found or unsupported reasons, is swallowed, and
	 * false is returned.
	 */
	public static boolean openEntry(Context context, String path) {
		try {
			if (resolveViewerType(context, path, ContentType.AUTO) == ContentType.IMAGE) {
				return openImageViewer(context, path);
			}
			return openTextFile(context, path);
		} catch (Exception ignored) {
		}
		return false;
	}

	public static ConfirmPolicy getOpenConfirmPolicy() {
		return getFileNext();
	}

	public static String getNextFileName(Context context, String path, boolean shuffle) {
		return findNextFileName(context, path, shuffle);
	}

	public static String getPrevFileName(Context context, String path, boolean shuffle) {
		return findPrevFileName(context, path, shuffle);
	}

	/**
	 * Delegates to rewindFile, so it returns "" unless the end-of-file option is REWIND.
	 */
	public static String resolveNextFileName(Context context, String path) {
		return rewindFile(context, path);
	}

	public static String getCurrentFileName() {
		return openedFile;
	}

	/**
	 * Records the opened file, which findNeighborFile and refreshTitleInfo read, and shows its
	 * library key in the title bars.
	 */
	public static void setCurrentFile(Activity activity, String path) {
		openedFile = path;
		updateTitleBarFileName(activity, LibraryEntry.buildKey(path));
	}

	public static void saveReadPosition(Context context, String path, boolean persist) {
		addLastFile(context, path, persist);
	}

	public static boolean rememberFile(Context context, String path) {
		return saveLastFile(context, path);
	}

	/** The image view keeps its opened file this way, from a background thread. */
	public static boolean applyFullScreenMode(Context context, String path) {
		return saveLastFile(context, path);
	}

	/**
	 * Saves the entry with its floor at the last index, for example size 120 gives floor 119, so
	 * it is stored as read to the end. A size of 0 or below, or an unparsable path, saves nothing.
	 */
	public static void markFileRead(Context context, String path) {
		LibraryEntry entry = LibraryEntry.parse(path);
		if (entry == null || entry.getFileSize() <= 0) {
			return;
		}
		// The size is cast to int before subtracting 1, so a size above Integer.MAX_VALUE would
		// wrap.
		entry.setFloor((int) entry.getFileSize() - 1);
		addLastFile(context, entry.toString(), false);
	}

	public static LibraryEntry findHistory(Context context, String path) {
		return findHistory(path);
	}

	/**
	 * Returns a new entry built by the copy constructor, so changing it does not touch the history
	 * record; null stays null.
	 */
	public static LibraryEntry historyToEntry(LibraryEntry entry) {
		return entry == null ? null : new LibraryEntry(entry);
	}

	public static boolean removeHistory(Context context, String path, boolean notify) {
		return removeHistoryEntry(context, path, notify);
	}

	public static void removeRecentFile(Context context, String path, boolean save) {
		removeRecent(context, path, false, save);
	}

	/**
	 * Only the path is used for the removal; parentPath and save are not consulted.
	 */
	public static boolean removeBookmarks(Context context, String path, String parentPath, boolean save) {
		return removeBookmarkByPath(path);
	}

	public static boolean refreshHistoryList(Context context) {
		return resolveHistory(context);
	}

	public static boolean refreshFavorList(Context context) {
		return resolveRecent(context);
	}

	public static boolean refreshBookmarkList(Context context) {
		return resolveBookmarks(context);
	}

	// Transfer layer: x1 starts a task, x3 reports progress (503x/507x delete and move, 504x
	// download, 505x/506x copy and upload).
	public static void showTaskError(Activity activity) {
		showDownloadLayer(activity);
	}

	public static void showTaskCancelled(Activity activity) {
		updateDownloadFileName(activity);
	}

	public static void showDownloadDone(Activity activity) {
		setupDownloadProgress(activity);
	}

	public static void showRemoteList(Activity activity) {
		setupDownloadProgress(activity);
	}

	public static void showTransferResult(Activity activity) {
		setupDownloadProgress(activity);
	}

	public static void showDownloadCancelled(Activity activity) {
		updateDownloadProgress(activity);
	}

	public static void refreshRemoteList(Activity activity) {
		updateDownloadProgress(activity);
	}

	public static void showTransferStatus(Activity activity) {
		updateDownloadProgress(activity);
	}

	public static void showCopyError(Activity activity) {
		setupDownloadMaxProgress(activity);
	}

	public static void showCopyCancelled(Activity activity) {
		updateDownloadProgressSimple(activity);
	}

	public static boolean hideFileLayer(Activity activity) {
		return hideDownloadLayer(activity);
	}

	public static boolean hideTaskLayer(Activity activity) {
		return hideDownloadLayer(activity);
	}

	public static void showMainScreen(Context context) {
		refreshPageInfo(context);
	}

	// Title bar
	public static void updateTitleTime(Activity activity) {
		updateTitleBarTimeNow(activity);
	}

	public static void setSleepTimer(Activity activity, long endTime) {
		updateTitleBarTime(activity, endTime);
	}

	public static void updatePageInfo(Activity activity, int curPage, int maxPage) {
		updateTitleBarPageInfo(activity, curPage, maxPage);
	}

	public static void setTitlePage(Activity activity, int curPage, int maxPage) {
		updateTitleBarPageInfo(activity, curPage, maxPage);
	}

	public static void setTitleName(Activity activity, String title) {
		updateTitleBarFileName(activity, title);
	}

	public static void saveLibraryKey(Activity activity, String title) {
		updateTitleBarFileName(activity, title);
	}

	public static void refreshTitleInfo(Activity activity) {
		updateTitleBarFileName(activity, LibraryEntry.buildKey(openedFile));
	}

	public static void showFileMenu(Activity activity) {
		updateTitleBarFileName(activity, LibraryEntry.buildKey(openedFile));
	}

	/**
	 * Clears both title-bar file-name labels.
	 */
	public static void resetFileState(Activity activity) {
		updateTitleBarFileName(activity, "");
	}

	public static void updateBattery(Activity activity, Intent intent) {
		updateBatteryLevel(activity, intent);
	}

	public static void updateBatteryStatus(Activity activity, Intent intent) {
		updateBatteryLevel(activity, intent);
	}

	public static void setTtsNotification(Activity activity, boolean playing) {
		updateTtsTitleVisibility(activity, playing);
	}

	// Screen and window
	public static void initScreen(Activity activity, boolean landscape) {
		refreshAll(activity, landscape);
	}

	public static void applyWindowFlags(Activity activity, boolean landscape) {
		refreshAll(activity, landscape);
	}

	public static void restoreExtraOrientation(Context context) {
		applyExtraOrientation(context);
	}

	public static void openBannerLink(Context context) {
		showHomeIfNeeded(context);
	}

	public static void openMyBanner(Context context) {
		showHomeIfNeeded(context);
	}

	public static void setWindowBrightness(Context context, int value) {
		setBrightness(context, value);
	}

	/** Ignores touches while another window covers this one, so an overlay cannot tap the keypad. */
	public static void preventScreenOverlay(Activity activity) {
		activity.getWindow().getDecorView().setFilterTouchesWhenObscured(true);
	}

	/** Records the display size and lets the window fill it. */
	public static void optimizeScreenSize(Activity activity) {
		activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
		activity.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/** Asks the image viewer to stop its auto page turn (its 900097 command). */
	public static void stopAutoScroll(Context context) {
		postToUiCommand(900097);
	}

	// Settings under the names the viewers and lists read
	public static int getPageAnimation() {
		return getPageAniText();
	}

	public static boolean isRtlSupported() {
		// RTL layout support starts at API 17.
		return Build.VERSION.SDK_INT >= 17;
	}

	public static boolean keepMediaButton() {
		return isBtConnectionKeep();
	}

	public static boolean isVolumeKeyPage() {
		return isKeyVolumeImage();
	}

	public static boolean isMultiTouchBrightness() {
		return isGestureBright();
	}

	public static boolean isFileHighLightMarked() {
		return isFileHighLightDone();
	}

	public static void setRubyUse(boolean use) {
		setChangeRuby(use);
	}

	public static FileSearch.SortOrder getSortOrder() {
		return getSortType();
	}

	public static boolean isSortDescending() {
		return !isSortAscending();
	}

	/**
	 * Same value as isFoldersFirst.
	 */
	public static boolean isSortNatural() {
		return isFoldersFirst();
	}

	// Image viewer state
	public static void setCropPass(int pass) {
		cropPass = pass;
	}

	/**
	 * Returns the value set by setCropPass, which starts at 1.
	 */
	public static int getSplitCount() {
		return cropPass;
	}

	public static void setViewWidth(int width) {
		viewWidth = width;
	}

	public static void setViewHeight(int height) {
		viewHeight = height;
	}

	public static int getViewWidth() {
		return viewWidth;
	}

	public static int getViewHeight() {
		return viewHeight;
	}

	public static void setDisplayWidth(int width) {
		screenSize.x = width;
	}

	public static void setDisplayHeight(int height) {
		screenSize.y = height;
	}

	/**
	 * Records the view's size only when both sides are positive, so a view not yet laid out (0 x
	 * 0) keeps the previous values.
	 */
	public static void setCurrentView(View view) {
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			viewWidth = view.getWidth();
			viewHeight = view.getHeight();
		}
	}

	public static void setRestoreMode(boolean restore) {
		restoreMode = restore;
	}

	public static void setOptionShown(boolean shown) {
		optionShown = shown;
	}

	public static void setSingleLoad(boolean single) {
		singleLoad = single;
	}

	public static void setScrollDelay(int delay) {
		scrollDelay = delay;
	}
}
