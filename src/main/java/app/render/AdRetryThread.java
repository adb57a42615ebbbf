/*
 * Posts to the UI thread a switch from the promo banner back to the regular banner. The regular
 * banner is shown only while bannerState is below 3.
 */
package app.render;

public final class AdRetryThread extends Thread {
    public final AdController controller;

    public AdRetryThread(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        super.run();
        controller.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AdController.hidePromoBanner(controller);
                if (controller.bannerState < 3) {
                    AdController.showBanner(controller);
                }
            }
        });
    }
}
