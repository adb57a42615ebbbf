/*
 * Posts to the UI thread a swap that shows the promo banner, then hides the regular banner. An
 * exception from either call is swallowed and stops the swap at that point.
 */
package app.render;

public final class AdShowThread extends Thread {
    public final AdController controller;

    public AdShowThread(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        super.run();

        Runnable action = new Runnable() {
            @Override
            public final void run() {
                try {
                    AdController.showPromoBanner(controller);
                    AdController.hideBanner(controller);
                } catch (Exception e) {
                }
            }
        };
        controller.activity.runOnUiThread(action);
    }
}
