package com.alvario.easyview.ezview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.TextBuffer;
import q.b.a.encoding.BytesCodec;
import com.alvario.ezlib.text.HtmlConverter;
import com.alvario.ezlib.text.TagType;
import com.alvario.ezlib.text.WritingMode;
import com.alvario.easyview.support.ViewerHelper;

public class TEzViewText extends BookView implements Closeable {

    private final Bounds cellRect = new Bounds();
    private final List<BitmapInfo> imageCache = new ArrayList<>();
    private final TextBuffer textBuffer = new TextBuffer();
    private float rubyHeight;
    private int pageCount;
    private int pageIndex;
    private float textLeft;
    private float textTop;
    private float baseLineHeight;
    private float glyphHeight;
    private float charHeight;
    private float contentWidth;
    private int marginSplit;
    private int lastPageLength;
    private int lineCount;
    private int firstLine;
    private float baseTextSize;
    private int defaultColor;
    private boolean allowOverflow;
    private int rubyColor;
    private float pageWidth;
    private int maxNewlinesAfterImage;
    private boolean isVertical;
    private WritingMode layoutMode;
    private float justifyGap;
    private float charSpacing;
    private volatile boolean inComment;
    private volatile boolean commentActive;
    private volatile boolean isHitTesting;
    private TextView textView;
    private boolean linkHandled;
    private MotionEvent lastTouchEvent;
    private String commentKey;
    private String commentValue;
    private String fragment;
    private TEzViewText.Callback listener;
    private int extraSpacing;

    /**
     * Normalizes line ends and collapses runs of blank lines into one.
     *
     * @param textBuffer the text buffer, rewritten in place
     */
    private void deleteBlankLines(TextBuffer textBuffer) {
        if (textBuffer.isEmpty()) return;

        char cr = 0x0D;
        char lf = 0x0A;
        int countCr = 0;
        int countLf = 0;
        // Only the first 1000 characters decide the line-end style. The text is split on CR only
        // when that sample has CRs and no LF.
        int cutOff = 1000; // when to stop check

        // check text file line-end: [cr] vs [lf].
        for (int ptr = 0; ptr < textBuffer.size() && ptr < cutOff; ptr++) {
            if (textBuffer.buffer[ptr] == lf || textBuffer.buffer[ptr] == cr) {
                if (textBuffer.buffer[ptr] == cr) countCr++;
                else countLf++;
            }
        }

        // Lines are split on CR only when no LF was seen
        boolean crOnly = (countCr > 0 && countLf == 0);
        // The lines are read from a copy because textBuffer is cleared and refilled with the
        // result.
        TextBuffer src = new TextBuffer();
        src.setChars(textBuffer.buffer, textBuffer.size());
        textBuffer.clear();

        int srcStart = 0;
        int srcEnd;
        int countBlankLines = 0;
        // loop for each line
        do {
            // Find next newline
            srcEnd = src.indexOfChar(srcStart, crOnly ? cr : lf, false);
            // With no further newline, the last line runs to the final character.
            if (srcEnd < 0) srcEnd = src.size() - 1;
            if (srcEnd < 0) return;

            int pos = src.trimmedLength(srcStart, srcEnd);
            if (pos < 0) return;

            if (pos == 0) {
                countBlankLines++;
                // Only the first blank line of a run emits a newline, so any number of consecutive
                // blank lines leaves a single empty line.
                if (countBlankLines < 2) textBuffer.appendChar('\n');
            } else {
                // Here pos is used as a length: the trimmed line is appended without its line end,
                // and one '\n' is added after it.
                textBuffer.appendChars2(src.buffer, srcStart, pos);
                textBuffer.appendChar('\n');
                countBlankLines = 0;
            }

            srcStart = srcEnd + 1;
            if (srcStart >= src.size() - 1) break;
        } while (srcEnd < src.size() - 1);
    }

