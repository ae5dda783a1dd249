/*
 * Holds a growable char buffer with public data, length and capacity fields, fills it from strings
 * or char arrays, and searches it in place. Strings pass through stringToChars, which encodes them
 * with getBytes and decodes them with BytesCodec, before appendCharRange copies the result in and
 * grows storage in 160 KiB-char steps. Searching pairs indexOfRegion, which finds candidates by
 * their first character, with compareRegionIgnoreCase, which checks the whole pattern; both
 * compare ASCII letters in upper case. Text is read back through charsToString, limited to the
 * first length chars.
 */
package app.book.nav;

import android.content.Context;

import q.b.a.encoding.BytesCodec;

public class CharBuilder {
    public char[] data;
    public int length;
    public int capacity;

    {
        capacity = (160 * 1024);
        data = new char[capacity];
        length = 0;
    }

    public CharBuilder(){
    }

    public CharBuilder(String text){
        assignString(text);
    }

    /**
     * Round-trips the text through the platform default charset via getBytes, so the result
     * depends on how BytesCodec decodes those bytes; any failure yields null.
     */
    public static char[] stringToChars(String text){
        char[] towChars = null;

        try
        {
            towChars = bytesToChars(text.getBytes(), -1);
        }catch(Exception e){
            towChars = null;
        }

        return towChars;
    }

    public static char[] bytesToChars(byte[] buf, int towReadable){
        char[] towChars = null;

        if(buf == null)
            return towChars;

        try
        {
            if(towReadable < 0) towReadable = buf.length;

            if(towReadable <= 0) return towChars;

            // A single byte is widened without decoding and treated as unsigned, so byte 0xE9
            // becomes char 233; longer inputs go to BytesCodec.
            if(towReadable <= 1){
                towChars = new char[1];

                if(towReadable <= 0){
                    towChars[0] = 0;
                    return towChars;
                }

                int tmpChar = buf[0] & 0xFF;
                towChars[0] = (char)tmpChar;
                return towChars;
            }

            towChars = BytesCodec.decodeChars(null, buf, towReadable);
        }catch(Exception e){
            towChars = null;
        }

        return towChars;
    }

    public static String charsToString(Context context, char[] charBuf, int offset, int count,
                                       boolean checkTerminating){
        String text = "";

        if(charBuf == null)
            return text;

        if(offset < 0) offset = 0;
        try
        {
            int length = charBuf.length;

            if(count < 0) count = length;
            if(count <= 0) return text;

            // The result is empty when the array's very first char is zero, whatever offset is
            // requested.
            if(charBuf[0] == 0)
                return text;

            if(offset >= length)
                return text;

            // A request that runs past the end is trimmed: offset 5 and count 10 on a 12-char
            // array copies 7 chars.
            if(offset + count > length)
                count = length - offset;

            if(count <= 0)
                return text;

            text = String.copyValueOf(charBuf, offset, count);
        }catch(Exception e){
        }

        return text;
    }

    public static String charsPrefixToString(char[] buffer, int count){
        return CharBuilder.charsToString(null, buffer, 0, count, false);
    }

    public CharBuilder appendString(String text)
    {
        char[] charBuf = CharBuilder.stringToChars(text);
        if(charBuf == null)
            return this;

        appendChars(charBuf, charBuf.length);
        return this;
    }

    public CharBuilder appendChars(char[] buffer, int count){
        appendCharRange(buffer, 0, count);
        return this;
    }

    public CharBuilder appendCharRange(char[] buffer, int offset, int count){
        try {
            if(buffer == null)
                return this;

            if(count < 0) count = buffer.length;
            if(count <= 0) return this;

            if((offset + count) > buffer.length) return this;

            if ((length + count) > capacity) {
                // Uses the same 160 KiB rounding as ByteBuilder: length 100 plus count 200000
                // gives a capacity of 327680.
                int newCapacity = (length + count + 160 * 1024 - 1);
                newCapacity = (newCapacity / (160 * 1024)) * (160 * 1024);
                char[] newData = new char[newCapacity];
                if (length > 0) {
                    System.arraycopy(data, 0, newData, 0, length);
                }
                data = newData;
                capacity = newCapacity;
            }

            System.arraycopy(buffer, offset, data, length, count);
            length += count;
        }catch (Exception e){
        }
        return this;
    }

