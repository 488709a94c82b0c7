/*
 * Static helpers: font measuring and centring, image and sprite loading, RecordStore opening and
 * saving, a shared random source, big-endian int packing, and reading a UTF-8 resource into lines.
 * Most methods print and swallow exceptions, returning null or doing nothing.
 */
package core;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Utils {
	static Random random = new Random();

	public static int charCount(Graphics g, int width, char c) {
		// Counts whole copies of c that fit: a width of 100 with a 6-pixel character gives 16.
		return width / g.getFont().charWidth(c);
	}

	public static int stringWidth(Graphics g, String text) {
		return g.getFont().stringWidth(text);
	}

	public static int fontHeight(Graphics g) {
		return g.getFont().getHeight();
	}

	public static int lineCount(Graphics g, int height) {
		return height / fontHeight(g);
	}

	public static int wideCharWidth(Graphics g) {
		return g.getFont().charWidth('\u3071');
	}

	public static int centerX(Graphics g, String text, int x, int width) {
		// Example: x 0, width 240 and text 100 pixels wide give 70.
		return x + (width - stringWidth(g, text)) / 2;
	}

	public static int centerY(Graphics g, int y, int height) {
		return y + (height - fontHeight(g)) / 2;
	}

	/**
	 * Centres against the static GameView width; centerOffsetY uses the static height.
	 */
	public static int centerOffsetX(int size) {
		return (GameView.width - size) / 2;
	}

	public static int centerOffsetY(int size) {
		return (GameView.height - size) / 2;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			System.out.println("\u74dc\ue657" + path + "error");
			e.printStackTrace();
			return null;
		}
	}

	public static Sprite createSprite(String path, int columns, int rows) {
		Image image = loadImage(path);
		// Frames are equal cells of the image; a 120x40 image with 3 columns and 1 row gives 40x40
		// frames.
		return new Sprite(image, image.getWidth() / columns, image.getHeight() / rows);
	}

	public static RecordStore openStore(String name) {
		RecordStore store = null;

		try {
			// Opens only a store that already exists and never creates one; returns null if it is
			// absent or on error.
			if (storeExists(name)) {
				store = RecordStore.openRecordStore(name, false);
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		return store;
	}

	public static boolean storeExists(String name) {
		String[] names = RecordStore.listRecordStores();
		if (names != null) {
			for(int i = 0; i < names.length; ++i) {
				if (names[i].equals(name)) {
					return true;
				}
			}
		}

		return false;
	}

	public static RecordStore openOrCreateStore(String name) {
		try {
			return RecordStore.openRecordStore(name, true, 1, false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void saveRecord(String name, byte[] data, int recordId) {
		try {
			RecordStore store = openOrCreateStore(name);
			try {
				// Record ids start at 1, so an id past the current count appends and any other id
				// overwrites; with no records, id 1 appends and becomes record 1. This relies on
				// no records having been deleted.
				if (recordId > store.getNumRecords()) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(recordId, data, 0, data.length);
				}
			} finally {
				// Closed in finally, so the store is released even when the write throws.
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Example: bound 6 gives values from 0 to 5.
	 */
	public static int randomInt(int bound) {
		// The remainder is taken before abs, as Integer.MIN_VALUE has no positive abs. bound must
		// be nonzero.
		return Math.abs(random.nextInt() % bound);
	}

	public static byte[] intToBytes(int value) {
		// Big-endian: 258 becomes {0, 0, 1, 2}, and bytesToInt reverses it.
		return new byte[]{(byte)(255 & value >> 24), (byte)(255 & value >> 16), (byte)(255 & value >> 8), (byte)(255 & value >> 0)};
	}

	public static int bytesToInt(byte[] bytes) {
		// Masking with 255 stops sign extension, so a byte of -1 adds 255 rather than -1.
		int result = (bytes[0] & 255) << 8;
		result += bytes[1] & 255;
		result <<= 8;
		result += bytes[2] & 255;
		result <<= 8;
		result += bytes[3] & 255;
		return result;
	}

	public static void openWebsite() {
		try {
			GameMIDlet.instance.platformRequest("http://portal.example/");
			GameMIDlet.instance.destroyApp(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void setSpriteTransform(Sprite sprite, int transform) {
		int x = sprite.getX();
		int y = sprite.getY();
		// setTransform keeps the reference pixel fixed and can move the top-left corner; restoring
		// x and y keeps that corner in place.
		sprite.setTransform(transform);
		sprite.setPosition(x, y);
	}

	public static Vector readLines(String path) {
		try {
			InputStreamReader reader = new InputStreamReader(GameMIDlet.instance.getClass().getResourceAsStream(path), "UTF-8");
			StringBuffer buffer = new StringBuffer();
			Vector lines = new Vector();

			int read;
			while((read = reader.read()) != -1) {
				char c = (char)read;
				// Splits on \n and drops \r, so CRLF text gives the same lines; text after the
				// last newline is not returned.
				if (c == '\n') {
					lines.addElement(buffer.toString());
					buffer.delete(0, buffer.length());
				} else if (c != '\r') {
					buffer.append(c);
				}
			}

			reader.close();
			return lines;
		} catch (Exception e) {
			// Any failure, including a missing resource, gives null.
			return null;
		}
	}
}
