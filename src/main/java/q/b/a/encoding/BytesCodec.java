package q.b.a.encoding;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

import app.book.nav.TextBuffer;

/**
 * Text encoding detection and decoding for the reader: UTF-8, UTF-16 LE/BE (with or without BOM),
 * EUC-KR/CP949, Johab (KSSM), Shift-JIS, EUC-JP, GB18030/GB2312/GBK, Big5 and ISO-8859-1.
 * The decoding itself is done by the platform's charsets.
 */
public final class BytesCodec
{
	/** Length of the byte order mark found by the last detectEncoding; resetState clears it. */
	private static int bom = 0;
	private static boolean initialized = false;
	private static boolean sjisAvailable = false;
	/** Conversions already worked out, by char; 0 means not yet. */
	private static char[] hanjaTable = null;
	private static char[] kanaTable = null;

	/** Very frequent characters of each language, used to tell apart encodings whose byte ranges overlap. */
	private static final String COMMON_KO = "이다는의에가을를고하지한서로기사도으있대그수것들리나자아해게어시인만주여보요라부정전일상우면제장경적성우내동위원개말때거야했습니";
	private static final String COMMON_ZH_S = "的一是不了在人有我他这个们中来上大为和国地到以说时要就出会可也你对生能而子那得于着下自之年过发后作里用道行所然家种事成方多经么去法学如都同现当没动面起看定天分还进好小部其些主样理心她本前开但因只从想实日";
	private static final String COMMON_ZH_T = "的一是不了在人有我他這個們中來上大為和國地到以說時要就出會可也你對生能而子那得於著下自之年過發後作裡用道行所然家種事成方多經麼去法學如都同現當沒動面起看定天分還進好小部其些主樣理心她本前開但因只從想實日";

	private BytesCodec() {}

	// ------------------------------------------------------------------ state

	public static void ensureInit() {
		if (initialized) return;
		sjisAvailable = Charset.isSupported("Shift_JIS");
		initialized = true;
	}

	public static void prepare() { ensureInit(); }

	public static void resetState() { bom = 0; }

	/** Drops the character conversion tables; they fill again as characters are drawn. */
	public static void reset() {
		hanjaTable = null;
		kanaTable = null;
	}

	public static int bomLength() { return bom; }

	public static boolean isSjisAvailable(Context context) {
		ensureInit();
		return sjisAvailable;
	}

	// ------------------------------------------------------------------ detection

	/** Looks at the first maxLength bytes (all when maxLength <= 0) and names their encoding; sets bomLength. */
	public static TextEncoding detectEncoding(byte[] data, int maxLength) {
		int[] found = new int[1];
		TextEncoding enc = detect(data, maxLength, found);
		bom = found[0];
		return enc;
	}

	/** detectEncoding without touching the shared state: the BOM length goes to bomOut[0]. */
	private static TextEncoding detect(byte[] data, int maxLength, int[] bomOut) {
		if (data == null || data.length == 0) return TextEncoding.ttUTF8;
		int n = maxLength <= 0 ? data.length : Math.min(maxLength, data.length);
		if (n >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB && (data[2] & 0xff) == 0xBF) {
			bomOut[0] = 3;
			return TextEncoding.ttUTF8;
		}
		if (n >= 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xFE) {
			bomOut[0] = 2;
			return TextEncoding.ttUNICODE;
		}
		if (n >= 2 && (data[0] & 0xff) == 0xFE && (data[1] & 0xff) == 0xFF) {
			bomOut[0] = 2;
			return TextEncoding.ttUNICODE_BE;
		}
		// UTF-16 without BOM: most text has a zero high byte in every other position.
		int zeroEven = 0, zeroOdd = 0;
		for (int i = 0; i + 1 < n; i += 2) {
			if (data[i] == 0) zeroEven++;
			if (data[i + 1] == 0) zeroOdd++;
		}
		int pairs = n / 2;
		if (pairs > 0 && zeroOdd * 10 > pairs * 3 && zeroEven * 10 < pairs) return TextEncoding.ttUNICODE;
		if (pairs > 0 && zeroEven * 10 > pairs * 3 && zeroOdd * 10 < pairs) return TextEncoding.ttUNICODE_BE;

		int utf8 = checkUtf8(data, n);
		if (utf8 >= 0) return TextEncoding.ttUTF8; // valid UTF-8 (plain ASCII included)

		TextEncoding best = TextEncoding.ttKS;
		int bestScore = Integer.MIN_VALUE;
		TextEncoding[] candidates = {TextEncoding.ttKS, TextEncoding.ttSJIS, TextEncoding.ttEUCJP, TextEncoding.ttGB18030, TextEncoding.ttBIG5};
		for (TextEncoding enc : candidates) {
			if (enc == TextEncoding.ttSJIS && countSjis(data, n) == 0) continue;
			int s = score(enc, data, n);
			if (s > bestScore) {
				bestScore = s;
				best = enc;
			}
		}
		return best;
	}

