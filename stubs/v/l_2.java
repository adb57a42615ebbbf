package v;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;

/**
 * Stand-in for a library class: a Notification.Builder (b) filled from a j_2 (c), with the
 * extras (d) for j_2.a().
 */
public final class l_2 {
    public final Notification.Builder b;
    public final j_2 c;
    public final Bundle d;

    public l_2(j_2 builder) {
        c = builder;
        b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(builder.a, builder.n) : new Notification.Builder(builder.a);
        // e is the title, f the text, g the content intent, h the large icon (see j_2.c()).
        b.setWhen(builder.p.when).setContentTitle(builder.e).setContentText(builder.f)
                .setContentIntent(builder.g).setLargeIcon(builder.h);
        d = new Bundle();
        if (builder.m != null) {
            d.putAll(builder.m);
        }
        // Below 24 j_2.a() sets the extras itself.
        if (Build.VERSION.SDK_INT >= 24) {
            b.setExtras(d);
        }
    }
}
