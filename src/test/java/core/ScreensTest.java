/*
 * Runs SplashScreen, YesNoDialog and TitleMenu directly on a fresh Host, feeding keys through
 * Host.play.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Screens the code offers a caller and nothing in the game's flow starts. */
class ScreensTest {
	GameView view;

	@BeforeEach
	void begin() throws Exception {
		view = Host.begin();
	}

	@AfterEach
	void end() throws Exception {
		Host.end();
	}

	@Test
	void splashEndsByItselfAfterPlayingTheLogoMusic() {
		// Clearing lastFileName first shows that the splash itself chose the logo track.
		MusicPlayer.lastFileName = null;
		long start = System.currentTimeMillis();
		new SplashScreen(view, GameView.graphics).run();
		assertEquals("/music/logo.mid", MusicPlayer.lastFileName);
		// The run blocks for more than 2 s before returning by itself.
		assertTrue(System.currentTimeMillis() - start > 2000, "logo and tagline phases ran");
	}

	@Test
	void yesNoDialogSetsMusicFromTheChoice() throws Exception {
		MusicPlayer.musicEnabled = false;
		// Left then fire turns music on; a right before fire turns it off.
		Host.play(new YesNoDialog(view, GameView.graphics)::show, -3, -5);
		assertTrue(MusicPlayer.musicEnabled);
		Host.play(new YesNoDialog(view, GameView.graphics)::show, -3, -4, -5);
		assertFalse(MusicPlayer.musicEnabled);
	}

	@Test
	void titleMenuWrapsItsCursorAndChoosesOnFire() throws Exception {
		// Each run lists keys and ends with the expected result; a right soft key leaves the
		// preset 9 untouched.
		int[][] runs = {{-1, -5, 0}, {-2, -2, -5, 2}, {-2, -1, -1, -5, 0}, {-2, -7, 9}};
		for (int[] run : runs) {
			TitleMenu menu = new TitleMenu(view, GameView.graphics);
			menu.result = 9;
			Host.play(menu::runLoop, java.util.Arrays.copyOf(run, run.length - 1));
			assertEquals(run[run.length - 1], menu.result);
		}
	}
}
