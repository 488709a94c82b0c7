/*
 * Plays a blocking splash sequence driven by a four-state machine in drawFrame. The logo fades in
 * over white, holds, then fades out. Six tagline letters then rise one after another to the screen
 * centre, with a caption beneath. run() calls drawFrame every 33 ms until the final state sets
 * finished. The logo tune starts once, at the switch into the tagline state, and the fade and hold
 * counters are reused across states.
 */
package core;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animated splash screen with logo fade-in/out, tagline scroll,
 * and logo music.
 */
public class SplashScreen {

    /**
     * Set only at the end of the tagline state; ends the loop in run().
     */
    private boolean finished;
    GameView canvas;

    /**
     * 0 is fade-in, 1 hold, 2 fade-out and 3 tagline; state 2 moves to nextState when its fade
     * ends.
     */
    private short state;
    private short nextState;

    private short logoWidth;
    private short taglineWidth;

    /**
     * A letter must rise above this line (screen height minus 30) before the next one starts
     * moving.
     */
    private short taglineTopY;
    /**
     * Pixels each tagline letter rises per frame; also offsets the snap target.
     */
    private short slideStep;

    /**
     * Frames spent in the hold state, and after a reset, frames after the last letter lands.
     */
    private short stepCount;
    /**
     * Counts fade steps, 0 to 7 while fading in and 0 to 9 while fading out, wrapping to 0 to
     * signal the end.
     */
    private short fadeStep;

    /**
     * Set once a letter reaches the centre; from then on it is pinned there each frame.
     */
    private boolean slideDone0;
    private boolean slideDone1;
    private boolean slideDone2;
    private boolean slideDone3;
    private boolean slideDone4;
    private boolean slideDone5;
    private Sprite[] logoSprites;
    private Sprite[] taglineSprites;
    private Image alphaImage;
    private long frameDelay;

    private int timer;
    Graphics graphics;

    /**
     * Named values of the states; drawFrame compares state with the literals.
     */
    private static final short STATE_FADE_IN = 0;
    private static final short STATE_HOLD = 1;
    private static final short STATE_FADE_OUT = 2;
    private static final short STATE_SCROLL = 3;

    public SplashScreen(GameView canvas, Graphics graphics) {
        state = 0;
        nextState = 0;
        // Pixel widths of the logo and the tagline row, used to centre them.
        logoWidth = 111;
        taglineWidth = 90;
        slideStep = 10;
        slideDone0 = false;
        slideDone1 = false;
        slideDone2 = false;
        slideDone3 = false;
        slideDone4 = false;
        slideDone5 = false;
        fadeStep = 0;
        this.canvas = canvas;
        this.graphics = graphics;
        frameDelay = 33L;
        timer = 0;
        // Images must load before initPositions, which reads sprite sizes.
        loadImages();
        initPositions();
    }

    private void loadImages() {
        taglineSprites = new Sprite[7];
        logoSprites = new Sprite[3];
        try {
            logoSprites[0] = new Sprite(Image.createImage("/images/title/auerlogo_1.png"));
            logoSprites[1] = new Sprite(Image.createImage("/images/title/auerlogo_2.png"));
            logoSprites[2] = new Sprite(Image.createImage("/images/title/auerlogo_3.png"));
            Image letters = Image.createImage("/images/title/e7playlogo_1.png");
            for (int i = 0; i < 6; i++) {
                // The letter sheet is cut into six equal frames, one per letter, and every sprite
                // shares the image.
                taglineSprites[i] = new Sprite(letters, letters.getWidth() / 6, letters.getHeight());
            }
            taglineSprites[6] = new Sprite(Image.createImage("/images/title/e7playlogo_2.png"));
            alphaImage = Image.createImage("/images/title/alpha_w.png");
            System.gc();
        } catch (IOException e) {
            System.err.println("Failed loading images!");
        }
    }

