package core;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TitleMenu {
    private long frameDelay;
    private boolean finished;
    private int frame;
    GameView canvas;
    Graphics graphics;

    private Sprite background;
    private Sprite toggle;

    private short cursor;
    public short result;

    public TitleMenu(GameView gv, Graphics g) {
        canvas = gv;
        graphics = g;
        gv.setFullScreenMode(true);
        frameDelay = 33;	// ~30 fps
        frame = 0;

        loadImages();
        layoutSprites();
    }

    private void loadImages() {
        try {
            background = new Sprite(Image.createImage("/images/title/musicbg.png"));
            Image onoffImg = Image.createImage("/images/title/onoff.png");
            // The image holds two frames stacked vertically, one for each cursor line.
            toggle = new Sprite(onoffImg, onoffImg.getWidth(), onoffImg.getHeight() / 2);

            System.gc();
        } catch (IOException e) {
            System.err.println("Failed loading images!");
        }
    }

    private void layoutSprites() {
        // Centres the background; for example, a 200-pixel-wide image on a 240-pixel canvas sits
        // at x 20.
        background.setPosition(
        		(canvas.getWidth() - background.getWidth()) / 2,
        		(canvas.getHeight() - background.getHeight()) / 2
        );

        toggle.setFrame(0);
        toggle.setPosition(
        		background.getX() + 22,
        		background.getY() + 50
        );

        cursor = 0;
    }

    public void runLoop() {
        while (!finished) {
            handleInput();
            updateCursor();
            render(graphics);

            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {}
        }
    }

    private void handleInput() {
        // GameView returns one remapped key code here, not a bitmask, so at most one action
        // happens per frame.
        int key = canvas.getKeyStates();
        switch (key) {
            case GameView.FIRE_PRESSED:
                select();
                break;

            case GameView.SOFT_RIGHT:
                finished = true;
                break;

            case GameView.UP_PRESSED:
                // The cursor wraps: up from 0 goes to 1, and down from 1 goes to 0.
                cursor--;
                if (cursor < 0) cursor = 1;
                break;

            case GameView.DOWN_PRESSED:
                cursor++;
                if (cursor > 1) cursor = 0;
                break;
        }
    }

    private void select() {
        if (cursor == 0) {
            result = 2; 
        } else if (cursor == 1) {
            result = 0; 
        }
        finished = true;
    }

    private void updateCursor() {
        if (cursor == 0) {
            toggle.setFrame(0);
            toggle.setPosition(background.getX() + 22, background.getY() + 50); 
        } else if (cursor == 1) {
            toggle.setFrame(1);
            toggle.setPosition(background.getX() + 22, background.getY() + 64); 
        }
    }

    private void render(Graphics g) {
        // The white fill clears the whole canvas each frame before the sprites are drawn.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        background.paint(g);
        toggle.paint(g);

        canvas.flushGraphics();
    }


}
