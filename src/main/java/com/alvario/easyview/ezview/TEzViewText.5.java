package com.alvario.easyview.ezview;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.view.GestureDetector;
import android.widget.TextView;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.book.nav.DocumentNode;
import app.book.nav.FileFormat;
import app.book.nav.FileUtils;
import app.book.nav.KeyValueStore;
import app.book.nav.LibraryEntry;
import app.book.nav.TextBuffer;
import q.b.a.encoding.TextEncoding;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.ezlib.text.HtmlConverter;
import com.alvario.ezlib.text.TagType;
import com.alvario.ezlib.text.WritingMode;

/**
 * Paged text view. rowStarts holds one entry per laid-out row, and pageIndex is the index of the
 * top visible row, not a page number. Pages are fixed runs of getPageLine() rows.
 */
public class TEzViewText extends BookView implements Closeable {
    private static final FileFormat DEFAULT_VIEW_MODE = FileFormat.TEXT;
    private static int maxBufferSize = 1024;
    private Bitmap backBitmap;
    private Canvas backCanvas;
    private Bitmap backImage;
    private int charOffset;
    private int marginWidth;
    private int pageLines;
    private boolean ttsError;
    private float lineGap;
    private int highlightColor;
    private boolean drawing;
    private int ttsEnd;
    private GestureDetector gestureDetector;
    private int indentX;
    private int ttsBegin;
    private int marginSplit;
    private TextEncoding encodeType2;
    private String fileTitle;
    private String orig_color;
    private boolean splitView;
    private int dividerColor;
    private boolean rubyEnabled;
    private float rubyHeight;
    private float pageWidth;
    private TextView textView;
    private float textLeft;
    private float textTop;
    private float baseLineHeight;
    private float charHeight2;
    private boolean isVertical;
    private int columnCount;
    private float columnHeight;
    private int marginHeight;
    private Paint textPaint;
    private final KeyValueStore layoutHelper = new KeyValueStore();
    private final DashPathEffect dashEffect = new DashPathEffect(new float[]{3.0f, 5.0f}, 1.0f);
    private final RectF pageRect = new RectF();
    private final List<Integer> rowStarts = new ArrayList<>();
    private final TextBuffer textBuffer = new TextBuffer();
    private final ViewSettings option = new ViewSettings();
    private int lastPos;
    private int pageIndex;
    private TEzViewText.Callback listener;
    private int backgroundColor;
    private int pageCount;
    private int lockDepth;
    private int defaultColor;
    private int activeColor;
    private WritingMode defaultWritingMode;
    private WritingMode layoutMode;

    /**
     * In image mode with at most one image, the page count is the number of siblings of the
     * current document node, so paging moves between files. Otherwise it is pageCount. Both are
     * clamped to at least 1.
     */
    public int getInfo_PageMax() {
        if (pageCount < 1) {
            pageCount = 1;
        }
        int max = pageCount;
        if (isImageMode() && getImageCount() <= 1) {
            DocumentNode currentNode = ViewerHelper.settingsHolder().getCurrentNode();
            if (currentNode != null) {
                DocumentNode parent = currentNode.getParent();
                if (parent != null) {
                    max = parent.getChildren().size();
                }
            }
        }
        if (max < 1) {
            max = 1;
        }
        return max;
    }

    public int getLastPos() {
        return lastPos;
    }

    /**
     * Returns 1 without a TextView and 5 if the TextView throws.
     */
    public int getLineHeight() {
        try {
            return textView == null ? 1 : textView.getLineHeight();
        } catch (Exception ex) {
            return 5;
        }
    }

    public int getLineSpace() {
        return getOption().lineSpace;
    }

