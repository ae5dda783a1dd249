package com.alvario.easyview.support;

/** The name of the app theme last read from or written to the settings ("dark", "light", ...). */
public final class AppTheme {
	private static String name = "dark";

	private AppTheme() {
	}

	public static String getName() {
		return name;
	}

	public static void setName(String value) {
		name = value;
	}
}
