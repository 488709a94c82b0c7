/*
 * Runs IntroMenu on a fresh Host for each test, with a MusicPlayer given up front. The tests cover
 * the intro and its sound question, cursor and volume keys, each main-menu entry started through
 * select, the pause path and the exit. Games saved from the entries are read back from record 1 of
 * the save store and loaded into GameLevel to check their contents.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import app.anim.Animation;

/** The intro and the main menu, run through IntroMenu as GameView starts it. */
class MenuTest {
	GameView view;
	IntroMenu menu;

	@BeforeEach
	void begin() throws Exception {
		view = Host.begin();
		menu = new IntroMenu(view, GameView.graphics);
		menu.music = new MusicPlayer("/music/menu.mid");
	}

	@AfterEach
	void end() throws Exception {
		Host.end();
	}

	void press(int key) {
		menu.frameCounter = 0;
		view.keyPressed(key);
		menu.handleKey();
	}

	void select(int entry, int... keys) throws InterruptedException {
		menu.menu.setFrame(entry);
		view.keyPressed(-5);
		menu.frameCounter = 0;
		Host.play(menu::handleKey, keys);
	}

	@Test
	void introAsksForSoundThenPlaysTheAnimation() throws Exception {
		Animation title = Animation.load("title240");
		// Five calls reach phase 1, the sound question; music is cleared so the answer must create
		// a player.
		for (int i = 0; i < 5; i++) menu.playIntro(title);
		assertEquals(1, menu.introPhase);
		menu.music = null;
		view.keyPressed(-6);
		menu.playIntro(title);
		// Yes, the left soft key, sets volume 60 and starts the intro track.
		assertEquals(60, MusicPlayer.volume);
		assertEquals("/music/sjm.mid", menu.music.fileName);
		MusicPlayer intro = menu.music;
		intro.player = mock(Player.class);
		// The mock player throws on start, and endOfMedia is reported before play is called.
		doThrow(new IllegalStateException("closed")).when(intro.player).start();
		intro.playerUpdate(intro.player, "endOfMedia", null);
		intro.play(); // the track ended and its player is closed: nothing is left to start
		int calls = 0;
		while (!menu.introDone) {
			menu.playIntro(title);
			calls++;
		}
		assertEquals(16, calls);

		IntroMenu silent = new IntroMenu(view, GameView.graphics);
		for (int i = 0; i < 5; i++) silent.playIntro(title);
		// The right soft key answers no.
		view.keyPressed(-7);
		silent.playIntro(title);
		assertEquals(0, MusicPlayer.volume);
		assertNull(silent.music);
		assertEquals(2, silent.introPhase);
	}

	@Test
	void upAndDownWrapOverTheSixEntriesAndTheLeftSoftKeyStepsTheVolume() {
		// Rows are start entry, key and expected entry; both frame and orderIndex are set so the
		// cursor starts where the row says, and up from 0 wraps to 5 while down from 5 wraps to 0.
		int[][] moves = {{0, -1, 5}, {5, -1, 4}, {2, -1, 1}, {4, -2, 5}, {5, -2, 0}, {0, -2, 1}};
		for (int[] move : moves) {
			menu.menu.setFrame(move[0]);
			menu.menu.orderIndex = move[0];
			press(move[1]);
			assertEquals(move[2], menu.menu.currentFrame, "from " + move[0] + " key " + move[1]);
		}
		int[] volumes = new int[4];
		for (int i = 0; i < 4; i++) {
			press(-6);
			volumes[i] = MusicPlayer.volume;
		}
		// The left soft key steps the volume by 20 and wraps from 100 to 0.
		assertArrayEquals(new int[] {80, 100, 0, 20}, volumes);
		// With frameCounter at 1 the key is not read: volume stays 20 and -2 is still pending.
		menu.frameCounter = 1;
		view.keyPressed(-2);
		menu.handleKey();
		assertEquals(20, MusicPlayer.volume);
		assertEquals(-2, Host.pending(), "keys are read one call in three");
	}

	/** Fire opens the menu bar, left wraps to the goal list, which saves the game once closed. */
	static final int[] SAVE_AND_LEAVE = {-5, -3, -5, -7, -7, -7, -3, -5};

