/*
 * Static drawing helpers for full-screen UI: wrapped text boxes, solid and gradient fills,
 * right-aligned sprite digits, and blocking loops. Each loop keeps redrawing a text panel, a list
 * screen or a loading screen until a key or a frame count ends it. The loops read keys and flush
 * through the shared GameView.instance, so they run on the caller's thread and return only when
 * they finish.
 */
package core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import app.anim.Animation;

/**
 * Utility class for text rendering, gradient fills, digit drawing,
 * and common UI screen painting operations.
 */
public class ScreenPainter {

    /**
     * Splits text into equal chunks, not at word breaks, sized by how many of a sample wide
     * character fit in the screen width less 8. E.g. 25 characters at 10 per line gives 2 full
     * lines plus a 5-character last line, 3 in all. Returns the line count.
     */
    public static int drawWrappedText(Graphics graphics, String text, int startY, boolean fullWidth) {
        int charsPerLine = Utils.charCount(graphics, GameView.width - 8, '\u3071');
        int lines = text.length() / charsPerLine;
        int remainder = text.length() % charsPerLine;
        int lineHeight = Utils.fontHeight(graphics);
        if (remainder > 0) {
            lines++;
        }
        // Adds 4 px of padding above the first line and below the last.
        int textHeight = lineHeight * lines + 8;
        if (fullWidth) {
            graphics.setColor(16777215);
            graphics.fillRect(0, startY, GameView.width, textHeight);
        }
        graphics.setColor(68, 52, 50);
        for (int i = 0; i < lines; i++) {
            if (remainder > 0 && i == lines - 1) {
                graphics.drawSubstring(text, i * charsPerLine, remainder, 4, startY + 4 + i * lineHeight, 0);
            } else {
                graphics.drawSubstring(text, i * charsPerLine, charsPerLine, 4, startY + 4 + i * lineHeight, 0);
            }
        }
        return lines;
    }

    public static void showText(Graphics graphics, String text, int startY) {
        // Clears held keys first so a key already down does not close the panel at once.
        GameView.instance.clearKeys();
        while (true) {
            drawWrappedText(graphics, text, startY, true);
            GameView.instance.flushGraphics();
            // Redraws and polls every 30 ms until the key state equals -5.
            switch (GameView.instance.getKeyStates()) {
                case -5: // fire key
                    return;
                default:
                    Utils.sleep(30);
            }
        }
    }

    /**
     * Fills one row of colour and blits it once per clip row. The buffer must be at least as long
     * as the clip width, and the alpha byte of baseColor is honoured since processAlpha is true.
     */
    public static void drawPixelRows(Graphics graphics, int[] colorBuffer, int baseColor) {
        fillArray(colorBuffer, baseColor);
        for (int row = 0; row < graphics.getClipHeight(); row++) {
            graphics.drawRGB(colorBuffer, 0, colorBuffer.length, 0, row, graphics.getClipWidth(), 1, true);
        }
    }

    public static void fillArray(int[] array, int value) {
        // Checks only element 0, so a buffer last filled whole with the same value is left as is;
        // a buffer holding mixed values with a matching first entry is not refilled.
        if (array[0] != value) {
            for (int i = array.length - 1; i >= 0; i--) {
                array[i] = value;
            }
        }
    }

    public static void drawGradient(Graphics graphics, int startR, int startG, int startB,
                                     int endR, int endG, int endB,
                                     int alpha, int startY, int width, int height) {
        // Per-row colour step in thousandths; e.g. red 0 to 255 over 100 rows gives 2550, so row
        // 50 gets 50*2550/1000 = 127.
        int scale = 1000;
        int rRange = ((endR - startR) * scale) / height;
        int gRange = ((endG - startG) * scale) / height;
        int bRange = ((endB - startB) * scale) / height;
        for (int row = 0; row < height; row++) {
            int r = (startR + (row * rRange) / scale) & 0xFF;
            int g = (startG + (row * gRange) / scale) & 0xFF;
            int b = (startB + (row * bRange) / scale) & 0xFF;
            graphics.setColor(r << 16 | g << 8 | b & 0xFF);
            graphics.fillRect(0, startY + row, width, 1);
        }
    }

    public static void drawDigits(Graphics graphics, Sprite sprite, int value, int x, int y) {
        drawDigitsSpaced(graphics, sprite, value, x, y, sprite.getWidth());
    }

