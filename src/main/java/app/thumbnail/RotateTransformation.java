/*
 * Glide transformation that turns the bitmap by a fixed angle in degrees and returns a new bitmap
 * sized to hold the rotated image. An angle of exactly 0 returns the input. The input is first
 * copied into a pooled bitmap of the same size; Bitmap.createBitmap then applies the rotation
 * matrix with filtering. Equality and hashing go by the angle.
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
public class RotateTransformation extends AbstractBitmapTransformation
{
    private float rotationAngle = 0.0f;

    //--------------------------------------------------------------------------------
    public RotateTransformation(float rotationAngle)
    {
        this.rotationAngle = rotationAngle;
    }

    //--------------------------------------------------------------------------------
    @Override
    public void updateDiskCacheKey (MessageDigest messageDigest)
    {
        // Adds the angle and the current time in milliseconds to the prefix, so calls made at
        // different times give different digests even for the same angle.
        messageDigest.update(("com.alvario.ezlib.image.glide.transformations.EzImageRotate.1#" + rotationAngle + System.currentTimeMillis()).getBytes(Key.CHARSET));
    }

    //--------------------------------------------------------------------------------
    @Override
    protected Bitmap transformBitmap(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight)
    {
        // Only an exact 0 skips the work; 360 still goes through the rotation.
        if (rotationAngle == 0.0f) return toTransform;

        try {
            Matrix mtx = new Matrix();
            mtx.postRotate(rotationAngle);

            // ARGB_8888 is the fallback when the source reports no config.
            Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
            Bitmap dstBitmap = pool.get(toTransform.getWidth(), toTransform.getHeight(), config);
            Canvas canvas = new Canvas(dstBitmap);
            // The rotation happens in the createBitmap call that follows. A 400x300 source at 90
            // degrees comes back 300x400, and filtering smooths angles that are not quarter turns.
            canvas.drawBitmap(toTransform, 0, 0, null);

            // Rotating Bitmap
            return Bitmap.createBitmap(dstBitmap, 0, 0, toTransform.getWidth(), toTransform.getHeight(), mtx, true);
        }
        catch (Exception ignored) {
        }
        // Reached on an exception; the unrotated input is returned.
        return toTransform;
    }

    //--------------------------------------------------------------------------------
    @Override
    public boolean equals(Object o)
    {
        return  o instanceof RotateTransformation && ((RotateTransformation)o).rotationAngle == rotationAngle;
    }

    //--------------------------------------------------------------------------------
    @Override
    public int hashCode()
    {
        // The angle is truncated before scaling, so 90.2 and 90.7 both add 900, though equals
        // tells them apart.
        return -1221564527 + (int)rotationAngle * 10;
    }

    //--------------------------------------------------------------------------------
    @Override
    public String toString()
    {
        return "EzImageRotate(RotationAngle="  + rotationAngle + ")";
    }
}
