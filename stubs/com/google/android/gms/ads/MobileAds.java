// Stand-in for Google Mobile Ads' MobileAds (the ads SDK is not served here): initialization
// completes on the main thread with no adapters, and the request configuration is kept.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
	private static RequestConfiguration configuration = new RequestConfiguration.Builder().build();

	private MobileAds() {
	}

	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
		}
	}

	public static void setRequestConfiguration(RequestConfiguration config) {
		configuration = config;
	}
}
