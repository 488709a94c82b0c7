/*
 * Checks Crc32 against java.util.zip.CRC32, PngImage's palette patching, editing and CRC rewrite
 * on a blank PNG resource, and how ImageContent reads its regions and patch data.
 */
package app.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.Host;

class ImageTest {
	static final String BLANK = "/images/newsprite/blank.png";

	@BeforeAll
	static void begin() throws Exception {
		Host.begin();
	}

	@AfterAll
	static void end() throws Exception {
		Host.end();
	}

	@Test
	void crcMatchesTheStandardOne() {
		byte[] data = "IHDR and more bytes".getBytes();
		CRC32 crc = new CRC32();
		crc.update(data, 4, 11);
		assertEquals((int) crc.getValue(), Crc32.checksum(data, 4, 11));
		// An empty range gives 0, as the standard CRC-32 does for no input.
		assertEquals(0, Crc32.checksum(data, 0, 0));
	}

	@Test
	void patchedPaletteGetsItsCrcAndDecodes() throws Exception {
		PngImage png = new PngImage();
		// The 4 bytes land at offset 44: palette data starts at 41, so they fill entry 1 and the
		// red byte of entry 2.
		png.loadPatched(BLANK, 44, new byte[] {1, 2, 3, (byte) 0xAA});
		assertEquals(16, png.getPaletteSize());
		assertEquals(0x010203, png.getPaletteColor(1));
		assertEquals(0xAA0000, png.getPaletteColor(2));
		png.setPaletteColor(15, 0x445566);
		png.replacePaletteColor(0, 0x0000FF);
		assertEquals(0x0000FF, png.getPaletteColor(0));
		assertEquals(0, png.getPaletteColor(3), "only the first match is replaced");

		Method writeCrc = PngImage.class.getDeclaredMethod("writeCrc");
		writeCrc.setAccessible(true);
		writeCrc.invoke(png);
		Field field = PngImage.class.getDeclaredField("data");
		field.setAccessible(true);
		byte[] data = (byte[]) field.get(png);
		CRC32 crc = new CRC32();
		// After the 8-byte signature and the 25-byte header chunk, the palette chunk's type sits
		// at 37 and its 48 data bytes, 16 entries of 3, start at 41; the CRC covers type and data
		// and is stored at 41 + 48 = 89.
		crc.update(data, 37, 4 + 48);
		assertEquals((int) crc.getValue(), readInt(data, 89));

		Image image = png.toImage();
		assertEquals(8, image.getWidth());
	}

	@Test
	void imageContentReadsRegionsAndAppliesItsPatch() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("blank.png");
		out.writeShort(2);
		// Two regions of four shorts each; the second, 2, 4, 6, 3, is read as srcY 4 and height 3.
		for (int v : new int[] {0, 0, 8, 8, 2, 4, 6, 3}) out.writeShort(v);
		out.writeBoolean(true);
		// Patch offset 41 is where blank.png's palette data starts; a length of 3 and the bytes
		// follow it.
		out.writeInt(41);
		out.writeInt(3);
		out.write(new byte[] {9, 8, 7});
		ImageContent content = new ImageContent(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(2, content.regions.length);
		assertEquals(4, content.regions[1].srcY);
		assertEquals(3, content.regions[1].height);
		assertEquals(41, content.patchOffset);
		assertEquals(7, content.patchData[2]);
		assertEquals(8, content.getImage().getHeight());
		assertEquals(content.image, content.getImage());
	}

	static int readInt(byte[] b, int at) {
		return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
	}
}
