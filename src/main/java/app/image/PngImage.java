/*
 * Edits the palette of an indexed PNG held as raw bytes, then turns it into an Image. Loading
 * reads the whole resource into memory and may overwrite a span of its bytes; setData then finds
 * the PLTE chunk and records where its colour entries and CRC sit. The palette methods rewrite RGB
 * triples in place. toImage recomputes the PLTE CRC so the decoder accepts the edits, then decodes
 * and releases the bytes, so palette calls belong between setData and toImage.
 */
package app.image;

import core.GameView2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PngImage
{
    private byte[] data;
    /**
     * Offsets into data: the first palette byte and the PLTE chunk's CRC field. paletteSize counts
     * colours, not bytes.
     */
    private int paletteOffset;
    private int crcOffset;
    private int paletteSize;
    public static byte[] iendChunk;
    
    public void setData(final byte[] data) {
        this.data = data;
        this.parseChunks();
    }
    
    /**
     * Copies the resource into memory one byte at a time, then parses it.
     */
    public void loadFromResource(final String filename) {
        InputStream fis = null;
        ByteArrayOutputStream os = null;
        try {
            fis = GameView2.openResource(filename.getClass(), filename);
            if (fis == null) {
                System.out.println(filename + "no find");
            }
            os = new ByteArrayOutputStream();
            int ch = 0;
            while ((ch = fis.read()) != -1) {
                os.write(ch);
            }
            this.setData(os.toByteArray());
            fis.close();
            os.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The patch overwrites bytes from patchOffset onward before parsing, so it may change the
     * palette or any other chunk. patchOffset plus patchData.length must stay within the file.
     */
    public void loadPatched(final String filename, final int patchOffset, final byte[] patchData) {
        InputStream fis = null;
        ByteArrayOutputStream os = null;
        try {
            fis = GameView2.openResource(filename.getClass(), filename);
            if (fis == null) {
                System.out.println(filename + "no find");
            }
            os = new ByteArrayOutputStream();
            int ch = 0;
            while ((ch = fis.read()) != -1) {
                os.write(ch);
            }
            final byte[] result = os.toByteArray();
            for (int i = 0; i < patchData.length; ++i) {
                result[patchOffset + i] = patchData[i];
            }
            this.setData(result);
            os.close();
            fis.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Colours are 0xRRGGBB ints and the top byte is ignored, so 0x00FF8000 is written as FF, 80,
     * 00. The array length must equal paletteSize exactly.
     */
    public void writePalette(final int[] colors) {
        if (colors == null) {
            throw new NullPointerException();
        }
        if (colors.length != this.paletteSize) {
            throw new IllegalArgumentException();
        }
        for (int i = 0, j = this.paletteOffset; i < colors.length; ++i, j += 3) {
            this.data[j] = (byte)(colors[i] >> 16 & 0xFF);
            this.data[j + 1] = (byte)(colors[i] >> 8 & 0xFF);
            this.data[j + 2] = (byte)(colors[i] & 0xFF);
        }
    }
    
    public int getPaletteSize() {
        return this.paletteSize;
    }
    
    /**
     * A raw overwrite with no bounds or chunk checks. toImage repairs only the PLTE CRC, so bytes
     * changed elsewhere keep their old checksum.
     */
    public void writeBytes(final int index, final byte[] newData) {
        for (int i = 0; i < newData.length; ++i) {
            this.data[index + i] = newData[i];
        }
    }
    
    public void setPaletteColor(final int index, final int col) {
        if (index < 0 || index >= this.paletteSize) {
            throw new IllegalArgumentException();
        }
        final int offset = this.paletteOffset + index * 3;
        this.data[offset] = (byte)(col >> 16 & 0xFF);
        this.data[offset + 1] = (byte)(col >> 8 & 0xFF);
        this.data[offset + 2] = (byte)(col & 0xFF);
    }
    
    /**
     * Only the first entry matching from is changed; if none matches, nothing happens. The top
     * bytes of from and to are ignored.
     */
    public void replacePaletteColor(final int from, final int to) {
        final byte fromRed = (byte)(from >> 16 & 0xFF);
        final byte fromGreen = (byte)(from >> 8 & 0xFF);
        final byte fromBlue = (byte)(from & 0xFF);
        int i = 0;
        for (int off = this.paletteOffset; i < this.paletteSize; ++i, off += 3) {
            if (fromRed == this.data[off] && fromGreen == this.data[off + 1] && fromBlue == this.data[off + 2]) {
                this.data[off] = (byte)(to >> 16 & 0xFF);
                this.data[off + 1] = (byte)(to >> 8 & 0xFF);
                this.data[off + 2] = (byte)(to & 0xFF);
                break;
            }
        }
    }
    
    /**
     * Returns 0xRRGGBB with a zero top byte; masking each byte with 0xFF stops sign extension.
     */
    public int getPaletteColor(final int index) {
        if (index < 0 || index >= this.paletteSize) {
            throw new IllegalArgumentException();
        }
        final int offset = this.paletteOffset + index * 3;
        return (this.data[offset] & 0xFF) << 16 | (this.data[offset + 1] & 0xFF) << 8 | (this.data[offset + 2] & 0xFF);
    }
    
    public Image toImage() {
        this.writeCrc();
        final Image img = Image.createImage(this.data, 0, this.data.length);
        // Once the bytes are dropped, further edits need a new setData call.
        this.data = null;
        return img;
    }
    
    private void parseChunks() {
        // Starts after the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the
        // data and a 4-byte CRC, hence the step of 8 + length + 4. The data must contain a PLTE
        // chunk.
        int offset = 8;
        int dataLen = 0;
        // skip chunks until the "PLTE" chunk
        while (this.data[offset + 4] != 80 || this.data[offset + 5] != 76 || this.data[offset + 6] != 84 || this.data[offset + 7] != 69) {
            dataLen = this.readIntAt(offset);
            offset += 8 + dataLen + 4;
        }
        dataLen = this.readIntAt(offset);
        // A 48-byte PLTE gives 16 colours. paletteOffset skips the length and type fields, and the
        // CRC follows directly after the data.
        this.paletteSize = dataLen / 3;
        this.paletteOffset = offset + 8;
        this.crcOffset = offset + 8 + dataLen;
    }
    
    private int readIntAt(final int offset) {
        return (this.data[offset] & 0xFF) << 24 | (this.data[offset + 1] & 0xFF) << 16 | (this.data[offset + 2] & 0xFF) << 8 | (this.data[offset + 3] & 0xFF);
    }
    
    // recomputes the CRC over the chunk type and its data
    private void writeCrc() {
        // paletteOffset - 4 is the chunk type field. With 16 colours the CRC covers 4 + 48 = 52
        // bytes and is stored big-endian.
        final int crcStartPos = this.paletteOffset - 4;
        final int len = 3 * this.paletteSize + 4;
        final int value = Crc32.checksum(this.data, crcStartPos, len);
        this.data[this.crcOffset] = (byte)(value >> 24 & 0xFF);
        this.data[this.crcOffset + 1] = (byte)(value >> 16 & 0xFF);
        this.data[this.crcOffset + 2] = (byte)(value >> 8 & 0xFF);
        this.data[this.crcOffset + 3] = (byte)(value & 0xFF);
    }
    
    static {
        PngImage.iendChunk = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    }
}
