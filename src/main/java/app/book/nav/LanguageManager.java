package app.book.nav;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The app's language choice, one of the codes of the given string array (an empty code means the
 * system language): saved in the default preferences under "language" and applied as the locale
 * of the app's resources.
 */
public class LanguageManager {
	private static final String KEY = "language";
	private final Context context;

	public LanguageManager(Context context, int arrayId) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public String getSavedLanguage() {
		return prefs().getString(KEY, "");
	}

	public String getCurrentValue() {
		return getSavedLanguage();
	}

	/** Saves the code and sets it (or the system locale for "") on the context's resources. */
	public Locale applyLocale(Context target, String code) {
		if (code == null) {
			code = "";
		}
		prefs().edit().putString(KEY, code).apply();
		Locale locale = code.isEmpty() ? Resources.getSystem().getConfiguration().getLocales().get(0) : Locale.forLanguageTag(code);
		Locale.setDefault(locale);
		for (Context c : new Context[] {target, context}) {
			if (c == null) {
				continue;
			}
			Resources res = c.getResources();
			Configuration config = new Configuration(res.getConfiguration());
			config.setLocale(locale);
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		return locale;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
