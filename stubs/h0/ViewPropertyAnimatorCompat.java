package h0;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import app.data.ViewPropertyAnimatorListenerAdapter;

import java.lang.ref.WeakReference;

/**
 * Stand-in for a library class: runs one View's animation through View.animate().
 */
public final class ViewPropertyAnimatorCompat {
    public final WeakReference<View> view;

    public ViewPropertyAnimatorCompat(View view) {
        this.view = new WeakReference<>(view);
    }

    // Cancels the view's animation.
    public final void cancel() {
        View view = this.view.get();
        if (view != null) {
            view.animate().cancel();
        }
    }

    // Sets the animation's duration in milliseconds.
    public final void setDuration(long duration) {
        View view = this.view.get();
        if (view != null) {
            view.animate().setDuration(duration);
        }
    }

    // Reports the animation's start to listener.onAnimationStart() and its end to
    // listener.onAnimationEnd().
    public final void setListener(final ViewPropertyAnimatorListenerAdapter listener) {
        View view = this.view.get();
        if (view != null) {
            view.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    listener.onAnimationStart();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    listener.onAnimationEnd();
                }
            });
        }
    }
}
