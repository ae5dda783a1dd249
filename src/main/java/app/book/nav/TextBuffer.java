/*
 * Holds text as a growable char array with an explicit used length and an emptiness flag, and
 * offers search, compare, replace, trim and tag-cutting over it. Text comes in as bytes (converted
 * through BytesCodec and read as little-endian char pairs), strings or char arrays. Every set
 * method clears and then appends through appendChars2, which grows the array in multiples of
 * BUFFER_SIZE. The replace methods rebuild the text in a temporary buffer and copy it back with
 * setChars, so an index found before a replacement may point elsewhere afterwards. Most methods
 * catch exceptions and return -1, null or this instead of throwing.
 */
package app.book.nav;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import q.b.a.encoding.BytesCodec;

// 文本缓冲区 - 提供字符串操作和文本处理功能
public class TextBuffer {
	/**
	 * Backing array; only the first length chars are content, and anything after them is leftover
	 * from earlier text.
	 */
	public char[] data;
	/**
	 * Recorded size of data; the growth checks compare against this field, not data.length.
	 */
	public int capacity;
	public int length;
	/**
	 * Set true only by clear and false by the append methods; removeChar and truncate leave it
	 * unchanged even when they reduce length to 0.
	 */
	public boolean empty;
	/**
	 * 163840 chars, the initial capacity and the growth unit: needing 200000 chars rounds up to 2
	 * units, 327680.
	 */
	final int BUFFER_SIZE = 40 * 4096;

	/**
	 * Each constructor allocates a fresh BUFFER_SIZE array before filling it, so even an empty
	 * buffer holds 163840 chars.
	 */
	public TextBuffer(byte[] bytes) {
		data = null;
		length = 0;
		empty = true;
		data = new char[BUFFER_SIZE];
		capacity = BUFFER_SIZE;
		setBytes(bytes);
	}

	/**
	 * ensureCapacity clears, so this only reserves space; requests at or below BUFFER_SIZE keep
	 * the default array.
	 */
	public TextBuffer(int minCapacity) {
		data = null;
		length = 0;
		empty = true;
		data = new char[BUFFER_SIZE];
		capacity = BUFFER_SIZE;
		ensureCapacity(minCapacity);
	}

	public TextBuffer(String str) {
		data = null;
		length = 0;
		empty = true;
		data = new char[BUFFER_SIZE];
		capacity = BUFFER_SIZE;
		setString(str);
	}

	public TextBuffer(byte[] bytes, int length) {
		data = null;
		this.length = 0;
		empty = true;
		data = new char[BUFFER_SIZE];
		capacity = BUFFER_SIZE;
		setBytes(bytes, length);
	}

	public TextBuffer(char[] chars) {
		data = null;
		length = 0;
		empty = true;
		data = new char[BUFFER_SIZE];
		capacity = BUFFER_SIZE;
		setChars(chars);
	}

	public TextBuffer() {
		data = null;
		length = 0;
		empty = true;
		data = new char[BUFFER_SIZE];
		capacity = BUFFER_SIZE;
	}

	// 将本缓冲区的状态复制到dest
	public TextBuffer copyTo(TextBuffer dest) {
		dest.capacity = capacity;
		dest.length = length;
		dest.data = data;
		dest.empty = empty;
		return dest;
	}

	// 字符串转字符数组
	public static char[] stringToChars(String str) {
		// getBytes() uses the platform default charset. A null or empty string gives null, which
		// callers then treat like a missing argument (replaceAll deletes the match).
		if (str == null)
			return null;
		return bytesToChars(str.getBytes(), -1);
	}

	// 字节转字符数组
	public static char[] bytesToChars(byte[] bytes, int length) {
		// A negative length means the whole array. A single byte is widened directly (byte 0xE9
		// gives char 0xE9); longer input goes through BytesCodec.toUtf16Le, and its output is read
		// two bytes per char, low byte first, so 0x41, 0x00 gives 'A'.
		char[] chars = null;
		if (bytes == null)
			return null;
		try {
			if (length < 0)
				length = bytes.length;
			if (length <= 0)
				return null;
			if (length <= 1) {
				chars = new char[1];
				if (length <= 0)
					chars[0] = '\0';
				else
					chars[0] = (char) (0xff & (short) bytes[0]);
				return chars;
			}
			byte[] u16 = BytesCodec.toUtf16Le(null, bytes, length);
			if (u16 == null)
				return null;
			// Integer division drops an odd trailing byte of the converted output.
			length = u16.length / 2;
			if (length <= 0)
				return null;
			chars = new char[length];
			for (int i = 0; i < length; i++) {
				byte b0 = u16[i * 2];
				byte b1 = u16[i * 2 + 1];
				chars[i] = (char) ((0xff & b0) + (0xff & b1) * 256);
			}
			return chars;
		} catch (Exception e) {
		}
		return null;
	}

