/*
 * Runs GameView2 and its GameLevel on a fresh Host per test, stepping the simulation with update
 * and tick and driving the blocking screens with keys that Host.play feeds from another thread.
 * The Graphics given to GameView2 is a spy that records the mini-game's slider position in
 * sliderX, and play() polls that field from its helper thread to press fire in the hit zone. Input
 * helpers zero GameView2.frameCount before each handleInput call.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.spy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The game screen: GameView2 with the GameLevel, Pet, ScoreCounter and Customer it joins. */
class GameTest {
	GameView view;
	GameView2 game;
	/** Where the mini-game last drew its slider, on the screen. */
	volatile int sliderX = -1;

	@BeforeEach
	void begin() throws Exception {
		view = Host.begin();
		Graphics g = spy(GameView.graphics);
		// Only fills 2 wide and 10 high made while the colour is 0xe73131 count as the slider;
		// every call still reaches the real fillRect, so drawing is unchanged.
		doAnswer(call -> {
			if (g.getColor() == 0xe73131) sliderX = call.getArgument(0);
			return call.callRealMethod();
		}).when(g).fillRect(anyInt(), anyInt(), eq(2), eq(10));
		game = new GameView2(view, g);
	}

	@AfterEach
	void end() throws Exception {
		Host.end();
	}

	GameLevel level() {
		return game.gameState;
	}

	void input(int key) {
		GameView2.frameCount = 0;
		view.keyPressed(key);
		game.handleInput();
	}

	@Test
	void restaurantSeatsServesAndCharges() {
		GameLevel level = level();
		boolean seated = false;
		for (int frame = 0; frame < 6000; frame++) {
			level.update();
			game.tick();
			GameView2.frameCount++;
			// A table counts as seated once it has an index and at least one customer; the flag
			// stays set across later frames.
			for (ScoreCounter table : level.tables) seated |= table.index >= 0 && table.items.size() > 0;
		}
		assertTrue(seated, "a group was seated at a table");
		assertTrue(level.getMoney() > 20000, "money " + level.getMoney());
		assertTrue(level.getScore() > 20, "score " + level.getScore());
	}

	@Test
	void aGirlServesATableAndItsCustomersPayForTheirFood() {
		GameLevel level = level();
		ScoreCounter table = level.tables[1];
		table.index = 1;
		table.items.addElement(new Customer());
		table.items.addElement(new Customer());
		table.updateIndices();
		Pet girl = (Pet) level.pets.elementAt(0);
		int money = level.getMoney();
		int score = level.getScore();
		// Frames run until money first changes; score is read before each update, so after the
		// loop it holds the value from just before the paying frame.
		for (int frame = 0; frame < 2000 && level.getMoney() == money; frame++) {
			score = level.getScore();
			level.update();
			level.paint(GameView.graphics, 0, 0);
		}
		assertTrue(table.active, "the girl reached the table and the meal was served");
		assertNull(girl.target);
		int bill = 0, points = 0;
		for (int i = 0; i < table.items.size(); i++) {
			byte food = ((Customer) table.items.elementAt(i)).foodType;
			bill += GameTables.getFoodPrice(food);
			points += GameTables.getFoodScore(food);
		}
		assertEquals(money + bill, level.getMoney());
		assertEquals(score + points, level.getScore());
		// mealTicks + 2 further updates let the meal run out.
		for (int frame = 0; frame <= GameTables.mealTicks + 1; frame++) level.update();
		assertEquals(money + 2 * bill, level.getMoney(), "they pay again as they leave");
		assertEquals(-1, table.index, "the table is free again");
	}

	@Test
	void aGirlWhoseTableGoesMidMealWalksToTheNextOneBeforeItSettles() {
		GameLevel level = level();
		Pet girl = (Pet) level.pets.elementAt(0);
		girl.target = level.tables[1];
		girl.serving = true;
		girl.idleTicks = 100;
		// The first think sets up her serving of table 1; only then does table 2 receive a
		// customer, so the second think must switch her target to it.
		girl.think(level);
		ScoreCounter next = level.tables[2];
		next.index = 2;
		next.items.addElement(new Customer());
		girl.think(level);
		assertSame(next, girl.target);
		girl.think(level);
		assertFalse(next.active, "the meal at the gone table did not carry over");
	}

