package com.alvario.easyview.ezview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.alvario.easyview.resource.R;
import com.alvario.easyview.support.ConfirmPolicy;
import com.alvario.easyview.support.DocumentFiles;
import com.alvario.easyview.support.PageSelector;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.RecentList;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.ezlib.text.HtmlConverter;
import com.alvario.ezlib.text.HyphenationMode;
import com.alvario.ezlib.text.TagType;

import app.book.nav.BookNavigator;
import app.book.nav.ByteBuilder;
import app.book.nav.FileFormat;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.KeyValueStore;
import app.book.nav.LibraryEntry;
import app.book.nav.TextBuffer;
import app.book.nav.TextChunk;
import app.task.TaskQueues;
import app.thumbnail.GrayscaleTransformation;
import app.thumbnail.ThumbnailUtils;

import q.b.a.encoding.BytesCodec;
import q.b.a.encoding.TextEncoding;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Paged text view. rowStarts holds one entry per laid-out row, and pageIndex is the index of the
 * top visible row, not a page number. Pages are fixed runs of getPageLine() rows.
 * Text page view that turns pages, scrolls rows, and changes font size, line spacing and
 * brightness from touch gestures.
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


    /**
     * The rectangle of the current line's cell. The draw loops start from its left and top, and
     * the horizontal loop uses its right edge to clamp rubies.
     */
    private static class Bounds {
        float left = 0.f;
        float top = 0.f;
        float bottom = 0.f;
        float right = 0.f;
        float width = 0.f;
    }

	public static interface Callback{
		void onSelect(String selectedText);
		void onCancel();
	}



    public interface Marker {
    }


	private static final FileFormat DEFAULT_VIEW_MODE = FileFormat.TEXT;

	/**
	 * Default chunk length for TTS. It is shared by all instances and only lowered in getPageText.
	 */
	private static int maxBufferSize = 1024;


	private GestureDetector gestureDetector;

	private FlingRunnable flinger;


	/**
	 * Keys of the form "s"+page mark pages whose image has already been drawn.
	 */
	private final KeyValueStore layoutHelper = new KeyValueStore();
 //레이아웃 기억용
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

	private final List<BitmapInfo> imageCache = new ArrayList<>();
 //이미지 캐쉬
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



	private int marginSplit = 0;

	private int indentX = 0;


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

	private Callback listener = null;

	private int extraSpacing = 0;

    private float glyphHeight;

    private int firstLine;

    private int rubyColor;

    private int maxNewlinesAfterImage;

    private float charSpacing;

    private volatile boolean isHitTesting;

    private String commentKey;

    private String commentValue;

    private String fragment;

    private float maxPageHeight;

	private static int defaultBufferSize = 1024;

	private final RectF rt = new RectF();


	public boolean forceRedraw;

	private Canvas canvas;

	private Paint p;

	private float lineSpacing;

	private int visibleLines;

	private float marginLeft;

	private float marginTop;

	private float marginRight;

	private float marginBottom;

	private int startOffset;

	private int endOffset;



	private boolean layoutPending;

	private boolean touchMoved;

	private boolean longPressed;

	private int touchSlop;

	private boolean dragging;

	private MotionEvent downEvent;

	private String searchText;

	private String lastFileName;

	private String pendingText;

	private int searchIndex;

    private int marginWidth;

    private int pageLines;

    private boolean ttsError;

    private float lineGap;

    private int highlightColor;



    private String orig_color;

    private boolean splitView;

    private int dividerColor;

    private int marginHeight;


    private int backgroundColor;

    private int textOffset;

    private int lastPosition;

    private int openedOffset;

    private boolean zoomPage;
 // 배경 이미지
  private TextRange currentLineRange;
 // 글자 색상 문자열
  private int loadState;
 // 로드된 문서 플래그
  private boolean redrawPending;

  private int scrollDelta;
 // 이벤트 리스너
  private int fontLoadCount;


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


	/**
	 * Length of the run of Latin letters starting at pos and ending before end or a marker; at
	 * least 1, so a non-Latin char is taken alone.
	 */
	private int latinRunLength(int pos, int end) {
		int i = pos;
		while (i < end && i < textBuffer.size() && textBuffer.data[i] != '\u007F' && BytesCodec.isLatinChar(textBuffer.data[i])) i++;
		return Math.max(1, i - pos);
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
			cellRect.left = marginWidth;
			cellRect.top = pageRect.top + marginHeight - (0.25f * charHeight2);
			cellRect.top += charHeight2;
			cellRect.right = pageRect.right;
			if (isFirst) {
				cellRect.left = pageRect.left + pageRect.width()/2 + indentX;
			}
			if (allowOverflow && getBidiMode()==PageDirection.RIGHT_LEFT) {
				cellRect.left = pageRect.left + pageRect.width()/2 + indentX;
				if (isFirst) cellRect.left = pageRect.left + marginWidth;
			}
			// Columns step rightwards by charHeight per line, shifted by the fling offset.
			cellRect.left += i*charHeight + flingCount;

			if (isIndentLine(pageIdx)) { //들여쓰기
				if (isVertical) cellRect.top += getIndentSize();
				else cellRect.left += getIndentSize();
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
			cellRect.left = textLeft;
			cellRect.top = (pageRect.top + marginHeight) - (charHeight2 * 2 / 7) + charHeight2;
			cellRect.top = cellRect.top + i*baseLineHeight + flingCount;
			if (hasExtraSpace()) {
				cellRect.top += rubyHeight;
			}
			cellRect.right = pageRect.right;
			if (allowOverflow && !isFirst) {
				cellRect.right = pageRect.left + pageRect.width()/2;
			}
			if (isFirst) {
				cellRect.left = pageRect.left + pageRect.width()/2 + indentX;
			}
			if (allowOverflow && getBidiMode()==PageDirection.RIGHT_LEFT) {
				cellRect.left = pageRect.left + pageRect.width()/2 + indentX;
				if (isFirst) cellRect.left = textLeft;
			}

			if (isIndentLine(pageIdx)) { //들여쓰기
				cellRect.left += getIndentSize();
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
			cellRect.left = pageRect.left + pageRect.width() - marginWidth;
			cellRect.top = pageRect.top + marginHeight - (0.25f * charHeight2);
			cellRect.top += charHeight2;
			cellRect.right = pageRect.right;
			if (allowOverflow) {
				cellRect.width = pageRect.width()/2;
				cellRect.left = (pageRect.left + pageRect.width()/2) - indentX;
				if (isFirst) cellRect.left = pageRect.left + pageRect.width() - marginWidth;
			}
			// Columns step leftwards, so line i lies i*charHeight further from the right edge.
			cellRect.left -= ((i * charHeight) + charHeight2 + flingCount);

			if (hasExtraSpace() && rubyEnabled) {
				cellRect.left -= rubyHeight - 3.0f;
			}

			if (isIndentLine(pageIdx)) { //들여쓰기
				if (isVertical) cellRect.top += getIndentSize();
				else cellRect.left += getIndentSize();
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
			spacedTxt.setBuffer(input);
			// After trimming, the appended '\n' is the only trailing character left for the loop
			// to handle.
			spacedTxt.trimRight();
			spacedTxt.appendChar('\n');
			input.clear();

			boolean collecting = false;
			for(int i=0; i<spacedTxt.size(); i++) {
				if(FileUtils.isSpaceChar(spacedTxt.data[i]) || FileUtils.isBlankChar(spacedTxt.data[i], false)) {
					ba.appendChar(spacedTxt.data[i]);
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
						if ((!isAllChar(word,'-') || FileUtils.isWordChar(spacedTxt.data[i]))
								&& !word.equals("(") && !word.equals(")") && !word.equals("[") && !word.equals("]")) {
							replacement = word;
						}
						ba.setString(replacement);

						if(ba.size()>0) {
							// Only the first character of the replacement is kept; "a\t\tb"
							// becomes "a b".
							input.appendChar(ba.data[0]);
						}
						ba.clear();
					}
					input.appendChar(spacedTxt.data[i]);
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
					input.appendChar(ba.data[0]);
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
			if(ba.data[i]!=aChar)
				return false;
		}
		return true;
	}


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
            if (textBuffer.data[ptr] == lf || textBuffer.data[ptr] == cr) {
                if (textBuffer.data[ptr] == cr) countCr++;
                else countLf++;
            }
        }

        // Lines are split on CR only when no LF was seen
        boolean crOnly = (countCr > 0 && countLf == 0);
        // The lines are read from a copy because textBuffer is cleared and refilled with the
        // result.
        TextBuffer src = new TextBuffer();
        src.setChars(textBuffer.data, textBuffer.size());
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
                textBuffer.appendChars2(src.data, srcStart, pos);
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
            if (textBuffer.data[checkPos] == '\n') return true;

            checkPos -= 7;
            return HtmlConverter.getMarkerType(textBuffer.data, checkPos + 1) == TagType.RUBY
                && checkPos >= 0
                && textBuffer.data[checkPos] == '\n';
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
                TagType mkrID = HtmlConverter.getMarkerType(textBuffer.data, posR);
                if (mkrID == TagType.IMG) {
                    // Copying the marker whole keeps its 5-character key at offset 2 intact for
                    // getMarkerType and the draw loops.
                    System.arraycopy(textBuffer.data, posR, textBuffer.data, posW, mkrLen);
                    posW += mkrLen;
                    posR += mkrLen;

                    // keep up to maxNewlinesAfterImage newlines after an image
                    if (maxNewlinesAfterImage > 0) {
                        int copyCount = 0;
                        int searchLimit = maxNewlinesAfterImage + posR;
                        for (int i = posR; i < searchLimit && i < textBuffer.size(); i++) {
                            if (textBuffer.data[i] == '\n') copyCount++;
                            else break;
                            if (copyCount >= maxNewlinesAfterImage) break;
                        }
                        if (copyCount > 0) {
                            System.arraycopy(textBuffer.data, posR, textBuffer.data, posW, copyCount);
                            posW += copyCount;
                        }
                        posR += copyCount;
                    }
                } else if (mkrID == TagType.RUBY || mkrID == TagType.CMT_BEG || mkrID == TagType.CMT_END) {
                    System.arraycopy(textBuffer.data, posR, textBuffer.data, posW, mkrLen);
                    posW += mkrLen;
                    posR += mkrLen;
                } else {
                    // A newline at position 0 is never joined, so the buffer[posR - 1] look-backs
                    // below stay in range.
                    if (posR > 0 && (textBuffer.data[posR] == '\r' || textBuffer.data[posR] == '\n')) {
                        boolean crFlag = textBuffer.data[posR] == '\r';

                        // A line end right after a word character becomes a space. With CR+LF,
                        // both characters become spaces, and the collapse step below leaves one.
                        if (isWordChar(textBuffer.data[posR - 1])) {
                            textBuffer.data[posR] = ' ';
                            if (crFlag && posR + 1 < textBuffer.size() && textBuffer.data[posR + 1] == '\n') {
                                textBuffer.data[posR + 1] = ' ';
                                posR++;
                            }
                        } else if ((posR + 1 < textBuffer.size() && textBuffer.data[posR + 1] == '\r' && crFlag) || (posR + 1 < textBuffer.size() && textBuffer.data[posR + 1] == '\n' && !crFlag)) {
                            // blank line follows: keep the newline
                        } else if (posR + 3 < textBuffer.size() && textBuffer.data[posR + 1] == '\n' && textBuffer.data[posR + 2] == '\r' && textBuffer.data[posR + 3] == '\n') {
                            // blank CR+LF line follows: keep the newline
                        } else {
                            // A newline after another newline or after punctuation is kept.
                            // Otherwise it is skipped, which joins the two lines directly.
                            if (!(textBuffer.data[posR - 1] == '\r' || textBuffer.data[posR - 1] == '\n' || isPunctuation(textBuffer.data[posR - 1]))) {
                                posR++;
                                if (crFlag && textBuffer.data[posR] == '\n') posR++;
                            }
                        }
                    }

                    // The first space of a run is written; every following FileUtils.isSpace
                    // character is dropped.
                    if (posR < textBuffer.size() && textBuffer.data[posR] == ' ') {
                        textBuffer.data[posW++] = textBuffer.data[posR++];
                        while (posR < textBuffer.size() && FileUtils.isSpace(textBuffer.data[posR])) posR++;
                    } else {
                        if (posR < textBuffer.size()) textBuffer.data[posW] = textBuffer.data[posR];
                        posW++;
                        posR++;
                    }
                }
            }
            // This runs only if the loop finishes. If an exception is swallowed, count keeps its
            // old value.
            textBuffer.length = posW;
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
                if (layoutMode == HyphenationMode.VERT_LTR) {
                    if (!layoutRightLine(includeMargin, startPos, lineNo)) return false;
                } else {
                    if (!layoutLeftLine(includeMargin, startPos, lineNo)) return false;
                }
                return drawVerticalLines(canvas, includeMargin, startPos, lineNo, textPaint);
            }
            if (!layoutCenterLine(includeMargin, startPos, lineNo)) return false;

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
                TagType markerID = HtmlConverter.getMarkerType(textBuffer.data, pos);

                // RUBY
                if (markerID == TagType.RUBY) {
                    TextBuffer tmp = new TextBuffer();
                    tmp.appendChars2(textBuffer.data, pos + 2, 5);
                    rubyBuf = tmp.asString();
                    pos += 7;
                    hasRubyFlag = true;
                    continue;
                }

                // IMAGE
                if (markerID == TagType.IMG) {
                    TextBuffer tmpImg = new TextBuffer();
                    tmpImg.appendChars2(textBuffer.data, pos + 2, 5);
                    String imageName = tmpImg.asString();
                    pos += 7;
                    if (isDrawable()) {
                        loadImageFromFile(canvas, lineNo, lineLeftX, lineTopY, HtmlConverter.getImageUrls().getString(imageName));
                    }
                    continue;
                }

                // COMMENT BEG / END
                if (markerID == TagType.CMT_BEG) {
                    TextBuffer tmpCmt = new TextBuffer();
                    tmpCmt.appendChars2(textBuffer.data, pos + 2, 5);
                    commentKey = tmpCmt.asString();
                    commentValue = HtmlConverter.getLinks().getString(commentKey);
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
                String seg = extractWord(textBuffer.data, pos, latinRunLength(pos, range.end));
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
                            String rubyDisp = HtmlConverter.getRubies().getString(rubyBuf);
                            if (rubyDisp != null && !rubyDisp.isEmpty()) {
                                // The paint colour and text size are restored in finally, so ruby
                                // styling never leaks into body text.
                                try {
                                    textPaint.setColor(rubyColor);
                                    resetTextSize();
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
                                    resetTextSize2();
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
                    float nextX = lineLeftX + segW + (justifyGap > 0 && textBuffer.data[pos] == ' ' ? justifyGap : charSpacing);

                    // a tap on a link segment opens the link once
                    if (!ignoreNextTap && isHitTesting && inComment) {
                        // Touch coordinates are view-relative, so getLeft and getTop are added to
                        // compare them with cell coordinates. The hit box spans the segment's
                        // width and one baseLineHeight.
                        if (lastTouchEvent != null && lastTouchEvent.getX() + getLeft() >= lineLeftX
                                && lastTouchEvent.getX() + getLeft() <= nextX
                                && lastTouchEvent.getY() + getTop() >= lineTopY
                                && lastTouchEvent.getY() + getTop() <= baseLineHeight + lineTopY) {
                            // ignoreNextTap makes sure at most one link opens per pass.
                            ignoreNextTap = true;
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
                TagType markerID = HtmlConverter.getMarkerType(textBuffer.data, pos);

                if (markerID == TagType.RUBY) {
                    TextBuffer tmp = new TextBuffer();
                    tmp.appendChars2(textBuffer.data, pos + 2, 5);
                    rubyBuf = tmp.asString();
                    pos += 7;
                    hasRubyFlag = true;
                    continue;
                }

                if (markerID == TagType.IMG) {
                    TextBuffer tmpImg = new TextBuffer();
                    tmpImg.appendChars2(textBuffer.data, pos + 2, 5);
                    String imageName = tmpImg.asString();
                    pos += 7;
                    if (isDrawable()) {
                        loadImageFromFile(canvas, lineNo, lineLeftX, lineTopY, HtmlConverter.getImageUrls().getString(imageName));
                    }
                    continue;
                }

                if (markerID == TagType.CMT_BEG) {
                    TextBuffer tmpCmt = new TextBuffer();
                    tmpCmt.appendChars2(textBuffer.data, pos + 2, 5);
                    commentKey = tmpCmt.asString();
                    commentValue = HtmlConverter.getLinks().getString(commentKey);
                    pos += 7;
                    inComment = commentActive;
                    continue;
                }
                if (markerID == TagType.CMT_END) {
                    pos += 7;
                    inComment = false;
                    continue;
                }

                String seg = extractWord(textBuffer.data, pos, latinRunLength(pos, range.end));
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
                            String rubyDisp = HtmlConverter.getRubies().getString(rubyBuf);
                            if (rubyDisp != null && !rubyDisp.isEmpty()) {
                                try {
                                    textPaint.setColor(rubyColor);
                                    resetTextSize();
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
                                    resetTextSize2();
                                    textPaint.setColor(defaultColor);
                                }
                            }
                        }
                        // Characters below 256 and characters FileUtils.isSidewaysChar accepts are
                        // drawn rotated; the rest are drawn upright.
                        if (textBuffer.data[pos] < 256 || FileUtils.isSidewaysChar(textBuffer.data[pos])) {
                            drawRotatedText(canvas, seg, lineLeftX, lineTopY, segH, hl, textPaint);
                        } else {
                            drawText(canvas, seg, lineLeftX, lineTopY, segH, hl, textPaint);
                        }
                    } else {
                        if (textBuffer.data[pos] < 256 || FileUtils.isSidewaysChar(textBuffer.data[pos])) {
                            drawRotatedText(canvas, seg, lineLeftX, lineTopY, segH, hl, textPaint);
                        } else {
                            drawText(canvas, seg, lineLeftX, lineTopY, segH, hl, textPaint);
                        }
                    }

                    float nextY = lineTopY + segH + (justifyGap > 0 && textBuffer.data[pos] == ' ' ? justifyGap : charSpacing);

                    // a tap on a link segment opens the link once
                    if (!ignoreNextTap && isHitTesting && inComment) {
                        // In vertical mode the hit box is one baseLineHeight wide and runs the
                        // segment's height.
                        if (lastTouchEvent != null && lastTouchEvent.getX() + getLeft() >= lineLeftX
                                && lastTouchEvent.getX() + getLeft() <= baseLineHeight + lineLeftX
                                && lastTouchEvent.getY() + getTop() >= lineTopY
                                && lastTouchEvent.getY() + getTop() <= nextY) {
                            ignoreNextTap = true;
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
     * Shows the entry in the title bar. getContext() must be an Activity; a failed cast is swallowed.
     */
    private void openEntry(LibraryEntry fileInfo) {
        if (fileInfo != null) {
            try {
                ViewerHelper.updateTitleBarFileName((Activity) getContext(), fileInfo.toKeyString());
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
            isHitTesting = false;
            return;
        }

        if (backCanvas == null) return;
        if (lastTouchEvent == null) return;

        // The flag is cleared in finally, so an exception in drawing never leaves it set. The
        // early return above also clears it.
        isHitTesting = true;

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
            isHitTesting = false;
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

                restorePosition(true, true);
                sendRootMessageDelayed(2501, 10L);
                return true;
            }
        }

        return false;
    }


    private void drawText(Canvas canvas, String text, float x, float y, float scale, boolean highlight,
                          Paint paint) {
        // While the flag is set, nothing is drawn through this method.
        if (isHitTesting) return;

        try {
            // inComment takes precedence over highlight. The finally block puts the shared paint
            // back to defaultColor even when drawText throws.
            if (inComment) paint.setColor(activeColor);
            else if (highlight) paint.setColor(highlightColor);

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
            glyphHeight = width;

            updateTextBounds();

            {
                viewMaxWidth = pageRect.width() - getPaddingLeft() - getPaddingRight() - marginWidth * 2;
                allowOverflow = false;
                viewMaxHeight = pageRect.height() - getPaddingTop() - getPaddingBottom() - marginHeight * 2;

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

                textLeft = pageRect.left + getPaddingLeft() + marginWidth + 2 + charHeight - contentWidth;
                textTop = pageRect.top + getPaddingTop() + marginHeight;

                int count = 1;
                if (baseLineHeight > 0) {
                    // Half a gap is added to the width because the last column needs no trailing
                    // gap. Example: width 1000, gap 10 and column 40 give (1000 + 5) / 40 = 25
                    // columns.
                    count = (int) ((viewMaxWidth + contentWidth / 2) / charHeight);
                }

                this.pageLines = count;

                if (this.pageLines < 1) {
                    this.pageLines = 1;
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
                if (maxPageHeight > (this.pageLines - 1) * charHeight)
                    maxPageHeight = (this.pageLines - 1) * charHeight;

                if (maxPageHeight < 50) maxPageHeight = 50;

                // In image mode each image is one page with a single column.
                if (isImageMode()) {
                    allowOverflow = false;
                    columnCount = 1;
                    this.pageLines = 1;

                    pageCount = getImageCount();
                } else {
                    // Rounds up after subtracting the line space. Example: height 300, column 40
                    // and line space 0 give (300 + 39) / 40 = 8.
                    columnCount = (int) ((maxPageHeight + charHeight - 1 - getLineSpace()) / charHeight);
                    if (columnCount < 1) columnCount = 1;

                    // Ceiling division of rows by columns per page, with a floor of 1. Example:
                    // 101 rows at 25 per page give 5 pages, and an empty text still reports 1.
                    pageCount = (rowStarts.size() + this.pageLines - 1) / this.pageLines;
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
            int next = index < getCount() - 1 ? getLinePosition(index + 1) : textBuffer.size();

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
                if (data.data[n2] == '\n') {
                    data.data[n2] = '\0';
                    data.length--;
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
                        if (data.data[i] == '\r') {
                            data.data[i] = '\n';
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
                text = new String(textBuffer.data, block.start, length);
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


    /** Forgets every measured char width, so the next layout measures them with the current font. */
    public void clearFontCache() {
        Arrays.fill(charWidths, 0.0f);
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


	public float measureString(String s) {
		float ret=0;
		char[] ch;
		int i, len;
		try{
			if(s == null || s.isEmpty()) return 0;
			len = s.length();
			ch = new char[len];
			s.getChars(0, len, ch, 0);
			for(i=0; i < len; i++)
				ret += getCharWidth(ch[i]);
		}catch(Exception e){
			// On error the width of char 0 is returned instead of the partial sum.
			ret = getCharWidth((char)0);
		}
		return ret;
	}

	public void scrollRowBy(final int delta) {
		final int newRow = getRow() + delta;
		// The limit is the first row of the last page, e.g. 5 pages of 20 rows gives 80. Rows at
		// or past it, or below 0, open the next or previous file.
		if (newRow < 0) navigateToFile(false);
		else if (newRow >= (getPageMax() - 1) * getPageLine()) navigateToFile(true);
		else setRow(newRow);
	}

	public void scrollRowWithinPage(final int delta) {
		final int newRow = getRow() + delta;
		final int oldPage;
		// Out-of-range rows are ignored here rather than opening another file.
		if(newRow < 0 || newRow >= (getPageMax() - 1) * getPageLine())return;
		oldPage = getPage();
		// 2501 is sent only when the page actually changed.
		if (setRow2(newRow, false) && restorePosition(true, false) && getRootHandler()!=null && getPage() != oldPage) {
			sendRootMessage(2501);
		}
	}

	public void startAutoScroll(){
		startAutoScrollTimer(false);
	}

	public void openSiblingFile(boolean next){
		// Unless the policy is NO_ASK, the file is not opened here; its name is stored as pending
		// and 2012 is sent.
		final boolean preload = ViewerHelper.getOpenConfirmPolicy() != ConfirmPolicy.NO_ASK;
		// Container paths are handed to the file navigator as they are.
		if(PathResolver.isContainerPath(getContext(), getFileName())){
			ViewerHelper.getFileNavigator().openAdjacent(getContext(), ViewerHelper.getMainActivity(), getFileName(), next, false);
			return;
		}
		final String siblingEntry = next ? ViewerHelper.getNextFileName(getContext(), getFileName(), false) : ViewerHelper.getPrevFileName(getContext(), getFileName(), false);
		if(siblingEntry.isEmpty()){
			if(!next)FileUtils.showToast(getContext(), R.string.msg_file_open_first);
			else FileUtils.showToast(getContext(), R.string.msg_file_open_last);
			return;
		}
		LibraryEntry entry = LibraryEntry.parse(siblingEntry);
		if(entry==null)return;
		ViewerHelper.pendingFile = entry.toString();
		if(preload){
			sendRootMessage(2012);
		}else{
			openFileDirect(entry.toString(), -1);
		}
	}

	public void startAutoScrollTimer(final boolean firstRun) {
		try {
			stopGesture();
			// Vertical layout never auto-scrolls.
			if(isVertical)return;
			if(getAutoScrollType() == ScrollUnit.NONE)return;
			// Milliseconds between steps: the delay spread over one line height, e.g. 3000 / 30
			// gives 100.
			pendingX = (int)((float)autoScrollDelay/baseLineHeight);
			pendingY = 0;
			updateAutoScroll(firstRun);
			touchMode = getAutoScrollType();
			stopRequested = false;
			pendingTime = System.currentTimeMillis();
			pendingTime += pendingY;
			// Runs once right away, then reposts itself each frame until stopRequested is set or
			// the scroll type becomes NONE.
			new Runnable() {
				@Override
				public void run() {
					if (stopRequested || getAutoScrollType() == ScrollUnit.NONE)return;
					try {
						long lngTime = System.currentTimeMillis();
						if (lngTime >= pendingTime) {
							if (getAutoScrollType() == ScrollUnit.PIXEL) {
								// Pixel mode moves 4 px per step and rounds down to a multiple of
								// 4. With a line height of 30, the row advances on the 8th step,
								// at -32.
								flingCount -= 4;
								flingCount = (int) (flingCount / 4) * 4;
								if (Math.abs(flingCount) >= (int) baseLineHeight) {
									flingCount = 0;
									int next = pageIndex +1;
									// Stops before the last row start and reports the end instead
									// of advancing.
									if(next >= getCount()-1){
										sendViewMessage(900097);
										return;
									}
									pageIndex = next;
									drawPage2();
								} else {
									if (backImage != null)
										drawPage2();
									invalidateThrottled();
								}
							}else if(getAutoScrollType() == ScrollUnit.LINE){
								flingCount=0;
								int next = pageIndex +1;
								if(next >= getCount()-1){
									sendViewMessage(900097);
									return;
								}
								pageIndex = next;
								sendViewMessage(900101);
							}else if(getAutoScrollType() == ScrollUnit.PAGE){
								flingCount=0;
								int next = getPage()+1;
								if(next >= getPageMax()){
									sendViewMessage(900097);
									return;
								}
								// Page mode jumps to the first row of the next page.
								pageIndex = next * getPageLine();
								sendViewMessage(900101);
							}
							// A step of 0 or less is not rescheduled, so scrolling advances only
							// once.
							if (pendingX <= 0) return;
							pendingTime = lngTime + pendingX;
						}
						postOnFrame(this);
					} catch (Exception ignored) {
					}
				}
			}.run();
			sendRootMessage(900096);
		} catch (Exception e) {
		}
	}

	public void navigateToFile(final boolean next) {
		// Going forward, the resolved next name replaces the current file name before the confirm
		// policy is checked, so it changes even when the policy is NONE.
		if (next) {
			final String nextFile = ViewerHelper.resolveNextFileName(getContext(), getFileName());
			if (nextFile != null && !nextFile.isEmpty()) {
				setFileNameOld("");
				setFileName(nextFile);
			}
		}
		if (ViewerHelper.getOpenConfirmPolicy() == ConfirmPolicy.NONE) return;
		final boolean preload = ViewerHelper.getOpenConfirmPolicy() != ConfirmPolicy.NO_ASK;
		final String oldFileName = getFileName();
		final LibraryEntry entry2 = findAdjacentFile(next);
		if (entry2 != null) {
			openFileAt(false, entry2.toString(), entry2.getFloor());
			return;
		}
		if (PathResolver.isContainerPath(getContext(), getFileName())) {
			ViewerHelper.getFileNavigator().openAdjacent(getContext(), ViewerHelper.getMainActivity(), getFileName(), next, false);
			return;
		}
		final String siblingEntry = next
				? ViewerHelper.getNextFileName(getContext(), oldFileName, false)
				: ViewerHelper.getPrevFileName(getContext(), oldFileName, false);
		if (siblingEntry.isEmpty()) {
			if (!next) FileUtils.showToast(getContext(), R.string.msg_file_open_first);
			else FileUtils.showToast(getContext(), R.string.msg_file_open_last);
			return;
		}
		LibraryEntry entry = LibraryEntry.parse(siblingEntry);
		if (entry == null) return;
		ViewerHelper.pendingFile = entry.toString();
		if (preload) {
			sendRootMessage(2012);
		} else {
			openFileDirect(entry.toString(), -1);
		}
	}

	@Override
	public boolean onStopRequested(){
		return restorePosition(true, false);
	}

	public boolean turnPage(final boolean next) {
		highlightLine = -1;
		// Double-page layout turns two pages at a time.
		final int delta = allowOverflow ? 2:1;
		int newPage = getPage()-delta;
		if(next) newPage = getPage()+delta;
		// The previous file opens only when already at row 0; true is returned only for a turn
		// within this file.
		if(newPage < 0 && getRow() == 0){
			navigateToFile(false);
		}else if(newPage < getPageMax()){
			refreshLayoutAt(next);
			setPageUpDown(next);
			return true;
		}else{
			navigateToFile(true);
		}
		return false;
	}

	public int indexOfForward(final int startIndex, final char[] keyword, final boolean ignoreCase)
	{
		final int firstKeywordChar;
		final char[] textBytes;
		int currentIndex;
		// Returns -1 for a null or empty keyword or a start outside the buffer. The first char is
		// checked before the full compare.
		if(keyword == null)return -1;
		if(startIndex < 0) return -1;
		if(startIndex >= textBuffer.size()) return -1;
		if(keyword.length <= 0)return -1;
		
		firstKeywordChar = FileUtils.normalizeChar(keyword[0], ignoreCase);
		textBytes = textBuffer.data;
		
		for(currentIndex = startIndex; currentIndex < textBuffer.size(); currentIndex++)
		{
			if(FileUtils.normalizeChar(textBytes[currentIndex], ignoreCase) - firstKeywordChar == 0)
				if(FileUtils.compareAt(textBuffer.data, currentIndex, textBuffer.size(), keyword, ignoreCase) == 0)
					return currentIndex;
		}
		return -1;
	}

	public int indexOfBackward(final int startIndex, final char[] keyword, final boolean ignoreCase)
	{
		final int firstKeywordChar;
		final char[] textBytes;
		int currentIndex;
		if(keyword == null)return -1;
		if(startIndex < 0) return -1;
		if(startIndex >= textBuffer.size()) return -1;
		if(keyword.length <= 0)return -1;
		
		firstKeywordChar = FileUtils.normalizeChar(keyword[0], ignoreCase);
		textBytes = textBuffer.data;
		
		for(currentIndex = startIndex; currentIndex >= 0; currentIndex--)
		{
			if(FileUtils.normalizeChar(textBytes[currentIndex], ignoreCase) - firstKeywordChar == 0)
				if(FileUtils.compareAt(textBuffer.data, currentIndex, textBuffer.size(), keyword, ignoreCase) == 0)
					return currentIndex;
		}
		return -1;
	}

	public void refreshLayoutAt(final boolean forward) {
		animatePage(ViewerHelper.getPageAnimation(), forward);
	}

	public void advanceLine(){
		++lockDepth;
		highlightLine = getSentenceStart(-1);
	}

	public void clearSelection() {
		lastImagePage = -1;
		focusIndex = -1;
	}

	@Override
	public void stopScroll(final boolean refresh) {
		// Does nothing when not scrolling. stopRequested makes the pending runnable exit on its
		// next run.
		if(touchMode == ScrollUnit.NONE)return;
		try {
			stopRequested = true;
			touchMode = ScrollUnit.NONE;
			flingCount = 0;
			if(refresh) onStopRequested();
			sendRootMessage(900097);
		} catch (Exception e) {
		}
	}

	public void advanceLineUnlessEnd(){
		// lockDepth is raised even when the buffer is empty.
		++lockDepth;
		if(textBuffer.isEmpty())return;
		highlightLine = getSentenceStart(-1);
	}

	public boolean hasBackImage() {
		if(getOption().minWidth > 0)return true;
		if(!getOption().customText.isEmpty())return true;
		return(false);
	}

	public void layoutText(){
		computeLineBreaks(textBuffer, rowStarts);
	}

	/**
	 * Fills fillPos with the buffer offset where each display row starts. Wrapped rows restart at
	 * x 0 while rows after a line break restart at the indent, so only the first row of a
	 * paragraph is indented.
	 */
	public void computeLineBreaks(final TextBuffer textBuffer, final List<Integer> fillPos) {
		float leftMin, maxVal, text_x, tmpWidth;
		int lastFillVal = -1, delSame = -1;
		boolean checkMsg = false, isCRLF = false;
		if(isLoading()) return;
		if(getFileName().isEmpty() || textBuffer.size() <= 0) return;
		try{
			recycleImages();
			getTextInfo();
			fillPos.clear();
			// 65536 entries cover every char value; clearing forces widths to be measured again
			// with the current font.
			Arrays.fill(charWidths, 0.0f);
			if(getIndent()) leftMin = getIndentSize();
			else leftMin = 0.0f;
			
			//보기쉽게 보정
			applyTextArrange(textBuffer);
			expandNumericEntities(textBuffer);
			
			fillPos.add(0);
			maxVal = viewMaxWidth;
			if(isVertical) maxVal = viewMaxHeight;
			// Keeps the width at least 1 so a view not yet measured still gives a positive limit.
			if(maxVal <= 1.0f) maxVal = 1.0f;
			text_x = 0 + leftMin;
			
			if(isImageMode()) {
				int i;
				TagType tp;
				fillPos.clear();
				
				// Image mode makes one row per leading IMG tag, skipping CR/LF, and stops at the
				// first non-image content. With no images there is still a single row at 0.
				for(i=0; i < textBuffer.size() && i >= 0; ) {
					if(textBuffer.data[i] == '\r' || textBuffer.data[i] == '\n'){
						++i;
						continue;
					}
					tp = HtmlConverter.getMarkerType(textBuffer.data, i);
				    if(tp == TagType.IMG) {
				    	//write index
				        fillPos.add(i);
						i += 7;
				    } else {
				        break;
				    }
				}
				if (fillPos.size()==0)fillPos.add(0);
				return;
			}
			
			TagType tp;
	        for(int i=0; i < textBuffer.size() && i >= 0;)
	        {
	        	tp = HtmlConverter.getMarkerType(textBuffer.data, i);
	        	// An image takes columnCount rows that all start at the same offset just after
	        	// the tag.
	        	if(tp == TagType.IMG){
	        		// an image takes columnCount rows starting after its tag
	        		i += 7;
	        		for(int k=0; k < columnCount; ++k)
	        			fillPos.add(i);
	        		continue;
	        	}
	        	if(tp == TagType.RUBY ||
	        			tp == TagType.CMT_BEG || tp == TagType.CMT_END){
	        		i+=7;
	        		continue;
	        	}
	            if(getIndent() == true && text_x == leftMin){
	                if(isSpaceOrLineBreak(textBuffer.data[i], false) == true){
	                	++i;
	                    continue;
	                }
	            }
	            tmpWidth = getCharWidth(textBuffer.data[i]);
	            if(tmpWidth <= 0)
	            {
	            	int nextIdx = i+1;
	            	// Only the first CR seen decides the line-break style. A CR with no LF on
	            	// either side makes every later CR be rewritten in place as LF.
	            	if(checkMsg == false && textBuffer.data[i] == '\r'){
	            		if(textBuffer.data[nextIdx] != '\n' && (i<1||textBuffer.data[i-1] != '\n'))
	            			isCRLF = true;
	                    checkMsg = true;
	            	}
	            	if(isCRLF && textBuffer.data[i] == '\r')
	            		textBuffer.data[i] = '\n';
	            	if(textBuffer.data[i] == '\n'){
	                	if(isRubyAware()){
	            			int j;
	            			// Moves the row start back onto a ruby tag found within the previous 8
	            			// chars, so the tag is not split from the text it annotates.
	            			for(j = nextIdx;j>=0 && j>=(nextIdx)-7-1;--j){
	            				if(HtmlConverter.getMarkerType(textBuffer.data, j)==TagType.RUBY){
	            					nextIdx = j;
	            					break;
	            				}
	            			}
	            		}
	                	fillPos.add(nextIdx);
	            		text_x = 0 + leftMin;
	            	}
	                i = nextIdx;
	                continue;
	            }
	            text_x += tmpWidth;
	            if(text_x > maxVal)
	            {
	            	int breakIdx = i - 1;
	            	// Same back-off on overflow: the row breaks just before a nearby ruby tag, not
	            	// inside the tagged run.
	            	if(isRubyAware()){
	            		int j;
	        			for(j = i;j>=0 && j>=(i)-7-1;--j){
	        				if(HtmlConverter.getMarkerType(textBuffer.data, j)==TagType.RUBY){
	        					breakIdx = j - 1;
	        					break;
	        				}
	        			}
	        		}
	            	
	                breakIdx = findWordBreak(textBuffer, fillPos, breakIdx);
	                if(lastFillVal == breakIdx)
	                {
	                    //한 라인에 글을 다 못그리면..
	                    //진행을 막는다.
	                    if(++delSame > 10) return;
	                }
	                else
	                {
	                    delSame = 1;
	                    lastFillVal = breakIdx;
	                }
	                fillPos.add(breakIdx);
                	// Setting i to the break offset re-measures the characters that did not fit;
                	// they start the new row.
                	text_x = 0.0f;
                	i = breakIdx;
	            }
	            else
	            	++i;
	        }
		}catch(OutOfMemoryError e){
			
		}catch(Exception e){
		}finally{
			// Runs even after an error or out-of-memory, so text info is refreshed however layout
			// ends.
			getTextInfo();
		}
	}

	public boolean isDrawable() {
		return hasRubyFlag;
	}

	public boolean isImageMode2(){
		return imageMode;
	}

	public boolean isRubyAware(){
		return getOption().enableSelection && rubyEnabled;
	}

	public boolean hasExtraSpace(){
		return getOption().enableSelection;
	}

	boolean isWordChar(char ch) {
		// Chars in these two ranges allow a break; Latin letters, chars above 0xff and CR/LF count
		// as part of a word.
		if(ch >= 0x18f3 && ch <= 0x2d7f) return false;
		if(ch >= 0xFA70 && ch <= 0xFF65) return false;
		if(isEnglishChar(ch))return true;
		if(ch>0xff)return true;
		if(ch == '\r' || ch == '\n')return true;
		return false;
	}

	/**
	 * Backs the break up to just after the last non-word char, but never to or before the current
	 * row start. If no such char exists, the break stays at offset, inside the word.
	 */
	int findWordBreak(final int offset) {
		return findWordBreak(textBuffer, rowStarts, offset);
	}

	private int findWordBreak(final TextBuffer textBuffer, final List<Integer> rowStarts, final int offset) {
		if(offset < 0) return offset;
		try {
			if(offset >= (textBuffer.size() - 1)) return offset;
			if(getWordWrapType() == SelectionUnit.CHAR) return offset;
			
			if(getWordWrapType() == SelectionUnit.ENG_WORD)
			{
				int i;
				List<Integer> rows = rowStarts;
				int currentLineStart = rows.get(rows.size() - 1);
				// English-word mode moves the break only when it falls on an English letter.
				if(isEnglishChar(textBuffer.data[offset]))
				{
					//거꾸로 나누어진 단어를 찾는다.
					i = offset - 1;
					while(i >= 0 && i > currentLineStart)
					{
						if(isEnglishChar(textBuffer.data[i]) == false)
						{
							return i + 1;
						}
						--i;
					}
				}
			}
			else if(getWordWrapType() == SelectionUnit.ALL_WORD)
			{
				int i;
				List<Integer> rows = rowStarts;
				int currentLineStart = rows.get(rows.size() - 1);
				
				if(isWordChar(textBuffer.data[offset]))
				{
					//거꾸로 나누어진 단어를 찾는다.
					i = offset - 1;
					while(i >= 0  && i > currentLineStart)
					{
						if(isWordChar(textBuffer.data[i]) == false)
						{
							return i + 1;
						}
						--i;
					}
				}
			}
		} catch (Exception ignored) { }
		return offset;
	}

	public void clearBlock() {
		if(block == null)return;
		block = null;
		// The stored position is reapplied only when a block was actually cleared.
		onStopRequested();
	}

	@Override
	public void close() {
		stopGesture();
		super.close();
	}

	//&#1067
	public void expandNumericEntities(final TextBuffer textBuffer) {
		if(textBuffer.isEmpty())return;
		if(!getOption().enableAnimation)return;
		final TextBuffer workBuffer = new TextBuffer();
		try{
			workBuffer.setChars(textBuffer.data, textBuffer.size());
			textBuffer.clear();
			for(int i=0;i < workBuffer.size();) {
				// Only an '&' with at least six chars after it is examined; a shorter tail is
				// copied as is.
				if(i < workBuffer.size()-6 && workBuffer.data[i]=='&') {
					if(workBuffer.data[i+1]=='#') {
						int k, number;
						k=workBuffer.indexOfString(i+2, 6, ";", false);
						if(k > 0) {
							String s = workBuffer.substring(i+2, k-(i+2));
							number = -1;
							try{
								if(!s.isEmpty()) number = Integer.parseInt(s);
							}catch(Exception e){
							}
							if(number >= 0)
								textBuffer.appendChar((char) number);
							else
								textBuffer.appendChars2(workBuffer.data, i, k+1-i);
							i=k+1;
						}else{
							k=i;
							for(;i<k+6 && i<workBuffer.size();++i)
								textBuffer.appendChar(workBuffer.data[i]);
						}
					}else{
						textBuffer.appendChar(workBuffer.data[i]);
						textBuffer.appendChar(workBuffer.data[i+1]);
						i+=2;
					}
				}else{
					textBuffer.appendChar(workBuffer.data[i]);
					++i;
				}
			}
		}catch(Exception ignored){
			// On any error the buffer is restored from the copy taken before it was cleared.
			textBuffer.setChars(workBuffer.data, workBuffer.size());
			workBuffer.clear();
		}
	}

	@Override
	protected void finalize(){
		try { stopGesture(); }catch(Exception e){}
	}

	public int getAutoScrollTime() {
		return autoScrollDelay;
	}

	public String getBackColor() {
		return colorHex;
	}

	public int getBackImageAlpha() {
		return getOption().maxImageScale;
	}

	public boolean getBackImageBW() {
		return getOption().cropMargins;
	}

	public String getBackImageColor() {
		String getColor;
		if(backImage != null)
		{
			// The colour taken from the image replaces colorHex, so later getBackColor calls
			// return it too.
			getColor = FileUtils.getBitmapColor(backImage, true);
			if(getColor != null && getColor.isEmpty() == false)
				colorHex = getColor;
		}
		return colorHex;
	}

	public String getBackImageFile() {
		return getOption().customText;
	}

	public BackgroundFit getBackImageMode() {
		return getOption().imageFit;
	}

	public int getBackImageRes() {
		return getOption().minWidth;
	}

	public PageDirection getBidiMode() {
		return getOption().pageDirection;
	}

	public TextRange getBlockInfo() {
		return block;
	}

	public boolean getChangeHanja() {
		return getOption().showPageNumber;
	}

	public boolean getChangeJapan() {
		return getOption().showProgress;
	}

	public int getCharSpace() {
		return getOption().offsetY;
	}

	public int getCount() {
		if(rowStarts == null) return 0;
		return rowStarts.size();
	}

	public TextEncoding getEncodeType() {
		return encodeType2;
	}

	public int getFileBufLen() {
		return textBuffer.size();
	}

	public String getFontColor() {
		return textColorSpec;
	}

	public int getFontScale() {
		// Clamps the stored option itself to 50-200, not just the returned value.
		if(getOption().maxZoomPercent < 50)
			getOption().maxZoomPercent = 50;
		if(getOption().maxZoomPercent > 200)
			getOption().maxZoomPercent = 200;
		return getOption().maxZoomPercent;
	}

	public boolean getFontShadow() {
		return getOption().useHyphenation;
	}

	public float getFontSize() {
		return baseTextSize;
	}

	public boolean getIndent() {
		return getOption().showStatusBar;
	}

	public float getIndentSize() {
		float fRetX=0.0f, fMaxX, fTmpX;
		float fLimit, w;
		int i;
		try{
			if(getIndent() == false)
				return 0.0f;
			
			fMaxX = viewMaxWidth;
			if(allowOverflow)fMaxX = viewMaxWidth / 2;
			// The indent grows by one 'J' width plus padding per char, up to columnCount chars. It
			// stays under half the column, e.g. width 10, 4 chars, limit 150 gives 40 plus
			// padding.
			fLimit = fMaxX / 2;

			w = getCharWidth('J');

			i=1;
			fTmpX=0;
			
			for( ;i <= getOption().columnCount; ++i)
			{
				fTmpX = (i * w);
				fTmpX+=getCharPadding(fTmpX);
				if(fTmpX >= fLimit)break;
				fRetX = fTmpX;
			}
		}catch(Exception e){
			return 0.0f;
		}
		return(fRetX);
	}

	public int getInfo_Page() {
		int ret=0;
		TextChunk obj;
		try {
			int page;
			page = getRow() / getPageLine();
			// With image mode and at most one image, the page is the current node's index among
			// its parent's children.
			if(isImageMode() && getImageCount()<=1){
				obj = ViewerHelper.getDocumentTree().getCurrentNode();
				if(obj != null){
					String s = obj.getPath();
					obj = obj.getParent();
					if(obj != null){
						int i = obj.indexOfNode(obj.getChildren(), s);
						if(i >= 0) page = i;
					}
				}
			}
			// Clamped to the last page; a negative result reports page 0.
			if(page >= getInfo_PageMax())
				page = getInfo_PageMax()-1;
			if(page >= 0) ret = page;
		} catch(Exception ignored) { }
		return(ret);
	}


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
            TextChunk currentNode = ViewerHelper.settingsHolder().getCurrentNode();
            if (currentNode != null) {
                TextChunk parent = currentNode.getParent();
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
        return lastPageLength;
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
        return getOption().offsetX;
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
            TagType tag = HtmlConverter.getMarkerType(textBuffer.data, index);
            if (tag != TagType.NONE) {
                // A marker is taken to be 7 characters long. The loop can step past start + 40,
                // but the size check still stops it at the end of the buffer.
                index += 7;
                continue;
            }
            char chr = textBuffer.data[index];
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
        return getOption().reverseTap;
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
        return getOption().layoutMode;
    }


    public boolean getScrollSmooth() {
        return getOption().fullScreen;
    }


    public boolean getSplitScreen() {
        return getOption().nightMode;
    }


    public int getTTS_beg() {
        return lastImagePage;
    }


    public int getTTS_end() {
        return focusIndex;
    }


    public boolean getTTS_error() {
        return ttsError;
    }


    public EditAction getTextArrangeType() {
        return getOption().pageEffect;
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
            if (getOption().textBreakMode == HyphenationMode.AUTO) {
                layoutMode = defaultWritingMode;
            } else {
                layoutMode = getOption().textBreakMode;
            }

            if (layoutMode == HyphenationMode.VERT_RTL) {
                isVertical = true;
            } else if (layoutMode == HyphenationMode.VERT_LTR) {
                isVertical = true;
            } else {
                isVertical = false;
                layoutMode = HyphenationMode.HORZ;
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
            if (getOption().nightMode) {
                // Each half of a split screen is half the inner width less margin and indent.
                // Split mode is only kept if that half exceeds 100 px.
                float maxWidth = ((pageRect.width() - getPaddingLeft()) - getPaddingRight()) / 2.0f;
                maxWidth = (maxWidth - marginWidth) - indentX;
                if (maxWidth > 100.0f) {
                    splitView = getOption().nightMode;
                    viewMaxWidth = maxWidth;
                }
            }
            viewMaxHeight = (pageRect.height() - getPaddingTop()) - getPaddingBottom() - (marginHeight * 2);

            // lineSpace is a percentage of the character height. For example, height 20 at 50
            // gives a gap of 10 and a line height of 30.
            lineGap = charHeight2 * getOption().offsetX / 100.0f;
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
        return getOption().keepScreenOn;
    }


    public boolean getTrimRight() {
        return getOption().enableTapTurn;
    }


    public boolean getUnicodeDecimal() {
        return getOption().enableAnimation;
    }


    public HyphenationMode getVerticalMode() {
        return getOption().textBreakMode;
    }


    public boolean getWordWrapAlign() {
        return getOption().enableZoom;
    }


    public SelectionUnit getWordWrapType() {
        return getOption().selectionUnit;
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

                    dividerColor = Color.parseColor(FileUtils.mixColorHex(textColorSpec, colorHex, 0.7f));
                    if (FileUtils.isLightColor(colorHex)) {
                        activeColor = Color.parseColor(FileUtils.mixColorHex("#0000FF", colorHex, 0.7f));
                        activeColor = FileUtils.mixColor(activeColor, defaultColor, 0.7f);
                    } else {
                        activeColor = Color.parseColor(FileUtils.mixColorHex("#0000FF", "#FFFFFF", 0.8f));
                        activeColor = FileUtils.mixColor(activeColor, currentIndex, 0.8f);
                        activeColor = FileUtils.mixColor(activeColor, defaultColor, 0.7f);
                    }
                    rubyColor = FileUtils.mixColor(defaultColor, currentIndex, 0.8f);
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
                    setBackgroundColor(currentIndex);
                    backCanvas.drawPaint(textPaint);
                    // SRC mode overwrites every pixel, including alpha, so nothing from the
                    // previous frame shows through a translucent background.
                    backCanvas.drawColor(currentIndex, PorterDuff.Mode.SRC);
                    drawBackImage(backCanvas);
                    Canvas canvas = backCanvas;
                    try {
                        canvas.save();
                        canvas.clipRect(pageRect);
                        layoutHelper.clear();
                        if (isImageMode()) {
                            String str = HtmlConverter.getImageUrls()
                                    .getString(String.format(Locale.getDefault(), "%05d", getPage() + 1));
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
                            PathEffect effect = textPaint.getPathEffect();
                            // textPaint is shared with text drawing, so its colour, style, stroke
                            // width and path effect are restored in the finally block. The stroke
                            // settings are applied only on API 17 and later.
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
                                textPaint.setPathEffect(effect);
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


    public boolean loadFile(TextBuffer out, List<Integer> out2, String path, int initOffset) {
        int i10;
        boolean z7;
        if (isLoading()) {
            return false;
        }
        if (true == ViewerHelper.isViewLink()) {
            commentActive = true;
        } else {
            commentActive = false;
        }
        inComment = false;
        flingCount = 0;
        out.clear();
        recycleImages();
        clearSelection();
        String abs = PathResolver.toAbsolutePath(getContext(), path);
        LibraryEntry pathValue = LibraryEntry.parse(abs);
        String frag = this.fragment;
        this.fragment = "";
        try {
            try {
                try {
                    this.contentReady = false;
                    setImageOnly(false);
                    resetImageCount();
                    if (this.fileOpenListener != null) {
                        this.fileOpenListener.onFileClosed(abs);
                    }
                    ViewerHelper.loadStatus().setState(-5);
                    ViewerHelper.loadStatus().setState(-4);
                    String openPath = null;
                    if (pathValue != null) {
                        openPath = pathValue.getPath();
                    }
                    if (openPath == null || openPath.isEmpty()) {
                        return false;
                    }

                    ViewerHelper.runOnMain(()->{
                        openEntry(pathValue);
                    });
                    this.sendRootMessage(2113);
                    ViewerHelper.loadStatus().setState(-5);
                    String curPathOld = getFileNameOld();
                    if (!curPathOld.isEmpty()) {
                        LibraryEntry oldValue = LibraryEntry.parse(curPathOld);
                        if (oldValue != null) {
                            oldValue.setCreatedAt(System.currentTimeMillis());
                            oldValue.setFloor(getPageStart(this.pageIndex));
                            oldValue.raiseLevel(getLastPos());
                            ViewerHelper.addLastFile(getContext(), oldValue.toString(), false);
                            RecentList.update();

                            if (false == oldValue.getPath().equalsIgnoreCase(openPath)) {
                                setFileName("");
                                this.pageIndex = 0;
                                this.rowStarts.clear();
                                this.textBuffer.clear();
                                dirty = false;
                            }
                        }
                    } else {
                        dirty = false;
                    }
                    resetLineIndex();
                    this.pageIndex = 0;
                    downPoint.set(0f, 0f);
                    this.downX = -1.0f;
                    this.downY = -1.0f;
                    this.pinchSlope = 0.5f;
                    locked = false;
                    setFileName("");
                    BookNavigator.setNightMode(ViewerHelper.isRubyChange());
                    BookNavigator.setBookmarkEnabled(ViewerHelper.isViewImage());
                    BookNavigator.setShowHints(ViewerHelper.isViewLink());
                    if (initOffset == -1 || initOffset == -2 || initOffset == -3) {
                        LibraryEntry matchHistoryEntry = ViewerHelper.findHistoryMatch(getContext(), pathValue);
                        if (matchHistoryEntry == null) {
                            if (initOffset == -2) {
                                this.pageIndex = 0;
                                i10 = 0;
                            } else if (initOffset == -3) {
                                i10 = 199999999;
                                this.pageIndex = 0;
                            } else {
                                i10 = 0;
                            }
                        } else {
                            int floor = matchHistoryEntry.getFloor();
                            setLastPos(matchHistoryEntry.getLevel());
                            pathValue.clearValues();
                            pathValue.copyFrom(matchHistoryEntry);
                            i10 = floor;
                        }
                    } else {
                        i10 = initOffset;
                    }
                    if (initOffset != -6) {
                        initOffset = i10;
                    }
                    if (initOffset < 0) {
                        initOffset = 0;
                    }
                    this.pageIndex = 0;
                    pathValue.setFloor(initOffset);
                    pathValue.setValue(0, PathResolver.toAbsolutePath(getContext(), pathValue.getValue(0)));
                    if (!ViewerHelper.settingsHolder().prepareOpen(getContext(), pathValue.toString(), initOffset)) {
                        return false;
                    }
                    pathValue.parseInto(ViewerHelper.settingsHolder().getSessionKey(getContext()));
                    pathValue.level = 0;
                    pathValue.setFloor(ViewerHelper.settingsHolder().savedPage);
                    pathValue.setFileSize(ViewerHelper.settingsHolder().savedPosition);
                    pathValue.setFloor(initOffset);
                    pathValue.setCreatedAt(System.currentTimeMillis());
                    setFileName(pathValue.toString());
                } catch (Exception e2) {

                    return false;
                }
            } catch (OutOfMemoryError e3) {
                return false;
            }


            this.textBuffer.clear();
            rowStarts.clear();
            String basePath = ViewerHelper.settingsHolder().getBaseDir(getContext());

            byte[] b7 = null;
            if (FileUtils.fileReadable(basePath + FileTypes.getCacheExtension(), 0)) {
                try {
                    FileInputStream inputStream = DocumentFiles.openInputStream(getContext(), basePath + FileTypes.getCacheExtension());
                    try {
                        b7 = FileUtils.readBytes(inputStream, 104857600);
                    } catch (Throwable th) {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable ignored) {
                            }
                        }
                        throw th;
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e4) {
                    b7 = null;
                }
            }


            boolean hasLocalCache;
            if (null != b7) {
                hasLocalCache = true;
            } else {
                hasLocalCache = false;
            }
            if (hasLocalCache || FileFormat.detectFormat(basePath) == FileFormat.IMAGE) {
                try {
                    this.sendRootMessage(2114);
                } catch (Exception ignored) {
                }
                if (!new File(basePath).exists()) {
                    ViewerHelper.loadStatus().setState(-3);
                    ViewerHelper.refreshPageInfo(getContext());
                    this.sendRootMessage(2503);
                    return false;
                }
                if (isImageMode2()) {
                    if (hasLocalCache || !ViewerHelper.isImageSupported()) {
                        setImageOnly(true);
                        resetImageCount();
                        markUpdated();
                    } else {
                        ViewerHelper.cancelTasks();
                        ViewerHelper.releaseDownload();
                        ViewerHelper.loadStatus().setState(0);
                        ViewerHelper.pendingFile = pathValue.toString();
                        ViewerHelper.sendDelayed(2022, 50);
                        this.sendRootMessage(2503);
                        return false;
                    }
                } else if (ViewerHelper.isImageSupported()) {
                    ViewerHelper.cancelTasks();
                    ViewerHelper.releaseDownload();
                    ViewerHelper.loadStatus().setState(0);
                    ViewerHelper.pendingFile = pathValue.toString();
                    ViewerHelper.sendDelayed(2022, 50);
                    this.sendRootMessage(2503);
                    return false;
                } else if (hasLocalCache) {
                    setImageOnly(true);
                    resetImageCount();
                    markUpdated();
                } else {
                    ViewerHelper.loadStatus().setState(-12);
                    ViewerHelper.refreshPageInfo(getContext());
                    this.sendRootMessage(2503);
                    return false;
                }
            }
            ViewerHelper.loadStatus().setState(-3);
            if (!FileUtils.fileReadable(basePath, 0)) {
                return false;
            }
            if (FileFormat.detectFormat(basePath) == FileFormat.IMAGE) {
                setImageOnly(true);
                resetImageCount();
                markUpdated();
            }
            if (!isImageMode()) {
                this.rubyEnabled = HtmlConverter.getRubyFound();
                HtmlConverter.setRubyFound(false);
                if (this.rubyEnabled && HtmlConverter.getRubies().size() <= 0) {
                    this.rubyEnabled = false;
                }
                this.hasRubyFlag = HtmlConverter.getImagesFound();
                HtmlConverter.setImagesFound(false);
                if (this.hasRubyFlag && HtmlConverter.getImageUrls().size() <= 0) {
                    this.hasRubyFlag = false;
                }
            }
            this.textOffset = initOffset;
            ViewerHelper.loadStatus().setState(0);
            byte[] fileBuffer = null;
            if (!isImageMode()) {
                try {
                    if (!FileUtils.isSizeWithin(basePath, 104857600L)) {
                        ViewerHelper.loadStatus().setState(-6);
                        return false;
                    }
                    FileInputStream inputStream2 = DocumentFiles.openInputStream(getContext(), basePath);
                    fileBuffer = FileUtils.readBytes(inputStream2, 104857600);
                } catch (Exception e7) {
                    fileBuffer = null;
                }
                if (fileBuffer == null) {
                    ViewerHelper.loadStatus().setState(-6);
                    return false;
                }
            }
            if (fileBuffer == null || fileBuffer.length == 0) {
                fileBuffer = new byte[]{32, 32};
            }
            this.textBuffer.clear();
            if (!isImageMode()) {
                // Only a failed KSSM or UTF-8 decode aborts the load
                boolean isFileLoaded = true;
                try {
                    BytesCodec.resetState();
                    TextEncoding encodeType = getEncodeType();
                    if (encodeType == TextEncoding.ttAuto) {
                        encodeType = BytesCodec.detectEncoding(fileBuffer, 4096);
                        if (FileTypes.detectFileTypeAlt(ViewerHelper.settingsHolder().getCurrentEntry(getContext()).getPathText()) == FileFormat.EPUB) {
                            TextEncoding captured_encodeType = encodeType;
                            if (captured_encodeType != TextEncoding.ttUTF8 && captured_encodeType != TextEncoding.ttUNICODE) {
                                encodeType = TextEncoding.ttUTF8;
                            }
                        }
                    }
                    if (encodeType != TextEncoding.ttAuto) {
                        if (encodeType == TextEncoding.ttSJIS && !BytesCodec.isSjisAvailable(getContext())) {
                            encodeType = TextEncoding.ttKS;
                        }
                        this.encodeType = encodeType;
                        try {
                            ViewerHelper.loadStatus().setState(-6);
                            switch (encodeType) {
                                case ttBIG5:
                                    if (!BytesCodec.decodeWith(getContext(), out, fileBuffer, "Big5")) {
                                        out.clear();
                                    }
                                    break;
                                case ttBIG5_HK:
                                    if (!BytesCodec.decodeWith(getContext(), out, fileBuffer, "Big5-HKSCS")) {
                                        out.clear();
                                    }
                                    break;
                                case ttGB18030:
                                    if (!BytesCodec.decodeWith(getContext(), out, fileBuffer, "GB18030")) {
                                        out.clear();
                                    }
                                    break;
                                case ttGB2312:
                                    if (!BytesCodec.decodeWith(getContext(), out, fileBuffer, "GB2312")) {
                                        out.clear();
                                    }
                                    break;
                                case ttGBK:
                                    if (!BytesCodec.decodeWith(getContext(), out, fileBuffer, "GBK")) {
                                        out.clear();
                                    }
                                    break;
                                case ttISO8859:
                                    if (!BytesCodec.decodeWith(getContext(), out, fileBuffer, "ISO8859_1")) {
                                        out.clear();
                                    }
                                    break;
                                case ttSJIS:
                                    if (!BytesCodec.decodeWith(getContext(), out, fileBuffer, "SHIFT_JIS")) {
                                        out.clear();
                                    }
                                    break;
                                case ttEUCJP:
                                    if (!BytesCodec.decodeWith(getContext(), out, fileBuffer, "EUC-JP")) {
                                        out.clear();
                                    }
                                    break;
                                case ttKS:
                                    if (!BytesCodec.decodeKs(getContext(), out, fileBuffer, fileBuffer.length)) {
                                        out.clear();
                                    }
                                    break;
                                case ttKSSM:
                                    if (!BytesCodec.decodeKsSm(getContext(), out, fileBuffer, fileBuffer.length)) {
                                        out.clear();
                                        isFileLoaded = false;
                                    }
                                    break;
                                case ttUNICODE:
                                    out.appendBytes16(fileBuffer, BytesCodec.bomLength(), fileBuffer.length - BytesCodec.bomLength());
                                    break;
                                case ttUNICODE_BE:
                                    int len = fileBuffer.length - BytesCodec.bomLength();
                                    int start = BytesCodec.bomLength();
                                    // swap each byte pair to little-endian order
                                    for (int i = 0; i < len - 1; i += 2) {
                                        byte tmp = fileBuffer[start + i];
                                        fileBuffer[start + i] = fileBuffer[start + i + 1];
                                        fileBuffer[start + i + 1] = tmp;
                                    }
                                    out.appendBytes16(fileBuffer, BytesCodec.bomLength(), len);
                                    break;
                                case ttUTF8:
                                    if (!BytesCodec.decodeUtf8(getContext(), out, fileBuffer, fileBuffer.length)) {
                                        out.clear();
                                        isFileLoaded = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e11) {

                        }
                    }
                } catch (Throwable th) {
                    BytesCodec.resetState();
                    throw th;
                }
                BytesCodec.resetState();

                if (false == isFileLoaded) {
                    return false;
                }
            }
            ViewerHelper.loadStatus().setState(0);
            FileFormat fileType = FileTypes.detectFileTypeAlt(ViewerHelper.settingsHolder().getCurrentEntry(getContext()).getPathText());
            if (!isImageMode()) {
                this.textOffset = initOffset;
                if (fileType != FileFormat.EPUB && fileType != FileFormat.PDF && fileType != FileFormat.TIFF) {
                    if (ViewerHelper.isMatchingExt(basePath, false)) {
                        ViewerHelper.loadStatus().setState(-2);
                        TextBuffer captured_tempTxt = new TextBuffer();
                        captured_tempTxt.setBuffer(out);
                        boolean isHtml_NAVIGATE = ViewerHelper.isViewLink() ? true : false;
                        if (HtmlConverter.convertHtmlTo(captured_tempTxt, 0, out, "", "", hasExtraSpace(), ViewerHelper.isViewImage(), isHtml_NAVIGATE)) {
                            if (hasExtraSpace() && !HtmlConverter.getRubyFound()) {
                                dirty = true;
                            }
                            this.rubyEnabled = HtmlConverter.getRubyFound();
                            HtmlConverter.setRubyFound(false);
                            if (this.rubyEnabled && HtmlConverter.getRubies().size() <= 0) {
                                this.rubyEnabled = false;
                            }
                            captured_tempTxt.copyTo(out);
                        }
                    }
                    this.textOffset = initOffset;
                    if (!this.rubyEnabled && hasExtraSpace()) {
                        TextBuffer tempTxt = new TextBuffer();
                        tempTxt.setBuffer(out);
                        if (getRubyType() == TextFormat.HTML_TAG) {
                            boolean isHtml_NAVIGATE2 = ViewerHelper.isViewLink() ? true : false;
                            if (HtmlConverter.convertHtmlTo(tempTxt, 0, out, "", "", hasExtraSpace(), ViewerHelper.isViewImage(), isHtml_NAVIGATE2)) {
                                if (hasExtraSpace() && !HtmlConverter.getRubyFound()) {
                                    dirty = true;
                                }
                                this.rubyEnabled = HtmlConverter.getRubyFound();
                                HtmlConverter.setRubyFound(false);
                                if (this.rubyEnabled && HtmlConverter.getRubies().size() <= 0) {
                                    this.rubyEnabled = false;
                                }
                                tempTxt.copyTo(out);
                            }
                        } else {
                            List<String> startList = new ArrayList<>();
                            List<String> endList = new ArrayList<>();
                            if (getRubyType() == TextFormat.AUTO) {
                                startList.add("\u300a");
                                endList.add("\u300b");
                                startList.add("(\ub367\ub9d0:");
                                endList.add(")");
                            } else {
                                startList.add(fileTitle);
                                endList.add(rightBookMark);
                            }
                            if (HtmlConverter.replaceTerms(tempTxt, 0, out, startList, endList)) {
                                if (hasExtraSpace() && !HtmlConverter.getRubyFound()) {
                                    dirty = true;
                                }
                                this.rubyEnabled = HtmlConverter.getRubyFound();
                                HtmlConverter.setRubyFound(false);
                                if (this.rubyEnabled && HtmlConverter.getRubies().size() <= 0) {
                                    this.rubyEnabled = false;
                                }
                                tempTxt.copyTo(out);
                            }
                        }
                    }
                    z7 = false;
                } else if (fileType == FileFormat.EPUB && !BookNavigator.getCurrentPath().isEmpty()) {
                    if (this.listener != null) {
                        try {
                            this.listener.onSelect(BookNavigator.getCurrentPath());
                        } catch (Exception ignored) {
                        }
                    }
                    z7 = true;
                } else {
                    z7 = false;
                }
            } else {
                z7 = false;
            }
            if (!z7 && this.listener != null) {
                try {
                    this.listener.onCancel();
                } catch (Exception ignored) {
                }
            }
            this.textOffset = initOffset;
            ViewerHelper.loadStatus().setState(0);
            LibraryEntry currentEntry = ViewerHelper.settingsHolder().getCurrentEntry(getContext());
            File currFile = new File(currentEntry.getPath());
            if (currFile.exists()) {
                currentEntry.setModifiedAt(currFile.lastModified());
            }
            this.textOffset = initOffset;
            currentEntry.setFloor(initOffset);
            currentEntry.raiseLevel(this.lastPosition);
            currentEntry.setFileSize(this.textBuffer.size());
            currentEntry.setCreatedAt(System.currentTimeMillis());
            setFileName(currentEntry.toString());
            setFileNameOld(getFileName());
            ViewerHelper.currentPath = getFileName();
            ViewerHelper.openedFile = getFileName();
            if (fileType == FileFormat.IMAGE && FileFormat.detectFormat(basePath) == FileFormat.IMAGE) {
                currentEntry.getLastValue(false);
                String fileName = FileUtils.pageName(getPage() + 1);
                TextBuffer fileNameBuffer = new TextBuffer();
                fileNameBuffer.setString(fileName);
                TextBuffer tempTxt2 = new TextBuffer();
                HtmlConverter.appendMarker(tempTxt2, '\u0001', fileNameBuffer.data, 0, fileNameBuffer.size());
                tempTxt2.appendChar('\n');
                HtmlConverter.clearImageUrls();
                HtmlConverter.addImageUrl(fileName, basePath);
                HtmlConverter.setImagesFound(true);
                this.hasRubyFlag = HtmlConverter.getImagesFound();
                HtmlConverter.setImagesFound(false);
                if (this.hasRubyFlag && HtmlConverter.getImageUrls().size() <= 0) {
                    this.hasRubyFlag = false;
                }
                out.setBuffer(tempTxt2);
            } else if (fileType == FileFormat.PDF) {
                currentEntry.getLastValue(false);
                String fileName2 = FileUtils.pageName(getPage() + 1);
                TextBuffer fileNameBuffer2 = new TextBuffer();
                fileNameBuffer2.setString(fileName2);
                TextBuffer tempTxt3 = new TextBuffer();
                HtmlConverter.appendMarker(tempTxt3, '\u0001', fileNameBuffer2.data, 0, fileNameBuffer2.size());
                tempTxt3.appendChar('\n');
                HtmlConverter.clearImageUrls();
                HtmlConverter.addImageUrl(fileName2, basePath);
                HtmlConverter.setImagesFound(true);
                this.hasRubyFlag = HtmlConverter.getImagesFound();
                HtmlConverter.setImagesFound(false);
                if (this.hasRubyFlag && HtmlConverter.getImageUrls().size() <= 0) {
                    this.hasRubyFlag = false;
                }
                out.setBuffer(tempTxt3);
            } else if (fileType == FileFormat.TIFF) {
                currentEntry.getLastValue(false);
                String fileName3 = FileUtils.pageName(getPage() + 1);
                TextBuffer fileNameBuffer3 = new TextBuffer();
                fileNameBuffer3.setString(fileName3);
                TextBuffer tempTxt4 = new TextBuffer();
                HtmlConverter.appendMarker(tempTxt4, '\u0001', fileNameBuffer3.data, 0, fileNameBuffer3.size());
                tempTxt4.appendChar('\n');
                HtmlConverter.clearImageUrls();
                HtmlConverter.addImageUrl(fileName3, basePath);
                HtmlConverter.setImagesFound(true);
                this.hasRubyFlag = HtmlConverter.getImagesFound();
                HtmlConverter.setImagesFound(false);
                if (this.hasRubyFlag && HtmlConverter.getImageUrls().size() <= 0) {
                    this.hasRubyFlag = false;
                }
                out.setBuffer(tempTxt4);
            } else if (FileUtils.hasExtension(currentEntry.getLastValue(false), FileTypes.getPictureExtensions())) {
                String fileNameData4 = currentEntry.getLastValue(false);
                String fileName4 = FileUtils.pageName(getPage() + 1);
                TextBuffer fileNameBuffer4 = new TextBuffer();
                fileNameBuffer4.setString(fileName4);
                TextBuffer tempTxt5 = new TextBuffer();
                String fileNameData5 = FileUtils.resolveName(currentEntry.getPathText(), fileNameData4);
                String resolvedPath = FileUtils.toLocalPath(getContext(), fileNameData5);
                TextChunk rootNode = ViewerHelper.settingsHolder().getDocumentRoot();
                if (rootNode == null) {
                    return false;
                }
                TextChunk parentNode = rootNode.getParent();
                if (parentNode == null) {
                    return false;
                }
                if (parentNode.getArchive().hasEntry(resolvedPath, fileNameData4)) {
                    TextChunk.trackCachedFile(resolvedPath);
                }
                HtmlConverter.appendMarker(tempTxt5, '\u0001', fileNameBuffer4.data, 0, fileNameBuffer4.size());
                tempTxt5.appendChar('\n');
                HtmlConverter.clearImageUrls();
                HtmlConverter.addImageUrl(fileName4, resolvedPath);
                HtmlConverter.setImagesFound(true);
                this.hasRubyFlag = HtmlConverter.getImagesFound();
                HtmlConverter.setImagesFound(false);
                if (this.hasRubyFlag && HtmlConverter.getImageUrls().size() <= 0) {
                    this.hasRubyFlag = false;
                }
                out.setBuffer(tempTxt5);
            } else if (FileUtils.hasExtension(basePath, ".txt;.ezimg")) {
                setImageOnly(true);
                resetImageCount();
                int i18 = 0;
                while (true) {
                    if (i18 >= out.length) {
                        break;
                    }
                    if (out.data[i18] == '\r' || out.data[i18] == '\n') {
                        i18++;
                    } else if (HtmlConverter.getMarkerType(out.data, i18) != TagType.IMG) {
                        setImageOnly(false);
                        break;
                    } else {
                        i18 += 7;
                        markUpdated();
                    }
                }
                if (getImageCount() == 0) {
                    setImageOnly(false);
                }
            }
            setZoomEnabled(false);
            if (ViewerHelper.settingsHolder().hasWritingMode()) {
                this.defaultWritingMode = ViewerHelper.settingsHolder().getWritingMode();
            } else {
                this.defaultWritingMode = HyphenationMode.HORZ;
            }
            setLoading(false);
            this.contentReady = true;
            setTextData_Buffer(out);
            computeLineBreaks(out, out2);
            if (isImageMode()) {
                int textSize = out.size();
                int imagesPerPage = 8;
                if (getImageCount() > 0) {
                    imagesPerPage = textSize / getImageCount();
                }
                int targetPage = initOffset / (imagesPerPage > 0 ? imagesPerPage : 8);
                if (targetPage >= getImageCount()) {
                    targetPage = getImageCount() - 1;
                }
                if (targetPage < 0) {
                    targetPage = 0;
                }
                loadImageAt(targetPage);
            }
            if (frag != null && !frag.isEmpty()) {
                KeyValueStore store = HtmlConverter.getLinks();
                if (store.size() > 0) {
                    String value = store.getString(frag);
                    if (!value.isEmpty()) {
                        TextBuffer tempTxt6 = new TextBuffer();
                        TextBuffer valueBuffer = new TextBuffer(value);
                        HtmlConverter.appendMarker(tempTxt6, '\u0003', valueBuffer.data, 0, valueBuffer.size());
                        int matchOffset = out.indexOfString(0, tempTxt6.asString(), false);
                        if (matchOffset >= 0) {
                            initOffset = matchOffset;
                        }
                        if (matchOffset < 0) {
                            int bufLen = out.size();
                            int i19 = 0;
                            int matchOffset2 = -1;
                            while (true) {
                                if (i19 < bufLen - 7) {
                                    if (FileUtils.compareAt(out.data, i19, out.size(), tempTxt6.data, tempTxt6.size()) == 0) {
                                        matchOffset2 = i19;
                                        break;
                                    }
                                    i19++;
                                } else {
                                    break;
                                }
                            }
                            if (matchOffset2 >= 0) {
                                initOffset = matchOffset2;
                            }
                        }
                    }
                }
            }
            this.textOffset = initOffset;
            this.openedOffset = initOffset;
            ViewerHelper.loadStatus().setState(0);
            return true;
        } catch (Exception e13) {
            return false;
        } catch (OutOfMemoryError e14) {
            return false;
        }
    }


  public LibraryEntry findAdjacentFile(boolean next) {
    String fileName = getFileName();
    if (fileName.isEmpty()) return null;
    if (LibraryEntry.parse(fileName) == null) return null;

    TextChunk node;
    if (next) {
      node = ViewerHelper.settingsHolder().getNextNode();
    } else {
      node = ViewerHelper.settingsHolder().getPrevNode();
    }
    if (node == null) return null;
    LibraryEntry ret = ViewerHelper.settingsHolder().findEntry(getContext(), node);
    if (ret != null) {
      // The next entry opens at its start (floor -2), the previous at its end (-3). Image, PDF and TIFF entries get -99 instead.
      int floor = next ? -2 : -3;
      ret.setFloor((FileFormat.detectFormat(ret.formatEntry(false)) == FileFormat.IMAGE)
          || (FileFormat.detectFormat(ret.formatEntry(false)) == FileFormat.PDF)
          || (FileFormat.detectFormat(ret.formatEntry(false)) == FileFormat.TIFF) ? -99 : floor);
      return ret;
    }
    return null;
  }


  public void setPos(int value) {
    setRow(getRowAt(value));
  }


  public void setRow(int row) {
    setRow2(row, true);
  }


  public void openFile(boolean link, String filename) {
    LibraryEntry entry = LibraryEntry.parse(filename);
    if (entry == null) return;
    openFileAt(link, entry.toString(), entry.getFloor());
  }


  public void openFileAt(boolean link, String filename, int index) {
    try {
      LibraryEntry entry = LibraryEntry.parse(filename);
      if (entry == null) return;
      // A missing file is not opened. The entry, with the requested floor, is stored as pending
      // and the root handler is told.
      if (!new File(entry.getPath()).exists()) {
        entry.setFloor(index);
        ViewerHelper.pendingFile = entry.toString();
        sendRootMessage(2021);
      } else if (link) {
        openFile(filename, index);
      } else {
        searchText(filename, index);
      }
    } catch (Exception ignored) {}
  }


  public void openFileDirect(String filename, int index) {
    try {
      LibraryEntry entry = LibraryEntry.parse(filename);
      if (entry == null) return;
      if (!new File(entry.getPath()).exists()) {
        entry.setFloor(index);
        ViewerHelper.pendingFile = entry.toString();
        sendRootMessage(2021);
      } else {
        openFile(filename, index);
      }
    } catch (Exception ignored) {}
  }


  public void reloadFile(String filename) {
    openFile(false, filename);
  }


  public boolean cacheContent(TextBuffer buf, List<Integer> lines, String filename, int index) {
    if (isLoading()) return false;
    // The offset is captured first and written back after the lists are swapped, so the new entry
    // and the pending position both use the pre-copy value.
    int offset = textOffset;
    try {
      // contentReady is false while the buffer copy runs, so onDraw and restorePosition skip it.
      // An error mid-copy leaves it false.
      contentReady = false;
      textBuffer.setBuffer(buf);
      contentReady = true;
      rowStarts.clear();
      rowStarts.addAll(lines);
      charOffset = offset;
      highlightLine = offset;

      LibraryEntry fileEntry = ViewerHelper.settingsHolder().createEntry(getContext());
      File target = new File(fileEntry.getPath());
      if (target.exists()) fileEntry.setModifiedAt(target.lastModified()); // 마지막 수정일
      charOffset = offset;
      fileEntry.setFloor(offset);
      fileEntry.raiseLevel(lastPageLength);
      fileEntry.setFileSize(textBuffer.size());
      fileEntry.setCreatedAt(System.currentTimeMillis());
      setFileName(fileEntry.toString());
      setFileNameOld(getFileName());
      // 현재 이름값 설정
      ViewerHelper.currentPath = getFileName();
      ViewerHelper.openedFile = getFileName();
      // 열린 파일 목록저장
      ViewerHelper.addLastFile(getContext(), getFileName(), false);
      ViewerHelper.onPathChanged(getFileName());
      // Resetting the transfer state to 0 makes the next notifyLoadComplete take the view-message
      // branch.
      ViewerHelper.transferStateHolder().setState(0);
      PageSelector.resetPages();
      return true;
    } catch (final OutOfMemoryError ignored) {
      return false;
    } catch (Exception ignored) {
      return false;
    }
  }


  @Override
  public void setImageBitmap(Bitmap bitmap2) {
    // The zoom range is set before the bitmap goes to the superclass, then the scale is reset to 1
    // at the centre.
    setMinZoom(1.0f);
    setMaxZoom(3.0f);
    super.setImageBitmap(bitmap2);
    setScale(1.0f, 0.5f, 0.5f);
    setMinZoom(1.0f);
  }


  /**
   * 페이지 이동
   * @param number 페이지 번호
   */
  public synchronized void setPage(int number) {
    try {
      commentActive = ViewerHelper.isViewLink();

      // 이미지 문서는 바로 이동
      if (isImageMode() && (getImageCount() <= 1) && setRow2(number, true)) return;
      if (rowStarts == null) return;
      // Page numbers are clamped to 0..pageMax-1 and turned into a row. Example: 20 lines per
      // page, page 3 gives row 60. A pageMax of 0 still ends at row 0.
      if (number >= getPageMax()) number = getPageMax() - 1;
      int row = ((number < 0) ? 0 : number) * getPageLine();
      flingCount = 0;
      setRow(row);
    } catch (Exception ignored) {}
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }


  @Override
  protected void onSizeChanged(int w, int h, int ow, int oh) {
    try {
      super.onSizeChanged(w, h, ow, oh);
      float mWidth = clientWidth = w;
      float mHeight = clientHeight = h;

      imageWidth = w;
      count = h;
      createBackBuffer();
      loadBackImage();

      // 가로폭이 바뀌면 글자 배치도 다시
      if (w != ow) updateLayoutSize("", mWidth, mHeight);
    } catch (Exception ignored) {
    }
  }


  @Override
  protected void onDraw(Canvas canvas) {
    try {
      if (isImageMode()) {
        super.onDraw(canvas);
      } else {
        if (!contentReady) return;
        if (isLoading()) return;
        if (backBitmap != null) {
          // The shift is used only while a gesture runs and no background image is set. The
          // vertical RTL layout mirrors its direction.
          if ((isGesturing()) && (backImage == null)) {
            // 이동 중에는 이동값만큼 밀어서 출력
            int n = flingCount;
            // flingCount is zeroed while drawing and then restored, so the offset still holds for
            // the next frame.
            flingCount = 0; // 이동값 제거
            if (isVertical) {
              if (layoutMode == HyphenationMode.VERT_RTL) n = -n;
              canvas.drawBitmap(backBitmap, n, 0, textPaint);
            } else {
              canvas.drawBitmap(backBitmap, 0, n, textPaint);
            }
            flingCount = n;
          } else {
            canvas.drawBitmap(backBitmap, 0, 0, textPaint);
          }
        }
      }
    } catch (Exception ignored) {
    }
  }


  public void notifyLoadComplete() {
    try {
      setLoading(false);
      try {
        sendRootMessage(2114);
      } catch (Exception ignored) {
      }

      // 데이터 로딩 완료 콜백
      FileOpenListener listener = fileOpenListener;
      if (listener != null) listener.onFileOpened(getFileName());

      if (ViewerHelper.transferStateHolder().getState() == 0) {
        sendViewMessage(900201);
      } else {
        sendRootMessage(5005);
        sendRootMessageDelayed(2504, 500L);
      }
    } finally {
      // Queued tasks restart even if the listener or a message send throws.
      TaskQueues.startAll();
    }
  }


  public boolean restorePosition(boolean postMessage, boolean keepOffset) {
    if (!contentReady) return false;
    if (busy) return false;
    try {
      // busy blocks re-entry while a restore runs. The finally block clears it even on the early
      // loadState return.
      busy = true;
      if (loadState != 0) return false;
      // 대기중인 위치 적용
      if (highlightLine >= 0) {
        if (isImageMode()) {
          int pos = highlightLine;
          // In image mode a position covers 8 units per page. Example: 21 gives page 2, and
          // charOffset becomes 16 unless keepOffset keeps 21.
          int page = pageIndex = pos / 8;
          charOffset = pos;
          if (!keepOffset) charOffset = page * 8;
        } else {
          setRow2(getPageStartLine(highlightLine, false, false), false);
        }
      }
      drawPage(keepOffset);
      // -1 marks that no position is waiting, so the next call only refreshes the page.
      highlightLine = -1;
      postInvalidate();
      if (postMessage && getRootHandler() != null) {
        sendRootMessageDelayed(2500, 10L);
      }
      return true;
    } catch (Exception ignored) {
      return false;
    } finally {
      busy = false;
    }
  }


  /**
   * 화면 단위 위/아래 이동
   * @param up
   */
  public void setPageUpDown(boolean up) {
    try {
      if (rowStarts == null) return;
      int nP1 = pageIndex;
      int nPx = getPageLine();
      // In two-column mode one step spans both columns. With 20 lines per page the step is 40.
      if (allowOverflow) { // 2열처리를 위해
        nPx = getPageLine() * 2;
      }
      nP1 = (up) ? nP1 + nPx : nP1 - nPx;
      // With the previous-line option the step is one line shorter, so one line from the old
      // screen repeats on the new one.
      if (getPagePrevLine()) { // 이전 줄 한 줄을 남김
        if (!up) nP1++;
        else nP1--;
      }
      // The clamp limit is (pageMax - 1) * step, the start of the last full step, and the result
      // never goes below 0.
      nP1 = (nP1 > (getPageMax() - 1) * nPx) ? (getPageMax() - 1) * nPx : nP1;
      nP1 = (nP1 < 0) ? 0 : nP1;
      flingCount = 0;
      setRow(nP1);
    } catch (Exception ignored) {}
  }


  public void setAutoScrollTime(int time) {
    // Values outside 20000..3600000 are ignored, not clamped, and an unchanged value does not
    // restart scrolling. The restart keeps the first-step delay, so a time change does not step.
    if (time < 20000) return;
    if (time > 3600000) return;
    if (autoScrollDelay == time) return;
    autoScrollDelay = time;
    startAutoScrollTimer(true);
  }


  public void setBackColor(String name) {
    try {
      // 배경 이미지가 있으면 이미지 색상 적용
      if (backImage != null) {
        // With a background image set, the image's colour replaces the passed name.
        name = getBackImageColor();
      }

      if (name.isEmpty()) return;
      // 색상적용
      colorHex = name;
      setBackgroundColor(currentIndex = Color.parseColor(name));

      updateShadow();
      // 컬러변경 이벤트 콜백
      ColorChangeListener listener = colorListener;
      if (listener != null) listener.onColorChanged(colorHex);
    } catch (Exception ignored) {
    }
  }


  public void setBackImageAlpha(int percent) {
    percent = percent < 10 ? 10 : percent;
    percent = percent > 100 ? 100 : percent;
    getOption().maxImageScale = percent;
  }


  public void setBackImageBW(boolean value) {
    getOption().cropMargins = value;
    backImage = null;
  }


  public void setBackImageFile(String filename) {
    // Background file and resource are exclusive: a non-empty file zeroes the resource id, and a
    // positive resource id empties the file.
    getOption().customText = filename;
    backImage = null;
    if ((getOption().customText != null) && (!getOption().customText.isEmpty()))
      getOption().minWidth = 0;
  }


  public void setBackImageMode(BackgroundFit type) {
    getOption().imageFit = type;
  }


  public void setBackImageRes(int resId) {
    getOption().minWidth = resId;
    backImage = null;
    if (getOption().minWidth > 0) getOption().customText = "";
  }


  public void setBidiMode(PageDirection mode) {
    if (getOption().pageDirection == mode) return;
    // Option changes that affect layout are bracketed: advanceLineUnlessEnd before the value
    // changes, switchLayoutMode after, so the rows are rebuilt around the current position.
    advanceLineUnlessEnd();
    getOption().pageDirection = mode;
    switchLayoutMode();
  }


  public void setChangeHanja(boolean enabled) {
    if (getOption().showPageNumber == enabled) return;
    getOption().showPageNumber = enabled;
    onStopRequested();
  }


  public void setChangeJapan(boolean enabled) {
    if (getOption().showProgress == enabled) return;
    getOption().showProgress = enabled;
    onStopRequested();
  }


  public void setCharSpace(int value) {
    value = (value > 10) ? 10 : value;
    value = (value < -10) ? -10 : value;
    if (getOption().offsetY == value) return;
    advanceLineUnlessEnd();
    getOption().offsetY = value;
    switchLayoutMode();
  }


  public void setEncodeType(TextEncoding code) {
    if (encodeType2 == code) return;
    encodeType2 = code;
    reloadFile(getFileName());
  }


  public void setFontColor(String name) {
    if (name.isEmpty()) return;
    textColorSpec = name;
    setTextColor(defaultColor = Color.parseColor(name));
    if (textPaint != null) textPaint.setColor(defaultColor);
    updateShadow();
  }


  public void setFontScale(int value) {
    value = (value < 50) ? 50 : value;
    value = (value > 200) ? 200 : value;
    if (getOption().maxZoomPercent == value) return;
    advanceLineUnlessEnd();
    getOption().maxZoomPercent = value;
    setTextScaleX((float) getOption().maxZoomPercent / 100.0f);
    switchLayoutMode();
  }


  public void setFontShadow(boolean enabled) {
    if (getOption().useHyphenation == enabled) return;
    getOption().useHyphenation = enabled;
    updateShadow();
  }


  public void setFontSize(float size) {
    size = size < -2.0f ? -2.0f : size;
    size = size > 48.0f ? 48.0f : size;
    try {
      // An unchanged size still refreshes the layout. The size range is -2..48.
      if ((baseTextSize = getFontSize()) == size) {
        updateLayout();
        return;
      }
      try {
        advanceLineUnlessEnd();
        baseTextSize = size;
        updateLayout();
      } finally {
        // 라인 정보 재처리
        switchLayoutMode();
      }
    } catch (Exception ignored) {
    }
  }


  public void setImgUse(boolean enabled) {
    if (imageMode == enabled) return;
    imageMode = enabled;
    layoutText();
    onStopRequested();
  }


  public void setIndent(boolean enabled) {
    if (getOption().showStatusBar == enabled) return;
    advanceLineUnlessEnd();
    getOption().showStatusBar = enabled;
    switchLayoutMode();
  }


  // 문단들여쓰기 크기
  public void setIndentSize(int count) {
    // 들여쓰기 크기 범위
    count = (count < 1) ? 1 : count;
    count = (count > 50) ? 50 : count;
    if (getOption().columnCount == count) return;
    // While indent is off the size is only stored; it takes effect without a reflow when indent is
    // next turned on.
    if (getOption().showStatusBar == false) getOption().columnCount = count;
    else {
      advanceLineUnlessEnd();
      getOption().columnCount = count;
      switchLayoutMode();
    }
  }


  public void setLineSpace(int value) {
    value = (value > 200) ? 200 : value;
    value = (value < 0) ? 0 : value;
    if (getOption().offsetX == value) return;
    // If the view cannot be drawn yet, the cheaper advanceLine/endUpdate pair is used instead of a
    // full reflow.
    if (isDrawable()) { // 라인간격 재 설정
      advanceLineUnlessEnd();
      getOption().offsetX = value;
      switchLayoutMode();
    } else {
      advanceLine();
      getOption().offsetX = value;
      endUpdate();
    }
  }


  /**
   * 상하여백 설정.
   *
   * @param value
   */
  public void setMarginHeight(int value) {
    value = (value < 0) ? 0 : value;
    value = (value > 500) ? 500 : value;
    if (marginHeight == value) return;
    advanceLine();
    marginHeight = value;
    endUpdate();
  }


  public void setMarginSplit(int value) {
    value = (value < 0) ? 0 : (value > 100) ? 100 : value;
    if (marginSplit == value) return;
    if (allowOverflow) {
      advanceLineUnlessEnd();
      marginSplit = value;
      indentX = value;
      switchLayoutMode();
    } else {
      marginSplit = value;
      indentX = value;
    }
  }


  public void setMarginWidth(int value) {
    value = (value < 0) ? 0 : value;
    value = (value > 100) ? 100 : value;
    if (marginWidth == value) return;
    advanceLineUnlessEnd();
    marginWidth = value;
    switchLayoutMode();
  }


  public void setOnFontLoad(Callback l) {
    listener = l;
  }


  public void setPagePrevLine(boolean value) {
    if (getOption().reverseTap == value) return;
    advanceLine();
    getOption().reverseTap = value;
    endUpdate();
  }


  public void setRubyType(TextFormat mode) {
    if (getOption().layoutMode == mode) return;
    getOption().layoutMode = mode;
    // HWP ruby text uses a parenthesised marker pair; every other mode uses the U+300A/U+300B
    // double angle brackets.
    if (getOption().layoutMode == TextFormat.HWP) {
      fileTitle = "(\ub367\ub9d0:";
      rightBookMark = ")";
    } else {
      fileTitle = "\u300a";
      rightBookMark = "\u300b";
    }
  }


  public void setRubyUse(boolean enabled) {
    if (getOption().enableSelection == enabled) return;
    getOption().enableSelection = enabled;
    onStopRequested();
  }


  public void setScrollSmooth(boolean enabled) {
    if (getOption().fullScreen == enabled) return;
    advanceLine();
    getOption().fullScreen = enabled;
    if (getOption().fullScreen) flingCount = 0;
    endUpdate();
  }


  public void setSplitScreen(boolean value) {
    if (getOption().nightMode == value) return;
    // Split screen cannot change in image mode. Each change turns overflow off before the reflow.
    if (isImageMode()) return;
    advanceLineUnlessEnd();
    allowOverflow = false;
    getOption().nightMode = value;

    switchLayoutMode();
  }


  public void setTTS_beg(int value) {
    lastImagePage = value;
  }


  public void setTextArrangeType(EditAction mode) {
    if (getOption().pageEffect == mode) return;
    getOption().pageEffect = mode;
    onStopRequested();
  }


  public void setTextColor(int color) {
    try {
      if (textView != null) textView.setTextColor(color);
    } catch (Exception ignored) {
    }
  }


  public void setTextScaleX(float size) {
    try {
      if (textView != null) textView.setTextScaleX(size);
    } catch (Exception ignored) {
    }
  }


  public void setTextView(TextView v) {
    textView = v;
  }


  public void setTrimLeft(boolean value) {
    if (getOption().keepScreenOn == value) return;
    getOption().keepScreenOn = value;
    // Trimming changes row layout only when indent is on; otherwise a stop request is enough.
    if (getIndent() == false) onStopRequested();
    else {
      advanceLineUnlessEnd();
      switchLayoutMode();
    }
  }


  public void setTrimRight(boolean enabled) {
    if (getOption().enableTapTurn == enabled) return;
    getOption().enableTapTurn = enabled;
    onStopRequested();
  }


  public void setUnicodeDecimal(boolean value) {
    advanceLineUnlessEnd();
    getOption().enableAnimation = value;
    switchLayoutMode();
  }


  /**
   * Sets the flag without the reflow that setUnicodeDecimal does.
   */
  public void setUnicodeDecimal_Value(boolean value) {
    getOption().enableAnimation = value;
  }


  public void setVerticalMode(HyphenationMode mode) {
    if (getOption().textBreakMode == mode) return;
    advanceLineUnlessEnd();
    getOption().textBreakMode = mode;
    switchLayoutMode();
  }


  public void setWordWrapAlign(boolean enabled) {
    if (getOption().enableZoom == enabled) return;
    getOption().enableZoom = enabled;
    onStopRequested();
  }


  public void setWordWrapType(SelectionUnit mode) {
    if (getOption().selectionUnit == mode) return;
    advanceLineUnlessEnd();
    getOption().selectionUnit = mode;
    switchLayoutMode();
  }


  /** 문자변환 */
  public char convertChar(char ch) {
    // 한자변환
    if (getOption().showPageNumber && BytesCodec.isHanja(ch))
      return BytesCodec.convertToHanja(getContext(), ch);
    // 일본어변환
    return getOption().showProgress && BytesCodec.isJapanese(ch)
        ? BytesCodec.convertToJapanese(getContext(), ch) : ch;
  }


  public String getLineText(int absPos, boolean trimLeft, boolean trimRight) {
    return getTextRange(computeLineRange(absPos, false, trimLeft, trimRight));
  }


  /**
   * Word-wrap alignment always forces a right trim, and paragraph indent forces trimming on both
   * sides, whatever the trim options say.
   */
  public TextRange getLineRange(int absPos) {
    boolean trimLeft = this.getTrimLeft();
    boolean trimRight = this.getTrimRight();
    if (this.getWordWrapAlign()) trimRight = true;
    if (this.getIndent()) { // 들여쓰기시 양방향 트림
      trimLeft = true;
      trimRight = true;
    }
    return computeLineRange(absPos, true, trimLeft, trimRight);
  }


  /** 줄 번호에 해당하는 본문 범위 계산 (justify: 양쪽 정렬 간격도 계산) */
  public TextRange computeLineRange(int absPos, boolean justify, boolean trimLeft, boolean trimRight) {
    // Resetting the justify values up front means any early null return leaves them at zero rather
    // than at the previous row's values.
    try {
      if (justify) {
        lineIndentOffset = 0.0f;
        justifyGap = 0.0f;
      }
      // 객체 확인
      if (this.rowStarts == null) return null;
      if (this.textBuffer == null) return null;
      // 인자 유효성 검사
      if ((absPos >= getCount()) || (absPos < 0) || (getCount() <= 0)) return null;
      int nFirstPos = getLinePosition(absPos);
      int nLastPos = textBuffer.size();
      if (absPos < (getCount() - 1))
        nLastPos = getLinePosition(absPos + 1);

      // 덧말 표식 처리
      if (this.isRubyAware()) {
        for (int i = 0, k = nFirstPos; k >= 0; k--, i++) {
          // Ruby markers are 7 characters wide, so this looks back at most 8 positions from the
          // row start for a marker that begins inside it; a hit moves the row start back to the
          // marker.
          if (HtmlConverter.getMarkerType(textBuffer.data, k) == TagType.RUBY) {
            nFirstPos = k;
            break;
          }
          if (i >= 7) break;
        }
        // The same 8-position backward look from the row end; a hit pulls the end to the marker's
        // end (start + 7), so a marker is never split between two rows.
        for (int i = 0, k = nLastPos; k >= 0; k--, i++) {
          if (HtmlConverter.getMarkerType(textBuffer.data, k) == TagType.RUBY) {
            nLastPos = k + 7;
            break;
          }
          if (i >= 7) break;
        }
      }

      if (nFirstPos >= nLastPos) return null;
      boolean lineBreak =
          (nLastPos > 0) &&
              (nLastPos < textBuffer.size()) &&
              (textBuffer.data[nLastPos - 1] == '\n');

      // 문단 첫 줄이면 들여쓰기 적용
      float preIndent;
      if (this.getIndent()) {
        boolean paragraphStart;
        if (absPos != 0) {
          int nPrev = nFirstPos - 1;
          if (nPrev >= 0) {
            int nRubyPos = nPrev - 7;
            if (nPrev > nRubyPos) {
              char[] buffer = textBuffer.data;
              // A row starts a paragraph if the character before it is '\n', or if a 7-wide ruby
              // marker sits just before it and the character before that marker is '\n'. && binds
              // tighter than ||, so the second case is the whole conjunction.
              paragraphStart = buffer[nPrev] == '\n'
                  || HtmlConverter.getMarkerType(buffer, nRubyPos + 1) == TagType.RUBY
                  && nRubyPos >= 0 && textBuffer.data[nRubyPos] == '\n';
            } else {
              paragraphStart = false;
            }
          } else {
            paragraphStart = false;
          }
        } else {
          paragraphStart = true;
        }
        preIndent = paragraphStart ? this.getIndentSize() : 0.0f;
      } else {
        preIndent = 0.0f;
      }

      int nLine = nLastPos - nFirstPos;
      // Right trim runs first and stops at nFirstPos. On an all-whitespace row both trims push
      // nLine to zero or below, and the row returns null.
      if (trimRight) { // 뒤쪽 공백 제거
        for (int k = nLastPos - 1; k >= nFirstPos; k--) {
          if (isSpaceOrLineBreak(textBuffer.data[k], true)) {
            nLine--;
          } else break;
        }
      }
      if (trimLeft) { // 앞쪽 공백 제거
        for (int k = nFirstPos; k < nLastPos; k++) {
          if (isSpaceOrLineBreak(textBuffer.data[k], true)) {
            nFirstPos++;
            nLine--;
          } else break;
        }
      }
      if (nLine <= 0) return null;
      int nEndPos = nFirstPos + nLine;
      if (nEndPos > nLastPos) return null;

      // 양쪽 정렬: 남는 폭을 글자 간격으로 나눔 (공백은 4배)
      if (justify && (getOption().enableZoom) && (!lineBreak) && (absPos < getCount() - 1)) {
        lineIndentOffset = 0;
        justifyGap = 0;
        float width = preIndent + 0.0f;
        int i = nFirstPos;
        int nSpace = 0;
        while (i < nEndPos) {
          if (HtmlConverter.getMarkerType(textBuffer.data, i) != TagType.NONE) {
            // Formatting markers add no width; the scan skips all 7 characters of each one.
            i += 7; // 서식 표식 건너뜀
            continue;
          }
          width += getCharWidth(textBuffer.data[i]);
          if (textBuffer.data[i] == ' ') nSpace++;
          i++;
        }
        // Each space counts as 4 units, every other character as 1. Example: nLine 10 with 2
        // spaces gives 8 + 8 = 16 units; with 320 px available and 288 px measured, justifyGap is
        // 2.0 and each space gets 8.0.
        int units = nLine - nSpace + nSpace * 4;
        if (isVertical) {
          if (units > 0) justifyGap = (viewMaxHeight - width) / units;
        } else if (units > 0) {
          justifyGap = (viewMaxWidth - width) / units;
        }
        lineIndentOffset = justifyGap * 4;
      }

      TextRange rng = new TextRange();
      rng.start = nFirstPos;
      rng.end = nEndPos;
      // 유효성검사
      if (nFirstPos >= textBuffer.size()) rng.start = textBuffer.size() - 1;
      if (rng.start < 0) rng.start = 0;
      if (rng.end < rng.start) rng.end = rng.start;
      if (rng.end >= textBuffer.size()) rng.end = textBuffer.size() - 1;
      if (rng.end < 0) rng.end = 0;
      return rng;
    } catch (Exception ignored) {
    }
    return null;
  }


    /** 배경 이미지를 불러와 적용 */
    public void loadBackImage() {
        try {
            setBackImageFile(getOption().customText);
            setBackImageRes(getOption().minWidth);

            // backImage stays null until a new bitmap arrives. Every path below ends in
            // onStopRequested, whether it succeeds, fails or has no source.
            backImage = null;
            RequestBuilder<Bitmap> decodeBitmap = null;

            // A resource id above 0 takes precedence over backUrl. Both values are recorded first.
            if (getOption().minWidth >0) {
                try {
                    decodeBitmap = Glide.with(getContext())
                        .asBitmap()
                        .load(getOption().minWidth);
                } catch (Exception ignored) {
                }
            } else if ((getOption().customText != null) && !getOption().customText.isEmpty()) {
                try {
                    decodeBitmap = Glide.with(getContext())
                        .asBitmap()
                        .load(getOption().customText);
                } catch (Exception ignored) {
                }
            }

            if (decodeBitmap != null) {
                try {
                    boolean isBw = getBackImageBW();
                    decodeBitmap.apply(
                            new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(true)
                                .downsample(DownsampleStrategy.AT_LEAST)
                                .dontAnimate()
                                .disallowHardwareConfig()
                                .transform(new GrayscaleTransformation(isBw))
                        )
                        .override(imageWidth, count)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                backImage = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight());
                                setBackColor(getBackImageColor());
                                onStopRequested();
                            }

                            @Override
                            public void onLoadFailed(Drawable placeholder) {
                                onStopRequested();
                            }

                            @Override
                            public void onLoadCleared(Drawable placeHolderDrawable) {
                            }
                        });
                } catch (Exception e) {
                    backImage = null;
                    onStopRequested();
                }
            } else {
                onStopRequested();
            }
        } catch (Exception e) {
            onStopRequested();
        }
    }


    /** TTS로 읽을 다음 구간의 텍스트를 만들고 그 범위를 블록으로 지정 */
    public String getPageText(int start) {
        TextBuffer line = new TextBuffer();
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    int buffer = TextToSpeech.getMaxSpeechInputLength();
                    if(buffer>100) {
                        // maxBufferSize is static, so this limit is shared by every instance and
                        // can only shrink. An engine limit of 4000 leaves 1024; a limit of 500
                        // lowers it to 500 for all later calls. Limits of 100 or less are ignored.
                        if (maxBufferSize > buffer) maxBufferSize = buffer;
                    }
                }  catch (Exception e) {
                }
            }

            boolean removeSpec = false;
            boolean removeHanja = false;

            SpecialCharMode speaker = ViewerHelper.getTtsSpecIgnore();
            if(speaker== SpecialCharMode.SPEC) {
                removeSpec = true;
            } else if(speaker== SpecialCharMode.HANJA){
                removeHanja = true;
            } else if(speaker== SpecialCharMode.SPEC_HANJA){
                removeSpec = true;
                removeHanja = true;
            }

            computing = true;
            focusIndex = -1;
            if(rowStarts==null) return line.toString();
            if(textBuffer==null) return line.toString();
            // A negative start means the start of the current page.
            if(start<0) start = getPageStart(pageIndex);
            if(start<0 || start>=textBuffer.size()) return line.toString();
            lastImagePage = start;
            try {
                // If skipping whitespace fails, the original start is kept.
                start = HtmlConverter.skipWhitespace(textBuffer.data, start, textBuffer.size() - start);
            } catch (Exception ignored) {
            }

            int end = -1;
            int len = 0;
            // The forward scan looks at most 3 × maxBufferSize characters past start. It ends
            // after the first newline that follows at least one counted character. Newline and CR
            // are not counted in len.
            for(int i=start+1;i<textBuffer.size() && i< start+(maxBufferSize*3);i++){
                if (HtmlConverter.getMarkerType(textBuffer.data, i) != TagType.NONE) {
                    // 마커는 7자: 루프의 i++와 합쳐 건너뜀
                    i+=6;
                    // end is moved past the whole 7-character marker, so a piece never stops
                    // inside one.
                    end = i + 1;
                    continue;
                }
                if (textBuffer.data[i] == '\n' && len > 0) {
                    end = i + 1;
                    break;
                }
                if (textBuffer.data[i] != '\n' && textBuffer.data[i] != '\r') len++;
                end = i + 1;
            }
            // No character was scanned, for example when start is the last index. Fall back to a
            // fixed window clamped to the buffer size.
            if(end<0) {
                end = start + maxBufferSize;
                if(end>=textBuffer.size()) end = textBuffer.size();
                len = end - start;
            }

            //1단계 : punc
            if(len>maxBufferSize) {
                for(int i=end-1;i>start && i>0 && i<textBuffer.size()-1;i--){
                    if(textBuffer.data[i]=='.' || textBuffer.data[i]=='。' || textBuffer.data[i]==',' || textBuffer.data[i]=='、'){
                        if (i > 0 && i<textBuffer.size()-1 && (FileUtils.isNumberChar(textBuffer.data[i - 1], true) && (FileUtils.isNumberChar(textBuffer.data[i + 1], true)))) {
                        } else if (i - start < maxBufferSize && ((i - start) + 1 > 10 || i - start + 1 > maxBufferSize / 3)) {
                            end = i + 1;
                            break;
                        }
                    }
                }
                len = end - start;
            }

            //2단계 : blank
            if(len>maxBufferSize) {
                for(int i=end-1;i>start && i>0 && i<textBuffer.size()-1;i--){
                    if(textBuffer.data[i]==' ' || textBuffer.data[i]=='　' || textBuffer.data[i]=='\t' || textBuffer.data[i]=='\n'){
                        if (i - start + 1 < maxBufferSize) {
                            end = i + 1;
                            break;
                        }
                    }
                }
                len = end - start;
            }

            //3단계 : size
            if(len>maxBufferSize) {
                for(int i=end-1;i>start && i>0 && i<textBuffer.size()-1;i--){
                    if (i - start + 1 < maxBufferSize) {
                        end = i + 1;
                        len = end - start;
                        break;
                    }
                }
            }

            if(end<0) {
                end = start + maxBufferSize;
                if(end>=textBuffer.size()) end = textBuffer.size();
                len = end - start;
            }

            // Trim one character at a time until len is at most 1.5 × maxBufferSize. A '.', '。',
            // ',' or '、' between digits is stepped over without counting.
            if(len>maxBufferSize*1.5f) {
                for(int i=end-1;i>start && i>0 && i<textBuffer.size()-1;i--){
                    if(textBuffer.data[i]=='.' || textBuffer.data[i]=='。' || textBuffer.data[i]==',' || textBuffer.data[i]=='、'){
                        if (i > 0 && i < textBuffer.size() - 1 && (FileUtils.isNumberChar(textBuffer.data[i - 1], true) && (FileUtils.isNumberChar(textBuffer.data[i + 1], true)))) {
                            continue;
                        }
                    }
                    len = len - 1;
                    end = i + 1;
                    if(len>maxBufferSize*1.5f) continue;
                    break;
                }
            }

            //4단계 : enc
            if(len>maxBufferSize) {
                for(int i=start+1;i<textBuffer.size() && i< start+maxBufferSize;i++){
                    if (HtmlConverter.getMarkerType(textBuffer.data, i) != TagType.NONE) {
                        // 마커는 7자: 루프의 i++와 합쳐 건너뜀
                        i+=6;
                        continue;
                    }
                    if (textBuffer.data[i] == '\n') {
                        if (len < 2) continue;
                    } else {
                        if (textBuffer.data[i] != '\r' && textBuffer.data[i] != '\n') len++;
                        if (FileUtils.isSentenceEnd(textBuffer.data[i]) || len <= 10) continue;
                        if (textBuffer.data[i] != '.' && textBuffer.data[i] != ':' && textBuffer.data[i] != ',' && textBuffer.data[i] != '、') continue;
                        if (i > 0 && i<textBuffer.size()-1 && (FileUtils.isNumberChar(textBuffer.data[i - 1], true) && (FileUtils.isNumberChar(textBuffer.data[i + 1], true)))) {
                            continue;
                        }
                    }
                    end = i + 1;
                    break;
                }
            }

            if(end<0) {
                end = start + maxBufferSize;
                if(end>=textBuffer.size()) end = textBuffer.size();
                len = end - start;
            }

            //5단계 : sep dot
            if(len>maxBufferSize && len>15) {
                for(int i=end-1;i>=start+15 && i>=0 && i<textBuffer.size();i--){
                    if(textBuffer.data[i]=='.' || textBuffer.data[i]=='。' || textBuffer.data[i]=='?' || textBuffer.data[i]=='!' || FileUtils.isSentenceEnd(textBuffer.data[i])
                    ){
                        if (i > 0 && i<textBuffer.size()-1 && (textBuffer.data[i]=='.' || textBuffer.data[i]=='。') && (FileUtils.isNumberChar(textBuffer.data[i - 1], true) && (FileUtils.isNumberChar(textBuffer.data[i + 1], true)))) {
                            continue;
                        }
                        if(i+1-start<15) break;
                        if(end-i+1>=10) end = i + 1;
                    }
                }
            }

            //5단계 : sep blank
            if(len>maxBufferSize && end-start>=maxBufferSize) {
                for(int i=end-1;i>=start+15 && i>=0 && i<textBuffer.size();i--){
                    if(textBuffer.data[i]==' ' || textBuffer.data[i]=='　'){
                        if(i+1-start<80) break;
                        if(end-i+1>=5) end = i + 1;
                    }
                }
            }

            // 연속된 공백은 하나만 남긴다
            boolean isBlank = false;
            // Markers are skipped whole, so they never reach the spoken text.
            for(int i=start;i<textBuffer.size() && i<end;i++) {
                if (HtmlConverter.getMarkerType(textBuffer.data, i) != TagType.NONE) {
                    // 마커는 7자: 루프의 i++와 합쳐 건너뜀
                    i+=6;
                    continue;
                }
                // Only the first blank of a run of spaces or ideographic spaces is kept.
                if (textBuffer.data[i] == '\u3000' || textBuffer.data[i] == ' ') {
                    if (!isBlank)
                        line.appendChar(textBuffer.data[i]);
                    isBlank = true;
                    continue;
                }
                isBlank = false;
                if (FileUtils.isIgnoredChar(textBuffer.data[i])) continue;
                if (FileUtils.isKeptChar(textBuffer.data[i])) {
                    line.appendChar(textBuffer.data[i]);
                    continue;
                }
                if(removeHanja && BytesCodec.isHanja(textBuffer.data[i])) continue;

                if(removeSpec) {
                    // In SPEC mode, characters below U+00FF that are not letters, digits, signs or
                    // marks are dropped.
                    if(textBuffer.data[i]<'\u00ff' && !FileUtils.isLetterChar(textBuffer.data[i]) && !FileUtils.isDigitChar(textBuffer.data[i]) && !FileUtils.isSignChar(textBuffer.data[i]) && !FileUtils.isMarkChar(textBuffer.data[i])) {
                        continue;
                    }
                    // In SPEC mode the ellipsis becomes a space. In other modes it is kept by the
                    // check below.
                    if(textBuffer.data[i]=='…'){
                        line.appendChar(' ');
                        continue;
                    }
                    if ((textBuffer.data[i] >= '\u1100' && textBuffer.data[i] <= '\u303f' && textBuffer.data[i] != '…') ||
                            (textBuffer.data[i] >= '\u30f7' && textBuffer.data[i] <= '\u33dd')
                            || (textBuffer.data[i] >= '\ufe00' && textBuffer.data[i] <= '\ufe6b') || (textBuffer.data[i] >= '\uFF5B' && textBuffer.data[i] <= '\uff65') || (textBuffer.data[i] >= '\uffe0' && textBuffer.data[i] <= '\uffff')
                    ) {
                        continue;
                    }
                }
                // These two ranges are dropped in every mode.
                if((textBuffer.data[i] >= '\u3380' && textBuffer.data[i] <= '\u33DD') || (textBuffer.data[i] >= '\u3200' && textBuffer.data[i] <= '\u327F')) {
                    continue;
                }
                // Dropped in every mode, except the ellipsis.
                if (
                        (textBuffer.data[i]>='\u3000' && textBuffer.data[i]<='\u3015')
                        || (textBuffer.data[i]>='\u200E' && textBuffer.data[i]<='\u266D' && textBuffer.data[i]!='…')
                ){
                    continue;
                }
                line.appendChar(textBuffer.data[i]);
            }

            breakLines(line, true);
            // focusIndex is the exclusive end of the piece, and lastImagePage its start. Together
            // they become the block.
            focusIndex = end;
            if(end<0) {
                focusIndex = textBuffer.size();
                return line.toString();
            }
            // An empty piece returns without setting the block.
            if(line.length()<=0) return line.toString();

            computing = false;
            setHighlightRange(lastImagePage, focusIndex, false);
            String result = new String(line.data, 0, line.size());

            computing = false;
            return result;
        } catch (Exception e) {
        }
        // Any failure yields an empty string.
        return "";
    }


    /** 지정한 범위를 블록으로 설정 */
    public void setHighlightRange(int startIndex, int endIndex, boolean reDraw) {
        // Requires 0 ≤ start ≤ end ≤ size. Otherwise the block is left unchanged.
        if (startIndex < 0 || startIndex > endIndex || endIndex > textBuffer.size())
            return;

        block = new TextRange(startIndex, endIndex);
        if (reDraw) {
            onStopRequested();
        }
    }


    public int getPageStart(int row) {
        try {
            if(rowStarts==null) return 0;
            if (textBuffer.isEmpty()) return 0;
            if (getCount() <= 0) return 0;
            if (row < 0) row = pageIndex;
            if (row >= getCount()) row = getCount() - 1;
            // After clamping, a row beyond the last entry of rowStarts falls back to 0.
            return getLinePosition(row < 0 ? 0 : row >= getCount() ? 0 : row >= getCount() ? 0 : getCount() <= 0 ? 0 : row > rowStarts.size() - 1 ? 0 : row);
        } catch (Exception e) {
            return 0;
        }
    }


    public int getSentenceStart(int position){
        try{
            if(rowStarts==null) return 0;
            if (textBuffer.isEmpty()) return 0;
            if (getCount() <= 0) return 0;
            if(position<0) position = getPageStart(getRow());
            if(position<0 || position>=textBuffer.size()) return position;

            // Look back at most 100 characters for a newline, ',' or '.'. Return the index just
            // after it, or the position unchanged if none is found.
            for(int i=position, c=0; i>=0 && c<100;i--, c++){
                if(textBuffer.data[i]=='\n' || textBuffer.data[i]==',' || textBuffer.data[i]=='.') {
                    position = i + 1;
                    break;
                }
            }

            return position;
        } catch (Exception e) {
            return 0;
        }
    }


    public void updateShadow() {
        if(getOption().useHyphenation)
            setTextShadow(5.0f, 2.0f, 2.0f, Color.parseColor(FileUtils.blendColor(textColorSpec, colorHex, 0.7f)));
        else
            setTextShadow(0.0f, 0.0f, 0.0f, Color.parseColor("#00000000"));
    }


    public int getRowAt(int position) {
        return getPageStartLine(position, false, false);
    }


    public boolean setRow2(int index, boolean reDraw) {
        try {
            if(rowStarts==null) return false;
            // In image mode with at most one image, index picks a sibling of the current node,
            // clamped to the sibling list, and opens it. pageIndex is not changed.
            if (isImageMode() && getImageCount() <= 1) {
                TextChunk node = ViewerHelper.settingsHolder().getCurrentNode();
                if (node != null) {
                    node.getPath();
                    TextChunk parent = node.getParent();

                    if (parent != null) {
                        if (index >= parent.getChildren().size())
                            index = parent.getChildren().size() - 1;
                        if (index < 0) index = 0;
                        if (index >= 0 && index < parent.getChildren().size()) {
                            TextChunk child = (TextChunk) parent.getChildren().get(index);
                            return searchText(child.buildPath(getContext(),child), 0);
                        }
                    }
                }
            }

            // Clamp into 0 to getCount() − 1. A count of 0 gives index 0.
            if (index >= getCount()) index = getCount() - 1;
            if (index < 0) index = 0;

            // Returns false when the row does not change, so no redraw is requested.
            if (this.pageIndex == index)
                return false;
            this.pageIndex = index;
            if (reDraw)
                onStopRequested();
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * A plain space also counts here.
     */
    private boolean isPunctuation(char nextChar) {
        return nextChar == '"' || nextChar == '\''
                || nextChar == '.' || nextChar == '-'
                || nextChar == '=' || nextChar == '/'
                || nextChar == '?' || nextChar == '!'
                || nextChar == '…' || nextChar == '‥'
                || nextChar == '·' || nextChar == 'ㆍ'
                || nextChar == '˙'
                || nextChar == '、' || nextChar == '。'
                || nextChar == '”' || nextChar == '″'
                || nextChar == '！' || nextChar == '？'
                || nextChar == ' ';
    }


    private boolean isKoreanParticle(char nextChar) {
        return nextChar == '은' || nextChar == '는'
                || nextChar == '이' || nextChar == '가'
                || nextChar == '을' || nextChar == '를'
                || nextChar == '과' || nextChar == '와'
                || nextChar == '에' || nextChar == '도'
                || nextChar == '고' || nextChar == '면';
    }


    /**
     * lineBreak decides whether CR and LF count as spaces.
     */
    private boolean isSpaceOrLineBreak(char nextChar, boolean lineBreak) {
        return nextChar == ' '
                || nextChar == '\t'
                || nextChar == '　'
                || (lineBreak && (nextChar == '\r' || nextChar == '\n'));
    }


    /**
     * CR and LF also return true.
     */
    boolean isEnglishChar(char nextChar) {
        return nextChar >= 'a' && nextChar <= 'z' || nextChar >= 'A' && nextChar <= 'Z'
                || nextChar == '\r' || nextChar == '\n';
    }


    public void setOnViewSize(Marker o) {
    }


    private class FlingRunnable implements Runnable {
        int lastY;
        int lastDirection;
        FlingScroller scroller;

        FlingRunnable(int vx, int vy) {
            try {
                // In image mode the scroller stays null, so isFinished reports true at once and
                // run is never posted.
                if (isImageMode()) {
                    return;
                }
                setState(GestureState.FLING);
                scroller = new FlingScroller(getContext());
                // The fling range runs from five pages of lines above row 0 to five pages below
                // the last full page. Example: baseLineHeight 40, pageLine 20 and count 200 give
                // height 7240, upper -4000 and lower 11240.
                float height = (float) (getCount() - getPageLine() + 1) * baseLineHeight;
                int upper = -(int) baseLineHeight * getPageLine() * 5;
                int lower = (int) (height + baseLineHeight * (float) getPageLine() * 5);
                int currentY = (int) ((float) getRow() * baseLineHeight);
                scroller.fling(0, currentY, vx, vy, 0, 0, upper, lower);
                lastDirection = 0;
                lastY = currentY;
            } catch (Exception ex) {
            }
        }

        public boolean stopFling() {
            try {
                if (scroller != null) {
                    boolean completed = isFinished();
                    setState(GestureState.NONE);
                    scroller.forceFinish(true);
                    // This returns true only when a fling was still running and had left a
                    // partial-row offset. onDown uses that to lock the rest of the touch, so the
                    // tap that stops a fling does nothing else.
                    if (!completed && flingCount != 0) {
                        return true;
                    }
                }
            } catch (Exception ex) {
            }
            return false;
        }

        public boolean isFinished() {
            return scroller == null;
        }

        @Override
        public void run() {
            try {
                if (scroller.isFinished()) {
                    scroller = null;
                    if (flingCount != 0) {
                        // Snap to the nearest row once the fling has ended between rows
                        if (flingCount < -baseLineHeight * 2.0f / 3.0f) {
                            pageIndex--;
                        } else if (flingCount > baseLineHeight * 1.0f / 3.0f) {
                            pageIndex++;
                        }
                        // Clamp to 0..count-1 after the snap so the index never leaves the text.
                        if (pageIndex >= getCount()) pageIndex = getCount() - 1;
                        if (pageIndex < 0) pageIndex = 0;
                        flingCount = 0;
                        onStopRequested();
                    }
                    return;
                }
                if (scroller.computeOffset()) {
                    int currentX = scroller.currX();
                    int currentY = scroller.currY();
                    int diff = currentY - lastY;
                    lastDirection = currentX;
                    lastY = currentY;
                    // Moving the finger up makes diff negative, which means a positive row step.
                    // Division truncates toward zero, so smaller moves accumulate until they reach
                    // a whole line. Example: diff -95 with baseLineHeight 30 gives step 3.
                    int step = (int) -((float) diff / baseLineHeight);
                    if (getScrollSmooth()) {
                        int remainder = (int) -((float) (diff * 4) % baseLineHeight);
                        if (step != 0 || remainder != 0) {
                            flingCount = remainder;
                            scrollRowWithinPage(step);
                        } else if (flingCount != 0) {
                            flingCount = 0;
                            stopFling();
                            flingCount = 0;
                            onStopRequested();
                        }
                    } else {
                        if (step != 0) {
                            scrollRowWithinPage(step);
                        }
                    }
                    // The runnable reposts itself for each frame while the scroller reports
                    // movement. The next pass that finds it finished clears it and snaps.
                    postOnFrame(this);
                }
            } catch (Exception ex) {
            }
        }
    }


    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent event) {
            performLongClick();
        }

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            super.onShowPress(event);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            needsLayout = false;
            flingStarted = false;
            if (flinger != null) {
                if (flinger.stopFling()) {
                    needsLayout = true;
                }
            }

            if (Build.VERSION.SDK_INT >= 16) {
                postInvalidateOnAnimation();
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            boolean swipeRequested = false;

            if (isGesturing()) {
                return false;
            }
            float diffX = event1.getX() - event2.getX();
            float diffY = event1.getY() - event2.getY();
            dragTracker.updateMove(event1.getX(), event1.getY(), event2.getX(), event2.getY());
            if (!locked && Math.abs(velocityX) >= 300) {
                if (dragTracker.isSwipe(ScrollAxis.HORZ)) {
                    PageTurnMode mode = PageTurnMode.fromCode(ViewerHelper.getPageMove());
                    if (mode == PageTurnMode.DRAG_HORZ || ViewerHelper.isPageMoveScrollHorz()) {
                        mode = PageTurnMode.DRAG_HORZ;
                    } else {
                        mode = PageTurnMode.NONE;
                    }
                    if (mode == PageTurnMode.DRAG_HORZ) {
                        // A leftward swipe (start x at or right of end x) passes true to turnPage,
                        // and right-to-left layout inverts it.
                        swipeRequested = !(diffX < 0.0f);
                        if (isRightToLeft()) {
                            swipeRequested = !swipeRequested;
                        }
                        turnPage(swipeRequested);
                        // locked stays set until the next ACTION_DOWN, so the rest of this touch
                        // turns no further pages and triggers no tap handling.
                        locked = true;
                        return true;
                    }
                }
            }

            if (isVertical) {
                // In vertical text a vertical swipe at 200 px/s or more turns the page. Below
                // that, only a horizontal fling of 300 px/s or more scrolls.
                if (!locked && Math.abs(velocityY) >= 200) {
                    if (dragTracker.isSwipe(ScrollAxis.VERT)) {
                        PageTurnMode mode = PageTurnMode.fromCode(ViewerHelper.getPageMove());
                        if (mode == PageTurnMode.DRAG_VERT || ViewerHelper.isPageMoveScroll())
                            mode = PageTurnMode.DRAG_VERT;
                        else
                            mode = PageTurnMode.NONE;
                        if (mode == PageTurnMode.DRAG_VERT) {
                            swipeRequested = !(diffY < 0.0f);
                            turnPage(swipeRequested);
                            locked = true;
                            return true;
                        }
                    }
                }
                if (Math.abs(velocityX) < 300) {
                    if (flinger != null) {
                        flinger.stopFling();
                    }
                    return false;
                }
                if (Math.abs(velocityX) >= 300
                    && (dragTracker.isSwipe(ScrollAxis.HORZ) && ViewerHelper.isPageMoveScrollHorz())) {
                    if (flinger != null) {
                        flinger.stopFling();
                    }
                    if (isImageMode()) {
                        return true;
                    }

                    flingStarted = true;
                    flinger = new FlingRunnable((int) velocityX, (int) velocityY);
                    postOnFrame(flinger);
                    // postInvalidateOnAnimation exists from API 16. On older versions the
                    // superclass result is returned instead.
                    if (Build.VERSION.SDK_INT >= 16) {
                        postInvalidateOnAnimation();
                        return true;
                    }
                    return super.onFling(event1, event2, velocityX, velocityY);
                }
            } else {
                // In horizontal text, scrolling needs a vertical fling of at least 5000 px/s.
                // Anything slower only stops a running fling.
                if (Math.abs(velocityY) < 5000) {
                    if (flinger != null) {
                        flinger.stopFling();
                    }
                    return false;
                }
                if (Math.abs(velocityY) >= 5000
                    && (dragTracker.isSwipe(ScrollAxis.VERT) && ViewerHelper.isPageMoveScroll())) {
                    if (flinger != null) {
                        flinger.stopFling();
                    }
                    if (isImageMode()) {
                        return true;
                    }
                    flingStarted = true;
                    flinger = new FlingRunnable((int) velocityX, (int) velocityY);
                    postOnFrame(flinger);
                    if (Build.VERSION.SDK_INT >= 16) {
                        postInvalidateOnAnimation();
                        return true;
                    }
                    return super.onFling(event1, event2, velocityX, velocityY);
                }
            }

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (TaskQueues.hasPending()) {
                return super.onDoubleTap(event);
            }
            if (!locked) {
                if (handleTouchEvent(event)) {
                    locked = true;
                    return true;
                }
            }
            return super.onDoubleTap(event);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            if (TaskQueues.hasPending()) {
                return super.onDoubleTapEvent(event);
            }
            if (!locked) {
                if (handleTouchEvent(event)) {
                    locked = true;
                    return true;
                }
            }
            return super.onDoubleTapEvent(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Taps are handled in onSingleTapUp without waiting for double-tap confirmation, so
            // this callback does nothing.
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (TaskQueues.hasPending()) {
                return super.onSingleTapUp(event);
            }
            if (!locked) {
                lastTouchEvent = event;
                drawPage();

                // ignoreNextTap swallows exactly one tap and locks the rest of that touch.
                if (ignoreNextTap) {
                    ignoreNextTap = false;
                    locked = true;
                    return true;
                }

                if (handleTouchEvent(event)) {
                    locked = true;
                    return true;
                }
            }
            return super.onSingleTapUp(event);
        }
    }


    private class TouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                ViewerHelper.markStartTime();
                // Returning false while tasks are pending leaves the event unconsumed and skips
                // gesture detection entirely.
                if (TaskQueues.hasPending()) {
                    return false;
                }
                // Gesture callbacks run before the switch below. On ACTION_DOWN, onDown sees
                // locked from the previous gesture, because it is cleared only afterwards.
                gestureDetector.onTouchEvent(motionEvent);

                lastPoint.set(motionEvent.getX(), motionEvent.getY());

                PageTurnMode mode = PageTurnMode.fromCode(ViewerHelper.getPageMove());
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // A lift with more than two pointers down is not consumed.
                        if (motionEvent.getPointerCount() > 2) {
                            return false;
                        }
                        // needsLayout from onDown means this touch stopped a fling with a partial
                        // offset, so it ends locked.
                        if (needsLayout) {
                            locked = true;
                            needsLayout = false;
                        }
                        // A touch that started a fling keeps the offset for the fling to snap. Any
                        // other lift settles a leftover offset at once.
                        if (flingStarted && !locked) {
                            downX = -1.0f;
                            downY = -1.0f;
                            dragTracker.updateFromPoints(lastPoint, downPoint);
                        } else {
                            if (flingCount != 0) {
                                flingCount = 0;
                                onStopRequested();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (motionEvent.getPointerCount() >= 2) {
                            if (motionEvent.getPointerCount() == 2) {
                                if (isImageMode()) {
                                    return true;
                                }

                                float diffX = motionEvent.getX(0) - motionEvent.getX(1);
                                float diffY = motionEvent.getY(0) - motionEvent.getY(1);
                                downY = (float) Math.sqrt(diffX * diffX + diffY * diffY);
                                // The ratio compares the current finger gap with the gap recorded
                                // at the last applied step. After ACTION_POINTER_UP, downX is -1,
                                // so the ratio goes negative and nothing changes until a new
                                // pointer goes down.
                                float ratio = downY / downX;
                                if (ratio < 0.1f) {
                                    return true;
                                }

                                float mRadian = 0.5f;
                                // When the fingers line up vertically, dx is 0 and the slope
                                // defaults to 0.5. That counts as steep, so this adjusts line
                                // spacing.
                                if (diffX != 0) {
                                    mRadian = Math.abs(diffY / diffX);
                                }
                                float crossed = 0.3f;
                                // The only case skipped here is a pinch that was flat (below 0.3)
                                // and turns steep. It has to stay steep for a second move event
                                // before line spacing takes over from font size. 0.5 is the
                                // starting slope, so the first move always applies.
                                if (pinchSlope == 0.5f || pinchSlope >= crossed || mRadian < crossed) {
                                    pinchSlope = mRadian;
                                    // A steep pinch changes the line spacing, a flat one the font size
                                    if (pinchSlope >= crossed) {
                                        if (ViewerHelper.isZoomVert()) {
                                            if (ratio < 1) {
                                                setLineSpace(getLineSpace() - 2);
                                            } else if (ratio > 1) {
                                                setLineSpace(getLineSpace() + 2);
                                            }
                                            ViewerHelper.setLineSpace(getLineSpace());
                                        }
                                    } else {
                                        if (ViewerHelper.isZoomHorz()) {
                                            if (ratio < 1) {
                                                setFontSize(getFontSize() - 0.5f);
                                            } else if (ratio > 1) {
                                                setFontSize(getFontSize() + 0.5f);
                                            }
                                            ViewerHelper.setFontSize(getFontSize());
                                        }
                                    }
                                    locked = true;
                                    // Resetting the base to the current gap makes each further
                                    // step relative, so one move changes spacing by 2 or size by
                                    // 0.5 at most.
                                    downX = downY;
                                    break;
                                } else {
                                    pinchSlope = mRadian;
                                    downX = downY;
                                }
                            } else if (motionEvent.getPointerCount() >= 3) {
                                locked = true;
                                // Three-finger swipe controls the screen brightness
                                if (ViewerHelper.isGestureBright()) {
                                    zoomTracker.updateFromPoints(lastPoint, downPoint);
                                    // A horizontal three-finger swipe longer than a quarter of the
                                    // width (at least 100 px) turns the brightness override off.
                                    int swipeSize = (int) ((float) clientWidth / 4.0f);
                                    if (swipeSize < 100) swipeSize = 100;
                                    if (zoomTracker.isSwipeOver(ScrollAxis.HORZ, (float) swipeSize)) {
                                        downPoint.x = lastPoint.x;
                                        downPoint.y = lastPoint.y;
                                        if (ViewerHelper.isBrightnessUse()) {
                                            ViewerHelper.setBrightnessUse(getContext(), false);
                                        }
                                        return true;
                                    }

                                    swipeSize = (int) ((float) clientHeight / 10.0f);
                                    if (swipeSize < 100) swipeSize = 100;
                                    if (zoomTracker.isSwipeOver(ScrollAxis.VERT, (float) swipeSize)) {
                                        // Each swipeSize of upward travel adds 3 brightness
                                        // points, clamped to 0..100. Example: clientHeight 1600
                                        // gives swipeSize 160, and 330 px up gives step 2, so the
                                        // brightness rises by 6.
                                        int step = (int) ((downPoint.y - lastPoint.y) / (float) swipeSize);
                                        // Moving downPoint forward makes each stretch of the swipe
                                        // count only once.
                                        downPoint.x = lastPoint.x;
                                        downPoint.y = lastPoint.y;
                                        if (step != 0) {
                                            step = step * 3;
                                            if (!ViewerHelper.isBrightnessUse()) {
                                                ViewerHelper.setBrightnessUse(getContext(), true);
                                            }
                                            int value = ViewerHelper.getWindowBrightness(getContext()) + step;
                                            if (value > 100) value = 100;
                                            if (value < 0) value = 0;
                                            ViewerHelper.setBrightness(getContext(), value);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (mode == PageTurnMode.DRAG_VERT || ViewerHelper.isPageMoveScroll())
                                mode = PageTurnMode.DRAG_VERT;
                            if (mode == PageTurnMode.DRAG_VERT) {
                                float slopeX = lastPoint.x - origin.x;
                                float slopeY = lastPoint.y - origin.y;
                                boolean validSwipe = false;
                                float moved, swiped;
                                if (isVertical) {
                                    float vSlope = 999;
                                    if (slopeX != 0) vSlope = Math.abs(slopeY / slopeX);
                                    // In vertical text a drag is accepted only when it is mostly
                                    // horizontal (|dy/dx| under 0.7). In horizontal text it must
                                    // be mostly vertical (over 1.3). In both cases the slope is
                                    // measured from the gesture origin.
                                    validSwipe = vSlope < 0.7f;
                                    moved = origin.x - lastPoint.x;
                                    swiped = downPoint.x - lastPoint.x;
                                    // Right-to-left vertical text flips the drag direction so a
                                    // forward drag still advances.
                                    if (layoutMode == HyphenationMode.VERT_RTL) {
                                        moved = -moved;
                                        swiped = -swiped;
                                    }
                                } else {
                                    float hSlope = 999;
                                    if (slopeX != 0) hSlope = Math.abs(slopeY / slopeX);
                                    validSwipe = hSlope > 1.3f;
                                    moved = origin.y - lastPoint.y;
                                    swiped = downPoint.y - lastPoint.y;
                                }
                                if (validSwipe) {
                                    if (isImageMode()) {
                                        return true;
                                    }
                                    dragTracker.updateFromPoints(lastPoint, downPoint);
                                    if (getScrollSmooth()) {
                                        if (Math.abs(moved) >= 2 && Math.abs(swiped) >= 2) {
                                            // flingCount holds the finger offset in pixels within
                                            // the current row. Whole text heights become a row
                                            // count in slope, and the remainder stays for the next
                                            // move. Example: textHeight 30 and an accumulated -75
                                            // give slope 2 and leave -15.
                                            flingCount += (int) -swiped;
                                            int slope = -flingCount / (int) getTextHeight();
                                            flingCount %= (int) getTextHeight();
                                            // At the first row a non-positive offset is dropped,
                                            // so the text cannot be pulled past its start.
                                            if (getRow() + slope <= 0 && flingCount <= 0) {
                                                flingCount = 0;
                                            }
                                            // Near the start or past the last page start, the move
                                            // goes through scrollRowBy instead of changing
                                            // pageIndex directly.
                                            if (getRow() + slope <= 0 && slope < 0) {
                                                flingCount = 0;
                                                scrollRowBy(slope);
                                                if (Math.abs(slope) >= 2) {
                                                    locked = true;
                                                }
                                                downPoint.x = lastPoint.x;
                                                downPoint.y = lastPoint.y;
                                                return true;
                                            }
                                            if (getRow() + slope >= (getPageMax() - 1) * getPageLine() && slope > 0) {
                                                flingCount = 0;
                                                scrollRowBy(slope);
                                                if (Math.abs(slope) >= 2) {
                                                    locked = true;
                                                }
                                                downPoint.x = lastPoint.x;
                                                downPoint.y = lastPoint.y;
                                                return true;
                                            }
                                            // Clamp the row jump to 0..count relative to the
                                            // current row and drop the partial offset at either
                                            // end.
                                            if (getRow() + slope < 0) {
                                                slope = -getRow();
                                                flingCount = 0;
                                            } else if (getRow() + slope >= getCount()) {
                                                slope = getCount() - getRow();
                                                flingCount = 0;
                                            }
                                            pageIndex += slope;
                                            onStopRequested();
                                            // A jump of two rows or more locks the gesture, so the
                                            // rest of this touch does no further handling.
                                            if (Math.abs(slope) >= 2) {
                                                locked = true;
                                            }
                                            downPoint.x = lastPoint.x;
                                            downPoint.y = lastPoint.y;
                                            return true;
                                        }
                                    } else {
                                        flingCount = 0;
                                        // Without smooth scrolling nothing moves until the drag
                                        // passes charHeight2. After that it moves at least one row
                                        // in the drag direction.
                                        if (dragTracker.isSwipeOver(ScrollAxis.VERT, charHeight2)) {
                                            int step = (int) ((downPoint.y - lastPoint.y) / getTextHeight());
                                            if (step == 0) {
                                                if (downPoint.y - lastPoint.y < 0) {
                                                    step = -1;
                                                } else {
                                                    step = 1;
                                                }
                                            }
                                            scrollRowBy(step);
                                            locked = true;
                                            downPoint.y = lastPoint.y;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    case MotionEvent.ACTION_DOWN:
                        downPoint.set(motionEvent.getX(), motionEvent.getY());
                        // origin stays fixed for the whole touch, while downPoint moves forward as
                        // movement is consumed.
                        origin.set(motionEvent.getX(), motionEvent.getY());
                        locked = false;
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        downX = -1.0f;
                        downY = -1.0f;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        float diffX = motionEvent.getX(0) - motionEvent.getX(1);
                        float diffY = motionEvent.getY(0) - motionEvent.getY(1);
                        // downX records the finger gap at the second pointer's arrival. It is the
                        // baseline for the pinch ratio.
                        downX = (float) Math.sqrt(diffX * diffX + diffY * diffY);
                        break;
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }
}