    public void reset(){
        length = 0;
    }

    // ASCII lower-case letters are always upper-cased; ignoreCase is not consulted
    public int toUpper(char ch, boolean ignoreCase){
        int chIn = ch;
        if (chIn >= (int)'a' && chIn <= (int)'z'){
        	chIn += (int)'A' - (int)'a';
        	return chIn;
        }
        return (int)ch;
    }

    /**
     * Compares the pattern against data starting at textOffset and returns the first nonzero
     * difference of the upper-cased chars, so its sign gives the ordering. Invalid arguments and a
     * pattern that runs past length both return -1, so only 0 means a full match.
     */
    public int compareRegionIgnoreCase(int textOffset, char[] pattern, int patternLength,
                                       boolean ignoreCase){
        try {
            if (pattern == null)
                return -1;

            if (textOffset < 0)
                return -1;

            if (textOffset >= length)
                return -1;

            if (patternLength < 0)
                patternLength = pattern.length;
            if (patternLength <= 0)
                return -1;

            for (int p = 0; p < patternLength; ++p) {
                if (p + textOffset >= length)
                    return -1;

                int dif = this.toUpper(data[p + textOffset], ignoreCase)
                        - this.toUpper(pattern[p], ignoreCase);
                if (dif != 0)
                    return dif;
            }
        }catch (Exception e){
        }
        return 0;
    }

    public String asString(){
        // Reads only the first length chars of the larger backing array; an empty builder passes
        // count 0 and gets an empty string.
        String text = CharBuilder.charsPrefixToString(data, length);
        return text;
    }

    public String contextAround(Context context, int offset, int contextBefore, int contextAfter){
        // Each side gets at least 2 chars: offset 10 with before 1 and after 5 yields the range 8
        // to 15, clamped to length.
        if(contextBefore <= 2) contextBefore = 2;
        if(contextAfter <= 2) contextAfter = 2;
        int start = offset - contextBefore;
        int end = offset + contextAfter;
        if(start < 0) start = 0;
        if(end > length) end = length;
        String text = CharBuilder.charsToString(context, data, start, end - start, false);
        return text;
    }

    public int indexOfRegion(int offset, int count, char[] substr, int substrLength,
                             boolean ignoreCase){
        int index = -1;
        try {
            if (substr != null) {
                if (substrLength < 0)
                    substrLength = substr.length;
            }
            if (substr != null && substrLength > 0) {
                if (offset < 0)
                    return index;
                if (offset >= length)
                    return index;

                // A negative count means searching to the end, and a window that reaches past
                // length is cut back to length minus offset.
                if (count < 0)
                    count = length;

                if (offset + count >= length)
                    count = length - offset;

                if (count <= 0)
                    return index;

                if (substrLength > count)
                    return index;
                if (substrLength > length)
                    return index;

                if (offset + substrLength > length)
                    return index;

                int lastCharIndex = offset + count;

                if (substrLength <= 0)
                    return index;

                int firstChar = this.toUpper(substr[0], ignoreCase);
                int dif = 0;

                // Only the start position is bounded by offset plus count; the full comparison is
                // bounded by length, so a match may extend past the window. For data ABCAB,
                // pattern ab and offset 1, positions 1 and 2 fail on the first char, and position
                // 3 matches fully and is returned.
                for (int p = offset; p < length && p < lastCharIndex; ++p) {
                    dif = this.toUpper(data[p], ignoreCase)
                            - firstChar;
                    // A one-char pattern needs no region comparison once the first char matches.
                    if (substrLength == 1 && dif == 0) {
                        index = p;
                        return index;
                    }
                    if (dif == 0) {
                        if (this.compareRegionIgnoreCase(p,
                                substr, substrLength,
                                ignoreCase) == 0) {
                            index = p;
                            return p;
                        }
                    }
                }
            }
        }catch (Exception e){
            index = -1;
        }

        return index;
    }

    public CharBuilder assignString(String text){
        // Clears the current contents so the builder holds only the new text; a null or
        // undecodable string leaves it empty.
        reset();
        appendString(text);
        return this;
    }

    public CharBuilder assignChars(char[] buffer){
        reset();
        appendChars(buffer, -1);
        return this;
    }

    public int getLength(){
        return length;
    }

    @Override
    public String toString() {
        String text = asString();
        return text;
    }
}
