/*
 * Receives the failure of a consent form load and ignores it, so no retry or state change follows;
 * the controller it holds goes unused.
 */
package app.render;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public final class ConsentFormFailureListener implements UserMessagingPlatform.OnConsentFormLoadFailureListener {
    public final AdController controller;

    public ConsentFormFailureListener(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onConsentFormLoadFailure(FormError formError) {
    }
}
