/*
 * Holds string pairs in two parallel lists kept in ascending key order, so lookups are binary
 * searches and each insert lands at its sorted position. Entries arrive through put/putEntry or
 * load, which splits a byte buffer on a line byte and a separator byte. They leave through toBytes
 * and toDelimitedString, which write the same layout back. An empty value means removal, and most
 * methods swallow exceptions and return empty defaults.
 */
package app.book.nav;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

// Sorted key=value store; keys are kept in ascending order for binary search.
public class KeyValueStore
{
	/**
	 * Parallel to values: index i in keys pairs with index i in values, so every insert or removal
	 * must touch both lists at the same index.
	 */
	private final List<String> keys = new ArrayList<String>();
	private final List<String> values = new ArrayList<String>();
	private int limit = 0;   // maximum number of entries, 0 means unlimited

	public KeyValueStore(){}

	@Override
	protected void finalize() {
		clear();
	}

	public int getLimit() {
		return limit;
	}
	public void clear() {
		this.keys.clear();
		this.values.clear();
	}
	public int size() {
		return keys.size();
	}
	// Returns the index where the string should be inserted, or -1 to append at the end.
	private int insertionIndex(final List<String> list, final String stringToInsert)
	{
		int kLast, j;
		int i;

		kLast = list.size();

		if (kLast <= 0)
			return -1;
		int low = 0;
		int hi = kLast - 1;
		for (j = hi; low <= hi ;)
		{
			int mid = (low + hi) / 2;
			i = list.get(mid).compareTo(stringToInsert);
			if (i == 0)
				return mid;
			if (hi - low <= 1)
			{
				if (i < 0)
				{
					if (mid == j)
						return -1;
					// Move up to next element, less than.
					if (stringToInsert.compareTo(list.get(mid + 1)) < 0)
						return mid + 1; // Place is between.
				}
				else
				{
					if (mid == 0)
						return mid;
					if (list.get(mid - 1).compareTo(stringToInsert) < 0)
						return mid; // Place is between.
				}
			}
			if (i < 0)   low = 1 + mid;
			else         hi = mid - 1;
		}
		return -1;
	}
	/**
	 * Returns the match index or -1; a null list, null key or empty key also gives -1, so an empty
	 * key is never found.
	 */
	private int binarySearch(final List<String> list, final String stringToFind)
	{
		int low;
		int hi, mid;
		int i;

		if (list == null)
			return -1;
		if (stringToFind == null)
			return -1;
		if (stringToFind.isEmpty())
			return -1;

		low = 0;
		hi = list.size() - 1;
		for (; low <= hi; )
		{
			mid = (low + hi) / 2;
			i = stringToFind.compareTo(list.get(mid));
			if (i == 0)
			{
				return mid;
			}
			if (i < 0)   hi = mid - 1;
			else         low = mid + 1;
		}
		return -1;
	}
	public String[] toLines() 
	{
		String[] lines = null;
		try{
			final int n = keys.size();
			if (n<=0) return lines;
			lines = new String[n];
			for(int j = 0; j < n; j++) {
				lines[j] = this.keys.get(j) + "=" + this.values.get(j)+"\n";
			} 
		}catch(Exception ignore){ return null; }
		return lines;
	}
	public String toDelimitedString(byte cLF, byte cEQ){
		String sd  = "";
		try{
			final byte[] bytes = toBytes(cLF, cEQ);
			sd = new String(bytes);
		}catch(Exception ignored){}
		return sd;
	}
	/**
	 * Counts encoded bytes, not characters, plus one for each separator and line byte, so toBytes
	 * can allocate exactly. Example: key ab with value c gives 2+1+1+1 = 5.
	 */
	private int byteSize(){
		int res = 0;
		try{
			for(int i = 0; i < this.keys.size(); i++) {
				res += this.keys.get(i).getBytes().length+1;
				res += this.values.get(i).getBytes().length+1;
			}
		}catch(Exception ignored){}
		return res;
	}
	public byte[] toBytes(final byte cLF, final byte cEQ) {

		byte[] res = new byte[0];
		try{
			// Each pair is written as key, cEQ, value, cLF using the same default-charset getBytes
			// as byteSize, so the last cLF fills the final slot.
			res = new byte[byteSize()];
			int dstOffset = 0;
			for(int i = 0; i < this.keys.size(); i++) {
				byte[] bytesKey   = this.keys.get(i).getBytes();
				byte[] bytesValue = this.values.get(i).getBytes();
				System.arraycopy(bytesKey,   0, res, dstOffset, bytesKey.length);
				dstOffset += bytesKey.length;
				res[dstOffset++] = cEQ;
				System.arraycopy(bytesValue, 0, res, dstOffset, bytesValue.length);
				dstOffset += bytesValue.length;
				res[dstOffset++] = cLF;
			}
		}catch(Exception ignored){ return new byte[0]; }
		return res;
	}
	@Override
    public String toString(){
		// Uses bytes 1 and 2 as line and separator, so text containing newlines or '=' survives.
		return toDelimitedString((byte)1, (byte)2);
	}
	/**
	 * Merges into the current entries instead of replacing them, and returns the entry count
	 * afterwards.
	 */
	public int load(final byte[] bytes, final byte cLF, final byte cEQ) 
	{
		try 
		{
			final Vector lines = new Vector();
			final int n = bytes.length;
			int i1 = 0, i2, k;
			// The first pass cuts at each cLF and drops empty lines; the tail after the last cLF
			// is kept as a final line.
			for (; i1 < n; i1=i2+1){
				i2=FileUtils.indexOf(bytes, i1, cLF);
				if (i2>=0)
				{
					k = i2 - i1;
					if (k > 0){
						byte[] text = new byte[k];                    
						System.arraycopy(bytes, i1, text, 0, k);
						lines.addElement(text);
					}
				}
				else
				{
					k = n - i1;
					if (k > 0){
						byte[] text = new byte[k];                    
						System.arraycopy(bytes, i1, text, 0, k);
						lines.addElement(text);
					}
					break;
				}
			}
			// Split each line into key and value.
			{
				byte[] text = null;
				for (int i = 0; i < lines.size(); i++){
					text = (byte[])lines.get(i);
					i2 = FileUtils.indexOf(text, 0, cEQ);
					// A line with no separator, or one starting with it, ends the loop, so the
					// lines after it are not read.
					if (i2<=0) break;
					byte[] key = new byte[i2];                    
					System.arraycopy(text, 0, key, 0, i2);
					String ks = new String(key);
					++i2;
					k = text.length-i2;
					// An empty value is skipped here; non-empty values are trimmed through
					// putEntry.
					if (k>0){
						byte[] value = new byte[k];
						System.arraycopy(text, i2, value, 0, k);
						String vs = new String(value);
						putEntry(ks, vs, true);
					}
				}
			}
		} catch (Exception ignored) { }
		return this.keys.size();
	}
	public String getString(String key)
	{
		String res = "";
		try{
			final int i = binarySearch(this.keys, key);
			final String value = i>=0 ? this.values.get(i) : "";
			if (value!=null && !value.isEmpty()) res = value;
		}catch(Exception ignored){}
		return res;
	}
	public int getInt(String key)
	{
		int res = 0;
		try{
			final String s = getString(key);
			// A missing key reads as 0, and text that parseInt rejects also falls back to 0.
			res = Integer.parseInt((s==null || s.isEmpty()) ? "0" : s);
		}catch(Exception ignored){ }
		return res;
	}
	public boolean getBoolean(String key)
	{
		boolean res = false;
		try{
			final String s = getString(key);
			// Accepts 1, as putBoolean writes, or true in any case; everything else is false.
			res = "1".equals(s) || Boolean.parseBoolean((s==null || s.isEmpty()) ? "0" : s);
		}catch(Exception ignored){ }
		return res;
	}
    public void remove(final String key) {
		try{
			if (key==null || key.isEmpty()) return;
			final int i = binarySearch(this.keys, key);
			if(i >= 0){
				this.keys.remove(i);
				this.values.remove(i);
			}
		}catch(Exception ignored){}
	}
	public void removeAt(int i) {
		try{
			if(i >= 0 && i<this.keys.size()){
				this.keys.remove(i);
				this.values.remove(i);
			}
		}catch(Exception ignored){}
	}
	public String keyAt(int i) 
	{
		try{
			if(i>=0 && i<this.keys.size()) return this.keys.get(i);
		}catch(Exception ignored){}
		return "";
	}
	public String valueAt(int i) 
	{
		try{
			if(i>=0 && i<this.values.size()) return this.values.get(i);
		}catch(Exception ignored){}
		return "";
	}
	/**
	 * Returns the live list, so changes made through it bypass the ordering that binarySearch
	 * relies on.
	 */
	public List<String> getKeys() {
        return this.keys;
    }
	public int indexOfKey(String key) 
	{
		return binarySearch(getKeys(), key);
	}
	public void put(final String key, final String value) {
		this.putEntry(key, value, false);
	}
	/**
	 * The key is always trimmed. A null or empty value, checked after the optional trim, deletes
	 * the key. A null key throws inside the try and nothing changes.
	 */
	public void putEntry(final String key, String value, boolean trim)
	{
		try{
			final String ks = key.trim();
			if (trim && value != null && !value.isEmpty()) value = value.trim();
			if (value == null || value.isEmpty()){
				remove(ks);
				return;
			}
			// Index 0 holds the smallest key, so that entry is evicted; the check runs before the
			// lookup below.
			if (getLimit() > 0 && size() >= getLimit()){
				removeAt(0); // drop the first entry when the limit is reached
			}
			int i = binarySearch(this.keys, ks);
			if(i >= 0)
			{
				this.keys.set(i, ks);
				this.values.set(i, value);
			}
			else
			{
				// -1 means the key sorts after every existing key, so it is appended.
				int j = insertionIndex(this.keys, ks);
				if (j < 0)
				{
					this.keys.add(ks);
					this.values.add(value);
				}
				else
				{
					this.keys.add(j, ks);
					this.values.add(j, value);
				}
			}
		}catch(Exception ignored){}
	}
	public void putInt(final String key, int value) {
		this.putEntry(key, "" + value, false);
	}
	public void putBoolean(final String key, boolean value) {
		this.putEntry(key, value ? "1" : "0", false);
	}
}
