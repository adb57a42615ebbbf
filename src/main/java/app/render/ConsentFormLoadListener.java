/*
 * Stores a loaded consent form on the controller and shows it only when the consent status is 2,
 * which the User Messaging Platform library names REQUIRED. After the user dismisses the form, a
 * new load starts with fresh listeners, so the controller keeps a form ready.
 */
package app.render;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public final class ConsentFormLoadListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {
    public final AdController controller;

    public ConsentFormLoadListener(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onConsentFormLoadSuccess(ConsentForm form) {
        controller.consentForm = form;
        if (controller.consentInformation.getConsentStatus() == 2) {
            form.show(controller.activity, new ConsentForm.OnConsentFormDismissedListener() {
                @Override
                public final void onConsentFormDismissed(FormError formError) {
                    if (controller.consentInformation.getConsentStatus() == 3) {
                        controller.getClass();
                    }
                    // Loads the form again so it can be shown later.
                    if (controller.activity != null) {
                        try {
                            // Each dismissal starts a new load, and that load's success listener
                            // shows the form again only if consent is still required.
                            UserMessagingPlatform.loadConsentForm(controller.activity,
                                    new ConsentFormLoadListener(controller),
                                    new ConsentFormFailureListener(controller));
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }
}
