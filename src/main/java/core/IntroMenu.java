/*
 * Runs the startup sequence and main menu of a MIDP game. showTitle shows logos, waits for a soft
 * key that turns sound on or off, then plays a short frame animation before the menu music starts.
 * runLoop then handles keys and draws every 30 ms, with state choosing between the menu, an exit
 * confirmation and a final exit screen. A menu item is a frame of the menu animation, so
 * currentFrame is both the highlighted item and the value handleKey's select switch acts on. Each
 * loop checks the canvas pause flag, and the music field is shared: each branch closes the old
 * player before it creates a new one.
 */
package core;

import java.io.IOException;
import java.util.Vector;

import app.anim.Animation;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Raw key codes used here: -6 left soft key, -7 right soft key, -5 select,
// -1 up, -2 down.
public class IntroMenu implements Tickable {
	int result = 0;
	GameView canvas;
	Graphics graphics;
	boolean finished;
	/**
	 * menu's currentFrame is the highlighted item, from 0 to 5. bar is drawn at the bottom edge
	 * and shows frame 1 on the menu; ExplainPage switches it to frame 0 and back.
	 */
	Animation menu, bar;
	MusicPlayer music;

	/**
	 * Button art drawn by tick: index 2 is drawn first at each spot, beneath labels 0, 1, 3, 4 and
	 * 5.
	 */
	Image[] buttonImages = new Image[6];

	/**
	 * Chooses the branch the exit screen's left soft key takes; handleKey sets it to 1 when the
	 * exit item is chosen.
	 */
	int linkMode = 0;
	/**
	 * Exit-screen art loaded on first use: indexes 3 and 4 for the confirmation, 0 to 2 for the
	 * final screen.
	 */
	Image[] exitImages = new Image[5];

	/**
	 * 0 shows the logos, 1 waits for the sound choice, 2 runs playAnimation; introTimer counts
	 * phase-0 calls.
	 */
	int introPhase = 0;
	int introTimer = 0;
	Image[] introImages = new Image[3];

	/**
	 * Set by playAnimation when its last phase ends; showTitle leaves its loop on it.
	 */
	boolean introDone = false;
	/**
	 * Counts handleKey calls so that keys are read only on calls 0, 3, 6 and so on, which slows
	 * menu scrolling.
	 */
	int frameCounter = 0;
	/**
	 * 0 is the main menu, 1 the exit confirmation, 2 the final exit screen.
	 */
	private byte state = 0;

