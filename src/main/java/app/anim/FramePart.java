/*
 * Reads one drawable piece, made of an image index, a region index and a transform, and draws that
 * region of the owning Animation's image with Graphics.drawRegion. The phase argument mirrors the
 * piece: phase 2 reflects its x position across the animation's width, and any non-zero phase
 * changes the transform.
 */
package app.anim;

import app.image.ImageContent;
import app.image.ImageRegion;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class FramePart
{
    public byte imageIndex;
    public short regionIndex;
    public byte transform;
    
    public FramePart(final DataInputStream dis) {
        this.read(dis);
    }
    
    public void read(final DataInputStream dis) {
        try {
            this.imageIndex = dis.readByte();
            this.regionIndex = dis.readShort();
            this.transform = dis.readByte();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void draw(final Graphics g, final Animation action, final int sx, final int sy, final int partX, final int partY, final int phase) {
        final ImageContent image = action.images[this.imageIndex];
        final ImageRegion region = image.regions[this.regionIndex];
        int px;
        // Example: width 100, partX 10 and region width 30 give px 60, so the piece's right edge
        // sits 10 pixels in from the animation's right side.
        if (phase == 2) {
            // rotated transforms swap width and height
            if (this.transform == 4 || this.transform == 7 || this.transform == 6 || this.transform == 5) {
                px = action.getWidth() - partX - region.height;
            }
            else {
                px = action.getWidth() - partX - region.width;
            }
        }
        else {
            px = partX;
        }
        int realTransform;
        // For non-rotated transforms the two XORs with 2 cancel, leaving transform ^ phase.
        // Transform 0 with phase 2 gives 2, which is Sprite.TRANS_MIRROR.
        if (phase != 0) {
            if (this.transform == 4 || this.transform == 7 || this.transform == 6 || this.transform == 5) {
                realTransform = (this.transform ^ 0x2 ^ phase);
            }
            else {
                realTransform = (phase ^ 0x2 ^ this.transform ^ 0x2);
            }
        }
        else {
            realTransform = this.transform;
        }
        px += sx;
        final int py = partY + sy;
        if (this.isInClip(g, px, py, region.width, region.height)) {
            g.drawRegion(image.getImage(), region.srcX, region.srcY, region.width, region.height, realTransform, px, py, 0);
        }
    }
    
    /**
     * True when the box overlaps the clip rectangle. x may lie as far left as the clip's x minus
     * width but must start before the clip's right edge; y is tested the same way against the
     * clip's top and bottom.
     */
    boolean isInClip(final Graphics g, final int x, final int y, final int width, final int height) {
        return x >= g.getClipX() - width && x < g.getClipX() + g.getClipWidth() && y >= g.getClipY() - height && y < g.getClipY() + g.getClipHeight();
    }
}
