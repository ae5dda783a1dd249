/*
 * Converts paths between four forms: absolute local paths, "#" tokens for internal, external and
 * USB storage and for configured devices, device paths written as "name/sub" beneath the app's FTP
 * directory, and localized location labels. The storage roots and the device prefix tables are
 * static and are built lazily by initRoots the first time most methods run, from the storage paths
 * and the device list in Settings. toAbsolutePath is the central step, and normalizePath strips
 * the FTP root from its result. The other conversions build on normalizePath. A separate one-shot
 * slot holds a pending path.
 */
package com.alvario.easyview.support;

import android.content.Context;

import com.alvario.easyview.app.R;

import app.book.nav.FileUtils;
import app.book.nav.KeyValueStore;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;

/** Resolves and formats browser paths. */
public final class PathResolver
{
	/**
	 * Filled in by initRoots; the external and USB roots fall back to the internal root when no
	 * usable path exists.
	 */
	public static String externalSdRoot = "";
	public static String usbRoot = "";
	public static String ftpRoot = "";
	/**
	 * Wrapped forms of the "#SD", "#EXT_SD" and "#USB" tokens; they stay empty until initRoots
	 * runs.
	 */
	private static String sdTokenPrefix = "";
	private static String extSdTokenPrefix = "";
	private static String usbTokenPrefix = "";
	/**
	 * Maps each wrapped "#name/" device token to ftpRoot + name + "/"; reversePrefixes holds the
	 * same pairs with key and value swapped.
	 */
	private static final KeyValueStore cachePrefixes = new KeyValueStore();
	private static final KeyValueStore reversePrefixes = new KeyValueStore();
	/**
	 * Once this is set, roots and tables are never rebuilt, so they reflect the device list as it
	 * was at the first call.
	 */
	private static boolean initialized = false;
	/**
	 * Holds a path for a single later read: takePendingPath returns it and resets it to empty.
	 */
	private static String pendingPath = "";
	private static String internalSdRoot = "";
	public static void setPendingPath(String string)
	{
		pendingPath = string;
	}
	public static void clearPendingPath()
	{
		pendingPath = "";
	}
	public static String takePendingPath()
	{
		String result = pendingPath;
		pendingPath = "";
		return result;
	}
	/** Wraps the given token between the control characters 0x01 and 0x02. */
	private static String wrapToken(String string)
	{
		// The token also gets "_$" before it and "$_/" after it; "#SD" becomes "_$", 0x01, "#SD",
		// 0x02, "$_/".
		return String.format("_$%c%s%c$_/", Integer.valueOf(1), string, Integer.valueOf(2));
	}
	public static String getUpperVolumeName(String value)
	{
		// Gives an empty string when the value does not parse; otherwise it gives the last segment
		// of the entry's path in upper case.
		LibraryEntry entry = LibraryEntry.parse(value);
		if (entry == null) return "";
		return FileUtils.getFileName(entry.getPath()).toUpperCase();
	}
	public static String resolveStoragePath(Context context, String value)
	{
		// Without a context the value is returned as given; otherwise the "#EXT_SD", "#SD" or
		// "#ExtSD" prefix is swapped for "#" plus the localized storage name, so "#SD/Books"
		// combines that name with "/Books".
		if (context == null) return value;
		if (value.startsWith("#EXT_SD")) value = FileUtils.combinePath("#" + FileUtils.getString(context, R.string.storage_external), value.substring(7));
		else if (value.startsWith("#SD")) value = FileUtils.combinePath("#" + FileUtils.getString(context, R.string.storage_internal), value.substring(3));
		else if (value.startsWith("#ExtSD")) value = FileUtils.combinePath("#" + FileUtils.getString(context, R.string.storage_external), value.substring(6));
		return value;
	}
	public static String getPicturePath(Context context)
	{
		// Joins the picture storage path with the app's save folder and drops any trailing slash.
		return FileUtils.removeTrailingSlash(FileUtils.cleanPath(FileUtils.getStoragePath(context, "#PIC")) + "/" + FileUtils.getString(context, R.string.app_save_path));
	}
	public static String expandToken(Context context, String value)
	{
		String result = value;
		// initRoots must run before the prefix tests, because the prefixes start empty and every
		// string starts with an empty prefix.
		if (!initialized) initRoots(context);
		if (result.startsWith(extSdTokenPrefix)) result = FileUtils.combinePath(externalSdRoot, result.substring(extSdTokenPrefix.length()));
		else if (result.startsWith(sdTokenPrefix)) result = FileUtils.combinePath(internalSdRoot, result.substring(sdTokenPrefix.length()));
		else if (result.startsWith(usbTokenPrefix)) result = FileUtils.combinePath(usbRoot, result.substring(usbTokenPrefix.length()));
		else {
			int i = 0;
			// Device tokens are tried in store order; the first match is rewritten to the device
			// folder under ftpRoot, then made absolute.
			while (i < cachePrefixes.size()) {
				if (result.startsWith(cachePrefixes.keyAt(i))) {
					return toAbsolutePath(context, FileUtils.combinePath(cachePrefixes.valueAt(i), result.substring(cachePrefixes.keyAt(i).length())));
				}
				i = i + 1;
			}
		}
		// Storage-token matches and unmatched values both end up in toAbsolutePath.
		return toAbsolutePath(context, result);
	}
	public static String expandHashPath(Context context, String value)
	{
		String result = value;
		if (!initialized) initRoots(context);
		if (result.startsWith("#SD")) result = FileUtils.combinePath(internalSdRoot, result.substring(3));
		else if (result.startsWith("#EXT_SD")) result = FileUtils.combinePath(externalSdRoot, result.substring(7));
		else if (result.startsWith("#USB")) result = FileUtils.combinePath(usbRoot, result.substring(4));
		else {
			int i = 0;
			// For each device, the "#host/" form is tried before the "#name/" form, and both map
			// to ftpRoot + name + "/"; the loop stops at the first match.
			while (i < Settings.getDeviceIndex().size()) {
				ServerProfile profile = Settings.getDeviceAt(i);
				if (profile != null) {
					String name = "#" + profile.getName() + "/";
					String host = "#" + FileUtils.combinePath(profile.getHost(), "/");
					if (result.startsWith(host)) {
						result = FileUtils.combinePath(ftpRoot + profile.getName() + "/", result.substring(host.length()));
						break;
					}
					if (result.startsWith(name)) {
						result = FileUtils.combinePath(ftpRoot + profile.getName() + "/", result.substring(name.length()));
						break;
					}
				}
				i = i + 1;
			}
		}
		// A value that matches no token or device passes through with only cleanPath applied.
		return FileUtils.cleanPath(result);
	}
	public static String toDisplayPath(Context context, String value)
	{
		String result = value;
		if (!initialized) initRoots(context);
		result = normalizePath(context, result);
		// isAbsolutePath is true for content URIs and for normalized paths without a leading
		// slash, such as device paths, so those are returned here.
		if (isAbsolutePath(context, result)) return result;
		if (result.startsWith("#")) return FileUtils.cleanPath(result);
		result = FileUtils.removeTrailingSlash(result);
		if (!result.startsWith("/")) {
			String volume = getVolumeName(context, result);
			if (!volume.isEmpty()) {
				ServerProfile profile = ViewerHelper.findDevice(context, result);
				if (profile != null) return FileUtils.cleanPath("#" + profile.getHost() + result.substring(volume.length()));
				return FileUtils.cleanPath(result.substring(volume.length()));
			}
		}
		// The internal root is tested first, and the external and USB roots may equal it, so such
		// paths get "#SD"; with internal root "/storage/emulated/0", "/storage/emulated/0/Books"
		// combines "#SD" with "/Books".
		if (result.startsWith(internalSdRoot)) result = FileUtils.combinePath("#SD", result.substring(internalSdRoot.length()));
		else if (result.startsWith(externalSdRoot)) result = FileUtils.combinePath("#EXT_SD", result.substring(externalSdRoot.length()));
		else if (result.startsWith(usbRoot)) result = FileUtils.combinePath("#USB", result.substring(usbRoot.length()));
		return FileUtils.cleanPath(result);
	}
	public static String toLocationLabel(Context context, String value)
	{
		String result = value;
		if (!initialized) initRoots(context);
		if (result.startsWith("#")) return FileUtils.cleanPath(result);
		result = FileUtils.removeTrailingSlash(normalizePath(context, result));
		// The app's cache, file and FTP directories all collapse to the single localized
		// device-cache label.
		if (result.equalsIgnoreCase(FileUtils.removeTrailingSlash(FileUtils.getAppDirectory(context, ServerProfile.ProtocolType.CACHE))) || result.equalsIgnoreCase(FileUtils.removeTrailingSlash(FileUtils.getAppDirectory(context, ServerProfile.ProtocolType.FILE))) || result.equalsIgnoreCase(FileUtils.removeTrailingSlash(FileUtils.getAppDirectory(context, ServerProfile.ProtocolType.FTP)))) {
			return "#" + FileUtils.getString(context, R.string.device_cache);
		}
		if (!result.startsWith("/")) {
			String volume = getVolumeName(context, result);
			if (!volume.isEmpty()) {
				ServerProfile profile = ViewerHelper.findDevice(context, result);
				// Uses the device title here, where toDisplayPath uses the host.
				if (profile != null) return FileUtils.cleanPath("#" + profile.getTitle() + result.substring(volume.length()));
				return FileUtils.cleanPath(result.substring(volume.length()));
			}
		}
		// Local roots become localized labels; a path under no root keeps its form apart from
		// cleanPath.
		if (result.startsWith(internalSdRoot)) result = "#" + FileUtils.combinePath(FileUtils.getString(context, R.string.device_phone), result.substring(internalSdRoot.length()));
		else if (result.startsWith(externalSdRoot)) result = "#" + FileUtils.combinePath(FileUtils.getString(context, R.string.device_sdcard), result.substring(externalSdRoot.length()));
		else if (result.startsWith(usbRoot)) result = "#" + FileUtils.combinePath(FileUtils.getString(context, R.string.device_usb), result.substring(usbRoot.length()));
		return FileUtils.cleanPath(result);
	}
	public static String normalizePath(Context context, String value)
	{
		String result = value;
		if (!initialized) initRoots(context);
		result = toAbsolutePath(context, result);
		// Removing ftpRoot, which keeps its slash, turns a device path into "name/sub/path"; local
		// paths keep their leading slash.
		if (result.startsWith(ftpRoot)) result = result.substring(ftpRoot.length());
		return FileUtils.cleanPath(result);
	}
	/**
	 * These four forward the value unchanged to the method each one calls.
	 */
	public static String normalize(Context context, String value) { return normalizePath(context, value); }
	public static String toRemotePath(Context context, String value) { return getRelativePath(context, value); }
	public static String getDisplayPath(Context context, String value) { return toLocationLabel(context, value); }
	public static boolean isContainerPath(Context context, String value) { return isAbsolutePath(context, value); }
	public static String getRelativePath(Context context, String value)
	{
		String result = value;
		if (!initialized) initRoots(context);
		result = normalizePath(context, result);
		if (!result.startsWith("/")) {
			// Drops the device segment, so "nas/docs/a.txt" becomes "/docs/a.txt"; with no slash,
			// or with fewer than two characters before it, the result is empty.
			int pos = result.indexOf("/");
			if (pos > 1) result = result.substring(pos);
			else result = "";
		}
		return FileUtils.cleanPath(result);
	}
	public static String toAbsolutePath(Context context, String value)
	{
		String result = value;
		if (!initialized) initRoots(context);
		// Content URIs are returned untouched, not even cleaned.
		if (result.startsWith("content://")) return result;
		// "#" paths are expanded first; any result still lacking a leading slash is then placed
		// under ftpRoot.
		if (result.startsWith("#")) result = expandHashPath(context, result);
		if (!result.startsWith("/")) result = FileUtils.combinePath(ftpRoot, result);
		if (!result.startsWith(ftpRoot)) {
			if (result.startsWith("#EXT_SD")) result = FileUtils.combinePath(externalSdRoot, result.substring(7));
			else if (result.startsWith("#SD")) result = FileUtils.combinePath(internalSdRoot, result.substring(3));
			else if (result.startsWith("#USB")) result = FileUtils.combinePath(usbRoot, result.substring(4));
		}
		return FileUtils.cleanPath(result);
	}
	public static String getVolumeName(Context context, String value)
	{
		String result = value;
		if (!initialized) initRoots(context);
		result = FileUtils.removeTrailingSlash(normalizePath(context, result));
		if (!result.startsWith("/")) {
			int pos = result.indexOf("/");
			// Returns the first segment of a device path, so "nas/docs" gives "nas"; without a
			// slash past index 1 the whole string is kept, and local paths give "".
			if (pos > 1) result = result.substring(0, pos);
		} else result = "";
		return result;
	}
	private static void initRoots(Context context)
	{
		// Set before the roots are computed, so later calls skip straight past initialization.
		initialized = true;
		cachePrefixes.clear();
		reversePrefixes.clear();
		// Storage roots have their trailing slash removed so prefix tests and substrings line up
		// with the "#..." tokens. ftpRoot keeps its slash, so device paths below it come out as
		// "name/sub/path".
		ftpRoot = FileUtils.withTrailingSlash(FileUtils.getAppDirectory(context, ServerProfile.ProtocolType.FTP));
		internalSdRoot = FileUtils.removeTrailingSlash(FileUtils.getStoragePath(context, "#SD"));
		externalSdRoot = FileUtils.removeTrailingSlash(FileUtils.getStoragePath(context, "#EXT_SD"));
		// An empty or "/" external path means no usable card, so the internal root stands in; the
		// USB root falls back the same way.
		if (externalSdRoot.isEmpty() || externalSdRoot.equals("/")) externalSdRoot = internalSdRoot;
		usbRoot = FileUtils.removeTrailingSlash(FileUtils.getStoragePath(context, "#USB"));
		if (usbRoot.isEmpty() || usbRoot.equals("/")) usbRoot = internalSdRoot;
		sdTokenPrefix = wrapToken("#SD");
		extSdTokenPrefix = wrapToken("#EXT_SD");
		usbTokenPrefix = wrapToken("#USB");
		int i = 0;
		// Registers each device's wrapped token together with its folder under ftpRoot, in both
		// directions.
		while (i < Settings.getDeviceIndex().size()) {
			String name = Settings.getDeviceName(i);
			String path = ftpRoot + name + "/";
			String token = wrapToken("#" + name + "/");
			reversePrefixes.put(path, token);
			cachePrefixes.put(token, path);
			i = i + 1;
		}
	}
	public static boolean isAbsolutePath(Context context, String value)
	{
		String result = value;
		if (!initialized) initRoots(context);
		// Content URIs count as absolute before normalizing; any other path counts only if its
		// normalized form has no leading slash.
		if (result.startsWith("content://")) return true;
		result = normalizePath(context, result);
		return !result.startsWith("/");
	}
}
