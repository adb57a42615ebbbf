/*
 * Records banner load results in AdController.bannerState. When the banner was asked to be
 * visible, it reveals the banner on load and refreshes bannerHeight.
 */
package app.render;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public final class BannerAdListener extends AdListener {
	public final AdController ads;
	public BannerAdListener(AdController ads) {
		super();
		this.ads = ads;
	}
	@Override
    public final void onAdLoaded() {
		ads.bannerState = 2;
        Log.d("GameAds","admob banner loaded");
        // showBanner may have run before the ad arrived; bannerVisible carries that request.
        if(ads.bannerVisible) {
			ads.bannerView.setVisibility(View.VISIBLE);
			ads.bannerHeight = ads.getAdSize().getHeightInPixels(ads.activity);
        }
      }
	@Override
	public final void onAdFailedToLoad(LoadAdError adError) {
		Log.d("GameAds","admob banner:"+adError.toString());
		ads.bannerState = 3;
	 }
}
