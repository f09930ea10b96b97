package com.zalvotec.Common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Android TGA (Targa file) reader and image helper
 */
public class __UNUSED__TGA
{

	private static final String TAG = "TGA";

	/**
	 * Load a .TGA file as a {@link Bitmap}
	 *
	 * @param filePath the path of the the TGA image file
	 * @return the Bitmap loaded from the stream, or <code>null</code> if the image could not be decoded
	 */
	public static Bitmap loadTGAFromFile(final String filePath)
	{

		Bitmap bmp = null;

		InputStream fin = null;

		try
		{

			fin = new FileInputStream(filePath);

			bmp = loadTGAFromStream(fin);

		}
			catch (Exception e)
		{
			// Any open or decode exception yields null; close errors are ignored.
			bmp = null;
		}
		finally
		{
			if (fin != null)
			{
				try
				{
					fin.close();
				}
					catch (IOException e)
				{
				}
			}
		}

		return bmp;
	}

	/**
	 * Reads a stream in TGA format and decodes it into a {@link Bitmap}
	 *
	 * @return the Bitmap, or <code>null</code> if the image could not be decoded
	 */
	public static Bitmap loadTGAFromStream(final InputStream is)
	{

		ImageTGA image = null;
		Bitmap bmp = null;

		try
		{
			image = load(is);
			if (image == null)
				return null;
		}
			catch (Exception e)
		{
			bmp = null;
			return bmp;
		}

		if (image.status != TGAError.TGA_OK)
		{
			Log.e(TAG, "ERROR loading TGA: status=" + image.status);
			bmp = null; //error loading tga
			return null;
		}

		// Rejects buffers with fewer than the 3 colour bytes per pixel the loop below reads, so 8-
		// and 16-bit images return null.
		if (image.imageData == null || image.imageData.length < (long) image.width * image.height * 3)
			return null;

		if (image.pixelDepth >= 24)
			bmp = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888);
		else
			bmp = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.RGB_565);

		// After a successful load flipped is always 0, so every image is flipped here; with the
		// flip in load, only rows stored without the top-left origin bit end up reversed.
		if (image.flipped == 0)
			flipImage(image);

		int bytesPerPixel = image.pixelDepth / 8;
		int[] pixels = new int[image.width * image.height];
		Log.e(TAG, "pixels.length=" + pixels.length);

		for (int i = 0; i < image.height; i++)
		{
			for (int e = 0; e < image.width; e++)
			{
				pixels[(image.width * i) + e] = Color.rgb(
						(int)(((int)image.imageData[((image.width * i) + e) * bytesPerPixel]) & 0xFF),
						(int)(((int)image.imageData[((image.width * i) + e) * bytesPerPixel + 1]) & 0xFF),
						(int)(((int)image.imageData[((image.width * i) + e) * bytesPerPixel + 2]) & 0xFF)
				);
			}
		}
		bmp.setPixels(pixels, 0, image.width, 0, 0, image.width, image.height);

		Log.e(TAG, "(bmp==null)=" + (bmp == null));

		return bmp;
	}

	/**
	 * Targa header fields and decoded image data.
	 */
	public static class ImageTGA
	{
		public int type;
		public int pixelDepth;
		public int width;
		public int height;
		public int flipped;
		public int attr;
		public byte[] imageData;
		TGAError status;
	}

	/**
	 * Potential TGA file reader errors
	 */
	public enum TGAError
	{
		// The file loaded successfully
		TGA_OK,
		// The stream could not be opened
		TGA_ERROR_FILE_OPEN,
		// An error occurred while reading the file
		TGA_ERROR_READING_FILE,
		// Indexed color TGA files are not supported
		TGA_ERROR_INDEXED_COLOR,
		// The image could not be flipped
		TGA_ERROR_MEMORY,
		// Unsupported image type
		TGA_ERROR_COMPRESSED_FILE
	}


	/**
	 * This will release memory used by data if allocated
	 *
	 */
	public static void destroy(ImageTGA data)
	{
		if (data != null && data.imageData != null)
			data.imageData = null;
		return;
	}

	/**
	 * Converts the image data to 8-bit greyscale.
	 * @param data
	 */
	public static void RGBtogreyscale(ImageTGA data)
	{
		int bytesPerPixel;
		int imageSize;
		byte[] greyscale;
		int index = 0;

		if (data.pixelDepth < 24)
			return;

		bytesPerPixel = data.pixelDepth / 8;

		imageSize = data.height * data.width;
		greyscale = new byte[imageSize];

		for (int i = 0; i < data.width * data.height; i++)
		{
			// Type 3 is the uncompressed greyscale TGA type, which load accepts.
			greyscale[i] = (byte)((data.imageData[index] & 0xFF) * 0.3 + (data.imageData[index + 1] & 0xFF) * 0.59 + (data.imageData[index + 2] & 0xFF) * 0.11);
			index += bytesPerPixel;
		}
		data.imageData = null;
		data.pixelDepth = 8;
		data.type = 3;
		data.imageData = greyscale;
	}

	/**
	 * Read how large an image is without loading the actual image data
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static ImageTGA inJustDecodeBounds(InputStream is) throws IOException
	{
		return loadHeader(is, new ImageTGA()); /* read in data from header */
	}


	/**
	 * Internal helper function used to read in the header data pertaining to the width,
	 * heights, bits per pixel, etc.
	 *
	 */
	private static ImageTGA loadHeader(final InputStream is, ImageTGA data) throws IOException
	{
		// Header: id length, colour-map type, image type, then 9 skipped bytes, width, height,
		// depth and descriptor (18 bytes).
		int idLength = is.read();
		is.read();
		// The byte cast makes types above 127 negative, so they fail the type checks in load.
		data.type = (byte)is.read();

		// color map specification and x/y origin, not used
		is.read();
		is.read();
		is.read();
		is.read();
		is.read();
		is.read();
		is.read();
		is.read();
		is.read();

		// Little-endian 16-bit: bytes 0x20 0x03 give 800. At end of stream read() returns -1,
		// masked to 255, so a short header yields sizes rather than an exception.
		data.width = (is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
		data.height = (is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
		data.pixelDepth = (is.read() & 0xFF);
		data.attr = is.read();
		// the image ID field follows the header
		is.skip(idLength);

		data.flipped = 0;

		// Bit 5 of the descriptor marks a top-left origin.
		if ((data.attr & (1 << 5)) != 0) //compare 00100000 to data.attr
		{
			data.flipped = 1;
		}

		return data;
	}

	public static ImageTGA load(InputStream is) throws IOException
	{
		int bytesPerPixel;
		ImageTGA data = new ImageTGA();

		InputStream fTGA = null;

		try
		{
			fTGA = new BufferedInputStream(is);
		}
			catch (Exception m_err)
		{
			data.status = TGAError.TGA_ERROR_FILE_OPEN;
			return data;
		}

		try
		{
			data = loadHeader(fTGA, data); /* read in colormap info and image type, etc. */
		}
			catch (Exception m_err)
		{
			data.status = TGAError.TGA_ERROR_READING_FILE;
			fTGA.close();
			return data;
		}

		if (data.type == 1) /* indexed color */
		{
			data.status = TGAError.TGA_ERROR_INDEXED_COLOR;
			fTGA.close();
			return data;
		}

		// Accepts uncompressed true-colour (2), uncompressed greyscale (3) and RLE true-colour
		// (10); every other type reports TGA_ERROR_COMPRESSED_FILE.
		if (data.type != 2 && data.type != 3 && data.type != 10)
		{
			data.status = TGAError.TGA_ERROR_COMPRESSED_FILE;
			fTGA.close();
			return data;
		}

		bytesPerPixel = data.pixelDepth / 8;

		long dataSize = (long) data.height * data.width * bytesPerPixel;
		// Computed in long so 65535x65535 at 4 bytes (about 17 billion) is rejected instead of
		// wrapping.
		if (bytesPerPixel < 1 || bytesPerPixel > 4 || dataSize > Integer.MAX_VALUE)
		{
			data.status = TGAError.TGA_ERROR_READING_FILE;
			fTGA.close();
			return data;
		}

		data.imageData = new byte[(int) dataSize];

		try
		{
			if (data.type == 10) // RLE-compressed
				loadRLEImageData(fTGA, data);
			else
				loadImageData(fTGA, data);
		}
			catch (Exception m_err)
		{
			data.status = TGAError.TGA_ERROR_READING_FILE;
			fTGA.close();
			return data;
		}
		// Closing the buffered wrapper also closes the caller's stream.
		fTGA.close();

		data.status = TGAError.TGA_OK;

		// flipImage always resets flipped on return, so status stays TGA_OK unless it throws.
		if (data.flipped != 0)
		{
			flipImage(data);
			if (data.flipped != 0)
			{
				data.status = TGAError.TGA_ERROR_MEMORY;
			}
		}

		return data;
	}

	/**
	 * Load in the uncompressed image data
	 *
	 * @param fTGA
	 * @throws IOException
	 */
	private static void loadImageData(final InputStream fTGA, ImageTGA data) throws IOException
	{
		int i, temp;
		int bytesPerPixel;
		int imageSize;

		/* determine the amount of bytes per pixel, and the size of the image in bytes */
		bytesPerPixel = (data.pixelDepth / 8);
		// Fits in int because load rejects sizes above Integer.MAX_VALUE.
		imageSize = data.height * data.width * bytesPerPixel;

		/* read in image data */
		int count = 0;
		while (count < imageSize)
		{
			int n = fTGA.read(data.imageData, count, imageSize - count);
			if (n == -1)
				throw new IOException("Unexpected end of TGA image data");
			count += n;
		}

		// Only 24- and 32-bit pixels are swapped; 16-bit data stays as stored.
		if (bytesPerPixel >= 3)
		{
			for (i = 0; i < imageSize; i += bytesPerPixel)
			{ /* switch R and B bytes around (BGR -> RGB) */
				temp = ((int)data.imageData[i]);
				data.imageData[i] = data.imageData[i + 2];
				data.imageData[i + 2] = (byte)temp;
			}
		}
		return;
	}

	/**
	 * Load in RLE-compressed image data
	 */
	private static void loadRLEImageData(final InputStream fTGA, ImageTGA data) throws IOException
	{
		// Four bytes covers the largest pixel depth load allows.
		byte[] colors = new byte[4];

		/* determine the amount of bytes per pixel, and the number of pixels */
		int bytesPerPixel = (data.pixelDepth / 8);
		int imageSize = data.height * data.width;

		// Header high bit marks a run, low 7 bits are count minus one: 0x83 is 4 pixels of one
		// colour, 0x02 is 3 raw pixels.
		int packetCount = 0;	// pixels left in the current packet
		int runPacket = 0;		// non-zero while inside a run-length packet
		int offset = 0;

		/* Read in all pixels */
		for (int i = 0; i < imageSize; i++)
		{
			boolean repeatColor;

			if (packetCount != 0)
			{
				packetCount--;
				repeatColor = runPacket != 0;
			}
			else
			{
				/* read the packet header */
				packetCount = fTGA.read();
				// Truncated data ends decoding early; remaining pixels stay zero.
				if (packetCount == -1)
					return;
				runPacket = packetCount & 0x80;
				if (runPacket != 0)
					packetCount -= 128;
				repeatColor = false;
			}

			if (!repeatColor)
			{
				// read in the current pixel
				if (fTGA.read(colors, 0, bytesPerPixel) != bytesPerPixel)
					return;

				// BGR -> RGB
				if (bytesPerPixel >= 3)
				{
					byte tmp = colors[0];
					colors[0] = colors[2];
					colors[2] = tmp;
				}
			}

			// In a run packet, colors still holds the pixel read with the header.
			memcpy(data.imageData, offset, colors, 0, bytesPerPixel);
			offset += bytesPerPixel;
		}
	}

	/**
	 * Simplistic memcpy echo using System.arraycopy
	 *
	 * @param dest destination array
	 * @param destOffset offset in the destination array
	 * @param source source array
	 * @param srcOffset offset in the source array
	 * @param count number of bytes to copy
	 */
	private static void memcpy(byte[] dest, int destOffset, byte[] source, int srcOffset, int count)
	{
		// Destination first, as in C memcpy, the reverse of arraycopy's order.
		System.arraycopy(source, srcOffset, dest, destOffset, count);
	}

	/**
	 * Flips the image vertically
	 *
	 * @param info
	 */
	private static void flipImage(ImageTGA info)
	{
		byte[] tmp = null;
		int y, bytesPerPixel;

		bytesPerPixel = info.pixelDepth / 8;

		// One row buffer; row y swaps with row height-1-y. Height 5 swaps 0 with 4 and 1 with 3,
		// leaving row 2.
		tmp = new byte[info.width * bytesPerPixel]; //unsigned char

		// go through and flip the actual bytes of the image data
		for (y = 0; y < info.height / 2; y++)
		{

			// copy row of image data being overwritten to tmp
			memcpy(tmp, 0, info.imageData, (y) * (info.width * bytesPerPixel), info.width * bytesPerPixel);
			// copy the mirrored row into the current row
			memcpy(info.imageData, y * (info.width * bytesPerPixel), info.imageData, (info.height - (y + 1)) * (info.width * bytesPerPixel), info.width * bytesPerPixel);
			// copy the original row from tmp into the mirrored row
			memcpy(info.imageData, (info.height - (y + 1)) * (info.width * bytesPerPixel), tmp, 0, info.width * bytesPerPixel);
		}

		info.flipped = 0;

		return;
	}
}
