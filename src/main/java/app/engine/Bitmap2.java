package app.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import javax.microedition.khronos.opengles.GL10;

/**
 * One image decoded from PNG bytes. Its GL texture is made by TextureCache when first drawn.
 */
public final class Bitmap2 {

	Bitmap bitmap;
	// context the texture belongs to (null: none yet), texture id and its power-of-two size
	GL10 gl;
	int texture;
	int texWidth;
	int texHeight;

	public Bitmap2(byte[] data, int offset, int length) {
		bitmap = BitmapFactory.decodeByteArray(data, offset, length);
		// callers (ResourceLoader.getImage) turn this into a missing image
		if (bitmap == null) {
			throw new IllegalArgumentException("not an image");
		}
	}

	Bitmap2(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
