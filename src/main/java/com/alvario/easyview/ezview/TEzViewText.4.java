package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.alvario.easyview.resource.R;
import com.alvario.easyview.support.ConfirmPolicy;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.ezlib.text.HtmlConverter;
import com.alvario.ezlib.text.TagType;

import app.book.nav.DocumentNode;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.TextBuffer;
import q.b.a.encoding.TextEncoding;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
	class: main text viewer
*/
public class TEzViewText extends BookView implements Closeable
{
	private static int defaultBufferSize = 1024;
	private GestureDetector gestureDetector;
	private final RectF rt = new RectF();
	private final List<Integer> rowStarts = new ArrayList<>();
	private final float[] charWidths = new float[65536];
	private final TextBuffer textBuffer = new TextBuffer();
	private final TextViewOption viewOption = new TextViewOption();
	public boolean forceRedraw;
	private Canvas canvas;
	private Bitmap backImage;
	private TextRange block;
	private String selectedText;
	private Paint p;
	private TextEncoding encodeType2;
	private float lineSpacing;
	private int visibleLines;
	private int pageIndex;
	private float marginLeft;
	private float marginTop;
	private float baseLineHeight;
	private float marginRight;
	private float marginBottom;
	private int startOffset;
	private int endOffset;
	private float baseTextSize;
	private String textColorSpec;
	private int lockDepth;
	private int lastPage;
	private boolean allowOverflow;
	private boolean rubyEnabled;
	private boolean imageMode;
	private boolean hasRubyFlag;
	private int imageRowCount;
	private int highlightLine;
	private boolean vertical;
	private int lastImagePage;
	private int focusIndex;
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

	private static class TextRange {
		int start = 0;
		int end = 0;

		TextRange() {}

		TextRange(int start, int end) {
			this.start = start;
			this.end = end;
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
		if (setRow2(newRow, false) && applyPendingPosition(true, false) && getRootHandler()!=null && getPage() != oldPage) {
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
		ViewerHelper.pendingFileName = entry.toString();
		if(preload){
			sendRootMessage(2012);
		}else{
			openFileAtPosition(entry.toString(), -1);
		}
	}
	public void startAutoScrollTimer(final boolean firstRun) {
		try {
			stopGesture();
			// Vertical layout never auto-scrolls.
			if(vertical)return;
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
		ViewerHelper.pendingFileName = entry.toString();
		if (preload) {
			sendRootMessage(2012);
		} else {
			openFileAtPosition(entry.toString(), -1);
		}
	}
	@Override
	public boolean onStopRequested(){
		return applyPendingPosition(true, false);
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
	public static interface Callback{
		void onSelect(String selectedText);
		void onCancel();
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
		textBytes = textBuffer.chars;
		
		for(currentIndex = startIndex; currentIndex < textBuffer.size(); currentIndex++)
		{
			if(FileUtils.normalizeChar(textBytes[currentIndex], ignoreCase) - firstKeywordChar == 0)
				if(FileUtils.compareAt(textBuffer.chars, currentIndex, textBuffer.size(), keyword, ignoreCase) == 0)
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
		textBytes = textBuffer.chars;
		
		for(currentIndex = startIndex; currentIndex > 0; currentIndex--)
		{
			if(FileUtils.normalizeChar(textBytes[currentIndex], ignoreCase) - firstKeywordChar == 0)
				if(FileUtils.compareAt(textBuffer.chars, currentIndex, textBuffer.size(), keyword, ignoreCase) == 0)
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
	public void stopAutoScroll(final boolean refresh) {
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
			if(vertical) maxVal = viewMaxHeight;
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
					if(textBuffer.chars[i] == '\r' || textBuffer.chars[i] == '\n'){
						++i;
						continue;
					}
					tp = HtmlConverter.getTagType(textBuffer.chars, i);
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
	        	tp = HtmlConverter.getTagType(textBuffer.chars, i);
	        	// An image takes imageRowCount rows that all start at the same offset just after
	        	// the tag.
	        	if(tp == TagType.IMG){
	        		// an image takes imageRowCount rows starting after its tag
	        		i += 8;
	        		for(int k=0; k < imageRowCount; ++k)
	        			fillPos.add(i);
	        		continue;
	        	}
	        	if(tp == TagType.RUBY ||
	        			tp == TagType.CMT_BEG || tp == TagType.CMT_END){
	        		i+=7;
	        		continue;
	        	}
	            if(getIndent() == true && text_x == leftMin){
	                if(isSpaceOrLineBreak(textBuffer.chars[i], false) == true){
	                	++i;
	                    continue;
	                }
	            }
	            tmpWidth = getCharWidth(textBuffer.chars[i]);
	            if(tmpWidth <= 0)
	            {
	            	int nextIdx = i+1;
	            	// Only the first CR seen decides the line-break style. A CR with no LF on
	            	// either side makes every later CR be rewritten in place as LF.
	            	if(checkMsg == false && textBuffer.chars[i] == '\r'){
	            		if(textBuffer.chars[nextIdx] != '\n' && (i<1||textBuffer.chars[i-1] != '\n'))
	            			isCRLF = true;
	                    checkMsg = true;
	            	}
	            	if(isCRLF && textBuffer.chars[i] == '\r')
	            		textBuffer.chars[i] = '\n';
	            	if(textBuffer.chars[i] == '\n'){
	                	if(isRubyAware()){
	            			int j;
	            			// Moves the row start back onto a ruby tag found within the previous 8
	            			// chars, so the tag is not split from the text it annotates.
	            			for(j = nextIdx;j>=0 && j>=(nextIdx)-7-1;--j){
	            				if(HtmlConverter.getTagType(textBuffer.chars, j)==TagType.RUBY){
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
	        				if(HtmlConverter.getTagType(textBuffer.chars, j)==TagType.RUBY){
	        					breakIdx = j - 1;
	        					break;
	        				}
	        			}
	        		}
	            	
	                breakIdx = findWordBreak(breakIdx);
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
				if(isEnglishChar(textBuffer.chars[offset]))
				{
					//거꾸로 나누어진 단어를 찾는다.
					i = offset - 1;
					while(i >= 0 && i > currentLineStart)
					{
						if(isEnglishChar(textBuffer.chars[i]) == false)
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
				
				if(isWordChar(textBuffer.chars[offset]))
				{
					//거꾸로 나누어진 단어를 찾는다.
					i = offset - 1;
					while(i >= 0  && i > currentLineStart)
					{
						if(isWordChar(textBuffer.chars[i]) == false)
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
			workBuffer.setChars(textBuffer.chars, textBuffer.size());
			textBuffer.clear();
			for(int i=0;i < workBuffer.size();) {
				// Only an '&' with at least six chars after it is examined; a shorter tail is
				// copied as is.
				if(i < workBuffer.size()-6 && workBuffer.chars[i]=='&') {
					if(workBuffer.chars[i+1]=='#') {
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
							i=k+1;
						}else{
							k=i;
							for(;i<k+6 && i<workBuffer.size();++i)
								textBuffer.appendChar(workBuffer.chars[i]);
						}
					}else{
						textBuffer.appendChar(workBuffer.chars[i]);
						textBuffer.appendChar(workBuffer.chars[i+1]);
						i+=2;
					}
				}else{
					textBuffer.appendChar(workBuffer.chars[i]);
					++i;
				}
			}
		}catch(Exception ignored){
			// On any error the buffer is restored from the copy taken before it was cleared.
			textBuffer.setChars(workBuffer.chars, workBuffer.size());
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
		DocumentNode obj;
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
}
