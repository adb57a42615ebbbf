package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Mobile Ads SDK initialization status; the stand-in reports null.
 */
public interface InitializationStatus {
}
