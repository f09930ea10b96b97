/*
 * Static helpers for dp-to-pixel conversion, a view intent for a URL, and image loading.
 * getBitmapFromFile picks a decoder by the file ending: a native TIFF decoder, TargaReader,
 * DDSLoader, or BitmapFactory through FileDataUtil, optionally downsampled toward a target
 * rectangle.
 */
package com.zalvotec.Common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import com.zalvotec.debug.D;
import com.tiffdecoder.TiffDecoder;

import java.io.IOException;
import java.util.Locale;

public class Functions {
	private final static String TAG = "Functions";

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 3 dp at density 1.5 gives 4.5 +
	 * 0.5 = 5.
	 */
	public static int px(Context c, float dp) {
		final float scale = c.getResources().getDisplayMetrics().density;
		return (int) ((dp * scale) + 0.5);
	}

	public static Intent getUrlIntent(String url) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a non-Activity context start the intent, and NO_HISTORY keeps the viewer
		// off the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return intent;
	}

	public static void launchUrl(Context context, String url) {
		context.startActivity(getUrlIntent(url));
	}
	
	
	/**
	 * Returns null when the format is unsupported or decoding fails. The type comes from the last
	 * three characters of the path, or from a ".tiff" ending.
	 */
	public static Bitmap getBitmapFromFile(String filepath, Rect shrinkR) throws IOException {
		D.i("getBitmapFromFile");
		Bitmap bmp=null;
		// Takes the last three characters, so a path shorter than three characters throws here. A
		// .tiff ending yields "iff", which is why the separate check below is needed.
		String extention = filepath.substring(filepath.length()-3).toLowerCase(Locale.US);
		D.w("filepath="+filepath);
		D.w("extention="+extention);
		if (filepath.toLowerCase(Locale.US).endsWith(".tiff")||extention.equals("tif")) {
			// The native TIFF decoder is used only when the device reports the armeabi ABI; on
			// other devices bmp stays null.
			if (Build.CPU_ABI.equalsIgnoreCase("armeabi")
                    || Build.CPU_ABI2.equalsIgnoreCase("armeabi")) {
				D.e("loading TIF...");
				TiffDecoder.nativeTiffOpen(filepath) ;
                int width  = TiffDecoder.nativeTiffGetWidth();
                int height  = TiffDecoder.nativeTiffGetHeight();
                D.i("width = "+width+" height = "+height);
                long begin = System.currentTimeMillis();
                int[] pixels = TiffDecoder.nativeTiffGetBytes();
                long end = System.currentTimeMillis();
                D.i("the cost time is " + (end - begin));

                try{
			    bmp = Bitmap.createBitmap(pixels,TiffDecoder.nativeTiffGetWidth(),
						TiffDecoder.nativeTiffGetHeight(), Bitmap.Config.ARGB_8888);
				}catch(Throwable e) {
					e.printStackTrace();
				} finally {
					// Closing in finally releases the native image even when Bitmap creation
					// fails.
					TiffDecoder.nativeTiffClose();
				}
			}
			else	{
				D.w("tiff not supported on this cpu type");
			}
		}
		else {
			if (extention.equals("tga")) {
				D.e("loading TGA...");
			    try{
					bmp=TargaReader.getBitmapFromTgaFile(filepath);
				}catch(Throwable e) {
					D.e("ERROR loading TGA file!");
					e.printStackTrace();
				}
			}
			else if (extention.equals("dds")) {
				D.e("loading DDS...");
				DDSLoader dds = new DDSLoader();
				try {
					bmp=dds.loadFromFile(filepath);
				}catch(Throwable e) {
					e.printStackTrace();
				}
			}
			else	{
				D.e("loading default image...");
				// The sample size is the longer image side divided by the longer target side,
				// rounded down. For example, 4000x3000 into 800x600 gives 5. An image smaller than
				// the target gives 0, which BitmapFactory treats as 1.
				int scale = 1;
				BitmapFactory.Options options=new BitmapFactory.Options();
				if (shrinkR!=null) {
					// This first pass reads only the dimensions and allocates no pixels.
					options.inJustDecodeBounds = true;
		            BitmapFactory.decodeFile(filepath,options);
		        	int pnts[] = new int[2];
		        	pnts[0] = options.outWidth;
		        	pnts[1] = options.outHeight;
		        	int max = Math.max(pnts[0], pnts[1]);
		            int shrinkMax = Math.max(shrinkR.width(), shrinkR.height());
		            scale = (int)Math.floor((float)max/(float)shrinkMax);
				}
		        options.inJustDecodeBounds = false;
		        options.inSampleSize = scale;
			    bmp=FileDataUtil.loadBitmap(filepath, options);
			}
			
		}
		return bmp;
	}

}