	@Test
	void newGameRunsWithOneGirlAndReturnsToTheMenu() throws Exception {
		// Two fires start the game from entry 0 before the save-and-leave keys.
		select(0, concat(new int[] {-5, -5}, SAVE_AND_LEAVE));
		GameLevel saved = new GameLevel(record());
		assertEquals(20000, saved.getMoney());
		assertEquals(1, saved.pets.size());
		assertEquals(1, saved.shopLevel);
		assertEquals("/music/menu.mid", menu.music.fileName);
	}

	@Test
	void continueResumesTheSavedGame() throws Exception {
		if (Utils.storeExists("save")) RecordStore.deleteRecordStore("save");
		select(1);
		assertFalse(Utils.storeExists("save"), "no store: nothing happens");

		GameLevel level = new GameLevel();
		level.addPet(new Pet((byte) 3));
		level.addPet(new Pet((byte) 7));
		level.addScore(600);
		// Money is 20000 plus 10000; the other fields are set away from a new game's values, so
		// each one checks the load.
		level.addMoney(10000);
		level.shopLevel = 2;
		level.trainProgress[1] = 100;
		level.outfitProgress[2] = 60;
		level.unlockedFlags[4] = true;
		Utils.saveRecord("save", level.saveState(), 1);

		select(1, concat(new int[] {-5}, SAVE_AND_LEAVE));
		GameLevel resumed = new GameLevel(record());
		assertEquals(30000, resumed.getMoney());
		// The score is checked as at least 600, as the game can add to it while running.
		assertTrue(resumed.getScore() >= 600);
		assertEquals(2, resumed.shopLevel);
		assertEquals(2, resumed.pets.size());
		assertEquals(7, ((Pet) resumed.pets.elementAt(1)).petType);
		assertEquals(100, resumed.trainProgress[1]);
		assertEquals(60, resumed.outfitProgress[2]);
		assertTrue(resumed.unlockedFlags[4]);
		assertFalse(resumed.unlockedFlags[0]);
	}

	@Test
	void helpAndAboutPagesCloseOnTheRightSoftKeyOrFire() throws Exception {
		select(2, -7);
		// Closing a page leaves the menu bar at frame 1.
		assertEquals(1, menu.bar.currentFrame);
		select(2, -5);
		select(3, -7);
		select(3, -5);
	}

	@Test
	void linkEntryAsksThePlatformForTheUrl() throws Exception {
		List<String> messages = new CopyOnWriteArrayList<>();
		Message.addListener((level, title, text, error) -> messages.add(text));
		select(4);
		// The link request appears as a platform message, which the test waits up to 5 s for.
		assertTrue(Host.waitFor(() -> messages.stream().anyMatch(m -> m.endsWith(
				"http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel")), 5000));
	}

	@Test
	void exitConfirmsThenQuitsFromTheFinalScreen() throws Exception {
		Thread t = Host.keys(-7);
		Thread quit = new Thread(() -> {
			Host.waitFor(() -> !t.isAlive() && menu.introDone, 60000);
			Host.sleep(1500);
			// Up from entry 0 wraps to entry 5 before fire; the rest of the keys walk the
			// confirmation and the final screen until the MIDlet context is gone.
			Host.keys(-1, -5, -6, -1, -5, -7, -7);
			Host.waitFor(() -> MIDletBridge.getMIDletContext(Host.midlet) == null, 30000);
			menu.finished = true;
			Host.game.interrupt(); // a phone ends the MIDlet; here its last frame is let go
		});
		quit.setDaemon(true);
		quit.start();
		menu.runLoop();
		// Clears any interrupt flag left on this thread.
		Thread.interrupted();
		assertNull(MIDletBridge.getMIDletContext(Host.midlet));
	}

	@Test
	void pauseWaitsForAnyKeyThenReopensTheMusic() throws Exception {
		MusicPlayer before = menu.music;
		Thread t = new Thread(() -> {
			// hideNotify pauses the view while the help page runs; -2 resumes it and -7 closes the
			// page.
			Host.sleep(300);
			view.hideNotify();
			Host.sleep(300);
			Host.keys(-2, -7);
		});
		t.setDaemon(true);
		t.start();
		select(2);
		t.join(5000);
		assertFalse(view.paused);
		// Resuming replaces the music player with a new one on the menu track.
		assertNotSame(before, menu.music);
		assertEquals("/music/menu.mid", menu.music.fileName);
	}

	static byte[] record() throws Exception {
		RecordStore store = Utils.openStore("save");
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	static int[] concat(int[] a, int[] b) {
		int[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
