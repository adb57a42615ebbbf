package com.google.android.ump;

import android.content.Context;

/**
 * Stand-in for the User Messaging Platform entry point: one consent state for the process; every
 * form load succeeds.
 */
public final class UserMessagingPlatform {
	static final ConsentInformation consentInformation = new ConsentInformation();

	public static ConsentInformation getConsentInformation(Context context) {
		return consentInformation;
	}

	public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
			OnConsentFormLoadFailureListener failure) {
		success.onConsentFormLoadSuccess(new ConsentForm());
	}

	public interface OnConsentFormLoadSuccessListener {
		void onConsentFormLoadSuccess(ConsentForm form);
	}

	public interface OnConsentFormLoadFailureListener {
		void onConsentFormLoadFailure(FormError formError);
	}
}
