package com.alvario.easyview.ezview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.alvario.ezlib.text.HtmlConverter;
import com.alvario.ezlib.text.HyphenationMode;

import app.book.nav.ByteBuilder;
import app.book.nav.FileFormat;
import app.book.nav.FileUtils;
import app.book.nav.KeyValueStore;
import app.book.nav.TextBuffer;
import q.b.a.encoding.BytesCodec;
import q.b.a.encoding.TextEncoding;
import app.thumbnail.ThumbnailUtils;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds reader state in mutable fields, so each layout helper writes into the shared cellRect and
 * is only meaningful right after it returns true.
 */
public class TEzViewText extends BookView implements Closeable 
{
	private static class BitmapInfo {
		int index;
		int end;
		Bitmap bitmap;
	}

	private static class TextRange {
		int start = 0;
		int end = 0;
		TextRange() {}
		TextRange(int st, int ed) {
			this.start = st;
			this.end = ed;
		}
	}

	private static class Bounds {
		float x = 0;
		float y = 0;
		float width = 0;
		float right = 0;
	}

	public interface Callback {}

	public interface SelectListener {
		void onSelect(String value);

		void onCancel();
	}

	private static final FileFormat DEFAULT_VIEW_MODE = FileFormat.TEXT;
	private static int maxBufferSize = 1024;

	private GestureDetector gestureDetector;
	private FlingRunnable flinger;

	/**
	 * Keys of the form "s"+page mark pages whose image has already been drawn.
	 */
	private final KeyValueStore layoutHelper = new KeyValueStore(); //레이아웃 기억용
	/**
	 * Dash pattern of 3 px drawn, 5 px gap, starting 1 px into the pattern.
	 */
	private final DashPathEffect dashEffect = new DashPathEffect(new float[]{3,5}, 1);
	private final Rect bitmapSrcRect = new Rect();
	private final Rect bitmapDstRect = new Rect();
	private final RectF pageRect = new RectF();
	private final Paint imagePaint = new Paint();
	private final char[] charBuffer = new char[1];
	private final Bounds cellRect = new Bounds();
	private final List<BitmapInfo> imageCache = new ArrayList<>(); //이미지 캐쉬
	private final List<Integer> rowStarts = new ArrayList<Integer>();
	/**
	 * One slot per UTF-16 code unit, so a char can index it directly without range checks.
	 */
	private final float[] charWidths = new float[65536];
	private final TextBuffer textBuffer = new TextBuffer();
	private final ViewSettings option = new ViewSettings();

	public boolean dirty = false;
	public TextEncoding encodeType = TextEncoding.ttAuto;
	private Bitmap backBitmap = null;
	private Canvas backCanvas = null;
	private Bitmap backImage = null;
	private TextRange block = null;
	private String fileTitle = "\u300a";
	private String rightBookMark = "\u300b";
	private Paint textPaint = null;

	private TextEncoding encodeType2 = encodeType;
	private float rubyHeight = 0;
	private int charOffset = 0;
	private int lastPageLength = 0;

	private int pageIndex = 0;
	private float contentWidth = 0;
	private float charHeight = 0;
	private float baseLineHeight = 0;
	private float charHeight2 = 0;
	private float textLeft = 0;
	private float textTop = 0;
	private int columnCount2 = 0;
	private int lineCount = 0;
	private int marginSplit = 0;
	private int indentX = 0;
	private int columnCount3 = 0;
	private int pageCount = 0;

	private float baseTextSize = -1.0f;
	private String textColorSpec = "#FFFFFFFF";
	private int lockDepth = 0;
	private int defaultColor = 0;
	private int dragStartX = 0;
	private int activeColor = 0;
	private boolean allowOverflow = false;
	private int lastPage = 0;
	private boolean rubyEnabled = false;

	private boolean imageMode = true;
	private boolean hasRubyFlag = false;
	private int imageWidth = 0;
	private int count = 0;
	private float pageWidth = 0;
	private float columnHeight = 0;
	private int columnCount = 0;
	private int highlightLine = -1;
	private boolean isVertical = false;
	private HyphenationMode defaultWritingMode = HyphenationMode.AUTO;
	private HyphenationMode layoutMode = defaultWritingMode;
	private float lineIndentOffset = 0;
	private float justifyGap = 0;
	private int lastImagePage = -1;
	private int focusIndex = -1;
	private boolean computing = true;

