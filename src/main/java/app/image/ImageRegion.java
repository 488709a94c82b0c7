/*
 * Reads a source rectangle (x, y, width and height as four shorts) that FramePart passes to
 * Graphics.drawRegion to cut one piece out of a sprite sheet.
 */
package app.image;

import java.io.DataInputStream;
import java.io.IOException;

public class ImageRegion
{
    public short srcX;
    public short srcY;
    public short width;
    public short height;
    
    public ImageRegion(final DataInputStream dis) {
        this.read(dis);
    }
    
    public void read(final DataInputStream dis) {
        try {
            this.srcX = dis.readShort();
            this.srcY = dis.readShort();
            this.width = dis.readShort();
            this.height = dis.readShort();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
