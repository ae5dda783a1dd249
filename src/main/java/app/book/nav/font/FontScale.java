package app.book.nav.font;

/** The text scale the current language asks for (1.0, or 1.2 for Chinese). */
public final class FontScale {
	private static float scale = 1.0f;

	private FontScale() {
	}

	public static void setScale(float value) {
		scale = value;
	}
}
