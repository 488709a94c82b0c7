/*
 * Loads sprite animations from binary resources and draws their current frame onto a MIDP
 * Graphics. The constructor reads the size, the image contents, a shared pool of FrameParts and a
 * list of Frames. Each Frame places parts by index, and each part draws one region of one image.
 * Playback steps through frameOrder, a list of frame indices, while frameAt maps elapsed time to a
 * frame using cached running totals of the durations. An optional nextAnim is kept in step for
 * order, frame and origin, and Frame.drawParts draws it in among the parts.
 */
package app.anim;

import core.GameView2;

import app.image.ImageContent;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation
{
    public short width;
    public short height;
    public ImageContent[] images;
    public Frame[] frames;
    public int repeat;
    public FramePart[] parts;
    public boolean clipping;
    public int posX;
    public int posY;
    public int currentFrame;
    public int originX;
    public int originY;
    /**
     * Built by frameAt on its first call and never rebuilt, so it reflects the frame durations as
     * they were at that point.
     */
    public int[] cumulativeDurations;
    public int orderIndex;
    /**
     * Maps orderIndex to a stored frame index. The constructor fills it with 0..n-1, so frames
     * play in stored order until setFrameOrder replaces it.
     */
    public int[] frameOrder;
    public boolean visible;
    public boolean flipped;
    public Animation linked;
    public boolean paused;
    public boolean blendEnabled;
    public int blendColor;
    public byte blendMode;
    public boolean forceBuffer;
    /**
     * The off-screen image, its Graphics and a width*height pixel array are created together by
     * ensureBuffer and reused for every buffered draw.
     */
    public Image buffer;
    public Graphics bufferGraphics;
    public int[] bufferPixels;
    public int phase;
    /**
     * Companion animation kept in step by setFrameOrder, setFrame and setOrigin, and drawn by
     * Frame.drawParts. Only setFrame follows the whole chain; the other two reach just this one
     * link.
     */
    public Animation nextAnim;
    /**
     * Lowest part index at which the owning animation's Frame.drawParts draws this animation as
     * its nextAnim.
     */
    public short partThreshold;
    
    /**
     * Image contents are fetched from the imagecontent/ folder under path. After reading,
     * frameOrder becomes the identity order; for example, three frames give {0, 1, 2}.
     */
    public Animation(final DataInputStream dis, final String path) {
        this.width = 100;
        this.height = 100;
        this.repeat = 1;
        this.currentFrame = 0;
        this.orderIndex = 0;
        this.visible = true;
        this.flipped = false;
        this.blendColor = -1;
        this.phase = 0;
        this.read(dis, path);
        this.frameOrder = new int[this.frames.length];
        for (int i = 0; i < this.frameOrder.length; ++i) {
            this.frameOrder[i] = i;
        }
    }
    
    /**
     * Stream layout: width and height as shorts, then a byte count of int image-content ids, a
     * short count of parts, a short count of frames, and finally the clipping flag. An IOException
     * is printed and leaves the unread fields as they were.
     */
    public void read(final DataInputStream dis, final String path) {
        try {
            this.width = dis.readShort();
            this.height = dis.readShort();
            this.images = new ImageContent[dis.readByte()];
            for (int i = 0; i < this.images.length; ++i) {
                this.images[i] = ImageContent.load(dis.readInt(), String.valueOf(path) + "imagecontent/");
            }
            this.parts = new FramePart[dis.readShort()];
            for (int i = 0; i < this.parts.length; ++i) {
                this.parts[i] = new FramePart(dis);
            }
            this.frames = new Frame[dis.readShort()];
            for (int i = 0; i < this.frames.length; ++i) {
                this.frames[i] = new Frame(dis);
            }
            this.clipping = dis.readBoolean();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The array is stored by reference and the same reference is handed to nextAnim, so later
     * edits to it affect both animations.
     */
    public void setFrameOrder(final int[] order) {
        this.frameOrder = order;
        if (this.nextAnim != null) {
            this.nextAnim.frameOrder = this.frameOrder;
        }
    }
    
    public void nextFrame() {
        // Wraps to the start: with four entries, index 3 moves to 0. currentFrame is always looked
        // up through frameOrder.
        this.orderIndex = Math.abs(this.orderIndex + 1) % this.frameOrder.length;
        this.currentFrame = this.frameOrder[this.orderIndex];
    }
    
    public void previousFrame() {
        // Adding the length before the modulo keeps the result non-negative: with four entries,
        // index 0 moves to 3.
        this.orderIndex = Math.abs(this.orderIndex - 1 + this.frameOrder.length) % this.frameOrder.length;
        this.currentFrame = this.frameOrder[this.orderIndex];
    }
    
    public int getCurrentDuration() {
        return this.frames[this.currentFrame].duration;
    }
    
    /**
     * Unlike nextFrame, this sets currentFrame directly and leaves orderIndex unchanged. The call
     * repeats down the whole nextAnim chain.
     */
    public void setFrame(final int frame) {
        this.currentFrame = frame;
        if (this.nextAnim != null) {
            this.nextAnim.setFrame(frame);
        }
    }
    
    public void setPhase(final int phase) {
        this.phase = phase;
    }
    
    public void setPosition(final int x, final int y) {
        this.posX = x;
        this.posY = y;
    }
    
    /**
     * Does nothing when GameView2.checkTamper1() returns true. Otherwise it copies the current
     * position and origin to the linked animation once; later moves of this animation are not
     * passed on.
     */
    public void linkTo(final Animation action) {
        if (GameView2.checkTamper1()) {
            return;
        }
        this.linked = action;
        this.linked.setPosition(this.posX, this.posY);
        this.linked.setOrigin(this.originX, this.originY);
    }
    
    /**
     * Only the direct nextAnim receives the origin; its own nextAnim is left unchanged.
     */
    public void setOrigin(final int ox, final int oy) {
        this.originX = ox;
        this.originY = oy;
        if (this.nextAnim != null) {
            this.nextAnim.originX = this.originX;
            this.nextAnim.originY = this.originY;
        }
    }
    
    public void setVisible(final boolean vis) {
        this.visible = vis;
    }
    
    public boolean isVisible() {
        return this.visible;
    }
    
    /**
     * Draws at origin plus (ox, oy). The clip is saved first and restored at the end, so clipping
     * to the animation's box never reaches the caller. A currentFrame past the last frame draws
     * nothing.
     */
    public void drawAt(final Graphics g, final int ox, final int oy) {
        final int x = this.originX + ox;
        final int y = this.originY + oy;
        if (!this.visible) {
            return;
        }
        final int oldX = g.getClipX();
        final int oldY = g.getClipY();
        final int oldWidth = g.getClipWidth();
        final int oldHeight = g.getClipHeight();
        if (this.clipping) {
            g.setClip(x, y, this.width, this.height);
        }
        if (this.currentFrame < this.frames.length) {
            final Frame frame = this.frames[this.currentFrame];
            // New mutable images start white. Filling with the Graphics' default black clears the
            // buffer to opaque black, which is the value the pixel loop below treats as
            // background.
            if (frame.needsBuffer || this.forceBuffer) {
                this.ensureBuffer();
                this.bufferGraphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
            }
            if (frame.needsBuffer || this.forceBuffer) {
                // Buffered frames draw at (0, 0) inside the buffer and pass zero offsets, so any
                // nextAnim drawn from drawParts also lands in the buffer.
                frame.drawParts(this.bufferGraphics, this, 0, 0, this.phase, 0, 0);
            }
            else {
                frame.drawParts(g, this, x, y, this.phase, ox, oy);
            }
            if (frame.needsBuffer || this.forceBuffer) {
                this.buffer.getRGB(this.bufferPixels, 0, this.width, 0, 0, this.width, this.height);
                // opaque black is the background: make it transparent, tint the rest
                for (int i = 0; i < this.bufferPixels.length; ++i) {
                    if (this.bufferPixels[i] == -16777216) {
                        this.bufferPixels[i] = 0;
                    }
                    else if (this.blendEnabled) {
                        if (this.blendMode == 0) {
                            this.bufferPixels[i] |= this.blendColor;
                        }
                        else if (this.blendMode == 1) {
                            this.bufferPixels[i] &= this.blendColor;
                        }
                    }
                    else {
                        this.bufferPixels[i] = this.blendColor;
                    }
                }
                // Alpha processing is switched on so the zeroed background pixels show through.
                g.drawRGB(this.bufferPixels, 0, this.buffer.getWidth(), x, y, this.buffer.getWidth(), this.buffer.getHeight(), true);
            }
        }
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }
    
    public void draw(final Graphics g) {
        this.drawAt(g, 0, 0);
    }
    
    /**
     * Walks the vector from the end so that removing an element does not skip the next one. Each
     * ShakeEffect shifts g and is removed once isFinished returns true.
     */
    public static void drawAll(final Graphics g, final Vector v) {
        for (int i = v.size() - 1; i >= 0; --i) {
            final ShakeEffect se = (ShakeEffect)v.elementAt(i);
            se.apply(g);
            if (se.isFinished()) {
                v.removeElementAt(i);
            }
        }
    }
    
    /**
     * Allocated once at the current width and height; a later size change does not resize it.
     */
    void ensureBuffer() {
        if (this.buffer == null) {
            this.buffer = Image.createImage(this.width, this.height);
            this.bufferGraphics = this.buffer.getGraphics();
            this.bufferPixels = new int[this.width * this.height];
        }
    }
    
    public void setForceBuffer(final boolean forceBuffer) {
        this.forceBuffer = forceBuffer;
    }
    
    /**
     * Creates the buffer now, although drawAt only uses it for frames that need it or when
     * forceBuffer is set.
     */
    public void setBlendColor(final int blendColor) {
        this.blendColor = blendColor;
        this.ensureBuffer();
    }
    
    /**
     * Returns the stored frame index whose time slot holds elapsed, counted from repeatStart, or
     * -1 outside the whole run. With durations 100, 50 and 200 the totals are 100, 150 and 350. At
     * repeatStart 1000, elapsed 1120 falls in [1100, 1150) and gives 1, and elapsed 1350 gives -1.
     */
    public int frameAt(final int repeatStart, final long elapsed) {
        if (this.cumulativeDurations == null) {
            this.cumulativeDurations = this.computeCumulativeDurations();
        }
        if (elapsed >= repeatStart && elapsed < this.cumulativeDurations[0] + repeatStart) {
            return 0;
        }
        for (int i = 1; i < this.cumulativeDurations.length; ++i) {
            if (elapsed >= this.cumulativeDurations[i - 1] + repeatStart && elapsed < this.cumulativeDurations[i] + repeatStart) {
                return i;
            }
        }
        return -1;
    }
    
    public int getTotalDuration() {
        int sum = 0;
        for (int i = 0; i < this.frames.length; ++i) {
            sum += this.getFrameDuration(i);
        }
        return sum;
    }
    
    public int getFrameDuration(final int frame) {
        return this.frames[frame].duration;
    }
    
    /**
     * Sums frames from fromFrame up to but not including toFrame; equal bounds give 0.
     */
    public int sumDuration(final int fromFrame, final int toFrame) {
        int sum = 0;
        for (int i = fromFrame; i < toFrame; ++i) {
            sum += this.getFrameDuration(i);
        }
        return sum;
    }
    
    public int getWidth() {
        if (GameView2.checkTamper1()) {
            return 0;
        }
        return this.width;
    }
    
    public int getHeight() {
        if (GameView2.checkTamper1()) {
            return 0;
        }
        return this.height;
    }
    
    public int getOriginX() {
        return this.originX;
    }
    
    public int getOriginY() {
        return this.originY;
    }
    
    /**
     * posX is treated as the centre: posX 120 with width 40 gives 100. For odd widths, integer
     * division drops the half pixel.
     */
    public int getX() {
        return this.posX - this.width / 2;
    }
    
    public int getY() {
        if (GameView2.checkTamper0()) {
            return 0;
        }
        return this.posY - this.height / 2;
    }
    
    /**
     * Running totals: durations 100, 50 and 200 give {100, 150, 350}.
     */
    public int[] computeCumulativeDurations() {
        final int[] times = new int[this.frames.length];
        int sum = 0;
        for (int i = 0; i < times.length; ++i) {
            times[i] = this.frames[i].duration + sum;
            sum = times[i];
        }
        return times;
    }
    
    public int getFrameCount() {
        return this.frames.length;
    }
    
    public static Animation load(final int id) {
        return loadFromPath(String.valueOf(id), "/animation/newsprite/");
    }
    
    public static Animation load(final String id) {
        return loadFromPath(id, "/animation/newsprite/");
    }
    
    public static Animation loadById(final int id, final String path) {
        return loadFromPath(String.valueOf(id), path);
    }
    
    public static Animation loadFromPath(final String name, final String path) {
        // The resource is looked up through the Runtime instance's class, using path and name
        // joined together.
        final InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(String.valueOf(path) + name);
        if (in != null) {
            final DataInputStream dis = new DataInputStream(in);
            final Animation anim = new Animation(dis, path);
            try {
                dis.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return anim;
        }
        // A missing resource logs the name and returns null, so callers must check the result.
        System.out.println("newsprite error " + name);
        return null;
    }
}
