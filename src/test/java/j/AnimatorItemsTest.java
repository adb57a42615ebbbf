/*
 * Checks that a ViewPropertyAnimatorCompatSet runs the animations queued on its items' views,
 * calls its own listener once at the start and once at the end, and clears isStarted when all have
 * finished.
 */
package j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;

import h0.ViewPropertyAnimatorCompat;
import h0.ViewPropertyAnimatorListener;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AnimatorItemsTest {
    @Test
    public void runsItemsAndReportsEnd() {
        Context context = RuntimeEnvironment.getApplication();
        View first = new View(context);
        View second = new View(context);
        // Target values are set on each view's own animator before the set wraps the views, and
        // the final asserts check that both views reached them.
        first.animate().translationX(10f);
        second.animate().alpha(0f);
        ViewPropertyAnimatorCompatSet set = new ViewPropertyAnimatorCompatSet();
        set.animators.add(new ViewPropertyAnimatorCompat(first));
        set.animators.add(new ViewPropertyAnimatorCompat(second));
        set.duration = 100;
        set.interpolator = new LinearInterpolator();
        // One-element arrays let the anonymous listener count its calls, since it can only capture
        // effectively final locals.
        final int[] starts = {0};
        final int[] ends = {0};
        set.listener = new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart() {
                starts[0]++;
            }

            @Override
            public void onAnimationEnd() {
                ends[0]++;
            }
        };

        set.start();
        assertTrue(set.isStarted);
        // Idling the main looper for one second of virtual time covers the 100 ms duration, so
        // both animations and their end callbacks run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // One start and one end for the whole set, after both items finished.
        assertEquals(1, starts[0]);
        assertEquals(1, ends[0]);
        assertFalse(set.isStarted);
        assertEquals(10f, first.getTranslationX(), 0f);
        assertEquals(0f, second.getAlpha(), 0f);
    }
}