	// 重置缓冲区为空
	public void clear() {
		empty = true;
		length = 0;
	}

	// 返回缓冲区长度
	public int length() {
		return length;
	}

	public int size() {
		return length;
	}

	// 判断缓冲区是否为空
	public boolean isEmpty() {
		return empty;
	}

	// 将字符数组转换为字符串
	public static String charsToString(Context ctx, char[] chars, int offset, int length, boolean skipEncode) {
		// Returns "" rather than null for every rejected input, and a NUL in chars[0] makes the
		// whole array count as empty whatever offset is. A negative offset becomes 0, and an
		// overlong length is clipped: offset 5 and length 10 over 8 chars yields chars 5 to 7.
		String result = "";
		if (chars == null)
			return result;
		if (offset < 0)
			offset = 0;
		try {
			int total = chars.length;
			if (length < 0)
				length = total;
			if (length <= 0)
				return result;
			if (chars[0] == '\0')
				return result;
			if (offset >= total)
				return result;
			if (length + offset > total)
				length = total - offset;
			if (length <= 0)
				return result;
			BytesCodec.prepare();
			StringBuilder sb = new StringBuilder(length + 1);
			sb.append(chars, offset, length);
			result = sb.toString();
		} catch (Exception ex1) {
			result = "";
		}
		return result;
	}

	public static String charsToStringLength(char[] chars, int length) {
		return charsToString(null, chars, 0, length, false);
	}

	// 返回此缓冲区所容纳的字符串
	public String asString() {
		// Only the first length chars are used; the rest of the backing array is ignored.
		return charsToStringLength(data, length);
	}

	/**
	 * Bounds here are checked against the whole backing array, not against length.
	 */
	public String substring(int offset, int length) {
		return charsToString(null, data, offset, length, false);
	}

	// 获取字符内容
	@Override
	public String toString() {
		return asString();
	}

	// 返回内容的字符数组副本
	public char[] toCharArray() {
		// The result has at least one element: an empty buffer gives a one-char array holding NUL,
		// which charsToString reads as empty.
		try {
			int len = length;
			if (len <= 0)
				len = 1;
			char[] newData = new char[len];
			newData[0] = '\0';
			if (length > 0)
				System.arraycopy(data, 0, newData, 0, length);
			return newData;
		} catch (Exception ex1) {
		}
		return null;
	}

	// 清空并确保有足够空间
	public TextBuffer ensureCapacity(int minimumCapacity) {
		// Clears the content first. The request is raised to at least BUFFER_SIZE and rounded up
		// to a multiple of 64 (200001 becomes 200064), and the array is replaced only when that
		// exceeds capacity, so it never shrinks.
		try {
			clear();
			if (minimumCapacity < BUFFER_SIZE)
				minimumCapacity = BUFFER_SIZE;
			minimumCapacity += 63;
			minimumCapacity = (minimumCapacity / 64) * 64;
			if (this.capacity < minimumCapacity) {
				this.data = new char[this.capacity = minimumCapacity];
			}
		} catch (Exception ex1) {
		}
		return this;
	}

	// trim 左右忽略字符
	public TextBuffer trim() {
		// Left then right; each side may rebuild the content through setChars.
		TextBuffer ls = this;
		ls.trimLeft();
		ls.trimRight();
		return ls;
	}

	// 此字符串左边去除空字符时使用
	public TextBuffer trimLeft() {
		// Counts leading space, CR, LF, tab and full-width space; unlike trimRight it does not
		// strip char 127. When everything is whitespace the buffer is cleared through
		// ensureCapacity(0).
		try {
			int i = 0, k = 0;
			for (; i < length; i++) {
				if (data[i] == ' ' || data[i] == '\r' || data[i] == '\n' || data[i] == '\t' || data[i] == '　') {
					k++;
					continue;
				}
				break;
			}
			if (k > 0) {
				int len = length - k;
				if (len <= 0)
					ensureCapacity(0);
				else {
					char[] newData = new char[len];
					System.arraycopy(data, k, newData, 0, len);
					setChars(newData);
				}
			}
		} catch (Exception ex1) {
		}
		return this;
	}

	// 此字符串右边去除空字符时使用
	public TextBuffer trimRight() {
		try {
			// Strips the same set as trimLeft plus char 127, scanning back from the end. The
			// content is copied and reset even when nothing was stripped, and an all-whitespace or
			// empty buffer is cleared.
			int len = length;
			for (int i = length - 1; i >= 0; i--) {
				if (data[i] == ' ' || data[i] == '\r' || data[i] == '\n' || data[i] == '\t' || data[i] == '　'
						|| data[i] == 127) {
					len--;
					continue;
				}
				break;
			}
			if (len <= 0) {
				ensureCapacity(0);
			} else {
				char[] newData = new char[len];
				System.arraycopy(data, 0, newData, 0, len);
				setChars(newData);
			}
		} catch (Exception ex1) {
		}
		return this;
	}

