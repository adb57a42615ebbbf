package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK full-screen ad callback: all callbacks do nothing unless
 * overridden.
 */
public abstract class FullScreenContentCallback {
	public void onAdShowedFullScreenContent() {
	}

	public void onAdDismissedFullScreenContent() {
	}

	public void onAdFailedToShowFullScreenContent(AdError adError) {
	}
}
