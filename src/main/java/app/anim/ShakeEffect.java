/*
 * Shifts a Graphics translation by a few pixels on each call to apply, after first resetting it to
 * zero. Successive calls alternate between opposite offsets, driven by tick. isFinished lets
 * Animation.drawAll drop an effect once it has run. One shared Random serves every instance for
 * the random modes.
 */
package app.anim;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class ShakeEffect
{
    static Random random;
    /**
     * Counts apply calls in modes 1 to 9. Even values pick the first offset and odd values its
     * opposite.
     */
    int tick;
    /**
     * A random offset is chosen on an even tick, and the next odd tick shifts by its negation.
     */
    int offsetX;
    int offsetY;
    int mode;
    
    public ShakeEffect(final int mode) {
        this.mode = mode;
    }
    
    // modes 1-3 shake vertically, 4-6 horizontally, 7-9 randomly
    public void apply(final Graphics g) {
        // Translating by the negated current translation returns to (0, 0), so offsets never build
        // up across calls.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        switch (this.mode) {
            case 1: {
                if (this.tick % 2 == 0) {
                    g.translate(0, -1);
                }
                else {
                    g.translate(0, 1);
                }
                ++this.tick;
                break;
            }
            case 2: {
                if (this.tick % 2 == 0) {
                    g.translate(0, -3);
                }
                else {
                    g.translate(0, 3);
                }
                ++this.tick;
                break;
            }
            case 3: {
                if (this.tick % 2 == 0) {
                    g.translate(0, -5);
                }
                else {
                    g.translate(0, 5);
                }
                ++this.tick;
                break;
            }
            case 4: {
                if (this.tick % 2 == 0) {
                    g.translate(-1, 0);
                }
                else {
                    g.translate(1, 0);
                }
                ++this.tick;
                break;
            }
            case 5: {
                if (this.tick % 2 == 0) {
                    g.translate(-3, 0);
                }
                else {
                    g.translate(3, 0);
                }
                ++this.tick;
                break;
            }
            case 6: {
                if (this.tick % 2 == 0) {
                    g.translate(-5, 0);
                }
                else {
                    g.translate(5, 0);
                }
                ++this.tick;
                break;
            }
            case 7: {
                if (this.tick % 2 == 0) {
                    // Random.nextInt() may be negative, so % 2 yields -1, 0 or 1. Modes 8 and 9
                    // likewise give -3..3 and -5..5.
                    this.offsetX = ShakeEffect.random.nextInt() % 2;
                    this.offsetY = ShakeEffect.random.nextInt() % 2;
                    g.translate(this.offsetX, this.offsetY);
                }
                else {
                    g.translate(-this.offsetX, -this.offsetY);
                }
                ++this.tick;
                break;
            }
            case 8: {
                if (this.tick % 2 == 0) {
                    this.offsetX = ShakeEffect.random.nextInt() % 4;
                    this.offsetY = ShakeEffect.random.nextInt() % 4;
                    g.translate(this.offsetX, this.offsetY);
                }
                else {
                    g.translate(-this.offsetX, -this.offsetY);
                }
                ++this.tick;
                break;
            }
            case 9: {
                if (this.tick % 2 == 0) {
                    this.offsetX = ShakeEffect.random.nextInt() % 6;
                    this.offsetY = ShakeEffect.random.nextInt() % 6;
                    g.translate(this.offsetX, this.offsetY);
                }
                else {
                    g.translate(-this.offsetX, -this.offsetY);
                }
                ++this.tick;
                break;
            }
        }
    }
    
    /**
     * tick reaches a multiple of 4 after every fourth apply, so an effect in modes 1 to 9 lasts
     * four calls. A mode outside 1 to 9 never advances tick, which stays 0, so the effect reports
     * finished at once.
     */
    public boolean isFinished() {
        if (this.tick % 4 == 0) {
            return true;
        }
        return false;
    }
    
    static {
        ShakeEffect.random = new Random();
    }
}
