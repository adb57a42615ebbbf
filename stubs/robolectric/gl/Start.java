package gl;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.dalrevan.SangoMj16v2_Lite.SangoMj16v2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for a device: starts SangoMj16v2 under Robolectric with the GlThread stand-in, reads
 * "x y" (a tap at screen pixels) and "back" lines from standard input, draws frames in real time as
 * they are requested and prints the program's log. Ends when the input ends.
 * Run from the project's root: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class Start {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Start.class);
		for(Failure f : result.getFailures()) System.err.println(f.getTrace());
		// exit, since the game's timer thread never ends
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		final String end = new String();
		new Thread() {
			public void run() {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				try {
					for(String line; (line = in.readLine())!=null;) lines.add(line.trim());
				} catch(Exception e) {
				}
				lines.add(end);
			}
		}.start();
		ShadowLog.stream = System.out;
		ShadowLog.setLoggable("LifecycleMonitor", Log.ASSERT);  // the test harness's, not the program's
		SangoMj16v2 activity = Robolectric.buildActivity(SangoMj16v2.class).setup().get();
		GlThread gl = GlThread.current;
		gl.start();
		for(long last = System.currentTimeMillis();;) {
			String line = lines.poll(5, TimeUnit.MILLISECONDS);
			if(line==end) return;
			if("back".equals(line)) activity.getOnBackPressedDispatcher().onBackPressed();
			else if(line!=null && line.length()>0) {
				String[] xy = line.split("\\s+");
				// a finger held for about 100 ms: the game reads a touch on the frames while it is down
				for(int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
					long t = SystemClock.uptimeMillis();
					MotionEvent e = MotionEvent.obtain(t, t, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
					activity.dispatchTouchEvent(e);
					e.recycle();
					for(int i = 0; action==MotionEvent.ACTION_DOWN && i<3; i++) {
						Thread.sleep(34);
						gl.frame();
					}
				}
			}
			// the main looper's clock keeps up with real time
			long now = System.currentTimeMillis();
			ShadowLooper.idleMainLooper(now-last, TimeUnit.MILLISECONDS);
			last = now;
			if(gl.requested) gl.frame();
		}
	}
}
