// Replacement for the outside utility lib.base.util.UriUtils (not served): file path to content
// URI. It hands on to the app's own app.book.nav.UriUtils, which holds the body.
package lib.base.util;

import android.content.Context;
import android.net.Uri;

public final class UriUtils {

	private UriUtils() {}

	public static Uri getUri(Context context, String path) {
		return app.book.nav.UriUtils.getUri(context, path);
	}
}
