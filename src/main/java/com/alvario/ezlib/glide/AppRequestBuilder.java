/*
 * Glide request builder whose chain methods return AppRequestBuilder instead of the base type, so
 * callers can chain calls without casts. Each override delegates to the base method and casts the
 * result. Instances are created by AppRequestManager.as, and the casts hold because the base
 * methods return this builder or a copy of it with the same runtime class.
 */
package com.alvario.ezlib.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
	/**
	 * Package-private, so instances come from AppRequestManager.as, which passes in its own glide,
	 * context and manager.
	 */
	AppRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	public AppRequestBuilder<TranscodeType> error(@DrawableRes int resourceId) {
		return (AppRequestBuilder<TranscodeType>) super.error(resourceId);
	}

	public AppRequestBuilder<TranscodeType> listener(@Nullable RequestListener<TranscodeType> requestListener) {
		return (AppRequestBuilder<TranscodeType>) super.listener(requestListener);
	}

	public AppRequestBuilder<TranscodeType> load(@Nullable Integer resourceId) {
		return (AppRequestBuilder<TranscodeType>) super.load(resourceId);
	}

	/**
	 * Returns this builder itself, keeping the App type for the next call in the chain.
	 */
	public AppRequestBuilder<TranscodeType> load(@Nullable Object model) {
		super.load(model);
		return this;
	}

	public AppRequestBuilder<TranscodeType> load(@Nullable String model) {
		super.load(model);
		return this;
	}

	@Override
	@CheckResult
	public AppRequestBuilder<TranscodeType> placeholder(@DrawableRes int resourceId) {
		return (AppRequestBuilder<TranscodeType>) super.placeholder(resourceId);
	}

	@Override
	@CheckResult
	public AppRequestBuilder<TranscodeType> override(int width, int height) {
		return (AppRequestBuilder<TranscodeType>) super.override(width, height);
	}

	@Override
	@CheckResult
	public AppRequestBuilder<TranscodeType> priority(@NonNull Priority priority) {
		return (AppRequestBuilder<TranscodeType>) super.priority(priority);
	}

	@Override
	@CheckResult
	public <Y> AppRequestBuilder<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y value) {
		return (AppRequestBuilder<TranscodeType>) super.set(option, value);
	}

	@CheckResult
	@Override
	public AppRequestBuilder<TranscodeType> signature(@NonNull Key signature) {
		return (AppRequestBuilder<TranscodeType>) super.signature(signature);
	}

	@Override
	@CheckResult
	public AppRequestBuilder<TranscodeType> sizeMultiplier(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
		return (AppRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
	}

	@Override
	@CheckResult
	public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
		return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
	}

	@SuppressWarnings("unchecked")
	@CheckResult
	@NonNull
	public AppRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
		return (AppRequestBuilder<TranscodeType>) super.transform(transformation);
	}

	@CheckResult
	@NonNull
	public AppRequestBuilder<TranscodeType> useAnimationPool(boolean isDecoderCachingAllowed) {
		return (AppRequestBuilder<TranscodeType>) super.useAnimationPool(isDecoderCachingAllowed);
	}

	@CheckResult
	@NonNull
	public AppRequestBuilder<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> requestListener) {
		super.addListener(requestListener);
		return this;
	}

	@NonNull
	@Override
	public AppRequestBuilder<TranscodeType> apply(@NonNull BaseRequestOptions<?> requestOptions) {
		return (AppRequestBuilder<TranscodeType>) super.apply(requestOptions);
	}

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

	@NonNull
	@Override
	public AppRequestBuilder<TranscodeType> decode(@NonNull Class<?> resourceClass) {
		return (AppRequestBuilder<TranscodeType>) super.decode(resourceClass);
	}

	@NonNull
	@Override
	public AppRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
		return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
	}

	@NonNull
	@Override
	public AppRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
		return (AppRequestBuilder<TranscodeType>) super.downsample(strategy);
	}
}
