/*
 * Keeps one status bar notification in step with the text being read aloud, using a notification
 * manager and the last posted text, both held in static fields. initAndNotify or notifyUser is the
 * entry point: the first call creates the channel and stores the manager, and later calls build a
 * notification and post it under a fixed id, so each post replaces the previous one. A post is
 * skipped when its text matches the last one, ignoring case. cancelAll removes the notification,
 * deletes the channel and clears both fields, so the next notify call starts over with a fresh
 * channel.
 */
package com.alvario.easyview.noti;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.easyview.res.R;

import java.io.Closeable;

import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;

// Builds and refreshes the status bar notification with TTS start/stop/option actions
public class NotificationHelper implements Closeable {
	/**
	 * Null means no channel has been set up yet; createChannel sets it, and cancelAll or a failed
	 * setup clears it.
	 */
	private static NotificationManager manager = null;

	/**
	 * Normalized text of the last posted notification, which buildNotification compares against to
	 * avoid reposting the same text.
	 */
	private static String lastText = "";

	/**
	 * An empty action, or one containing "option" in any case, opens cls as an activity; every
	 * other action, such as TTS_START ("tts_start" has no "option"), becomes a broadcast to
	 * notiReceiver. Returns null for a null context or on any exception.
	 */
	private static PendingIntent createPendingIntent(Context context, Class<?> cls, String toState) {
		if (context == null) return null;

		try {
			if (toState == null) toState = "";

			if (toState.isEmpty() || toState.toLowerCase().contains("option")) {
				Intent intent = new Intent(context, cls);

				if (!toState.isEmpty()) {
					intent.setAction(toState);
				}

				// Request code 0 is shared, so the action alone keeps the empty-action and
				// TTS_OPTION intents apart. FLAG_CANCEL_CURRENT replaces an earlier intent with
				// the same action; FLAG_IMMUTABLE is required from Android 12 on.
				return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}

			// Broadcasts also share request code 0, so TTS_START and TTS_STOP stay distinct only
			// through their actions.
			Intent intent = new Intent(context, notiReceiver.class);
			intent.setAction(toState);

			return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} catch (Exception e) {

		}

		return null;
	}

	public static void initAndNotify(Context context, Class<?> cls, String txtToSpe) {
		try {
			if (manager != null) {
				notifyUser(context, cls, txtToSpe);

				return;
			}

			// Clears the duplicate check so the first notification after setup always posts.
			lastText = "";

			if (context == null) return;

			createChannel(context, context.getString(R.string.app_name), context.getString(R.string.app_name));
			// createChannel leaves the manager null when setup throws; returning here stops
			// notifyUser from calling back into initAndNotify again and again.
			if (manager == null) return;

			notifyUser(context, cls, txtToSpe);
		} catch (Exception e) {

		}
	}

	/**
	 * When the notibar setting is off, removes any notification and resets state instead of
	 * posting. Without a manager it hands off to initAndNotify, which calls back here only once
	 * the manager exists.
	 */
	public static void notifyUser(Context context, Class<?> cls, String txtToSpe) {
		try {
			if (!ViewerHelper.isTtsNotibar()) {
				cancelAll(context);
				return;
			}

			if (manager != null) {
				NotificationCompat.Builder n = buildNotification(context, cls, txtToSpe);
				if (n == null) return;

				// The fixed id 1001 makes each post replace the previous notification rather than
				// add another.
				manager.notify(1001, n.build());
			} else {
				initAndNotify(context, cls, txtToSpe);
			}
		} catch (Exception e) {

		}
	}

	public static void cancelAll(Context context) {
		try {
			lastText = "";

			if (manager != null) {
				manager.cancelAll();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Uses the same id that createChannel registered, so the channel is removed
					// here and created again on the next notify.
					manager.deleteNotificationChannel(getChannelId(context));
				}
			}

			manager = null;
		} catch (Exception e) {

		}
	}

	/**
	 * Returns null, so nothing is posted, when the normalized text equals lastText ignoring case,
	 * e.g. "Book.txt" after "book.txt". lastText is updated before the rest of the setup; if that
	 * setup throws, cancelAll clears it along with the manager.
	 */
	private static NotificationCompat.Builder buildNotification(Context context, Class<?> cls, String txtToSpe) {
		try {
			String text = normalizeText(txtToSpe);

			if (lastText != null && lastText.equalsIgnoreCase(text)) {
				return null;
			}

			String CHANNEL_ID = getChannelId(context);
			NotificationCompat.Builder gb = new NotificationCompat.Builder(context, CHANNEL_ID);

			lastText = text;

			gb.setContentTitle(lastText);

			// The expanded view shows the parent folder only when the raw text parses as a library
			// entry; the folder is mapped to a location label and then to a storage path.
			LibraryEntry entry = LibraryEntry.parse(txtToSpe);
			if (entry != null) {
				String parentFolder = FileUtils.getParentFolder(entry.getPath());
				parentFolder = PathResolver.toLocationLabel(context, parentFolder);
				parentFolder = PathResolver.resolveStoragePath(context, parentFolder);
				(new NotificationCompat.BigTextStyle(gb)).bigText(parentFolder);
			}

			gb.setSmallIcon(R.drawable.ic_app);    //application icon in status bar
			gb.setAutoCancel(false);

			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app);

			gb.setLargeIcon(bm);

			gb.setSound(null);
			// Tapping the body sends the empty action, which opens cls as an activity.
			gb.setContentIntent(createPendingIntent(context, cls, ""));

			gb.addAction(android.R.drawable.ic_media_play, context.getString(R.string.tts_start), createPendingIntent(context, cls, "TTS_START"));
			gb.addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.stop), createPendingIntent(context, cls, "TTS_STOP"));
			gb.addAction(R.drawable.ic_btn_setup, context.getString(R.string.option), createPendingIntent(context, cls, "TTS_OPTION"));

			return gb;
		} catch (Exception e) {
			cancelAll(context);
		}

		return null;
	}

	/**
	 * On Android O and later, registers a silent channel without lights, vibration or badge before
	 * storing the manager; older versions only fetch the manager. Any exception leaves the manager
	 * null.
	 */
	private static void createChannel(Context context, String channelName, String desc) {
		if (context == null) return;

		try {
			String CHANNEL_ID = getChannelId(context);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName,
						NotificationManager.IMPORTANCE_DEFAULT);

				notificationChannel.setDescription(desc);
				notificationChannel.setShowBadge(false);
				notificationChannel.enableLights(false);
				notificationChannel.setVibrationPattern(new long[]{0});
				notificationChannel.enableVibration(false);
				notificationChannel.setSound(null, null);

				manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.createNotificationChannel(notificationChannel);
			} else {
				manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			}
		} catch (Exception e) {
			manager = null;
		}
	}

	/**
	 * Returns LibraryEntry's key for the text when that key is non-empty; otherwise returns the
	 * text itself, including when building the key throws.
	 */
	public static String normalizeText(String txtToSpe) {
		try {
			String newpath = LibraryEntry.buildKey(txtToSpe);
			if ((newpath != null) && !newpath.isEmpty()) return newpath;
		} catch (Exception e) {
		}

		return txtToSpe;
	}

	/**
	 * Falls back to a fixed id when the context is null or the name lookup throws, so
	 * createChannel and cancelAll still use the same id.
	 */
	private static String getChannelId(Context context) {
		try {
			if (context != null) return context.getPackageName() + "-" + context.getString(R.string.app_name_eng);
		} catch (Exception e) {
		}

		return "ezview-notify-channel";
	}

	@Override
	public void close() {
	}
}