	private float downX = -1;
	private float downY = -1;
	private float pinchSlope = 0.5f;

	private boolean needsLayout = false;
	private boolean flingStarted = false;
	private boolean busy = false;
	private boolean drawing = false;
	private boolean contentReady = false;
	private boolean hasImages = false;
	private int imageCount = 0;
	/**
	 * These are volatile so writes made on one thread are seen by image-load callbacks running on
	 * another.
	 */
	private volatile boolean inComment = false;
	private volatile boolean commentActive = false;
	private volatile boolean isDestroyed = false;

	private TextView textView = null;
	private boolean ignoreNextTap = false;
	private MotionEvent lastTouchEvent = null;
	private String selectedText = "";
	private String searchKeyword = "";
	private String statusText = "";
	private SelectListener listener = null;
	private int extraSpacing = 0;

	public TEzViewText(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		new ByteBuilder(16);
		initDefaults();
	}

	private void resetTextSize() {
		try {
			// With the default baseTextSize of -1 this gives 3*9/5 = 5.4; a base of 20 gives 18.
			setTextSizeScaled(1, 3.0f * (baseTextSize + 10) / 5.0f);
		}
		catch (Exception ignore) {}
	}

	private String extractWord(char[] ca, int offset, int len) {
		// Reset first so a non-Latin result never carries the previous word's spacing.
		extraSpacing = 0;
		try {
			if (BytesCodec.isLatinChar(ca[offset])) { //영문
				// A Latin run is returned whole and extraSpacing counts the extra characters, so a
				// 5-letter run gives 4. Any other char is converted and returned alone.
				extraSpacing = len-1;
				return new String(ca, offset, len);
			}
			else {
				char new_ch = convertChar(ca[offset]);
				charBuffer[0] = new_ch;
				return new String(charBuffer,0,1);
			}
		}
		catch (Exception ignore) {
			// An offset outside the array, or any other exception, yields a single space.
			return " ";
		}
	}

	/**
	 * Fills cellRect for line i. It returns false without touching cellRect on the first half of a
	 * single page, past the last page, or beyond three lines past the page's line count.
	 */
	private boolean layoutRightLine(boolean isFirst, int i, int pageIdx) {
		if (isFirst && !allowOverflow) return false;
		if (pageIdx >= getCount()) return false;
		if (i < getCount() && i < getPageLine()+3) {
			cellRect.width = pageRect.width();
			cellRect.x = columnCount2;
			cellRect.y = pageRect.top + lineCount - (0.25f * charHeight2);
			cellRect.y += charHeight2;
			cellRect.right = pageRect.right;
			if (isFirst) {
				cellRect.x = pageRect.left + pageRect.width()/2 + indentX;
			}
			if (allowOverflow && getBidiMode()==PageDirection.RIGHT_LEFT) {
				cellRect.x = pageRect.left + pageRect.width()/2 + indentX;
				if (isFirst) cellRect.x = pageRect.left + columnCount2;
			}
			// Columns step rightwards by charHeight per line, shifted by the fling offset.
			cellRect.x += i*charHeight + flingCount;

			if (isIndentLine(pageIdx)) { //들여쓰기
				if (isVertical) cellRect.y += getIndentSize();
				else cellRect.x += getIndentSize();
			}
			return true;
		}
		return false;
	}

	private void updateLayoutSize(String key, float frameWidth, float frameHeight) {
		textPaint = getPaint();
		try {
			textPaint.setColor(getTextColors().getDefaultColor());
			textPaint.setTextSize(getTextSize());
		}
		catch (Exception ignore) {}

		// Passing -1 for both sizes means re-layout at the current client size.
		if (frameWidth == -1 && frameHeight == -1) {
			frameWidth = clientWidth;
			frameHeight = clientHeight;
		}

		// A non-positive width aborts before the stored client size is replaced.
		if (frameWidth <= 0) return;

		clientWidth = frameWidth;
		clientHeight = frameHeight;
		BytesCodec.reset();

		layoutText();
	}

