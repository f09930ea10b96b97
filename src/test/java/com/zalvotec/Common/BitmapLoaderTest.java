package com.zalvotec.Common;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Thumbnails of images the test writes: a PNG through Android's decoder, a TGA and a DDS through the app's own. */
@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void assertPixels(Bitmap bmp, int width, int height, int topLeft, int topRight) {
		assertEquals(width, bmp.getWidth());
		assertEquals(height, bmp.getHeight());
		assertEquals(Integer.toHexString(topLeft), Integer.toHexString(bmp.getPixel(0, 0)));
		assertEquals(Integer.toHexString(topRight), Integer.toHexString(bmp.getPixel(1, 0)));
	}

	/** A PNG decodes whole, and scaled down to the thumbnail's bounds. */
	@Test
	public void png() throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xFF0000);
		image.setRGB(1, 0, 0x00FF00);
		File file = tmp.newFile("a.png");
		ImageIO.write(image, "png", file);
		assertPixels(BitmapLoader.getBitmapFromFile(file.getPath()), 8, 8, Color.RED, Color.GREEN);
		Bitmap thumb = BitmapLoader.getBitmapFromFile(file.getPath(), new Rect(0, 0, 4, 4));
		assertEquals(4, thumb.getWidth());
	}

	/** An uncompressed TGA, its rows stored bottom-up as usual, comes out top row first. */
	@Test
	public void tga() throws Exception {
		byte[] header = {0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 24, 0};
		// BGR: bottom row blue, white; top row red, green
		byte[] pixels = {-1, 0, 0, -1, -1, -1, 0, 0, -1, 0, -1, 0};
		File file = tmp.newFile("a.TGA");
		Files.write(file.toPath(), ByteBuffer.allocate(30).put(header).put(pixels).array());
		Bitmap bmp = BitmapLoader.getBitmapFromFile(file.getPath());
		assertPixels(bmp, 2, 2, Color.RED, Color.GREEN);
		assertEquals(Integer.toHexString(Color.BLUE), Integer.toHexString(bmp.getPixel(0, 1)));
	}

	/** A DXT1 DDS: one 4x4 block of red and blue. */
	@Test
	public void dds() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(128 + 8).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0, 0x20534444).putInt(4, 124).putInt(12, 4).putInt(16, 4).putInt(76, 32).putInt(80, 0x4).putInt(84, 0x31545844);
		// end colours red and blue (RGB565), pixel 1 takes the second
		b.position(128);
		b.putShort((short) 0xF800).putShort((short) 0x001F).putInt(0x4);
		File file = tmp.newFile("a.dds");
		Files.write(file.toPath(), b.array());
		assertPixels(BitmapLoader.getBitmapFromFile(file.getPath()), 4, 4, Color.RED, Color.BLUE);
	}
}
