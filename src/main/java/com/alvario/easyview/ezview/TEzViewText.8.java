package com.alvario.easyview.ezview;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.alvario.ezlib.text.HtmlConverter;
import com.alvario.ezlib.text.TagType;
import com.alvario.easyview.support.ViewerHelper;

import app.book.nav.DocumentNode;
import app.book.nav.FileUtils;
import app.book.nav.TextBuffer;
import q.b.a.encoding.BytesCodec;
import app.thumbnail.GrayscaleTransformation;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends BookView implements Closeable {

    public interface Marker {
    }

    /**
     * Default chunk length for TTS. It is shared by all instances and only lowered in getPageText.
     */
    private static int maxBufferSize = 1024;
    private final List<Integer> rowStarts = new ArrayList<>();
    /** 텍스트 버퍼 */
    private final TextBuffer textBuffer = new TextBuffer();
    private Canvas backCanvas;
    private Bitmap backImage;
    private TextRange block;
    private int pageIndex;
    private float contentWidth;
    private float textLeft;
    private float textTop;

    private int columnCount2;
    private int lineCount;

    private int marginSplit;
    private int indentX;
    private int pageCount;
    private float baseTextSize;
    private String textColorSpec;
    private int activeColor;
    private int imageWidth;
    private int count;
    private int lastImagePage;
    private int focusIndex;
    private boolean computing;
    private volatile boolean inComment;
    private volatile boolean commentActive;
    private boolean ignoreNextTap;
    private Callback listener;
    private int extraSpacing;

    /** 배경 이미지를 불러와 적용 */
    public void loadBackImage() {
        try {
            setBackImageFile(getOption().backUrl);
            setBackImageRes(getOption().backRes);

            // backImage stays null until a new bitmap arrives. Every path below ends in
            // onStopRequested, whether it succeeds, fails or has no source.
            backImage = null;
            RequestBuilder<Bitmap> decodeBitmap = null;

            // A resource id above 0 takes precedence over backUrl. Both values are recorded first.
            if (getOption().backRes >0) {
                try {
                    decodeBitmap = Glide.with(getContext())
                        .asBitmap()
                        .load(getOption().backRes);
                } catch (Exception ignored) {
                }
            } else if ((getOption().backUrl != null) && !getOption().backUrl.isEmpty()) {
                try {
                    decodeBitmap = Glide.with(getContext())
                        .asBitmap()
                        .load(getOption().backUrl);
                } catch (Exception ignored) {
                }
            }

            if (decodeBitmap != null) {
                try {
                    boolean isBw = getBackImageBW();
                    decodeBitmap.apply(
                            new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.a)
                                .W(true)
                                .downsample(DownsampleStrategy.a)
                                .f()
                                .i()
                                .X(new GrayscaleTransformation(isBw))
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
                            public void i(Drawable placeholder) {
                                onStopRequested();
                            }

                            @Override
                            public void f(Drawable placeHolderDrawable) {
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
                start = HtmlConverter.skipWhitespace(textBuffer.buffer, start, textBuffer.size() - start);
            } catch (Exception ignored) {
            }

            int end = -1;
            int len = 0;
            // The forward scan looks at most 3 × maxBufferSize characters past start. It ends
            // after the first newline that follows at least one counted character. Newline and CR
            // are not counted in len.
            for(int i=start+1;i<textBuffer.size() && i< start+(maxBufferSize*3);i++){
                if (HtmlConverter.getMarkerType(textBuffer.buffer, i) != TagType.NONE) {
                    // 마커는 7자: 루프의 i++와 합쳐 건너뜀
                    i+=6;
                    // end is moved past the whole 7-character marker, so a piece never stops
                    // inside one.
                    end = i + 1;
                    continue;
                }
                if (textBuffer.buffer[i] == '\n' && len > 0) {
                    end = i + 1;
                    break;
                }
                if (textBuffer.buffer[i] != '\n' && textBuffer.buffer[i] != '\r') len++;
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
                    if(textBuffer.buffer[i]=='.' || textBuffer.buffer[i]=='。' || textBuffer.buffer[i]==',' || textBuffer.buffer[i]=='、'){
                        if (i > 0 && i<textBuffer.size()-1 && (FileUtils.isNumberChar(textBuffer.buffer[i - 1], true) && (FileUtils.isNumberChar(textBuffer.buffer[i + 1], true)))) {
                        } else if (i < maxBufferSize && ((i - start) + 1 > 10 || i - start + 1 > maxBufferSize / 3)) {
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
                    if(textBuffer.buffer[i]==' ' || textBuffer.buffer[i]=='　' || textBuffer.buffer[i]=='\t' || textBuffer.buffer[i]=='\n'){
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
                    if(textBuffer.buffer[i]=='.' || textBuffer.buffer[i]=='。' || textBuffer.buffer[i]==',' || textBuffer.buffer[i]=='、'){
                        if (i > 0 && i < textBuffer.size() - 1 && (FileUtils.isNumberChar(textBuffer.buffer[i - 1], true) && (FileUtils.isNumberChar(textBuffer.buffer[i + 1], true)))) {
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
                    if (HtmlConverter.getMarkerType(textBuffer.buffer, i) != TagType.NONE) {
                        // 마커는 7자: 루프의 i++와 합쳐 건너뜀
                        i+=6;
                        continue;
                    }
                    if (textBuffer.buffer[i] == '\n') {
                        if (len < 2) continue;
                    } else {
                        if (textBuffer.buffer[i] != '\r' && textBuffer.buffer[i] != '\n') len++;
                        if (FileUtils.isSentenceEnd(textBuffer.buffer[i]) || len <= 10) continue;
                        if (textBuffer.buffer[i] != '.' && textBuffer.buffer[i] != ':' && textBuffer.buffer[i] != ',' && textBuffer.buffer[i] != '、') continue;
                        if (i > 0 && i<textBuffer.size()-1 && (FileUtils.isNumberChar(textBuffer.buffer[i - 1], true) && (FileUtils.isNumberChar(textBuffer.buffer[i + 1], true)))) {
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
                    if(textBuffer.buffer[i]=='.' || textBuffer.buffer[i]=='。' || textBuffer.buffer[i]=='?' || textBuffer.buffer[i]=='!' || FileUtils.isSentenceEnd(textBuffer.buffer[i])
                    ){
                        if (i > 0 && i<textBuffer.size()-1 && (textBuffer.buffer[i]=='.' || textBuffer.buffer[i]=='。') && (FileUtils.isNumberChar(textBuffer.buffer[i - 1], true) && (FileUtils.isNumberChar(textBuffer.buffer[i + 1], true)))) {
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
                    if(textBuffer.buffer[i]==' ' || textBuffer.buffer[i]=='　'){
                        if(i+1-start<80) break;
                        if(end-i+1>=5) end = i + 1;
                    }
                }
            }

            // 연속된 공백은 하나만 남긴다
            boolean isBlank = false;
            // Markers are skipped whole, so they never reach the spoken text.
            for(int i=start;i<textBuffer.size() && i<end;i++) {
                if (HtmlConverter.getMarkerType(textBuffer.buffer, i) != TagType.NONE) {
                    // 마커는 7자: 루프의 i++와 합쳐 건너뜀
                    i+=6;
                    continue;
                }
                // Only the first blank of a run of spaces or ideographic spaces is kept.
                if (textBuffer.buffer[i] == '\u3000' || textBuffer.buffer[i] == ' ') {
                    if (!isBlank)
                        line.appendChar(textBuffer.buffer[i]);
                    isBlank = true;
                    continue;
                }
                isBlank = false;
                if (FileUtils.isIgnoredChar(textBuffer.buffer[i])) continue;
                if (FileUtils.isKeptChar(textBuffer.buffer[i])) {
                    line.appendChar(textBuffer.buffer[i]);
                    continue;
                }
                if(removeHanja && BytesCodec.isHanja(textBuffer.buffer[i])) continue;

                if(removeSpec) {
                    // In SPEC mode, characters below U+00FF that are not letters, digits, signs or
                    // marks are dropped.
                    if(textBuffer.buffer[i]<'\u00ff' && !FileUtils.isLetterChar(textBuffer.buffer[i]) && !FileUtils.isDigitChar(textBuffer.buffer[i]) && !FileUtils.isSignChar(textBuffer.buffer[i]) && !FileUtils.isMarkChar(textBuffer.buffer[i])) {
                        continue;
                    }
                    // In SPEC mode the ellipsis becomes a space. In other modes it is kept by the
                    // check below.
                    if(textBuffer.buffer[i]=='…'){
                        line.appendChar(' ');
                        continue;
                    }
                    if ((textBuffer.buffer[i] >= '\u1100' && textBuffer.buffer[i] <= '\u303f' && textBuffer.buffer[i] != '…') ||
                            (textBuffer.buffer[i] >= '\u30f7' && textBuffer.buffer[i] <= '\u33dd')
                            || (textBuffer.buffer[i] >= '\ufe00' && textBuffer.buffer[i] <= '\ufe6b') || (textBuffer.buffer[i] >= '\uFF5B' && textBuffer.buffer[i] <= '\uff65') || (textBuffer.buffer[i] >= '\uffe0' && textBuffer.buffer[i] <= '\uffff')
                    ) {
                        continue;
                    }
                }
                // These two ranges are dropped in every mode.
                if((textBuffer.buffer[i] >= '\u3380' && textBuffer.buffer[i] <= '\u33DD') || (textBuffer.buffer[i] >= '\u3200' && textBuffer.buffer[i] <= '\u327F')) {
                    continue;
                }
                // Dropped in every mode, except the ellipsis.
                if (
                        (textBuffer.buffer[i]>='\u3000' && textBuffer.buffer[i]<='\u3015')
                        || (textBuffer.buffer[i]>='\u200E' && textBuffer.buffer[i]<='\u266D' && textBuffer.buffer[i]!='…')
                ){
                    continue;
                }
                line.appendChar(textBuffer.buffer[i]);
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
            String result = new String(line.buffer, 0, line.size());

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
                if(textBuffer.buffer[i]=='\n' || textBuffer.buffer[i]==',' || textBuffer.buffer[i]=='.') {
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
        if(getOption().useTextShadow)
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
                DocumentNode node = ViewerHelper.settingsHolder().getCurrentNode();
                if (node != null) {
                    node.getPath();
                    DocumentNode parent = node.getParent();

                    if (parent != null) {
                        if (index >= parent.getChildren().size())
                            index = parent.getChildren().size() - 1;
                        if (index < 0) index = 0;
                        if (index >= 0 && index < parent.getChildren().size()) {
                            DocumentNode child = (DocumentNode) parent.getChildren().get(index);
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

    private static class Bounds {
        float left = 0.0f;
        float top = 0.0f;
        float right = 0.0f;
        float bottom = 0.0f;
    }

    /**
     * In getPageText's use, end is one past the last character.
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


}
