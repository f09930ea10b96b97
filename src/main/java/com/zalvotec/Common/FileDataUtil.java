package com.zalvotec.Common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class FileDataUtil
{

	/**
	 * Loads the {@link Bitmap} using the native Android decoder.
	 * @param filename path to the file
	 * @param o {@link BitmapFactory.Options} or null
	 * @return the bitmap, or null if decoding failed
	 * @throws IOException 
	 */
	public static Bitmap loadBitmap(final String filename, final Object o) throws IOException
	{
		Bitmap bitmap = null;
		
		try
		{
			bitmap = BitmapFactory.decodeFile(filename, (BitmapFactory.Options) o);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		return bitmap;
	}
}