    // A line is indented when it starts the text or follows a newline, possibly with a ruby marker in between.
    private boolean isIndentLine(int lineNo) {
        if (!getIndent()) return false;

        TextRange range = computeLineRange(lineNo, false, false, false);
        if (range == null) return false;

        if (lineNo == 0) return true;

        int checkPos = range.start - 1;
        if (checkPos >= 0 && checkPos > (range.start - 1 - 7)) {
            if (textBuffer.buffer[checkPos] == '\n') return true;

            checkPos -= 7;
            return HtmlConverter.getMarkerType(textBuffer.buffer, checkPos + 1) == TagType.RUBY
                && checkPos >= 0
                && textBuffer.buffer[checkPos] == '\n';
        }
        return false;
    }

    /**
     * Rewrites the buffer in place: wrapped lines are joined and runs of spaces shrink to one. The
     * write position never passes the read position, so unread text is never overwritten. Markers
     * are 7 characters long and are copied whole.
     */
    private void rearrangeLines(TextBuffer textBuffer) {
        if (textBuffer.isEmpty()) return;

        int mkrLen = 7;
        int posR = 0;
        int posW = 0;

        try {
            // join wrapped lines and collapse runs of spaces, in place
            while (posR < textBuffer.size()) {
                TagType mkrID = HtmlConverter.getMarkerType(textBuffer.buffer, posR);
                if (mkrID == TagType.IMG) {
                    // Copying the marker whole keeps its 5-character key at offset 2 intact for
                    // getMarkerType and the draw loops.
                    System.arraycopy(textBuffer.buffer, posR, textBuffer.buffer, posW, mkrLen);
                    posW += mkrLen;
                    posR += mkrLen;

                    // keep up to maxNewlinesAfterImage newlines after an image
                    if (maxNewlinesAfterImage > 0) {
                        int copyCount = 0;
                        int searchLimit = maxNewlinesAfterImage + posR;
                        for (int i = posR; i < searchLimit && i < textBuffer.size(); i++) {
                            if (textBuffer.buffer[i] == '\n') copyCount++;
                            else break;
                            if (copyCount >= maxNewlinesAfterImage) break;
                        }
                        if (copyCount > 0) {
                            System.arraycopy(textBuffer.buffer, posR, textBuffer.buffer, posW, copyCount);
                            posW += copyCount;
                        }
                        posR += copyCount;
                    }
                } else if (mkrID == TagType.RUBY || mkrID == TagType.CMT_BEG || mkrID == TagType.CMT_END) {
                    System.arraycopy(textBuffer.buffer, posR, textBuffer.buffer, posW, mkrLen);
                    posW += mkrLen;
                    posR += mkrLen;
                } else {
                    // A newline at position 0 is never joined, so the buffer[posR - 1] look-backs
                    // below stay in range.
                    if (posR > 0 && (textBuffer.buffer[posR] == '\r' || textBuffer.buffer[posR] == '\n')) {
                        boolean crFlag = textBuffer.buffer[posR] == '\r';

                        // A line end right after a word character becomes a space. With CR+LF,
                        // both characters become spaces, and the collapse step below leaves one.
                        if (isWordChar(textBuffer.buffer[posR - 1])) {
                            textBuffer.buffer[posR] = ' ';
                            if (crFlag && posR + 1 < textBuffer.size() && textBuffer.buffer[posR + 1] == '\n') {
                                textBuffer.buffer[posR + 1] = ' ';
                                posR++;
                            }
                        } else if ((posR + 1 < textBuffer.size() && textBuffer.buffer[posR + 1] == '\r' && crFlag) || (posR + 1 < textBuffer.size() && textBuffer.buffer[posR + 1] == '\n' && !crFlag)) {
                            // blank line follows: keep the newline
                        } else if (posR + 3 < textBuffer.size() && textBuffer.buffer[posR + 1] == '\n' && textBuffer.buffer[posR + 2] == '\r' && textBuffer.buffer[posR + 3] == '\n') {
                            // blank CR+LF line follows: keep the newline
                        } else {
                            // A newline after another newline or after punctuation is kept.
                            // Otherwise it is skipped, which joins the two lines directly.
                            if (!(textBuffer.buffer[posR - 1] == '\r' || textBuffer.buffer[posR - 1] == '\n' || isPunctuation(textBuffer.buffer[posR - 1]))) {
                                posR++;
                                if (crFlag && textBuffer.buffer[posR] == '\n') posR++;
                            }
                        }
                    }

                    // The first space of a run is written; every following FileUtils.isSpace
                    // character is dropped.
                    if (posR < textBuffer.size() && textBuffer.buffer[posR] == ' ') {
                        textBuffer.buffer[posW++] = textBuffer.buffer[posR++];
                        while (posR < textBuffer.size() && FileUtils.isSpace(textBuffer.buffer[posR])) posR++;
                    } else {
                        if (posR < textBuffer.size()) textBuffer.buffer[posW] = textBuffer.buffer[posR];
                        posW++;
                        posR++;
                    }
                }
            }
            // This runs only if the loop finishes. If an exception is swallowed, count keeps its
            // old value.
            textBuffer.count = posW;
        } catch (Exception ignored) {
        }
    }

