/*
 * Full-screen game canvas: on construction it reads a start-up record, publishes itself and its
 * Graphics in static fields, then starts a thread that runs the intro menu loop. Key callbacks
 * store one pending code under the object's lock. getKeyStates and pollKey each take and clear
 * that code, remap it by the mode byte and screen height, and return a single code that callers
 * compare with the constants below.
 */
package core;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas implements Runnable {
	public static final byte UP_PRESSED = -1;
	public static final byte DOWN_PRESSED = -2;
	public static final byte LEFT_PRESSED = -3;
	public static final byte RIGHT_PRESSED = -4;
	public static final byte FIRE_PRESSED = -5;
	public static final byte SOFT_LEFT = -6;
	public static final byte SOFT_RIGHT = -7;
	public static short width = 240;
	public static short height = 320;
	public static int offsetX = (width - 240) / 2;
	public static int offsetY = (height - 320) / 2;
	public byte mode;
	public boolean soundOn;
	public byte extra;
	public String date;
	public static Graphics graphics;
	public static GameView instance;
	Font font = Font.getFont(0, 0, 8);
	public boolean paused = false;
	/** Digit keys in the game screen add money, score and levels; nothing turns it on. */
	public boolean debugMode = false;
	private volatile int pendingKey;
	int frameCounter = 0;
	/**
	 * Rows are inclusive rectangles {left, top, right, bottom} in pixels; pointerReleased checks
	 * the first two.
	 */
	short[][] hitZones = {{0, 300, 33, 320}, {216, 309, 240, 320}, {0, 0, 33, 20}, {216, 0, 240, 11}};

	GameView() {
		// Passing false keeps key events reaching keyPressed, which feeds pendingKey.
		super(false);
		// Must finish before the thread starts, since run reads the static instance and graphics
		// set here.
		this.initScreen();
		new Thread(this).start();
	}

	void initScreen() {
		this.loadInitData();
		this.setFullScreenMode(true);
		Display.getDisplay(GameMIDlet.instance).setCurrent(this);
		graphics = this.getGraphics();
		instance = this;
		graphics.setFont(this.font);
		graphics.setClip(0, 0, width, height);
	}

	void loadInitData() {
		try {
			DataInputStream stream = new DataInputStream(GameView2.openResource(this.getClass(), "/file/initdata"));
			// the stored screen size is read but the fixed 240x320 layout is kept
			width = 240;
			stream.readShort();
			height = 320;
			stream.readShort();
			System.out.println("DEFAULT_WIDTH==" + width);
			offsetX = (width - 240) / 2;
			offsetY = (height - 320) / 2;
			// After the two shorts come the mode byte, the sound flag and a UTF date string, in
			// that order; a read failure leaves the fields not yet read at their defaults.
			this.mode = stream.readByte();
			this.soundOn = stream.readBoolean();
			this.date = stream.readUTF();
			System.out.println("date==" + this.date);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void run() {
		try {
			new IntroMenu(instance, graphics).runLoop();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void hideNotify() {
		this.paused = true;
	}

	public void clearKeys() {
		this.pendingKey = 0;

		// Spins until no key is held, so one press is not handled twice.
		while(super.getKeyStates() != 0) {
			;
		}

	}

	private boolean tick() {
		// Returns true on every seventh call: counter values 0 to 5 give false, and 6 resets to 0
		// and gives true.
		if (this.frameCounter++ > 5) {
			this.frameCounter = 0;
			return true;
		} else {
			return false;
		}
	}

	public int getKeyStates() {
		int key = this.takePendingKey();
		if (this.mode == 1) {
			switch(key) {
			case -7:
				return -7;
			case -6:
				return -6;
			case -5:
				return -5;
			case -4:
				return -4;
			case -3:
				return -3;
			case -2:
				return -2;
			case -1:
				return -1;
			}
		} else if (this.mode != 2) {
			// Mode 3 at height 204 swaps the soft keys; mode 4 maps -21 and -22 to them and, at
			// heights other than 320, also turns -20, -6, -5, -2 and -1 into fire and arrow codes.
			if (this.mode == 3) {
				if (height == 204) {
					switch(key) {
					case -7:
						return -6;
					case -6:
						return -7;
					}
				}
			} else if (this.mode == 4) {
				if (height == 320) {
					switch(key) {
					case -22:
						return -7;
					case -21:
						return -6;
					}
				} else {
					switch(key) {
					case -22:
						return -7;
					case -21:
						return -6;
					case -20:
						return -5;
					case -6:
						return -2;
					case -5:
						return -4;
					case -2:
						return -3;
					case -1:
						return -1;
					}
				}
			}
		}

		// Keypad codes 50, 52, 53, 54 and 56 (keys 2, 4, 5, 6, 8) become up, left, fire, right and
		// down; other codes pass through unchanged, with 0 meaning no press.
		switch(key) {
		case 50:
			return -1;
		case 52:
			return -3;
		case 53:
			return -5;
		case 54:
			return -4;
		case 56:
			return -2;
		default:
			return key;
		}
	}

	public int pollKey() {
		int key = this.takePendingKey();
		if (this.mode == 0) {
			switch(key) {
			case -7:
				return -7;
			case -6:
				return -6;
			}
		} else if (this.mode == 1) {
			switch(key) {
			case -22:
				return -7;
			case -21:
				return -6;
			}
		} else if (this.mode != 2) {
			if (this.mode == 3) {
				if (height == 204) {
					switch(key) {
					case -7:
						return -6;
					case -6:
						return -7;
					}
				}
			} else if (this.mode == 4) {
				if (height == 320) {
					switch(key) {
					case -22:
						return -7;
					case -21:
						return -6;
					}
				} else {
					switch(key) {
					case -22:
						return -7;
					case -21:
						return -6;
					}
				}
			}
		}

		// Keys 0, 1, 3, 7 and 9 are returned after waiting for release; any other taken press is
		// dropped, and the held-key bitmask from GameCanvas is returned instead.
		if (key != 48 && key != 49 && key != 51 && key != 55 && key != 57) {
			return super.getKeyStates();
		} else {
			this.clearKeys();
			return key;
		}
	}

	/**
	 * Read and cleared under the lock keyPressed takes, so no press is lost in between.
	 */
	private synchronized int takePendingKey() {
		int key = this.pendingKey;
		this.pendingKey = 0;
		return key;
	}

	public synchronized void keyPressed(int key) {
		this.pendingKey = key;
	}

	public synchronized void keyRepeated(int key) {
		this.keyPressed(key);
	}

	protected void pointerReleased(int x, int y) {
		// A release inside the bottom-left zone acts as the left soft key, and one inside the
		// bottom-right zone as the right soft key.
		if (x >= this.hitZones[0][0] && x <= this.hitZones[0][2] && y >= this.hitZones[0][1] && y <= this.hitZones[0][3]) {
			this.pendingKey = -6;
		}

		if (x >= this.hitZones[1][0] && x <= this.hitZones[1][2] && y >= this.hitZones[1][1] && y <= this.hitZones[1][3]) {
			this.pendingKey = -7;
		}

	}
}