	// 替换所查字符串所在时指定字符
	public int replaceFirstChar(int start, char FindStr, char RepacementStr, boolean ignoreCase) {
		// Replaces only the first match at or after start and returns the index just past it:
		// replacing 'b' in "abc" from 0 returns 2. Returns length when nothing matches or start is
		// past the end; a negative start throws inside the try and also yields length.
		try {
			if (start >= length)
				return length;
			FindStr = (char) toUpper(FindStr, ignoreCase);
			for (; start < length; start++) {
				char ch = (char) toUpper(data[start], ignoreCase);
				if (ch == FindStr) {
					data[start] = RepacementStr;
					return start + 1;
				}
			}
		} catch (Exception ex1) {
		}
		return length;
	}

	// 替换所查字符所在时指定字符
	public int replaceAllChars(int start, char FindStr, char RepacementStr, boolean ignoreCase) {
		// A call is counted when it stops before the end, or when the char that was last before
		// the call matches. For "aXbX" and 'X' the first call returns 2 and the second returns 4
		// with a matching last char, so the count is 2.
		int count = 0;
		int i = start;
		for (i = start; i < length;) {
			// Read before the call so a match in the final position still counts, since that call
			// returns length just like no match.
			char last = data[length - 1];
			int r = replaceFirstChar(i, FindStr, RepacementStr, ignoreCase);
			if (r < length || toUpper(last, ignoreCase) == toUpper(FindStr, ignoreCase))
				count++;
			if (r >= 0)
				i = r;
			else
				i++;
		}
		return count;
	}

	// [start,length](此缓冲区子串起始索引和长度,负数length指一直到最后) 返回指定的子串中第一次出现的指定char字符串的第一个出现处, 否则返回-1
	public int indexOfChar(int start, char FindStr, boolean ignoreCase) {
		return indexOfChar(start, -1, FindStr, ignoreCase);
	}

	/**
	 * length is the window size from start, clipped to the end of the content, and the result is
	 * an absolute index: start 2, length 3 searches indexes 2 to 4. A NUL target is never found.
	 */
	public int indexOfChar(int start, int length, char FindStr, boolean ignoreCase) {
		if ('\0' == FindStr)
			return -1;
		if (start < 0)
			return -1;
		try {
			if (start >= this.length)
				return -1;
			if (length < 0)
				length = this.length;
			if (start + length >= this.length)
				length = this.length - start;
			if (length <= 0)
				return -1;
			// From here length is the exclusive end index of the window.
			length += start;
			FindStr = (char) toUpper(FindStr, ignoreCase);
			for (; start < this.length; start++) {
				if (start >= length)
					break;
				if ((char) toUpper(data[start], ignoreCase) == FindStr)
					return start;
			}
		} catch (Exception ex1) {
		}
		return -1;
	}

	// [start,length](此缓冲区子串起始索引和长度,负数length指一直到最后) 返回指定的子串中第一次出现的指定String字符串的第一个出现处, 否则返回-1
	public int indexOfString(int start, int length, String findString, boolean ignoreCase) {
		// A null or empty findString becomes null and the search returns -1.
		char[] find = stringToChars(findString);
		return indexOfChars(start, length, find, ignoreCase);
	}

	public int indexOfString(int start, String findString, boolean ignoreCase) {
		char[] find = stringToChars(findString);
		return indexOfChars(start, find, ignoreCase);
	}

	public int indexOfChars(int start, char[] findStr, boolean ignoreCase) {
		return indexOfChars(start, -1, findStr, ignoreCase);
	}

	// [start,length](此缓冲区子串起始索引和长度,负数length指一直到最后) 返回指定的子串中第一次出现的指定String字符串的第一个出现处, 否则返回-1
	public int indexOfChars(int start, int length, char[] findStr, boolean ignoreCase) {
		// Screens each position by its first char, then confirms with compareChars. The window
		// bounds only where a match may begin; compareChars reads the rest from the whole buffer,
		// so in "abcdef" with window 0..2 the pattern "cd" is found at 2.
		try {
			if (null == findStr || findStr.length <= 0)
				return -1;
			if (start < 0)
				return -1;
			if (start >= this.length)
				return -1;
			if (length < 0)
				length = this.length;
			if (start + length >= this.length)
				length = this.length - start;
			if (length <= 0)
				return -1;
			if (findStr.length > length)
				return -1;
			if (findStr.length > this.length)
				return -1;
			if (findStr.length + start > this.length)
				return -1;
			length += start;
			int first = 0;
			if (findStr.length > 0)
				first = toUpper(findStr[0], ignoreCase);
			for (; start < this.length; start++) {
				if (start >= length)
					break;
				if ((toUpper(data[start], ignoreCase) - first) == 0) {
					if (findStr.length == 1)
						return start;
					if (compareChars(start, findStr, ignoreCase) == 0)
						return start;
				}
			}
		} catch (Exception ex1) {
		}
		return -1;
	}

