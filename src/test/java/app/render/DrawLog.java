package app.render;

import static org.robolectric.util.reflector.Reflector.reflector;

import app.engine.Bitmap2;
import app.engine.Painter;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test helper: a shadow of Painter (for every test, in robolectric.properties) that notes which
 * cell each drawFrame draws where while frames is set, then draws it.
 */
@Implements(Painter.class)
public class DrawLog {
	/** x, y and cell of every drawFrame since a test set it; null: nothing is noted. */
	public static List<int[]> frames;
	@RealObject
	Painter real;

	@Implementation
	protected void drawFrame(Bitmap2 img, int frame, int w, int h, int x, int y) {
		if (frames != null) {
			frames.add(new int[] {x, y, frame});
		}
		reflector(Draw.class, real).drawFrame(img, frame, w, h, x, y);
	}

	/** The cell drawn last at (x, y), or -1. */
	public static int at(int x, int y) {
		int cell = -1;
		for (int[] f : frames) {
			if (f[0] == x && f[1] == y) {
				cell = f[2];
			}
		}
		return cell;
	}

	@ForType(Painter.class)
	interface Draw {
		@Direct
		void drawFrame(Bitmap2 img, int frame, int w, int h, int x, int y);
	}
}
