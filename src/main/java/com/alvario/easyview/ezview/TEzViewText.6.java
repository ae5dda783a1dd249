package com.alvario.easyview.ezview;

import android.graphics.Bitmap;

import app.book.nav.BookNavigator;
import app.book.nav.DocumentNode;
import app.book.nav.FileFormat;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.KeyValueStore;
import app.book.nav.LibraryEntry;
import app.book.nav.TextBuffer;
import q.b.a.encoding.BytesCodec;
import q.b.a.encoding.TextEncoding;
import com.alvario.ezlib.text.HtmlConverter;
import com.alvario.ezlib.text.HyphenationMode;
import com.alvario.ezlib.text.TagType;
import com.alvario.easyview.support.DocumentFiles;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.RecentList;
import com.alvario.easyview.support.ViewerHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends BookView implements Closeable {

    private FlingRunnable flinger;
    private final List<Integer> rowStarts = new ArrayList<>();
    private final TextBuffer textBuffer = new TextBuffer();
    private final ViewSettings option = new ViewSettings();
    public boolean dirty;
    public TextEncoding encodeType;
    private Bitmap backImage;
    private String fileTitle;
    private String rightBookMark;
    private float charHeight;
    private int textOffset;
    private int lastPosition;
    private int pageIndex;
    private float rubyHeight;
    private int activeColor;
    private String textColorSpec;
    private int extraSpacing;
    private boolean rubyEnabled;
    private boolean hasRubyFlag;
    private int openedOffset;
    private HyphenationMode defaultWritingMode;
    private int lastImagePage;
    private float downX;
    private float downY;
    private float pinchSlope;
    private boolean zoomPage;
    private boolean contentReady;
    private volatile boolean inComment;
    private volatile boolean commentActive;
    private String fragment;
    private Callback listener;
    private int highlightLine;


    public interface Marker {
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
                        openLink(pathValue);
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
                    pathValue.setFloor(ViewerHelper.settingsHolder().savedFloor);
                    pathValue.setFileSize(ViewerHelper.settingsHolder().savedSize);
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
                if (isImageViewer()) {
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
                        captured_tempTxt.assignFrom(out);
                        boolean isHtml_NAVIGATE = ViewerHelper.isViewLink() ? true : false;
                        if (HtmlConverter.convertHtmlTo(captured_tempTxt, 0, out, "", "", hasExtraSpace(), false, isHtml_NAVIGATE)) {
                            if (hasExtraSpace() && !HtmlConverter.getRubyFound()) {
                                dirty = true;
                            }
                            this.rubyEnabled = HtmlConverter.getRubyFound();
                            HtmlConverter.setRubyFound(false);
                            if (this.rubyEnabled && HtmlConverter.getRubies().size() <= 0) {
                                this.rubyEnabled = false;
                            }
                            captured_tempTxt.mergeInto(out);
                        }
                    }
                    this.textOffset = initOffset;
                    if (!this.rubyEnabled && hasExtraSpace()) {
                        TextBuffer tempTxt = new TextBuffer();
                        tempTxt.assignFrom(out);
                        if (getRubyType() == TextFormat.HTML_TAG) {
                            boolean isHtml_NAVIGATE2 = ViewerHelper.isViewLink() ? true : false;
                            if (HtmlConverter.convertHtmlTo(tempTxt, 0, out, "", "", hasExtraSpace(), false, isHtml_NAVIGATE2)) {
                                if (hasExtraSpace() && !HtmlConverter.getRubyFound()) {
                                    dirty = true;
                                }
                                this.rubyEnabled = HtmlConverter.getRubyFound();
                                HtmlConverter.setRubyFound(false);
                                if (this.rubyEnabled && HtmlConverter.getRubies().size() <= 0) {
                                    this.rubyEnabled = false;
                                }
                                tempTxt.mergeInto(out);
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
                                tempTxt.mergeInto(out);
                            }
                        }
                    }
                    z7 = false;
                } else if (fileType == FileFormat.EPUB && BookNavigator.hasNextNode() && !BookNavigator.getNextNode().isEmpty()) {
                    if (this.listener != null) {
                        try {
                            this.listener.onSelect(BookNavigator.getNextNode());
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
                HtmlConverter.appendMarker(tempTxt2, '\u0001', fileNameBuffer.buffer, 0, fileNameBuffer.size());
                tempTxt2.appendChar('\n');
                HtmlConverter.clearImageUrls();
                HtmlConverter.addImageUrl(fileName, basePath);
                HtmlConverter.setImagesFound(true);
                this.hasRubyFlag = HtmlConverter.getImagesFound();
                HtmlConverter.setImagesFound(false);
                if (this.hasRubyFlag && HtmlConverter.getImageUrls().size() <= 0) {
                    this.hasRubyFlag = false;
                }
                out.assignFrom(tempTxt2);
            } else if (fileType == FileFormat.PDF) {
                currentEntry.getLastValue(false);
                String fileName2 = FileUtils.pageName(getPage() + 1);
                TextBuffer fileNameBuffer2 = new TextBuffer();
                fileNameBuffer2.setString(fileName2);
                TextBuffer tempTxt3 = new TextBuffer();
                HtmlConverter.appendMarker(tempTxt3, '\u0001', fileNameBuffer2.buffer, 0, fileNameBuffer2.size());
                tempTxt3.appendChar('\n');
                HtmlConverter.clearImageUrls();
                HtmlConverter.addImageUrl(fileName2, basePath);
                HtmlConverter.setImagesFound(true);
                this.hasRubyFlag = HtmlConverter.getImagesFound();
                HtmlConverter.setImagesFound(false);
                if (this.hasRubyFlag && HtmlConverter.getImageUrls().size() <= 0) {
                    this.hasRubyFlag = false;
                }
                out.assignFrom(tempTxt3);
            } else if (fileType == FileFormat.TIFF) {
                currentEntry.getLastValue(false);
                String fileName3 = FileUtils.pageName(getPage() + 1);
                TextBuffer fileNameBuffer3 = new TextBuffer();
                fileNameBuffer3.setString(fileName3);
                TextBuffer tempTxt4 = new TextBuffer();
                HtmlConverter.appendMarker(tempTxt4, '\u0001', fileNameBuffer3.buffer, 0, fileNameBuffer3.size());
                tempTxt4.appendChar('\n');
                HtmlConverter.clearImageUrls();
                HtmlConverter.addImageUrl(fileName3, basePath);
                HtmlConverter.setImagesFound(true);
                this.hasRubyFlag = HtmlConverter.getImagesFound();
                HtmlConverter.setImagesFound(false);
                if (this.hasRubyFlag && HtmlConverter.getImageUrls().size() <= 0) {
                    this.hasRubyFlag = false;
                }
                out.assignFrom(tempTxt4);
            } else if (FileUtils.hasExtension(currentEntry.getLastValue(false), FileTypes.getPictureExtensions())) {
                String fileNameData4 = currentEntry.getLastValue(false);
                String fileName4 = FileUtils.pageName(getPage() + 1);
                TextBuffer fileNameBuffer4 = new TextBuffer();
                fileNameBuffer4.setString(fileName4);
                TextBuffer tempTxt5 = new TextBuffer();
                String fileNameData5 = FileUtils.resolveName(currentEntry.getPathText(), fileNameData4);
                String resolvedPath = FileUtils.toLocalPath(getContext(), fileNameData5);
                DocumentNode rootNode = ViewerHelper.settingsHolder().getDocumentRoot();
                if (rootNode == null) {
                    return false;
                }
                DocumentNode parentNode = rootNode.getParent();
                if (parentNode == null) {
                    return false;
                }
                if (parentNode.getArchive().hasEntry(resolvedPath, fileNameData4)) {
                    DocumentNode.trackCachedFile(resolvedPath);
                }
                HtmlConverter.appendMarker(tempTxt5, '\u0001', fileNameBuffer4.buffer, 0, fileNameBuffer4.size());
                tempTxt5.appendChar('\n');
                HtmlConverter.clearImageUrls();
                HtmlConverter.addImageUrl(fileName4, resolvedPath);
                HtmlConverter.setImagesFound(true);
                this.hasRubyFlag = HtmlConverter.getImagesFound();
                HtmlConverter.setImagesFound(false);
                if (this.hasRubyFlag && HtmlConverter.getImageUrls().size() <= 0) {
                    this.hasRubyFlag = false;
                }
                out.assignFrom(tempTxt5);
            } else if (FileUtils.hasExtension(basePath, ".txt;.ezimg")) {
                setImageOnly(true);
                resetImageCount();
                int i18 = 0;
                while (true) {
                    if (i18 >= out.count) {
                        break;
                    }
                    if (out.buffer[i18] == '\r' || out.buffer[i18] == '\n') {
                        i18++;
                    } else if (HtmlConverter.getMarkerType(out.buffer, i18) != TagType.IMG) {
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
                        HtmlConverter.appendMarker(tempTxt6, '\u0003', valueBuffer.buffer, 0, valueBuffer.size());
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
                                    if (FileUtils.compareAt(out.buffer, i19, out.size(), tempTxt6.buffer, tempTxt6.size()) == 0) {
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

    public interface Callback {
        void onCancel();

        void onSelect(String str);
    }

    private static class Bounds {
        float left = 0f;
        float top = 0f;
        float right = 0f;
        float bottom = 0f;
    }

    private static class BitmapInfo {
        int index;
        int end;
        Bitmap bitmap;
    }

    private static class TextRange {
        int start = 0;
        int end = 0;

        TextRange() {
        }

        TextRange(int i, int i2) {
            this.start = i;
            this.end = i2;
        }
    }

}
