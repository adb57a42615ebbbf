package app.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL textures: of Bitmap2 images, and of text drawn with Painter.textPaint (kept per string).
 */
public final class TextureCache {

	Painter painter;
	// [0] = texture of the last load
	public int[] textureIds = new int[1];
	HashMap<String, Bitmap2> texts = new HashMap<String, Bitmap2>();

	public TextureCache(Painter painter) {
		this.painter = painter;
	}

	public void load(String s) {
		textureIds[0] = texture(text(s), GL10.GL_LINEAR);
	}

	// Draws texture textureId, made by load("" + c), at x, y (top of the line) in color.
	public void drawChar(char c, float x, float y, int color, int textureId) {
		painter.drawTexture(textureId, text(String.valueOf(c)), x, y, color);
	}

	// s in white on clear, one line high; tinted when drawn.
	Bitmap2 text(String s) {
		Bitmap2 t = texts.get(s);
		if (t == null) {
			Paint p = Painter.textPaint;
			Paint.FontMetricsInt fm = p.getFontMetricsInt();
			Bitmap b = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(p.measureText(s))),
					Math.max(1, fm.descent - fm.ascent), Bitmap.Config.ARGB_8888);
			p.setColor(0xFFFFFFFF);
			new Canvas(b).drawText(s, 0, -fm.ascent, p);
			t = new Bitmap2(b);
			texts.put(s, t);
		}
		return t;
	}

	// Texture id of img on the current context, uploaded on first use into a power-of-two texture
	// (RGBA, not premultiplied, for blending by source alpha).
	int texture(Bitmap2 img, int filter) {
		GL10 gl = painter.gl;
		if (img.gl != gl) {
			Bitmap b = img.bitmap;
			int w = b.getWidth();
			int h = b.getHeight();
			int tw = 1;
			int th = 1;
			while (tw < w) {
				tw <<= 1;
			}
			while (th < h) {
				th <<= 1;
			}
			int[] pixels = new int[w * h];
			b.getPixels(pixels, 0, w, 0, 0, w, h);
			ByteBuffer buf = ByteBuffer.allocateDirect(tw * th * 4);
			for (int y = 0; y < h; y++) {
				buf.position(y * tw * 4);
				for (int x = 0; x < w; x++) {
					int c = pixels[y * w + x];
					buf.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
				}
			}
			buf.position(0);
			int[] id = new int[1];
			gl.glGenTextures(1, id, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, id[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, tw, th, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
			img.gl = gl;
			img.texture = id[0];
			img.texWidth = tw;
			img.texHeight = th;
		}
		return img.texture;
	}
}
