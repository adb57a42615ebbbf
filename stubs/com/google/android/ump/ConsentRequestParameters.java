package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform request parameters: carries nothing.
 */
public final class ConsentRequestParameters {
	public static final class Builder {
		public Builder setTagForUnderAgeOfConsent(boolean underAge) {
			return this;
		}

		public ConsentRequestParameters build() {
			return new ConsentRequestParameters();
		}
	}
}
