/*
 * Checks that NotificationBuilder.build() passes the channel, title and text into the built
 * Notification, links a set style back to the builder and calls that style in a fixed order. It
 * also checks that limitCharSequenceLength cuts long text to 5120 characters, returns short text
 * unchanged and passes null through.
 */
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
        NotificationBuilder builder = new NotificationBuilder(RuntimeEnvironment.getApplication(), "game");
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("Title");
        builder.contentText = NotificationBuilder.limitCharSequenceLength("Text");
        final List<String> calls = new ArrayList<>();
        // The style records each call in calls, so the test can check the order of apply and
        // addCompatExtras during build().
        NotificationStyle style = new NotificationStyle() {
            @Override
            public void apply(NotificationCompatBuilder helper) {
                calls.add("b");
            }

            @Override
            public void addCompatExtras(Bundle extras) {
                calls.add("a");
                extras.putString("style", "added");
            }
        };
        builder.setStyle(style);
        // setStyle must store this same builder object in the style's builder field.
        assertSame(builder, style.builder);

        Notification notification = builder.build();

        assertEquals("game", notification.getChannelId());
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // apply(helper) before the build, addCompatExtras(extras) after it on the built
        // notification's extras.
        assertEquals(Arrays.asList("b", "a"), calls);
        assertEquals("added", notification.extras.getString("style"));
    }

    @Test
    public void cutsLongText() {
        // 6000 characters is over the 5120 limit, so the result is cut to exactly 5120; text under
        // the limit comes back equal, and null gives null.
        char[] chars = new char[6000];
        Arrays.fill(chars, 'x');
        assertEquals(5120, NotificationBuilder.limitCharSequenceLength(new String(chars)).length());
        assertEquals("short", NotificationBuilder.limitCharSequenceLength("short"));
        assertNull(NotificationBuilder.limitCharSequenceLength(null));
    }
}