	private boolean layoutCenterLine(boolean isFirst, int i, int pageIdx) {
		if (isFirst && !allowOverflow) return false;
		if (pageIdx >= getCount()) return false;
		if (i < getCount() && i < (getPageLine()+3)) {
			cellRect.x = textLeft;
			cellRect.y = (pageRect.top + lineCount) - (charHeight2 * 2 / 7) + charHeight2;
			cellRect.y = cellRect.y + i*baseLineHeight + flingCount;
			if (hasExtraSpace()) {
				cellRect.y += rubyHeight;
			}
			cellRect.right = pageRect.right;
			if (allowOverflow && !isFirst) {
				cellRect.right = pageRect.left + pageRect.width()/2;
			}
			if (isFirst) {
				cellRect.x = pageRect.left + pageRect.width()/2 + indentX;
			}
			if (allowOverflow && getBidiMode()==PageDirection.RIGHT_LEFT) {
				cellRect.x = pageRect.left + pageRect.width()/2 + indentX;
				if (isFirst) cellRect.x = textLeft;
			}

			if (isIndentLine(pageIdx)) { //들여쓰기
				cellRect.x += getIndentSize();
			}
			return true;
		}
		return false;
	}

	private boolean layoutLeftLine(boolean isFirst, int i, int pageIdx) {
		if (isFirst && !allowOverflow) return false;
		if (pageIdx >= getCount()) return false;
		if (i < getCount() && i < (getPageLine()+3)) {
			cellRect.width = pageRect.width();
			cellRect.x = pageRect.left + pageRect.width() - columnCount2;
			cellRect.y = pageRect.top + lineCount - (0.25f * charHeight2);
			cellRect.y += charHeight2;
			cellRect.right = pageRect.right;
			if (allowOverflow) {
				cellRect.width = pageRect.width()/2;
				cellRect.x = (pageRect.left + pageRect.width()/2) - indentX;
				if (isFirst) cellRect.x = pageRect.left + pageRect.width() - columnCount2;
			}
			// Columns step leftwards, so line i lies i*charHeight further from the right edge.
			cellRect.x -= ((i * charHeight) + charHeight2 + flingCount);

			if (hasRubySpace() && rubyEnabled) {
				cellRect.x -= rubyHeight - 3.0f;
			}

			if (isIndentLine(pageIdx)) { //들여쓰기
				if (isVertical) cellRect.y += getIndentSize();
				else cellRect.x += getIndentSize();
			}
			return true;
		}
		return false;
	}

