/*
 * Glide request manager that makes every builder it creates an AppRequestBuilder and keeps its
 * default options as AppRequestOptions.
 */
package com.alvario.ezlib.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {
	public AppRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	/**
	 * Options of any other class are copied into a new AppRequestOptions, so the stored defaults
	 * are always of the App type.
	 */
	@Override
	protected void setRequestOptions(@NonNull RequestOptions requestOptions) {
		if (requestOptions instanceof AppRequestOptions) {
			super.setRequestOptions(requestOptions);
		} else {
			super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
		}
	}

	@NonNull
	@Override
	public <ResourceType> AppRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
		return new AppRequestBuilder(glide, this, resourceClass, context);
	}

	@NonNull
	@Override
	public AppRequestBuilder<Bitmap> asBitmap() {
		return (AppRequestBuilder<Bitmap>)super.asBitmap();
	}

	@NonNull
	@Override
	public AppRequestBuilder<Drawable> asDrawable() {
		return (AppRequestBuilder<Drawable>)super.asDrawable();
	}
}
