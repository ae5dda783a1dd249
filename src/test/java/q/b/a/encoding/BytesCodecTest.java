/*
 * Encodes fixed Korean, Japanese and Chinese sentences in several charsets, some behind a BOM, and
 * checks that BytesCodec detects the expected TextEncoding, reports the BOM's length and decodes
 * the bytes back to the same text. roundTrip picks the decoder by the detected encoding:
 * decodeUtf8 for UTF-8, decodeKs for KS, and decodeWith with charsetOf for all others.
 */
package q.b.a.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;

import org.junit.Test;

import app.book.nav.TextBuffer;

public class BytesCodecTest {

	private static final String KO = "이것은 한국어 문장입니다. 우리는 오늘 학교에 가서 친구들과 함께 공부를 했습니다.";
	private static final String JA = "これは日本語の文章です。私たちは今日学校に行って友達と一緒に勉強しました。";
	private static final String ZH_S = "这是一个中文句子。我们今天去学校和朋友们一起学习了。";
	private static final String ZH_T = "這是一個中文句子。我們今天去學校和朋友們一起學習了。";

	/** Detects the encoding of text written in charset, then decodes it the way the reader does. */
	private static String roundTrip(String text, String charset, TextEncoding expected, byte... bom) {
		byte[] body = text.getBytes(Charset.forName(charset));
		byte[] data = new byte[bom.length + body.length];
		System.arraycopy(bom, 0, data, 0, bom.length);
		System.arraycopy(body, 0, data, bom.length, body.length);
		// Called before each detection; bomLength is then read from the codec rather than returned
		// by detectEncoding.
		BytesCodec.resetState();
		TextEncoding enc = BytesCodec.detectEncoding(data, 4096);
		assertEquals(charset, expected, enc);
		assertEquals(bom.length, BytesCodec.bomLength());
		TextBuffer out = new TextBuffer();
		switch (enc) {
			case ttUTF8: assertTrue(BytesCodec.decodeUtf8(null, out, data, data.length)); break;
			case ttKS: assertTrue(BytesCodec.decodeKs(null, out, data, data.length)); break;
			default: assertTrue(BytesCodec.decodeWith(null, out, data, BytesCodec.charsetOf(enc)));
		}
		return out.toString();
	}

	@Test
	public void detectsAndDecodesEachEncoding() {
		// A UTF-8 sentence with no BOM is detected from its bytes alone, and bomLength must be 0.
		assertEquals(KO, roundTrip(KO, "UTF-8", TextEncoding.ttUTF8));
		assertEquals(JA, roundTrip(JA, "UTF-8", TextEncoding.ttUTF8, (byte) 0xEF, (byte) 0xBB, (byte) 0xBF));
		assertEquals(KO, roundTrip(KO, "UTF-16LE", TextEncoding.ttUNICODE, (byte) 0xFF, (byte) 0xFE));
		assertEquals(JA, roundTrip(JA, "UTF-16BE", TextEncoding.ttUNICODE_BE, (byte) 0xFE, (byte) 0xFF));
		assertEquals(KO, roundTrip(KO, "EUC-KR", TextEncoding.ttKS));
		assertEquals(JA, roundTrip(JA, "Shift_JIS", TextEncoding.ttSJIS));
		assertEquals(JA, roundTrip(JA, "EUC-JP", TextEncoding.ttEUCJP));
		// Both GB2312 and GBK bytes are expected as ttGB18030, which can decode either.
		assertEquals(ZH_S, roundTrip(ZH_S, "GB2312", TextEncoding.ttGB18030));
		assertEquals(ZH_S, roundTrip(ZH_S, "GBK", TextEncoding.ttGB18030));
		assertEquals(ZH_T, roundTrip(ZH_T, "Big5", TextEncoding.ttBIG5));
	}
}
