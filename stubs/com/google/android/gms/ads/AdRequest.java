package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK ad request: carries nothing.
 */
public final class AdRequest {
	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
