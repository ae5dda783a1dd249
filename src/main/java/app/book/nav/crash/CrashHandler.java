/*
 * Keeps the handler that was the default when this one was constructed. A crash is logged first
 * and then passed on, so the earlier handler still runs after the entry is written. The context
 * comes from attach or report, and nothing is logged until an activity has been attached.
 */
package app.book.nav.crash;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default uncaught-exception handler: appends the stack trace to crash.log in the app's files
 * folder, then hands the exception on to the handler that was installed before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * The check in uncaughtException against this catches the case where this handler was already
	 * the default at construction, which would otherwise call itself without end.
	 */
	private final Thread.UncaughtExceptionHandler previous;
	private Context context;

	public CrashHandler(Activity activity) {
		previous = Thread.getDefaultUncaughtExceptionHandler();
		attach(activity);
	}

	/**
	 * Only the application context is kept, not the activity. A null activity leaves the earlier
	 * context in place.
	 */
	public void attach(Activity activity) {
		if (activity != null) {
			context = activity.getApplicationContext();
		}
	}

	public void report(Activity activity, String text) {
		attach(activity);
		write(text);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		// An entry looks like "thread main", a line break, then the whole stack trace.
		write("thread " + thread.getName() + "\n" + trace);
		if (previous != null && previous != this) {
			previous.uncaughtException(thread, ex);
		}
	}

	private void write(String text) {
		if (context == null) {
			return;
		}
		// The writer opens in append mode, so earlier entries stay. Any failure is swallowed, so
		// that writing cannot throw out of the crash handler.
		try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "crash.log"), true)) {
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + text + "\n");
		} catch (Exception ignored) {
		}
	}
}
