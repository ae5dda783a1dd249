package com.alvario.easyview.ezview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.book.nav.FileFormat;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.TextBuffer;
import q.b.a.encoding.BytesCodec;
import app.task.TaskQueues;
import com.alvario.easyview.support.ViewerHelper;

public class TEzViewText extends BookView implements Closeable {
    private static final FileFormat DEFAULT_VIEW_MODE = FileFormat.TEXT;
    private final Rect bitmapSrcRect = new Rect();
    private final Rect bitmapDstRect = new Rect();
    private final RectF pageRect = new RectF();
    private final Paint imagePaint = new Paint();
    private final char[] charBuffer = new char[1];
    private final Bounds cellRect = new Bounds();
    private final List<BitmapInfo> imageCache = new ArrayList<>();
    private final List<Integer> rowStarts = new ArrayList<>();
    private final float[] charWidths = new float[65536];
    private final TextBuffer textBuffer = new TextBuffer();
    private GestureDetector gestureDetector;
    private Canvas backCanvas;
    private Bitmap backImage;
    private TextView textView;
    private Paint textPaint;
    private MotionEvent lastTouchEvent;
    private Callback listener;
    private boolean ignoreNextTap;
    private String fragment;
    private volatile boolean inComment;
    private int imageCount;
    private TextRange block;
    private int pageIndex;
    private int columnCount;
    private int pageCount;
    private int highlightLine;
    private int lastPageLength;
    private int lineCount;
    private int marginSplit;
    private float baseTextSize;
    private int defaultColor;
    private int dragStartX;
    private int activeColor;
    private float charHeight;
    private float rubyHeight;
    private float baseLineHeight;
    private float charHeight2;
    private float textLeft;
    private float textTop;
    private float contentWidth;
    private int extraSpacing;
    private int columnCount2;
    private int columnCount3;
    private float pageWidth;
    private float maxPageHeight;
    private boolean isVertical;
    private boolean hasImages;
    private boolean allowOverflow;
    private boolean rubyEnabled;
    private volatile boolean isDestroyed;
    private boolean handleTouchEvent(MotionEvent e) {
        // Touches are not consumed while queued tasks are pending.
        if (TaskQueues.hasPending()) return false;
        boolean act = false;

        PageTurnMode mode = PageTurnMode.fromCode(ViewerHelper.getPageMove());
        // In right-to-left reading the tap zones are mirrored, so each direction mode maps to its
        // reverse.
        if (isRightToLeft()) {
            if (mode == PageTurnMode.TOP_BOTTOM) mode = PageTurnMode.TOP_BOTTOM_REVERSE;
            else if (mode == PageTurnMode.TOP_BOTTOM_REVERSE) mode = PageTurnMode.TOP_BOTTOM;
            else if (mode == PageTurnMode.LEFT_RIGHT) mode = PageTurnMode.LEFT_RIGHT_REVERSE;
            else if (mode == PageTurnMode.LEFT_RIGHT_REVERSE) mode = PageTurnMode.LEFT_RIGHT;
        }

        if (mode == PageTurnMode.TOP_BOTTOM) {
            if (inTopArea(e)) {
                act = true;
                turnPage(false);
            } else if (inBottomArea(e)) {
                act = true;
                turnPage(true);
            }
        }  else if (mode == PageTurnMode.TOP_BOTTOM_REVERSE) {
            if (inTopArea(e)) {
                act = true;
                turnPage(true);
            } else if (inBottomArea(e)) {
                act = true;
                turnPage(false);
            }
        }  else if (mode == PageTurnMode.LEFT_RIGHT) {
            if (inLeftArea(e)) {
                act = true;
                turnPage(false);
            } else if (inRightArea(e)) {
                act = true;
                turnPage(true);
            }
        } else if (mode == PageTurnMode.LEFT_RIGHT_REVERSE) {
            if (inLeftArea(e)) {
                act = true;
                turnPage(true);
            } else if (inRightArea(e)) {
                act = true;
                turnPage(false);
            }
        } else if (mode == PageTurnMode.NEXT_PAGE) {
            // Any tap advances in this mode. The drag modes below consume the tap without turning
            // a page.
            act = true;
            turnPage(true);
        } else if (mode == PageTurnMode.DRAG_VERT) {
            act = true;
        } else if (mode == PageTurnMode.DRAG_HORZ) {
            act = true;
        } else if (mode == PageTurnMode.USER_TOUCH) {
            KeyAction key = hitTest(e);

            // The same mirroring applies to the previous and next page keys.
            if (isRightToLeft()) {
                if (key == KeyAction.PAGE_PREV) key = KeyAction.PAGE_NEXT;
                else if (key == KeyAction.PAGE_NEXT) key = KeyAction.PAGE_PREV;
            }

            if (key == KeyAction.PAGE_PREV) {
                act = true;
                turnPage(false);
            } else if (key == KeyAction.PAGE_NEXT) {
                act = true;
                turnPage(true);
            } else if (key == KeyAction.VIEW_OPTION) {
                act = true;
                sendRootMessage(2409);
            } else if (key == KeyAction.OPTION) {
                act = true;
                sendRootMessage(2404);
            } else if (key == KeyAction.TTS_PLAY_PAUSE) {
                act = true;
                sendRootMessage(2408);
            } else if (key == KeyAction.FILE_DELETE) {
                act = true;
                sendRootMessage(2403);
            } else if (key == KeyAction.APP_EXIT) {
                act = true;
                sendRootMessage(2402);
            } else if (key == KeyAction.FILE_PREV) {
                act = true;
                openSiblingFile(false);
            } else if (key == KeyAction.FILE_NEXT) {
                act = true;
                openSiblingFile(true);
            } else if (key == KeyAction.AUTO_SCROLL) {
                act = true;
                sendRootMessage(2410);
            }
        } else {
            // Unknown modes still consume the tap.
            act = true;
        }

        return act;
    }

