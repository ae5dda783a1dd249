/*
 * Glide transformation that runs a bitmap through the filter held in the instance, taking its
 * cache identity from that filter. Equal filters give equal transformations and the same disk
 * cache key, so Glide can reuse cached results.
 */
package com.alvario.ezlib.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Objects;

public class GpuFilterTransformation extends AbstractBitmapTransformation {
	/**
	 * The disk cache key starts with these bytes; the filter's hash follows, as equals compares filters.
	 */
	private static final byte[] idBytes = "jp.wasabeef.glide.transformations.gpu.GPUFilterTransformation.1".getBytes(Key.CHARSET);

	private final cn.jarlen.gpuimagelibrary.c filter;

	public GpuFilterTransformation(cn.jarlen.gpuimagelibrary.c filter) {
		this.filter = filter;
	}

	@Override
	public void updateDiskCacheKey(@NonNull MessageDigest digest) {
		// Appends the hash as four big-endian bytes after the id bytes, so filters with different
		// hashes produce different keys.
		digest.update(idBytes);
		digest.update(ByteBuffer.allocate(4).putInt(hashCode()).array());
	}

	@Override
	protected Bitmap transformBitmap(Context context, @NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		// A new instance per call receives the input bitmap and the filter, and the result of its
		// b() becomes the output; pool and output sizes are not passed to it.
		cn.jarlen.gpuimagelibrary.a gpuImage = new cn.jarlen.gpuimagelibrary.a(context);

		gpuImage.f(toTransform);
		gpuImage.e(filter);

		return gpuImage.b();
	}

	/**
	 * The caller chooses T; if T does not match the filter's class, a ClassCastException is thrown
	 * where the result is used.
	 */
	public <T> T getFilter() {
		return (T) filter;
	}

	/**
	 * Instances compare equal when they hold equal filters, so hashCode derives from the filter.
	 */
	@Override
	public boolean equals(@Nullable Object toEqual) {
		return toEqual instanceof GpuFilterTransformation
				&& Objects.equals(filter, ((GpuFilterTransformation) toEqual).filter);
	}

	@NonNull
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	@Override
	public int hashCode() {
		return 1751294359 + 31 * Objects.hashCode(filter);
	}
}