    private boolean drawLines(Canvas canvas, boolean includeMargin, int startPos, int lineNo, Paint textPaint) {
        // Return false means nothing was laid out or drawn for this line. Margin lines are drawn
        // only when allowOverflow is set.
        if (includeMargin && !allowOverflow) return false;
        if (lineNo >= getCount()) return false;
        // Lines more than three beyond the page line count are not drawn.
        if (startPos >= getCount() || startPos >= getPageLine() + 3) return false;

        try {
            if (isVertical) {
                if (layoutMode == WritingMode.VERT_LTR) {
                    if (!layoutVertLtrLine(includeMargin, startPos, lineNo)) return false;
                } else {
                    if (!layoutVerticalLine(includeMargin, startPos, lineNo)) return false;
                }
                return drawVerticalLines(canvas, includeMargin, startPos, lineNo, textPaint);
            }
            if (!layoutHorizontalLine(includeMargin, startPos, lineNo)) return false;

            // --- Horizontal path (main drawing) ---
            TextRange range = getLineRange(lineNo);
            if (range == null) return true;

            float lineLeftX = cellRect.left;
            float lineTopY = cellRect.top;
            float lineRightX = cellRect.right;
            boolean hasRubyFlag = false;
            String rubyBuf = "";
            float rubyMinX = -1;
            int pos = range.start;

            BytesCodec.ensureInit();

            while (pos < range.end && pos < textBuffer.size() && pos >= 0) {
                TagType markerID = HtmlConverter.getMarkerType(textBuffer.buffer, pos);

                // RUBY
                if (markerID == TagType.RUBY) {
                    TextBuffer tmp = new TextBuffer();
                    tmp.appendChars2(textBuffer.buffer, pos + 2, 5);
                    rubyBuf = tmp.asString();
                    pos += 7;
                    hasRubyFlag = true;
                    continue;
                }

                // IMAGE
                if (markerID == TagType.IMG) {
                    TextBuffer tmpImg = new TextBuffer();
                    tmpImg.appendChars2(textBuffer.buffer, pos + 2, 5);
                    String imageName = tmpImg.asString();
                    pos += 7;
                    if (isDrawable()) {
                        drawImage(canvas, lineNo, lineLeftX, lineTopY, HtmlConverter.getImageUrls().lookup(imageName));
                    }
                    continue;
                }

                // COMMENT BEG / END
                if (markerID == TagType.CMT_BEG) {
                    TextBuffer tmpCmt = new TextBuffer();
                    tmpCmt.appendChars2(textBuffer.buffer, pos + 2, 5);
                    commentKey = tmpCmt.asString();
                    commentValue = HtmlConverter.getLinks().lookup(commentKey);
                    pos += 7;
                    // A link segment is highlighted and tappable only while commentActive is set.
                    inComment = commentActive;
                    continue;
                }
                if (markerID == TagType.CMT_END) {
                    pos += 7;
                    inComment = false;
                    continue;
                }

                // --- Draw one text segment ---
                String seg = extractWord(textBuffer.buffer, pos, range.end);
                float segW = measureString(seg);
                if (segW > 0) {
                    boolean hl = false;

                    if (getBlockInfo() != null) {
                        if (pos >= getBlockInfo().start && pos < getBlockInfo().end) {
                            hl = true;
                        }
                    }

                    if (!hl) hl = inComment;

                    if (isRubyAware()) {
                        if (hasRubyFlag && !rubyBuf.isEmpty()) {
                            String rubyDisp = HtmlConverter.getRubies().lookup(rubyBuf);
                            if (rubyDisp != null && !rubyDisp.isEmpty()) {
                                // The paint colour and text size are restored in finally, so ruby
                                // styling never leaks into body text.
                                try {
                                    textPaint.setColor(rubyColor);
                                    applyRubyTextSize();
                                    // rubyMinX is where the previous ruby ended, which keeps
                                    // adjacent rubies from overlapping. For example, with
                                    // lineLeftX 100, segW 40 and rubyW 20, the centred x is 110.
                                    // If the last ruby ended at 115, this one is drawn at 115
                                    // instead.
                                    if (rubyMinX < 0) rubyMinX = lineLeftX;
                                    if (rubyMinX < lineLeftX) rubyMinX = lineLeftX;
                                    float rubyW = textPaint.measureText(rubyDisp);
                                    // center the ruby over the word, but keep it inside the line
                                    float rubyX = lineLeftX + (segW - rubyW) / 2;
                                    if (rubyX + rubyW > lineRightX) rubyX = lineRightX - rubyW;
                                    if (rubyX >= rubyMinX) rubyMinX = rubyX;
                                    // The ruby sits 2/5 of rubyHeight above the line top.
                                    drawText(canvas, rubyDisp, rubyMinX, lineTopY - rubyHeight * 2.0f / 5.0f, segW, hl, textPaint);
                                    rubyMinX += rubyW;
                                } finally {
                                    restoreTextSize();
                                    textPaint.setColor(defaultColor);
                                }
                            }
                        }
                        // With ruby support on, body text is shifted down by rubyHeight to leave
                        // room for the ruby above it.
                        drawText(canvas, seg, lineLeftX, lineTopY + rubyHeight, segW, hl, textPaint);
                    } else {
                        drawText(canvas, seg, lineLeftX, lineTopY, segW, hl, textPaint);
                    }

                    // When justifyGap is positive, spaces advance by justifyGap instead of
                    // charSpacing.
                    float nextX = lineLeftX + segW + (justifyGap > 0 && textBuffer.buffer[pos] == ' ' ? justifyGap : charSpacing);

                    // a tap on a link segment opens the link once
                    if (!linkHandled && isHitTesting && inComment) {
                        // Touch coordinates are view-relative, so getLeft and getTop are added to
                        // compare them with cell coordinates. The hit box spans the segment's
                        // width and one baseLineHeight.
                        if (lastTouchEvent != null && lastTouchEvent.getX() + getLeft() >= lineLeftX
                                && lastTouchEvent.getX() + getLeft() <= nextX
                                && lastTouchEvent.getY() + getTop() >= lineTopY
                                && lastTouchEvent.getY() + getTop() <= baseLineHeight + lineTopY) {
                            // linkHandled makes sure at most one link opens per pass.
                            linkHandled = true;
                            int hashPos = commentValue.indexOf("#");
                            if (hashPos > 0) {
                                commentValue.substring(hashPos);
                            }
                            HtmlConverter.getLinks();
                            openLink(commentValue);
                        }
                    }

                    // The position always advances by one plus extraSpacing, whatever the
                    // segment's length.
                    pos = pos + 1 + extraSpacing;
                    lineLeftX = nextX;
                } else {
                    pos++;
                    pos += extraSpacing;
                }
                hasRubyFlag = false;
            }
            return true;
        } catch (Exception ignored) {
        }

        // A failure part-way through a line is swallowed and the line is still reported as drawn.
        return true;
    }

