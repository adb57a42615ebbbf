package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform error; the stand-ins never report one.
 */
public final class FormError {
}