    private void initPositions() {
        for (int i = 0; i < 6; i++) {
            taglineSprites[i].setFrame(i);
        }
        // Logo centred; parts 1 and 2 sit at fixed offsets inside it.
        logoSprites[0].setPosition((canvas.getWidth() - logoWidth) / 2, (canvas.getHeight() - logoSprites[0].getHeight()) / 2);
        logoSprites[1].setPosition(logoSprites[0].getX() + 44, logoSprites[0].getY() + 3);
        logoSprites[2].setPosition(logoSprites[0].getX() + 44, logoSprites[0].getY() + 15);
        // Letters start just below the screen bottom, at x offsets 0, 15, 28, 47, 58 and 73 within
        // the tagline width.
        taglineSprites[0].setPosition((canvas.getWidth() - taglineWidth) / 2, canvas.getHeight());
        taglineSprites[1].setPosition((canvas.getWidth() - taglineWidth) / 2 + 15, canvas.getHeight());
        taglineSprites[2].setPosition((canvas.getWidth() - taglineWidth) / 2 + 28, canvas.getHeight());
        taglineSprites[3].setPosition((canvas.getWidth() - taglineWidth) / 2 + 47, canvas.getHeight());
        taglineSprites[4].setPosition((canvas.getWidth() - taglineWidth) / 2 + 58, canvas.getHeight());
        taglineSprites[5].setPosition((canvas.getWidth() - taglineWidth) / 2 + 73, canvas.getHeight());
        state = 0;
        taglineTopY = (short) (canvas.getHeight() - 30);
    }

