package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the Mobile Ads SDK interstitial load callback: both callbacks do nothing unless
 * overridden.
 */
public abstract class InterstitialAdLoadCallback {
	public void onAdLoaded(InterstitialAd ad) {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}
}