    private void resetImageCount() {
        imageCount = 0;
    }

    private void drawChar(Canvas canvas, char ch, float x, float y, float v,
                          boolean single, Paint paint) {
        String tmp = String.valueOf(ch);
        drawText(canvas, tmp, x, y, v, single, paint);
    }

    private void drawPage() {
        ignoreNextTap = false;

        if (!ViewerHelper.isViewLink()) {
            isDestroyed = false;
            return;
        }

        if (backCanvas == null) return;
        if (lastTouchEvent == null) return;

        // The flag is cleared in finally, so an exception in drawing never leaves it set. The
        // early return above also clears it.
        isDestroyed = true;

        try {
            getTextInfo();
            int line, start = pageIndex;
            // Draws one page of rows starting at pageIndex and stops at the first row drawLines
            // rejects. With overflow on, the row one page further is drawn too, with the true
            // flag.
            for (line = 0; line < getPageLine(); line++) {
                int k = line + start;
                if (!drawLines(backCanvas, false, line, k, textPaint)) return;
                if (allowOverflow) {
                    drawLines(backCanvas, true, line, k + getPageLine(), textPaint);
                }
            }
        } finally {
            isDestroyed = false;
        }
    }

    /**
     * Returning true stops the Handler from handling the message further. Unlisted codes return
     * false.
     */
    private boolean handleViewMessage(Message msg) {
        switch (msg.what) {
            case 900097: {
                stopGesture();
                return true;
            }
            case 900099: {
                setLoading(false);
                highlightLine = -1;
                onStopRequested();
                sendRootMessageDelayed(2501, 10L);
                return true;
            }
            case 900101: {
                highlightLine = -1;
                onStopRequested();
                sendRootMessageDelayed(2501, 10L);
                return true;
            }

            case 900200: {
                setLoading(false);
                highlightLine = -1;

                // A failure here is ignored, so the stop and the delayed message below still run.
                try {
                    sendRootMessage(2114);
                } catch (Exception ignored) {
                }

                onStopRequested();
                sendRootMessageDelayed(2501, 10L);
                return true;
            }

            case 900201: {
                setLoading(false);
                highlightLine = -1;

                try {
                    sendRootMessage(2114);
                } catch (Exception ignored) {
                }

                applyPendingPosition(true, true);
                sendRootMessageDelayed(2501, 10L);
                return true;
            }
        }

        return false;
    }

    private void drawText(Canvas canvas, String text, float x, float y, float scale, boolean highlight,
                          Paint paint) {
        // While the flag is set, nothing is drawn through this method.
        if (isDestroyed) return;

        try {
            // inComment takes precedence over highlight. The finally block puts the shared paint
            // back to defaultColor even when drawText throws.
            if (inComment) paint.setColor(activeColor);
            else if (highlight) paint.setColor(dragStartX);

            canvas.drawText(text, x, y, paint);
        } catch (Exception ignored) {
        } finally {
            if (inComment) paint.setColor(defaultColor);
            else if (highlight) paint.setColor(defaultColor);
        }
    }

