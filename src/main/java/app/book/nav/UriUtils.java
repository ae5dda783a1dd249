package app.book.nav;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Content URIs for files on shared storage. */
public final class UriUtils {

	private UriUtils() {}

	/** The media store's content URI of the file at path, null when the media store does not list it. */
	public static Uri getUri(Context context, String path) {
		if (context == null || path == null || path.isEmpty()) return null;
		Uri files = MediaStore.Files.getContentUri("external");
		try (Cursor c = context.getContentResolver().query(files, new String[]{MediaStore.Files.FileColumns._ID},
				MediaStore.Files.FileColumns.DATA + "=?", new String[]{path}, null)) {
			if (c != null && c.moveToFirst()) return ContentUris.withAppendedId(files, c.getLong(0));
		} catch (Exception ignored) {
		}
		return null;
	}
}
