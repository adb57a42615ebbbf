package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for the User Messaging Platform consent state: no network; an update always succeeds
 * and a form is always available.
 */
public final class ConsentInformation {
	int status = 2;	// 2:REQUIRED until a form is shown, then 3:OBTAINED

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
		success.onConsentInfoUpdateSuccess();
	}

	public int getConsentStatus() {
		return status;
	}

	public boolean isConsentFormAvailable() {
		return true;
	}

	// as in the SDK, for tests: back to the state of a first start
	public void reset() {
		status = 2;
	}

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError formError);
	}
}