    /**
     * Builds a bookmark label from at most 40 buffer positions starting at the current page. Tabs,
     * newlines, ideographic spaces and code 1 become spaces, CR is dropped, and double spaces are
     * collapsed before trimming.
     */
    public String getLineText_Bookmark() {
        TextBuffer result = new TextBuffer();

        int start = getPageStart(-1);
        int index = start;
        while (index < start + 40 && index < textBuffer.size()) {
            // Markers occupy several characters and are skipped as a whole
            TagType tag = HtmlConverter.getMarkerType(textBuffer.buffer, index);
            if (tag != TagType.NONE) {
                // A marker is taken to be 7 characters long. The loop can step past start + 40,
                // but the size check still stops it at the end of the buffer.
                index += 7;
                continue;
            }
            char chr = textBuffer.buffer[index];
            if (chr == '\u3000') {
                chr = ' ';
            }
            if (chr == 10) {
                chr = ' ';
            }
            if (chr == 9) {
                chr = ' ';
            }
            if (chr == 1) {
                chr = ' ';
            }
            // CR is dropped rather than turned into a space, so a CRLF pair yields a single space.
            if (chr != 13) {
                result.appendChar(chr);
            }
            index++;
        }

        result.replaceAll(0, "  ", " ", false);
        result.trim();
        String bookmarkText = result.asString();

        String summary = ViewerHelper.settingsHolder().getTitle(getContext());
        if (!summary.isEmpty()) {
            TextBuffer summaryBuffer = new TextBuffer(summary);
            summaryBuffer.trim();
            summary = summaryBuffer.asString();
        }

        if (!summary.isEmpty()) {
            // Character code 3 separates the trimmed title from the text. With an empty title,
            // only the text is returned.
            bookmarkText = String.format("%s%c%s", summary, 3, bookmarkText);
        }
        return bookmarkText;
    }

    public int getMarginHeight() {
        if (marginHeight < 0) {
            marginHeight = 0;
        }

        return marginHeight;
    }

    public int getMarginSplit() {
        return marginSplit;
    }

    public int getMarginWidth() {
        return marginWidth;
    }

    public ViewSettings getOption() {
        return option;
    }

    /**
     * Page number is row / rows per page, clamped to [0, getPageMax() - 1]. For example, row 45
     * with 20 lines per page gives page 2. Any exception yields page 0.
     */
    public int getPage() {
        int pageId = 0;
        try {
            int page = getRow() / getPageLine();
            if (page >= getPageMax()) {
                page = getPageMax() - 1;
            }
            if (page >= 0) {
                pageId = page;
            }
        } catch (Exception ex) {
        }
        return pageId;
    }

    public int getPageLine() {
        if (pageLines < 1) {
            pageLines = 1;
        }

        return pageLines;
    }

    /**
     * Clamps pageCount to at least 1 in place, so callers can always divide by it.
     */
    public int getPageMax() {
        if (pageCount < 1) {
            pageCount = 1;
        }
        int max = pageCount;
        if (max < 1) {
            max = 1;
        }
        return max;
    }

    public boolean getPagePrevLine() {
        return getOption().pagePrevLine;
    }

    public Paint getPaint() {
        try {
            return textView == null ? new Paint() : textView.getPaint();
        } catch (Exception ex) {
            return new Paint();
        }
    }

    /**
     * Clamps pageIndex into the range of rowStarts and writes it back. With no rows, size() - 1 is
     * -1, so it ends at 0.
     */
    public int getRow() {
        int pageId = 0;
        try {
            if (pageIndex >= rowStarts.size()) {
                pageIndex = rowStarts.size() - 1;
            }
            if (pageIndex < 0) {
                pageIndex = 0;
            }
            pageId = pageIndex;
        } catch (Exception ex) {
        }
        return pageId;
    }

    /**
     * Scans back over the last getPageLine() rows for the last non-empty one, so that the final
     * page does not begin on trailing blank rows. If none is found it falls back to getCount() -
     * 1.
     */
    protected int getRowLast() {
        int rowIndex = 0;
        try {
            for (int i = getCount() - 1; i >= getCount() - getPageLine(); i--) {
                String line = getLineText(i, false, true);
                if (!line.isEmpty()) {
                    return i;
                }
            }
            rowIndex = getCount() - 1;
        } catch (Exception ex) {
        }
        return rowIndex;
    }

    public TextFormat getRubyType() {
        return getOption().rubyType;
    }

    public boolean getScrollSmooth() {
        return getOption().scrollSmooth;
    }

    public boolean getSplitScreen() {
        return getOption().splitScreen;
    }

    public int getTTS_beg() {
        return ttsBegin;
    }

    public int getTTS_end() {
        return ttsEnd;
    }

    public boolean getTTS_error() {
        return ttsError;
    }

