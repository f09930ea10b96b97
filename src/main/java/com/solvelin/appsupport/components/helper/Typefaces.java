/*
 * Loads typefaces by asset name or absolute file path and keeps each in a static cache keyed by
 * the string exactly as passed in; both get methods are synchronized on the class.
 */
package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;

import java.io.File;
import java.util.Hashtable;

public class Typefaces {
  private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

  public static synchronized Typeface get(Context c, String assetPath) {
    return get(c, c.getAssets(), assetPath);
  }

  public static synchronized Typeface get(Context c, AssetManager am, String assetPath) {
    // An absolute path is read from the file system; any other name goes through getAssetsPath and
    // falls back to DEFAULT on failure.
    if(!cache.containsKey(assetPath)) {
      boolean isFilePath = new File(assetPath).isAbsolute();
      Typeface t = !isFilePath ? createFromAssetOrDefault(c, am, getAssetsPath(assetPath)) : Typeface.createFromFile(assetPath);
      // Cache even the default fallback
      cache.put(assetPath, t);
    }
    return cache.get(assetPath);
  }

  /**
   * Example: "Roboto" becomes "fonts/Roboto.ttf", while "fonts/A.OTF" stays unchanged because the
   * extension check ignores case.
   */
  public static String getAssetsPath(String file) {
    if(!file.startsWith("fonts/"))
      file  = "fonts/" + file;
    if(!file.matches("(?i).*\\.(otf|ttf)"))
      file += ".ttf";
    return file;
  }

  public static Typeface createFromAssetOrDefault(Context c, AssetManager am, String assetPath) {
    try {
      return Typeface.createFromAsset(am, assetPath);
    } catch(Throwable t) {
      t.printStackTrace();
      A.sendNonFatalException(t);
      AH.showMessage(c, "Font "+ assetPath +" not found");
      return Typeface.DEFAULT;
    }
  }
}