	@Test
	void aTruncatedSaveStillLoadsALevelThatRuns() {
		level().tables[1].index = 1;
		level().tables[1].items.addElement(new Customer());
		byte[] saved = level().saveState();
		// cut before the tables, and in the girl's fields before her origin: the last 102 bytes are
		// entryStep, timer and the three arrays, the 4 before them her origin
		for (int cut : new int[] {9, saved.length - 102 - 4 - 5}) {
			// A cut at 9 bytes and one inside the girl's fields must both give a level that
			// updates and paints for three frames without throwing.
			GameLevel loaded = new GameLevel(java.util.Arrays.copyOf(saved, cut));
			for (int frame = 0; frame < 3; frame++) {
				loaded.update();
				loaded.paint(GameView.graphics, 0, 0);
			}
		}
	}

	@Test
	void aTableLeftWaitingPastMaxWaitCostsTenScore() {
		GameLevel level = new GameLevel();
		level.addScore(100);
		ScoreCounter table = level.tables[0];
		table.index = 0;
		table.items.addElement(new Customer());
		// One update below maxWait keeps the score; two more pass it, take 10 and free the table.
		table.timer = GameTables.maxWait - 1;
		level.update();
		assertEquals(100, level.getScore());
		level.update();
		level.update();
		assertEquals(90, level.getScore());
		assertEquals(-1, table.index);
		assertEquals(31, level.customerPool.size(), "its customer goes back to the street");
	}

	@Test
	void levelUpAndGoalMessages() throws Exception {
		level().addScore(600);
		// A score of 600 reaches shop level 2; the -6 among the keys is the left soft key, which
		// steps the volume.
		Host.play(game::runGameLoop, -5, -5, -6, -5, -7, -3, -5);
		assertEquals(2, level().shopLevel);
		assertEquals(80, MusicPlayer.volume, "the level-up screen steps the volume");
		Host.shown("tip_uplevel", 1);

		// Score and money are set to exactly 5000 and 50000 by adding the difference, which
		// unlocks goals 0 and 3 but not goal 1.
		level().addScore(5000 - level().getScore());
		level().addMoney(50000 - level().getMoney());
		Host.play(game::updateGoals, -5, -5);
		assertTrue(level().unlockedFlags[0]);
		assertTrue(level().unlockedFlags[3]);
		assertFalse(level().unlockedFlags[1]);
		Host.shown("tip_goal", 2);
		// A second check with no keys adds no goal message, so each goal is announced once.
		Host.play(game::updateGoals);
		Host.shown("tip_goal", 2);
	}

	@Test
	void menuBarOpensMovesClosesAndSavesAfterAnEntry() throws Exception {
		input(-5);
		assertEquals(0, game.barDown.currentFrame);
		assertNotNull(game.beforeMenu);
		while (game.beforeMenu != null) game.tick();
		int[] keys = {-3, -4, -4, -4, -4, -4, -4};
		// Left from entry 0 wraps to 4, and right steps up to 4 and then wraps to 0; menuAnim
		// shows frame index + 1.
		int[] expected = {4, 0, 1, 2, 3, 4, 0};
		for (int i = 0; i < keys.length; i++) {
			input(keys[i]);
			assertEquals(expected[i], game.menuIndex);
			assertEquals(expected[i] + 1, game.menuAnim.currentFrame);
		}
		input(-7);
		assertEquals(1, game.barDown.currentFrame);

		// The store is cleared first so the record count can be checked; both runs find exactly
		// one record, so the second save replaces record 1.
		if (Utils.storeExists("save")) RecordStore.deleteRecordStore("save");
		for (int run = 0; run < 2; run++) {
			input(-5);
			while (game.beforeMenu != null) game.tick();
			// Left wraps to entry 4, the goal list, which saves the game when closed.
			input(-3);
			view.keyPressed(-5);
			GameView2.frameCount = 0;
			Host.play(game::handleInput, -5, -2, -7);
			RecordStore store = Utils.openStore("save");
			assertEquals(1, store.getNumRecords());
			byte[] saved = store.getRecord(1);
			store.closeRecordStore();
			assertArrayEquals(level().saveState(), saved);
			assertArrayEquals(saved, new GameLevel(saved).saveState());
			input(-7);
		}
	}