    public TextArrangeType getTextArrangeType() {
        return getOption().textArrangeType;
    }

    public ColorStateList getTextColors() {
        ColorStateList colorStateList;
        if (textView != null) {
            colorStateList = textView.getTextColors();
        } else {
            int[][] checked = new int[][]{{Color.parseColor(getFontColor()), Color.parseColor(getBackColor())}};
            int[] checkedColors = new int[]{Color.parseColor(getFontColor()), Color.parseColor(getBackColor())};
            colorStateList = new ColorStateList(checked, checkedColors);
        }
        return colorStateList;
    }

    public float getTextHeight() {
        return baseLineHeight;
    }

    /**
     * Recomputes all layout metrics. AUTO resolves to defaultWritingMode, and every non-vertical
     * mode is normalised to HORZ. Vertical modes return early through getTextInfo_Vert().
     * Exceptions leave earlier values in place.
     */
    @Override
    public void getTextInfo() {
        try {
            super.getTextInfo();
            if (getOption().verticalMode == WritingMode.AUTO) {
                layoutMode = defaultWritingMode;
            } else {
                layoutMode = getOption().verticalMode;
            }

            if (layoutMode == WritingMode.VERT_RTL) {
                isVertical = true;
            } else if (layoutMode == WritingMode.VERT_LTR) {
                isVertical = true;
            } else {
                isVertical = false;
                layoutMode = WritingMode.HORZ;
            }
            if (isVertical) {
                getTextInfo_Vert();
                return;
            }

            updateLayout();
            float baseHeight;
            if (textPaint == null) {
                baseHeight = getLineHeight();
            } else {
                // Paint.ascent() is negative, so this sum is small. Any result of 5 or less falls
                // back to getLineHeight().
                baseHeight = textPaint.ascent() + textPaint.descent();
                if (baseHeight <= 5.0f) {
                    baseHeight = getLineHeight();
                }
            }

            charHeight2 = baseHeight + getExtraSpacing(baseHeight);
            updateTextBounds();

            viewMaxWidth = (pageRect.width() - getPaddingLeft() - getPaddingRight()) - (marginWidth * 2);
            splitView = false;
            if (getOption().splitScreen) {
                // Each half of a split screen is half the inner width less margin and indent.
                // Split mode is only kept if that half exceeds 100 px.
                float maxWidth = ((pageRect.width() - getPaddingLeft()) - getPaddingRight()) / 2.0f;
                maxWidth = (maxWidth - marginWidth) - indentX;
                if (maxWidth > 100.0f) {
                    splitView = getOption().splitScreen;
                    viewMaxWidth = maxWidth;
                }
            }
            viewMaxHeight = (pageRect.height() - getPaddingTop()) - getPaddingBottom() - (marginHeight * 2);

            // lineSpace is a percentage of the character height. For example, height 20 at 50
            // gives a gap of 10 and a line height of 30.
            lineGap = charHeight2 * getOption().lineSpace / 100.0f;
            baseLineHeight = charHeight2 + lineGap;
            if (hasExtraSpace() && rubyEnabled) {
                baseLineHeight += rubyHeight;
            }
            // Round the line height up to a whole number, then towards a multiple of 4
            if (baseLineHeight - ((int) baseLineHeight) != 0.0f) {
                baseLineHeight = ((int) baseLineHeight) + 1;
            }
            // For example, 29.3 rounds up to 30 and then steps to 32. At most three steps are ever
            // needed, so the four checks always reach a multiple of 4.
            if (baseLineHeight % 4.0f != 0.0f) {
                baseLineHeight++;
            }
            if (baseLineHeight % 4.0f != 0.0f) {
                baseLineHeight++;
            }
            if (baseLineHeight % 4.0f != 0.0f) {
                baseLineHeight++;
            }
            if (baseLineHeight % 4.0f != 0.0f) {
                baseLineHeight++;
            }

            textLeft = pageRect.left + getPaddingLeft() + marginWidth;
            // Baseline of the first row: top edge, padding, margin and 2 px, plus one line height
            // without its gap.
            textTop = pageRect.top + getPaddingTop() + marginHeight + 2.0f + baseLineHeight - lineGap;

            if (baseLineHeight > 0.0f) {
                // Half a gap is added back because the last row needs no trailing gap. For
                // example, (600 + 5) / 32 gives 18 rows.
                pageLines = (int) ((viewMaxHeight + (lineGap / 2)) / baseLineHeight);
            } else {
                pageLines = 1;
            }
            if (pageLines < 1) {
                pageLines = 1;
            }

            columnCount = 0;
            pageWidth = viewMaxWidth;
            // The image column is 75% of the width, capped by the view height. In split mode it is
            // capped at 30% of the height, then at pageLines - 1 rows, and never less than 50 px.
            columnHeight = 75 * viewMaxWidth / 100.0f;
            if (columnHeight > viewMaxHeight) {
                columnHeight = viewMaxHeight;
            }

            if (splitView) {
                if (columnHeight > (viewMaxHeight * 30) / 100.0f) {
                    columnHeight = (viewMaxHeight * 30) / 100.0f;
                }
            }
            if (columnHeight > (pageLines - 1) * baseLineHeight) {
                columnHeight = (pageLines - 1) * baseLineHeight;
            }
            if (columnHeight < 50.0f) {
                columnHeight = 50.0f;
            }

            // Image mode shows one image per page, so each page is one row and pageCount follows
            // the image count.
            if (isImageMode()) {
                splitView = false;
                columnCount = 1;
                pageLines = 1;
                pageCount = getImageCount();
            } else {
                columnCount = (int) ((((columnHeight + baseLineHeight) - 1.0f) - getLineSpace()) / baseLineHeight);
                if (columnCount < 1) {
                    columnCount = 1;
                }

                // Ceiling division. For example, 45 rows at 20 per page give 3 pages.
                pageCount = ((rowStarts.size() + pageLines) - 1) / pageLines;
                if (pageCount < 1) {
                    pageCount = 1;
                }
            }
        } catch (Exception ex) {
        }
    }