	// 从start起查找FindStr, 将第一次出现处替换为ReplacementStr, 返回其位置, 否则返回-1
	public int replaceFirst(int start, String FindStr, String ReplacementStr, boolean ignoreCase) {
		// A null or empty replacement string becomes null, which deletes the match.
		char[] Find = stringToChars(FindStr);
		char[] Replacement = stringToChars(ReplacementStr);
		return replaceFirst(start, Find, Replacement, ignoreCase);
	}

	/**
	 * Copies the prefix, the replacement and the suffix into a temporary buffer, then loads the
	 * result back with setChars. A replacement whose first char is NUL is treated as empty, so the
	 * match is deleted. Returns the match index, where the inserted text starts.
	 */
	public int replaceFirst(int start, char[] FindStr, char[] ReplacementStr, boolean ignoreCase) {
		if (FindStr == null)
			return -1;
		int index = indexOfChars(start, FindStr, ignoreCase);
		if (index < 0)
			return -1;
		try {
			int rc = 0, nsize = 0;
			if (ReplacementStr != null && ReplacementStr[0] != '\0')
				rc = ReplacementStr.length;
			if (length + rc <= capacity)
				nsize = capacity;
			else {
				// Rounds the combined size up to whole BUFFER_SIZE units: 160000 plus 5000 gives 2
				// units, 327680.
				int m = (length + rc + BUFFER_SIZE - 1) / BUFFER_SIZE;
				nsize = BUFFER_SIZE * m;
			}
			TextBuffer text = new TextBuffer(nsize);
			if (index > 0)
				text.appendChars2(data, 0, index);
			if (rc > 0 && ReplacementStr != null)
				text.appendChars2(ReplacementStr, 0, rc);
			if (index + FindStr.length <= length) {
				text.appendChars2(data, index + FindStr.length, length - (index + FindStr.length));
			}
			char[] newD = text.toCharArray();
			// toCharArray copies once and setChars copies again into this buffer's own array.
			setChars(newD, text.length());
		} catch (Exception ex1) {
		}
		return index;
	}

	// 从start起将所有FindStr替换为ReplacementStr, 返回替换次数
	public int replaceAll(int start, String FindStr, String ReplacementStr, boolean ignoreCase) {
		char[] Find = stringToChars(FindStr);
		char[] Replacement = stringToChars(ReplacementStr);
		return replaceAll(start, Find, Replacement, ignoreCase);
	}

	// 从start起替换所有出现处, 返回替换次数
	public int replaceAll(int start, char[] FindStr, char[] ReplacementStr, boolean ignoreCase) {
		// Returns -1 for rejected arguments; otherwise the number of replacements, which may be 0.
		if (FindStr == null)
			return -1;
		if (start < 0)
			return -1;
		if (start >= length)
			return -1;
		if (FindStr.length <= 0)
			return -1;
		int i = 0, r = 0, count = 0;
		int rc = (ReplacementStr != null && ReplacementStr.length > 0 && ReplacementStr[0] != '\0') ? ReplacementStr.length : 0;
		i = start;
		// length is re-read each time because every replacement changes it.
		while (i < length) {
			r = replaceFirst(i, FindStr, ReplacementStr, ignoreCase);
			if (r < 0)
				break;
			count++;
			// A shorter replacement is scanned again, as the text shrinks each time (so runs of
			// spaces fold into one); any other resumes after the text just inserted.
			i = rc < FindStr.length ? r : r + rc;
		}
		return count;
	}

	// 从start起查找startBuffer到endBuffer之间(含两端)的内容, 将第一处替换为replacement
	public int replaceBetween(int start, String startBuffer, String endBuffer, String replacement,
			boolean ignoreCase) {
		// Empty marker strings become null, so the call returns -1.
		char[] sb = stringToChars(startBuffer);
		char[] eb = stringToChars(endBuffer);
		char[] rb = stringToChars(replacement);
		return replaceBetween(start, sb, eb, rb, ignoreCase);
	}

	/**
	 * Finds the start marker, cuts the span up to the first end marker after it, then replaces
	 * that exact span text from the same index. Example: in "a<b x>c" with markers "<b" and ">"
	 * and replacement {'\0'}, the result is "ac" and 1 is returned. The replacement must be
	 * non-empty, but a leading NUL still deletes.
	 */
	public int replaceBetween(int start, char[] startBuffer, char[] endBuffer, char[] replacement,
			boolean ignoreCase) {
		if (startBuffer == null || endBuffer == null || replacement == null)
			return -1;
		if (start < 0)
			return -1;
		if (start >= length)
			return -1;
		if (startBuffer.length <= 0)
			return -1;
		if (endBuffer.length <= 0)
			return -1;
		if (replacement.length <= 0)
			return -1;
		try {
			int index = indexOfChars(start, startBuffer, ignoreCase);
			if (index < 0)
				return -1;
			char[] substr = cutBetween(index, startBuffer, endBuffer, ignoreCase);
			if (substr == null)
				return -1;
			int r = replaceFirst(index, substr, replacement, ignoreCase);
			return r;
		} catch (Exception ex1) {
		}
		return -1;
	}

