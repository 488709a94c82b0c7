/*
 * Holds one animation frame read from a stream and draws it by placing the owning Animation's
 * shared parts, with that animation's nextAnim drawn in among them. Each placement gives a part
 * index and an x, y offset.
 */
package app.anim;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Frame
{
    public short duration;
    public boolean needsBuffer;
    public int tag;
    public byte anchorX;
    public byte anchorY;
    public short[][] partBoxes;
    /**
     * One row per placement: an index into Animation.parts, then x and y offsets added to the draw
     * position.
     */
    public short[][] partPlacements;
    
    public Frame(final DataInputStream dis) {
        this.read(dis);
    }
    
    public void read(final DataInputStream dis) {
        try {
            this.duration = dis.readShort();
            this.needsBuffer = dis.readBoolean();
            this.tag = dis.readInt();
            this.anchorX = dis.readByte();
            this.anchorY = dis.readByte();
            this.partBoxes = new short[dis.readShort()][4];
            for (int i = 0; i < this.partBoxes.length; ++i) {
                for (int j = 0; j < 4; ++j) {
                    this.partBoxes[i][j] = dis.readShort();
                }
            }
            this.partPlacements = new short[dis.readShort()][3];
            for (int i = 0; i < this.partPlacements.length; ++i) {
                this.partPlacements[i][0] = dis.readShort();
                this.partPlacements[i][1] = dis.readShort();
                this.partPlacements[i][2] = dis.readShort();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Placements are drawn from last to first, so earlier entries end up on top. nextAnim is made
     * visible first. It is drawn at the first placement reached whose part index is at least its
     * partThreshold, then hidden, so the loop draws it at one placement only.
     */
    void drawParts(final Graphics g, final Animation action, final int sx, final int sy, final int phase, final int relX, final int relY) {
        if (action.nextAnim != null) {
            action.nextAnim.setVisible(true);
        }
        for (int i = this.partPlacements.length - 1; i >= 0; --i) {
            final FramePart part = action.parts[this.partPlacements[i][0]];
            // On frame 0, nextAnim is drawn at its frame 1 beneath the part and again at its frame
            // 0 above it.
            if (action.currentFrame == 0) {
                if (action.nextAnim != null && action.nextAnim.isVisible() && action.nextAnim.partThreshold <= this.partPlacements[i][0]) {
                    action.nextAnim.setFrame(1);
                    action.nextAnim.drawAt(g, relX, relY);
                }
                part.draw(g, action, sx, sy, this.partPlacements[i][1], this.partPlacements[i][2], phase);
            }
            else {
                part.draw(g, action, sx, sy, this.partPlacements[i][1], this.partPlacements[i][2], phase);
            }
            if (action.nextAnim != null && action.nextAnim.isVisible() && action.nextAnim.partThreshold <= this.partPlacements[i][0]) {
                if (action.currentFrame == 0) {
                    action.nextAnim.setFrame(0);
                }
                else if (action.currentFrame == 1) {
                    action.nextAnim.setFrame(8);
                }
                action.nextAnim.drawAt(g, relX, relY);
                action.nextAnim.setVisible(false);
            }
        }
        // On frame 1, nextAnim is drawn once more at its frame 1 on top of every part, even if the
        // loop already hid it.
        if (action.currentFrame == 1 && action.nextAnim != null) {
            action.nextAnim.setVisible(true);
            action.nextAnim.setFrame(1);
            action.nextAnim.drawAt(g, relX, relY);
        }
    }
}