    public synchronized float getTextSize() {
        try {
            if (textView != null) {
                return textView.getTextSize();
            }
        } catch (Exception ex) {
        }
        return 1.0f;
    }

    public boolean getTrimLeft() {
        return getOption().trimLeft;
    }

    public boolean getTrimRight() {
        return getOption().trimRight;
    }

    public boolean getUnicodeDecimal() {
        return getOption().unicodeDecimal;
    }

    public WritingMode getVerticalMode() {
        return getOption().verticalMode;
    }

    public boolean getWordWrapAlign() {
        return getOption().wordWrapAlign;
    }

    public WordWrapType getWordWrapType() {
        return getOption().wordWrapType;
    }

    public boolean drawPage2() {
        return drawPage(false);
    }

    /**
     * Unparsable input returns false. The parsed floor value is used as the starting line. Unlike
     * findTextFrom(), this path catches exceptions and returns false.
     */
    public boolean findText(String s) {
        LibraryEntry sc = LibraryEntry.parse(s);
        if (sc == null) {
            return false;
        }

        return findTextAt(sc.toString(), sc.getFloor());
    }

    /**
     * When y is set or charOffset is positive, the pending charOffset is applied once and then
     * cleared. In image mode it is divided by 8 to get the image index. In text mode it is
     * converted to a row.
     */
    public boolean drawPage(boolean y) {
        try {
            if (textBuffer.size() <= 0) {
                return false;
            }
            if (isImageMode()) {
                int page = getPage();
                if (getCount() <= 0) {
                    return false;
                }

                if (y && charOffset > 0 && getCount() > 0) {
                    pageIndex = charOffset / 8;
                    charOffset = 0;
                    loadImageAt(pageIndex);
                    return false;
                } else if (charOffset > 0) {
                    pageIndex = charOffset / 8;
                    charOffset = 0;
                    loadImageAt(pageIndex);
                    return false;
                } else {
                    if (page > 0) {
                        pageIndex = page;
                    }
                    loadImageAt(page);
                    return false;
                }
            } else if (drawing) {
                return false;
            } else {
                if (isGesturing() && backImage == null && flingCount != 0) {
                    return false;
                }

                if (rowStarts.isEmpty()) {
                    return false;
                }
                try {
                    drawing = true;
                    if (backBitmap == null) {
                        createBackBuffer();
                    }
                    if (backBitmap == null) {
                        return false;
                    }

                    if (backCanvas == null) {
                        return false;
                    }

                    // Highlight, divider and link colours are re-derived on every draw so that a
                    // changed colorHex or theme takes effect immediately.
                    highlightColor = Color.parseColor(FileUtils.mixColorHex("#F9A825", colorHex, 0.8f));
                    highlightColor = FileUtils.mixColor(highlightColor, defaultColor, 0.8f);

                    dividerColor = Color.parseColor(FileUtils.mixColorHex(orig_color, colorHex, 0.7f));
                    if (FileUtils.isLightColor(colorHex)) {
                        activeColor = Color.parseColor(FileUtils.mixColorHex("#0000FF", colorHex, 0.7f));
                        activeColor = FileUtils.mixColor(activeColor, defaultColor, 0.7f);
                    } else {
                        activeColor = Color.parseColor(FileUtils.mixColorHex("#0000FF", "#FFFFFF", 0.8f));
                        activeColor = FileUtils.mixColor(activeColor, backColor, 0.8f);
                        activeColor = FileUtils.mixColor(activeColor, defaultColor, 0.7f);
                    }
                    getTextInfo();

                    // The target row is clamped to [0, getRowLast()] so that jumping near the end
                    // still fills the page.
                    if (y && charOffset > 0 && getCount() > 0) {
                        pageIndex = getPageStartLine(charOffset, false, false);
                        int rowLast = getRowLast();
                        if (pageIndex > rowLast) {
                            pageIndex = rowLast;
                        }
                        if (pageIndex < 0) {
                            pageIndex = 0;
                        }
                        charOffset = 0;
                    }
                    setBackgroundColor(backColor);
                    backCanvas.drawPaint(textPaint);
                    // SRC mode overwrites every pixel, including alpha, so nothing from the
                    // previous frame shows through a translucent background.
                    backCanvas.drawColor(backColor, PorterDuff.Mode.SRC);
                    drawBackImage(backCanvas);
                    Canvas canvas = backCanvas;
                    try {
                        canvas.save();
                        canvas.clipRect(pageRect);
                        layoutHelper.clear();
                        if (isImageMode()) {
                            String str = HtmlConverter.getImageUrls()
                                    .trimLines(String.format(Locale.getDefault(), "%05d", getPage() + 1));
                            loadImageFromFile(canvas, getPage(), 0.0f, 0.0f, str);
                        }
                        int curPage = pageIndex;
                        int after = 0;
                        int before = 0;
                        // While scrolling, extra rows above and below the page are drawn
                        if (isGesturing() || flingCount != 0) {
                            before = isGesturing() ? 0 : 1;
                            before += (int) ((getMarginHeight() + lineGap + baseLineHeight - 1.0f) / baseLineHeight);
                            after = ((int) ((getMarginHeight() + lineGap + baseLineHeight - 1.0f) / baseLineHeight)) + 1;
                        }
                        int i;
                        if (splitView) {
                            if (isDrawable()) {
                                if (isImageMode()) {
                                    drawImagePage(getPage(), 0, false);
                                } else {
                                    // Images anchored on the columnCount - 1 rows above each half
                                    // are drawn first, so a picture that starts above the visible
                                    // area is still shown.
                                    for (int j = 1; j < columnCount; j++) {
                                        drawImagePage(curPage - j, -j, false);
                                        drawImagePage((getPageLine() + curPage) - j, -j, true);
                                    }
                                }
                            }
                            // Row i of the left half shows curPage + i, and the right half shows
                            // the same row one page later. The loop stops when a left row fails to
                            // draw. lastPos ends at the last row actually drawn.
                            for (i = -before; i < getPageLine() + after; i++) {
                                if (!isImageMode()) {
                                    drawImagePage(curPage + i, i, false);
                                }
                                if (!drawLines(canvas, false, i, curPage + i, textPaint)) {
                                    break;
                                }
                                setLastPos(curPage + i);
                                if (!isImageMode()) {
                                    drawImagePage((curPage + i) + getPageLine(), i, true);
                                }
                                if (drawLines(canvas, true, i, (curPage + i) + getPageLine(), textPaint)) {
                                    setLastPos((curPage + i) + getPageLine());
                                }
                            }
                            // Dashed divider between the two halves of the split screen
                            int color = textPaint.getColor();
                            Paint.Style style = textPaint.getStyle();
                            float width = textPaint.getStrokeWidth();
                            // textPaint is shared with text drawing, so its colour, style and
                            // stroke width are restored in the finally block. The stroke settings
                            // are applied only on API 17 and later.
                            try {
                                textPaint.setColor(dividerColor);
                                if (Build.VERSION.SDK_INT >= 17) {
                                    textPaint.setStyle(Paint.Style.STROKE);
                                    textPaint.setStrokeWidth(1.0f);
                                    textPaint.setPathEffect(dashEffect);
                                }
                                canvas.drawLine(clientWidth / 2.0f, 0.0f, clientWidth / 2.0f, clientHeight, textPaint);
                            } finally {
                                textPaint.setColor(color);
                                textPaint.setStyle(style);
                                textPaint.setStrokeWidth(width);
                            }
                        } else {
                            if (isImageMode()) {
                                drawImagePage(getPage(), 0, false);
                            } else {
                                // Covers images that begin up to columnCount - 1 rows above the
                                // page and extend into it.
                                for (i = 0; i < columnCount; i++) {
                                    drawImagePage(curPage - i, -i, false);
                                }
                            }

                            if (isGesturing() && backImage == null) {
                                for (i = -before; i < getPageLine() + after; i++) {
                                    if (!isImageMode()) {
                                        drawImagePage(curPage + i, i, false);
                                    }
                                    if (!drawLines(canvas, false, i, curPage + i, textPaint)) {
                                        break;
                                    }
                                    setLastPos(curPage + i);
                                }
                            } else {
                                for (i = -before; i < getPageLine() + after; i++) {
                                    if (!isImageMode()) {
                                        drawImagePage(curPage + i, i, false);
                                    }
                                    if (!drawLines(canvas, false, i, curPage + i, textPaint)) {
                                        break;
                                    }
                                    setLastPos(curPage + i);
                                }
                            }
                        }
                    } finally {
                        canvas.restore();
                    }
                    return true;
                } finally {
                    drawing = false;
                }
            }
        } catch (Exception ex) {
            return true;
        }
    }

