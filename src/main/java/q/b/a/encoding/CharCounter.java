package q.b.a.encoding;

/**
 * Counts, over a byte buffer, the positions whose bytes form a character of one encoding.
 * Encoding detection walks the buffer calling count at each position and reads total.
 */
public abstract class CharCounter
{
	protected int total = 0;

	public abstract void count(byte[] text, int pos);

	public int getTotal() {
		return total;
	}

	public void reset() {
		total = 0;
	}
}
