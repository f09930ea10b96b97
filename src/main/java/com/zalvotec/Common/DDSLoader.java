package com.zalvotec.Common;

import android.graphics.Bitmap;

import com.solvelin.appsupport.helper.IS;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes the main image (first mip level) of a DDS (DirectDraw Surface) file: uncompressed RGB/RGBA
 * given by bit masks, and the DXT1, DXT3 and DXT5 block compressions.
 */
public class DDSLoader {
	private static final int DDPF_ALPHAPIXELS = 0x1;
	private static final int DDPF_FOURCC = 0x4;
	private static final int DDPF_RGB = 0x40;

	/**
	 * Reads the whole stream; the caller closes it.
	 * @return the image, or null if it is not a DDS file or its format is not one of the above
	 */
	public Bitmap loadFromStream(InputStream is) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(IS.getByteArrayFromFile(is)).order(ByteOrder.LITTLE_ENDIAN);
		// "DDS " magic, then the 124 byte header; the pixels start at 128
		if (b.getInt(0) != 0x20534444 || b.getInt(4) != 124)
			return null;
		int height = b.getInt(12);
		int width = b.getInt(16);
		int pfFlags = b.getInt(80);
		int[] pixels = new int[width * height];
		b.position(128);

		if ((pfFlags & DDPF_FOURCC) != 0) {
			int fourCC = b.getInt(84);
			int dxt;
			if (fourCC == 0x31545844) dxt = 1;		// "DXT1"
			else if (fourCC == 0x33545844) dxt = 3;	// "DXT3"
			else if (fourCC == 0x35545844) dxt = 5;	// "DXT5"
			else return null;

			// 4x4 pixel blocks, row by row
			int[] alphas = new int[16];
			int[] colors = new int[16];
			for (int by = 0; by < height; by += 4) {
				for (int bx = 0; bx < width; bx += 4) {
					if (dxt == 3) {
						long bits = b.getLong();
						for (int i = 0; i < 16; i++)
							alphas[i] = (int) ((bits >>> (4 * i)) & 0xF) * 17;
					} else if (dxt == 5) {
						decodeAlphaBlock(b, alphas);
					}
					decodeColorBlock(b, colors, dxt == 1);
					for (int i = 0; i < 16; i++) {
						int x = bx + (i & 3), y = by + (i >> 2);
						if (x < width && y < height)
							pixels[y * width + x] = dxt == 1 ? colors[i] : (alphas[i] << 24) | (colors[i] & 0xFFFFFF);
					}
				}
			}
		} else if ((pfFlags & DDPF_RGB) != 0) {
			int bytesPerPixel = b.getInt(88) / 8;
			int rMask = b.getInt(92), gMask = b.getInt(96), bMask = b.getInt(100);
			int aMask = (pfFlags & DDPF_ALPHAPIXELS) != 0 ? b.getInt(104) : 0;
			for (int i = 0; i < pixels.length; i++) {
				int v = 0;
				for (int k = 0; k < bytesPerPixel; k++)
					v |= (b.get() & 0xFF) << (8 * k);
				int a = aMask != 0 ? channel(v, aMask) : 255;
				pixels[i] = (a << 24) | (channel(v, rMask) << 16) | (channel(v, gMask) << 8) | channel(v, bMask);
			}
		} else {
			return null;
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * The bits of v under mask, scaled to 0..255.
	 */
	private static int channel(int v, int mask) {
		if (mask == 0)
			return 0;
		long max = (mask & 0xFFFFFFFFL) >>> Integer.numberOfTrailingZeros(mask);
		return (int) (((v & mask & 0xFFFFFFFFL) >>> Integer.numberOfTrailingZeros(mask)) * 255 / max);
	}

	/**
	 * A DXT colour block: two RGB565 end colours and a 2 bit index per pixel into the palette made
	 * from them. In DXT1, end colours in ascending order select three colours and transparent black.
	 */
	private static void decodeColorBlock(ByteBuffer b, int[] colors, boolean dxt1) {
		int c0 = b.getShort() & 0xFFFF, c1 = b.getShort() & 0xFFFF;
		int indices = b.getInt();
		int[] r = new int[4], g = new int[4], bl = new int[4];
		r[0] = (c0 >> 11) * 255 / 31; g[0] = ((c0 >> 5) & 0x3F) * 255 / 63; bl[0] = (c0 & 0x1F) * 255 / 31;
		r[1] = (c1 >> 11) * 255 / 31; g[1] = ((c1 >> 5) & 0x3F) * 255 / 63; bl[1] = (c1 & 0x1F) * 255 / 31;
		boolean fourColors = !dxt1 || c0 > c1;
		if (fourColors) {
			r[2] = (2 * r[0] + r[1]) / 3; g[2] = (2 * g[0] + g[1]) / 3; bl[2] = (2 * bl[0] + bl[1]) / 3;
			r[3] = (r[0] + 2 * r[1]) / 3; g[3] = (g[0] + 2 * g[1]) / 3; bl[3] = (bl[0] + 2 * bl[1]) / 3;
		} else {
			r[2] = (r[0] + r[1]) / 2; g[2] = (g[0] + g[1]) / 2; bl[2] = (bl[0] + bl[1]) / 2;
		}
		for (int i = 0; i < 16; i++) {
			int idx = (indices >>> (2 * i)) & 3;
			colors[i] = !fourColors && idx == 3 ? 0 : 0xFF000000 | (r[idx] << 16) | (g[idx] << 8) | bl[idx];
		}
	}

	/**
	 * A DXT5 alpha block: two end alphas and a 3 bit index per pixel into the 8 alphas made from
	 * them (with 0 and 255 among them when the first end is not the greater).
	 */
	private static void decodeAlphaBlock(ByteBuffer b, int[] alphas) {
		int a0 = b.get() & 0xFF, a1 = b.get() & 0xFF;
		long bits = 0;
		for (int k = 0; k < 6; k++)
			bits |= (long) (b.get() & 0xFF) << (8 * k);
		int[] a = new int[8];
		a[0] = a0;
		a[1] = a1;
		if (a0 > a1) {
			for (int k = 1; k < 7; k++)
				a[k + 1] = ((7 - k) * a0 + k * a1) / 7;
		} else {
			for (int k = 1; k < 5; k++)
				a[k + 1] = ((5 - k) * a0 + k * a1) / 5;
			a[6] = 0;
			a[7] = 255;
		}
		for (int i = 0; i < 16; i++)
			alphas[i] = a[(int) ((bits >>> (3 * i)) & 7)];
	}
}
