package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for the User Messaging Platform consent form: show marks consent obtained and reports
 * the dismissal at once.
 */
public final class ConsentForm {
	public void show(Activity activity, OnConsentFormDismissedListener listener) {
		UserMessagingPlatform.consentInformation.status = 3;
		listener.onConsentFormDismissed(null);
	}

	public interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError formError);
	}
}