	private boolean drawImagePage(int page, int line, boolean isFirst) {
		if (!isDrawable()) return false;
		// The "s" mark is set before the bitmap is drawn, so a page whose draw throws is not tried
		// again until the mark is cleared.
		if (layoutHelper.getInt("s"+page)>0) return false; //이미 그린 이미지는 건너 뜀

		BitmapInfo imageInfo = findPageImage(page);
		if (imageInfo==null) return false;
		if (imageInfo.bitmap != null) {

			if (isImageMode()) {
				loadImageAt(getPage());
				return true;
			}

			float maxWidth = (clientWidth - (getMarginWidth() * 2));
			getMarginHeight();
			float areaHeight = columnCount * baseLineHeight;
			float maxHeight = columnCount * baseLineHeight + getLineSpace();
			int count_threshold = getCount() - columnCount - 1;
			if (allowOverflow) maxWidth = clientWidth/2.0f - getMarginWidth() - indentX;
			boolean isFullWidthMode = false;

			if (isImageMode()) {
				isFullWidthMode = true;
				allowOverflow = false;
				indentX = 0;
				isFirst = false;
			}
			if (isFullWidthMode) {
				maxWidth = clientWidth;
				areaHeight = clientHeight;
				pageWidth = maxWidth;
				maxHeight = areaHeight;
			} else {
				if (isImageMode()) {
					maxWidth = clientWidth;
					areaHeight = clientHeight;
					if (allowOverflow) maxWidth /= 2;
					pageWidth = maxWidth;
					maxHeight = areaHeight;
				}
			}

			int orgW = imageInfo.bitmap.getWidth();
			int orgH = imageInfo.bitmap.getHeight();
			// The smaller ratio keeps the aspect ratio inside both limits. For example, 800x600
			// into 400x600 gives 0.5 and 0.5 against 1.0, so the image is drawn at 400x300.
			float ratioW = (maxWidth / orgW);
			float ratioH = (maxHeight / orgH);
			float ratioWH = ratioW;
			if (ratioW > ratioH) ratioWH = ratioH;
			orgW = (int) (orgW * ratioWH);
			orgH = (int) (ratioWH * orgH);

			float scrollW = textLeft;
			float scrollH = textTop;
			float lineTop = textTop - (int) baseLineHeight + baseLineHeight * line;
			float imageLeft;
			float imageTop;

			if (isVertical) { //세로...
				float lineLeft = textLeft - (int) charHeight + line * charHeight;
				if (isFullWidthMode) scrollH = 0;
				if (isFirst) scrollH = (pageRect.top + (pageRect.height() / 2)) + (isFullWidthMode ? 0 : indentX);
				if (allowOverflow && getBidiMode()==PageDirection.RIGHT_LEFT) {
					scrollH = (pageRect.top + (pageRect.height() / 2)) + (isFullWidthMode ? 0 : indentX);
					if (isFirst) scrollH = isFullWidthMode ? pageRect.top : textTop;
				}
				imageTop = scrollH + ((pageRect.height() - orgH) / 2); //세로 센터
				if (isFullWidthMode || page > 0) imageTop += ((areaHeight-orgH)/2);
				if (isFullWidthMode) imageTop = ((areaHeight - orgH) / 2);
				if (layoutMode == HyphenationMode.VERT_RTL) { //우->좌 (오른쪽 기준)
					float right = lineLeft + flingCount;
					// Right-to-left columns are mirrored against the client width.
					imageLeft = clientWidth - (right + orgW);
				} else { //좌->우 (왼쪽 기준)
					imageLeft = flingCount + lineLeft;
				}
				// The image is skipped only when it lies wholly before the left edge; partly
				// visible images are still drawn.
				if (imageLeft < 0) if (imageLeft+orgW < 0) return false; //벗어나면 건너 뜀
			} else { //가로...
				if (isFullWidthMode) scrollW = 0;
				if (isFirst) scrollW = (pageRect.left + (pageRect.width() / 2)) + (isFullWidthMode ? 0 : indentX);
				if (allowOverflow && getBidiMode()==PageDirection.RIGHT_LEFT) {
					scrollW = (pageRect.left + (pageRect.width() / 2)) + (isFullWidthMode ? 0 : indentX);
					if (isFirst) scrollW = isFullWidthMode ? pageRect.left : textLeft;
				}
				imageLeft = ((pageWidth - orgW) / 2) + scrollW; //가로 센터
				if (isFullWidthMode) imageTop = ((areaHeight-orgH)/2);
				else if (isFullWidthMode || page > 0) imageTop = lineTop + ((areaHeight-orgH)/2);
				else imageTop = lineTop;
				imageTop += flingCount;
				if (imageTop < 0) if (imageTop+orgH < 0) return false; //벗어나면 건너 뜀
			}

			layoutHelper.put("s"+page, "1"); //이미지 1회만 표시 (중복 방지)
			Rect srcRect = new Rect();
			Rect destRect = new Rect();
			srcRect.left = 0; srcRect.top = 0; srcRect.right = imageInfo.bitmap.getWidth(); srcRect.bottom = imageInfo.bitmap.getHeight();
			destRect.left = (int) imageLeft; destRect.top = (int) imageTop; destRect.right = destRect.left+orgW; destRect.bottom = destRect.top+orgH;
			try {
				backCanvas.drawBitmap(imageInfo.bitmap, srcRect, destRect, textPaint);
			} catch (Exception ignore) {}
			return true;
		}

		return false;
	}

	private KeyAction hitTest(MotionEvent e) {
		return getTouchInfo(DEFAULT_VIEW_MODE, e);
	}