    private void drawBackImage(Canvas canvas) {
        if (backImage == null) return;

        try {
            // save() is paired with the restore() in finally, so the clip never leaks to later
            // drawing.
            canvas.save();
            canvas.clipRect(0.0f, 0.0f, clientWidth, clientHeight);

            // maxImageScale is a percentage mapped onto 0..255 with integer division. Example: 40
            // gives 102.
            imagePaint.setAlpha(getOption().maxImageScale * 255 / 100);

            BackgroundFit fit = getBackImageMode();
            switch (fit) {
                case STRETCH:
                    bitmapSrcRect.left = 0;
                    bitmapSrcRect.top = 0;
                    bitmapSrcRect.right = backImage.getWidth();
                    bitmapSrcRect.bottom = backImage.getHeight();

                    bitmapDstRect.left = 0;
                    bitmapDstRect.top = 0;
                    bitmapDstRect.right = (int) clientWidth;
                    bitmapDstRect.bottom = (int) clientHeight;

                    canvas.drawBitmap(backImage, bitmapSrcRect, bitmapDstRect, imagePaint);
                    break;
                case CENTER: {
                    // The offset is negative when the bitmap is larger than the view, so it is
                    // cropped equally on both sides. Example: a 1200 px image in a 1080 px view
                    // starts at -60.
                    float pl = (clientWidth - backImage.getWidth()) / 2f;
                    float pt = (clientHeight - backImage.getHeight()) / 2f;

                    canvas.drawBitmap(backImage, pl, pt, imagePaint);
                    break;
                }
                case TOP: {
                    float pl = (clientWidth - backImage.getWidth()) / 2f;
                    float pt = 0;

                    canvas.drawBitmap(backImage, pl, pt, imagePaint);
                    break;
                }
                case BOTTOM: {
                    float pl = (clientWidth - backImage.getWidth()) / 2f;
                    float pt = clientHeight - backImage.getHeight();

                    canvas.drawBitmap(backImage, pl, pt, imagePaint);
                    break;
                }
                default:
                    // tile the image over the whole view
                    float x, y;
                    // The last row and column of tiles may extend past the view and are cut off by
                    // the clip above.
                    for (y = 0; y < clientHeight; y += backImage.getHeight()) {
                        for (x = 0; x < clientWidth; x += backImage.getWidth()) {
                            canvas.drawBitmap(backImage, x, y, imagePaint);
                        }
                    }

                    break;
            }
        } catch (Exception ignored) {
        } finally {
            canvas.restore();
        }
    }

    private int getImageCount() {
        return imageCount;
    }

    /**
     * Sums of 5 or less fall back to the line height, and Paint.ascent() is negative. 3 is
     * returned only when measuring throws.
     */
    private float getRubyTextHeight() {
        try {
            float height;
            if (textPaint == null) height = getLineHeight();
            else {
                height = textPaint.ascent() + textPaint.descent();
                if (height <= 5) height = getLineHeight();
            }

            return height;
        } catch (Exception ignored) {
        }

        return 3;
    }

    private float getRubyTextWidth() {
        try {
            float width;
            if (textPaint == null) width = getLineHeight();
            else {
                width = textPaint.ascent() + textPaint.descent();
                if (width <= 5) width = getLineHeight();
            }

            return width;
        } catch (Exception ignored) {
        }

        return 3;
    }

