package v;

import android.os.Bundle;

/**
 * Stand-in for a library class: a notification style linked to its NotificationBuilder
 * (builder); does nothing unless overridden.
 */
public class NotificationStyle {
    public NotificationBuilder builder;

    // Applies the style to helper's builder before the build.
    public void apply(NotificationCompatBuilder helper) {
    }

    // Adds the style's extras to the built notification's extras.
    public void addCompatExtras(Bundle extras) {
    }
}
