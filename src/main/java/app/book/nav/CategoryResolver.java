package app.book.nav;

/**
 * Turns a name or path into the key lists are sorted and searched by: the lowercased name and,
 * with smart sort on, every run of digits left-padded with zeros so that "p2" sorts before "p10".
 */
public class CategoryResolver {

	private static final int DIGITS = 12;
	private static boolean smartSort = true;

	public static void setSmartSort(boolean value) {
		smartSort = value;
	}

	public static String resolve(String name) {
		if (name == null) return "";
		String lower = name.toLowerCase();
		if (!smartSort) return lower;
		StringBuilder sb = new StringBuilder(lower.length() + 16);
		int i = 0;
		while (i < lower.length()) {
			char c = lower.charAt(i);
			if (c < '0' || c > '9') {
				sb.append(c);
				i++;
				continue;
			}
			int start = i;
			while (i < lower.length() && lower.charAt(i) >= '0' && lower.charAt(i) <= '9') i++;
			for (int pad = DIGITS - (i - start); pad > 0; pad--) sb.append('0');
			sb.append(lower, start, i);
		}
		return sb.toString();
	}

	public static String resolveCategory(String name) { return resolve(name); }

	public static String toSortKey(String name) { return resolve(name); }
}
