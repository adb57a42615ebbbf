package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK banner listener: both callbacks do nothing unless overridden.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}
}
