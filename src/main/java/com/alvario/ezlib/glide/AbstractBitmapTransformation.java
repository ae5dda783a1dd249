/*
 * Base for Glide bitmap transformations: it checks sizes, turns original-size requests into real
 * sizes and rewraps the result, leaving subclasses only transformBitmap to implement.
 */
package com.alvario.ezlib.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractBitmapTransformation implements Transformation<Bitmap> {

	@Override
	public final Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
		if (!Util.isValidDimensions(outWidth, outHeight)) {
			throw new IllegalArgumentException("Cannot apply transformation on width: " + outWidth + " or height: " + outHeight
					+ " less than or equal to zero and not Target.SIZE_ORIGINAL");
		}

		BitmapPool pool = Glide.get(context).getBitmapPool();

		Bitmap bm = resource.get();

		// Target.SIZE_ORIGINAL is replaced by the bitmap's own size; an 800 by 600 input yields
		// 800 and 600.
		if (outWidth == Target.SIZE_ORIGINAL) {
			outWidth = bm.getWidth();
		}

		if (outHeight == Target.SIZE_ORIGINAL) {
			outHeight = bm.getHeight();
		}

		Bitmap result = transformBitmap(context, pool, bm, outWidth, outHeight);

		// If the subclass returns the input bitmap, the original resource is kept; any other
		// bitmap gets a new resource backed by the pool.
		if (!bm.equals(result)) {
			resource = BitmapResource.obtain(result, pool);
		}

		return resource;
	}

	/**
	 * Receives concrete positive sizes and may return toTransform itself to leave the image
	 * unchanged.
	 */
	protected abstract Bitmap transformBitmap(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight);
}
