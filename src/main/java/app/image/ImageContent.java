/*
 * Describes one sprite sheet: a file name, the rectangles cut from it, and an optional byte patch.
 * load reads the description from a numbered resource. getImage decodes the actual image on first
 * request, applying the patch through PngImage when one is present, and keeps the result.
 */
package app.image;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageContent
{
    String name;
    public ImageRegion[] regions;
    public int patchOffset;
    public byte[] patchData;
    public Image image;
    
    public ImageContent(final DataInputStream dis) {
        this.read(dis);
    }
    
    /**
     * Layout: a UTF name, a short region count with four shorts per region, then a boolean. When
     * the boolean is true, an int offset, an int length and that many patch bytes follow.
     */
    public void read(final DataInputStream dis) {
        try {
            this.name = dis.readUTF();
            this.regions = new ImageRegion[dis.readShort()];
            for (int i = 0; i < this.regions.length; ++i) {
                this.regions[i] = new ImageRegion(dis);
            }
            final boolean hasPatch = dis.readBoolean();
            if (hasPatch) {
                this.patchOffset = dis.readInt();
                this.patchData = new byte[dis.readInt()];
                for (int i = 0; i < this.patchData.length; ++i) {
                    this.patchData[i] = dis.readByte();
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * On an IOException the failure is logged and null is returned. image stays null, so the next
     * call tries again.
     */
    public Image getImage() {
        try {
            if (this.image == null) {
                if (this.patchData == null) {
                    this.image = Image.createImage("/images/newsprite/" + this.name);
                }
                else {
                    final PngImage pi = new PngImage();
                    pi.loadPatched("/images/newsprite/" + this.name, this.patchOffset, this.patchData);
                    this.image = pi.toImage();
                }
            }
        }
        catch (IOException e) {
            System.out.println(String.valueOf(this.name) + " \u74dc\ue657\u0442\u3043\ue7cf");
        }
        return this.image;
    }
    
    /**
     * The resource name is path followed by the decimal id. A missing resource logs the id and
     * returns null.
     */
    public static ImageContent load(final int dataID, final String path) {
        ImageContent re = null;
        final InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(String.valueOf(path) + dataID);
        if (in != null) {
            final DataInputStream dis = new DataInputStream(in);
            re = new ImageContent(dis);
            try {
                dis.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return re;
        }
        System.out.println("imagecontent error " + dataID);
        return null;
    }
}
