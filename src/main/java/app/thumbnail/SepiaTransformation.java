/*
 * Glide transformation that, when enabled, tints the bitmap in place. It first removes saturation,
 * then scales green and blue down, which gives a warm monochrome. A disabled instance returns the
 * input untouched, and the flag keys the cache, equals and hashCode.
 */
package app.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.alvario.ezlib.glide.AbstractBitmapTransformation;

import java.security.MessageDigest;

public class SepiaTransformation extends AbstractBitmapTransformation
{
    private boolean enabled = false;

    public SepiaTransformation(boolean enabled) {
        this.enabled = enabled;
    }

    private static float[] getSepiaMatrix() {
        // Diagonal scale with no offsets: red and alpha kept, green times 0.9, blue times 0.7. A
        // new array is built on each call.
        return new float[]
                {
                        1,0,0,0,0,
                        0,0.9f,0,0,0,
                        0,0,0.7f,0,0,
                        0,0,0,1,0,
                };
    }

    @Override
    public void updateDiskCacheKey (MessageDigest messageDigest) {
        messageDigest.update("com.alvario.ezlib.image.glide.transformations.EzImageSepia.1".getBytes(Key.CHARSET));
        messageDigest.update((byte) (enabled ? 1 : 0));
    }

    @Override
    protected Bitmap transformBitmap(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

        if (!enabled) return toTransform;

        try {
            // Draws onto toTransform itself, so the returned object is the input with its pixels
            // replaced; an exception leaves it unchanged.
            Canvas canvas = new Canvas(toTransform);
            float[] matrix = getSepiaMatrix();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            ColorMatrix sepiaColorFilter = new ColorMatrix(colorMatrix);
            // postConcat applies this matrix after the grayscale one. Example: a pixel whose gray
            // value is 200 ends as red 200, green 180, blue 140.
            sepiaColorFilter.postConcat(new ColorMatrix(matrix));
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(sepiaColorFilter);
            Paint paint = new Paint();
            paint.setColorFilter(filter);
            canvas.drawBitmap(toTransform, 0, 0, paint);
        }
        catch (Exception ignored) {
        }

        return toTransform;
    }

    @Override
    public boolean equals(Object o) {
        // Instances with the same enabled flag are equal and share one cache key.
        return o instanceof SepiaTransformation && ((SepiaTransformation) o).enabled == enabled;
    }

    @Override
    public int hashCode() {
        // Enabled and disabled hashes differ by one.
        return 1528162470 + (enabled ? 1 : 0);
    }

    @Override
    public String toString() {
        return "EzImageSepia()";
    }
}