	@Test
	void hireRefusesOrAddsAGirl() throws Exception {
		GameLevel level = level();
		level.addMoney(-14000);
		// cursor 1 is too dear, 0 is hired already, 5 needs level 2; then more money and hire 1
		hire(-6, -5, -5, -5, -1, -5, -2, -2, -2, -2, -2, -5, -5, -7);
		assertEquals(80, MusicPlayer.volume);
		Host.shown("employe_nomoney", 1);
		Host.shown("employe_nolevel", 1);
		assertEquals(1, level.pets.size());
		level.addMoney(14000);
		hire(-5, -5, -3, -5, -7);
		assertEquals(2, level.pets.size());
		assertEquals(1, ((Pet) level.pets.elementAt(1)).petType);
		assertEquals(20000 - GameTables.getHirePrice(1), level.getMoney());
		hire(-5, -2, -5, -5, -7);
		Host.shown("employe_full", 1);
		assertEquals(2, level.pets.size());
	}

	void hire(int... keys) throws Exception {
		GameView2.EmployMenu menu = game.new EmployMenu(game);
		Host.play(menu::runEmploy, MenuTest.concat(new int[] {-5}, keys));
	}

	@Test
	void trainRefusesThenPlaysTheMiniGame() throws Exception {
		GameLevel level = level();
		level.addMoney(-18000);
		train(-5, -6, -5, -5, -2, -5, -5, -7);
		assertEquals(80, MusicPlayer.volume);
		Host.shown("train_nomoney", 1);
		Host.shown("train_nolevel", 1);
		level.addMoney(18000);
		// The 0 hands over to play's slider player; a hit brings training 0 to 100 and the price
		// is taken.
		train(-5, -5, -3, -5, -5, 0, -5);
		assertEquals(100, level.trainProgress[0]);
		assertEquals(20000 - GameTables.getTrainPrice(0), level.getMoney());
		Host.shown("train_ok", 1);
		level.shopLevel = 2;
		// With no 0 in these keys there is no hit, yet the price of training 1 is still charged
		// and the result is a failure.
		train(-5, -2, -5, -3, -5, -5, -7, -5);
		assertEquals(0, level.trainProgress[1]);
		assertEquals(20000 - GameTables.getTrainPrice(0) - GameTables.getTrainPrice(1), level.getMoney());
		Host.shown("train_fail", 1);
	}

	void train(int... keys) throws Exception {
		GameView2.TrainMenu menu = game.new TrainMenu(game);
		// Clearing the recorded calls makes each Host.shown count after this call cover only this
		// run.
		Host.utils.clearInvocations();
		play(menu::runTrain, keys);
	}

	@Test
	void developAddsTenForEachHit() throws Exception {
		GameLevel level = level();
		GameView2.DevelopMenu menu = game.new DevelopMenu(game);
		Host.utils.clearInvocations();
		play(menu::runDevelop, -5, -2, -5, -5, -7);
		Host.shown("develop_nolevel", 1);
		level.shopLevel = 2;
		level.outfitProgress[1] = 80;
		menu = game.new DevelopMenu(game);
		play(menu::runDevelop, -5, -2, -5, -3, -5, -5, 0, -5);
		assertEquals(100, level.outfitProgress[1]);
		assertEquals(20000 - GameTables.getDevelopPrice(1), level.getMoney());
		Host.shown("develop_ok", 1);
	}

