package app.book.nav;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Reads the file a start intent hands the main screen: a stream shared with ACTION_SEND, or an
 * ACTION_VIEW intent's data or its "file" extra (launcher shortcuts put the path there).
 */
public class LaunchIntent {

    /**
     * The ACTION_SEND stream as a path; "" when the intent shares none.
     */
    public static String getSharedPath(Activity activity) {
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return "";
        Object stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream instanceof Uri) return toPath((Uri) stream);
        return "";
    }

    /**
     * The "file" extra, else the ACTION_VIEW data as a path; def when neither is there.
     */
    public static String getViewPath(Activity activity, String def) {
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent == null) return def;
        String file = intent.getStringExtra("file");
        if (file != null && !file.isEmpty()) return file;
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            String path = toPath(intent.getData());
            if (!path.isEmpty()) return path;
        }
        return def;
    }

    /**
     * file: and scheme-less URIs give their path; others (content:) are kept whole, as the
     * storage layer opens them by URI.
     */
    static String toPath(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equalsIgnoreCase("file")) {
            String path = uri.getPath();
            return path == null ? "" : path;
        }
        return uri.toString();
    }
}
