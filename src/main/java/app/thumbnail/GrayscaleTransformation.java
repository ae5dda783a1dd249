/*
 * Glide transformation that, when enabled, removes all color by drawing the bitmap onto itself
 * through a zero-saturation color filter; when disabled, it returns the input untouched. The
 * enabled flag feeds the cache key, equals and hashCode.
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

public class GrayscaleTransformation extends AbstractBitmapTransformation {

    private boolean enabled = false;

    public GrayscaleTransformation(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update("com.alvario.ezlib.image.glide.transformations.EzImageGray.1".getBytes(Key.CHARSET));
        // Appends one byte, 1 or 0, after the prefix string.
        messageDigest.update((byte) (enabled ? 1 : 0));
    }

    @Override
    protected Bitmap transformBitmap(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

        if (!enabled) return toTransform;

        try {
            // Draws into the given bitmap, so the result is the same object. If drawing throws,
            // the exception is swallowed and the bitmap is returned unchanged.
            Canvas canvas = new Canvas(toTransform);
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            canvas.drawBitmap(toTransform, 0, 0, paint);
        }
        catch (Exception ignored) {
        }

        return toTransform;
    }

    @Override
    public boolean equals(Object o) {
        // equals includes enabled, so enabled and disabled instances compare unequal and get
        // distinct cache keys.
        return o instanceof GrayscaleTransformation && ((GrayscaleTransformation) o).enabled == enabled;
    }

    @Override
    public int hashCode() {
        // Enabled and disabled instances hash one apart.
        return 825697113 * 31 + (enabled ? 1 : 0);
    }

    @Override
    public String toString() {
        return "EzImageGray()";
    }
}
