// Stand-in for Google Mobile Ads' AdView (the ads SDK is not served here): a view that shows
// nothing; every load reports "no fill" to its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private AdListener adListener;
	private AdSize adSize;
	private String adUnitId = "";
	private boolean paused = false;

	public AdView(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public AdListener getAdListener() {
		return adListener;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void setAdSize(AdSize size) {
		adSize = size;
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	/** No ad service is reachable, so the request ends as "no fill" on the view's thread. */
	public void loadAd(AdRequest request) {
		post(() -> {
			if (adListener != null && !paused) {
				adListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No ad service: " + adUnitId));
			}
		});
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void destroy() {
		adListener = null;
		paused = true;
	}
}