    public void run() {
        while (!finished) {
            drawFrame(graphics);
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    private void drawFrame(Graphics graphics) {
        if (state == 0) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            logoSprites[0].paint(graphics);
            if (fadeStep > 5) {
                logoSprites[1].paint(graphics);
            }
            if (fadeStep > 6) {
                logoSprites[2].paint(graphics);
            }
            // Overlays the alpha image 8 - fadeStep times, so each step shows one fewer veil: 8 at
            // step 0, 1 at step 7. Logo parts 1 and 2 join at steps 6 and 7.
            int alpha = 8 - fadeStep;
            while (alpha > 0) {
                graphics.drawImage(alphaImage, logoSprites[0].getX(), logoSprites[0].getY(), Graphics.LEFT | Graphics.TOP);
                alpha--;
            }
            fadeStep = (short) nextWrapped(fadeStep, 8);
            try {
                // Adds an extra 100 ms per step on top of the 33 ms in run(), so the fade-in lasts
                // about 8 x 133 ms.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
            if (fadeStep == 0) {
                state = 1;
            }
        } else if (state == 1) {
            logoSprites[0].paint(graphics);
            logoSprites[1].paint(graphics);
            logoSprites[2].paint(graphics);
            // stepCount is tested before incrementing, so the hold lasts 22 frames (0 to 21).
            if (stepCount > 20) {
                state = 2;
                nextState = 3;
            }
            stepCount++;
        } else if (state == 2) {
            // Nothing is cleared here, so each frame's overlays (0, then 1, up to 9) land on top
            // of what the buffer already holds.
            int alpha = 0;
            while (alpha < fadeStep) {
                graphics.drawImage(alphaImage, logoSprites[0].getX(), logoSprites[0].getY(), Graphics.LEFT | Graphics.TOP);
                alpha++;
            }
            fadeStep = (short) nextWrapped(fadeStep, 10);
            if (fadeStep == 0) {
                state = nextState;
                // Starts once; load(1) registers the listener, so this player closes itself at end
                // of media.
                MusicPlayer logoMusic = new MusicPlayer("/music/" + "logo.mid");
                logoMusic.load(1);
                logoMusic.play();
                stepCount = 0;
            }
        } else if (state == 3) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            // Letter 0 always moves; each later letter moves only once its predecessor is above
            // taglineTopY, which staggers them.
            taglineSprites[0].move(0, -slideStep);
            slideLetter0(taglineSprites[0], true);
            taglineSprites[0].paint(graphics);
            if (taglineSprites[0].getY() < taglineTopY) {
                taglineSprites[1].move(0, -slideStep);
                slideLetter1(taglineSprites[1], true);
                taglineSprites[1].paint(graphics);
            }
            if (taglineSprites[1].getY() < taglineTopY) {
                taglineSprites[2].move(0, -slideStep);
                slideLetter2(taglineSprites[2], true);
                taglineSprites[2].paint(graphics);
            }
            if (taglineSprites[2].getY() < taglineTopY) {
                taglineSprites[3].move(0, -slideStep);
                slideLetter3(taglineSprites[3], true);
                taglineSprites[3].paint(graphics);
            }
            if (taglineSprites[3].getY() < taglineTopY) {
                taglineSprites[4].move(0, -slideStep);
                slideLetter4(taglineSprites[4], true);
                taglineSprites[4].paint(graphics);
            }
            if (taglineSprites[4].getY() < taglineTopY) {
                taglineSprites[5].move(0, -slideStep);
                slideLetter5(taglineSprites[5], true);
                taglineSprites[5].paint(graphics);
            }
            // After the last letter lands, the caption is placed 2 px below letter 0, and 22 more
            // frames pass before finished is set.
            if (slideDone5) {
                taglineSprites[6].setPosition(
                    taglineSprites[0].getX(),
                    taglineSprites[0].getY() + taglineSprites[0].getHeight() + 2);
                taglineSprites[6].paint(graphics);
                if (stepCount > 20) {
                    finished = true;
                }
                stepCount++;
            }
        }
        canvas.flushGraphics();
    }

    /**
     * targetY is the centred top minus slideStep; e.g. screen 320 and letter 20 give 140. A letter
     * moving 320, 310 ... 140, 130 is snapped at 130 to 150, the centred top. The done flag then
     * re-pins it each frame, undoing the next move.
     */
    private void slideLetter0(Sprite sprite, boolean shouldSnap) {
        int targetY = (canvas.getHeight() - sprite.getHeight()) / 2 - slideStep;
        if (shouldSnap) {
            if (sprite.getY() < targetY) {
                sprite.setPosition((canvas.getWidth() - taglineWidth) / 2, targetY + slideStep);
                slideDone0 = true;
            }
            if (slideDone0) {
                sprite.setPosition((canvas.getWidth() - taglineWidth) / 2, targetY + slideStep);
            }
        }
    }

    /**
     * Same as slideLetter0 for letter 1, at x offset 15.
     */
    private void slideLetter1(Sprite sprite, boolean shouldSnap) {
        int targetY = (canvas.getHeight() - sprite.getHeight()) / 2 - slideStep;
        if (shouldSnap) {
            if (sprite.getY() < targetY) {
                sprite.setPosition((canvas.getWidth() - taglineWidth) / 2 + 15, targetY + slideStep);
                slideDone1 = true;
            }
            if (slideDone1) {
                sprite.setPosition((canvas.getWidth() - taglineWidth) / 2 + 15, targetY + slideStep);
            }
        }
    }

    private void slideLetter2(Sprite sprite, boolean shouldSnap) {
        int targetY = (canvas.getHeight() - sprite.getHeight()) / 2 - slideStep;
        if (shouldSnap) {
            if (sprite.getY() < targetY) {
                sprite.setPosition((canvas.getWidth() - taglineWidth) / 2 + 28, targetY + slideStep);
                slideDone2 = true;
            }
            if (slideDone2) {
                sprite.setPosition((canvas.getWidth() - taglineWidth) / 2 + 28, targetY + slideStep);
            }
        }
    }

    private void slideLetter3(Sprite sprite, boolean shouldSnap) {
        int targetY = (canvas.getHeight() - sprite.getHeight()) / 2 - slideStep;
        if (shouldSnap) {
            if (sprite.getY() < targetY) {
                sprite.setPosition((canvas.getWidth() - taglineWidth) / 2 + 47, targetY + slideStep);
                slideDone3 = true;
            }
            if (slideDone3) {
                sprite.setPosition((canvas.getWidth() - taglineWidth) / 2 + 47, targetY + slideStep);
            }
        }
    }

    private void slideLetter4(Sprite sprite, boolean shouldSnap) {
        int targetY = (canvas.getHeight() - sprite.getHeight()) / 2 - slideStep;
        if (shouldSnap) {
            if (sprite.getY() < targetY) {
                sprite.setPosition((canvas.getWidth() - taglineWidth) / 2 + 58, targetY + slideStep);
                slideDone4 = true;
            }
            if (slideDone4) {
                sprite.setPosition((canvas.getWidth() - taglineWidth) / 2 + 58, targetY + slideStep);
            }
        }
    }

    private void slideLetter5(Sprite sprite, boolean shouldSnap) {
        int targetY = (canvas.getHeight() - sprite.getHeight()) / 2 - slideStep;
        if (shouldSnap) {
            if (sprite.getY() < targetY) {
                sprite.setPosition((canvas.getWidth() - taglineWidth) / 2 + 73, targetY + slideStep);
                slideDone5 = true;
            }
            if (slideDone5) {
                sprite.setPosition((canvas.getWidth() - taglineWidth) / 2 + 73, targetY + slideStep);
            }
        }
    }

    /**
     * Increments and wraps at limit; e.g. (7, 8) gives 0 and (3, 8) gives 4.
     */
    private short nextWrapped(int value, int limit) {
        value++;
        if (value >= limit) {
            value = 0;
        }
        return (short) value;
    }
}