    private boolean isRightToLeft() {
        return ViewerHelper.isRtlSupported() && getBidiMode() == PageDirection.RIGHT_LEFT;
    }

    private void drawRotatedText(Canvas canvas, String text, float left, float top, float width, boolean highlight, Paint paint) {
        // Nothing is painted while hit-testing; only the positions are needed.
        if (isHitTesting) return;

        float rotateAngle = 90.0f;

        try {
            try {
                float dx;
                float dy;
                // The ideographic full stop, comma and ditto mark are turned 180 degrees with
                // their own offsets. Every other segment is turned 90 degrees.
                if (text.equals("。") || text.equals("、") || text.equals("〃")) {
                    rotateAngle = 180f;
                    dy = glyphHeight * 0.75f;
                    dx = -glyphHeight * 0.95f;
                } else {
                    rotateAngle = 90f;
                    dy = -glyphHeight * 0.125f;
                    dx = -glyphHeight * 0.8f;
                }

                canvas.rotate(rotateAngle, left, top);
                drawText(canvas, text, left + dx, top + dy, width, highlight, paint);
            } finally {
                // The canvas is rotated back in finally so later drawing is not left rotated.
                canvas.rotate(-rotateAngle, left, top);
            }
        } catch (Exception ignored) {
        }
    }

