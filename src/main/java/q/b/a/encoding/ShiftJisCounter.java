/*
 * Adds one to the inherited total when the two in-bounds bytes at pos, read big-endian, fall in
 * one of six fixed ranges.
 */
package q.b.a.encoding;

public class ShiftJisCounter extends CharCounter
{
	@Override
	public void count(byte[] text, int pos)
	{
		if (pos < 0 || (pos + 1) >= (text.length)) return;

		// Example: bytes 0x88 and 0xA0 give 0x88A0, which lies inside 0x889F..0x9FFC, so total
		// rises by one.
		int c = ((text[pos] & 0xff) << 8) + (text[pos + 1] & 0xff);

		if (c >= 0x8140 && c <= 0x81fc) total += 1;
		else if (c >= 0x829f && c <= 0x84be) total += 1;
		else if (c >= 0x8740 && c <= 0x8799) total += 1;
		else if (c >= 0x889f && c <= 0x9ffc) total += 1;
		else if (c >= 0xe040 && c <= 0xeaa4) total += 1;
		else if (c >= (char)0xfa40 && c <= (char)0xfc4b) total += 1;
	}
}
