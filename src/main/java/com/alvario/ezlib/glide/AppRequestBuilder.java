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

/**
 * Each override only narrows the return type so chains stay AppRequestBuilder. The casts rely on
 * the superclass returning this builder or a copy of the same runtime class.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
	/**
	 * Package-private. Builders are created through AppRequestManager rather than by outside
	 * callers.
	 */
	AppRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	public AppRequestBuilder<TranscodeType> h(@DrawableRes int resourceId) {
		return (AppRequestBuilder<TranscodeType>) super.h(resourceId);
	}

	public AppRequestBuilder<TranscodeType> o0(@Nullable RequestListener<TranscodeType> requestListener) {
		return (AppRequestBuilder<TranscodeType>) super.o0(requestListener);
	}

	public AppRequestBuilder<TranscodeType> p0(@Nullable Integer resourceId) {
		return (AppRequestBuilder<TranscodeType>) super.p0(resourceId);
	}

	/**
	 * These return this directly, so the model and listener are set on this builder, whatever the
	 * superclass returns.
	 */
	public AppRequestBuilder<TranscodeType> q0(@Nullable Object model) {
		super.q0(model);
		return this;
	}

	public AppRequestBuilder<TranscodeType> r0(@Nullable String model) {
		super.r0(model);
		return this;
	}

	@Override
	@CheckResult
	public AppRequestBuilder<TranscodeType> M(@DrawableRes int resourceId) {
		return (AppRequestBuilder<TranscodeType>) super.M(resourceId);
	}

	@Override
	@CheckResult
	public AppRequestBuilder<TranscodeType> N(int width, int height) {
		return (AppRequestBuilder<TranscodeType>) super.N(width, height);
	}

	@Override
	@CheckResult
	public AppRequestBuilder<TranscodeType> O(@NonNull Priority priority) {
		return (AppRequestBuilder<TranscodeType>) super.O(priority);
	}

	@Override
	@CheckResult
	public <Y> AppRequestBuilder<TranscodeType> T(@NonNull Option<Y> option, @NonNull Y value) {
		return (AppRequestBuilder<TranscodeType>) super.T(option, value);
	}

	@CheckResult
	@Override
	public AppRequestBuilder<TranscodeType> U(@NonNull Key signature) {
		return (AppRequestBuilder<TranscodeType>) super.U(signature);
	}

	@Override
	@CheckResult
	public AppRequestBuilder<TranscodeType> V(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
		return (AppRequestBuilder<TranscodeType>) super.V(sizeMultiplier);
	}

	@Override
	@CheckResult
	public AppRequestBuilder<TranscodeType> W(boolean skipMemoryCache) {
		return (AppRequestBuilder<TranscodeType>) super.W(skipMemoryCache);
	}

	@SuppressWarnings("unchecked")
	@CheckResult
	@NonNull
	public AppRequestBuilder<TranscodeType> X(@NonNull Transformation<Bitmap> transformation) {
		return (AppRequestBuilder<TranscodeType>) super.X(transformation);
	}

	@CheckResult
	@NonNull
	public AppRequestBuilder<TranscodeType> b0(boolean isDecoderCachingAllowed) {
		return (AppRequestBuilder<TranscodeType>) super.b0(isDecoderCachingAllowed);
	}

	@CheckResult
	@NonNull
	public AppRequestBuilder<TranscodeType> c0(@Nullable RequestListener<TranscodeType> requestListener) {
		super.c0(requestListener);
		return this;
	}

	@NonNull
	@Override
	public AppRequestBuilder<TranscodeType> a(@NonNull BaseRequestOptions<?> requestOptions) {
		return (AppRequestBuilder<TranscodeType>) super.a(requestOptions);
	}

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        // A clone keeps the runtime class, so the result is still an AppRequestBuilder.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

	@NonNull
	@Override
	public AppRequestBuilder<TranscodeType> d(@NonNull Class<?> resourceClass) {
		return (AppRequestBuilder<TranscodeType>) super.d(resourceClass);
	}

	@NonNull
	@Override
	public AppRequestBuilder<TranscodeType> e(@NonNull DiskCacheStrategy diskCacheStrategy) {
		return (AppRequestBuilder<TranscodeType>) super.e(diskCacheStrategy);
	}

	@NonNull
	@Override
	public AppRequestBuilder<TranscodeType> g(@NonNull DownsampleStrategy strategy) {
		return (AppRequestBuilder<TranscodeType>) super.g(strategy);
	}
}