	/** Runs a screen; a 0 among the keys hands over to a player who hits the mini-game's zone. */
	void play(Runnable screen, int... keys) throws Exception {
		// Keys up to the first 0 go out at once; without a 0 the helper thread ends there.
		int zero = 0;
		while (zero < keys.length && keys[zero] != 0) zero++;
		final int split = zero;
		int[] before = java.util.Arrays.copyOf(keys, split);
		int[] after = split < keys.length ? java.util.Arrays.copyOfRange(keys, split + 1, keys.length) : new int[0];
		Thread t = new Thread(() -> {
			try {
				Host.keys(before).join();
				if (split == keys.length) return;
				boolean armed = true;
				// The mini-game counts as over once the game thread's stack shows MessageBox.show,
				// which is polled every 5 ms.
				while (!java.util.Arrays.toString(Host.game.getStackTrace()).contains("MessageBox.show")) {
					int x = sliderX;
					// Fire goes out once while the slider is at x 104 to 136 with no key pending,
					// and rearms only after it leaves 80 to 160: x 120 fires, 150 waits, 170
					// rearms.
					if (armed && x >= 104 && x <= 136 && Host.pending() == 0) {
						view.keyPressed(-5);
						armed = false;
					}
					if (x < 80 || x > 160) armed = true;
					Host.sleep(5);
				}
				Host.keys(after).join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		t.setDaemon(true);
		t.start();
		// The screen runs on this thread while the helper sends keys; a helper still alive after 5
		// s means a key was never read.
		screen.run();
		t.join(5000);
		assertFalse(t.isAlive(), "a key was not read");
	}

	@Test
	void changeOutfitsStepsThroughDevelopedOnes() throws Exception {
		GameLevel level = level();
		level.pets.removeAllElements();
		input(-5);
		while (game.beforeMenu != null) game.tick();
		input(-4);
		input(-4);
		input(-4);
		view.keyPressed(-5);
		GameView2.frameCount = 0;
		Host.play(game::handleInput, -5);
		Host.shown("nogirl", 1);

		level.addPet(new Pet((byte) 2));
		level.addPet(new Pet((byte) 5));
		level.outfitProgress[3] = 100;
		level.outfitProgress[7] = 100;
		GameView2.ClothesPicker picker = game.new ClothesPicker(game);
		// With outfits 3 and 7 developed, the keys give the first girl body 7 and the second body
		// 3, and leave girl 1 selected.
		Host.play(picker::runClothes, -5, -6, -4, -4, -4, -3, -2, -4, -7);
		Pet first = (Pet) level.pets.elementAt(0);
		Pet second = (Pet) level.pets.elementAt(1);
		assertEquals(7, first.bodyType);
		assertEquals(3, second.bodyType);
		assertEquals(1, picker.selected);
		assertEquals(80, MusicPlayer.volume);
		assertSame(picker.bigHead, picker.bigBody.nextAnim);
		picker.bigHead.setVisible(true);
		picker.drawClothes();
		assertFalse(picker.bigHead.isVisible(), "the head was drawn between the body's parts");
	}

	@Test
	void goalListScrollsWithinItsFourteenGoals() throws Exception {
		GameView2.GoalList list = game.new GoalList(game);
		int[][] steps = {{-5, 0, 0}, {-1, 0, 0}, {-2, 1, 0}, {-2, 2, 0}, {-2, 3, 0}, {-2, 4, 0},
				{-2, 5, 0}, {-2, 6, 1}};
		// Each row is key, expected cursor and expected scroll offset; up at 0 does not wrap, and
		// the window moves only once the cursor passes 5, reaching offset 1 at cursor 6.
		for (int[] step : steps) goalKey(list, step[0], step[1], step[2]);
		assertNull(list.explainImage);
		// Down stops at goal 13 with offset 8 = 14 - 6, so six rows show; going up keeps offset 8
		// until the cursor reaches 7.
		for (int i = 7; i < 20; i++) goalKey(list, -2, Math.min(i, 13), Math.min(i, 13) - 5);
		for (int i = 12; i >= 8; i--) goalKey(list, -1, i, 8);
		goalKey(list, -1, 7, 7);
		list.drawGoalList();
		goalKey(list, -6, 7, 7);
		assertEquals(80, MusicPlayer.volume);
		goalKey(list, -7, 7, 7);
		assertTrue(list.finished);
	}

	void goalKey(GameView2.GoalList list, int key, int cursor, int offset) {
		list.frameTicks = 1;
		view.keyPressed(key);
		list.handleGoalKeys();
		assertEquals(cursor, list.cursor, "cursor after " + key);
		assertEquals(offset, list.scrollOffset, "offset after " + key);
	}

	@Test
	void leavingAsksFirstAndNoGoesOn() throws Exception {
		Host.play(game::runGameLoop, -5, -5, -7, -5, -7, -3, -5);
		Host.shown("gamestart", 1);
		assertTrue(game.exitRequested);
	}

	@Test
	void anIdleGirlLeavesAndThenAGirlIsNeeded() throws Exception {
		((Pet) level().pets.elementAt(0)).tick = GameTables.leaveTicks + 1;
		GameView2.frameCount = 998;
		Host.play(game::runGameLoop, -5, -5, -5, -5, -7, -3, -5);
		assertEquals(0, level().pets.size());
		Host.shown("tip_keepemploye", 1);
		Host.shown("needgirl", 1);
	}

	@Test
	void debugKeysOnlyWhenDebugModeIsSet() {
		GameLevel level = level();
		// Key codes 49, 51, 55 and 57 are the digits 1, 3, 7 and 9; with debugMode off they do
		// nothing, and with it on they add 10000 money, raise score to at least 10000 and set all
		// ten training and outfit values to 100.
		for (int key : new int[] {49, 51, 55, 57}) input(key);
		assertEquals(20000, level.getMoney());
		assertEquals(0, level.trainProgress[4]);
		view.debugMode = true;
		for (int key : new int[] {49, 51, 55, 57}) input(key);
		view.debugMode = false;
		assertEquals(30000, level.getMoney());
		assertTrue(level.getScore() >= 10000);
		for (int i = 0; i < 10; i++) {
			assertEquals(100, level.trainProgress[i]);
			assertEquals(100, level.outfitProgress[i]);
		}
	}

	@Test
	void scrollingStaysOnTheMapAndTheLeftSoftKeyStepsTheVolume() {
		assertEquals(0, game.clampScroll(0));
		// 350 maps to -230, 1000 stops at the -240 bound, and 0 stays at 0.
		assertEquals(-230, game.clampScroll(350));
		assertEquals(-240, game.clampScroll(1000));
		game.scrollTarget = 8;
		display(-3);
		assertEquals(0, game.scrollTarget);
		game.scrollTarget = 460;
		display(-4);
		assertEquals(464, game.scrollTarget);
		int x = game.scrollX;
		game.updateScroll();
		// updateScroll moves scrollX a tenth of the remaining distance to the clamped target,
		// using integer division.
		assertEquals(x + (game.clampScroll(464) - x) / 10, game.scrollX);
		int[] volumes = new int[4];
		for (int i = 0; i < 4; i++) {
			input(-6);
			volumes[i] = MusicPlayer.volume;
		}
		assertArrayEquals(new int[] {80, 100, 0, 20}, volumes);
	}

	/** A key that goes through the Display, as the phone's keypad sends it. */
	void display(int key) {
		// Keys sent through the Display access go through the platform's key handling; the release
		// and clearKeys afterwards keep the key from staying held.
		MIDletBridge.getMIDletAccess(Host.midlet).getDisplayAccess().keyPressed(key);
		GameView2.frameCount = 1;
		game.handleInput();
		MIDletBridge.getMIDletAccess(Host.midlet).getDisplayAccess().keyReleased(key);
		view.clearKeys();
	}
}
