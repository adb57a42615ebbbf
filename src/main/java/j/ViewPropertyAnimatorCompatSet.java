package j;

import android.view.View;
import android.view.animation.Interpolator;

import app.data.ViewPropertyAnimatorListenerAdapter;

import h0.ViewPropertyAnimatorCompat;
import h0.ViewPropertyAnimatorListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runs the ViewPropertyAnimatorCompat items in animators together; isStarted is true from start()
 * until every item reports its end or cancel() is called.
 */
public final class ViewPropertyAnimatorCompatSet {
    public final ArrayList<ViewPropertyAnimatorCompat> animators = new ArrayList<>();
    public boolean isStarted;
    public final ProxyListener proxyListener = new ProxyListener();
    public ViewPropertyAnimatorListener listener = null;
    public Interpolator interpolator = null;
    public long duration = -1;

    // Passes the first start and the end of the last animation on to the set's listener.
    private final class ProxyListener extends ViewPropertyAnimatorListenerAdapter {
        public boolean proxyStarted = false;
        public int proxyEndCount = 0;

        @Override
        public final void onAnimationStart() {
            if (!proxyStarted) {
                proxyStarted = true;
                if (ViewPropertyAnimatorCompatSet.this.listener != null) {
                    ViewPropertyAnimatorCompatSet.this.listener.onAnimationStart();
                }
            }
        }

        @Override
        public final void onAnimationEnd() {
            // The set's end fires only after as many ends as there are items; the counters then
            // reset so the set can run again.
            proxyEndCount++;
            if (proxyEndCount == ViewPropertyAnimatorCompatSet.this.animators.size()) {
                if (ViewPropertyAnimatorCompatSet.this.listener != null) {
                    ViewPropertyAnimatorCompatSet.this.listener.onAnimationEnd();
                }
                proxyStarted = false;
                proxyEndCount = 0;
                ViewPropertyAnimatorCompatSet.this.isStarted = false;
            }
        }
    }

    /**
     * Does nothing unless running; calls cancel() on every item and clears isStarted.
     */
    public final void cancel() {
        if (!isStarted) {
            return;
        }
        Iterator<ViewPropertyAnimatorCompat> it = animators.iterator();
        while (it.hasNext()) {
            it.next().cancel();
        }
        isStarted = false;
    }

    /**
     * Does nothing while isStarted is set, so a second call cannot start the items twice.
     */
    public final void start() {
        if (isStarted) {
            return;
        }
        Iterator<ViewPropertyAnimatorCompat> it = animators.iterator();
        while (it.hasNext()) {
            ViewPropertyAnimatorCompat anim = it.next();
            // A duration of -1 means unset; only values from 0 up are passed on.
            if (duration >= 0) {
                anim.setDuration(duration);
            }
            if (interpolator != null) {
                View target = anim.view.get();
                if (target != null) {
                    target.animate().setInterpolator(interpolator);
                }
            }
            // Without listener, proxyListener is never attached, so isStarted stays true until
            // cancel() is called.
            if (listener != null) {
                anim.setListener(proxyListener);
            }
            View target2 = anim.view.get();
            if (target2 != null) {
                target2.animate().start();
            }
        }
        isStarted = true;
    }
}