    public boolean findTextAt(String patt, int line) {
        try {
            return searchText(patt, line);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Closes one level of nested updates. Only the call that brings the depth back to 0 stops
     * scrolling and calls onStopRequested(). An extra call clamps the depth to 0 and does nothing
     * else.
     */
    public void endUpdate() {
        try {
            lockDepth--;
            if (lockDepth > 0) {
            } else if (lockDepth < 0) {
                lockDepth = 0;
            } else {
                stopScroll(false);

                onStopRequested();
            }
        } catch (Exception ex) {
        }
    }

    public boolean findTextFrom(String pattern) {
        LibraryEntry search = LibraryEntry.parse(pattern);
        if (search == null) {
            return false;
        }

        return searchText(search.toString(), search.getFloor());
    }

    public void switchLayoutMode() {
        endLayout(!isImageMode());
    }

    /**
     * Refuses to search while loading. The loaded content is cached only on a match.
     * notifyLoadComplete() runs whether or not the load succeeds. An exception reports failure
     * with view message 900201.
     */
    public boolean searchText(String pattern, int startLine) {
        if (isLoading()) {
            return false;
        }

        boolean matched = false;
        try {
            TextBuffer content = new TextBuffer();
            List<Integer> offsets = new ArrayList<>();
            try {
                matched = loadFile(content, offsets, pattern, startLine);
                if (matched) {
                    cacheContent(content, offsets, pattern, startLine);
                }
                return matched;
            } finally {
                notifyLoadComplete();
            }
        } catch (Exception ex) {
            sendViewMessage(900201);
            return false;
        }
    }

    /**
     * Same depth rule as endUpdate(). When the depth reaches 0, the text is re-laid out only if
     * the buffer holds text.
     */
    public void endLayout(boolean layout) {
        try {
            lockDepth--;
            if (lockDepth > 0) {
            } else if (lockDepth < 0) {
                lockDepth = 0;
            } else {
                if (!textBuffer.isEmpty()) {
                    stopScroll(false);
                    layoutText();
                    onStopRequested();
                }
            }
        } catch (Exception ex) {
        }
    }
}