	public IntroMenu(GameView canvas, Graphics graphics) {
		this.canvas = canvas;
		this.graphics = graphics;

		// GameView.width must be 176 or 240; at any other width menu and bar stay null and the
		// calls below throw.
		if (GameView.width == 176) {
			System.out.println("11");
			menu = Animation.load("gametitle176");
			System.out.println("176==" + menu);
			bar = Animation.load("176bardown");

		} else if (GameView.width == 240) {
			System.out.println("22");
			menu = Animation.load("gametitle240");
			System.out.println("240==" + menu);
			bar = Animation.load("240bardown");
		}
		menu.setOrigin(Utils.centerOffsetX(menu.getWidth()), Utils
				.centerOffsetY(menu.getHeight()));
		bar.setFrame(1);
		bar.setOrigin(0, GameView.height - bar.getHeight());
		// A failed load is only printed and leaves that slot null.
		try {
			buttonImages[0] = Image.createImage("/11.png");
			buttonImages[1] = Image.createImage("/12.png");
			buttonImages[2] = Image.createImage("/17.png");
			buttonImages[3] = Image.createImage("/18.png");
			buttonImages[4] = Image.createImage("/19.png");
			buttonImages[5] = Image.createImage("/20.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks in showTitle until the intro ends and the menu music plays, shows the loading
	 * screens, then repeats the state loop; the exit states leave the program through
	 * GameMIDlet.quit.
	 */
	public int runLoop() {
		showTitle();
		int[] buffer = new int[GameView.width];
		ScreenPainter.showLoadingScreen(this.graphics, buffer, 10);
		ScreenPainter.showLoadingDark(this.graphics, this, buffer, 10);
		while (!finished) {
			if (state == 0) {
				// While paused, the music is closed on each pass. The first key press starts the
				// menu music again and clears keys, so that press is not also handled as a menu
				// key.
				if (!canvas.paused) {
					handleKey();
					tick();
				} else {
					this.graphics.setColor(0, 0, 0);
					this.graphics.fillRect(0, 0, GameView.width,
							GameView.height);
					this.graphics.setColor(255, 255, 255);
					this.graphics.drawString("按任意键继续", GameView.width / 2
							- this.graphics.getFont().stringWidth("按任意键继续") / 2,
							GameView.height / 2
									- this.graphics.getFont().getHeight() / 2,
							0);
					if (this.music != null)
						this.music.closePlayer();
					if (this.canvas.getKeyStates() != 0) {
						this.music = new MusicPlayer("/music/menu.mid");
						this.music.load(-1);
						this.music.play();
						this.canvas.paused = false;
						this.canvas.clearKeys();
					}
					Utils.sleep(30);
				}
			}

			// Confirmation: the left soft key returns to the menu with item 0 highlighted and the
			// music restarted, and the right soft key moves on to the final exit screen.
			if (state == 1) {
				this.graphics.setColor(0, 0, 0);
				this.graphics.fillRect(0, 0, GameView.width, GameView.height);
				this.graphics.setColor(255, 255, 255);
				this.graphics.drawString("确认退出？", GameView.width / 2
						- this.graphics.getFont().stringWidth("是否退出？") / 2,
						GameView.height / 2
								- this.graphics.getFont().getHeight() / 2, 0);
				// These images are loaded here and dropped on the return to the menu, so each new
				// confirmation loads them again.
				if (this.exitImages[3] == null) {
					try {
						this.exitImages[3] = Image.createImage("/28.png");
						this.exitImages[4] = Image.createImage("/29.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				this.graphics.drawImage(this.exitImages[3], 0, GameView.height
						- this.exitImages[3].getHeight(), 0);
				this.graphics.drawImage(this.exitImages[4], GameView.width
						- this.exitImages[4].getWidth(), GameView.height
						- this.exitImages[4].getHeight(), 0);

				int j = canvas.getKeyStates();
				if (j == -6) {
					this.exitImages[3] = null;
					this.exitImages[4] = null;
					if (this.music != null)
						this.music.closePlayer();
					this.music = new MusicPlayer("/music/menu.mid");
					this.music.load(-1);
					this.music.play();
					// Both orderIndex and currentFrame are reset so the highlight and the
					// animation order agree on the first item.
					menu.orderIndex = 0;
					menu.currentFrame = 0;

					state = 0;

					canvas.clearKeys();
				} else if (j == -7) {
					state = 2;

					canvas.clearKeys();

				}
			} else if (state == 2) {
				if (this.exitImages[0] == null) {
					try {
						this.exitImages[0] = Image.createImage("/13.png");
						this.exitImages[1] = Image.createImage("/14.png");
						this.exitImages[2] = Image.createImage("/15.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				this.graphics.setColor(0, 0, 0);
				this.graphics.fillRect(0, 0, GameView.width, GameView.height);
				this.graphics.drawImage(this.exitImages[0], GameView.width / 2
						- this.exitImages[0].getWidth() / 2, GameView.height
						/ 2 - this.exitImages[0].getHeight() / 2, 0);
				this.graphics.drawImage(this.exitImages[2], 0, GameView.height
						- this.exitImages[2].getHeight(), 0);
				this.graphics.drawImage(this.exitImages[1], GameView.width
						- this.exitImages[1].getWidth(), GameView.height
						- this.exitImages[1].getHeight(), 0);

				int j = canvas.getKeyStates();
				if (j == -7) {
					if (this.music != null)
						this.music.closePlayer();
					GameMIDlet.instance.quit();
				} else if (j == -6) {
					try {
						if (this.linkMode == 0)
							GameMIDlet.instance
									.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
						else if (this.linkMode == 1) {
							GameMIDlet.instance
									.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
						}
					} catch (Exception e) {
					}
					if (this.music != null)
						this.music.closePlayer();
					GameMIDlet.instance.quit();
				}
			}

			// One flush per pass covers every state; in state 0, tick has already drawn the frame.
			canvas.flushGraphics();
			Utils.sleep(30);
		}
		return this.result;
	}

	/**
	 * One intro step, called by showTitle about every 300 ms. Each phase fills the screen with
	 * black and redraws it fully.
	 */
	void playIntro(Animation title) {
		if (introPhase == 0) {
			title.nextFrame();
			title.draw(this.graphics);
			// Loaded on the first call only; introImages[1] is loaded later, when phase 1 begins.
			if (introImages[0] == null)
				try {
					introImages[0] = Image.createImage("/0.png");
					introImages[2] = Image.createImage("/images/Log.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			this.graphics.setColor(0, 0, 0);
			this.graphics.fillRect(0, 0, GameView.width, GameView.height);
			this.graphics.drawImage(introImages[2],
					GameView.width / 2 - introImages[2].getWidth() / 2,
					GameView.height / 2 - introImages[2].getHeight() - 20, 0);
			this.graphics.drawImage(introImages[0], GameView.width / 2
					- introImages[0].getWidth() / 2, GameView.height / 2, 0);
			// introTimer starts at 0, so the fifth call gives 5 % 5 == 0 and moves to phase 1,
			// after about 1.5 s of logos.
			introTimer += 1;
			if (introTimer % 5 == 0) {
				try {
					introImages[1] = Image.createImage("/16.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				introPhase = 1;
			}
		} else if (introPhase == 1) {
			title.nextFrame();
			title.draw(this.graphics);
			this.graphics.setColor(0, 0, 0);
			this.graphics.fillRect(0, 0, GameView.width, GameView.height);
			this.graphics.drawImage(introImages[2],
					GameView.width / 2 - introImages[2].getWidth() / 2,
					GameView.height / 2 - introImages[2].getHeight() - 20, 0);
			this.graphics.drawImage(introImages[0], GameView.width / 2
					- introImages[0].getWidth() / 2, GameView.height / 2, 0);
			this.graphics.drawImage(introImages[1], GameView.width / 2
					- introImages[1].getWidth() / 2, GameView.height
					- introImages[1].getHeight(), 0);

			// Only a soft key ends this phase; any other key leaves it waiting.
			int i = canvas.getKeyStates();
			if (i == -6) {
				// Loads /1.png to /10.png into frames[0] to frames[9] for playAnimation; a failed
				// load is ignored and leaves that slot null.
				for (int j = 1; j < this.frames.length + 1; j++)
					try {
						this.frames[(j - 1)] = Image.createImage("/" + j
								+ ".png");
					} catch (IOException e) {
					}
				introImages[0] = null;
				introImages[1] = null;
				introImages[2] = null;
				// The logo images are dropped because phase 2 no longer draws them.
				introImages = null;

				if (this.music != null)
					this.music.closePlayer();
				if (this.music != null)
					this.music.closePlayer();
				// The left soft key starts the intro music at volume 60; the right soft key below
				// plays no intro music and sets the volume to 0. drawVolumeBars and stepVolume
				// then begin from that level.
				MusicPlayer.volume = 60;
				this.music = new MusicPlayer("/music/sjm.mid");
				this.music.load(1);
				this.music.play();
				introPhase = 2;
				canvas.clearKeys();

			} else if (i == -7) {
				for (int j = 1; j < this.frames.length + 1; j++)
					try {
						this.frames[(j - 1)] = Image.createImage("/" + j
								+ ".png");
					} catch (IOException e) {
					}
				introImages[0] = null;
				introImages[1] = null;
				introImages = null;

				MusicPlayer.volume = 0;
				introPhase = 2;
				canvas.clearKeys();

			}
		} else if (introPhase == 2)
			playAnimation();
	}

	/**
	 * Runs the intro to its end, then closes whatever music is playing and starts the looping menu
	 * music.
	 */
	void showTitle() {
		Animation title = null;
		// As in the constructor, only widths 176 and 240 give a title animation.
		if (GameView.width == 176) {
			title = Animation.load("title176");
		} else if (GameView.width == 240) {
			title = Animation.load("title240");
		}
		title.setOrigin(Utils.centerOffsetX(title.getWidth()),
				Utils.centerOffsetY(title.getHeight()));
		while (true) {
			// Resuming from a pause here does not start any music again; music starts again only
			// in phase 1 or at the end of this method.
			if (canvas.paused) {
				this.graphics.setColor(0, 0, 0);
				this.graphics.fillRect(0, 0, GameView.width, GameView.height);
				this.graphics.setColor(255, 255, 255);
				this.graphics.drawString("按任意键继续", GameView.width / 2
						- this.graphics.getFont().stringWidth("按任意键继续") / 2,
						GameView.height / 2
								- this.graphics.getFont().getHeight() / 2, 0);
				if (this.music != null)
					this.music.closePlayer();
				if (this.canvas.getKeyStates() != 0) {
					this.canvas.paused = false;
					this.canvas.clearKeys();
				}
				Utils.sleep(30);
			} else {
				playIntro(title);
				canvas.flushGraphics();
				// The 300 ms sleep sets the pace of the logo timer and of playAnimation's frame
				// counts.
				Utils.sleep(300);
				if (introDone) {
					break;
				}
			}
		}
		// Drops keys pressed during the animation so the menu does not handle them.
		canvas.clearKeys();
		if (this.music != null)
			this.music.closePlayer();
		this.music = new MusicPlayer("/music/menu.mid");
		this.music.load(-1);
		this.music.play();
	}

	/**
	 * Steps the level by 20 and wraps to 0: 60 gives 80, and 100 gives 120 % 120 = 0. The next
	 * step starts from whatever MusicPlayer.volume then holds.
	 */
	void stepVolume() {
		this.music.setVolume((MusicPlayer.volume + 20) % 120);
	}

	/**
	 * Draws one bar for each 20 of volume, so 60 gives 3 bars. Bar i sits at x = 15 + 7i, starts
	 * at y = height - 10 - i and is 5 + i tall, so every bar ends at height - 5 and each is one
	 * pixel taller than the one before.
	 */
	void drawVolumeBars() {
		graphics.setColor(16771413);
		for (int i = 0; i < MusicPlayer.volume / 20; i++)
			graphics.fillRect(i * 7 + 15,
					GameView.height - 15 + 5 - i, 5, 5 + i);
	}

	/**
	 * Frame 5, the exit item, draws four labels over three plates; every other frame draws one
	 * label over one plate. The y positions are fixed pixel rows and do not scale with the screen
	 * height.
	 */
	public void tick() {
		menu.draw(graphics);
		bar.draw(graphics);
		if (menu.currentFrame != 5) {
			graphics.drawImage(
					buttonImages[2],
					GameView.width / 2 - buttonImages[2].getWidth() / 2,
					221,
					0);
			graphics.drawImage(buttonImages[0], GameView.width / 2
					- buttonImages[0].getWidth() / 2, 227, 0);
		} else {
			graphics.drawImage(buttonImages[2], GameView.width / 2
					- buttonImages[2].getWidth() / 2, 105, 0);
			graphics.drawImage(buttonImages[4], GameView.width / 2
					- buttonImages[4].getWidth() / 2 - 1, 111, 0);
			graphics.drawImage(buttonImages[2], GameView.width / 2
					- buttonImages[2].getWidth() / 2, 198, 0);
			graphics.drawImage(buttonImages[5], GameView.width / 2
					- buttonImages[5].getWidth() / 2 - 1, 204, 0);
			graphics.drawImage(
					buttonImages[2],
					GameView.width / 2 - buttonImages[2].getWidth() / 2,
					221,
					0);
			graphics.drawImage(buttonImages[3], GameView.width / 2
					- buttonImages[3].getWidth() / 2, 222, 0);
			graphics.drawImage(buttonImages[1], GameView.width / 2
					- buttonImages[1].getWidth() / 2, 227, 0);
		}
		drawVolumeBars();
	}

	/**
	 * The left soft key steps the volume whichever item is highlighted, and select acts on the
	 * highlighted item.
	 */
	void handleKey() {
		if (this.frameCounter++ % 3 != 0) {
			return;
		}
		int i = this.canvas.getKeyStates();
		if (i == -6)
			stepVolume();
		if (i == -7){
			// the right soft key does nothing on the main menu
		}
		else if (i == -5)
			try {
				// Each item runs its screen to the end inside this call, so runLoop waits for it.
				// Any exception from a screen or the record store is printed, and the menu carries
				// on.
				switch (menu.currentFrame) {
				case 0:
					int[] newGameBuffer = new int[GameView.width];
					ScreenPainter.showLoadingScreen(this.graphics, newGameBuffer,
							10);
					if (this.music != null)
						this.music.closePlayer();
					// runGameLoop() blocks until the game ends, and menu music starts again
					// afterwards.
					new GameView2(this.canvas, this.graphics).runGameLoop();
					// A new menu player is created after the game loop returns, because the old
					// one was closed before the game started.
					this.music = new MusicPlayer("/music/menu.mid");
					this.music.load(-1);
					this.music.play();
					break;
				case 1:
					// Nothing happens when there is no save store; an empty store is only closed.
					if (!Utils.storeExists("save"))
						break;
					int[] loadBuffer = new int[GameView.width];
					ScreenPainter.showLoadingScreen(this.graphics, loadBuffer,
							10);
					RecordStore store = Utils.openStore("save");
					if (store.getNumRecords() > 0) {
						if (this.music != null)
							this.music.closePlayer();
						// Only record 1 is read. The store is closed before the game starts so it
						// is not left open for the whole session, and also when the read fails.
						byte[] record;
						try {
							record = store.getRecord(1);
						} finally {
							store.closeRecordStore();
						}
						new GameView2(this.canvas, this.graphics, record)
								.runGameLoop();
						this.music = new MusicPlayer("/music/menu.mid");
						this.music.load(-1);
						this.music.play();
					} else {
						store.closeRecordStore();
					}
					break;
				case 2:
					int[] helpBuffer = new int[GameView.width];
					ScreenPainter.showLoadingScreen(this.graphics, helpBuffer,
							10);
					new ExplainPage().run();
					break;
				case 3:
					int[] aboutBuffer = new int[GameView.width];
					ScreenPainter.showLoadingScreen(this.graphics, aboutBuffer,
							10);
					showAbout();
					break;
				// Opens a web page through the platform and stops the music; the menu stays in
				// state 0, and this case does not restart the music.
				case 4:
					GameMIDlet.instance
							.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
					if (this.music != null)
						this.music.closePlayer();
					break;
				// Hands control to runLoop's state 1 on its next pass.
				case 5:
					if (this.music != null)
						this.music.closePlayer();
					this.state = 1;
					this.linkMode = 1;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		else if (i == -1) {
			if (menu.currentFrame == 0)
				menu.currentFrame = 5;
			else if (menu.currentFrame == 5) {
				menu.orderIndex = 4;
				menu.currentFrame = 4;
			} else {
				menu.previousFrame();
			}
		} else if (i == -2) {
			if (menu.currentFrame == 4)
				menu.currentFrame = 5;
			else if (menu.currentFrame == 5) {
				menu.orderIndex = 0;
				menu.currentFrame = 0;
			} else {
				menu.nextFrame();
			}
		}
	}

	/**
	 * Builds the about text, with empty strings separating its groups, and hands it to
	 * ScreenPainter.showList. The background is frame 1 of the help animation, and this menu is
	 * passed as the Tickable.
	 */
	void showAbout() {
		Vector lines = new Vector();
		lines.addElement("星河游戏");
		lines.addElement("工作室");
		lines.addElement("");

		lines.addElement("客服电话");
		lines.addElement("000-00000000");
		lines.addElement("");

		lines.addElement("邮箱");
		lines.addElement("service@studio.example");
		lines.addElement("");

		lines.addElement("网址");
		lines.addElement("www.studio.example");

		// The 176 art is loaded first and replaced only at width 240, so any other width keeps it.
		Animation animation = Animation.load("explain176");
		if (GameView.width == 240)
			animation = Animation.load("explain240");
		animation.setOrigin(Utils.centerOffsetX(animation.getWidth()),
				Utils.centerOffsetY(animation.getHeight()));
		animation.setFrame(1);
		ScreenPainter.showList(this.graphics, lines, animation, this);
	}

	/**
	 * Intro images: 0 is a centred backdrop, 1 to 3 the first pose, 4 to 6 cycle in the middle
	 * phase and 7 to 9 form the last pose; all are freed when the animation ends.
	 */
	Image[] frames = new Image[10];
	int frame;
	int animPhase = 0;
	/**
	 * Each of the three sprites starts on a different image of the 4 to 6 cycle.
	 */
	int sprite1Index = 4;
	int sprite2Index = 5;
	int sprite3Index = 6;

	/**
	 * Runs three timed phases of 3, 8 and 5 calls, 16 steps in all, or about 4.8 s at showTitle's
	 * 300 ms pace.
	 */
	public void playAnimation() {
		this.graphics.setColor(0, 0, 0);
		this.graphics.fillRect(0, 0, 240, 320);

		graphics.drawImage(this.frames[0], (GameView.width - this.frames[0]
				.getWidth()) / 2, (GameView.height - this.frames[0].getHeight()) / 2, 0);
		switch (this.animPhase) {
		case 0:
			// The x offsets belong to a 176-wide layout centred on the screen; at width 240, (240
			// - 176) / 2 = 32 is added to each.
			graphics.drawImage(this.frames[1], (GameView.width - 176) / 2 + 14, (GameView.height - this.frames[1]
					.getHeight()) / 2 - 2 + 12, 0);
			graphics.drawImage(this.frames[2], (GameView.width - 176) / 2 + 65, (GameView.height - this.frames[2]
					.getHeight()) / 2 - 5 + 12, 0);
			graphics.drawImage(this.frames[3], (GameView.width - 176) / 2 + 114, (GameView.height - this.frames[3]
					.getHeight()) / 2 - 5 + 12, 0);
			this.frame += 1;
			if (this.frame == 3) {
				this.frame = 0;
				this.animPhase = 1;
			}
			break;
		case 1:
			// The counter rises before the draw, so this phase draws 8 times and switches to phase
			// 2 on the eighth call.
			this.frame += 1;
			if (this.frame == 8) {
				this.frame = 0;
				this.animPhase = 2;
			}
			graphics.drawImage(this.frames[this.sprite1Index], (GameView.width - 176) / 2 + 13, (GameView.height - this.frames[1]
					.getHeight()) / 2 - 10 + 12, 0);
			graphics.drawImage(this.frames[this.sprite2Index], (GameView.width - 176) / 2 + 65, (GameView.height - this.frames[1]
					.getHeight()) / 2 - 10 + 12, 0);
			graphics.drawImage(this.frames[this.sprite3Index], (GameView.width - 176) / 2 + 117, (GameView.height - this.frames[1]
					.getHeight()) / 2 - 10 + 12, 0);
			// Each index moves through 4, 5, 6: from 6, 7 % 7 gives 0, which is mapped back to 4.
			this.sprite1Index = ((this.sprite1Index + 1) % 7);
			if (this.sprite1Index == 0)
				this.sprite1Index = 4;
			this.sprite2Index = ((this.sprite2Index + 1) % 7);
			if (this.sprite2Index == 0)
				this.sprite2Index = 4;
			this.sprite3Index = ((this.sprite3Index + 1) % 7);
			if (this.sprite3Index == 0)
				this.sprite3Index = 4;
			break;
		case 2:
			graphics.drawImage(this.frames[7], (GameView.width - 176) / 2 + 13, (GameView.height - this.frames[8]
					.getHeight()) / 2 + 6 + 10, 0);
			graphics.drawImage(this.frames[8], (GameView.width - 176) / 2 + 66, (GameView.height - this.frames[9]
					.getHeight()) / 2 - 8 + 10, 0);
			graphics.drawImage(this.frames[9], (GameView.width - 176) / 2 + 117, (GameView.height - this.frames[9]
					.getHeight()) / 2 + 2 + 10, 0);
			this.frame += 1;
			if (this.frame == 5) {
				// Once the images are freed and introDone is set, showTitle leaves its loop, so no
				// later call reaches this method.
				for (int i = 0; i < this.frames.length; i++)
					this.frames[i] = null;
				this.frames = null;
				this.introDone = true;
			}
			break;
		}
	}

	/**
	 * Help page opened from menu item 2. It draws the help art over the bar, set to frame 0 while
	 * the page is open, and polls keys until the right soft key or select closes the page; the
	 * left soft key steps the volume.
	 */
	class ExplainPage {
		boolean done;
		Animation text;
		Image image = null;

		public ExplainPage() {
			if (GameView.width == 176)
				text = Animation.load("explain176");
			else if (GameView.width == 240) {
				text = Animation.load("explain240");
			}
			text.setOrigin(Utils.centerOffsetX(this.text.getWidth()),
					Utils.centerOffsetY(this.text.getHeight()));
			bar.setFrame(0);
		}

		public void run() {
			canvas.clearKeys();
			while (!done) {
				if (canvas.paused) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, GameView.width, GameView.height);
					graphics.setColor(255, 255, 255);
					graphics.drawString("按任意键继续", GameView.width / 2
							- graphics.getFont().stringWidth("按任意键继续") / 2,
							GameView.height / 2
									- graphics.getFont().getHeight() / 2, 0);
					if (music != null)
						music.closePlayer();
					if (canvas.getKeyStates() != 0) {
						music = new MusicPlayer("/music/menu.mid");
						music.load(-1);
						music.play();
						canvas.paused = false;
						canvas.clearKeys();
					}
					Utils.sleep(30);
				} else {
					// Calls ExplainPage's own handleKey, which hides the menu's method of the same
					// name.
					handleKey();
					drawPage();
					Utils.sleep(30);
					canvas.flushGraphics();
				}
			}
			canvas.clearKeys();
			// Puts the bar back on the frame the menu uses.
			bar.setFrame(1);
		}

		int tick = 0;

		/**
		 * The corner image is loaded on the first draw and dropped by handleKey on close, so each
		 * opening loads it again.
		 */
		void drawPage() {
			this.text.draw(graphics);
			bar.draw(graphics);
			if (this.image == null) {
				try {
					this.image = Image.createImage("/25.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			graphics.drawImage(this.image, GameView.width
					- this.image.getWidth() - 2, GameView.height
					- this.image.getHeight() - 2, 0);
			drawVolumeBars();
		}

		/**
		 * Keys are read on every tenth call, roughly every 300 ms at the 30 ms loop, so a held key
		 * repeats slowly.
		 */
		void handleKey() {
			if (this.tick++ % 10 != 0) {
				return;
			}
			int i = canvas.getKeyStates();
			if (i == -6)
				stepVolume();
			if (i == -7) {
				this.image = null;
				this.done = true;
			} else if (i == -5) {
				this.image = null;
				this.done = true;
			}
		}
	}
}
