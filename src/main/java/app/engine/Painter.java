package app.engine;

import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * 2-D drawing through GL10 in the 480x320 design space (origin top-left, y down), stretched over
 * the surface below the banner. Colours are 0xRRGGBB; opacity comes from setAlpha.
 */
public final class Painter {

	// real surface size in screen px (set by GameRenderer.onSurfaceChanged)
	public static int screenWidth = 480;
	public static int screenHeight = 320;
	// design size every layout uses
	public static int viewWidth = 480;
	public static int viewHeight = 320;
	// screen px where the design area starts (offsetY = banner height) and screen px -> design px
	public static int offsetX;
	public static int offsetY;
	public static float scaleX = 1.0F;
	public static float scaleY = 1.0F;
	public static boolean drawing;
	public static int drawLayer;
	public static int textColor;
	public static boolean scaleToWidth;
	public static boolean scaleToHeight;
	// outline/shadow under text
	public static boolean outlineEnabled = true;
	public static Paint textPaint;
	public static Paint bitmapPaint;

	public GL10 gl;
	public int drawCount;
	public TextureCache textureCache;
	public Rect textBounds;
	public ByteBuffer byteBuffer;
	// one quad as a triangle strip
	public float[] vertices = new float[8];
	public float[] texCoords = new float[8];
	public FloatBuffer vertexBuffer;
	public FloatBuffer texCoordBuffer;
	public FloatBuffer activeVertexBuffer;
	public FloatBuffer activeTexCoordBuffer;
	// 0x1000: scale the next draws by setScale (transform of drawImage, drawFrame, 7-arg drawRegion)
	public int drawFlags;
	float scaleW = 1.0F;
	float scaleH = 1.0F;
	int alpha = 255;

	// Viewport of w x h screen px showing a designW x designH area, y down.
	public static void setupView(GL10 gl, int w, int h, int designW, int designH) {
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, designW, designH, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public static int rgb(int r, int g, int b) {
		return r << 16 | g << 8 | b;
	}

	public static int stringWidth(String s) {
		return (int) textPaint.measureText(s);
	}

	// Lines of s wrapped to width px ('\n' also breaks); null has none.
	public static int lineCount(int width, String s) {
		return s == null ? 0 : wrap(width, s).size();
	}

	static ArrayList<String> wrap(int width, String s) {
		ArrayList<String> lines = new ArrayList<String>();
		for (String part : s.split("\n", -1)) {
			do {
				int n = 1;
				while (n < part.length() && textPaint.measureText(part, 0, n + 1) <= width) {
					n++;
				}
				n = Math.min(n, part.length());
				lines.add(part.substring(0, n));
				part = part.substring(n);
			} while (part.length() > 0);
		}
		return lines;
	}

	// The top px rows of the surface hold the banner: the design area moves below them.
	public void setBannerHeight(int px) {
		offsetY = px;
		scaleY = (float) viewHeight / (screenHeight - px);
		setupView(gl, screenWidth, screenHeight - px, viewWidth, viewHeight);
	}

	public void setAlpha(int a) {
		alpha = a;
	}

	public void setScale(float sx, float sy) {
		scaleW = sx;
		scaleH = sy;
	}

	public void drawImage(Bitmap2 img, int x, int y) {
		if (img != null) {
			drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), x, y, drawFlags);
		}
	}

	public void drawRegion(Bitmap2 img, int sx, int sy, int sw, int sh, int dx, int dy) {
		drawRegion(img, sx, sy, sw, sh, dx, dy, drawFlags);
	}

	// Region sx,sy,sw,sh of img with its top-left at dx,dy. transform bit 0 mirrors it
	// horizontally in place; 0x1000 scales it by setScale, anchored at dx,dy.
	public void drawRegion(Bitmap2 img, int sx, int sy, int sw, int sh, int dx, int dy, int transform) {
		if (img == null) {
			return;
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureCache.texture(img, GL10.GL_NEAREST));
		float u0 = (float) sx / img.texWidth;
		float u1 = (float) (sx + sw) / img.texWidth;
		if ((transform & 1) != 0) {
			float u = u0;
			u0 = u1;
			u1 = u;
		}
		float w = sw;
		float h = sh;
		if ((transform & 0x1000) != 0) {
			w *= scaleW;
			h *= scaleH;
		}
		quad(dx, dy, w, h, u0, (float) sy / img.texHeight, u1, (float) (sy + sh) / img.texHeight, 0xFFFFFF);
	}

	// Cell frame of w x h cells laid out left to right, wrapping at the image width.
	public void drawFrame(Bitmap2 img, int frame, int w, int h, int x, int y) {
		if (img != null) {
			int cols = Math.max(1, img.getWidth() / w);
			drawRegion(img, frame % cols * w, frame / cols * h, w, h, x, y, drawFlags);
		}
	}

	public void fillRect(int x, int y, int w, int h, int color) {
		gl.glDisable(GL10.GL_TEXTURE_2D);
		quad(x, y, w, h, 0, 0, 0, 0, color);
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}

	// Outline of the corners x1,y1 .. x2,y2 (inclusive).
	public void drawBorder(int x1, int y1, int x2, int y2, int color) {
		fillRect(x1, y1, x2 - x1 + 1, 1, color);
		fillRect(x1, y2, x2 - x1 + 1, 1, color);
		fillRect(x1, y1, 1, y2 - y1 + 1, color);
		fillRect(x2, y1, 1, y2 - y1 + 1, color);
	}

	// Text with y the top of the line, over its shadow (1 px down and down-right) in shadowColor.
	public void drawString(String s, int x, int y, int color, int shadowColor) {
		Bitmap2 t = textureCache.text(s);
		int texture = textureCache.texture(t, GL10.GL_LINEAR);
		if (outlineEnabled) {
			drawTexture(texture, t, x, y + 1, shadowColor);
			drawTexture(texture, t, x + 1, y + 1, shadowColor);
		}
		drawTexture(texture, t, x, y, color);
	}

	// count lines of s wrapped between x and right, from line first, 20 px apart from y.
	// size (18 at the caller) is not used.
	public void drawScrollText(String s, int x, int right, int first, int count, int size, int y) {
		ArrayList<String> lines = wrap(right - x, s);
		for (int i = first; i < first + count && i < lines.size(); i++, y += 20) {
			drawString(lines.get(i), x, y, 0xFFFFFF, 0);
		}
	}

	// texture made from t (text) at x, y in color
	void drawTexture(int texture, Bitmap2 t, float x, float y, int color) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		quad(x, y, t.getWidth(), t.getHeight(), 0, 0, (float) t.getWidth() / t.texWidth,
				(float) t.getHeight() / t.texHeight, color);
	}

	void quad(float x, float y, float w, float h, float u0, float v0, float u1, float v1, int color) {
		float[] v = vertices;
		v[0] = x;
		v[1] = y;
		v[2] = x;
		v[3] = y + h;
		v[4] = x + w;
		v[5] = y;
		v[6] = x + w;
		v[7] = y + h;
		float[] t = texCoords;
		t[0] = u0;
		t[1] = v0;
		t[2] = u0;
		t[3] = v1;
		t[4] = u1;
		t[5] = v0;
		t[6] = u1;
		t[7] = v1;
		activeVertexBuffer.clear();
		activeVertexBuffer.put(v).position(0);
		activeTexCoordBuffer.clear();
		activeTexCoordBuffer.put(t).position(0);
		gl.glColor4f((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F, alpha / 255.0F);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, activeVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, activeTexCoordBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		drawCount++;
	}
}
