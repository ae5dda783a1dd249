package app.book.nav;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** content:// Uris for local files through the app's FileProvider (authority "<package>.provider"). */
public final class FileProviderUtils {
	private FileProviderUtils() {
	}

	public static String getAuthority(Context context) {
		return context.getPackageName() + ".provider";
	}

	public static Uri getUri(Context context, String path) {
		return FileProvider.getUriForFile(context, getAuthority(context), new File(path));
	}
}