	// 从start起将所有startBuffer到endBuffer之间(含两端)的内容替换为replacement
	public int replaceAllBetween(int start, String startBuffer, String endBuffer, String replacement,
			boolean ignoreCase) {
		char[] sb = stringToChars(startBuffer);
		char[] eb = stringToChars(endBuffer);
		char[] rb = stringToChars(replacement);
		return replaceAllBetween(start, sb, eb, rb, ignoreCase);
	}

	/**
	 * Each round calls replaceAll with the span text just cut, so later identical spans are
	 * replaced in that same round. The next search resumes at nextIndex plus the replacement
	 * length. Returns 0 after any run and -1 for rejected arguments, not a count.
	 */
	public int replaceAllBetween(int start, char[] startBuffer, char[] endBuffer, char[] replacement,
			boolean ignoreCase) {
		if (startBuffer != null && endBuffer != null && start >= 0 && start < length && startBuffer.length > 0
				&& endBuffer.length > 0) {
			int i = 0, nextIndex = 0, rlen = 0;
			if (replacement != null && replacement.length > 0)
				rlen = replacement.length;
			i = start;
			do {
				nextIndex = indexOfChars(i, startBuffer, ignoreCase);
				if (nextIndex < 0)
					break;
				char[] substr = cutBetween(nextIndex, startBuffer, endBuffer, ignoreCase);
				if (substr == null)
					break;
				// Stops when replaceAll rejects its arguments or replaces nothing.
				if (replaceAll(nextIndex, substr, replacement, ignoreCase) <= 0)
					break;
				i = nextIndex + rlen;
			} while (i < length);
			return 0;
		}
		return -1;
	}

	public List<String> extractTagContents(int start, String openTag, String closeTag, String requiredNextTag,
			String requiredPreviousTag, boolean ignoreCase) {
		char[] openTagChars = stringToChars(openTag);
		char[] closeTagChars = stringToChars(closeTag);
		char[] requiredNextTagChars = stringToChars(requiredNextTag);
		char[] requiredPreviousTagChars = stringToChars(requiredPreviousTag);
		return extractTagContents(start, openTagChars, closeTagChars, requiredNextTagChars, requiredPreviousTagChars,
				ignoreCase);
	}

	/**
	 * Works on a copy of the text from "<body" through "</body>" with both body tags removed. It
	 * collects each openTag..closeTag span whose text just after the opening tag's first char
	 * matches requiredNextTag or requiredPreviousTag. The list is returned only when, with all
	 * tags stripped, the remaining text holds no ASCII letter, no digit and no char above 255;
	 * otherwise, or when nothing matched, the result is null.
	 */
	public List<String> extractTagContents(int start, char[] openTag, char[] closeTag, char[] requiredNextTag,
			char[] requiredPreviousTag, boolean ignoreCase) {
		if (openTag == null || closeTag == null || start < 0 || start >= length || openTag.length <= 0
				|| closeTag.length <= 0 || requiredNextTag == null || requiredNextTag.length <= 0) {
			return null;
		}
		int i = 0, nextIndex = 0, tagIndex = 0;
		char[] substr = null;
		char[] body = cutBetween(start, "<body", "</body>", false);
		// 获取在body 标签里的内容进行操作
		if (body == null)
			return null;
		TextBuffer b = new TextBuffer(body);
		// Deletes an opening tag of the form "<body ...>" with its attributes; a NUL-led
		// replacement means deletion.
		b.replaceBetween(0, stringToChars("<body "), stringToChars(">"), new char[] { '\0' }, true);
		b.replaceFirst(0, "</body>", "", true);
		i = 0;
		List<String> contents = new ArrayList<String>();
		while (i < length) {
			nextIndex = b.indexOfChars(i, openTag, ignoreCase);
			if (nextIndex < 0)
				break;
			substr = b.cutBetween(nextIndex, openTag, closeTag, ignoreCase);
			if (substr == null)
				break;
			// The search resumes one char past the match, and the tag check reads from that same
			// position: with openTag "<" and requiredNextTag "p", it tests the char after '<'.
			tagIndex = i = nextIndex + 1;
			if (b.compareChars(i, requiredNextTag, ignoreCase) == 0) {
				i = tagIndex + 0;
				// Stores the whole span, tags included.
				contents.add(charsToStringLength(substr, -1));
			} else if (requiredPreviousTag != null && requiredPreviousTag.length > 0
					&& b.compareChars(i, requiredPreviousTag, ignoreCase) == 0) {
				i = tagIndex + 0;
				contents.add(charsToStringLength(substr, -1));
			}
		}
		if (contents.size() <= 0)
			return null;
		// Removes every tag and trims, leaving only the text that the check below inspects.
		b.replaceAllBetween(0, "<", ">", "", true);
		b.trim();
		if (b.size() > 0) {
			for (int m = 0; m < b.size(); m++) {
				if (b.data[m] >= '0' && b.data[m] <= '9')
					return null;
				if (b.data[m] >= 'a' && b.data[m] <= 'z')
					return null;
				if (b.data[m] >= 'A' && b.data[m] <= 'Z')
					return null;
				if (b.data[m] > 255)
					return null;
			}
		}
		return contents;
	}

