package h0;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import app.data.n_2;

import java.lang.ref.WeakReference;

/**
 * Stand-in for a library class: runs one View's animation through View.animate().
 */
public final class x_2 {
    public final WeakReference<View> a;

    public x_2(View view) {
        a = new WeakReference<>(view);
    }

    // Cancels the view's animation.
    public final void b() {
        View view = a.get();
        if (view != null) {
            view.animate().cancel();
        }
    }

    // Sets the animation's duration in milliseconds.
    public final void c(long duration) {
        View view = a.get();
        if (view != null) {
            view.animate().setDuration(duration);
        }
    }

    // Reports the animation's start to listener.b() and its end to listener.c().
    public final void d(final n_2 listener) {
        View view = a.get();
        if (view != null) {
            view.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    listener.b();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    listener.c();
                }
            });
        }
    }
}