	private boolean loadImageFromFile(Canvas canvas, int page, float scrollH, float scrollW, String filePath) {
		if (isDestroyed) return false;
		BitmapInfo imageInfo = findPageImage(page);
		// A page already in the cache is never fetched twice; true only means a load was started,
		// not that anything was drawn.
		if (imageInfo != null) return false;

		if (!new File(filePath).exists()) return false;
		if (isImageMode()) {
			loadImageAt(page);
			return true;
		}

		Glide.with(this).asBitmap().load(filePath).into(new CustomTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
				try {
					ThumbnailUtils.saveThumbnail(getContext(), getFileName(), resource, 0);
					// The load finishes later, so the result is dropped if the back buffer is gone
					// by then.
					if (backBitmap==null) return;
					if (backCanvas==null) return;
					Bitmap bitmap = Bitmap.createBitmap(resource);
					if (isImageMode()) {
						putPageImage(page, (int) scrollW, bitmap);
						if (page==getPage())
							getView().setImageBitmap(resource);
					}
					else {
						putPageImage(page, (int) scrollW, bitmap);
						sendViewMessage(900099);
					}
				}
				catch (Exception ignore) {}
			}

			@Override
			public void onLoadCleared(Drawable placeholder) {
			}
		});

		return true;
	}

	private boolean loadImageAt(int pageIndex) {
		if (!isImageMode()) return false;

		try {
			// Clamps into 0..count-1; with no images the index ends at 0.
			if (pageIndex >= getImageCount()) pageIndex = getImageCount()-1;
			if (pageIndex < 0) pageIndex = 0;

			KeyValueStore imageUrls = HtmlConverter.getImageUrls();
			if (imageUrls==null) {
				return false;
			}
			String.format(Locale.getDefault(), "%05d", pageIndex + 1);
			String filePath = imageUrls.valueAt(pageIndex);
			if (filePath.isEmpty()) return false;

			if (!new File(filePath).exists()) return false;
			FileUtils.prepareFile(filePath);

			// A final copy is needed because pageIndex is reassigned above and the anonymous class
			// can only capture effectively final locals.
			final int pageIndex2 = pageIndex;

			Glide.with(this)
					.asBitmap()
					.load(filePath)
					.into(new CustomTarget<Bitmap>() {
						@Override
						public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
							try {
								ThumbnailUtils.saveThumbnail(getContext(), getFileName(), bitmap, pageIndex2);

								if (backBitmap == null) createBackBuffer();
								if (backBitmap==null) return;
								if (backCanvas==null) return;

								getView().setImageBitmap(bitmap);
								sendRootMessageDelayed(2501, 10L);
							}
							catch (Exception ignore) {}
						}
						@Override
						public void onLoadFailed(Drawable errorDrawable) {
							super.onLoadFailed(errorDrawable);
						}
						@Override
						public void onLoadCleared(Drawable placeholder) { }
					});
		}
		catch (Exception ignore) {}

		// Early checks return false, but an exception inside the try still ends here with true.
		return true;
	}

	/**
	 * Rewrites input in place, collapsing every run of space or blank characters to at most one
	 * character. If an exception is thrown, input keeps only what was appended so far.
	 */
	private void breakLines(TextBuffer input, boolean includeLastWord) {
		try {
			TextBuffer spacedTxt = new TextBuffer();
			TextBuffer ba = new TextBuffer();
			spacedTxt.set(input);
			// After trimming, the appended '\n' is the only trailing character left for the loop
			// to handle.
			spacedTxt.trimRight();
			spacedTxt.appendChar('\n');
			input.clear();

			boolean collecting = false;
			for(int i=0; i<spacedTxt.size(); i++) {
				if(FileUtils.isSpaceChar(spacedTxt.buffer[i]) || FileUtils.isBlankChar(spacedTxt.buffer[i], false)) {
					ba.appendChar(spacedTxt.buffer[i]);
					collecting = true;
				} else {
					if(ba.size()>0) {
						// An ideographic space or tab at the start of a run becomes a plain space,
						// so a run that trims to nothing is emitted as " ".
						ba.replaceFirstChar(0,'\u3000',' ',false);
						ba.replaceFirstChar(0,'\t',' ',false);
						String word = ba.asString().trim();
						if (word.isEmpty()) word = " ";

						String replacement = " ";
						// A run of only hyphens, or a lone bracket, becomes a space unless a word
						// character follows the hyphens.
						if ((!isAllChar(word,'-') || FileUtils.isWordChar(spacedTxt.buffer[i]))
								&& !word.equals("(") && !word.equals(")") && !word.equals("[") && !word.equals("]")) {
							replacement = word;
						}
						ba.setString(replacement);

						if(ba.size()>0) {
							// Only the first character of the replacement is kept; "a\t\tb"
							// becomes "a b".
							input.appendChar(ba.buffer[0]);
						}
						ba.clear();
					}
					input.appendChar(spacedTxt.buffer[i]);
					collecting = false;
				}
			}
			// Flushes a run still pending when the text ends in spaces or blanks.
			if(collecting && ba.size()>0) {
				ba.replaceFirstChar(0,'\u3000',' ',false);
				ba.replaceFirstChar(0,'\t',' ',false);
				String word = ba.asString().trim();
				if (word.isEmpty()) word = " ";
				ba.setString(word);

				if (ba.size()>0) {
					input.appendChar(ba.buffer[0]);
				}

				ba.clear();
			}
		}
		catch (Exception ignore) {}
	}

	private void putPageImage(int index, int pageIndex, Bitmap bitmap) {
		BitmapInfo imageInfo = findPageImage(index);
		// An existing entry for the index is overwritten; the cache is trimmed only before a new
		// entry is added.
		if (imageInfo==null) {
			trimImageCache();
			imageInfo = new BitmapInfo();
			imageCache.add(imageInfo);
		}
		imageInfo.bitmap = bitmap;
		imageInfo.index = index;
		imageInfo.end = pageIndex;
	}

	private void markUpdated() {
		imageCount++;
	}

	private void createBackBuffer() {
		try {
			int w = getWidth();
			int h = getHeight();
			// Before the view is measured its size is 0, so the root size is used instead.
			if (w<=0) w = getRootWidth();
			if (h<=0) h = getRootHeight();
			if (w<=0 || h<=0) return;

			// The buffer is 1.5 times the view height; 1080x1920 gives 1080x2880 ARGB_8888, about
			// 12.4 MB.
			backBitmap = Bitmap.createBitmap(w, (h*3/2), Bitmap.Config.ARGB_8888);
			backCanvas = new Canvas(backBitmap);
		}
		catch (Exception e) {
			// Leaves both null so the null checks in the image callbacks skip drawing.
			backBitmap = null;
			backCanvas = null;
		}
	}

	private void resetLineIndex() {
		lastPageLength = 0;
	}

	private void updateAutoScroll(boolean removeDelay) {
		if (getAutoScrollType()==ScrollUnit.PIXEL) { //픽셀 모드
			pendingY = 0;
			// Pixel mode spreads the delay over the page height in pixels.
			pendingX = (int) (autoScrollDelay / (baseLineHeight * getPageLine()));
		} else if (getAutoScrollType()==ScrollUnit.LINE) { //줄 모드
			pendingY = 2000;
			int pageLine = getPageLine();
			if (pageLine<=0) pageLine = 1;
			// Line mode spreads the delay per line; 6000 over 20 lines gives 300. A line count of
			// 0 is treated as 1.
			pendingX = autoScrollDelay/pageLine;
		} else if (getAutoScrollType()==ScrollUnit.PAGE) { //페이지 모드
			pendingY = autoScrollDelay;
			pendingX = autoScrollDelay;
		}
		// Without removeDelay, pendingY is always cleared whatever the mode set.
		if (!removeDelay) pendingY = 0;
		if (isGesturing()) {
			pendingTime = (System.currentTimeMillis()+pendingX);
		}
	}

	/**
	 * Both the flag and a nonzero image count are required.
	 */
	private boolean isImageMode() { return hasImages && getImageCount() > 0; }

	private void applyTextArrange(TextBuffer text) {
		EditAction arrangeType = getTextArrangeType();
		if (arrangeType == EditAction.NONE) return;
		if (text.isEmpty()) return;
		// ALL rearranges before deleting blank lines; empty text is never touched.
		if (arrangeType==EditAction.REARRANGE) rearrangeLines(text);
		else if (arrangeType==EditAction.DELETE_LINE) deleteBlankLines(text);
		else if (arrangeType==EditAction.ALL) { rearrangeLines(text); deleteBlankLines(text); }
	}

	/**
	 * An empty string counts as made only of aChar.
	 */
	private boolean isAllChar(String inputStr, char aChar) {
		TextBuffer ba = new TextBuffer(inputStr);
		for(int i=0; i<ba.size(); i++)
		{
			if(ba.buffer[i]!=aChar)
				return false;
		}
		return true;
	}
}