    /**
     * Paints digits right to left: the last digit at x, each earlier one spacing further left.
     * E.g. 305 paints frame 5 at x, 0 at x-spacing and 3 at x-2*spacing. Zero paints frame 0 once;
     * negative values paint nothing.
     */
    public static void drawDigitsSpaced(Graphics graphics, Sprite sprite, int value,
                                   int x, int y, int spacing) {
        sprite.setPosition(x, y);
        if (value == 0) {
            sprite.setFrame(0);
            sprite.paint(graphics);
        }
        int offset = 1;
        while (value > 0) {
            int digit = value % 10;
            sprite.setFrame(digit);
            sprite.paint(graphics);
            sprite.setPosition(x - spacing * offset, y);
            value = (value - digit) / 10;
            offset++;
        }
    }

    public static void showList(Graphics graphics, Vector lines, Animation background, IntroMenu menu) {
        int lineHeight = Utils.fontHeight(graphics);
        int frameDelay = 0;
        GameView.instance.clearKeys();
        while (true) {
            // While the canvas is paused, shows a prompt over black and closes the menu music. Any
            // key restarts the menu tune, looping forever, and resumes.
            if (menu.canvas.paused) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, GameView.width, GameView.height);
                graphics.setColor(255, 255, 255);
                graphics.drawString("按任意键继续",
                    GameView.width / 2 - graphics.getFont().stringWidth("按任意键继续") / 2,
                    GameView.height / 2 - graphics.getFont().getHeight() / 2, 0);
                if (menu.music != null) {
                    menu.music.closePlayer();
                }
                if (menu.canvas.getKeyStates() != 0) {
                    menu.music = new MusicPlayer("/music/menu.mid");
                    menu.music.load(-1);
                    menu.music.play();
                    menu.canvas.paused = false;
                    menu.canvas.clearKeys();
                }
                Utils.sleep(30);
            } else {
                long frameStart = System.currentTimeMillis();
                background.draw(graphics);
                String backText = "返回";
                graphics.setColor(0);
                // Each line is centred horizontally and stacked from y 10 by font height; the back
                // label sits in the bottom-right corner.
                for (int i = 0; i < lines.size(); i++) {
                    String line = (String) lines.elementAt(i);
                    graphics.drawString(line,
                        (GameView.width - Utils.stringWidth(graphics, line)) / 2,
                        10 + i * graphics.getFont().getHeight(), 0);
                    graphics.drawString(backText,
                        GameView.width - graphics.getFont().stringWidth(backText),
                        GameView.height - graphics.getFont().getHeight(), 0);
                }
                // The right soft key (-7) or fire (-5) leaves; otherwise the frame is flushed and
                // padded to about 30 ms.
                switch (GameView.instance.getKeyStates()) {
                    case -7: // right soft key
                    case -5: // fire key
                        return;
                    default:
                        frameDelay--;
                        GameView.instance.flushGraphics();
                        long elapsed = System.currentTimeMillis() - frameStart;
                        if (elapsed < 30L) {
                            Utils.sleep((int) (30L - elapsed));
                        }
                }
            }
        }
    }

    /**
     * Each frame flushes what the previous pass drew, then redraws black and the centred text on a
     * fixed 240x320 area. The text therefore first shows on the second flush, and the total time
     * is about frames*30 ms.
     */
    public static void showLoadingScreen(Graphics graphics, int[] colorBuffer, int frames) {
        int color = 0;
        for (int frame = 0; frame < frames; frame++) {
            GameView.instance.flushGraphics();
            Utils.sleep(30);
            graphics.setColor(color);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(255, 255, 255);
            graphics.drawString("加载中...",
                120 - graphics.getFont().stringWidth("加载中...") / 2,
                160 - graphics.getFont().getHeight() / 2, 0);
        }
    }

    public static void showLoadingDark(Graphics graphics, Tickable background, int[] colorBuffer, int frames) {
        // 0xFF000000; setColor ignores the top byte, so this fills black too.
        int color = -16777216;
        for (int frame = 0; frame < frames; frame++) {
            GameView.instance.flushGraphics();
            Utils.sleep(30);
            graphics.setColor(color);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(255, 255, 255);
            graphics.drawString("加载中...",
                120 - graphics.getFont().stringWidth("加载中...") / 2,
                160 - graphics.getFont().getHeight() / 2, 0);
        }
    }
}
