/*
 * Records one select-content analytics event, then initializes Monitor, on the first call only;
 * later calls return at once. A bundle carries the app id and app name string resources with
 * content type "image", and is passed to analytics.a. The static analytics field is the once-only
 * guard, and start just delegates here.
 */
package com.alvario.easyview.support;

import android.content.Context;
import android.os.Bundle;

import com.alvario.easyview.o.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.book.nav.FileUtils;
import lib.monitor.core.Monitor;

/**
 * Logs a content selection event once, on first use.
 */
public class AnalyticsLogger {
	private static FirebaseAnalytics analytics = null;

	public static void start(Context context) { logContentSelect(context); }

	public static void logContentSelect(Context context) {
		try {
			if (analytics != null) return;

            // The guard is set before the bundle is built. Any later exception is swallowed, so a
            // failure after this line still leaves analytics non-null and blocks later attempts.
            analytics = FirebaseAnalytics.getInstance(context);

			Bundle bundle = new Bundle();
			String id = FileUtils.getString(context, R.string.firebase_app_id);
			String name = FileUtils.getString(context, R.string.app_name);
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
			analytics.a(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            Monitor.init(context);
		} catch (Exception e) {
		}
	}
}
