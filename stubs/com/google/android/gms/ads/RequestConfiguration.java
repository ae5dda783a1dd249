// Stand-in for Google Mobile Ads' RequestConfiguration (the ads SDK is not served here): holds
// the test device ids.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class RequestConfiguration {
	private final List<String> testDeviceIds;

	private RequestConfiguration(List<String> ids) {
		testDeviceIds = ids;
	}

	public static class Builder {
		private final List<String> ids = new ArrayList<>();

		public Builder setTestDeviceIds(List<String> testDeviceIds) {
			ids.clear();
			ids.addAll(testDeviceIds);
			return this;
		}

		public RequestConfiguration build() {
			return new RequestConfiguration(new ArrayList<>(ids));
		}
	}
}
