package app.book.nav;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Reads the file a viewer was started for from the activity's intent.
 */
public class IntentFileReader {

    /** The "file" extra set by the viewers' launchers and by shortcuts, or "" when absent. */
    public static String getFile(Activity activity) {
        Intent intent = activity.getIntent();
        String file = intent != null ? intent.getStringExtra("file") : null;
        return file != null ? file : "";
    }

    /**
     * The intent's data (VIEW) or stream (SEND) as a path: a plain or file: URI gives its path, any
     * other URI its full text. defaultFile when the intent carries neither.
     */
    public static String getFileOrDefault(Activity activity, String defaultFile) {
        Intent intent = activity.getIntent();
        if (intent == null) return defaultFile;
        Uri uri = intent.getData();
        if (uri == null && Intent.ACTION_SEND.equals(intent.getAction())) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (uri == null) return defaultFile;
        if (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath() != null ? uri.getPath() : defaultFile;
        }
        return uri.toString();
    }
}
