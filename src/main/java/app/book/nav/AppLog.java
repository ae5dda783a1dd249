package app.book.nav;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Lightweight Android log wrapper with timestamped diagnostic messages.
 */
public final class AppLog {

    /**
     * Off by default. Nothing here turns it off once enabled.
     */
    private static boolean loggingEnabled = false;

    /** Emit a timestamped message when logging is enabled. */
    public static void log(String tag, String message) {
        if (!isLoggingEnabled())
            return;

        Log.i(tag, "[" + timestamp() + "] " + message);
    }

    private static String timestamp() {
        long now = System.currentTimeMillis();
        // A new formatter per call avoids sharing SimpleDateFormat across threads. HH is 24-hour,
        // so 09:15:00 and 21:15:00 print differently.
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(now);
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static void enableLogging() {
        loggingEnabled = true;
    }
}
