/*
 * Starts a thread whose only work is to post AdController.hidePromoBanner for its controller onto
 * the activity's UI thread, where the view change takes place.
 */
package app.render;

public final class AdCleanupThread extends Thread {
    public final AdController controller;

    public AdCleanupThread(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        super.run();

        Runnable taskExecution = new Runnable() {
            @Override
            public final void run() {
                AdController.hidePromoBanner(controller);
            }
        };
        controller.activity.runOnUiThread(taskExecution);
    }
}
