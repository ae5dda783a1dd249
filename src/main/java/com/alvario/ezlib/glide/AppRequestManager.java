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

	@Override
	protected void t(@NonNull RequestOptions requestOptions) {
		if (requestOptions instanceof AppRequestOptions) {
			super.t(requestOptions);
		} else {
			super.t(new AppRequestOptions().a(requestOptions));
		}
	}

	@NonNull
	@Override
	public <ResourceType> AppRequestBuilder<ResourceType> b(@NonNull Class<ResourceType> resourceClass) {
		return new AppRequestBuilder(b, this, resourceClass, d);
	}

	@NonNull
	@Override
	public AppRequestBuilder<Bitmap> c() {
		return (AppRequestBuilder<Bitmap>)super.c();
	}

	@NonNull
	@Override
	public AppRequestBuilder<Drawable> k() {
		return (AppRequestBuilder<Drawable>)super.k();
	}
}