	/** Number of multi-byte sequences when data[0..n) is valid UTF-8 (a cut last sequence allowed), -1 otherwise. */
	private static int checkUtf8(byte[] data, int n) {
		int multi = 0;
		int i = 0;
		while (i < n) {
			int c = data[i] & 0xff;
			int more;
			if (c < 0x80) more = 0;
			else if (c >= 0xC2 && c <= 0xDF) more = 1;
			else if (c >= 0xE0 && c <= 0xEF) more = 2;
			else if (c >= 0xF0 && c <= 0xF4) more = 3;
			else return -1;
			for (int k = 1; k <= more; k++) {
				if (i + k >= n) return multi; // sample ends inside a character
				if ((data[i + k] & 0xC0) != 0x80) return -1;
			}
			if (more > 0) multi++;
			i += more + 1;
		}
		return multi;
	}

	private static int countSjis(byte[] data, int n) {
		ShiftJisCounter counter = new ShiftJisCounter();
		int i = 0;
		while (i < n) {
			int c = data[i] & 0xff;
			if ((c >= 0x81 && c <= 0x9F) || (c >= 0xE0 && c <= 0xFC)) {
				counter.count(data, i);
				i += 2;
			} else i++;
		}
		return counter.getTotal();
	}

	/** How much data[0..n) looks like text when read in the given encoding. */
	private static int score(TextEncoding enc, byte[] data, int n) {
		String charset;
		switch (enc) {
			case ttKS: charset = "EUC-KR"; break; // the strict set: CP949's extension would accept Shift-JIS bytes
			case ttSJIS: charset = "Shift_JIS"; break;
			case ttEUCJP: charset = "EUC-JP"; break;
			case ttBIG5: charset = "Big5"; break;
			default: charset = "GB18030"; break;
		}
		String text = decodeString(data, 0, n, charset);
		if (text == null) return Integer.MIN_VALUE;
		// A character cut at the end of the sample is not held against the encoding.
		int end = text.length();
		if (end > 0 && text.charAt(end - 1) == '\uFFFD') end--;
		int s = 0;
		for (int i = 0; i < end; i++) {
			char c = text.charAt(i);
			if (c == '\uFFFD' || (c >= '\uE000' && c <= '\uF8FF')) s -= 5;
			else if (c >= '\uAC00' && c <= '\uD7A3') s += enc == TextEncoding.ttKS ? (COMMON_KO.indexOf(c) >= 0 ? 4 : 1) : 0;
			else if (c >= '\u3040' && c <= '\u30FF') s += enc == TextEncoding.ttSJIS || enc == TextEncoding.ttEUCJP ? 2 : 0;
			else if (c >= '\uFF61' && c <= '\uFF9F') s -= 1;
			else if (isHanja(c)) {
				if (enc == TextEncoding.ttGB18030 && COMMON_ZH_S.indexOf(c) >= 0) s += 3;
				else if (enc == TextEncoding.ttBIG5 && COMMON_ZH_T.indexOf(c) >= 0) s += 3;
			}
		}
		return s;
	}

	// ------------------------------------------------------------------ decoding

