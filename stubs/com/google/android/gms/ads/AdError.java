package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK error; the stand-ins never report one.
 */
public class AdError {
}