    private void getTextInfo_Vert() {
        if (!isVertical) return;

        try {
            updateLayout();

            float width;
            if (textPaint == null) width = getLineHeight();
            else {
                width = textPaint.ascent() + textPaint.descent();
                if (width <= 5) width = getLineHeight();
            }

            // offsetY is a percentage of the measured height.
            charHeight2 = width + getExtraSpacing(width);

            updateTextBounds();

            {
                viewMaxWidth = pageRect.width() - getPaddingLeft() - getPaddingRight() - columnCount2 * 2;
                allowOverflow = false;
                viewMaxHeight = pageRect.height() - getPaddingTop() - getPaddingBottom() - lineCount * 2;

                // offsetX is a percentage of the column width. Example: column 40 and offsetX 25
                // give a 10 px gap.
                contentWidth = charHeight2 * getOption().offsetX / 100.0f;

                baseLineHeight = charHeight2;
                charHeight = baseLineHeight + contentWidth;

                if (hasExtraSpace() && rubyEnabled)
                    charHeight += rubyHeight;

                // round the column width up to a whole number, then towards a multiple of 4
                if (charHeight - (int) charHeight != 0) charHeight = (int) charHeight + 1;
                if (charHeight % 4 != 0) charHeight = charHeight + 1;
                if (charHeight % 4 != 0) charHeight = charHeight + 1;
                if (charHeight % 4 != 0) charHeight = charHeight + 1;
                if (charHeight % 4 != 0) charHeight = charHeight + 1;

                textLeft = pageRect.left + getPaddingLeft() + columnCount2 + 2 + charHeight - contentWidth;
                textTop = pageRect.top + getPaddingTop() + lineCount;

                int count = 1;
                if (baseLineHeight > 0) {
                    // Half a gap is added to the width because the last column needs no trailing
                    // gap. Example: width 1000, gap 10 and column 40 give (1000 + 5) / 40 = 25
                    // columns.
                    count = (int) ((viewMaxWidth + contentWidth / 2) / charHeight);
                }

                this.columnCount3 = count;

                if (this.columnCount3 < 1) {
                    this.columnCount3 = 1;
                }

                columnCount = 0;

                float targetWidth = viewMaxWidth;
                float targetHeight = viewMaxHeight;

                // The page height is 75% of the width, never more than the usable height. Example:
                // width 800 and height 500 give 500, not 600.
                float pageHeight = 75 * targetWidth / 100.0f;
                if (pageHeight > targetHeight)
                    pageHeight = targetHeight;

                pageWidth = targetWidth;
                maxPageHeight = pageHeight;

                if (allowOverflow) {
                    if (pageHeight > targetHeight * 30 / 100.0f)
                        maxPageHeight = targetHeight * 30 / 100.0f;
                }

                // The page height may not exceed all columns but one. With a single column this
                // cap is 0, and the 50 minimum below takes over.
                if (maxPageHeight > (this.columnCount3 - 1) * charHeight)
                    maxPageHeight = (this.columnCount3 - 1) * charHeight;

                if (maxPageHeight < 50) maxPageHeight = 50;

                // In image mode each image is one page with a single column.
                if (isImageMode()) {
                    allowOverflow = false;
                    columnCount = 1;
                    this.columnCount3 = 1;

                    pageCount = getImageCount();
                } else {
                    // Rounds up after subtracting the line space. Example: height 300, column 40
                    // and line space 0 give (300 + 39) / 40 = 8.
                    columnCount = (int) ((maxPageHeight + charHeight - 1 - getLineSpace()) / charHeight);
                    if (columnCount < 1) columnCount = 1;

                    // Ceiling division of rows by columns per page, with a floor of 1. Example:
                    // 101 rows at 25 per page give 5 pages, and an empty text still reports 1.
                    pageCount = (rowStarts.size() + this.columnCount3 - 1) / this.columnCount3;
                    if (pageCount < 1) pageCount = 1;
                }
            }
        } catch (Exception ignored) {
        }
    }

    private boolean openLink(String url) {
        if (!ViewerHelper.isViewLink()) return false;

        try {
            String tmp = url.toLowerCase();

            // The prefix check ignores case, but the url is passed on as given.
            if (tmp.startsWith("http://") || tmp.startsWith("https://")) {
                return FileUtils.openBrowser(getContext(), url);
            } else if (tmp.startsWith("mailto:")) {
                return FileUtils.sendMail(getContext(), url);
            }

            if (getFileName().isEmpty()) return false;

            LibraryEntry entry = LibraryEntry.parse(getFileName());
            if (entry == null) return false;

            // keep the anchor part apart from the linked file
            int pos = url.indexOf("#");
            // The fragment keeps its '#'. A url that starts with '#' is left whole, and fragment
            // keeps its earlier value.
            if (pos > 0) {
                fragment = url.substring(pos);
                url = url.substring(0, pos);
            }

            List<String> values = entry.getValues();
            ViewerHelper.settingsHolder().setLinkTarget(getContext(), values, url);

            // These fields are reset before toString() so the returned string carries these
            // values.
            entry.setFloor(-1);
            entry.raiseLevel(0);
            entry.setPriority(0);
            entry.setFileSize(0L);
            entry.setStamp(0L);

            // A link to a file that does not exist returns false before any search.
            if (!new File(entry.getPath()).exists()) return false;

            return findTextFrom(entry.toString());
        } catch (Exception ignored) {
        }

        return false;
    }

