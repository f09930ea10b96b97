package com.zalvotec.Common;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;

/**
 * Decodes TGA (Targa) images, uncompressed or RLE true-colour, with the reader of {@link __UNUSED__TGA}.
 */
public class TargaReader {

	/**
	 * @param tga the whole TGA file
	 * @return the image, or null if it could not be decoded
	 */
	public static Bitmap decode(byte[] tga) {
		return __UNUSED__TGA.loadTGAFromStream(new ByteArrayInputStream(tga));
	}
}
