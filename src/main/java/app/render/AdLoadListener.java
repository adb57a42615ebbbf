/*
 * Receives load results for the promo banner view and records them in promoState, 2 when loaded
 * and 3 when failed.
 */
package app.render;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public final class AdLoadListener extends AdListener {
    public final AdController controller;

    public AdLoadListener(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError error) {
        android.util.Log.d("GameAds", "admob medium:" + error.toString());
        controller.promoState = 3;
    }

    @Override
    public final void onAdLoaded() {
        controller.promoState = 2;
        android.util.Log.d("GameAds", "admob medium loaded");
        // A load that finishes while the banner is not wanted leaves it unshown.
        if (controller.promoVisible) {
            AdController.showPromoBanner(controller);
        }
    }
}
