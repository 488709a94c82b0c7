/*
 * Runs the in-game screen of a shop-management game. A blocking loop updates the level state,
 * paints the map and HUD, reads keys and opens modal sub-screens (hiring, training, outfit
 * development, outfit picking, goal list, level-up, message boxes). Each sub-screen runs its own
 * loop on the same Graphics and the same GameView. They share gameState, the music player, the
 * static frameCount and barDown's frame, which marks whether the menu is open. A separate startup
 * path takes a MIDlet. It decrypts and hash-checks the "/_bb" resource into strings and a splash
 * image, paints the splash for runLength ms, then raises runState, which gates nowMillis,
 * openResource and currentDisplayable.
 */
package core;

import java.io.IOException;
import java.io.InputStream;

import app.anim.Animation;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class GameView2 extends Canvas implements Tickable, Runnable {
	public byte mode = 0;
	public byte phase = 1;

	/**
	 * Supplies key states, the paused flag, clearKeys and flushGraphics; every loop in this class
	 * reads input from it and flushes its drawing to it.
	 */
	GameView screen;
	/**
	 * The single Graphics all drawing goes through; nothing is visible until a loop calls
	 * screen.flushGraphics.
	 */
	Graphics graphics;

	/**
	 * Horizontal map offset passed to gameState.paint; clampScroll keeps it between GameView.width
	 * - mapWidth and 0.
	 */
	int scrollX;
	int mapTop;
	/**
	 * Map x coordinate the view should centre on; left/right moves it 16 px and updateScroll eases
	 * scrollX toward it.
	 */
	int scrollTarget = 350;

	int tickCounter;

	GameLevel gameState;
	/**
	 * Menu-opening animation; while non-null, tick draws it instead of menuAnim, and the select
	 * key restarts it instead of running a menu entry.
	 */
	Animation beforeMenu;
	/**
	 * Frames 1..5 highlight menu entries 0..4, so the frame is always menuIndex+1.
	 */
	Animation menuAnim;
	int menuIndex;

	/**
	 * Digit strips loaded in initGame and drawn by ScreenPainter.drawDigits for money, shop level
	 * and score.
	 */
	public static Sprite moneyDigits;
	public static Sprite scoreDigits;
	/**
	 * barDown's currentFrame doubles as a mode flag: 1 means the map can be scrolled and exit
	 * asked, 0 means the menu is open.
	 */
	Animation barUp;
	Animation barDown;
	/**
	 * Set only by a confirmed exit; ends runGameLoop's while loop.
	 */
	boolean exitRequested;
	MusicPlayer music;
	/**
	 * Static per-frame counter advanced by runGameLoop; handleInput throttles on it, and
	 * EmployMenu also advances it as its own key throttle.
	 */
	public static int frameCount;
	boolean isNewGame;
	/**
	 * Per-call flags, one per unlockedFlags entry, true only for goals reached in the current
	 * updateGoals call.
	 */
	boolean[] goalDone = new boolean[14];
	/**
	 * Corner images loaded lazily by tick and drawHud; background is set back to null on a
	 * confirmed exit.
	 */
	Image background = null;
	Image overlay = null;

	/**
	 * Starts a new game; isNewGame makes runGameLoop show the two start messages instead of the
	 * continue message.
	 */
	public GameView2(GameView screen, Graphics g) {
		this.screen = screen;
		graphics = g;
		isNewGame = true;
		initGame(null);
	}

	/**
	 * Restores from saved bytes; isNewGame stays false, so runGameLoop shows the continue message.
	 */
	public GameView2(GameView screen, Graphics g, byte[] saveData) {
		this.screen = screen;
		graphics = g;
		initGame(saveData);		
	}

	/**
	 * Builds the level from saveData, or a fresh level with one pet of type 0 when it is null,
	 * then loads UI assets and starts the game music. GameView.width must be 176 or 240: any other
	 * width leaves barDown null and the setOrigin call below throws a NullPointerException.
	 */
	public void initGame(byte[] saveData) {
		if(saveData == null) {
			gameState = new GameLevel();
			gameState.addPet(new Pet((byte)0));
		} else {
			gameState = new GameLevel(saveData);
		}

		menuAnim = Animation.load("menu");
		menuAnim.setOrigin(Utils.centerOffsetX(menuAnim.getWidth()),
			Utils.centerOffsetY(menuAnim.getHeight()));

		if(GameView.width == 176) {
			barUp = Animation.load("176barup");
			barDown = Animation.load("176bardown");
		} else if(GameView.width == 240) {
			barUp = Animation.load("240barup");
			barDown = Animation.load("240bardown");
		}

		// Anchors the lower bar to the screen bottom; for example a 20-pixel bar on a 220-pixel
		// screen gets origin y 200.
		barDown.setOrigin(0, GameView.height-barDown.getHeight());

		moneyDigits = Utils.createSprite("/images/money_number.png", 12, 1);
		scoreDigits = Utils.createSprite("/images/rep_number.png", 12, 1);

		// Frame 1 starts the game with the menu closed and the map scrollable.
		barDown.setFrame(1);

		// Centres the map vertically; a 220-pixel screen and a 180-pixel map give mapTop 20.
		mapTop = (GameView.height - gameState.map.getHeight()) / 2;
		music = new MusicPlayer("/music/game.mid");
		music.load(-1);
		music.play();

		// Snaps scrollX to the clamped target at once, so the first frame does not ease in from
		// offset 0.
		setScroll(scrollTarget);
	}
	
	/**
	 * Blocks until exitRequested is set or an exception escapes. Each frame runs goals, update,
	 * paint and input, then flushes and pads to about 30 ms, so any change to the order of these
	 * steps changes which state each frame shows.
	 */
	public void runGameLoop() {
		ScreenPainter.showLoadingDark(graphics, this, new int[GameView.width], 10);
		try {
			// Paints one frame first so the opening message boxes appear over the scene instead of
			// over the loading screen.
			tick();
			if(isNewGame) {
				new MessageBox(Utils.loadImage("/images/text/gamestart.png"), null).show();
				new MessageBox(Utils.loadImage("/images/text/gamestart2.png"), null).show();
			} else {
				new MessageBox(Utils.loadImage("/images/text/continue.png"), null).show();
			}
			while(!exitRequested) {
				// Pause screen: draws the prompt string centred on black and closes the player.
				// Any key then recreates the player from MusicPlayer.lastFileName and loopCount,
				// so the track that was playing resumes; the sub-screen loops below repeat this
				// block.
				if(screen.paused == true) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, GameView.width, GameView.height);
					graphics.setColor(0xffffff);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 
						GameView.width/2 - graphics.getFont().stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed")/2, 
						GameView.height/2 - graphics.getFont().getHeight()/2, 0);
					if(music != null) {
						music.closePlayer();
					}
					// clearKeys after resuming stops the key that ended the pause from also acting
					// in the next frame.
					if(screen.getKeyStates() != 0) {
						music = new MusicPlayer(MusicPlayer.lastFileName);
						music.load(MusicPlayer.loopCount);
						music.play();
						screen.paused = false;
						screen.clearKeys();
					}
					Utils.sleep(30);
					continue;
				}

				// Runs before update, so goal messages for progress made last frame show before
				// this frame's changes.
				updateGoals();

				++frameCount;

				// Only update, paint and input are timed; the goal and level-up dialogs run
				// outside this window and do not shorten the next sleep.
				long last = nowMillis();
				gameState.update();

				tick();

				handleInput();
				screen.flushGraphics();

				long time = nowMillis()-last;
				// Pads each frame to 30 ms; a frame that takes longer than 30 ms gets no sleep and
				// no catch-up.
				if(time < 30) {
					Utils.sleep((int)(30-time));
				}

				int levelOffset = GameTables.levelFromScore(gameState.getScore());
				// shopLevel only rises. Each jump of the score-derived level runs the level-up
				// screen once.
				if(levelOffset > gameState.shopLevel) {
					gameState.shopLevel = levelOffset;
					new LevelUpBox(this, gameState.shopLevel).runLevelUp();
				}

				// Iterates backwards so removing a pet does not skip the next one.
				for(int i=gameState.pets.size()-1; i>=0; i--) {
					// A pet is only removed when both its targets are null, so a pet still busy
					// past leaveTicks stays until it is free.
					Pet girl = (Pet)gameState.pets.elementAt(i);
					if(girl.tick > GameTables.leaveTicks) {
						// Only pets with neither a target nor a pending one are removed once
						// their tick passes leaveTicks.
						if(girl.target == null && girl.pendingTarget == null) {
							// Name sprite frame petType*2 picks this pet's name, the same frame
							// scheme EmployMenu and ClothesPicker use.
							Sprite ts = Utils.createSprite("/images/girl/girlname.png", 2, 15);
							ts.setPosition(114, 58);
							ts.setFrame(girl.petType*2);
							new MessageBox(Utils.loadImage("/images/text/tip_keepemploye.png"), ts).show();
							// indexOf returns i here, because pets is walked from the end and only
							// the element at i has been removed so far.
							gameState.pets.removeElementAt(gameState.pets.indexOf(girl));
						}
					}
				}

				// Equality makes this a one-time prompt: it fires only when frame 1000 arrives
				// with no pets.
				if(gameState.pets.size() == 0 && frameCount == 1000) {
					new MessageBox(Utils.loadImage("/images/text/needgirl.png"), null).show();
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
		music.closePlayer();
		ScreenPainter.showLoadingScreen(graphics, new int[GameView.width], 10);
	}

	/**
	 * Sets goalDone[i] only in the call where flag i flips from false to true, because flags
	 * already true skip their block. For example, score going from 4990 to 5010 sets flag 0 and
	 * goalDone[0]; on the next call flag 0 is true, the block is skipped and goalDone[0] stays
	 * false, so each goal's message shows once.
	 */
	void updateGoals() {
		for(int i=0; i<goalDone.length; ++i) {
			goalDone[i] = false;
		}

		// Flags 0..2 are score thresholds and 3..5 money thresholds; once set they are never
		// cleared here.
		if(gameState.unlockedFlags[0] == false) {
			if(gameState.getScore() >= 5000) {
				gameState.unlockedFlags[0] = true;
			}
			goalDone[0] = gameState.unlockedFlags[0];
		}
		if(gameState.unlockedFlags[1] == false) {
			if(gameState.getScore() >= 10000) {
				gameState.unlockedFlags[1] = true;
			}
			goalDone[1] = gameState.unlockedFlags[1];
		}
		if(gameState.unlockedFlags[2] == false) {
			if(gameState.getScore() >= 30000) {
				gameState.unlockedFlags[2] = true;
			}
			goalDone[2] = gameState.unlockedFlags[2];
		}

		if(gameState.unlockedFlags[3] == false) {
			if(gameState.getMoney() >= 50000) {
				gameState.unlockedFlags[3] = true;
			}
			goalDone[3] = gameState.unlockedFlags[3];
		}
		if(gameState.unlockedFlags[4] == false) {
			if(gameState.getMoney() >= 100000) {
				gameState.unlockedFlags[4] = true;
			}
			goalDone[4] = gameState.unlockedFlags[4];
		}
		if(gameState.unlockedFlags[5] == false) {
			if(gameState.getMoney() >= 200000) {
				gameState.unlockedFlags[5] = true;
			}
			goalDone[5] = gameState.unlockedFlags[5];
		}

		// Flags 6..13 are set optimistically and cleared by the first progress entry below 100.
		// The ranges are 1..3, 1..4, 4..6, 5..7, 7..9, 8..9, and 0..9 for both progress arrays.
		if(gameState.unlockedFlags[6] == false) {
			gameState.unlockedFlags[6] = true;
			for(int i=1; i<=3; ++i) {
				if(gameState.trainProgress[i] < 100) {
					gameState.unlockedFlags[6] = false;
					break;
				}
			}
			goalDone[6] = gameState.unlockedFlags[6];
		}
		if(gameState.unlockedFlags[7] == false) {
			gameState.unlockedFlags[7] = true;
			for(int i=1; i<=4; ++i) {
				if(gameState.outfitProgress[i] < 100) {
					gameState.unlockedFlags[7] = false;
					break;
				}
			}
			goalDone[7] = gameState.unlockedFlags[7];
		}

		if(gameState.unlockedFlags[8] == false) {
			gameState.unlockedFlags[8] = true;
			for(int i=4; i<=6; ++i) {
				if(gameState.trainProgress[i] < 100) {
					gameState.unlockedFlags[8] = false;
					break;
				}
			}
			goalDone[8] = gameState.unlockedFlags[8];
		}
		if(gameState.unlockedFlags[9] == false) {
			gameState.unlockedFlags[9] = true;
			for(int i=5; i<=7; ++i) {
				if(gameState.outfitProgress[i] < 100) {
					gameState.unlockedFlags[9] = false;
					break;
				}
			}
			goalDone[9] = gameState.unlockedFlags[9];
		}

		if(gameState.unlockedFlags[10] == false) {
			gameState.unlockedFlags[10] = true;
			for(int i=7; i<=9; ++i) {
				if(gameState.trainProgress[i] < 100) {
					gameState.unlockedFlags[10] = false;
					break;
				}
			}
			goalDone[10] = gameState.unlockedFlags[10];
		}
		if(gameState.unlockedFlags[11] == false) {
			gameState.unlockedFlags[11] = true;
			for(int i=8; i<=9; ++i) {
				if(gameState.outfitProgress[i] < 100) {
					gameState.unlockedFlags[11] = false;
					break;
				}
			}
			goalDone[11] = gameState.unlockedFlags[11];
		}

		if(gameState.unlockedFlags[12] == false) {
			gameState.unlockedFlags[12] = true;
			for(int i=0; i<=9; ++i) {
				if(gameState.trainProgress[i] < 100) {
					gameState.unlockedFlags[12] = false;
					break;
				}
			}
			goalDone[12] = gameState.unlockedFlags[12];
		}
		if(gameState.unlockedFlags[13] == false) {
			gameState.unlockedFlags[13] = true;
			for(int i=0; i<=9; ++i) {
				if(gameState.outfitProgress[i] < 100) {
					gameState.unlockedFlags[13] = false;
					break;
				}
			}
			goalDone[13] = gameState.unlockedFlags[13];
		}
		// Shows one message per goal reached this call, using text_goal frame index; the sprite
		// position is relative to the box, since the two-argument MessageBox shifts it by the
		// girlRect origin.
		for(int index=0; index<goalDone.length; ++index) {
			if(goalDone[index]) {
				Sprite sprite = Utils.createSprite("/images/text/text_goal.png", 1, 14);
				sprite.setPosition(82, 70);
				sprite.setFrame(index);
				Image bg = Utils.loadImage("/images/text/tip_goal.png");
				new MessageBox(bg, sprite).show();
			}
		}
	}


	/**
	 * With the menu open, keys are read only on every fifth frame, which slows menu navigation;
	 * with the map showing they are read every frame.
	 */
	void handleInput() {
		if(barDown.currentFrame == 0 && (frameCount % 5) != 0) return;

		int keyCode = screen.getKeyStates();

		/* debug code */
		if(screen.debugMode) {
			if(keyCode == Canvas.KEY_NUM0) {
				gameState.serveCustomers();
			} else if(keyCode == Canvas.KEY_NUM1) {
				gameState.addMoney(10000);
			} else if(keyCode == Canvas.KEY_NUM3) {
				gameState.addScore(10000);
			} else if(keyCode == Canvas.KEY_NUM7) {
				for(int i=0; i<gameState.trainProgress.length; ++i) {
					gameState.trainProgress[i] = 100;
				}
			} else if(keyCode == Canvas.KEY_NUM9) {
				for(int i=0; i<gameState.outfitProgress.length; ++i) {
					gameState.outfitProgress[i] = 100;
				}
			}
		}
		// -6 steps the volume in every mode; all the key checks below compare the single value
		// returned by getKeyStates.
		if(keyCode == -6) {
			stepVolume();
		} else if (keyCode == -7) {
			if(barDown.currentFrame == 1) {
				Animation anim = Animation.load("isexit");
				anim.setOrigin(Utils.centerOffsetX(anim.getWidth()),
					Utils.centerOffsetY(anim.getHeight())+50);
				// A confirmed exit ends the loop after this frame; background is cleared so it is
				// reloaded if the view is used again.
				if(runConfirm(anim)) {
					background = null;
					exitRequested = true;
				}
			} else if(barDown.currentFrame == 0) {
				barDown.setFrame(1);
			}
			
		} else if(keyCode == -5) {

			// Select runs the highlighted entry only once the menu is open and its opening
			// animation has finished; otherwise it starts that animation and opens the menu on
			// entry 0.
			if(barDown.currentFrame == 0 && beforeMenu == null) {
				switch(menuIndex) {
				case 0:
					new EmployMenu(this).runEmploy();
					break;
				case 1:
					new TrainMenu(this).runTrain();
					break;
				case 2:
					new DevelopMenu(this).runDevelop();
					break;
				case 3:
					if(gameState.pets.size() > 0) {
						new ClothesPicker(this).runClothes();
					} else {
						new MessageBox(Utils.loadImage("/images/text/nogirl.png"), null).show();
					}
					break;
				case 4:
					new GoalList(this).runGoalList();
					break;
				}
				// After any entry returns, the menu is closed and the game saved, even when the
				// entry changed nothing.
				barDown.setFrame(0);
				Utils.saveRecord("save", gameState.saveState(), 1);
			} else {
				beforeMenu = Animation.load("beforemenu");
				beforeMenu.setOrigin(Utils.centerOffsetX(beforeMenu.getWidth()),
					Utils.centerOffsetY(beforeMenu.getHeight()));
				barDown.setFrame(0);
				menuIndex = 0;
				menuAnim.setFrame(menuIndex+1);
				// Clears keys so the press that opened the menu does not also select entry 0 on
				// the next read.
				screen.clearKeys();
			}
		} else if(keyCode == -3) {
			if(barDown.currentFrame == 0) {
				// Adding 5 keeps the value non-negative before the modulo: from entry 0, (0-1+5)%5
				// gives 4.
				menuIndex = (menuIndex - 1 + 5) % 5;
				menuAnim.setFrame(menuIndex+1);
			}
		} else if(keyCode == -4) {
			if(barDown.currentFrame == 0) {
				menuIndex = (menuIndex + 1) % 5;
				menuAnim.setFrame(menuIndex+1);
			}
		}

		// Scrolling uses a second read through pollKey and works only while the map shows.
		keyCode = screen.pollKey();
		if(keyCode == GameCanvas.LEFT_PRESSED) {
			if(barDown.currentFrame == 1) {
				scrollTarget -= 16;
				if(scrollTarget < 0) scrollTarget = 0;
			}
		} else if(keyCode == GameCanvas.RIGHT_PRESSED) {
			if(barDown.currentFrame == 1) {
				scrollTarget += 16;
				// Stops the target 16 px before the map's right edge; clampScroll then limits the
				// offset that is actually drawn.
				if(scrollTarget > gameState.getMapWidth() - 16) {
					scrollTarget = gameState.getMapWidth() - 16;
				}
			}
		}
	}
	
	/**
	 * Paints a full frame without flushing: clear, map at the current scroll, HUD, corner image,
	 * then the menu layer. Callers flush, and sub-screens call it to repaint the scene behind
	 * them. It never calls gameState.update, so the simulation does not advance.
	 */
	public void tick() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameView.width, GameView.height);
		
		gameState.paint(graphics, scrollX, mapTop);

		drawHud();

		if(background == null) {
			try {
				background = Image.createImage("/26.png");
			} catch (IOException e) { e.printStackTrace(); }
		}
		graphics.drawImage(background, GameView.width-background.getWidth()-2,
			GameView.height-background.getHeight()-2, 0);
		
		if(beforeMenu != null) {
			beforeMenu.draw(graphics);
			beforeMenu.nextFrame();
			// Clears the animation after its last frame is drawn, so later ticks draw the static
			// menuAnim instead.
			if(beforeMenu.currentFrame == beforeMenu.getFrameCount()-1) {
				beforeMenu = null;
			}
		} else {
			if(barDown.currentFrame == 0) {
				menuAnim.draw(graphics);
			}
		}

		// Eases the scroll after drawing, so the movement shows on the next frame.
		updateScroll();
	}

	/* draw hud */
	void drawHud() {
		barUp.draw(graphics);
		if(overlay == null) {
			try {
				overlay = Image.createImage("/27.png");
			} catch (IOException e) { e.printStackTrace(); }
		}
		graphics.drawImage(overlay, 148, 1, 0);

		ScreenPainter.drawDigits(graphics, moneyDigits, gameState.getMoney(),
			moneyDigits.getWidth()*7, 4);

		ScreenPainter.drawDigits(graphics, scoreDigits, gameState.getScore(),
			GameView.width-(scoreDigits.getWidth()+1), 4);

		ScreenPainter.drawDigits(graphics, moneyDigits, gameState.shopLevel,
			GameView.width-moneyDigits.getWidth()*8 + 3, 4);

		barDown.draw(graphics);

		graphics.setColor(0xffe955);
		// Draws volume/20 bars, each one pixel taller. Volume cycles 0,20,...,100 via
		// stepVolume.
		for(int i=0; i<MusicPlayer.volume/20; ++i) {
			// All bars share a bottom edge: y is height-10-i and the height 5+i, so for i=2 the
			// bar runs from height-12 to height-5, at x 29.
			graphics.fillRect(15+i*(5+2), GameView.height-15+5-i, 5, 5+i);
		}
		
	}

	void stepVolume() {
		// Wraps after 100: (100+20)%120 is 0, so the steps are 0, 20, 40, 60, 80, 100, 0.
		music.setVolume((MusicPlayer.volume + 20) % 120);
	} 

	/**
	 * Modal yes/no prompt drawn over the last painted scene. Frame 1 is the default choice, -3
	 * picks frame 0 and -4 frame 1, and select returns true only when frame 0 is chosen. There is
	 * no cancel key, so the loop runs until select is pressed.
	 */
	boolean runConfirm(Animation confirm) {
		screen.clearKeys();
		confirm.setFrame(1);
		for(;;) {
			if(screen.paused == true) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, GameView.width, GameView.height);
				graphics.setColor(0xffffff);
				graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 
					GameView.width/2 - graphics.getFont().stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed")/2, 
					GameView.height/2 - graphics.getFont().getHeight()/2, 0);
				if(music != null) {
					music.closePlayer();
				}
				if(screen.getKeyStates() != 0) {
					music = new MusicPlayer(MusicPlayer.lastFileName);
					music.load(MusicPlayer.loopCount);
					music.play();
					screen.paused = false;
					// The box draws only itself each frame, so the scene is repainted once after a
					// pause, before the box is drawn again.
					tick();
					screen.clearKeys();
				}
				Utils.sleep(30);
				continue;
			}

			confirm.draw(graphics);
			screen.flushGraphics();

			int keyCode = screen.getKeyStates();
			if(keyCode == -3) {
				confirm.setFrame(0);
			} else if(keyCode == -4) {
				confirm.setFrame(1);
			} else if(keyCode == -5) {
				screen.clearKeys();
				if(confirm.currentFrame == 0) {
					return true;
				}
				return false;
			}
		}
	}

	/**
	 * Moves a tenth of the remaining gap each frame, truncating toward zero. From 0 toward -100 it
	 * goes -10, -19, -27 and so on, and stops once within 9 px of the target, because gaps under
	 * 10 divide to 0.
	 */
	public void updateScroll() {
		int clamped = clampScroll(scrollTarget);
		scrollX += (clamped-scrollX)/10;
	}

	/**
	 * The y argument is ignored; only the horizontal scroll is set.
	 */
	public void scrollTo(int x, int y) {
		setScroll(x);
	}

	/* set position for scrollX */
	public void setScroll(int target) {
		scrollX = clampScroll(target);
	}

	/**
	 * Turns a map x to centre into a draw offset: width/2 - position, capped at 0 so the map's
	 * left edge is never passed and at width - mapWidth for the right edge. With width 240 and
	 * mapWidth 600, position 350 gives -230 and position 50 gives 0.
	 */
	public int clampScroll(int position) {
		return Math.max(Math.min(GameView.width/2-position, 0), GameView.width - gameState.getMapWidth());
	}

	/**
	 * Timing mini-game: a slider bounces across sliderRange pixels, and select counts a hit while
	 * it lies in a centred zone zoneWidth percent wide. runMiniGame returns the hit count when the
	 * target is met or time runs out, and 0 when -7 ends it.
	 */
	class MiniGame {
		int keyTicks = 0;
		boolean finished;
		Animation bigRect;
		Animation littleGame;
		Animation girlRect;
		Sprite numberSprite;
		Image startImage;
		Sprite hitNumbers;
		int hits;
		int target;
		int sliderPos;

		/**
		 * Per-frame slider movement; the bounce logic below resets it to +4 or -4 at each end.
		 */
		int sliderStep = 1;
		long timeLeft = 20*1000;
		/**
		 * Zone width as a percent of sliderRange; the constructor overrides it per item.
		 */
		int zoneWidth = 33;
		int sliderRange = 146;

		Image tipImage;
		GameView2 owner;
		/**
		 * Countdown in ms before the slider moves; drawMiniGame shows it as a digit every 500 ms,
		 * then the start image.
		 */
		long startDelay = 2000;
		/**
		 * Allows one hit per sweep; reset when the slider reaches either end.
		 */
		boolean canHit = true;
		boolean flashing;
		int flashTicks;

		MiniGame(GameView2 gv, Animation lg, Animation br, Animation gr, int needCount, int zoneWidth, int time) {
			owner = gv;
			bigRect = br;
			girlRect = gr;
			target = needCount;
			this.zoneWidth = zoneWidth;
			timeLeft = time;
			// The tip image shows first; the first select dismisses it and only later presses can
			// score.
			tipImage = Utils.loadImage("/images/text/tip_littlegame.png");

			littleGame = lg;
			littleGame.setOrigin(Utils.centerOffsetX(littleGame.getWidth()),
				Utils.centerOffsetY(littleGame.getHeight()));
			hitNumbers = Utils.createSprite("/images/hit_number.png", 10, 1);
			numberSprite = Utils.createSprite("/images/littlegamenumber.png", 3, 1);
			numberSprite.setPosition(Utils.centerOffsetX(numberSprite.getWidth()), 
				Utils.centerOffsetY(numberSprite.getHeight()));
			startImage = Utils.loadImage("/images/littlegamestart.png");
		}

		/**
		 * Blocks until finished is set or a result is ready. The select that dismisses the tip is
		 * the only input needed before play.
		 */
		int runMiniGame() {
			for(;;) {
				if(finished) return 0;

				if(screen.paused == true) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, GameView.width, GameView.height);
					graphics.setColor(0xffffff);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 
						GameView.width/2 - graphics.getFont().stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed")/2, 
						GameView.height/2 - graphics.getFont().getHeight()/2, 0);
					if(music != null) {
						music.closePlayer();
					}
					if(screen.getKeyStates() != 0) {
						music = new MusicPlayer(MusicPlayer.lastFileName);
						music.load(MusicPlayer.loopCount);
						music.play();
						owner.tick();
						screen.paused = false;
						screen.clearKeys();
					}
					Utils.sleep(30);
					continue;
				}

				long time1 = nowMillis();
				
				handleMiniKeys();
				drawMiniGame();
				
				screen.flushGraphics();

				long last = nowMillis() - time1;
				if(last < 30) {
					Utils.sleep((int)(30-last));
					// A short frame counts as exactly 30 ms of game time; a longer one counts its
					// real duration.
					last = 30;
				}
				
				// The clock and target are checked only after the start countdown, so hits cannot
				// end the game during it.
				if(startDelay <= 0) {
					timeLeft -= last;
					if(timeLeft <= 0) {
						return hits;
					}
					if(hits >= target) {
						return hits;
					}
				} else {
					startDelay -= last;
				}
			}
		}

		Image cachedImage = null;
		
		void drawMiniGame() {
			owner.drawHud();
			bigRect.draw(graphics);

			// Colour of the target zone; it turns white while the hit flash plays.
			int slideColor = 0xf9c962;
			if(tipImage != null) {
				girlRect.draw(graphics);
				graphics.drawImage(tipImage, girlRect.getOriginX()+82, 
					girlRect.getOriginY()+58, 0);
			} else {
				if(flashing) {
					slideColor = 0xffffff;
					// Advances the flash animation every fifth frame; reaching its last frame
					// rewinds it to 0 and ends the flash.
					if(++flashTicks % 5 == 0) {
						littleGame.nextFrame();
						if(littleGame.currentFrame == littleGame.getFrameCount()-1) {
							littleGame.setFrame(0);
							flashing = false;
						}
					}
				}
				littleGame.draw(graphics);

				ScreenPainter.drawDigits(graphics, hitNumbers, hits,
					littleGame.getOriginX()+95, littleGame.getOriginY()+71);
				ScreenPainter.drawDigits(graphics, hitNumbers, target,
					littleGame.getOriginX()+125, littleGame.getOriginY()+71);
				ScreenPainter.drawDigits(graphics, hitNumbers, (int)(timeLeft/1000),
					littleGame.getOriginX()+116, littleGame.getOriginY()+122);


				// draw color box
				graphics.setColor(slideColor);
				// Zone width in pixels: 146*33/100 = 48 with the default zoneWidth.
				int width = sliderRange*zoneWidth/100;
				int x = Utils.centerOffsetX(width);

				graphics.fillRect(x, littleGame.getOriginY()+44, 
					width, 10);

				if(startDelay <= 0) {
					// draw slider			
					graphics.setColor(0xe73131);
					// Bounces at the ends and re-arms canHit: from 0 the slider moves in steps of
					// 4 up to 144, is clamped to 146, then comes back down 142, 138 and so on to 2
					// and is clamped to 0.
					if(sliderPos >= sliderRange) {
						sliderStep = -4;
						canHit = true;
					} else if(sliderPos <= 0) {
						sliderStep = 4;
						canHit = true;
					}
					sliderPos += sliderStep;

					if(sliderPos > sliderRange) sliderPos = sliderRange;
					if(sliderPos < 0) sliderPos = 0;

					
					graphics.fillRect(littleGame.getOriginX()+15+sliderPos, 
						littleGame.getOriginY()+44, 2, 10);

					if(sliderPos == 0) {
						canHit = true;
					}
					
				} else {
					// Countdown digit: startDelay/500 - 1 picks the frame while at least 500 ms
					// remain, so 1200 ms shows frame 1; under 500 ms the start image shows.
					int frame = (int)(startDelay / 500);
					if(frame > 0) {
						numberSprite.setFrame(frame-1);
						numberSprite.paint(graphics);
					} else {
						graphics.drawImage(startImage, 
							Utils.centerOffsetX(startImage.getWidth()), 
							Utils.centerOffsetY(startImage.getHeight()), 0);
					}
				}
			}

			
			owner.menuAnim.draw(graphics);
			if(cachedImage == null) {
				try {
					cachedImage = Image.createImage("/25.png");
				} catch (IOException e) { e.printStackTrace(); }
			}
			graphics.drawImage(cachedImage, GameView.width-cachedImage.getWidth()-2, 
				GameView.height-cachedImage.getHeight()-2, 0);
		}

		void handleMiniKeys() {
			// Keys are read on every other frame only.
			if(keyTicks++ % 2 == 0) return;

			int keyCode = screen.getKeyStates();
			if(keyCode == -6) {
				stepVolume();
			} else if(keyCode == -7) {
				cachedImage = null;
				finished = true;
			} else if(keyCode == -5) {
				if(tipImage != null) {
					tipImage = null;
				} else if(startDelay <= 0 && canHit) {
					// The hit window is sliderRange/2 ± width/2: with the default values 73 ± 24,
					// so positions 49..97 score.
					int width = sliderRange*zoneWidth/100;
					if(sliderPos >= (sliderRange/2 - width/2) &&
						sliderPos <= (sliderRange/2 + width/2)) {
						hits++;
						flashing = true;
					} else {
						flashing = false;
						// A miss jumps the animation to its last frame and ends any flash in
						// progress.
						littleGame.setFrame(littleGame.getFrameCount()-1);
					}
					// Any scored press, hit or miss, uses up this sweep's chance until the slider
					// reaches an end.
					canHit = false;
				}
			}
		}
	}

	/**
	 * Modal level-up notice showing starCount filled stars out of five. Each frame repaints the
	 * scene through owner.tick, and either -7 or select closes it.
	 */
	class LevelUpBox {
		int frameTicks = 0;
		boolean finished;
		Animation bigRect;
		Animation girlRect;
		Sprite starSprite;
		int spare;
		Image tipImage;
		GameView2 owner;

		int starCount;

		LevelUpBox(GameView2 gv, int level) {
			owner = gv;
			starCount = level;
			bigRect = Animation.load("bigrect");
			bigRect.setOrigin(Utils.centerOffsetX(bigRect.getWidth()),
				Utils.centerOffsetY(bigRect.getHeight()));

			girlRect = Animation.load("girlrect");
			girlRect.setOrigin(Utils.centerOffsetX(girlRect.getWidth()),
				Utils.centerOffsetY(girlRect.getHeight()));

			tipImage = Utils.loadImage("/images/text/tip_uplevel.png");
			starSprite = Utils.createSprite("/images/star.png", 1, 2);
		}

		/**
		 * Blocks until closed; the scene behind it is repainted each frame but the game state does
		 * not advance.
		 */
		void runLevelUp() {
			for(;;) {
				if(finished) return;

				if(screen.paused == true) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, GameView.width, GameView.height);
					graphics.setColor(0xffffff);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 
						GameView.width/2 - graphics.getFont().stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed")/2, 
						GameView.height/2 - graphics.getFont().getHeight()/2, 0);
					if(music != null) {
						music.closePlayer();
					}
					if(screen.getKeyStates() != 0) {
						music = new MusicPlayer(MusicPlayer.lastFileName);
						music.load(MusicPlayer.loopCount);
						music.play();
						screen.paused = false;
						screen.clearKeys();
					}
					Utils.sleep(30);
					continue;
				}

				handleLevelUpKeys();

				owner.tick();
				
				drawLevelUp();
				
				screen.flushGraphics();
				Utils.sleep(30);
			}
		}

		Image cachedImage = null;

		void drawLevelUp() {
			owner.drawHud();
			bigRect.draw(graphics);
			girlRect.draw(graphics);
			graphics.drawImage(tipImage, girlRect.getOriginX() + 82, 
				girlRect.getOriginY() + 58, 0);

			// Five star slots; with starCount 3, slots 0..2 use frame 0 and slots 3..4 frame 1.
			for(int i=0; i<5; ++i) {
				int x = girlRect.getOriginX() + 82 + i*starSprite.getWidth();
				int y = girlRect.getOriginY() + 130;

				if(starCount > i) {
					starSprite.setFrame(0);
				} else {
					starSprite.setFrame(1);
				}
				starSprite.setPosition(x, y);
				starSprite.paint(graphics);
			}

			if(cachedImage == null) {
				try {
					cachedImage = Image.createImage("/25.png");
				} catch (IOException e) { e.printStackTrace(); }
			}
			graphics.drawImage(cachedImage, GameView.width-cachedImage.getWidth()-2, 
				GameView.height-cachedImage.getHeight()-2, 0);
		}

		void handleLevelUpKeys() {
			if(frameTicks++ % 2 == 0) return;

			int keyCode = screen.getKeyStates();
			if(keyCode == -6) {
				stepVolume();
			} else if(keyCode == -7) {
				cachedImage = null;
				finished = true;
			} else if(keyCode == -5) {
				cachedImage = null;
				finished = true;
			}
		}
	}

	/**
	 * Modal message box of one image with an optional second image or sprite. It draws over
	 * whatever the last frame left, plus the HUD, until -7 or select.
	 */
	class MessageBox {
		int frameTicks = 0;
		boolean finished;
		Animation bigRect;
		Animation girlRect;
		Image bgImage;
		Image goalImage;
		Sprite sprite;
		int count;

		int savedPhase;

		/**
		 * Reuses the caller's rect animations and draws goal 12 px below bg; this form never sets
		 * sprite.
		 */
		MessageBox(Image bg, Image goal, Animation b, Animation g) {
			bigRect = b;
			girlRect = g;
			bgImage = bg;
			goalImage = goal;
		}

		/**
		 * Loads its own rects and shifts the optional sprite by girlRect's origin, so callers give
		 * sprite positions relative to the box.
		 */
		MessageBox(Image bg, Sprite sp) {
			bigRect = Animation.load("bigrect");
			bigRect.setOrigin(Utils.centerOffsetX(bigRect.getWidth()),
				Utils.centerOffsetY(bigRect.getHeight()));

			girlRect = Animation.load("girlrect");
			girlRect.setOrigin(Utils.centerOffsetX(girlRect.getWidth()),
				Utils.centerOffsetY(girlRect.getHeight()));

			bgImage = bg;
			sprite = sp;
			if(sprite != null) {
				sprite.move(girlRect.getOriginX(), girlRect.getOriginY());
			}
		}

		/**
		 * drawBox forces barDown to frame 0 every frame, so the caller's frame is saved here and
		 * restored on exit, keeping the map or menu mode unchanged.
		 */
		void show() {
			savedPhase = barDown.currentFrame;
			screen.clearKeys();
			for(;;) {
				if(finished) {
					break;
				}

				if(screen.paused == true) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, GameView.width, GameView.height);
					graphics.setColor(0xffffff);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 
						GameView.width/2 - graphics.getFont().stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed")/2, 
						GameView.height/2 - graphics.getFont().getHeight()/2, 0);
					if(music != null) {
						music.closePlayer();
					}
					if(screen.getKeyStates() != 0) {
						music = new MusicPlayer(MusicPlayer.lastFileName);
						music.load(MusicPlayer.loopCount);
						music.play();
						// Repaints the scene after a pause, since drawBox only redraws the box and
						// HUD.
						tick();
						screen.paused = false;
						screen.clearKeys();
					}
					Utils.sleep(30);
					continue;
				}

				handleKeys();

				drawBox();
				
				screen.flushGraphics();
				Utils.sleep(30);
			}
			screen.clearKeys();
			barDown.setFrame(savedPhase);
		}

		void drawBox() {
			bigRect.draw(graphics);
			girlRect.draw(graphics);

			graphics.drawImage(bgImage, girlRect.getOriginX() + 82, 
				girlRect.getOriginY() + 58, 0);

			if(goalImage != null) {
				graphics.drawImage(goalImage, girlRect.getOriginX() + 82, 
					girlRect.getOriginY() + 58 + 12, 0);
			}

			if(sprite != null) {
				sprite.paint(graphics);
			}
			barDown.setFrame(0);
			drawHud();

			if(cachedImage == null) {
				try {
					cachedImage = Image.createImage("/25.png");
				} catch (IOException e) { e.printStackTrace(); }
			}
			graphics.drawImage(cachedImage, GameView.width-cachedImage.getWidth()-2, 
				GameView.height-cachedImage.getHeight()-2, 0);
		}

		Image cachedImage = null;
		
		/**
		 * Keys are read on every other frame; -7 and select both close the box.
		 */
		void handleKeys() {
			if(frameTicks++ % 2 == 0) return;

			int keyCode = screen.getKeyStates();
			if(keyCode == -6) {
				stepVolume();
			} else if(keyCode == -7) {
				cachedImage = null;
				finished = true;
			} else if(keyCode == -5) {
				cachedImage = null;
				finished = true;
			}
		}
	}

	/**
	 * Goal checklist: an explanation page is shown first, then 14 goals in a six-row window with a
	 * check mark per unlocked flag. Up and down move a cursor that drags the window; there is no
	 * row highlight, so only the scroll shows movement.
	 */
	class GoalList {
		int frameTicks = 0;
		boolean finished;
		Animation bigRect;
		Animation girlRect;
		Animation missionRect;

		Sprite goalTextSprite;
		Sprite checkSprite;
		/**
		 * First visible goal, kept within cursor-5..cursor so the cursor row stays in view; its
		 * largest value is 8.
		 */
		int scrollOffset;
		int cursor;

		Image explainImage;
		GameView2 owner;

		GoalList(GameView2 gv) {
			owner = gv;

			bigRect = Animation.load("bigrect");
			bigRect.setOrigin(Utils.centerOffsetX(bigRect.getWidth()),
				Utils.centerOffsetY(bigRect.getHeight()));

			girlRect = Animation.load("girlrect");
			girlRect.setOrigin(Utils.centerOffsetX(girlRect.getWidth()),
				Utils.centerOffsetY(girlRect.getHeight()));

			missionRect = Animation.load("missionrect");
			missionRect.setOrigin(Utils.centerOffsetX(missionRect.getWidth()),
				Utils.centerOffsetY(missionRect.getHeight()));

			goalTextSprite = Utils.createSprite("/images/text/text_goal2.png", 1, 14);
			checkSprite = Utils.createSprite("/images/check.png", 2, 1);
			explainImage = Utils.loadImage("/images/text/explain_goal.png");
		}

		void runGoalList() {
			for(;;) {
				if(finished) return;

				if(screen.paused == true) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, GameView.width, GameView.height);
					graphics.setColor(0xffffff);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 
						GameView.width/2 - graphics.getFont().stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed")/2, 
						GameView.height/2 - graphics.getFont().getHeight()/2, 0);
					if(music != null) {
						music.closePlayer();
					}
					if(screen.getKeyStates() != 0) {
						music = new MusicPlayer(MusicPlayer.lastFileName);
						music.load(MusicPlayer.loopCount);
						music.play();
						owner.tick();
						screen.paused = false;
						screen.clearKeys();
					}
					Utils.sleep(30);
					continue;
				}

				handleGoalKeys();

				drawGoalList();
				screen.flushGraphics();
				Utils.sleep(30);
			}
		}

		Image cachedImage = null;
		
		void drawGoalList() {
			owner.drawHud();
			bigRect.draw(graphics);
			if(explainImage != null) {
				girlRect.draw(graphics);
				graphics.drawImage(explainImage, girlRect.getOriginX()+82, 
					girlRect.getOriginY()+58, 0);
			} else {
				missionRect.draw(graphics);
				for(int i=0; i<6; ++i) {
					int index = i+scrollOffset;
					// Stripes follow the absolute goal index, so shading stays with each row as
					// the list scrolls.
					if(index % 2 == 0) {
						graphics.setColor(0xe8e1ca);
						graphics.fillRect(missionRect.getOriginX()+22, 
							missionRect.getOriginY()+18+i*15, 110, 15);
					}
					if(gameState.unlockedFlags[index]) {
						checkSprite.setFrame(1);
					} else {
						checkSprite.setFrame(0);
					}
					checkSprite.setPosition(missionRect.getOriginX()+32, 
						missionRect.getOriginY()+18+2+i*15);
					checkSprite.paint(graphics);

					goalTextSprite.setFrame(index);
					goalTextSprite.setPosition(missionRect.getOriginX()+32+10, 
						missionRect.getOriginY()+18+2+i*15);
					goalTextSprite.paint(graphics);
				}
				graphics.setColor(0xa38e82);
				graphics.fillRect(missionRect.getOriginX()+135, 
					missionRect.getOriginY()+20, 3, 80);
				graphics.setColor(0x5e4e44);
				// Scroll thumb: with scrollOffset at its maximum of 8, 80*8/14 = 45, so the
				// 34-pixel thumb spans 65..99 inside the 20..100 track.
				graphics.fillRect(missionRect.getOriginX()+135, 
					missionRect.getOriginY()+20+80*scrollOffset/14, 3, 34);

			}
			owner.menuAnim.draw(graphics);

			if(cachedImage == null) {
				try {
					cachedImage = Image.createImage("/25.png");
				} catch (IOException e) { e.printStackTrace(); }
			}
			graphics.drawImage(cachedImage, GameView.width-cachedImage.getWidth()-2, 
				GameView.height-cachedImage.getHeight()-2, 0);
		}

		void handleGoalKeys() {
			if(frameTicks++ % 2 == 0) return;

			int keyCode = screen.getKeyStates();
			if(keyCode == -6) {
				stepVolume();
			} else if(keyCode == -7) {
				cachedImage = null;
				finished = true;
			} else if(keyCode == -5) {
				// Select only dismisses the explanation; the list itself has no action.
				if(explainImage != null) {
					explainImage = null;
				}
			} else if(keyCode == -1) {
				cursor--;
				if(cursor < 0) cursor = 0;

				if(cursor < scrollOffset) {
					scrollOffset = cursor;
				}
			} else if(keyCode == -2) {
				cursor++;
				// Clamps to the last of the 14 goals.
				if(cursor >= 14) cursor = 14-1;

				if(cursor > scrollOffset+5) {
					scrollOffset = cursor-5;
				}
			}
		}
	}

	/**
	 * Outfit picker: lists the pets, and up and down choose one, reloading its large head and body
	 * animations. Left and right cycle the pet's bodyType among outfits whose outfitProgress has
	 * reached 100. Callers must ensure at least one pet exists, as the constructor reads pet 0.
	 */
	class ClothesPicker {
		int frameTicks = 0;
		boolean finished;
		Animation bigRect;
		Animation girlRect;
		Animation changeClothe;
		Sprite nameSprite;
		Sprite clothesNameSprite;
		int selected;

		Animation bigBody;
		Animation bigHead;
		Image explainImage;
		GameView2 owner;

		ClothesPicker(GameView2 gv) {
			owner = gv;
			bigRect = Animation.load("bigrect");
			bigRect.setOrigin(Utils.centerOffsetX(bigRect.getWidth()),
				Utils.centerOffsetY(bigRect.getHeight()));

			girlRect = Animation.load("girlrect");
			girlRect.setOrigin(Utils.centerOffsetX(girlRect.getWidth()),
				Utils.centerOffsetY(girlRect.getHeight()));

			changeClothe = Animation.load("changeclothe");
			changeClothe.setOrigin(Utils.centerOffsetX(changeClothe.getWidth()),
				Utils.centerOffsetY(changeClothe.getHeight()));

			nameSprite = Utils.createSprite("/images/girl/girlname.png", 2, 15);
			clothesNameSprite = Utils.createSprite("/images/text/clothename.png", 3, 10);
			explainImage = Utils.loadImage("/images/text/explain_clothe" + 
				Utils.randomInt(2) + ".png");

			// Head and body assets are chosen by petType and bodyType, and the body is linked to
			// the head; only bigBody is drawn in drawClothes.
			Pet pet = currentPet();
			bigHead = Animation.load("bighead" + pet.petType);
			bigBody = Animation.load("bigbody" + pet.bodyType);

			bigBody.nextAnim = bigHead;
			bigHead.partThreshold = 1;


			bigBody.setOrigin(changeClothe.getOriginX()+100,
				changeClothe.getOriginY()+28);
		}

		/**
		 * Reads the pet at selected; selected is kept within 0..pets.size()-1 by the key handler.
		 */
		Pet currentPet() {
			return (Pet)gameState.pets.elementAt(selected);
		}

		/**
		 * Reloads the body for the current bodyType, relinks the existing head, and has the pet
		 * rebuild its own body.
		 */
		void reloadBody() {
			bigBody = Animation.load("bigbody" + currentPet().bodyType);

			bigBody.nextAnim = bigHead;
			bigHead.partThreshold = 1;

			bigBody.setOrigin(changeClothe.getOriginX()+100,
				changeClothe.getOriginY()+28);

			// Makes the pet match its new bodyType as well as this screen's preview.
			currentPet().rebuildBody();
		}

		void reloadHead() {
			bigHead = Animation.load("bighead" + currentPet().petType);

			bigBody.nextAnim = bigHead;
			bigHead.partThreshold = 1;

			bigBody.setOrigin(changeClothe.getOriginX()+100,
				changeClothe.getOriginY()+28);

			// A new head is relinked and the body reloaded so both match the selected pet.
			reloadBody();
		}

		void runClothes() {
			for(;;) {
				if(finished) return;

				if(screen.paused == true) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, GameView.width, GameView.height);
					graphics.setColor(0xffffff);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 
						GameView.width/2 - graphics.getFont().stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed")/2, 
						GameView.height/2 - graphics.getFont().getHeight()/2, 0);
					if(music != null) {
						music.closePlayer();
					}
					if(screen.getKeyStates() != 0) {
						music = new MusicPlayer(MusicPlayer.lastFileName);
						music.load(MusicPlayer.loopCount);
						music.play();
						owner.tick();
						screen.paused = false;
						screen.clearKeys();
					}
					Utils.sleep(30);
					continue;
				}

				handleClothesKeys();

				drawClothes();
				screen.flushGraphics();
				Utils.sleep(30);
			}
		}

		Image cachedImage = null;
		
		void drawClothes() {
			owner.drawHud();
			bigRect.draw(graphics);
			if(explainImage != null) {
				girlRect.draw(graphics);
				graphics.drawImage(explainImage, girlRect.getOriginX()+82, 
					girlRect.getOriginY()+58, 0);
			} else {
				bigBody.draw(graphics);
				changeClothe.draw(graphics);
				for(int i=0; i<gameState.pets.size(); ++i) {
					Pet pet = (Pet)gameState.pets.elementAt(i);
					// The selected pet's name uses frame petType*2 and also shows its outfit name
					// (frame bodyType*3); other pets use the alternate frame petType*2+1.
					if(i == selected) {
						nameSprite.setFrame(pet.petType*2);
						clothesNameSprite.setPosition(changeClothe.getOriginX()+108,
							changeClothe.getOriginY()+18);
						clothesNameSprite.setFrame(pet.bodyType*3);
						clothesNameSprite.paint(graphics);
					} else {
						nameSprite.setFrame(pet.petType*2+1);
					}
					nameSprite.setPosition(changeClothe.getOriginX()+35,
						changeClothe.getOriginY()+48+21*i);
					nameSprite.paint(graphics);
				}
			}
			owner.menuAnim.draw(graphics);

			if(cachedImage == null) {
				try {
					cachedImage = Image.createImage("/25.png");
				} catch (IOException e) { e.printStackTrace(); }
			}
			graphics.drawImage(cachedImage, GameView.width-cachedImage.getWidth()-2, 
				GameView.height-cachedImage.getHeight()-2, 0);
		}

		void handleClothesKeys() {
			// Keys are read only on every tenth frame, slower than the other sub-screens.
			if(frameTicks++ % 10 != 0) return;

			int keyCode = screen.getKeyStates();
			if(keyCode == -6) {
				stepVolume();
			} else if(keyCode == -7) {
				cachedImage = null;
				finished = true;
			} else if(keyCode == -5) {
				if(explainImage != null) {
					explainImage = null;
				}
			} else if(keyCode == -1) {
				int oldSelected = selected;
				selected--;
				// Changes the pet only when the index actually moved, so pressing at the ends does
				// not reload assets.
				if(selected < 0) selected = 0;

				if(oldSelected != selected) {
					reloadHead();
				}
			} else if(keyCode == -2) {
				int oldSelected = selected;
				selected++;
				if(selected >= gameState.pets.size()) selected = gameState.pets.size()-1;

				if(oldSelected != selected) {
					reloadHead();
				}
			} else if(keyCode == -3) {
				Pet pet = currentPet();
				byte oldType = pet.bodyType;
				// Cycles through the other 9 body types, wrapping over 10, and stops at the first
				// one whose outfitProgress entry reaches 100. The type is unchanged if none
				// qualifies.
				for(int i=1; i<10; ++i) {
					int index = (pet.bodyType - i + 10) % 10;
					if(gameState.outfitProgress[index] >= 100) {
						pet.bodyType = (byte)index;
						break;
					}
				}
				if(oldType != pet.bodyType) {
					reloadBody();
				}
			} else if(keyCode == -4) {
				Pet pet = currentPet();
				byte oldType = pet.bodyType;
				// Mirror of the left key: from bodyType 0 it tries 1, 2 and on to 9 and takes the
				// first finished outfit.
				for(int i=1; i<10; ++i) {
					int index = (pet.bodyType + i + 10) % 10;
					if(gameState.outfitProgress[index] >= 100) {
						pet.bodyType = (byte)index;
						break;
					}
				}
				if(oldType != pet.bodyType) {
					reloadBody();
				}
			}
		}
	}	

	/**
	 * Training shop: ten items in a five-row window show progress, price and lock state. Select on
	 * an unfinished, unlocked, affordable item asks for confirmation, charges the price, swaps to
	 * the training track and runs a 30-second MiniGame. It then records the result, shows the
	 * outcome and closes the menu.
	 */
	class TrainMenu {
		int frameTicks = 0;
		boolean finished;
		Animation bigRect;
		Animation littleRect;
		Animation girlRect;
		Animation isTrain;

		int scrollOffset;
		int cursor;
		Image explainImage;
		Image rectImage;
		Image arrowImage;
		Sprite nameSprite;
		Sprite costNumbers;
		Sprite percentNumbers;
		Image percentImage;
		Image okImage;
		Image failImage;

		GameView2 owner;

		TrainMenu(GameView2 owner) {
			this.owner = owner;
			bigRect = Animation.load("bigrect");
			bigRect.setOrigin(Utils.centerOffsetX(bigRect.getWidth()),
				Utils.centerOffsetY(bigRect.getHeight()));

			littleRect = Animation.load("littlerect");
			littleRect.setOrigin(Utils.centerOffsetX(littleRect.getWidth()),
				Utils.centerOffsetY(littleRect.getHeight()));

			girlRect = Animation.load("girlrect");
			girlRect.setOrigin(Utils.centerOffsetX(girlRect.getWidth()),
				Utils.centerOffsetY(girlRect.getHeight()));


			isTrain = Animation.load("istrain");
			isTrain.setOrigin(Utils.centerOffsetX(isTrain.getWidth()),
				Utils.centerOffsetY(isTrain.getHeight())+50);

			// One of three explanation pages is picked at random each time the menu opens.
			explainImage = Utils.loadImage("/images/text/explain_train" + 
				Utils.randomInt(3) + ".png");

			nameSprite = Utils.createSprite("/images/text/text_train.png", 3, 10);
			rectImage = Utils.loadImage("/images/rect.png");
			costNumbers = Utils.createSprite("/images/cost_number.png", 10, 1);
			percentNumbers = Utils.createSprite("/images/percent_number.png", 10, 1);
			percentImage = Utils.loadImage("/images/percent.png");
			arrowImage = Utils.loadImage("/images/arrow.png");
			okImage = Utils.loadImage("/images/text/train_ok.png");
			failImage = Utils.loadImage("/images/text/train_fail.png");

		}

		void runTrain() {
			for(;;) {
				if(finished) return;

				if(screen.paused == true) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, GameView.width, GameView.height);
					graphics.setColor(0xffffff);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 
						GameView.width/2 - graphics.getFont().stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed")/2, 
						GameView.height/2 - graphics.getFont().getHeight()/2, 0);
					if(music != null) {
						music.closePlayer();
					}
					if(screen.getKeyStates() != 0) {
						music = new MusicPlayer(MusicPlayer.lastFileName);
						music.load(MusicPlayer.loopCount);
						music.play();
						owner.tick();
						screen.paused = false;
						screen.clearKeys();
					}
					Utils.sleep(30);
					continue;
				}

				handleTrainKeys();

				drawTrain();
				screen.flushGraphics();
				Utils.sleep(30);
			}
		}

		Image cachedImage = null;
		
		void drawTrain() {
			owner.drawHud();
			bigRect.draw(graphics);

			if(cachedImage == null) {
				try {
					cachedImage = Image.createImage("/25.png");
				} catch (IOException e) { e.printStackTrace(); }
			}
			graphics.drawImage(cachedImage, GameView.width-cachedImage.getWidth()-2, 
				GameView.height-cachedImage.getHeight()-2, 0);

			if(explainImage != null) {
				girlRect.draw(graphics);
				graphics.drawImage(explainImage, girlRect.getOriginX()+82, 
					girlRect.getOriginY()+58, 0);
			} else {
				littleRect.draw(graphics);
				for(int i=0; i<5; ++i) {
					int index = i+scrollOffset;
					if(index == cursor) {
						// Each item has three name frames: index*3 for normal, +1 for the cursor
						// row, +2 for locked by shop level.
						nameSprite.setFrame(index*3 + 1);
						graphics.drawImage(arrowImage, littleRect.getOriginX()-10,
							littleRect.getOriginY()+23+i*17, 0);
					} else if(gameState.shopLevel >= GameTables.getTrainLevel(index)){
						nameSprite.setFrame(index*3 + 0);
					} else {
						nameSprite.setFrame(index*3 + 2);
					}
					nameSprite.setPosition(littleRect.getOriginX()+8, 
						littleRect.getOriginY()+23+i*17);
					nameSprite.paint(graphics);

					graphics.drawImage(rectImage, littleRect.getOriginX()+93, 
						littleRect.getOriginY()+21+i*17, 0);
					graphics.setColor(0xfeb210);
					// Progress bar fill: with a 41-pixel frame and progress 50, the width is
					// 40*50/100 = 20.
					graphics.fillRect(littleRect.getOriginX()+93+1, 
						littleRect.getOriginY()+21+1+i*17,
						(rectImage.getWidth()-1)*gameState.trainProgress[index]/100, 
						rectImage.getHeight()-1);

					ScreenPainter.drawDigits(graphics, percentNumbers, 
						gameState.trainProgress[index],
						littleRect.getOriginX()+111, littleRect.getOriginY()+24+i*17);

					graphics.drawImage(percentImage, littleRect.getOriginX()+116, 
						littleRect.getOriginY()+24+i*17, 0);
					ScreenPainter.drawDigits(graphics, costNumbers, GameTables.getTrainPrice(index),
						littleRect.getOriginX()+81, littleRect.getOriginY()+23+i*17);
				}
			}

			owner.menuAnim.draw(graphics);
		}

		void handleTrainKeys() {
			if(frameTicks++ % 2 == 0) return;

			int keyCode = screen.getKeyStates();
			if(keyCode == -6) {
				stepVolume();
			} else if(keyCode == -7) {
				cachedImage = null;
				finished = true;
			} else if(keyCode == -5) {
				if(explainImage != null) {
					explainImage = null;
				} else {
					// Finished items ignore select without any message.
					if(gameState.trainProgress[cursor] >= 100) return;

					if(gameState.shopLevel < GameTables.getTrainLevel(cursor)) {
						new MessageBox(Utils.loadImage("/images/text/train_nolevel.png"), null).show();
					} else if(gameState.getMoney() < GameTables.getTrainPrice(cursor)) {
						new MessageBox(Utils.loadImage("/images/text/train_nomoney.png"), null).show();
					} else if(runConfirm(isTrain)) {
						// The price is taken before the game is played, so a failed attempt still
						// costs money.
						gameState.addMoney(-GameTables.getTrainPrice(cursor));
						// music stops here

						music.closePlayer();
						music = new MusicPlayer("/music/train.mid");
						music.load(-1);
						music.play();
						// Target hits are the remaining progress in tens: progress 0 needs 10 hits
						// and progress 30 needs 7.
						int count = new MiniGame(owner,
								Animation.load("littlegame_train"),
								bigRect, girlRect, 
								(100-gameState.trainProgress[cursor])/10,
								GameTables.getTrainZoneWidth(cursor),
								30*1000).runMiniGame();
						music.closePlayer();
						music = new MusicPlayer("/music/game.mid");
						music.load(-1);
						music.play();

						// Training completes only when the returned count reaches 10; a lower
						// count leaves trainProgress unchanged.
						if(count >= 10) {
							gameState.trainProgress[cursor] = 100;
						}

						if(gameState.trainProgress[cursor] >= 100) {
							nameSprite.setFrame(cursor*3);
							nameSprite.setPosition(82, 82);

							new MessageBox(Utils.loadImage("/images/text/train_ok.png"),
								nameSprite).show();
						} else {
							new MessageBox(Utils.loadImage("/images/text/train_fail.png"),
								null, bigRect, girlRect).show();
						}


						// Any completed attempt closes the menu, returning control to handleInput,
						// which saves the game.
						finished = true;
					}
				}
			} else if(keyCode == -1) {
				cursor--;
				if(cursor < 0) cursor = 0;

				if(cursor < scrollOffset) {
					scrollOffset = cursor;
				}
			} else if(keyCode == -2) {
				cursor++;
				if(cursor >= 10) cursor = 10-1;

				// Keeps the cursor within the five visible rows: cursor 6 gives scrollOffset 2.
				if(cursor > scrollOffset+4) {
					scrollOffset = cursor-4;
				}

			}
		}
	}

	/**
	 * Outfit development shop, shaped like TrainMenu but over outfitProgress with a 20-second
	 * game. Progress builds up by ten points per hit instead of completing in one attempt.
	 */
	class DevelopMenu {
		int frameTicks = 0;
		boolean finished;
		Animation bigRect;
		Animation littleRect;
		Animation girlRect;
		Animation isDevelop;

		int scrollOffset = 0;
		int cursor;
		Image explainImage;
		Image rectImage;
		Image arrowImage;
		Sprite nameSprite;
		Sprite costNumbers;
		Sprite percentNumbers;
		Image percentImage;
		Image okImage;
		Image failImage;
		GameView2 owner;

		DevelopMenu(GameView2 owner) {
			this.owner = owner;
			bigRect = Animation.load("bigrect");
			bigRect.setOrigin(Utils.centerOffsetX(bigRect.getWidth()),
				Utils.centerOffsetY(bigRect.getHeight()));

			littleRect = Animation.load("littlerect");
			littleRect.setOrigin(Utils.centerOffsetX(littleRect.getWidth()),
				Utils.centerOffsetY(littleRect.getHeight()));
			littleRect.setFrame(0);

			girlRect = Animation.load("girlrect");
			girlRect.setOrigin(Utils.centerOffsetX(girlRect.getWidth()),
				Utils.centerOffsetY(girlRect.getHeight()));


			isDevelop = Animation.load("isdevelop");
			isDevelop.setOrigin(Utils.centerOffsetX(isDevelop.getWidth()),
				Utils.centerOffsetY(isDevelop.getHeight())+50);

			explainImage = Utils.loadImage("/images/text/explain_develop" + 
				Utils.randomInt(3) + ".png");

			nameSprite = Utils.createSprite("/images/text/clothename.png", 3, 10);
			rectImage = Utils.loadImage("/images/rect.png");
			costNumbers = Utils.createSprite("/images/cost_number.png", 10, 1);
			percentNumbers = Utils.createSprite("/images/percent_number.png", 10, 1);
			percentImage = Utils.loadImage("/images/percent.png");
			arrowImage = Utils.loadImage("/images/arrow.png");
			okImage = Utils.loadImage("/images/text/train_ok.png");
			failImage = Utils.loadImage("/images/text/train_fail.png");
		}

		void runDevelop() {
			// Returns without drawing anything when checkTamper0 reports that checkValue8 differs
			// from the hash of strings[8] minus elapsedMillis.
			if(checkTamper0()) return;
			for(;;) {
				if(finished) return;

				if(screen.paused == true) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, GameView.width, GameView.height);
					graphics.setColor(0xffffff);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 
						GameView.width/2 - graphics.getFont().stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed")/2, 
						GameView.height/2 - graphics.getFont().getHeight()/2, 0);
					if(music != null) {
						music.closePlayer();
					}
					if(screen.getKeyStates() != 0) {
						music = new MusicPlayer(MusicPlayer.lastFileName);
						music.load(MusicPlayer.loopCount);
						music.play();
						owner.tick();
						screen.paused = false;
						screen.clearKeys();
					}
					Utils.sleep(30);
					continue;
				}

				handleDevelopKeys();

				drawDevelop();
				screen.flushGraphics();
				Utils.sleep(30);
			}
		}

		Image cachedImage = null;
		
		void drawDevelop() {
			owner.drawHud();
			bigRect.draw(graphics);
			if(explainImage != null) {
				girlRect.draw(graphics);
				graphics.drawImage(explainImage, girlRect.getOriginX()+82, 
					girlRect.getOriginY()+58, 0);
			} else {
				littleRect.draw(graphics);
				for(int i=0; i<5; ++i) {
					int index = i+scrollOffset;

					if(index == cursor) {
						nameSprite.setFrame(index*3 + 1);
						graphics.drawImage(arrowImage, littleRect.getOriginX()-10,
							littleRect.getOriginY()+23+i*17, 0);
					} else if(gameState.shopLevel >= GameTables.getDevelopLevel(index)){
						nameSprite.setFrame(index*3 + 0);
					} else {
						nameSprite.setFrame(index*3 + 2);
					}
					nameSprite.setPosition(littleRect.getOriginX()+8, 
						littleRect.getOriginY()+23+i*17);
					nameSprite.paint(graphics);

					graphics.drawImage(rectImage, littleRect.getOriginX()+93, 
						littleRect.getOriginY()+21+i*17, 0);
					graphics.setColor(0xfeb210);
					graphics.fillRect(littleRect.getOriginX()+93+1, 
						littleRect.getOriginY()+21+1+i*17,
						(rectImage.getWidth()-1)*gameState.outfitProgress[index]/100,
						rectImage.getHeight()-1);

					ScreenPainter.drawDigits(graphics, percentNumbers, gameState.outfitProgress[index],
						littleRect.getOriginX()+111, littleRect.getOriginY()+24+i*17);

					graphics.drawImage(percentImage, littleRect.getOriginX()+116, 
						littleRect.getOriginY()+24+i*17, 0);

					ScreenPainter.drawDigits(graphics, costNumbers, 
						GameTables.getDevelopPrice(index),
						littleRect.getOriginX()+81, littleRect.getOriginY()+23+i*17);
				}
			}
			owner.menuAnim.draw(graphics);

			if(cachedImage == null) {
				try {
					cachedImage = Image.createImage("/25.png");
				} catch (IOException e) { e.printStackTrace(); }
			}
			graphics.drawImage(cachedImage, GameView.width-cachedImage.getWidth()-2, 
				GameView.height-cachedImage.getHeight()-2, 0);
		}

		void handleDevelopKeys() {
			if(frameTicks++ % 2 == 0) return;

			int keyCode = screen.getKeyStates();
			if(keyCode == -6) {
				stepVolume();
			} else if(keyCode == -7) {
				cachedImage = null;
				finished = true;
			} else if(keyCode == -5) {
				if(explainImage != null) {
					explainImage = null;
				} else {
					if(gameState.outfitProgress[cursor] >= 100) return;

					if(gameState.shopLevel < GameTables.getDevelopLevel(cursor)) {
						new MessageBox(Utils.loadImage("/images/text/develop_nolevel.png"), null).show();
					} else if(gameState.getMoney() < GameTables.getDevelopPrice(cursor)) {
						new MessageBox(Utils.loadImage("/images/text/train_nomoney.png"), null).show();
					} else if(runConfirm(isDevelop)) {
						gameState.addMoney(-GameTables.getDevelopPrice(cursor));

						music.closePlayer();
						music = new MusicPlayer("/music/design.mid");
						music.load(-1);
						music.play();
						int count = new MiniGame(owner,
								Animation.load("littlegame_develop"),
								bigRect, girlRect, 
								(100-gameState.outfitProgress[cursor])/10,
								GameTables.getDevelopZoneWidth(cursor),
								20*1000).runMiniGame();
						if(music != null) {
							music.closePlayer();
						}
						music = new MusicPlayer("/music/game.mid");
						music.load(-1);
						music.play();

						// Each hit adds ten points: from progress 30 with target 7, five hits give
						// 80 and seven give 100.
						gameState.outfitProgress[cursor] += count*10;
						if(gameState.outfitProgress[cursor] >= 100) {
							nameSprite.setFrame(cursor*3);
							nameSprite.setPosition(82, 70);
							new MessageBox(Utils.loadImage("/images/text/develop_ok.png"),
								nameSprite).show();
						} else {
							new MessageBox(Utils.loadImage("/images/text/develop_fail.png"),
								null, bigRect, girlRect).show();
						}

						// Closes the menu after any paid attempt; handleInput then saves.
						finished = true;
					}
				}
			} else if(keyCode == -1) {
				cursor--;
				if(cursor < 0) cursor = 0;

				if(cursor < scrollOffset) {
					scrollOffset = cursor;
				}
			} else if(keyCode == -2) {
				cursor++;
				if(cursor >= 10) cursor = 10-1;

				if(cursor > scrollOffset+4) {
					scrollOffset = cursor-4;
				}
			}
		}
	}


	/**
	 * Hiring screen: a scrolling list of 15 pet types shows face, name, hearts, price and whether
	 * one is already hired. Select hires the cursor type after the limit, duplicate, level and
	 * money checks and a confirmation, and stays open until -7.
	 */
	class EmployMenu {
		GameView2 owner;
		Animation bigRect;
		Animation girlRect;
		Animation selectRect;
		Animation isEmploy;

		Sprite faceSprite;
		Sprite employNumbers;
		Sprite nameSprite;
		Sprite heartSprite;
		Image explainImage;
		Image adoptImage;
		Image noImage;
		/**
		 * The cursor starts on row 1.
		 */
		int cursor = 1;
		/**
		 * Pixel offset of the whole list, set by each cursor move and eased back to 0 by
		 * runEmploy, which makes the rows appear to slide.
		 */
		int scrollOffset;
		boolean done;

		EmployMenu(GameView2 owner) {
			this.owner = owner;
			this.owner.barDown.setFrame(0);

			bigRect = Animation.load("bigrect");
			bigRect.setOrigin(Utils.centerOffsetX(bigRect.getWidth()),
				Utils.centerOffsetY(bigRect.getHeight()));

			girlRect = Animation.load("girlrect");
			girlRect.setOrigin(Utils.centerOffsetX(girlRect.getWidth()),
				Utils.centerOffsetY(girlRect.getHeight()));

			selectRect = Animation.load("employ_selectrect");
			selectRect.setOrigin(Utils.centerOffsetX(selectRect.getWidth()),
				Utils.centerOffsetY(selectRect.getHeight()));

			isEmploy = Animation.load("isemploy");
			isEmploy.setOrigin(Utils.centerOffsetX(isEmploy.getWidth()),
				Utils.centerOffsetY(isEmploy.getHeight())+50);

			faceSprite = Utils.createSprite("/images/girl/girlface.png", 15, 1);
			nameSprite = Utils.createSprite("/images/girl/girlname.png", 2, 15);
			employNumbers = Utils.createSprite("/images/employ_number.png", 10, 1);
			heartSprite = Utils.createSprite("/images/heart.png", 1, 2);

			explainImage = Utils.loadImage("/images/text/explain_employe" + 
				Utils.randomInt(5) + ".png");
			adoptImage = Utils.loadImage("/images/adopt.png");
			noImage = Utils.loadImage("/images/employe_no.png");
		}

		void runEmploy() {
			// An introduction message shows each time the screen opens, before the explanation
			// page.
			new MessageBox(Utils.loadImage("/images/text/explain_employe00.png"), null).show();
			for(;;) {
				if(done) break;

				if(screen.paused == true) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, GameView.width, GameView.height);
					graphics.setColor(0xffffff);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 
						GameView.width/2 - graphics.getFont().stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed")/2, 
						GameView.height/2 - graphics.getFont().getHeight()/2, 0);
					if(music != null) {
						music.closePlayer();
					}
					if(screen.getKeyStates() != 0) {
						music = new MusicPlayer(MusicPlayer.lastFileName);
						music.load(MusicPlayer.loopCount);
						music.play();
						owner.tick();
						screen.paused = false;
						screen.clearKeys();
					}
					Utils.sleep(30);
					continue;
				}

				long start = nowMillis();

				handleEmployKeys();

				drawEmployBg();
				screen.flushGraphics();

				// ease the list back towards the selected row
				if(scrollOffset > 0) {
					// Moving down adds 48, so the rows are drawn 48 px lower and slide back up 6
					// px per frame over 8 frames.
					scrollOffset -= 6;
				} else if(scrollOffset < 0) {
					scrollOffset += 6;
				}

				long time = nowMillis() - start;
				if(time < 30) {
					Utils.sleep((int)(30-time));
				}
			}
			owner.barDown.setFrame(0);
		}

		Image cachedImage = null;
		
		void drawEmployBg() {
			owner.drawHud();
			bigRect.draw(graphics);

			if(cachedImage == null) {
				try {
					cachedImage = Image.createImage("/25.png");
				} catch (IOException e) { e.printStackTrace(); }
			}
			graphics.drawImage(cachedImage, GameView.width-cachedImage.getWidth()-2, 
				GameView.height-cachedImage.getHeight()-2, 0);

			if(explainImage != null) {
				girlRect.draw(graphics);
				graphics.drawImage(explainImage, girlRect.getOriginX()+82, 
					girlRect.getOriginY()+58, 0);
			} else {
				drawEmployList();
				graphics.setColor(0xa38e82);
				graphics.fillRect(bigRect.getOriginX()+160, 
					bigRect.getOriginY()+43, 3, 108);
				graphics.setColor(0x5e4e44);
				// Scroll thumb at 43 + 94*cursor/15: cursor 14 puts it at 130, so its 21 pixels
				// end at 151, the track's end.
				graphics.fillRect(bigRect.getOriginX()+160, 
					bigRect.getOriginY()+43+94*cursor/15, 3, 21);
			}

			owner.menuAnim.draw(graphics);
		}

		void drawEmployList() {
			// Limits drawing to the box interior so rows that slide outside are cut off; the clip
			// is reset to the full screen afterwards.
			graphics.setClip(bigRect.getOriginX()+2, bigRect.getOriginY()+31, 172, 131);
			for(int i=0; i<15; ++i) {
				// Draws up to seven rows on each side of the cursor, skipping indexes outside
				// 0..14; y is relative to the cursor row at 0.
				int index = cursor+i-7;
				if(index < 0 || index >= 15) continue;

				int y = (i-7)*(4+selectRect.getHeight()) + scrollOffset;

				if(index == cursor) {
					selectRect.setFrame(1);
				} else {
					selectRect.setFrame(0);
				}

				selectRect.drawAt(graphics, 0, y);

				// Rows above the shop level show only the locked image, hiding face, stats and
				// price.
				if(gameState.shopLevel >= GameTables.getHireLevel(index)) {
					faceSprite.setFrame(index);
					faceSprite.setPosition(18+selectRect.getOriginX(), 
						1+selectRect.getOriginY()+y);
					faceSprite.paint(graphics);

					nameSprite.setFrame(index*2);
					nameSprite.setPosition(18+36+selectRect.getOriginX(), 
						1+selectRect.getOriginY()+y);
					nameSprite.paint(graphics);

					for(int h=0; h<5; ++h) {
						// Two rows of five hearts: the upper filled up to the score rate, the
						// lower up to the speed.
						if(GameTables.getScoreRate(index) > h) {
							heartSprite.setFrame(0);
						} else {
							heartSprite.setFrame(1);
						}
						heartSprite.setPosition(15+62+selectRect.getOriginX()+h*heartSprite.getWidth(), 
							1+11+selectRect.getOriginY()+y);
						heartSprite.paint(graphics);

						if(GameTables.getSpeed(index) > h) {
							heartSprite.setFrame(0);
						} else {
							heartSprite.setFrame(1);
						}
						heartSprite.setPosition(15+62+selectRect.getOriginX()+h*heartSprite.getWidth(), 
							1+11+selectRect.getOriginY()+heartSprite.getHeight()+y);
						heartSprite.paint(graphics);
					}

					ScreenPainter.drawDigits(graphics, employNumbers, GameTables.getHirePrice(index),
						108+selectRect.getOriginX(), 1+35+selectRect.getOriginY()+y);

					if(gameState.hasPetOfType(index)) {
						graphics.drawImage(adoptImage, 3+36+54+16+selectRect.getOriginX(), 
							1 + selectRect.getOriginY() + y, 0);
					}
				} else {
					graphics.drawImage(noImage, 20+selectRect.getOriginX(), 
						1 + selectRect.getOriginY() + y, 0);
				}
			}
			graphics.setClip(0, 0, GameView.width, GameView.height);
		}

		void handleEmployKeys() {
			// Advances the shared static frameCount and reads keys on every fifth call.
			if(frameCount++  % 5 != 0) return;

			int keyCode = screen.getKeyStates();
			if(keyCode == -6) {
				stepVolume();
			} else if(keyCode == -7) {
				cachedImage = null;
				done = true;
			} else if(keyCode == -5) {
				if(explainImage != null) {
					explainImage = null;
				} else {
					// The pet limit comes from the current shopLevel. The checks run in order: full,
					// already hired, level, money, confirmation.
					int slots = GameTables.getMaxPets(gameState.shopLevel);
					if(gameState.pets.size() >= slots) {
						new MessageBox(Utils.loadImage("/images/text/employe_full.png"), null).show();
					} else if(gameState.hasPetOfType(cursor)) {
						// already employed
					} else if(gameState.shopLevel < GameTables.getHireLevel(cursor)) {
						new MessageBox(Utils.loadImage("/images/text/employe_nolevel.png"), null).show();
					} else if(gameState.getMoney() < GameTables.getHirePrice(cursor)) {
						new MessageBox(Utils.loadImage("/images/text/employe_nomoney.png"), null).show();
					} else if(runConfirm(isEmploy)) {
						// The pet is added before the money is taken; both happen only after the
						// confirmation.
						gameState.addPet(new Pet((byte)cursor));
						gameState.addMoney(-GameTables.getHirePrice(cursor));
					}
				}
			} else if(keyCode == -1) {
				cursor--;
				if(cursor < 0) {
					cursor = 0;
				} else {
					// The list offset moves only when the cursor actually moved, so pressing at
					// either end does not jolt the list.
					scrollOffset -= 48;
				}
			} else if(keyCode == -2) {
				cursor++;
				if(cursor >= 15) {
					cursor = 15-1;
				} else {
					scrollOffset += 48;
				}
			}
		}

	}

	/**
	 * Returns null until the startup splash has finished and runState has reached 1, as well as
	 * when nothing is on the display.
	 */
	public static Displayable currentDisplayable() {
		if(Display.getDisplay(midlet).getCurrent() == null) {
			return null;
		} else if(runState < 1) {
			return null;
		} else {
			return Display.getDisplay(midlet).getCurrent();
		}
	}


	/**
	 * RC4 key schedule filling rc4State from key, which must be non-empty. Bytes are signed, but
	 * masking the sum with 0xff gives the same index as unsigned arithmetic, since the two differ
	 * by multiples of 256.
	 */
	private void initRc4(byte[] key) {
		for (int i = 0; i < 256; i++) rc4State[i] = (byte) i;
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = (j + rc4State[i] + key[i % key.length]) & 0xff;
			byte tmp = rc4State[i]; rc4State[i] = rc4State[j]; rc4State[j] = tmp;
		}
		// Resets the stream positions so rc4Crypt starts the keystream from its beginning.
		rc4PosA = rc4PosB = 0;
	}

	/**
	 * Rolling hash over the string's bytes in the platform default encoding, walked from last to
	 * first: h = h*147 XOR byte. Signed bytes above 127 are sign-extended into the XOR, and int
	 * overflow wraps.
	 */
	private static final int hashString(String s) {
		int h = 147;
		byte[] bytes = s.getBytes();
		try {
		  for (int i = bytes.length; i-- > 0; ) {
		    h = h * 147 ^ bytes[i];
		  }
		} catch (Exception e) {}
		return h;
	}

	/**
	 * Returns 0 until startup completes, so frame timing sees zero elapsed time and sleeps the
	 * full 30 ms.
	 */
	public static long nowMillis() {
		return runState >= 1 ? System.currentTimeMillis() : 0L;
	}

	/**
	 * Returns null until startup completes. With no class, String's class loads the resource and a
	 * leading slash is forced, because names without one resolve relative to the class's package.
	 */
	public static InputStream openResource(Class cls, String name) {
		if(runState < 1) return null;

		if(cls != null) {
			return cls.getResourceAsStream(name);
		} else {
			if(!name.startsWith("/")) name = "/"+name;
			return "".getClass().getResourceAsStream(name);
		}
	}

	/**
	 * Next strings slot that paint will decode, one per call until all 20 are done.
	 */
	private int stringDecodeIndex = 0; 

	/**
	 * Each char becomes (char - 1) XOR its position: for example 'b' at position 0 becomes 'a',
	 * and 'c' at position 1 becomes (98 XOR 1) = 'c'.
	 */
	private String decodeString(String str)
	{
		char[] arr = new char[str.length()];
		str.getChars(0, str.length(), arr, 0);

		char c = (char)0;
		for(int i=0; i<arr.length; ++i) {
			arr[i] = (char)((char)(arr[i]-1) ^ c);
			c++;
		}
		return new String(arr);
	}

	/* rc4 */
	private final byte[] rc4State = new byte[256];
	private int rc4PosA, rc4PosB;

	/**
	 * XORs len bytes of src with the RC4 keystream into dst. The positions are saved at the end,
	 * so consecutive calls continue one keystream instead of restarting it.
	 */
	private void rc4Crypt(byte[] src, int offset, byte[] dst, int offset2, int len) {
		int x = rc4PosA, y = rc4PosB;
 		for (int i = 0; i < len; i++) {
			x = (x + 1) & 0xff;

			y = (y + rc4State[x]) & 0xff;

			byte tmp = rc4State[x]; rc4State[x] = rc4State[y]; rc4State[y] = tmp;
			// The keystream index is masked like the one in initRc4, making the signed bytes act
			// as 0..255.
			dst[offset2 + i] = (byte) (src[offset + i] ^ rc4State[(rc4State[x] + rc4State[y]) & 0xff]);
		}
		rc4PosA = x; rc4PosB = y;
	}

	/* sha-1 */
	private int sha1H0, sha1H1, sha1H2, sha1H3, sha1H4;
	private long sha1Length;
	private int sha1BufferLen;
	private byte[] sha1Block;
	private int[] sha1W;

	/**
	 * Sets the standard SHA-1 starting words and allocates fresh buffers; it must run before each
	 * new hash, because sha1Finish releases the buffers.
	 */
	private final void sha1Init() {
		sha1H0 = 0x67452301;
		sha1H1 = 0xEFCDAB89;
		sha1H2 = 0x98BADCFE;
		sha1H3 = 0x10325476;
		sha1H4 = 0xC3D2E1F0;
		sha1Length = 0;
		sha1BufferLen = 0;

		sha1Block = new byte[64];
		sha1W = new int[16 + 64];
	}

	/**
	 * Tops up a partly filled buffer first and hashes it when full. Whole 64-byte blocks are then
	 * hashed straight from input, and the remainder is buffered. If the buffer cannot be filled,
	 * the final copy simply appends after the bytes already held.
	 */
	private final void sha1Update(byte[] input, int offset, int length) {
		if (sha1BufferLen > 0) {
			int left = 64 - sha1BufferLen;
			if (length >= left) {
				System.arraycopy(input, offset, sha1Block, sha1BufferLen, left);
				sha1Transform(sha1Block, 0);
				sha1BufferLen = 0;
				offset += left;
				length -= left;
			}
		}
		while (length >= 64) {
			sha1Transform(input, offset);
			offset += 64;
			length -= 64;
		}
		System.arraycopy(input, offset, sha1Block, sha1BufferLen, length);
		sha1BufferLen += length;
	}
	/**
	 * Appends 0x80, zero padding and the 64-bit big-endian bit length. When more than 56 bytes are
	 * used after the 0x80, an extra block is needed: 60 buffered bytes put i at 61, so the block
	 * is zero-filled and hashed, then a full padding block follows. The buffers are then dropped,
	 * so another call only writes out the hash words.
	 */
	private final void sha1Finish(byte[] output, int offset) {
		if (sha1Block != null) {
			// Bits already counted by sha1Transform plus the buffered bytes times 8.
			long bits = sha1Length + (sha1BufferLen << 3);
			int i = sha1BufferLen;
			sha1Block[i++] = (byte) 0x80;
			if (i > 64 - 8) {
				while (i < 64) sha1Block[i++] = 0;
				sha1Transform(sha1Block, 0);
				i = 0;
			}
			while (i < 64 - 8) sha1Block[i++] = 0;
			writeInt(sha1Block, 64 - 8, (int) (bits >> 32));
			writeInt(sha1Block, 64 - 4, (int) bits);
			sha1Transform(sha1Block, 0);
			sha1Block = null;
			sha1W = null;
		}
		writeInt(output, offset, sha1H0);
		writeInt(output, offset + 4, sha1H1);
		writeInt(output, offset + 8, sha1H2);
		writeInt(output, offset + 12, sha1H3);
		writeInt(output, offset + 16, sha1H4);
	}
	private final byte[] sha1Digest() {
		byte[] out = new byte[20];
		sha1Finish(out, 0);
		return out;
	}

	/**
	 * Hashes one 64-byte block at offset: it expands 16 big-endian words into 80 and runs four
	 * 20-round stages, then adds the result into the hash words and counts 512 bits.
	 */
	private void sha1Transform(byte[] chunk, int offset) {
		int i;
		int[] w = sha1W;
		for (i = 0; i < 16; ++i) {
			// The first byte needs no mask: its sign-extended bits are shifted past bit 31 and
			// lost.
			w[i] = (chunk[offset] << 24) | ((chunk[offset + 1] & 0xff) << 16) |
					((chunk[offset + 2] & 0xff) << 8) | (chunk[offset + 3] & 0xff);
			offset += 4;
		}
		for (i = 16; i < 80; ++i) {
			int n = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			w[i] = (n << 1) | (n >>> 31);
		}
		
		int a = sha1H0;
		int b = sha1H1;
		int c = sha1H2;
		int d = sha1H3;
		int e = sha1H4;
		for (i = 0; i < 20; ++i) {
			int t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 0x5a827999;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		for (; i < 40; ++i) {
			int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 0x6ed9eba1;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		for (; i < 60; ++i) {
			// The standard third- and fourth-stage SHA-1 constants 0x8F1BBCDC and 0xCA62C1D6 are
			// written here as subtracted positive ints, which gives the same 32-bit sum.
			int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 0x70e44324;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		for (; i < 80; ++i) {
			int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 0x359d3e2a;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		sha1H0 += a;
		sha1H1 += b;
		sha1H2 += c;
		sha1H3 += d;
		sha1H4 += e;
		sha1Length += 8 * 64;
	}

	/**
	 * Big-endian int to four bytes; readInt below masks each byte so sign extension cannot leak
	 * into the higher bytes.
	 */
	private static void writeInt(byte[] buf, int offset, int x) {
		buf[offset] = (byte) (x >>> 24);
		buf[offset + 1] = (byte) (x >>> 16);
		buf[offset + 2] = (byte) (x >>> 8);
		buf[offset + 3] = (byte) x;
	}
	private static int readInt(byte[] buf, int offset) {
		return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16) |
				((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
	}

	/**
	 * Required value of the first byte of the packed data.
	 */
	private byte packVersion = 2;

	/* decrypts the packed resource and checks its sha-1 */
	private byte[] unpackData(byte[] ek, byte[] data) {
		int length = data.length;
		// 36 is the smallest valid length: 8 plain bytes, 8 bytes of size and flag, and the
		// 20-byte hash.
		if (length < 36 || data[0] != packVersion) {
			throw new IllegalArgumentException();
		}

		sha1Init();
		sha1Update(data, 1, 7);
		sha1Update(ek, 0, ek.length);
		initRc4(sha1Digest());

		byte[] unp = new byte[length - 8];
		rc4Crypt(data, 8, unp, 0, length - 8);

		sha1Init();
		sha1Update(data, 0, 8);
		sha1Update(unp, 0, length - 28);
		byte[] hash = sha1Digest();
		for (int i = 0; i < 20; ++i) {
			if (hash[i] != unp[length - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}

		int metaSize = readInt(unp, 0);
		int flag = readInt(unp, 4);
		byte[] result = new byte[metaSize];
		if (flag != -1) {
			throw new IllegalArgumentException();
		}
		// Copies length-36 payload bytes into a metaSize array, so metaSize must be at least that
		// or arraycopy throws.
		System.arraycopy(unp, 8, result, 0, length - 36);
		return result;
	}

/**
 * Builds a 16-byte key from two decoded 8-character literals and unpacks the static data; any
 * failure yields null.
 */
private byte[] loadPackedData() {
	try {
		byte[] ek = new byte[16];
		System.arraycopy(decodeString("d4d76=a5").getBytes(), 0, ek, 0, 8);
		System.arraycopy(decodeString("83bac5?b").getBytes(), 0, ek, 8, 8);
		return unpackData(ek, data);
	} catch (Exception e) {
		return null;
	}
}
	
private Image splash;

/**
 * On success the first 80 payload bytes become 20 big-endian ints, each stored in strings as its
 * decimal text, and the rest becomes the splash image. A null result from loadPackedData throws on
 * data[base], which is caught and ends the MIDlet.
 */
private void loadSplash() {
	try {
		data = loadPackedData();
		for(int base=0, i=0; i<strings.length; ++i, base=base+4) {
			int v = (data[base] & 0xff) << 24 | (data[base + 1] & 0xff) << 16 | (data[base + 2] & 0xff) << 8 | (data[base + 3] & 0xff);
			strings[i] = "" + v;
		}
		
		splash = Image.createImage(data, 80, data.length - 80);
		// The raw bytes are dropped once the image is built.
		data = null;
		if(splash == null) {
			midlet.notifyDestroyed();
		}
	} catch(Exception e) {
		data = null;
		midlet.notifyDestroyed();
	}
}

	/**
	 * Draws s in white with a one-pixel black outline made of four offset copies; anchor 20 is
	 * Graphics.TOP|Graphics.LEFT.
	 */
	private static final void DrawEffect(Graphics g, String s, int x, int y) {
		g.setColor(0);
		g.drawString(s, x, y - 1, 20);
		g.drawString(s, x - 1, y, 20);
		g.drawString(s, x + 1, y, 20);
		g.drawString(s, x, y + 1, 20);
		g.setColor(0xffffff);
		g.drawString(s, x, y, 20);
	}

	/**
	 * Startup state: strings receives the decoded values from the packed resource, data holds the
	 * raw resource bytes, and runState gates the post-splash methods.
	 */
	private static String[] strings;
	private static byte[] data;
	private int frameMillis;
	private long runLength;
	private static long elapsedMillis;
	private static MIDlet midlet;
	private static int runState;
	private static int checkValue0 = -1634563036;
	private static long checkValue1 = 748620826;
	private static int checkValue2 = -1757983097;
	private static long checkValue3 = 176564591;
	private static int checkValue4 = 3173050;
	private static long checkValue5 = -1464659359;
	private static int checkValue6 = 154875313;
	private static long checkValue7 = -1042405006;
	private static int checkValue8 = 423502028;
	private static long checkValue9 = -1065091951;
	private static int checkValue10 = -314904471;
	private static long checkValue11 = -1571181280;
	private static int checkValue12 = -575189877;
	private static long checkValue13 = 19526;
	private static int checkValue14 = 1294978629;
	private static long checkValue15 = 456141970;
	private static int checkValue16 = 1331572579;
	private static long checkValue17 = -1042405006;
	private static int checkValue18 = 154875313;
	private static long checkValue19 = 2000126592;

	static {
		strings = new String[20];
		data = new byte[1925];
		runState = 0;
		try {
			InputStream in = "".getClass().getResourceAsStream("/_bb");
			in.read(data);
			in.close();
		} catch (Exception e) {}
	}

	/**
	 * Pauses and resumes the MIDlet once the splash is over; midlet must be a GameMIDlet or the
	 * cast throws.
	 */
	public void runMidletStart() throws Exception {
		((GameMIDlet)midlet).pauseGame();
		((GameMIDlet)midlet).resumeGame();
	}

	private void tickFrame() {

	}

	/**
	 * True when checkValue8 differs from the hash of strings[8] minus elapsedMillis. The result
	 * therefore depends on elapsedMillis at call time and on paint having decoded slot 8;
	 * checkTamper1 and checkTamper2 do the same for slots 7 and 17.
	 */
	public static boolean checkTamper0() {
		return checkValue8 != hashString(strings[8]) - elapsedMillis;
	}
	public static boolean checkTamper1() {
		return checkValue7 != hashString(strings[7]) - elapsedMillis;
	}

	/**
	 * Startup constructor: 64 ms frames for 2048 ms give 32 splash frames. It decodes the
	 * resource, goes full screen and shows itself; startThread must then be called to run the
	 * splash.
	 */
	public GameView2(MIDlet mid, int width, int height, int a) {
		frameMillis = 64;
		runLength = 2048;
		elapsedMillis = 0;
		midlet = mid;
		loadSplash();
		((Canvas)this).setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
		
	}
	
	public static boolean checkTamper2() {
		return checkValue17 != hashString(strings[17]) - elapsedMillis;
	}

	// thread engine
	public void run() {
		while(elapsedMillis < runLength) {
			if(!((Displayable)this).isShown()) continue;

			long lastTime = System.currentTimeMillis();
			tickFrame();
			((Canvas)this).repaint();
			((Canvas)this).serviceRepaints();
			int last = (int)(System.currentTimeMillis() - lastTime);
			if(last < frameMillis) {
				try { Thread.sleep(frameMillis-last); }
				catch(Exception e) {}
				elapsedMillis += frameMillis;
			} else {
				elapsedMillis += frameMillis;
			}
		}
		incrementRunState();
		try { runMidletStart(); } catch(Exception e) {}
	} 
	private void incrementRunState() {
		runState++;
	}
	public void startThread() {
		Thread dummy = new Thread(this);
		dummy.start();
	}
	
	
	/**
	 * Draws only before startup completes. Each call decodes the next strings slot, so all 20 are
	 * done after 20 paints, well within the 32 splash frames, and the splash is centred with
	 * anchor 3, Graphics.HCENTER|Graphics.VCENTER.
	 */
	public void paint(Graphics g) {
		if(runState < 1) {
			if(stringDecodeIndex < 20) {
				strings[stringDecodeIndex] = decodeString(strings[stringDecodeIndex]);
				stringDecodeIndex++;
			}
			g.setColor(0);
			g.fillRect(0, 0, ((Canvas)this).getWidth(), ((Canvas)this).getHeight());
			g.setColor(0xffffff);

			if(splash != null) {
				g.drawImage(splash, ((Canvas)this).getWidth()/2, ((Canvas)this).getHeight()/2, 3);
			}
		}
	}
	
}
