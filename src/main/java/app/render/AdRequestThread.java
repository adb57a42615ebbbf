/*
 * Requests a promo banner ad from a background thread. It first waits until no interstitial or
 * banner load is in progress and the SDK is ready or ten seconds have passed, then posts the
 * actual load to the UI thread. promoState 1 marks a load in progress. The static promoRunning
 * flag is cleared once the UI task ends, whether it loaded or threw.
 */
package app.render;

import android.view.View;

import com.google.android.gms.ads.AdRequest;

public final class AdRequestThread extends Thread {
    public final AdController controller;

    public AdRequestThread(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        Runnable executionAction;
        long loadingStartTime;
        super.run();
        loadingStartTime = System.currentTimeMillis();

        // Waits while another ad is loading, and for the SDK to finish starting, but no more than 10 seconds for that.
        while (true) {
            // This check has no time limit; only the SDK wait below is bounded by
            // loadingStartTime.
            if (controller.interstitialState == 1 || controller.bannerState == 1) {
                continue;
            } else if (controller.sdkInitState < 2 && System.currentTimeMillis() - loadingStartTime < 10000L) {
                continue;
            }
            break;
        }

        if (!controller.promoRequested && controller.promoBannerView != null) {
            // promoRequested keeps the listener from being attached again on later requests.
            controller.promoRequested = true;
            controller.promoBannerView.setAdListener(new AdLoadListener(controller));
        }

        executionAction = new Runnable() {
            @Override
            public final void run() {
                try {
                    // State 1 means a load is already under way, so a second request is skipped.
                    if (controller.promoBannerView != null && controller.promoState != 1) {
                        controller.promoState = 1;
                        AdRequest adRequest = new AdRequest.Builder().build();
                        controller.promoBannerView.loadAd(adRequest);

                        controller.promoShownCount = 0;
                        controller.promoElapsed = 0L;
                        if (!controller.promoVisible) {
                            // The banner loads hidden unless it should be visible.
                            controller.promoBannerView.setVisibility(View.GONE);
                        }
                    }

                    AdController.promoRunning = false;
                } catch (Exception e) {
                    controller.promoState = 3;
                    AdController.promoRunning = false;
                }
            }
        };
        controller.activity.runOnUiThread(executionAction);
    }
}
