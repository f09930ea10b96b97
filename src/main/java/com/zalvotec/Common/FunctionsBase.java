/*
 * Android helpers: converting dip to pixels, building and launching a view intent for a URL, and
 * decoding bitmaps. Bitmap decoding picks a decoder from a lowercase extension: TargaReader over
 * the whole byte array for "tga", DDSLoader for "dds", and BitmapFactory with optional
 * downsampling for anything else. StreamRetrieval.get() is called once per pass, because the
 * bounds pass uses up its stream. Decode errors are printed and give null, while close errors in
 * the tga and dds branches and errors in the bounds pass propagate.
 */
package com.zalvotec.Common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.solvelin.appsupport.helper.IS;
import com.zalvotec.debug.D;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class FunctionsBase
{

	private static final String LOG_TAG = "Functions";
	// method for converting dip's to px
	public static int px(Context c, float dip)
	{
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		// Rounds to the nearest pixel: density 1.5 and 3 dip give 4.5 + 0.5 = 5.0, so 5.
		int fpixels = (int) (metrics.density * dip + 0.5);
		return (fpixels);
	}

	public static Intent getUrlIntent(String url)
	{
		Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a non-activity Context requires FLAG_ACTIVITY_NEW_TASK.
		urlIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return urlIntent;
	}

	public static void launchUrl(Context context, String url)
	{
		context.startActivity(getUrlIntent(url));
	}


	public static Bitmap getBitmapFromFile(final String filepath, Rect shrinkR)
			throws IOException
	{		

		// Uses the last three characters: "x.TGA" gives "tga", "a.jpeg" gives "peg" and goes to
		// BitmapFactory; a path shorter than three characters throws.
		String extention = filepath.substring(filepath.length()-3).toLowerCase(Locale.US);
		StreamRetrieval sr = new StreamRetrieval() {

			@Override
			public InputStream get() {
				FileInputStream fileInput = null;
				try {
					// A missing file yields a null stream; decoding then fails and the result is
					// null.
					fileInput = new FileInputStream(filepath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				return fileInput;
			}
		};
		
		return getBitmapFromStream(sr,  shrinkR, extention);
	}

	public static Bitmap getBitmapFromStream(StreamRetrieval sr, Rect shrinkR,
			String extention) throws IOException
	{
		Bitmap bmp = null;

		if (extention.equals("tga"))
		{
			D.e("loading TGA...");
			InputStream fileInput = null;
			try
			{
				fileInput = sr.get();
				bmp = TargaReader.decode(IS.getByteArrayFromFile(fileInput));
			}
			catch (Throwable ex)
			{
				D.e("ERROR loading TGA file!");
				ex.printStackTrace();
			}
			finally
			{
				// try closing file
				if (fileInput != null)
					fileInput.close();
			}
		}
		else if (extention.equals("dds"))
		{
			D.e("loading DDS...");
			DDSLoader dds = new DDSLoader();
			InputStream bufInput = null;
			try
			{
				bufInput = sr.get();
				bmp = dds.loadFromStream(bufInput);
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// try closing file
				if (bufInput != null)
					bufInput.close();
			}

		}
		else
		{
			int sampleSize = 1;

			BitmapFactory.Options options = new BitmapFactory.Options();

			if (shrinkR != null)
			{
				// first pass only reads the image bounds to compute the sample size
				options.inJustDecodeBounds = true;
				InputStream tmpInput = null;
				try
				{
					tmpInput = sr.get();
					BitmapFactory.decodeStream(tmpInput, null, options);

					// Example: a 1024x768 image and a 100x100 rect give floor(1024 / 100) = 10,
					// which BitmapFactory rounds down to a power of two, 8; an image smaller than
					// the rect gives 0, which BitmapFactory treats as 1.
					sampleSize = (int) Math.floor((float) Math.max(
							options.outWidth, options.outHeight)
							/ (float) Math.max(shrinkR.width(),
									shrinkR.height()));
				}
				finally
				{
					if (tmpInput != null)
					{
						tmpInput.close();
						tmpInput = null;
					}
				}
			}
			// Resets the bounds-only flag so the second pass produces pixels.
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;

			BufferedInputStream bufInput = null;
			InputStream fileInput = null;
			try
			{
				fileInput = sr.get();
				bmp = BitmapFactory.decodeStream(fileInput, null, options);
				D.w("bmp="+bmp);

			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// try closing file
				if (fileInput != null){
					// Close errors are swallowed so a bitmap that was already decoded is still
					// returned.
					try{fileInput.close();}catch(Throwable e){}
				}
				if (bufInput != null){
					try{bufInput.close();}catch(Throwable e){}
					if (fileInput != null)
						fileInput.close();
				}
			}
		}
		return bmp;
	}
}
