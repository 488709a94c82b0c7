/*
 * Shows a blocking yes/no panel and stores the choice in MusicPlayer.musicEnabled. show() loops
 * through render, key handling and a 100 ms sleep until fire is pressed. Left selects the option
 * that enables music and right the one that disables it; without a left press, music ends up off.
 */
package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Yes/No dialog that decides whether music is enabled.
 */
public class YesNoDialog {

    private short originX;
    private short originY;
    private long delay;

    private boolean finished = false;
    GameView canvas;
    private Image infoImage;
    private Sprite[] sprites = new Sprite[2];   // Yes / No sprites

    Graphics graphics;
    /**
     * True after left is pressed; it picks the highlighted frames and, on fire, turns music on.
     */
    private boolean flipped = false;

    public YesNoDialog(GameView canvas, Graphics graphics) {
        this.canvas = canvas;
        this.graphics = graphics;
        canvas.setFullScreenMode(true);

        originX = (short) (canvas.getWidth() / 2);
        originY = (short) (canvas.getHeight() / 2);

        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        delay = 100L;

        loadResources();
    }

    private void loadResources() {
        try {
            infoImage = Image.createImage("/images/title/wav_info.png");
            // Both sprites share one sheet of 20x10 frames; sprite 0 uses frames 0 and 1, sprite 1
            // frames 2 and 3.
            sprites[0] = new Sprite(Image.createImage("/images/title/yesno_1.png"), 20, 10);
            sprites[1] = new Sprite(Image.createImage("/images/title/yesno_1.png"), 20, 10);
        } catch (Exception e) {
            System.out.println(e);
        }

        sprites[0].setFrameSequence(new int[] { 0, 1 });
        sprites[1].setFrameSequence(new int[] { 2, 3 });

        // Placed from the screen centre before originX and originY are shifted below to the
        // image's top-left corner; e.g. width 240 and sprite width 20 put the sprites at x 140 and
        // 160.
        sprites[0].setPosition(originX + sprites[0].getWidth(), originY - infoImage.getHeight() / 4);
        sprites[1].setPosition(originX + sprites[0].getWidth() * 2, originY - infoImage.getHeight() / 4);

        originX -= infoImage.getWidth() / 2;
        originY -= infoImage.getHeight() / 2;
    }

    public void show() {
        canvas.clearKeys();
        while (!finished) {
            render();
            handleKeys();
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
    }

    private void render() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        graphics.drawImage(infoImage, originX, originY, Graphics.TOP | Graphics.LEFT);

        // setFrame indexes the frame sequence, so flipped shows raw frames 1 and 2, otherwise 0
        // and 3.
        if (flipped) {
            sprites[0].setFrame(1);
            sprites[1].setFrame(0);
        } else {
            sprites[0].setFrame(0);
            sprites[1].setFrame(1);
        }

        sprites[0].paint(graphics);
        sprites[1].paint(graphics);
        canvas.flushGraphics();
    }

    private void release() {
        finished = true;
        infoImage = null;
        sprites = null;
        System.gc();
    }

    private void handleKeys() {
        // key codes: -5 fire, -3 left, -4 right
        switch (canvas.getKeyStates()) {
            case -5:
                // The loop checks finished after the sleep, so no render follows release.
                release();
                if (flipped) {
                    MusicPlayer.musicEnabled = true;
                } else {
                    MusicPlayer.musicEnabled = false;
                }
                break;
            case -3:
                flipped = true;
                break;
            case -4:
                flipped = false;
                break;
        }
    }
}