	// ignoreCase时将a-z转为大写
	public int toUpper(char ch, boolean ignoreCase) {
		if (ignoreCase && ch >= 'a' && ch <= 'z')
			return ch - ('a' - 'A');
		return ch;
	}

	// 从start起比较缓冲区与指定字符串, 相等返回0
	public int compareString(int start, String str, boolean ignoreCase) {
		return compareChars(start, stringToChars(str), ignoreCase);
	}

	public int compareString(int start, String str, int length, boolean ignoreCase) {
		return compareChars(start, stringToChars(str), length, ignoreCase);
	}

	public int compareChars(int start, char[] str, boolean ignoreCase) {
		return compareChars(start, str, -1, ignoreCase);
	}

	// 从start起比较缓冲区与str的前length个字符(负数length指整个str), 相等返回0
	public int compareChars(int start, char[] str, int length, boolean ignoreCase) {
		if (str == null)
			return -1;
		if (start < 0)
			return -1;
		if (start >= this.length)
			return -1;
		if (length < 0)
			length = str.length;
		if (length <= 0)
			return -1;
		try {
			for (int i = 0; i < length; i++) {
				if (start + i >= this.length)
					return -1;
				int ds = toUpper(data[start + i], ignoreCase) - toUpper(str[i], ignoreCase);
				if (ds != 0)
					return ds;
			}
		} catch (Exception ex1) {
		}
		return 0;
	}

	/**
	 * Measures the inclusive range i0..i1 minus trailing whitespace: "ab  " over 0..3 gives 2, and
	 * an all-whitespace range gives 0. Returns -1 for an invalid range.
	 */
	public int trimmedLength(int i0, int i1) {
		try {
			if (i1 < 0 || i1 >= length || i0 < 0 || i0 > i1)
				return -1;
			int len = i1 - i0 + 1;
			if (len < 0)
				return -1;
			for (int i = i1; i >= i0; i--) {
				if (data[i] == ' ' || data[i] == '\r' || data[i] == '\n' || data[i] == '\t' || data[i] == '　'
						|| data[i] == 127) {
					len--;
					continue;
				}
				break;
			}
			return len;
		} catch (Exception ex1) {
		}
		return -1;
	}

	// 在开头插入一个字符串,并返回本身
	public TextBuffer appendString(int start, String str) {
		return appendChars(stringToChars(str), -1);
	}

	/**
	 * Appends at the end, unlike the two-argument overload.
	 */
	public TextBuffer appendString(String str) {
		char[] strs = CharBuilder.stringToChars(str);
		if (strs == null)
			return this;
		return appendChars2(strs, strs.length);
	}

	// 在开头插入一个charArray,并返回本身
	public TextBuffer appendChars(char[] str, int length) {
		return appendChars(str, 0, length);
	}

	/**
	 * This clears first, so it replaces the content rather than adding to it. The char count is
	 * always (bytes.length - offset) / 2 whatever length says, and an odd trailing byte is dropped. Bytes
	 * 0x34, 0x12 give 0x1234.
	 */
	public TextBuffer appendBytes16(byte[] bytes, int offset, int length) {
		this.clear();
		if (bytes == null)
			return this;
		try {
			if (length < 0)
				length = length;
			// With an offset of 0, four bytes give two chars whatever length was passed.
			length = (bytes.length - offset) / 2;
			if (length == 0)
				return this;
			if (this.length + length > capacity) {
				int m = (this.length + length + BUFFER_SIZE - 1) / BUFFER_SIZE;
				// No copy is needed when growing, because clear already reset length to 0.
				data = new char[BUFFER_SIZE * m];
				capacity = BUFFER_SIZE * m;
			}
			this.length += length;
			for (int i = 0; i < length; i++) {
				byte b0 = bytes[i * 2 + offset];
				byte b1 = bytes[i * 2 + 1 + offset];
				// Writes start at data[0] because the buffer was just cleared.
				data[i] = (char) ((0xff & b0) + (0xff & b1) * 256);
			}
			empty = false;
		} catch (Exception ex1) {
		}
		return this;
	}

