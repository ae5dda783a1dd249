package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.book.nav.DocumentNode;
import app.book.nav.FileFormat;
import app.book.nav.KeyValueStore;
import app.book.nav.LibraryEntry;
import app.book.nav.TextBuffer;
import q.b.a.encoding.BytesCodec;
import q.b.a.encoding.TextEncoding;
import app.task.TaskQueues;

import com.alvario.easyview.support.PageSelector;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.ezlib.text.HtmlConverter;
import com.alvario.ezlib.text.TagType;
import com.alvario.ezlib.text.VerticalMode;

public class TEzViewText extends BookView implements Closeable {
  private final KeyValueStore layoutHelper = new KeyValueStore();
  private final List<Integer> rowStarts = new ArrayList<Integer>(); // 줄 시작 위치 모음
  private final TextBuffer textBuffer = new TextBuffer(); // 본문 버퍼
  private final ViewSettings option = new ViewSettings();
  public TextEncoding encodeType;
  private Bitmap backBitmap; // 글자 비트맵
  private Canvas backCanvas; // 글자 캔버스
  private Bitmap backImage; // 배경 이미지
  private TextRange currentLineRange;
  private String fileTitle;     // 덧말 시작 기호
  private String rightBookMark; // 덧말 끝 기호
  private Paint textPaint;
  private TextEncoding encodeType2;
  private int charOffset;
  private int lastPageLength;
  private int pageIndex; // 현재 페이지 위치
  private float textTop;
  private float charHeight;
  private float contentWidth;
  private int columnCount2; // 좌우 여백
  private int lineCount; // 상하 여백
  private int marginSplit;
  private int indentX;
  private int columnCount3;
  private int extraSpacing;
  private float baseTextSize; // 글자 크기
  private String textColorSpec; // 글자 색상 문자열
  private int loadState;
  private int defaultColor; // 글자 색상
  private boolean allowOverflow; // 2열 모드 여부
  private boolean imageMode;
  private int imageWidth; // 뷰 폭 (픽셀)
  private int count; // 뷰 높이 (픽셀)
  private int highlightLine; // 적용 대기중인 위치 (-1: 없음)
  private boolean isVertical; // 세로쓰기 여부
  private VerticalMode layoutMode; // 레이아웃 모드
  private float lineIndentOffset; // 공백 여백값
  private float justifyGap; // 자간 여백값
  private int lastImagePage;
  private boolean busy; // 동작 여부 플래그
  private boolean contentReady; // 로드된 문서 플래그
  private boolean redrawPending;
  private int scrollDelta;
  private volatile boolean commentActive;
  private TextView textView; // 숫자출력용 뷰
  private boolean ignoreNextTap;
  private Callback listener; // 이벤트 리스너
  private int fontLoadCount;

  private static class TextRange {
    int start = 0;
    int end = 0;

    TextRange() {}

    TextRange(int start, int end) {
      this.start = start;
      this.end = end;
    }
  }

  public interface Callback {
    void onSelect(String text);

    void onCancel();
  }

  public LibraryEntry findAdjacentFile(boolean before) {
    String fileName = getFileName();
    if (fileName.isEmpty()) return null;
    if (LibraryEntry.parse(fileName) == null) return null;

    DocumentNode node;
    if (before) {
      node = ViewerHelper.settingsHolder().getPrevNode();
    } else {
      node = ViewerHelper.settingsHolder().getNextNode();
    }
    if (node == null) return null;
    LibraryEntry ret = ViewerHelper.settingsHolder().findEntry(getContext(), node);
    if (ret != null) {
      // Before maps to floor -2 and after to -3. Image, PDF and TIFF entries get -99 instead.
      int floor = before ? -2 : -3;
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
    int offset = charOffset;
    try {
      // contentReady is false while the buffer copy runs, so onDraw and restorePosition skip it.
      // An error mid-copy leaves it false.
      contentReady = false;
      buf.copyFrom(textBuffer);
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
              if (layoutMode == VerticalMode.VERT_RTL) n = -n;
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
          setRow2(getRowForPos(highlightLine, false, false), false);
        }
      }
      refreshPage(keepOffset);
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
    // restart scrolling.
    if (time < 20000) return;
    if (time > 3600000) return;
    if (autoScrollTime == time) return;
    autoScrollTime = time;
    restartAutoScroll(false);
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
    if (lineCount == value) return;
    advanceLine();
    lineCount = value;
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
    if (columnCount2 == value) return;
    advanceLineUnlessEnd();
    columnCount2 = value;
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
      if (textView != null) textView.setTextColor(defaultColor);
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

  public void setVerticalMode(VerticalMode mode) {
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
          if (HtmlConverter.getMarkerType(textBuffer.buffer, k) == TagType.RUBY) {
            nFirstPos = k;
            break;
          }
          if (i >= 7) break;
        }
        // The same 8-position backward look from the row end; a hit pulls the end to the marker's
        // end (start + 7), so a marker is never split between two rows.
        for (int i = 0, k = nLastPos; k >= 0; k--, i++) {
          if (HtmlConverter.getMarkerType(textBuffer.buffer, k) == TagType.RUBY) {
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
              (textBuffer.buffer[nLastPos - 1] == '\n');

      // 문단 첫 줄이면 들여쓰기 적용
      float preIndent;
      if (this.getIndent()) {
        boolean paragraphStart;
        if (absPos != 0) {
          int nPrev = nFirstPos - 1;
          if (nPrev >= 0) {
            int nRubyPos = nPrev - 7;
            if (nPrev > nRubyPos) {
              char[] buffer = textBuffer.buffer;
              // A row starts a paragraph if the character before it is '\n', or if a 7-wide ruby
              // marker sits just before it and the character before that marker is '\n'. && binds
              // tighter than ||, so the second case is the whole conjunction.
              paragraphStart = buffer[nPrev] == '\n'
                  || HtmlConverter.getMarkerType(buffer, nRubyPos + 1) == TagType.RUBY
                  && nRubyPos >= 0 && textBuffer.buffer[nRubyPos] == '\n';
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
          if (isSpaceOrLineBreak(textBuffer.buffer[k], true)) {
            nLine--;
          } else break;
        }
      }
      if (trimLeft) { // 앞쪽 공백 제거
        for (int k = nFirstPos; k < nLastPos; k++) {
          if (isSpaceOrLineBreak(textBuffer.buffer[k], true)) {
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
          if (HtmlConverter.getMarkerType(textBuffer.buffer, i) != TagType.NONE) {
            // Formatting markers add no width; the scan skips all 7 characters of each one.
            i += 7; // 서식 표식 건너뜀
            continue;
          }
          width += getCharWidth(textBuffer.buffer[i]);
          if (textBuffer.buffer[i] == ' ') nSpace++;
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
}
