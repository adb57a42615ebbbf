/*
 * Background thread that waits for other ad loads and SDK setup and attaches the banner listener
 * at most once. On the UI thread it then requests a banner and clears the static bannerLoading
 * flag.
 */
package app.render;

import com.google.android.gms.ads.AdRequest;

public final class BannerLoadThread extends Thread {
	public final AdController ads;
	public BannerLoadThread(AdController ads) {
		super();
		this.ads = ads;
	}
	public final void run() {
		super.run();
		long startTime = System.currentTimeMillis();
		// wait while other ads are loading and, up to 10 seconds, for the activity setup
		while(ads.interstitialState==1||ads.promoState==1||
			(ads.sdkInitState<2&&(System.currentTimeMillis()-startTime)<10000)) { // timeout 10 seconds
		}
		if(ads.adsEnabled) {
			if(!ads.bannerRequested) {
				if(ads.bannerView!=null) {
					ads.bannerRequested = true;
					ads.bannerView.setAdListener(new BannerAdListener(ads));
				}
			}
		}
		ads.activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if(ads.bannerView!=null) {
						// A banner already in state 1 is not requested again.
						if(ads.bannerState!=1) {
							ads.bannerState = 1;
							AdRequest adRequest = new AdRequest.Builder().build();
							ads.bannerView.loadAd(adRequest);
							// The view stays hidden after loadAd unless showBanner asked for it.
							if(!ads.bannerVisible) {
								AdController.hideBanner(ads);
							}
						}
					}
				} catch(Exception e) {
					ads.bannerState = 3;
				}
				// Cleared on every path, including after an exception, so a new load thread can
				// start.
				AdController.bannerLoading = false;
			}
		});	
	}
}