	// 在开头插入一个charArray,并返回本身
	public TextBuffer appendChars(char[] str, int start, int length) {
		// Puts str[start..start+length) before the existing content, so "cd" given "ab" becomes
		// "abcd". Always allocates a new array of whole BUFFER_SIZE units, and a slice that
		// overruns str leaves the buffer unchanged.
		if (str == null)
			return this;
		try {
			if (length < 0)
				length = str.length;
			if (length <= 0)
				return this;
			if (start + length > str.length)
				return this;
			int m = (this.length + length + BUFFER_SIZE - 1) / BUFFER_SIZE;
			char[] nData = new char[BUFFER_SIZE * m];
			if (length > 0)
				System.arraycopy(str, start, nData, 0, length);
			if (this.length > 0)
				System.arraycopy(data, 0, nData, length, this.length);
			capacity = BUFFER_SIZE * m;
			data = nData;
			this.length += length;
			empty = false;
		} catch (Exception ex1) {
		}
		return this;
	}

	// 追加一个字符,并返回本身
	public TextBuffer appendChar(char str) {
		// When full, grows to the next whole BUFFER_SIZE unit and copies the old content before
		// writing.
		try {
			int m = 0;
			if (this.length + 1 > capacity) {
				m = (this.length + 1 + BUFFER_SIZE - 1) / BUFFER_SIZE;
				char[] nData = new char[BUFFER_SIZE * m];
				if (this.length > 0)
					System.arraycopy(this.data, 0, nData, 0, this.length);
				capacity = BUFFER_SIZE * m;
				data = nData;
			}
			this.data[this.length] = str;
			this.length += 1;
			empty = false;
		} catch (Exception ex1) {
		}
		return this;
	}

	// 追加一个charArray,并返回本身
	public TextBuffer appendChars2(char[] str, int length) {
		return appendChars2(str, 0, length);
	}

	/**
	 * Appends at the end, reallocating and copying only when length plus the new chars exceed
	 * capacity. A negative length means all of str; a zero length or an overrunning slice changes
	 * nothing.
	 */
	public TextBuffer appendChars2(char[] str, int start, int length) {
		if (str == null)
			return this;
		try {
			if (length < 0)
				length = str.length;
			if (length <= 0)
				return this;
			if (start + length > str.length)
				return this;
			int m = 0;
			if (this.length + length > capacity) {
				m = (this.length + length + BUFFER_SIZE - 1) / BUFFER_SIZE;
				char[] nData = new char[BUFFER_SIZE * m];
				if (this.length > 0)
					System.arraycopy(data, 0, nData, 0, this.length);
				capacity = BUFFER_SIZE * m;
				data = nData;
			}
			System.arraycopy(str, start, data, this.length, length);
			this.length += length;
			empty = false;
		} catch (Exception ex1) {
		}
		return this;
	}

	// 追加一个Bytes数组,并返回本身
	public TextBuffer appendBytes(byte[] str, int length) {
		if (str == null)
			return this;
		// When bytesToChars yields null, appendChars2 returns without change.
		char[] chars = bytesToChars(str, length);
		return appendChars2(chars, -1);
	}

	// 清空后设置内容,并返回本身
	public TextBuffer setBytes(byte[] str, int length) {
		clear();
		return appendBytes(str, length);
	}

	// 清空后设置内容,并返回本身
	public TextBuffer setBytes(byte[] str) {
		clear();
		return appendBytes(str, -1);
	}

	// 清空后设置内容,并返回本身
	public TextBuffer setString(String str) {
		// A null or empty string leaves the buffer empty.
		clear();
		return appendString(str);
	}

	// 清空后设置内容,并返回本身
	public TextBuffer setChars(char[] str) {
		clear();
		return appendChars2(str, -1);
	}

	// 清空后设置内容,并返回本身
	public TextBuffer setChars(char[] str, int length) {
		clear();
		return appendChars2(str, length);
	}

	// 清空后设置为另一个缓冲区的内容,并返回本身
	public TextBuffer setBuffer(TextBuffer textBuffer) {
		// clear runs before textBuffer.length is read, so passing this buffer itself leaves it
		// empty.
		clear();
		return setChars(textBuffer.data, textBuffer.length);
	}

	// 从start起截取startBuffer到endBuffer之间(含两端)的数据
	public char[] cutBetween(int start, String startBuffer, String endBuffer, boolean ignoreCase) {
		char[] sb = stringToChars(startBuffer);
		char[] eb = stringToChars(endBuffer);
		return cutBetween(start, sb, eb, ignoreCase);
	}

