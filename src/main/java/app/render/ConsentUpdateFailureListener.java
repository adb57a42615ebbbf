/*
 * Receives a failed consent info update and ignores it. No consent form is loaded then, while the
 * SDK start that AdInitThread began goes on separately.
 */
package app.render;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

public final class ConsentUpdateFailureListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    public final AdController controller;

    public ConsentUpdateFailureListener(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onConsentInfoUpdateFailure(FormError formError) {
    }
}
