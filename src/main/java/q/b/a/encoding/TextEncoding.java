/*
 * Text encodings, each tied to a fixed integer code that getCode returns and fromCode maps back.
 */
package q.b.a.encoding;

@SuppressWarnings("unused")
public enum TextEncoding
{
	ttAuto(0),
	ttUTF8(1),
	ttUNICODE(2),
	ttUNICODE_BE(3),
	ttKS(4),
	ttKSSM(5),
	ttEUCJP(6),
	ttSJIS(7),
	ttISO8859(8),
	ttGB18030(9),
	ttGB2312(10),
	ttGBK(11),
	ttBIG5(12),
	ttBIG5_HK(13);

	private int code = 0;

	TextEncoding(int code) {
		this.code = code;
	}

	/**
	 * Scans linearly; an unknown code such as -1 or 99 falls back to ttAuto rather than null.
	 */
	public static TextEncoding fromCode(int code) {
		for (TextEncoding e : TextEncoding.values()) {
			if (e.code == code) return e;
		}
		return ttAuto;
	}

	public int getCode() {
		return code;
	}
}
