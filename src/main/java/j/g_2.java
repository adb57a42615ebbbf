package j;

import android.view.View;
import android.view.animation.Interpolator;

import app.data.n_2;

import h0.x_2;
import h0.y_2;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runs the x_2 items in a together; e is true from b() until every item reports its end or a() is
 * called.
 */
public final class g_2 {
    public final ArrayList<x_2> a = new ArrayList<>();
    public boolean e;
    public final a f = new a();
    public y_2 d = null;
    public Interpolator c = null;
    public long b = -1;

    // Passes the first start and the end of the last animation on to the set's listener.
    private final class a extends n_2 {
        public boolean Q0 = false;
        public int R0 = 0;

        @Override
        public final void b() {
            if (!Q0) {
                Q0 = true;
                if (g_2.this.d != null) {
                    g_2.this.d.b();
                }
            }
        }

        @Override
        public final void c() {
            // The set's end fires only after as many ends as there are items; the counters then
            // reset so the set can run again.
            R0++;
            if (R0 == g_2.this.a.size()) {
                if (g_2.this.d != null) {
                    g_2.this.d.c();
                }
                Q0 = false;
                R0 = 0;
                g_2.this.e = false;
            }
        }
    }

    /**
     * Does nothing unless running; calls b() on every item and clears e.
     */
    public final void a() {
        if (!e) {
            return;
        }
        Iterator<x_2> it = a.iterator();
        while (it.hasNext()) {
            it.next().b();
        }
        e = false;
    }

    /**
     * Does nothing while e is set, so a second call cannot start the items twice.
     */
    public final void b() {
        if (e) {
            return;
        }
        Iterator<x_2> it = a.iterator();
        while (it.hasNext()) {
            x_2 anim = it.next();
            // A b of -1 means unset; only values from 0 up are passed on.
            if (b >= 0) {
                anim.c(b);
            }
            if (c != null) {
                View target = anim.a.get();
                if (target != null) {
                    target.animate().setInterpolator(c);
                }
            }
            // Without d, f is never attached, so e stays true until a() is called.
            if (d != null) {
                anim.d(f);
            }
            View target2 = anim.a.get();
            if (target2 != null) {
                target2.animate().start();
            }
        }
        e = true;
    }
}
