package com.alvario.ezlib.glide;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Overrides exist only to narrow return types, so chained calls keep the AppRequestOptions type.
 * The casts rely on the superclass returning this object or a copy of the same runtime class.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {
	@Override
	public AppRequestOptions a(BaseRequestOptions<?> requestOptions) {
		return (AppRequestOptions) super.a(requestOptions);
	}

	@Override
	public AppRequestOptions b() {
		return (AppRequestOptions) super.b();
	}

	@Override
	public AppRequestOptions clone() {
		// Object cloning keeps the runtime class, so the cast holds.
		return (AppRequestOptions) super.clone();
	}

	@Override
	public AppRequestOptions d(@NonNull Class<?> resourceClass) {
		return (AppRequestOptions) super.d(resourceClass);
	}

	@Override
	public AppRequestOptions e(@NonNull DiskCacheStrategy diskCacheStrategy) {
		return (AppRequestOptions) super.e(diskCacheStrategy);
	}

	@Override
	public AppRequestOptions f() {
		return (AppRequestOptions) super.f();
	}

	@Override
	public AppRequestOptions g(@NonNull DownsampleStrategy strategy) {
		return (AppRequestOptions) super.g(strategy);
	}

	@Override
	public AppRequestOptions h(@DrawableRes int resourceId) {
		return (AppRequestOptions) super.h(resourceId);
	}

	@CheckResult
	@Override
	public AppRequestOptions i() {
		return (AppRequestOptions) super.i();
	}

	@CheckResult
	public AppRequestOptions K() {
		super.K();
		return this;
	}

	@CheckResult
	public AppRequestOptions N(int width, int height) {
		return (AppRequestOptions) super.N(width, height);
	}

	@CheckResult
	public AppRequestOptions O(@NonNull Priority priority) {
		return (AppRequestOptions) super.O(priority);
	}

	@CheckResult
	public <Y> AppRequestOptions T(@NonNull Option<Y> option, @NonNull Y value) {
		return (AppRequestOptions) super.T(option, value);
	}

	@CheckResult
	public AppRequestOptions U(@NonNull Key signature) {
		return (AppRequestOptions) super.U(signature);
	}

	@CheckResult
	public AppRequestOptions V(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
		return (AppRequestOptions) super.V(sizeMultiplier);
	}

	@CheckResult
	public AppRequestOptions W(boolean skipMemoryCache) {
		return (AppRequestOptions) super.W(skipMemoryCache);
	}

	@CheckResult
	public AppRequestOptions X(@NonNull Transformation<Bitmap> transformation) {
		return (AppRequestOptions) super.X(transformation);
	}

	@CheckResult
	public AppRequestOptions b0(boolean isDecoderCachingAllowed) {
		return (AppRequestOptions) super.b0(isDecoderCachingAllowed);
	}
}