	// 从start起截取startBuffer到endBuffer之间(含两端)的数据
	public char[] cutBetween(int start, char[] startBuffer, char[] endBuffer, boolean ignoreCase) {
		// Returns a new array from the start marker through the end of the first end marker after
		// it: "x[ab]y" with "[" and "]" gives "[ab]". Searching for the end only after the start
		// marker keeps the two from overlapping.
		if (startBuffer == null || endBuffer == null)
			return null;
		try {
			int index = indexOfChars(start, startBuffer, ignoreCase);
			if (index < 0)
				return null;
			int endIndex = indexOfChars(index + startBuffer.length, endBuffer, ignoreCase);
			if (endIndex < 0)
				return null;
			int tlen = endIndex + endBuffer.length;
			int len = tlen - index;
			if (len <= 0)
				return null;
			char[] returnCharArray = new char[len];
			System.arraycopy(this.data, index, returnCharArray, 0, len);
			return returnCharArray;
		} catch (Exception ex1) {
		}
		return null;
	}

	// 截取startBuffer到endBuffer之间(含两端)的数据放入nstr, 找不到时nstr置空并返回false
	public boolean cutBetweenInto(TextBuffer nstr, int start, String startBuffer, String endBuffer,
			boolean ignoreCase) {
		// On failure nstr is emptied; on success true is returned, because setChars returns the
		// buffer itself.
		char[] sb = stringToChars(startBuffer);
		char[] eb = stringToChars(endBuffer);
		char[] returnCharArray = cutBetween(start, sb, eb, ignoreCase);
		if (returnCharArray == null) {
			nstr.setString("");
			return false;
		}
		return nstr.setChars(returnCharArray) != null;
	}

	// 截取startBuffer到endBuffer之间(含两端)的数据放入nstr, 找不到时nstr置空并返回false
	public boolean cutBetweenInto(TextBuffer nstr, int start, char[] startBuffer, char[] endBuffer,
			boolean ignoreCase) {
		char[] returnCharArray = cutBetween(start, startBuffer, endBuffer, ignoreCase);
		if (returnCharArray == null) {
			nstr.setString("");
			return false;
		}
		return nstr.setChars(returnCharArray) != null;
	}

	// 删除所指字符
	public TextBuffer removeChar(int start, char d, boolean ignoreCase) {
		// Compacts in place with a write index that trails the read index: "a-b-c" without '-'
		// becomes "abc" with length 3. A NUL is written just past the new end when the content
		// shrank.
		try {
			int J = start;
			for (; start < length; start++) {
				// The buffer char and d are both upper-cased when ignoreCase is set. Chars before
				// start are kept.
				if ((char) toUpper(data[start], ignoreCase) == (char) toUpper(d, ignoreCase)) {
					continue;
				} else {
					data[J] = data[start];
					J++;
				}
			}
			if (J < length)
				data[J] = '\0';
			length = J;
		} catch (Exception ex1) {
		}
		return this;
	}

	// 截断
	public TextBuffer truncate(int newLength) {
		// Only shrinks: "hello" truncated to 2 becomes "he" with a NUL written at index 2. A
		// negative newLength throws inside the try and leaves the buffer unchanged.
		try {
			if (this.length <= 0)
				return this;
			if (this.capacity <= 0)
				return this;
			if (newLength >= this.length)
				return this;
			this.data[newLength] = '\0';
			this.length = newLength;
		} catch (Exception ex1) {
		}
		return this;
	}

	// Names the readers and the EPUB/HTML parsers use for the members above.
	public String getString() { return asString(); }
	public String getText() { return asString(); }
	public String toText() { return asString(); }
	public TextBuffer set(TextBuffer textBuffer) { return setBuffer(textBuffer); }
	/**
	 * Copies only the other buffer's first length chars, after this buffer's content.
	 */
	public TextBuffer appendBuffer(TextBuffer textBuffer) { return appendChars2(textBuffer.data, 0, textBuffer.length); }
	/**
	 * Prepends str through appendString.
	 */
	public TextBuffer insertString(int start, String str) { return appendString(start, str); }
	public int indexOf(int start, char c, boolean ignoreCase) { return indexOfChar(start, c, ignoreCase); }
	public int indexOfStringWithin(int start, int length, String str, boolean ignoreCase) { return indexOfString(start, length, str, ignoreCase); }
	/**
	 * Returns the count produced by replaceAllChars.
	 */
	public int replace(int start, char find, char replacement, boolean ignoreCase) { return replaceAllChars(start, find, replacement, ignoreCase); }
	public int replaceString(int start, String find, String replacement, boolean ignoreCase) { return replaceAll(start, find, replacement, ignoreCase); }
	/**
	 * Same as extractBetween; both fill out with the inclusive span, or empty it and return false.
	 */
	public boolean copyTagSection(TextBuffer out, int start, String open, String close, boolean ignoreCase) { return cutBetweenInto(out, start, open, close, ignoreCase); }
	public boolean extractBetween(TextBuffer out, int start, String open, String close, boolean ignoreCase) { return cutBetweenInto(out, start, open, close, ignoreCase); }
	public boolean extractTag(TextBuffer out, int start, char[] open, char[] close, boolean ignoreCase) { return cutBetweenInto(out, start, open, close, ignoreCase); }
}
