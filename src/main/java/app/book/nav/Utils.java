package app.book.nav;

import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.io.OutputStream;

/** Helpers of the settings store and the file type table. */
public final class Utils {

	private Utils() {}

	/** The settings file's protected sections: one line, read back by decrypt. */
	public static String encrypt(String text) {
		return FileUtils.encodeString(text);
	}

	/** Reverses encrypt; text that was never encrypted (a whole plain settings file) comes back unchanged. */
	public static String decrypt(String text) {
		return FileUtils.decodeString(text);
	}

	public static String extractFileName(String path) { return FileUtils.getFileName(path); }

	public static String extractFolder(String path) { return FileUtils.getParentPath(path); }

	public static String withTrailingSeparator(String path) { return FileUtils.withTrailingSlash(path); }

	public static byte[] readAllBytes(InputStream in) { return FileUtils.readAllBytes(in); }

	public static boolean writeBytes(Context context, OutputStream out, byte[] data) { return FileUtils.writeBytes(context, out, data); }

	public static boolean matchesExtension(String name, String list) { return FileUtils.hasExtension(name, list); }

	/** Platforms before Android 5 have no PDF renderer and lack the archive formats dropped for them. */
	public static boolean isRestrictedBuild() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}
}
