/*
 * After a consent info update succeeds, loads a consent form only when one is available and the
 * activity is set. The result goes to ConsentFormLoadListener or ConsentFormFailureListener, and
 * exceptions from the load call are swallowed.
 */
package app.render;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

public final class ConsentUpdateListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    public final AdController controller;

    public ConsentUpdateListener(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onConsentInfoUpdateSuccess() {
        // consentInformation must already be set; AdInitThread sets it before requesting the
        // update.
        if (controller.consentInformation.isConsentFormAvailable()) {
            if (controller.activity != null) {
                try {
                    UserMessagingPlatform.loadConsentForm(controller.activity,
                            new ConsentFormLoadListener(controller),
                            new ConsentFormFailureListener(controller));
                } catch (Exception e) {
                }
            }
        } else {
            controller.getClass();
        }
    }
}