    // Vertical counterpart of drawLines: segments advance downwards, ruby runs beside them.
    private boolean drawVerticalLines(Canvas canvas, boolean includeMargin, int startPos, int lineNo, Paint textPaint) {
        try {
            TextRange range = getLineRange(lineNo);
            if (range == null) return true;

            float lineLeftX = cellRect.left;
            float lineTopY = cellRect.top;

            boolean hasRubyFlag = false;
            String rubyBuf = "";
            float rubyMinY = -1;

            BytesCodec.ensureInit();

            int pos = range.start;
            while (pos < range.end && pos < textBuffer.size() && pos >= 0) {
                TagType markerID = HtmlConverter.getMarkerType(textBuffer.buffer, pos);

                if (markerID == TagType.RUBY) {
                    TextBuffer tmp = new TextBuffer();
                    tmp.appendChars2(textBuffer.buffer, pos + 2, 5);
                    rubyBuf = tmp.asString();
                    pos += 7;
                    hasRubyFlag = true;
                    continue;
                }

                if (markerID == TagType.IMG) {
                    TextBuffer tmpImg = new TextBuffer();
                    tmpImg.appendChars2(textBuffer.buffer, pos + 2, 5);
                    String imageName = tmpImg.asString();
                    pos += 7;
                    if (isDrawable()) {
                        drawImage(canvas, lineNo, lineLeftX, lineTopY, HtmlConverter.getImageUrls().lookup(imageName));
                    }
                    continue;
                }

                if (markerID == TagType.CMT_BEG) {
                    TextBuffer tmpCmt = new TextBuffer();
                    tmpCmt.appendChars2(textBuffer.buffer, pos + 2, 5);
                    commentKey = tmpCmt.asString();
                    commentValue = HtmlConverter.getLinks().lookup(commentKey);
                    pos += 7;
                    inComment = commentActive;
                    continue;
                }
                if (markerID == TagType.CMT_END) {
                    pos += 7;
                    inComment = false;
                    continue;
                }

                String seg = extractWord(textBuffer.buffer, pos, range.end);
                float segH = measureString(seg);
                if (segH > 0) {
                    boolean hl = false;

                    if (getBlockInfo() != null) {
                        if (pos >= getBlockInfo().start && pos < getBlockInfo().end) {
                            hl = true;
                        }
                    }
                    if (!hl) hl = inComment;

                    if (isRubyAware()) {
                        if (hasRubyFlag && !rubyBuf.isEmpty()) {
                            String rubyDisp = HtmlConverter.getRubies().lookup(rubyBuf);
                            if (rubyDisp != null && !rubyDisp.isEmpty()) {
                                try {
                                    textPaint.setColor(rubyColor);
                                    applyRubyTextSize();
                                    rubyDisp.length();
                                    // The ruby is centred along the segment's length, starting 0.6
                                    // rubyHeight above the line top, and never before the end of
                                    // the previous ruby.
                                    float rubyTop = lineTopY - rubyHeight * 0.6f;
                                    if (rubyMinY < 0) rubyMinY = rubyTop;
                                    float rubyY = rubyTop + (segH - textPaint.measureText(rubyDisp)) / 2;
                                    if (rubyY >= rubyMinY) rubyMinY = rubyY;
                                    char[] sChar = rubyDisp.toCharArray();
                                    if (sChar != null) {
                                        float endY = rubyMinY;
                                        for (char c : sChar) {
                                            float cw = textPaint.measureText(String.valueOf(c));
                                            // Ruby characters are drawn one by one in a column
                                            // offset by glyphHeight beside the body text. Each one
                                            // advances by its own measured width.
                                            drawChar(canvas, c, glyphHeight + lineLeftX + rubyHeight * 0.01f, rubyMinY, cw, hl, textPaint);
                                            rubyMinY += cw;
                                            endY += cw;
                                        }
                                        rubyMinY = endY;
                                    }
                                } finally {
                                    restoreTextSize();
                                    textPaint.setColor(defaultColor);
                                }
                            }
                        }
                        // Characters below 256 and characters FileUtils.isSidewaysChar accepts are
                        // drawn rotated; the rest are drawn upright.
                        if (textBuffer.buffer[pos] < 256 || FileUtils.isSidewaysChar(textBuffer.buffer[pos])) {
                            drawRotatedText(canvas, seg, lineLeftX, lineTopY, segH, hl, textPaint);
                        } else {
                            drawText(canvas, seg, lineLeftX, lineTopY, segH, hl, textPaint);
                        }
                    } else {
                        if (textBuffer.buffer[pos] < 256 || FileUtils.isSidewaysChar(textBuffer.buffer[pos])) {
                            drawRotatedText(canvas, seg, lineLeftX, lineTopY, segH, hl, textPaint);
                        } else {
                            drawText(canvas, seg, lineLeftX, lineTopY, segH, hl, textPaint);
                        }
                    }

                    float nextY = lineTopY + segH + (justifyGap > 0 && textBuffer.buffer[pos] == ' ' ? justifyGap : charSpacing);

                    // a tap on a link segment opens the link once
                    if (!linkHandled && isHitTesting && inComment) {
                        // In vertical mode the hit box is one baseLineHeight wide and runs the
                        // segment's height.
                        if (lastTouchEvent != null && lastTouchEvent.getX() + getLeft() >= lineLeftX
                                && lastTouchEvent.getX() + getLeft() <= baseLineHeight + lineLeftX
                                && lastTouchEvent.getY() + getTop() >= lineTopY
                                && lastTouchEvent.getY() + getTop() <= nextY) {
                            linkHandled = true;
                            openLink(commentValue);
                        }
                    }

                    pos = pos + 1 + extraSpacing;
                    lineTopY = nextY;
                } else {
                    pos++;
                    pos += extraSpacing;
                }
                hasRubyFlag = false;
            }
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * getContext() must be an Activity. A failed cast or open is swallowed.
     */
    private void openEntry(LibraryEntry fileInfo) {
        if (fileInfo != null) {
            try {
                ViewerHelper.openEntry((Activity) getContext(), fileInfo.toKeyString());
            } catch (Exception ignored) {
            }
        }
    }

    private void recycleImages() {
        // Each bitmap is recycled in its own try, so one failure does not stop the rest. The cache
        // is emptied afterwards either way.
        for (int i = 0; i < imageCache.size(); i++) {
            try {
                BitmapInfo bInfo = imageCache.get(i);
                if (bInfo != null && bInfo.bitmap != null) bInfo.bitmap.recycle();
            } catch (Exception ignored) {
            }
        }
        imageCache.clear();
    }

    private void onViewClicked(View view) {
        clearBlock();
    }

    /**
     * A cached bitmap together with the index and end values stored with it.
     */
    private static class BitmapInfo {
        int index;
        int end;
        Bitmap bitmap;
    }

    /**
     * A [start, end) span of buffer positions; the draw loops stop before end.
     */
    private static class TextRange {
        int start = 0;
        int end = 0;

        TextRange() {
        }

        TextRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * The rectangle of the current line's cell. The draw loops start from its left and top, and
     * the horizontal loop uses its right edge to clamp rubies.
     */
    private static class Bounds {
        float left = 0.f;
        float top = 0.f;
        float bottom = 0.f;
        float right = 0.f;
    }
}
