package v;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;

/**
 * Stand-in for a library class: a Notification.Builder (builder) filled from a
 * NotificationBuilder (builderCompat), with the extras for NotificationBuilder.build().
 */
public final class NotificationCompatBuilder {
    public final Notification.Builder builder;
    public final NotificationBuilder builderCompat;
    public final Bundle extras;

    public NotificationCompatBuilder(NotificationBuilder builderCompat) {
        this.builderCompat = builderCompat;
        builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(builderCompat.context, builderCompat.channelId)
                : new Notification.Builder(builderCompat.context);
        // Only when, title, text, content intent and large icon are copied, while the androidx
        // class also copies small icon, actions, priority and more.
        builder.setWhen(builderCompat.notification.when).setContentTitle(builderCompat.contentTitle)
                .setContentText(builderCompat.contentText)
                .setContentIntent(builderCompat.contentIntent).setLargeIcon(builderCompat.largeIcon);
        extras = new Bundle();
        if (builderCompat.extras != null) {
            extras.putAll(builderCompat.extras);
        }
        // Below 24 NotificationBuilder.build() sets the extras itself.
        if (Build.VERSION.SDK_INT >= 24) {
            builder.setExtras(extras);
        }
    }
}
