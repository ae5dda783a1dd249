/*
 * RequestOptions whose chain methods return AppRequestOptions, so option chains keep the App type.
 * Each method calls the base method and casts the result, which holds because the base returns
 * this object or a clone of it. AppRequestManager converts other options into this class before
 * storing them as defaults.
 */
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

public final class AppRequestOptions extends RequestOptions implements Cloneable {
	@Override
	public AppRequestOptions apply(BaseRequestOptions<?> requestOptions) {
		return (AppRequestOptions) super.apply(requestOptions);
	}

	@Override
	public AppRequestOptions autoClone() {
		return (AppRequestOptions) super.autoClone();
	}

	@Override
	public AppRequestOptions clone() {
		// The cast holds because Object.clone keeps the runtime class.
		return (AppRequestOptions) super.clone();
	}

	@Override
	public AppRequestOptions decode(@NonNull Class<?> resourceClass) {
		return (AppRequestOptions) super.decode(resourceClass);
	}

	@Override
	public AppRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
		return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
	}

	@Override
	public AppRequestOptions dontAnimate() {
		return (AppRequestOptions) super.dontAnimate();
	}

	@Override
	public AppRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
		return (AppRequestOptions) super.downsample(strategy);
	}

	@Override
	public AppRequestOptions error(@DrawableRes int resourceId) {
		return (AppRequestOptions) super.error(resourceId);
	}

	@CheckResult
	@Override
	public AppRequestOptions dontTransform() {
		// Removes the transformations set earlier on these options.
		return (AppRequestOptions) super.dontTransform();
	}

	@CheckResult
	public AppRequestOptions lock() {
		// Once locked, the base class refuses direct changes to these options; returns this so the
		// chain can continue.
		super.lock();
		return this;
	}

	@CheckResult
	public AppRequestOptions override(int width, int height) {
		return (AppRequestOptions) super.override(width, height);
	}

	@CheckResult
	public AppRequestOptions priority(@NonNull Priority priority) {
		return (AppRequestOptions) super.priority(priority);
	}

	@CheckResult
	public <Y> AppRequestOptions set(@NonNull Option<Y> option, @NonNull Y value) {
		return (AppRequestOptions) super.set(option, value);
	}

	@CheckResult
	public AppRequestOptions signature(@NonNull Key signature) {
		return (AppRequestOptions) super.signature(signature);
	}

	@CheckResult
	public AppRequestOptions sizeMultiplier(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
		return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
	}

	@CheckResult
	public AppRequestOptions skipMemoryCache(boolean skipMemoryCache) {
		return (AppRequestOptions) super.skipMemoryCache(skipMemoryCache);
	}

	@CheckResult
	public AppRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
		return (AppRequestOptions) super.transform(transformation);
	}

	@CheckResult
	public AppRequestOptions useAnimationPool(boolean isDecoderCachingAllowed) {
		return (AppRequestOptions) super.useAnimationPool(isDecoderCachingAllowed);
	}
}
