package j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;

import h0.x_2;
import h0.y_2;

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
        first.animate().translationX(10f);
        second.animate().alpha(0f);
        g_2 set = new g_2();
        set.a.add(new x_2(first));
        set.a.add(new x_2(second));
        set.b = 100;
        set.c = new LinearInterpolator();
        final int[] starts = {0};
        final int[] ends = {0};
        set.d = new y_2() {
            @Override
            public void b() {
                starts[0]++;
            }

            @Override
            public void c() {
                ends[0]++;
            }
        };

        set.b();
        assertTrue(set.e);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // One start and one end for the whole set, after both items finished.
        assertEquals(1, starts[0]);
        assertEquals(1, ends[0]);
        assertFalse(set.e);
        assertEquals(10f, first.getTranslationX(), 0f);
        assertEquals(0f, second.getAlpha(), 0f);
    }
}
