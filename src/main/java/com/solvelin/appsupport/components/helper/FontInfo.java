package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.zalvotec.helpers.Str;

public class FontInfo {
  protected AssetManager am;
  public String name;
  protected boolean isDeviceFont = false;
  // For a user imported font
  protected boolean isUserFont = false;
  // If this is set, this will be returned by tryGetTypeface() for the normal style
  protected Typeface typefaceNormal = null;
  protected String filepath;

  /**
   * An empty or null filepath marks a device font, which is resolved by family name instead of by
   * file.
   */
  public FontInfo(AssetManager am, String name, String filepath) {
    this.am = am;
    this.name = name;
    this.filepath = filepath;
    this.isDeviceFont = Str.isEmpty(filepath);
  }
  /**
   * User fonts get no AssetManager, so filepath should be absolute; Typefaces then loads it from
   * the file without using assets.
   */
  public FontInfo(String name, String filepath) {
    this.name = name;
    this.filepath = filepath;
    this.isUserFont = true;
  }
  public FontInfo(AssetManager am, String name, String filepath, boolean isDeviceFont) {
    this(am, name, filepath);
    this.isDeviceFont = isDeviceFont;
  }

  /**
   * Given face is cached as the normal style only; other styles still go through the device or
   * file lookup.
   */
  public FontInfo(AssetManager am, String name, Typeface face, boolean isDeviceFont) {
    this.am = am;
    this.name = name;
    this.typefaceNormal = face;
    this.isDeviceFont = isDeviceFont;
  }

  /**
   * Without a context, an asset font that fails to load gives null rather than a message.
   */
  public Typeface tryGetTypeface() {
    return tryGetTypeface(null);
  }
  public Typeface tryGetTypeface(Context context) {
    return tryGetTypeface(context, Typeface.NORMAL);
  }
  /**
   * For a file or asset font the style is ignored, and the cached file typeface is returned
   * whatever style is asked for. Returns null if loading throws a RuntimeException.
   */
  public Typeface tryGetTypeface(Context context, int style) {
    // Return previously created instance for normal mode
    if(style == Typeface.NORMAL && typefaceNormal != null)
      return typefaceNormal;
    Typeface face = null;
    if(!isDeviceFont) {
      try {
        face = Typefaces.get(context, am, filepath);
      } catch(RuntimeException e) {
        e.printStackTrace();
      }
    } else {
      face = Typeface.create(name, style);
    }
    return face;
  }

  public String getName() {
    return name;
  }
  public boolean isDeviceFont() {
    return this.isDeviceFont;
  }
}
