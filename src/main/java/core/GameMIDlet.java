package core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	public Display display;
	public static int startCount = 0;

	public static GameMIDlet instance;

	public GameMIDlet() {
	}

	// Called when the MIDlet is started.
	// Checks whether the MIDlet has been already started and initialize/starts
	// or resumes the
	// MIDlet.
	// 此方法由应用程序管理软件调用，表示 MIDlet 已经做好了开始运行的准备。在 MIDlet 的整个生命周期中，这个方法被调用的次数可能为0次、1次或多次。
	protected void startApp() {
		if (startCount == 0) {
			new GameView2(this, 0, 0, 0)
					.startThread();
			startCount++;
		} else {
			startGame();
		}
	}

	// Called when the MIDlet is paused. This method is a no-op.
	// MIDlet 被暂停时，这个方法由应用程序管理软件调用。
	protected void pauseApp() {
	}

	// Called to signal the MIDlet to terminate. This method is a no-op.
	// MIDlet 被销毁时，这个方法由应用程序管理软件调用。
	protected void destroyApp(boolean unconditional) {
	}

	// Quits the MIDlet by destroying it.
	public void quit() {
		// destroyApp runs before notifyDestroyed so that its cleanup finishes before control
		// returns to the application manager.
		destroyApp(true);
		notifyDestroyed();
	}

	// Called by pauseGame. Currently it is a no-op.
	public void onPause() {
	}

	/**
	 * Start the game
	 */
	public void startGame() {
		// This guard makes startGame do its work once. Instance, display and the GameView are set
		// up on the first call, and repeated starts or resumes do nothing.
		if (display == null) {
			instance = this;
			display = Display.getDisplay(this);
			new GameView();
		}
	}

	/**
	 * Pause the game
	 */
	public void pauseGame() {
		onPause();
	}

	/**
	 * Resume the game
	 */
	public void resumeGame() {
		startGame();
	}
}
