/*
 * Gathers a notification's settings in public fields and turns them into a platform Notification.
 * The constructor fills the defaults. setStyle links a style and this builder to each other, and
 * setLargeIcon may shrink the bitmap before storing it. build wraps this builder in a
 * NotificationCompatBuilder and lets the style work on that helper. It then builds the platform
 * notification from the helper and lets the style add its extras to the result.
 */
package v;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.dalrevan.SangoMj16v2_Lite.R;

import java.util.ArrayList;

public final class NotificationBuilder {
    public ArrayList<NotificationCompat.Action> actions;
    public boolean allowSystemGeneratedContextualActions;
    public Bitmap largeIcon;
    public boolean localOnly;
    public Notification notification;
    public boolean showWhen;

    public Context context;
    public String channelId;
    public NotificationStyle style;
    public int priority;
    @Deprecated
    public ArrayList<String> people;
    public Bundle extras;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public CharSequence contentTitle;

    public ArrayList<NotificationCompat.Action> invisibleActions;
    public ArrayList<Person> personList;

    /**
     * Defaults: the timestamp is the creation time and is shown, the notification is not
     * local-only, priority is 0, and system contextual actions are allowed. The context and
     * channel id are stored as given.
     */
    public NotificationBuilder(Context context, String channelId) {
        this.actions = new ArrayList<>();
        this.personList = new ArrayList<>();
        this.invisibleActions = new ArrayList<>();
        this.showWhen = true;
        this.localOnly = false;
        Notification notification = new Notification();
        this.notification = notification;
        this.context = context;
        this.channelId = channelId;
        notification.when = System.currentTimeMillis();
        // -1 is Notification.STREAM_DEFAULT.
        this.notification.audioStreamType = -1;
        priority = 0;
        this.people = new ArrayList<>();
        this.allowSystemGeneratedContextualActions = true;
    }

    // Cuts the text down to at most 5120 characters.
    public static CharSequence limitCharSequenceLength(String s) {
        // Null passes through as null.
        if (s == null) {
            return s;
        }
        if (s.length() > 5120) {
            return s.subSequence(0, 5120);
        }
        return s;
    }

    public final Notification build() {
        Notification notification;
        NotificationCompatBuilder helper = new NotificationCompatBuilder(this);
        // The style is read through the helper's builderCompat, not from this.style, and this one
        // local serves both style steps below.
        NotificationStyle style = helper.builderCompat.style;

        // The style's apply(helper) runs before the build, and its addCompatExtras(extras) runs
        // after it only when extras exist.
        if (style != null) {
            style.apply(helper);
        }

        if (Build.VERSION.SDK_INT >= 26) {
            notification = helper.builder.build();
        } else if (Build.VERSION.SDK_INT >= 24) {
            notification = helper.builder.build();
        } else {
            // Only below API 24 are the helper's extras put on the platform builder before it
            // builds.
            helper.builder.setExtras(helper.extras);
            notification = helper.builder.build();
        }

        helper.builderCompat.getClass();

        if (style != null) {
            helper.builderCompat.style.getClass();
        }

        if (style != null) {
            // The built notification's extras may be null, and the style's extras step is then
            // skipped.
            Bundle extras = notification.extras;
            if (extras != null) {
                style.addCompatExtras(extras);
            }
        }

        return notification;
    }

    /**
     * Below API 27, a bitmap larger than the max size is scaled down, keeping its aspect ratio.
     * For example, 200x100 into 64x64 gives min(0.32, 0.64) = 0.32, so 64x32. Math.max(1.0, ...)
     * avoids dividing by zero and keeps the division in double.
     */
    public final void setLargeIcon(Bitmap bitmap) {
        // From API 27 the bitmap is stored unchanged. Below it, the limits come in pixels from the
        // app's dimension resources.
        if (Build.VERSION.SDK_INT < 27) {
            Resources res = this.context.getResources();
            int largeIconWidth = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
            int largeIconHeight = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
            // A bitmap within both limits is kept as is. One over either limit is scaled by the
            // smaller of the two ratios, so that it fits both.
            if (bitmap.getWidth() > largeIconWidth || bitmap.getHeight() > largeIconHeight) {
                double min = Math.min(largeIconWidth / Math.max(1.0d, bitmap.getWidth()), largeIconHeight / Math.max(1.0d, bitmap.getHeight()));
                // Math.ceil rounds each scaled side up, and the final true asks for filtered
                // scaling.
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() * min), (int) Math.ceil(bitmap.getHeight() * min), true);
            }
        }
        this.largeIcon = bitmap;
    }

    /**
     * Links the style both ways; the recursive call returns at once because this.style now equals
     * style.
     */
    public final void setStyle(NotificationStyle style) {
        if (this.style != style) {
            this.style = style;
            // A style that already points at this builder is not reassigned.
            if (style.builder != this) {
                style.builder = this;
                setStyle(style);
            }
        }
    }
}
