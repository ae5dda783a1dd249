package app.book.nav;

import android.app.Activity;

/**
 * The text reader's name for IntentFileReader: the file its intent was started for (the "file"
 * extra, else the VIEW/SEND data).
 */
public final class RecentFileStore {

    private RecentFileStore() {}

    public static String getLastFile(Activity activity) {
        return IntentFileReader.getFile(activity);
    }

    public static String getLastFileOr(Activity activity, String def) {
        return IntentFileReader.getFileOrDefault(activity, def);
    }
}
