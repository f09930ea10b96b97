package com.zalvotec.AnyFileManager.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Class for loading Typefaces from TTF files on the "fonts/" subfolder.
 * It caches the loaded typefaces by their asset path.
 */
public class Typefaces
{
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	/**
	 * Both overloads lock the class; this nested call re-enters the same lock.
	 */
	public static synchronized Typeface get(Context c, String assetPath)
	{
		return get(c.getAssets(), assetPath);
	}

	public static synchronized Typeface get(AssetManager am, String assetPath)
	{
		// Keyed by the path as given, so "serif" and "fonts/serif.ttf" load the same file into two
		// entries.
		if (!cache.containsKey(assetPath))
		{
			String filePath;

			if (!assetPath.startsWith("fonts/"))
				filePath = "fonts/" + assetPath;
			else
				filePath = assetPath;

			// Case-insensitive: "x.TTF" is kept, "serif" becomes "fonts/serif.ttf".
			if (!filePath.matches("(?i).*\\.ttf"))
				filePath += ".ttf";

			Typeface t = Typeface.createFromAsset(am, filePath);
			cache.put(assetPath, t);
		}

		return cache.get(assetPath);
	}
}
