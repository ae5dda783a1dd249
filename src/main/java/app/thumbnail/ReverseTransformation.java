/*
 * Glide transformation that, when enabled, inverts each color channel of the bitmap in place and
 * keeps alpha. It does this by drawing the bitmap onto itself through a fixed color matrix filter.
 * A disabled instance returns the input untouched, and the enabled flag keys the disk cache,
 * equals and hashCode.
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

//################################################################################
public class ReverseTransformation extends AbstractBitmapTransformation
{
    /**
     * Each row gives a new R, G, B or A from the old R, G, B, A plus an offset. Each color becomes
     * 255 minus itself and alpha is copied, so red 200 becomes 55 and green 0 becomes 255.
     */
    private static final float[] REVERSE_MATRIX =
            {
                    -1.0f,      .0f,      .0f, .0f, 255.0f,
                    0.0f,   -1.0f,      .0f, .0f, 255.0f,
                    0.0f,      .0f,   -1.0f, .0f, 255.0f,
                    0.0f,      .0f,      .0f, 1.0f, .0f
            };

    private boolean enabled = false;

    //--------------------------------------------------------------------------------
    public ReverseTransformation(boolean enabled)
    {
        this.enabled = enabled;
    }

    //--------------------------------------------------------------------------------
    private static float[] getReverseMatrix()
    {
        // Returns the shared static array itself, not a copy.
        return REVERSE_MATRIX;
    }

    //--------------------------------------------------------------------------------
    @Override
    public void updateDiskCacheKey (MessageDigest messageDigest)
    {
        messageDigest.update("com.alvario.ezlib.image.glide.transformations.EzImageReverse.1".getBytes(Key.CHARSET));
        // A 1 or 0 byte after the prefix keeps the enabled and disabled digests apart.
        messageDigest.update((byte) (enabled ? 1 : 0));
    }

    //--------------------------------------------------------------------------------
    @Override
    protected Bitmap transformBitmap(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight)
    {
        if (!enabled) return toTransform;

        try
        {
            // The canvas wraps toTransform itself, so the inversion overwrites the input's pixels
            // and the same object is returned. Any exception here is swallowed and the bitmap is
            // left as it was.
            Canvas canvas = new Canvas(toTransform);
            float[] reverseMatrix = getReverseMatrix();
            ColorMatrix colorMatrix = new ColorMatrix(reverseMatrix);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            Paint paint = new Paint();
            paint.setColorFilter(filter);
            canvas.drawBitmap(toTransform, 0, 0, paint);
        }
        catch (Exception ignored) {
        }

        return toTransform;
    }

    //--------------------------------------------------------------------------------
    @Override
    public boolean equals(Object o)
    {
        // Instances compare equal only when enabled matches, so each state has its own cache key.
        return o instanceof ReverseTransformation && ((ReverseTransformation) o).enabled == enabled;
    }

    //--------------------------------------------------------------------------------
    @Override
    public int hashCode()
    {
        // Enabled and disabled instances hash one apart, matching equals.
        return -1868849326 + (enabled ? 1 : 0);
    }

    //--------------------------------------------------------------------------------
    @Override
    public String toString()
    {
        return "EzImageReverse()";
    }
}
