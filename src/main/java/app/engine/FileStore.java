package app.engine;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Assets, saved records, key and touch state, and the touch buttons. Binary values are
 * big-endian (high byte first); the asset files are written in that order.
 */
public final class FileStore {
	// slot -> key code, identity over the 55 slots the renderer polls
	public static int[] keyCodes = new int[55];
	public static int[] slotOrder = new int[55];
	static Context context;
	// record selected by openRecord, a file in the app's private storage
	static String record;

	static {
		for (int i = 0; i < 55; i++) {
			keyCodes[i] = i;
		}
	}

	// by key code: 1 down, 2 released (cleared by the renderer, which then sets 0x4000 in keyEvents)
	public int[] keyStates = new int[128];
	public int[] keyEvents = new int[128];
	// frames each slot has been down, 0 when up
	int[] held = new int[128];
	public SpriteSlot[] points = { new SpriteSlot() };
	public int pointCount;
	public int touchX;
	public int touchY;
	public int idleCounter;
	public MenuItem[] buttons = new MenuItem[32];
	public int buttonCount;

	public void attach(Context c) {
		context = c;
	}

	public static int readInt(int offset, byte[] b) {
		return (b[offset] << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
	}

	public static short readShort(int offset, byte[] b) {
		return (short) ((b[offset] << 8) | (b[offset + 1] & 0xFF));
	}

	public static void writeInt(int value, byte[] b, int offset) {
		b[offset] = (byte) (value >> 24);
		b[offset + 1] = (byte) (value >> 16);
		b[offset + 2] = (byte) (value >> 8);
		b[offset + 3] = (byte) value;
	}

	public static int toUnsigned(short s) {
		return s & 0xFFFF;
	}

	// fixed point with 10 fraction bits, the 1/1024 unit of the sprite velocities
	public static int toFixed(short s) {
		return s << 10;
	}

	// the message files are plain UTF-8
	public static String decodeText(byte[] b) {
		return new String(b, Charset.forName("UTF-8"));
	}

	// "/pak/1.chr" -> asset "pak/1.chr"; null when missing
	public static byte[] readFile(String path) {
		try {
			return readAll(context.getAssets().open(path.startsWith("/") ? path.substring(1) : path));
		} catch (IOException e) {
			return null;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; ) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	// selects the record; true if it was saved before
	public static boolean openRecord(String name) {
		record = "rs_" + name;
		return new File(context.getFilesDir(), record).exists();
	}

	// copies up to len bytes of the record into buf; nothing when there is no record yet
	public static void readRecord(int len, byte[] buf) {
		try {
			byte[] data = readAll(context.openFileInput(record));
			System.arraycopy(data, 0, buf, 0, Math.min(len, data.length));
		} catch (IOException e) {
		}
	}

	public static void writeRecord(int len, byte[] buf) {
		try {
			OutputStream out = context.openFileOutput(record, Context.MODE_PRIVATE);
			out.write(buf, 0, len);
			out.close();
		} catch (IOException e) {
		}
	}

	// state 1 presses code; state 2 releases it if down and lifts the touch point
	public void setKey(byte state, int code) {
		if (state == 2) {
			pointCount = 0;
			if ((keyStates[code] & 1) == 0) {
				return;
			}
		}
		keyStates[code] |= state;
	}

	// moves the release event 0x4000 into keyStates for one frame (the discard reads it there)
	public int readKey(int code) {
		int s = (keyStates[code] & ~0x4000) | keyEvents[code];
		keyEvents[code] = 0;
		return keyStates[code] = s;
	}

	// counts the frames the slot is down; repeats are counted in frames, so now is not used
	public void updateKey(long now, int slot, int state) {
		held[slot] = (state & 1) != 0 ? held[slot] + 1 : 0;
	}

	public boolean isKeyDown(int key) {
		return held[key] > 0;
	}

	// down, true on the first frame and then every n frames
	public boolean isKeyDown(int key, int n) {
		return held[key] > 0 && (held[key] - 1) % n == 0;
	}

	// one event per press
	public boolean isKeyPressed(int key) {
		return held[key] == 1;
	}

	public void touch(int x, int y, int type) {
		SpriteSlot p = points[0];
		p.x = touchX = x;
		p.y = touchY = y;
		p.flags = type;
		pointCount = 1;
	}

	public void reset() {
		for (int i = 0; i < 128; i++) {
			keyStates[i] = keyEvents[i] = held[i] = 0;
		}
		pointCount = 0;
	}

	public void clearButtons() {
		buttonCount = 0;
	}

	public void addButton(MenuItem item) {
		buttons[buttonCount++] = (MenuItem) item.clone();
	}
}