	/** Decodes with the named charset, malformed input replaced; null when the charset is missing. */
	private static String decodeString(byte[] data, int offset, int length, String charset) {
		try {
			CharsetDecoder dec = Charset.forName(charset).newDecoder()
					.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
			CharBuffer cb = dec.decode(ByteBuffer.wrap(data, offset, Math.max(0, Math.min(length, data.length - offset))));
			return cb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	private static String firstSupported(String... names) {
		for (String n : names) {
			try {
				if (Charset.isSupported(n)) return n;
			} catch (Exception ignored) {}
		}
		return null;
	}

	private static boolean append(TextBuffer out, byte[] data, int offset, int length, String charset) {
		if (out == null || data == null || charset == null) return false;
		String s = decodeString(data, offset, length, charset);
		if (s == null) return false;
		out.appendString(s);
		return true;
	}

	/** Appends data (after the BOM found by detectEncoding) decoded with charsetName to out. */
	public static boolean decodeWith(Context context, TextBuffer out, byte[] data, String charsetName) {
		String cs = charsetName;
		if ("ISO8859_1".equalsIgnoreCase(cs)) cs = "ISO-8859-1";
		return data != null && append(out, data, bom, data.length - bom, firstSupported(cs));
	}

	/** Korean (EUC-KR and its CP949 extension). */
	public static boolean decodeKs(Context context, TextBuffer out, byte[] data, int length) {
		return append(out, data, bom, length - bom, firstSupported("x-windows-949", "MS949", "windows-949", "EUC-KR"));
	}

	/** Korean Johab (KSSM); false where the platform has no Johab charset. */
	public static boolean decodeKsSm(Context context, TextBuffer out, byte[] data, int length) {
		return append(out, data, bom, length - bom, firstSupported("x-Johab", "Johab"));
	}

	/** UTF-8, a BOM skipped. */
	public static boolean decodeUtf8(Context context, TextBuffer out, byte[] data, int length) {
		if (data == null) return false;
		int start = length >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB && (data[2] & 0xff) == 0xBF ? 3 : 0;
		return append(out, data, start, length - start, "UTF-8");
	}

	/** Decodes any supported text, the encoding detected first. */
	public static String decodeAuto(byte[] data, int length) {
		if (data == null) return "";
		int n = Math.min(length, data.length);
		int[] start = new int[1];
		TextEncoding enc = detect(data, Math.min(n, 64 * 1024), start);
		String s = decodeString(data, start[0], n - start[0], charsetOf(enc));
		return s == null ? "" : s;
	}

	/** The charset that reads an encoding. */
	public static String charsetOf(TextEncoding enc) {
		switch (enc) {
			case ttUNICODE: return "UTF-16LE";
			case ttUNICODE_BE: return "UTF-16BE";
			case ttKS: return firstSupported("x-windows-949", "MS949", "EUC-KR");
			case ttKSSM: return firstSupported("x-Johab", "Johab", "EUC-KR");
			case ttEUCJP: return "EUC-JP";
			case ttSJIS: return "Shift_JIS";
			case ttISO8859: return "ISO-8859-1";
			case ttGB18030: return "GB18030";
			case ttGB2312: return firstSupported("GB2312", "GB18030");
			case ttGBK: return firstSupported("GBK", "GB18030");
			case ttBIG5: return "Big5";
			case ttBIG5_HK: return firstSupported("Big5-HKSCS", "Big5");
			default: return "UTF-8";
		}
	}

	/** Chars of bytes in the platform charset (what String.getBytes wrote). */
	public static char[] decodeChars(Context context, byte[] data, int length) {
		if (data == null) return null;
		return new String(data, 0, Math.min(length < 0 ? data.length : length, data.length), Charset.defaultCharset()).toCharArray();
	}

	/** The same text as UTF-16LE bytes. */
	public static byte[] toUtf16Le(Context context, byte[] data, int length) {
		char[] c = decodeChars(context, data, length);
		return c == null ? null : new String(c).getBytes(StandardCharsets.UTF_16LE);
	}

	/** EUC-KR (CP949) bytes re-encoded in the platform charset. */
	public static byte[] decodeBytes(Context context, byte[] data, int length) {
		if (data == null) return null;
		String s = decodeString(data, 0, length < 0 ? data.length : length, firstSupported("x-windows-949", "MS949", "EUC-KR"));
		return s == null ? data : s.getBytes(Charset.defaultCharset());
	}

	// ------------------------------------------------------------------ characters

	public static boolean isHanja(char c) {
		return (c >= '\u4E00' && c <= '\u9FFF') || (c >= '\u3400' && c <= '\u4DBF') || (c >= '\uF900' && c <= '\uFAFF');
	}

	public static boolean isJapanese(char c) {
		return (c >= '\u3040' && c <= '\u30FF') || (c >= '\u31F0' && c <= '\u31FF') || (c >= '\uFF66' && c <= '\uFF9F');
	}

	/** A Korean compatibility ideograph (U+F900..) becomes its unified ideograph; others are kept. */
	public static char convertToHanja(Context context, char c) {
		if (hanjaTable == null) hanjaTable = new char[0x10000];
		if (hanjaTable[c] == 0) hanjaTable[c] = normalized(c, Normalizer.Form.NFC);
		return hanjaTable[c];
	}

	/** A half-width katakana becomes its full-width form; others are kept. */
	public static char convertToJapanese(Context context, char c) {
		if (kanaTable == null) kanaTable = new char[0x10000];
		if (kanaTable[c] == 0) kanaTable[c] = normalized(c, Normalizer.Form.NFKC);
		return kanaTable[c];
	}

	private static char normalized(char c, Normalizer.Form form) {
		String s = Normalizer.normalize(String.valueOf(c), form);
		return s.length() == 1 ? s.charAt(0) : c;
	}

	/** Latin letters, digits and their punctuation: kept together as one run when laid out. */
	public static boolean isLatinChar(char c) {
		return c > ' ' && c < '\u0250' && c != '\u00a0';
	}

	/** A character that belongs to a word a ruby reading can stand over. */
	public static boolean isWordChar(char c) {
		return isHanja(c) || Character.isLetterOrDigit(c);
	}

	/** A character that may stand in a ruby reading, before its closing bracket: anything but a line break. */
	public static boolean isSeparatorChar(char c) {
		return c != '\n' && c != '\r';
	}
}
