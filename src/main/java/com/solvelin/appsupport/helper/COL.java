/*
 * Converts ARGB color ints to hex text, copies them to and pastes them from the clipboard through
 * CB, and formats HSV and RGB debug strings. The short-hex helpers drop the alpha byte only when
 * it is fully opaque. getAdjustedToneColor shifts a color's tone in the HCT color space.
 */
package com.solvelin.appsupport.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.google.android.material.color.utilities.Hct;
import com.zalvotec.debug.D;
import com.zalvotec.debug.Helper;

public class COL
{
	public static String getShortHex(int c)
	{
		// For example, 0xFF336699 gives "#336699" while 0x80336699 keeps alpha as "#80336699".
		if (Color.alpha(c) == 0xff) // Cut "FF" alpha
			return getColor6Hex(c);
		else
			return getColor8Hex(c);
	}
	public static String getShortHexNoHash(int c)
	{
		if (Color.alpha(c) == 0xff) // Cut "FF" alpha
			return getColor6HexNoHash(c);
		else
			return getColor8HexNoHash(c);
	}

	public static void copy(View view, int color)
	{
		copy(view, getShortHex(color));
	}
	public static void copy(View view, String color_hex)
	{
		// color_hex must be non-null; an empty string only produces the "Nothing to copy" message.
		if (color_hex.length() > 0)
		{
			// Normalizes to a leading "#", so "336699" is copied as "#336699", the form
			// Color.parseColor in paste accepts.
			if (!color_hex.startsWith("#"))
				color_hex = "#" + color_hex;
			Context context = view.getContext();
			CB.setClipboardContent(context, color_hex);
			Helper.showMessage(view.getRootView(), color_hex + " copied to clipboard");
		}
		else
			Helper.showMessage(view.getRootView(), "Nothing to copy");
	}

	public static Integer paste(View view)
	{
		CharSequence cs = CB.getClipboardContent(view.getContext());
		D.w("charSequence=" + cs);
		if (cs != null)
		{
			String color = cs.toString();
			try
			{
				// parseColor accepts #RRGGBB, #AARRGGBB and a few color names; anything else
				// throws and falls through to the message below.
				return Color.parseColor(color);
			}
			catch(Throwable e) // IllegalArgumentException|StringIndexOutOfBoundsException
			{ }
		}

		// The same message and null result cover both an empty clipboard and unparseable text.
		Helper.showMessage(view.getRootView(), "No color in clipboard");
		return null;
	}

	public static String getColorInfo(int color)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// toHexString neither pads nor uppercases, so 0x00FF00FF gives "#ff00ff". Hue is in
		// degrees 0–360, saturation and value are 0–1.
		return "#"+Integer.toHexString(color)+"(h = "+hsv[0]+" ,s = "+hsv[1]+" ,v = "+hsv[2]+")";
  	}

	@Deprecated
	@SuppressLint("DefaultLocale")
	public static String getColorDebug(int color)
	{
		return getColor8Hex(color) + "(r=" + Color.red(color) + ",g=" + Color.green(color) + ",b=" + Color.blue(color) + ")";
	}

	@SuppressLint("DefaultLocale")
	public static String getColor6Hex(int color)
	{
		// Masking removes alpha and %06X zero-pads in uppercase, so 0xFF0000FF gives "#0000FF".
		return String.format("#%06X", 0xFFFFFF & color);
	}
	@SuppressLint("DefaultLocale")
	public static String getColor6HexNoHash(int color)
	{
		return String.format("%06X", 0xFFFFFF & color);
	}

	@Deprecated
	@SuppressLint("DefaultLocale")
	public static String getColor8Hex(int color)
	{
		// %X treats a negative int as unsigned, so opaque colors like 0xFF0000FF print as
		// "#FF0000FF" rather than with a minus sign.
		return String.format("#%08X", color);
	}

	@SuppressLint("DefaultLocale")
	public static String getColor8HexNoHash(int color)
	{
		return String.format("%08X", color);
	}

	@SuppressLint("DefaultLocale")
	public static String getARGBColorHex(int color)
	{
		// Produces the same text as getColor8Hex without the deprecation mark.
		return String.format("#%08X", color);
	}

	/**
	 * Adjusts the HCT tone of a color by toneDiff.
	 * @param color the source color
	 * @param toneDiff the value added to the tone
	 * @return the adjusted color
	 */
	public static int getAdjustedToneColor(int color, double toneDiff)
	{
		D.w("color=" + COL.getColorDebug(color));
		D.w("toneDiff=" + toneDiff);
		// HCT tone runs from 0 (black) to 100 (white); setTone rebuilds the color with the new
		// tone while aiming to keep hue and chroma, so tone 40 with toneDiff 10 requests tone 50.
		Hct hctColor = Hct.fromInt(color);
		D.w("hctColor.getTone()=" + hctColor.getTone());
		hctColor.setTone(hctColor.getTone() + toneDiff);
		D.w(">hctColor.getTone()=" + hctColor.getTone());
		int ret = hctColor.toInt();
		D.w("newColor=" + COL.getColorDebug(ret));
		return ret;
	}
}
