package app.book.nav;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/** Text and path helpers of the book navigator, search and read-aloud; the path work is FileUtils'. */
public final class TextUtils {

	/** The document path last stored by BookNavigator. */
	private static String storedPath = "";

	private TextUtils() {}

	public static boolean containsAny(String name, String list) { return FileUtils.hasExtension(name, list); }
	public static boolean hasExtension(String name, String list) { return FileUtils.hasExtension(name, list); }
	public static boolean matchesFilter(String name, String list) { return FileUtils.hasExtension(name, list); }
	public static String getExtension(String path) { return FileUtils.getExtension(path); }
	public static String normalizePath(String path) { return FileUtils.cleanPath(path); }
	public static String normalizeName(String name) { return FileUtils.normalizeName(name); }
	public static String getParentPath(String path) { return FileUtils.getParentPath(path); }
	public static String resolvePath(Context context, String path) { return FileUtils.resolvePath(context, path); }
	public static String getAppFolder(Context context, ServerProfile.ProtocolType type) { return FileUtils.getCacheFolder(context, type); }
	public static boolean isNumeric(String s) { return FileUtils.isNumeric(s); }
	public static char[] readChars(Context context, InputStream in, long maxSize) { return FileUtils.readChars(context, in, maxSize); }
	public static void sortList(List<String> list, boolean ascending) { FileUtils.sortList(list, ascending); }

	/** Search results in the order asked for; names compare naturally ("2" before "10"). */
	public static void sortEntries(List<String> list, boolean foldersFirst, FileSearch.SortOrder order, boolean ascending, boolean keepDirectories) {
		FileUtils.sortFiles(list, !ascending, order, foldersFirst || keepDirectories, true);
	}

	/** A path in the one form used as a cache key: cleaned, no trailing slash, lower case. */
	public static String normalizeText(String path) { return FileUtils.canonical(path).toLowerCase(); }

	/** The app's private files folder. */
	public static String getInternalPath(Context context) { return context.getFilesDir().getAbsolutePath(); }

	public static long getLastModified(String path) { return new File(FileUtils.nullToEmpty(path)).lastModified(); }

	public static void storePath(String path) { storedPath = FileUtils.nullToEmpty(path); }

	/** An empty path, or the one already stored, needs no new look-up. */
	public static boolean isExcludedPath(String path, int flags) {
		return path == null || path.isEmpty() || path.equalsIgnoreCase(storedPath);
	}

	/** Text to be read aloud without the layout's marks and control characters. */
	public static String cleanText(String text) { return FileUtils.stripMarks(FileUtils.nullToEmpty(text).replace('\u007f', ' ')); }

	public static int textLength(String text) { return text == null ? 0 : text.trim().length(); }

	/** Reading aloud is held back while running work has been told to stop. */
	public static boolean isBlocked() { return FileUtils.isCancelled(); }
}
