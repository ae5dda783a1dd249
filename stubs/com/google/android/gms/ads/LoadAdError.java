// Stand-in for Google Mobile Ads' LoadAdError (the ads SDK is not served here): a code and message.
package com.google.android.gms.ads;

public class LoadAdError {
	public static final int ERROR_CODE_NO_FILL = 3;
	private final int code;
	private final String message;

	public LoadAdError(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
