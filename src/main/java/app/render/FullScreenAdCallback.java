/*
 * Reacts to an interstitial ad's full-screen events. Once the ad is shown, or fails to show, the
 * ad reference is dropped. On dismissal the game's run state is set to 2, its banner and
 * frame-rate flags are cleared, and the next interstitial starts loading.
 */
package app.render;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class FullScreenAdCallback extends FullScreenContentCallback {
    public final AdController controller;

    public FullScreenAdCallback(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        Log.d("GameAds", "The ad was dismissed.");
        if (controller.game != null) {
            // The null check lets a dismissal with no game attached still load the next ad.
            controller.game.setRunState(2);
            controller.game.bannerSuppressed = false;
            controller.game.lowFrameRate = false;
            controller.game.slowFrames = 0;
        }
        controller.loadInterstitial();
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(AdError adError) {
        Log.d("GameAds", "The ad failed to show.");
        controller.interstitialAd = null;
        controller.interstitialState = 3;
    }

    @Override
    public final void onAdShowedFullScreenContent() {
        controller.interstitialAd = null;
        Log.d("GameAds", "The ad was shown.");
    }
}
