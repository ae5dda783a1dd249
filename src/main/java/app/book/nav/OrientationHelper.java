package app.book.nav;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alvario.easyview.support.Settings;

/**
 * Applies the screen settings to an activity's window: the stored rotation, and with
 * muteTouchSound the touch sound of every view in the window turned off.
 */
public final class OrientationHelper {
	private OrientationHelper() {
	}

	public static void apply(Context context, boolean muteTouchSound) {
		if (!(context instanceof Activity)) {
			return;
		}
		Activity activity = (Activity) context;
		Settings.setScreenOrientation(activity, Settings.getScreenOrientation());
		if (muteTouchSound) {
			setSoundEffects(activity.getWindow().getDecorView(), false);
		}
	}

	private static void setSoundEffects(View view, boolean enabled) {
		view.setSoundEffectsEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setSoundEffects(group.getChildAt(i), enabled);
			}
		}
	}
}
