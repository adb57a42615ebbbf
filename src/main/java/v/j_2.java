package v;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.dalrevan.SangoMj16v2_Lite.R;

import java.util.ArrayList;

public final class j_2 {
    public ArrayList<g_2> b;
    public boolean o;
    public Bitmap h;
    public boolean l;
    public Notification p;
    public boolean j;

    public Context a;
    public String n;
    public k_2 k;
    public int i;
    @Deprecated
    public ArrayList<String> q;
    public Bundle m;
    public CharSequence f;
    public PendingIntent g;
    public CharSequence e;

    public ArrayList<g_2> d;
    public ArrayList<o_2> c;

    public j_2(Context context, String channelId) {
        this.b = new ArrayList<>();
        this.c = new ArrayList<>();
        this.d = new ArrayList<>();
        this.j = true;
        this.l = false;
        Notification notification = new Notification();
        this.p = notification;
        this.a = context;
        this.n = channelId;
        notification.when = System.currentTimeMillis();
        // -1 is Notification.STREAM_DEFAULT.
        this.p.audioStreamType = -1;
        i = 0;
        this.q = new ArrayList<>();
        this.o = true;
    }

    // Cuts the text down to at most 5120 characters.
    public static CharSequence b(String s) {
        // Null passes through as null.
        if (s == null) {
            return s;
        }
        if (s.length() > 5120) {
            return s.subSequence(0, 5120);
        }
        return s;
    }

    public final Notification a() {
        Notification notification;
        l_2 helper = new l_2(this);
        k_2 style = helper.c.k;

        // The style's b(helper) runs before the build, and its a(extras) runs after it only when
        // extras exist.
        if (style != null) {
            style.b(helper);
        }

        if (Build.VERSION.SDK_INT >= 26) {
            notification = helper.b.build();
        } else if (Build.VERSION.SDK_INT >= 24) {
            notification = helper.b.build();
        } else {
            helper.b.setExtras(helper.d);
            notification = helper.b.build();
        }

        helper.c.getClass();

        if (style != null) {
            helper.c.k.getClass();
        }

        if (style != null) {
            Bundle extras = notification.extras;
            if (extras != null) {
                style.a(extras);
            }
        }

        return notification;
    }

    /**
     * Below API 27, a bitmap larger than the max size is scaled down, keeping its aspect ratio.
     * For example, 200x100 into 64x64 gives min(0.32, 0.64) = 0.32, so 64x32. Math.max(1.0, ...)
     * avoids dividing by zero and keeps the division in double.
     */
    public final void c(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT < 27) {
            Resources res = this.a.getResources();
            int largeIconWidth = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
            int largeIconHeight = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
            if (bitmap.getWidth() > largeIconWidth || bitmap.getHeight() > largeIconHeight) {
                double min = Math.min(largeIconWidth / Math.max(1.0d, bitmap.getWidth()), largeIconHeight / Math.max(1.0d, bitmap.getHeight()));
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() * min), (int) Math.ceil(bitmap.getHeight() * min), true);
            }
        }
        this.h = bitmap;
    }

    /**
     * Links the style both ways; the recursive call returns at once because k now equals style.
     */
    public final void d(k_2 style) {
        if (this.k != style) {
            this.k = style;
            if (style.a != this) {
                style.a = this;
                d(style);
            }
        }
    }
}
