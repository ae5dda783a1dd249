// Stand-in for Google Mobile Ads' AdSize (the ads SDK is not served here): a width and height in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	/** Full width (-1) and automatic height (-2), as the smart banner asked for. */
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);
	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** The anchored adaptive banner: the given width and a height of 15% of it, 50 to 90 dp. */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width, Math.max(50, Math.min(90, width * 15 / 100)));
	}
}