    private float getExtraSpacing(float height) {
        if (height == 0) return 0;

        return height * getOption().offsetY / 100.0f;
    }

    private float getCharPadding(float base) {
        if (base == 0) return 0;

        return base * getOption().offsetY / 100.0f;
    }

    /**
     * Hits are moved to the end of the list, so index 0 is always the least recently used entry.
     * The cache is trimmed only on a miss.
     */
    private BitmapInfo findPageImage(int page) {
        {
            try {
                for (int i = 0; i < imageCache.size(); i++) {
                    BitmapInfo info = imageCache.get(i);
                    if (info == null) continue;

                    if (info.index == page) {
                        // move the hit to the end so the oldest entries are trimmed first
                        imageCache.remove(i);
                        imageCache.add(info);

                        return info;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        trimImageCache();

        return null;
    }

    private int getLinePosition(int index) {
        try {
            if (rowStarts == null) return 0;

            // Out-of-range rows resolve to offset 0, the same as the first row.
            if (index < 0 || index > rowStarts.size() - 1) return 0;
            else return rowStarts.get(index);
        } catch (Exception ignored) {
        }

        return 0;
    }

    private void setImageCount(int page) {
        imageCount = page;

        if (imageCount <= 0) hasImages = false;
    }

    private void setImageOnly(boolean v) {
        hasImages = v;

        if (!hasImages) {
            resetImageCount();
        }
    }

    private void setLastPos(int index) {
        try {
            if (index < 0 || index >= getCount()) return;

            int pos = getLinePosition(index);
            int next = pos < getCount() - 1 ? getLinePosition(index + 1) : textBuffer.size();

            // Only lengths at least as long as the current one are stored, so lastPageLength only
            // grows.
            int len = next - pos;
            if (len < lastPageLength) return;

            lastPageLength = len;
        } catch (Exception ignored) {
        }
    }

    private void setTextData_Buffer(TextBuffer data) {
        try {
            if (data.size() <= 0) return;

            // drop trailing line feeds, then end the text with two of them
            for (int n2 = data.size() - 1; n2 >= 0; n2--) {
                if (data.buffer[n2] == '\n') {
                    data.buffer[n2] = '\0';
                    data.count--;
                } else break;
            }

            data.appendChar('\n');
            data.appendChar('\n');

            // text that uses carriage returns only: turn the first ones into line feeds
            int n2 = data.indexOfChar(0, 512, '\r', false);
            if (n2 >= 0 && n2 < data.size() - 1) {
                n2 = data.indexOfChar(0, 512, '\n', false);
                if (n2 < 0) {
                    int i = 0;
                    while (i < data.size() && i < 200) {
                        if (data.buffer[i] == '\r') {
                            data.buffer[i] = '\n';
                        }

                        i++;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps at most 6 entries and recycles the oldest bitmaps first. An entry is removed even if
     * recycling it throws.
     */
    private void trimImageCache() {
        while (true) {
            if (imageCache.size() <= 6) break;

            try {
                BitmapInfo info = imageCache.get(0);
                if (info != null) {
                    if (info.bitmap != null) {
                        info.bitmap.recycle();
                    }
                }
            } catch (Exception ignored) {
            }

            imageCache.remove(0);
        }
    }

    private void resetTextSize2() {
        try {
            setTextSizeScaled(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 10);
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initDefaults() {
        try {
            textPaint = getPaint();

            setZoomEnabled(false);
            setState(BookView.GestureState.NONE);

            gestureDetector = new GestureDetector(getContext(), new GestureListener());
            setOnTouchListener(new TouchListener());

            setOnClickListener(this::onViewClicked);

            // The handler runs on the main looper, so messages are handled on the UI thread.
            setViewHandler(new Handler(Looper.getMainLooper(), this::handleViewMessage));
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the last row whose start offset is at or before start. With align, the row snaps to
     * the first row of its page and is clamped to the last page. Example: row 57 with 20 rows per
     * page gives row 40.
     */
    public int getPageStartLine(int start, boolean align, boolean plus) {
        try {
            if (rowStarts == null) return 0;
            if (textBuffer.isEmpty()) return 0;
            if (start < 0) return 0;

            // The offset is moved to its sentence start before the row search.
            if (plus) {
                start = getSentenceStart(start);
            }

            int row = 0;
            int i, pos;
            for (i = rowStarts.size() - 1; i >= 0; i--) {
                pos = getLinePosition(i);
                if (start >= pos) {
                    row = i;
                    break;
                }
            }

            if (row >= rowStarts.size()) row = rowStarts.size() - 1;
            if (row < 0) row = 0;

            if (align) {
                int maxPage = getPageMax();

                int page = row / getPageLine();
                if (page >= getPageMax()) page = maxPage - 1;
                if (page < 0) page = 0;

                row = page * getPageLine();
            }

            return row;
        } catch (Exception ignored) {
        }

        return 0;
    }

    /**
     * The ruby height is measured at the reset size. finally then applies baseTextSize + 10 dip
     * even if measuring failed.
     */
    public void updateLayout() {
        try {
            resetTextSize();

            // Multiplying by 100 and dividing by 100.0 leaves the value unchanged apart from float
            // rounding.
            rubyHeight = 100 * getRubyTextHeight() / 100.0f;
        } catch (Exception ignored) {
        } finally {
            try {
                resetTextSize2();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * end is exclusive. A null or empty range gives "", and so does a range outside the buffer,
     * because the exception is caught.
     */
    public String getTextRange(TextRange block) {
        String text = "";
        if (block == null) return text;

        int length = block.end - block.start;
        if (length > 0) {
            try {
                text = new String(textBuffer.buffer, block.start, length);
            } catch (Exception ignored) {
            }
        }

        return text;
    }

    public void setTextShadow(float radius, float dx, float dy, int color) {
        try {
            if (textView != null) {
                textView.setShadowLayer(radius, dx, dy, color);
            }
        } catch (Exception ignored) {
        }
    }

    public void setTextSizeScaled(int unit, float textSize) {
        try {
            if (textView != null) {
                textView.setTextSize(unit, textSize);
            }
        } catch (Exception ignored) {
        }
    }

    public void setViewTypeface(Typeface tf, int style) {
        try {
            if (textView != null) {
                textView.setTypeface(tf, style);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void clearFileName() {
        super.clearFileName();

        inComment = false;
    }

    public float getCharWidth(char c) {
        if (c == '\r') return 0;
        if (c == '\n') return 0;

        if (c < 0) c = ' ';
        if (c >= 65536) c = 65535;

        float width;

        try {
            boolean isTab = false;

            // Hangul syllables and Hanja share one cached width each
            if (c == '\t') {
                isTab = true;
                c = ' ';
            } else if (c >= 0xAC00 && c <= 0xD79D) {
                c = '한';
            } else if (BytesCodec.isHanja(c)) {
                c = (char) 0x9f9c;
            }

            // The cache holds widths without padding, and 0 means not measured yet. A char whose
            // measured width is 0 is measured again on every call.
            if ((width = charWidths[c]) <= 0) {
                // In vertical mode, chars above 256 take the fixed column width instead of a
                // measured one.
                if (isVertical && (c > 256)) {
                    width = charHeight2;
                    charWidths[c] = width;
                    width += getCharPadding(width);

                    if (isTab) return 4 * width;
                    else return width;
                }

                if (width <= 0) {
                    if (isVertical && (c > 256))
                        width = charHeight2;
                    else {
                        charBuffer[0] = c;

                        width = textPaint.measureText(charBuffer, 0, 1);
                    }

                    charWidths[c] = width;
                }
            }

            // Example: a cached 20 with offsetY 10 returns 22, and a tab returns 4 * 22 = 88.
            width += getCharPadding(width);

            if (isTab) return 4 * width;
            else return width;
        } catch (Exception ignored) {
            return 0;
        }
    }

    public void updateTextBounds() {
        pageRect.left = 0;
        pageRect.top = 0;
        pageRect.right = clientWidth;
        pageRect.bottom = getHeight();

        int titleHeight = ViewerHelper.getTitleBarHeight();
        // The title bar is taken from the bottom or the top depending on isTitleBarPos.
        if (titleHeight > 0) {
            if (ViewerHelper.isTitleBarPos())
                pageRect.bottom -= titleHeight;
            else pageRect.top = titleHeight;
        }

        // Only the left and right safe insets are applied.
        if (FileUtils.hasSafeInset()) {
            Rect r = FileUtils.getSafeInset();

            if (r.left > 0)
                pageRect.left = r.left;

            if (r.right > 0)
                pageRect.right -= r.right;
        }
    }

    private static class BitmapInfo {
        Bitmap bitmap;
        int index;
        int end;
    }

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
}
