/*
 * Glide bitmap transformation that trims side margins, shrinks very large images, resolves the
 * requested crop type against the view and image aspect ratios, optionally turns the image a
 * quarter turn, and then cuts out one page. A page is a left or right part, or one overlapping
 * segment of a very long or very wide image. The requested settings live in instance fields. The
 * resolved type and the page count go to static fields that any caller can read through
 * getCropType and getPass, and whichever constructor or transform ran last sets them for every
 * instance. If any step throws, the input bitmap is returned as it was passed in.
 */
package app.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.alvario.ezlib.glide.AbstractBitmapTransformation;

import java.security.MessageDigest;

//################################################################################
@SuppressWarnings("RedundantIfStatement")
public class CropTransformation extends AbstractBitmapTransformation
{
    /**
     * Resolved crop type shared by all instances. The constructor sets it to the requested type,
     * and transformBitmap then replaces it with the resolved one.
     */
    private static CropType cropType = CropType.NONE;
    /**
     * Number of pages the last transform split the image into. transformBitmap resets it to 1;
     * HALF then sets 2, and a cut FIT_WIDTH or FIT_HEIGHT sets the computed segment count.
     */
    private static int pass = 1;

    /**
     * Requested type for this instance. transformBitmap resolves from it on every call, so AUTO is
     * evaluated afresh each time.
     */
    private CropType cropTypeCopy = CropType.NONE;
    /**
     * Working size, rewritten by transformBitmap as the bitmap is trimmed, scaled or rotated;
     * toString reports the last values.
     */
    private int width = 0;
    private int height = 0;
    private boolean imgRight = false;
    /**
     * Set true during a transform when a working side exceeds 16000; it switches FIT_WIDTH and
     * FIT_HEIGHT to segment cutting.
     */
    private boolean imgCut = false;
    /**
     * Zero-based page. For HALF, 0 picks the first part and any value above 1 acts as 1; for cut
     * FIT types it indexes the segment.
     */
    private int page = 0;
    /**
     * Read only by AUTO, where a value above 2 loosens the HALF threshold.
     */
    private int splitCount = 0;
    /**
     * The margins and marginCenter are percentages of the width; marginCenter is where HALF
     * splits, with 50 being the middle.
     */
    private int marginLeft = 0;
    private int marginRight = 0;
    private int marginCenter = 50;
    /**
     * View size feeds viewRatio and the overlap between segments.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    //--------------------------------------------------------------------------------
    public CropTransformation(int viewWidth, int viewHeight, CropType cropType, boolean imgRight, int cutPage, int splitCount, int marginLeft, int marginRight, int marginCenter)
    {
        super();

        // Because the static field is written here, getCropType returns the requested, unresolved
        // type until a transform runs.
        CropTransformation.cropType = cropType;
        this.cropTypeCopy = cropType;
        this.imgRight = imgRight;
        this.imgCut = false;
        this.page = cutPage;
        this.splitCount = splitCount;

        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.marginCenter = marginCenter;

        setViewSize(viewWidth, viewHeight);
    }

    //--------------------------------------------------------------------------------
    public static CropType getCropType()
    {
        // Returns the type last written by any instance's constructor or transform.
        return cropType;
    }

    //--------------------------------------------------------------------------------
    public static int getPass()
    {
        // Page count from the last transform; it only describes an image after transformBitmap has
        // run for it.
        return pass;
    }

    //--------------------------------------------------------------------------------
    public static void setPass(int num)
    {
        pass = num;
    }

    //--------------------------------------------------------------------------------
    @Override
    public void updateDiskCacheKey (MessageDigest messageDigest)
    {
        // The digest combines a fixed prefix, the static resolved type and the current time in
        // milliseconds, so two calls normally give different keys even for equal instances.
        messageDigest.update(("com.alvario.ezlib.image.glide.transformations.EzImageCrop.1" + cropType + System.currentTimeMillis()).getBytes(Key.CHARSET));
    }

    //--------------------------------------------------------------------------------
    @Override
    protected Bitmap transformBitmap(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight)
    {
        // Kept as the fallback returned if any step throws.
        Bitmap source = toTransform;

        try {
            CropType cropType = cropTypeCopy;
            width = toTransform.getWidth();
            height = toTransform.getHeight();

            // Original dimensions, kept for imageRatio so the ratio ignores margin trimming,
            // scaling and rotation.
            int toTransformWidth = toTransform.getWidth();
            int toTransformHeight = toTransform.getHeight();

            int _viewWidth = viewWidth <= 0 ? 1 : viewWidth;
            int _viewHeight = viewHeight <= 0 ? 1 : viewHeight;

            //----------------------------------------
            // 計算
            //----------------------------------------

            if (this.width <= 0) {
                this.width = 1;
            }
            if (this.height <= 0) {
                this.height = 1;
            }
            // Clamping to 1 keeps the ratio divisions below from dividing by zero.
            if (toTransformWidth <= 0) {
                toTransformWidth = 1;
            }
            if (toTransformHeight <= 0) {
                toTransformHeight = 1;
            }
            if (_viewWidth <= 0) {
                _viewWidth = 1;
            }
            if (_viewHeight <= 0) {
                _viewHeight = 1;
            }

            // Pooled bitmaps use the source's config, or RGB_565 when the source reports none.
            Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.RGB_565;

            // 左右余白カット
            if (marginLeft > 0 || marginRight > 0)
            {
                int left = 0;
                int right = 0;
                // Example: width 1000, marginLeft 5 and marginRight 10 give left 50 and right 100,
                // so the 850-wide result holds source columns 50 to 899.
                if (marginLeft > 0) left = (this.width * marginLeft) / 100;
                if (marginRight > 0) right = (this.width * marginRight) / 100;

                int nw = this.width - (left + right);
                // Keeps at least one column when the margins add up to the whole width or more.
                if (nw <= 0) nw = 1;

                Bitmap dstBitmap = pool.get(nw, this.height, config);

                Canvas canvas = new Canvas(dstBitmap);
                // Drawing at -left shifts the wanted columns to x=0, and anything past nw falls
                // off the right edge.
                canvas.drawBitmap(toTransform, -left, 0, null);
                toTransform = dstBitmap;

                this.width = toTransform.getWidth();
                this.height = toTransform.getHeight();
            }
            else {
                // Without margins the bitmap is still copied into a pooled bitmap, so later steps
                // work on that copy rather than on the input.
                Bitmap dstBitmap = pool.get(toTransform.getWidth(), toTransform.getHeight(), config);

                Canvas canvas = new Canvas(dstBitmap);
                canvas.drawBitmap(toTransform, 0, 0, null);
                toTransform = dstBitmap;
            }

            // 大きすぎる場合の対応
            if (width >= 4096 && height >= 4096)
            {
                // Runs only when both sides start at 4096 or more, and halves both until either
                // drops below 4096. Example: 8192x9000 becomes 4096x4500, then 2048x2250.
                while (width >= 4096 && height >= 4096)
                {
                    width = width / 2;
                    height = height / 2;
                }

                // Scales without filtering; width and height already hold the new size for the
                // crop below.
                toTransform = Bitmap.createScaledBitmap(toTransform, width, height, false);
            }

            // Both ratios are height over width in percent, truncated: a 1080x1920 view gives 177,
            // and a 1600x1000 image gives 62.
            int viewRatio = (int) (100.0F * _viewHeight / _viewWidth);
            int imageRatio = (int) (100.0F * toTransformHeight / toTransformWidth);

            int MAX_HEIGHT = 16000;
            int MAX_WIDTH = 16000;

            // A working side over 16000 makes the FIT types cut a segment instead of returning the
            // whole image.
            if (this.height > MAX_HEIGHT || this.width > MAX_WIDTH) imgCut = true;

            //----------------------------------------
            // クロップタイプ補正
            //----------------------------------------
            if (cropType == CropType.AUTO)
            {
                // AUTO becomes NONE unless a rule matches. In a view more than 5% taller than
                // wide, a wider image becomes HALF: below 85, or up to 95 when splitCount exceeds
                // 2. In a view that is tall (above 105) or wide (below 95), an image ratio of 250
                // or more gives FIT_WIDTH and overrides HALF. Views from 95 to 105 stay NONE.
                // Example: ratios 177 and 62 give HALF.
                cropType = CropType.NONE;

                if (viewRatio > 105) // 横長
                {
                    if (splitCount > 2)
                    {
                        if (imageRatio <= 95) cropType = CropType.HALF;
                    }
                    else
                    {
                        if (imageRatio < 85) cropType = CropType.HALF;
                    }

                    if (imageRatio >= 250) cropType = CropType.FIT_WIDTH;
                }
                else if (viewRatio < 95) // 縦長
                {
                    if (imageRatio >= 250) cropType = CropType.FIT_WIDTH;
                }
            }
            else if (cropType == CropType.AUTO_ROTATE_LEFT)
            {
                // A rotate type survives only when view and image orientations disagree: a tall
                // view with an image ratio under 85, or a wide view with an image ratio over 105.
                // Otherwise there is no rotation.
                cropType = CropType.NONE;

                if (viewRatio > 105) // 横長
                {
                    if (imageRatio < 85) cropType = CropType.AUTO_ROTATE_LEFT;
                }
                else if (viewRatio < 95) // 縦長
                {
                    if (imageRatio > 105) cropType = CropType.AUTO_ROTATE_LEFT;
                }
            }
            else if (cropType == CropType.AUTO_ROTATE_RIGHT)
            {
                // Same rule as AUTO_ROTATE_LEFT, keeping the right turn.
                cropType = CropType.NONE;

                if (viewRatio > 105) // 横長
                {
                    if (imageRatio < 85) cropType = CropType.AUTO_ROTATE_RIGHT;
                }
                else if (viewRatio < 95) // 縦長
                {
                    if (imageRatio > 105) cropType = CropType.AUTO_ROTATE_RIGHT;
                }
            }

            // Publishes the resolved type to getCropType, toString and the cache key.
            CropTransformation.cropType = cropType;

            int angle = 0;
            // A left turn passes a negative angle to Matrix.postRotate, and a right turn a
            // positive one.
            if (cropType == CropType.AUTO_ROTATE_LEFT) angle = -90;
            else if (cropType == CropType.AUTO_ROTATE_RIGHT) angle = 90;

            if (angle != 0)
            {
                // Rotation Matrix
                Matrix mtx = new Matrix();
                mtx.postRotate(angle);

                Canvas canvas = new Canvas(toTransform);
                canvas.drawBitmap(toTransform, 0, 0, null);

                int mw = toTransform.getWidth();
                int mh = toTransform.getHeight();

                // Rotating Bitmap
                toTransform = Bitmap.createBitmap(toTransform, 0, 0, mw, mh, mtx, true);

                // A quarter turn swaps the sides, so 2000x1200 becomes 1200x2000, and the crop
                // below must read the new size.
                this.width = toTransform.getWidth();
                this.height = toTransform.getHeight();
            }

            //----------------------------------------
            // クロップ
            //----------------------------------------
            int x;
            int y;
            // w2 and h2 are the output size, which defaults to the whole working bitmap; x and y
            // are the offset into the source.
            float w2 = width;
            float h2 = height;   // 取得幅・高さ

            // Reset so a type without pages reports a single pass.
            setPass(1);

            if (cropType == CropType.HALF) {
                setPass(2);

                // Maps page 0 to the first part and any page above 1 to the second.
                int half = page > 1 ? 1 : page;

                // With imgRight the order flips, so page 0 shows the right part and page 1 the
                // left.
                if (imgRight) {
                    half = half == 0 ? 1 : 0;
                }
                // Example: width 2000 and marginCenter 40. Half 0 gives x 0 and width 800. Half 1
                // gives x 800, and the rule below widens it to the remaining 1200.
                float left = width * marginCenter / 100.0F * half;
                x = (int) left;
                y = 0;
                w2 = width * marginCenter / 100.0F;

                // With an off-centre split, the second part takes everything right of the split
                // instead of another marginCenter percent.
                if (marginCenter != 50 && half >= 1) {
                    w2 = width - left;
                }

                if (w2 <= 0) w2 = 1;
            }

            else if (cropType == CropType.FIT_WIDTH) {
                if (imgCut) {
                    // Segments are at most 16000 tall, or the whole height if that is less. They
                    // start ch apart, so each overlaps the next by margin, a fifth of the view
                    // height, unless ch was raised to margin.
                    if (MAX_HEIGHT >= height) MAX_HEIGHT = height;

                    int margin = _viewHeight / 5;
                    int ch = MAX_HEIGHT - margin;
                    if (ch < margin) ch = margin;

                    // A leftover longer than the overlap gets its own segment. Example: height
                    // 40000 and view height 2000 give margin 400 and ch 15600; two full steps
                    // leave 8800, so pass is 3.
                    int pgCtnt = height / ch;

                    setPass(height - pgCtnt * ch > margin ? pgCtnt + 1 : pgCtnt);

                    x = 0;
                    y = (int) page * ch;
                    if (y < 0) y = 0;

                    // The last window is pulled back to end at the bottom edge: in the example,
                    // page 2 starts at 31200 and moves to 24000.
                    if (y + MAX_HEIGHT > height) y = height - MAX_HEIGHT;
                    if (y < 0) y = 0;

                    w2 = width;
                    h2 = MAX_HEIGHT;
                } else {
                    // Not cut, so the whole working bitmap is kept.
                    x = 0;
                    y = 0;
                }
            }

            else if (cropType == CropType.FIT_HEIGHT) {
                if (imgCut) {
                    // Same segmenting as FIT_WIDTH, but along x, with the overlap a fifth of the
                    // view width.
                    if (MAX_WIDTH >= width) MAX_WIDTH = width;

                    int margin = _viewWidth / 5;
                    int cw = MAX_WIDTH - margin;
                    if (cw < margin) cw = margin;

                    int pgCtnt = width / cw;

                    setPass(width - pgCtnt * cw > margin ? pgCtnt + 1 : pgCtnt);

                    x = (int)page * cw;
                    y = 0;
                    if (x < 0) x = 0;

                    if (x + MAX_WIDTH > width) x = width - MAX_WIDTH;
                    if (x < 0) x = 0;

                    w2 = MAX_WIDTH;
                    h2 = height;
                } else {
                    x = 0;
                    y = 0;
                }
            }
            else {
                // NONE, HALF_VERT and the rotate types keep the whole working bitmap.
                x = 0;
                y = 0;
            }

            // Truncates the float sizes, so a half of width 2001 (1000.5) becomes 1000.
            int ww = (int) w2;
            int hh = (int) h2;

            // Copies only when the window differs from the whole bitmap. The negative offset moves
            // the window's top-left to the origin, and pixels outside ww by hh are dropped.
            if (x != 0 || y != 0 || ww != width || hh != height) {
                Bitmap dstBitmap = pool.get(ww, hh, config);

                Canvas canvas = new Canvas(dstBitmap);
                canvas.drawBitmap(toTransform, -x, -y, null);
                return dstBitmap;
            }

            return toTransform;
        }
        catch (Exception ignored) {
        }

        // Reached only after an exception; returns the bitmap as it was passed in.
        return source;
    }

    //--------------------------------------------------------------------------------
    @Override
    public boolean equals (Object o)
    {
        // Compares only the requested fields; what transformBitmap rewrites (width, height,
        // imgCut), view size and splitCount are not compared.
        if (o instanceof CropTransformation) {
            CropTransformation other = (CropTransformation) o;
            if (other.cropTypeCopy == cropTypeCopy &&
                other.imgRight == imgRight &&
                other.page == page &&
                other.marginLeft == marginLeft &&
                other.marginRight == marginRight &&
                other.marginCenter == marginCenter)
            {
                return true;
            }
        }
        return false;
    }

    //--------------------------------------------------------------------------------
    public void setViewSize(int viewWidth, int viewHeight)
    {
        // Takes effect on the next transform, where a value of 0 or less counts as 1.
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    //--------------------------------------------------------------------------------
    @Override
    public int hashCode() {
        // Mixes only compared fields that transformBitmap never rewrites, so equal instances hash
        // alike.
        return 711588934
                + page*100000 + marginCenter*1000 + cropTypeCopy.ordinal()*10;
    }

    //--------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Reports the static resolved type, not this instance's requested one, along with the
        // working size from the last transform.
        return "EzImageCrop(width=" + width + ", height=" + height + ", cropType=" + cropType +
                ", imgRight=" + imgRight + ", imgCut=" + imgCut + ", page=" + page +
                ", marginLeft=" + marginLeft + ", marginRight=" + marginRight + ", marginCenter=" + marginCenter + ")";
    }
}
