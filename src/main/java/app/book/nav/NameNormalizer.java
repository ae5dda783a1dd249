package app.book.nav;

import java.text.Normalizer;
import java.util.Locale;

/** Folder and file names in one comparable form: Unicode NFC, trimmed and lower-cased. */
public final class NameNormalizer {
	private NameNormalizer() {
	}

	public static String normalize(String name) {
		if (name == null) {
			return "";
		}
		return Normalizer.normalize(name, Normalizer.Form.NFC).trim().toLowerCase(Locale.ROOT);
	}
}
