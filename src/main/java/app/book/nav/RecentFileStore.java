package app.book.nav;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvario.easyview.support.Settings;

/**
 * Where the reader finds the file to reopen at start: the file Settings.addLastFile kept for the
 * next start, or else the newest history entry.
 */
public final class RecentFileStore {

    private RecentFileStore() {}

    /** The file kept by Settings.addLastFile (preferences "ezview.temp.last", key "file"), or "". */
    public static String getLastFile(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ezview.temp.last", Context.MODE_PRIVATE);
        String file = pref.getString("file", "");
        return file == null ? "" : file;
    }

    /** The newest history entry as an entry string, or def when the history is empty. */
    public static String getLastFileOr(Context context, String def) {
        LibraryEntry entry = Settings.getLastHistory();
        return entry == null ? def : entry.toString();
    }
}
