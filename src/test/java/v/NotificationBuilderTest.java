package v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Notification;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NotificationBuilderTest {
    @Test
    public void buildsNotificationWithStyle() {
        j_2 builder = new j_2(RuntimeEnvironment.getApplication(), "game");
        builder.e = j_2.b("Title");
        builder.f = j_2.b("Text");
        final List<String> calls = new ArrayList<>();
        k_2 style = new k_2() {
            @Override
            public void b(l_2 helper) {
                calls.add("b");
            }

            @Override
            public void a(Bundle extras) {
                calls.add("a");
                extras.putString("style", "added");
            }
        };
        builder.d(style);
        assertSame(builder, style.a);

        Notification notification = builder.a();

        assertEquals("game", notification.getChannelId());
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // b(helper) before the build, a(extras) after it on the built notification's extras.
        assertEquals(Arrays.asList("b", "a"), calls);
        assertEquals("added", notification.extras.getString("style"));
    }

    @Test
    public void cutsLongText() {
        char[] chars = new char[6000];
        Arrays.fill(chars, 'x');
        assertEquals(5120, j_2.b(new String(chars)).length());
        assertEquals("short", j_2.b("short"));
        assertNull(j_2.b(null));
    }
}
