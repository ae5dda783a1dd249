/*
 * Glide transformation that, when enabled, sharpens the bitmap with a 3x3 convolution run through
 * RenderScript and writes the result back into the input bitmap. A disabled instance returns the
 * input unchanged, as does API 17 or below or any exception. The enabled flag keys the cache,
 * equals and hashCode.
 */
package app.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicConvolve3x3;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.alvario.ezlib.glide.AbstractBitmapTransformation;

import java.security.MessageDigest;

//################################################################################
public class SharpenTransformation extends AbstractBitmapTransformation {
    private boolean enabled = false;

    public SharpenTransformation(boolean enabled) {
        this.enabled = enabled;
    }

    private static Bitmap convolve(Context context, Bitmap toTransform, float[] matrix) {
        // JELLY_BEAN_MR1 is API 17; at that level or lower, the bitmap is returned unsharpened.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) return toTransform;

        RenderScript renderScript = RenderScript.create(context);

        // Both allocations are backed by toTransform. The kernel reads from input and writes to
        // output, then copyTo puts the result into the bitmap.
        Allocation input = Allocation.createFromBitmap(renderScript, toTransform);
        Allocation output = Allocation.createFromBitmap(renderScript, toTransform);

        // U8_4 describes four 8-bit channels per pixel.
        ScriptIntrinsicConvolve3x3 convolution = ScriptIntrinsicConvolve3x3.create(renderScript, Element.U8_4(renderScript));
        convolution.setInput(input);
        convolution.setCoefficients(matrix);
        convolution.forEach(output);

        output.copyTo(toTransform);

        // A RenderScript context is created on each call and released here once the pixels are
        // copied back.
        renderScript.destroy();

        return toTransform;
    }

    private static float[] getSharpenKernel() {
        // The weights sum to 1 (2.2 minus eight times 0.15), so flat areas keep their value and a
        // pixel that differs from its neighbours is pushed further. For example, 100 surrounded by
        // 80 becomes 2.2*100 - 1.2*80 = 124.
        return new float[]{
                -0.15f, -0.15f, -0.15f,
                -0.15f, 2.2f, -0.15f,
                -0.15f, -0.15f, -0.15f
        };
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update("com.alvario.ezlib.image.glide.transformations.EzImageSharp.1".getBytes(Key.CHARSET));
        messageDigest.update((byte) (enabled ? 1 : 0));
    }

    @Override
    protected Bitmap transformBitmap(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (!enabled) return toTransform;

        try {
            float[] matrix = getSharpenKernel();
            return convolve(context, toTransform, matrix);
        } catch (Exception ignored) {
        }

        return toTransform;
    }

    @Override
    public boolean equals(Object o) {
        // Instances compare equal when their enabled flags match.
        return o instanceof SharpenTransformation && ((SharpenTransformation) o).enabled == enabled;
    }

    @Override
    public int hashCode() {
        // Enabled and disabled hashes differ by one.
        return 1600479642 + (enabled ? 1 : 0);
    }

    @Override
    public String toString() {
        return "EzImageSharp()";
    }
}
