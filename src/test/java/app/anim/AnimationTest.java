/*
 * Checks Animation's stream reader, frame stepping over a shared frame order, the mapping of
 * elapsed time to frames, buffered drawing with blending, and ShakeEffect with drawAll. The
 * animation helper writes fields in the same order the Animation constructor reads them, so any
 * change to that layout must also be made in the helper.
 */
package app.anim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.Host;

class AnimationTest {
	@BeforeAll
	static void begin() throws Exception {
		Host.begin();
	}

	@AfterAll
	static void end() throws Exception {
		Host.end();
	}

	/** An 8x8 animation over image content 0: two parts, frames of the given durations. */
	static Animation animation(int... durations) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(8);
		out.writeShort(8);
		out.writeByte(1);
		out.writeInt(0);
		out.writeShort(2);
		// Four bytes per part; the second part's last byte is read back as parts[1].transform, 2.
		out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 2});
		out.writeShort(durations.length);
		for (int i = 0; i < durations.length; i++) {
			out.writeShort(durations[i]);
			// Only the third frame, i == 2, needs a buffer, and its tag is 70 + 2 = 72; its box
			// values are scaled by 3.
			out.writeBoolean(i == 2);
			out.writeInt(70 + i);
			out.writeByte(1);
			out.writeByte(-2);
			out.writeShort(1);
			for (int v : new int[] {1, 2, 3, 4}) out.writeShort(v * (i + 1));
			out.writeShort(1);
			for (int v : new int[] {0, 0, 0}) out.writeShort(v);
		}
		out.writeBoolean(true);
		return new Animation(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
				"/animation/newsprite/");
	}

	@Test
	void formatReadsBackWhatWasWritten() throws IOException {
		Animation a = animation(2, 3, 4);
		assertEquals(8, a.width);
		assertEquals(1, a.images.length);
		assertEquals(8, a.images[0].regions[0].height);
		assertEquals(2, a.parts[1].transform);
		assertEquals(3, a.frames.length);
		Frame third = a.frames[2];
		assertEquals(4, third.duration);
		assertTrue(third.needsBuffer);
		assertEquals(72, third.tag);
		assertEquals(-2, third.anchorY);
		assertArrayEquals(new short[] {3, 6, 9, 12}, third.partBoxes[0]);
		assertArrayEquals(new short[] {0, 0, 0}, third.partPlacements[0]);
		assertTrue(a.clipping);
		assertArrayEquals(new int[] {0, 1, 2}, a.frameOrder);
	}

	@Test
	void framesWrapAndDurationsPlaceElapsedTime() throws IOException {
		Animation a = animation(2, 3, 4);
		a.previousFrame();
		assertEquals(2, a.currentFrame);
		a.nextFrame();
		assertEquals(0, a.currentFrame);
		Animation head = animation(1, 1, 1);
		a.nextAnim = head;
		// With nextAnim attached, both animations share the order array; stepping through {2, 0}
		// from here lands on 0, then wraps to 2.
		a.setFrameOrder(new int[] {2, 0});
		assertSame(a.frameOrder, head.frameOrder);
		a.nextFrame();
		assertEquals(0, a.currentFrame);
		a.nextFrame();
		assertEquals(2, a.currentFrame);
		a.setFrame(1);
		assertEquals(1, head.currentFrame);

		// Durations 2, 3, 4 end at 2, 5 and 9; sumDuration(1, 3) adds frames 1 and 2, 3 + 4 = 7.
		assertArrayEquals(new int[] {2, 5, 9}, a.computeCumulativeDurations());
		assertEquals(9, a.getTotalDuration());
		assertEquals(7, a.sumDuration(1, 3));
		// From a start of 10, elapsed 12 is 2 ticks in, inside frame 1's span of 2 to 5; 9 comes
		// before the start and 19 is 9 ticks in, which is the full total, so both give -1.
		int[] elapsed = {9, 10, 11, 12, 14, 15, 18, 19};
		int[] frames = {-1, 0, 0, 1, 1, 2, 2, -1};
		for (int i = 0; i < elapsed.length; i++) {
			assertEquals(frames[i], a.frameAt(10, elapsed[i]), "at " + elapsed[i]);
		}
	}

	@Test
	void bufferedDrawingMakesBlackTransparentAndBlendsTheRest() throws IOException {
		int colour = 0xFF102030;
		int[] pixels = new int[64];
		for (int i = 0; i < 64; i++) pixels[i] = i % 8 < 4 ? colour : 0xFF000000;
		Image art = Image.createRGBImage(pixels, 8, 8, true);
		// Rows are blend on, mode, colour and expected pixel 1: mode 0 turns green 0x20 into 0x2F
		// by adding 0x0F, mode 1 turns blue 0x30 against 0x0F into 0 and keeps the channels set
		// against 0xFF, and with blending off the pixel is the set colour.
		int[][] cases = {{1, 0, 0x00000F00, 0xFF102F30}, {1, 1, 0xFFFFFF0F, 0xFF102000},
				{0, 0, 0xFF00FF00, 0xFF00FF00}};
		for (int[] c : cases) {
			Animation a = animation(1);
			a.images[0].image = art;
			a.blendEnabled = c[0] == 1;
			a.blendMode = (byte) c[1];
			a.setBlendColor(c[2]);
			a.setForceBuffer(true);
			Image target = Image.createImage(8, 8);
			Graphics g = target.getGraphics();
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 8, 8);
			a.draw(g);
			int[] out = new int[64];
			target.getRGB(out, 0, 8, 0, 0, 8, 8);
			assertEquals(Integer.toHexString(c[3]), Integer.toHexString(out[1]), "blend " + c[0] + "/" + c[1]);
			assertEquals(0, a.bufferPixels[6], "opaque black becomes transparent");
		}
	}

	@Test
	void shakeAlternatesItsOffsetAndDrawAllDropsFinishedEffects() {
		Graphics g = Image.createImage(4, 4).getGraphics();
		// Each row is a mode and the translation expected after one apply; a second apply must
		// leave its negation.
		int[][] modes = {{1, 0, -1}, {3, 0, -5}, {5, -3, 0}};
		for (int[] m : modes) {
			ShakeEffect e = new ShakeEffect(m[0]);
			e.apply(g);
			assertEquals(m[1], g.getTranslateX());
			assertEquals(m[2], g.getTranslateY());
			e.apply(g);
			assertEquals(-m[1], g.getTranslateX());
			assertEquals(-m[2], g.getTranslateY());
		}
		ShakeEffect random = new ShakeEffect(8);
		random.apply(g);
		int x = g.getTranslateX();
		assertTrue(Math.abs(x) <= 3);
		random.apply(g);
		assertEquals(-x, g.getTranslateX());

		ShakeEffect old = new ShakeEffect(4);
		// Three applies finish a mode 4 effect, so drawAll removes it and keeps the unapplied one.
		for (int i = 0; i < 3; i++) old.apply(g);
		ShakeEffect fresh = new ShakeEffect(4);
		Vector effects = new Vector();
		effects.addElement(fresh);
		effects.addElement(old);
		Animation.drawAll(g, effects);
		assertEquals(1, effects.size());
		assertSame(fresh, effects.elementAt(0));
	}
}
