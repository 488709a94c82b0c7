package core;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.mockito.MockedStatic;

/**
 * Test host: MicroEmulator in-process with RMS in memory, as a phone runs the MIDlet. begin() puts
 * the game where it is once the platform's integrity check has passed: the splash has ended
 * (runState 1) and checkTamper0/1/2 answer false on the calling thread only.
 */
public final class Host {
	private static boolean started;
	static MockedStatic<GameView2> checks;
	/** Utils as it is, watched: the messages a screen shows are the images it loads. */
	static MockedStatic<Utils> utils;
	static GameMIDlet midlet;
	static GameView view;
	static Thread game;
	/** Frames during which a key pressed now would be cleared or not yet read. */
	static final List<String> BUSY = List.of("clearKeys", "showLoadingScreen", "showLoadingDark",
			"<init>", "load", "loadImage", "createSprite", "runMidletStart");

	static synchronized void emulator() throws Exception {
		// The emulator is set up once per JVM; later begin calls reuse it.
		if (started) return;
		Common common = (Common) field(Headless.class, "emulator").get(new Headless());
		// RMS lives in memory, so a store lasts only as long as the JVM; tests that need an empty
		// one delete "save" first.
		List<String> args = new ArrayList<>(List.of("--rms", "memory"));
		common.initParams(args, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		started = true;
	}

	/** A started game behind the check: the MIDlet, its GameView and the stubbed checks. */
	public static GameView begin() throws Exception {
		emulator();
		// Set before the MIDlet starts, so it begins past the splash.
		field(GameView2.class, "runState").set(null, 1);
		// Real methods run for everything but the three stubbed checks. A Mockito static mock
		// applies only on the thread that made it, so the game must run on this thread.
		checks = mockStatic(GameView2.class, CALLS_REAL_METHODS);
		checks.when(GameView2::checkTamper0).thenReturn(false);
		checks.when(GameView2::checkTamper1).thenReturn(false);
		checks.when(GameView2::checkTamper2).thenReturn(false);
		utils = mockStatic(Utils.class, CALLS_REAL_METHODS);
		// Kept so helpers can read the game thread's stack.
		game = Thread.currentThread();
		midlet = newMidlet();
		midlet.startGame();
		view = GameView.instance;
		// The baseline the volume tests count from: one step gives 80.
		MusicPlayer.volume = 60;
		return view;
	}

	/** A MIDlet as the platform starts one: in a context of its own, made current. */
	static GameMIDlet newMidlet() throws Exception {
		emulator();
		// Clearing the thread's context gives the new MIDlet a context of its own.
		MIDletBridge.setThreadMIDletContext(null);
		GameMIDlet m = new GameMIDlet();
		MIDletBridge.setCurrentMIDlet(m);
		return m;
	}

	public static void end() throws Exception {
		field(GameView2.class, "runState").set(null, 0);
		if (checks != null) checks.close();
		if (utils != null) utils.close();
		checks = null;
		utils = null;
		GameView.instance.paused = false;
		GameView2.frameCount = 0;
	}

	/** Presses each key from a helper thread once the one before was read, as a player would. */
	static Thread keys(int... codes) {
		Thread t = new Thread(() -> {
			for (int code : codes) {
				// A pause before each key, so a screen switching in between is seen as busy.
				sleep(150);
				waitFor(Host::reading, 20000);
				view.keyPressed(code);
				// The next key waits until this one has been taken, so none overwrites another.
				waitFor(() -> pending() == 0, 20000);
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Runs a screen that waits for keys on this thread; it must read every key and return. */
	static void play(Runnable screen, int... codes) throws InterruptedException {
		Thread t = keys(codes);
		screen.run();
		t.join(3000);
		org.junit.jupiter.api.Assertions.assertFalse(t.isAlive(), "a key was not read");
	}

	/** The game thread is in a screen's loop, past its set-up, over three looks 40 ms apart. */
	static boolean reading() {
		// Three looks, so a short moment between set-up steps is not taken as reading.
		for (int look = 0; look < 3; look++) {
			for (StackTraceElement frame : game.getStackTrace()) {
				if (BUSY.contains(frame.getMethodName())) return false;
			}
			sleep(40);
		}
		return true;
	}

	/** The message image /images/text/NAME.png was loaded this many times since the last clear. */
	static void shown(String name, int times) {
		// Counts calls since utils was created or its invocations were last cleared.
		utils.verify(() -> Utils.loadImage("/images/text/" + name + ".png"), org.mockito.Mockito.times(times));
	}

	static int pending() {
		try {
			return field(GameView.class, "pendingKey").getInt(view);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// On timeout it returns false and the caller carries on; play's join then reports
			// unread keys.
			if (System.currentTimeMillis() > end) return false;
			sleep(10);
		}
		return true;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
