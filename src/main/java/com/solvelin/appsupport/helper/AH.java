package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.snackbar.Snackbar;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Action1;
import com.solvelin.appsupport.runnables.Func3;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class AH {

    public static void minimizeToDesktop(Context con){
		Intent i= new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		con.startActivity(i);
	}
	
	public static String getIdName(View v) {
		int id = v.getId();
		
		// NO_ID (-1) and other non-positive ids return null instead of looking up an entry name.
		return (id > 0) ? v.getContext().getResources().getResourceEntryName(id) : null;
	}
	
	/**
	 * Returns the theme name valid for this application. If the provided theme name isn't valid,
	 * set and return the deafult theme name
	 * @param context
	 * @param sett_theme
	 * @param settings
	 */
	public static String validateTheme(Context context, String sett_theme, SharedPreferences settings) {
		ThemeInfo ti = getThemeInfo(sett_theme);
		String theme = null;
		if(ti!=null)
			theme = ti.resourceId;
		else {
			// An unknown saved theme falls back to the first listed theme and is saved, so the
			// next read is valid.
			theme = ThemeInfo.themes.get(0).resourceId;
			saveSetting(context, "sett_theme", theme);
		}
		return theme;
	}
	
	public static ThemeInfo getThemeInfo(String sett_theme) {
		return getThemeInfo(sett_theme, false);
	}
	public static ThemeInfo getThemeInfo(String sett_theme, boolean checkIfPopupTheme) {
		// updateThemesInfo must have filled ThemeInfo.themes first; an empty list throws Error
		// rather than returning null.
		if(ThemeInfo.themes.size()==0)
			throw new Error("invalid ThemeInfo.themes.size()="+ThemeInfo.themes.size()+", sett_theme="+sett_theme+". You must call updateThemesInfo() first!");
		if(checkIfPopupTheme) {
        	String sufix = ".Popup";
    		// The popup suffix is stripped so a popup variant matches its base theme's entry.
    		if( sett_theme.endsWith(sufix) )
    			sett_theme = sett_theme.substring(0, sett_theme.length()-sufix.length());
    	}
		ThemeInfo ti = null;
		for(int i=0; i<ThemeInfo.themes.size(); i++) {
			ti = ThemeInfo.themes.get(i);
			if(ti.resourceId.equals(sett_theme))
				return ti;
		}
		return null;
	}
	/**
	 * Apply the theme from the setting
	 * @param activity
	 */
	public static String setTheme(Activity activity) {
		return setTheme(activity, null, false);
	}
	public static String getTheme(Activity activity, SharedPreferences sPrefs) {
        if(sPrefs==null)
    		sPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if(ThemeInfo.defaultThemeResourceId==null)
			throw new Error("invalid ThemeInfo.defaultThemeResourceId="+ThemeInfo.defaultThemeResourceId+". You must call updateThemesInfo() first. activity="+activity);
    	String sett_theme = sPrefs.getString("sett_theme", ThemeInfo.defaultThemeResourceId);
        sett_theme = AH.validateTheme(activity, sett_theme, sPrefs);
		return sett_theme;
	}
	public static String setTheme(Activity activity, SharedPreferences sPrefs, boolean isPopupActivity) {
		String sett_theme = getTheme(activity, sPrefs);
        if(isPopupActivity)
        	sett_theme += ".Popup";
        int intSkin = getThemeResId(activity, sett_theme);
        activity.setTheme(intSkin);
		return sett_theme;
	}
	
	public static int getThemeResId(Activity activity, String sett_theme) {
		return getResourceId(activity.getApplicationContext(), sett_theme, "style");
	}
	public static int getThemeResId(Context context, String sett_theme) {
		return getResourceId(context.getApplicationContext(), sett_theme, "style");
	}

	public static int getResourceId(Context context, String stringId, String type) {
		if(context==null)
			throw new Error("invalid context="+context);
		// Returns 0 when no resource with that name and type exists in the app package.
		return context.getResources().getIdentifier(stringId, type, context.getPackageName());
	}
	
	/**
	 * resStyle and resAttr must be resIds from R class
	 * @param context
	 * @param resStyle
	 * @param resAttr
	 */
	public static int getCurrentThemeStyleAttrRid(Context context, int resStyle, int resAttr) {
      	int[] attrs = new int[] { resAttr };
      	// The attribute is read from style resStyle, not from the theme's current values; 0 is
      	// returned when it is absent. The TypedArray must be recycled after use.
      	TypedArray ta = context.getTheme().obtainStyledAttributes(resStyle, attrs);
      	int result = ta.getResourceId(0, 0);
      	ta.recycle();
		return result;
	}
	public static int getCurrentThemeStyleAttrColor(Context context, int resStyle, int resAttr) {
		  int[] attrs = new int[] { resAttr };
		  TypedArray ta = context.getTheme().obtainStyledAttributes(resStyle, attrs);
		  int result = ta.getColor(0, 0);
		  ta.recycle();
		  return result;
	}
	 public static ColorStateList getCurrentThemeStyleAttrColorStateList(Context context, int resStyle, int resAttr) {
		  int[] attrs = new int[] { resAttr };
		  TypedArray ta = context.getTheme().obtainStyledAttributes(resStyle, attrs);
		  
		  int attr = ta.getIndex(0);
		  D.w("attr="+attr);
		  
		  TypedValue tVal = new TypedValue();
		  boolean retrieved = ta.getValue(attr, tVal);
		  D.w("retrieved="+retrieved);
		  D.w("tVal="+tVal);
		  D.w("tVal.type="+tVal.type);
		  
		  ColorStateList csl = ta.getColorStateList(0);
		  D.w("csl="+csl);
		  
		  ta.recycle();
		  return csl;
	}
	
	/**
	 * resAttr must be a resIds from R class
	 * If you need an attr from another theme use getCurrentThemeStyleAttrColor and specify the style attr
	 * @param context
	 * @param resAttr
	 */
	public static int getCurrentThemeAttrRid(Context context, int resAttr) {
      	int[] attrs = new int[] { resAttr };
      	TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
      	int result = ta.getResourceId(0, 0);
      	ta.recycle();
		return result;
	}
	public static int getCurrentThemeAttrColor(Context context, int resAttr) {
		  int[] attrs = new int[] { resAttr };
		  TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
		  int result = ta.getColor(0, 0);
		  ta.recycle();
		  return result;
	}
	public static ColorStateList getCurrentThemeAttrColorStateList(Context context, int resAttr) {
		  int[] attrs = new int[] { resAttr };
		  TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
		  ColorStateList result = ta.getColorStateList(0);
		  ta.recycle();
		  return result;
	}
	
	public static Resources.Theme getTheme(Context context, int resTheme) {
		// The new theme starts empty and only the given style applies, independent of the
		// context's current theme.
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(resTheme, true);
		return theme;
	}
	
	/**
	 * returns the resId of the resourceType style, attr resAttrs, from theme specified by resTheme
	 * @param context
	 * @param resTheme
	 * @param resAttrs
	 */
	public static int getThemeResId(Context context, int resTheme, int... resAttrs) {
		return AttributesResolver.getThemeResIdFromIndex(context, resTheme, resAttrs, 0);
	}
	public static int getThemeColor(Context context, int resTheme, int... resAttrs) {
		return AttributesResolver.getThemeColorFromIndex(context, resTheme, resAttrs, 0);
	}
	public static ColorStateList getThemeColorStateList(Context context, int resTheme, int... resAttrs) {
		return AttributesResolver.getThemeColorStateListFromIndex(context, resTheme, resAttrs, 0);
	}
	public static float getThemeDimension(Context context, int resTheme, int... resAttrs) {
		return AttributesResolver.getThemeDimensionFromIndex(context, resTheme, resAttrs, 0);
	}

	public static float getThemeFloat(Context context, int resTheme, int... resAttrs) {
		return AttributesResolver.getThemeFloatFromIndex(context, resTheme, resAttrs, 0);
	}

	public static String getThemeText(Context context, int resTheme, int... resAttrs) {
		return AttributesResolver.getThemeTextFromIndex(context, resTheme, resAttrs, 0);
	}

	public static TypedValue getThemeTypedValue(Context context, int resTheme, int... resAttrs) {
		return AttributesResolver.getThemeTypedValueFromIndex(context, resTheme, resAttrs, 0);
	}

	
	public static int getColorFromThemeAttr(Context context, int resAttr) {
      	int[] attrs = new int[] { resAttr };
      	TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
      	int result = ta.getColor(0, 0);
      	ta.recycle();
		return result;
	}
    
	public static String getFreeSpaceInfo() {
		return getFreeSpaceInfo(Environment.getRootDirectory().getAbsolutePath());
	}
	public static String getFreeSpaceInfo(String path) {
		StatFs stat = new StatFs(path);
		// Both factors are widened before multiplying so large volumes don't overflow int:
		// 1,000,000 blocks of 4096 bytes is 4,096,000,000, above Integer.MAX_VALUE.
		long bytesAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		long bytesTotal = (long)stat.getBlockCount() * (long)stat.getBlockSize();
		return Str.octetUnits(bytesAvailable, 4)+"/"+Str.octetUnits(bytesTotal, 4);
	}

	public static String getFreeMemoryInfo() {
		// The format is heap total + free / max, then native allocated + free / size.
		return
				Str.octetUnits(Runtime.getRuntime().totalMemory(),4)+"+"+Str.octetUnits(Runtime.getRuntime().freeMemory(),4)+"/"+Str.octetUnits(Runtime.getRuntime().maxMemory(),4)
				+" | "+
				Debug.getNativeHeapAllocatedSize()+"+"+Debug.getNativeHeapFreeSize()+"/"+Debug.getNativeHeapSize()
				;
	}
	
	public static void mapViewsGlobally(final Activity activity, final Func3<View, String, Context, AttributeSet> viewCreator) {
		try {
			LayoutInflater li = activity.getLayoutInflater();
			
			// try to pull out existing factory, if there is one
			final LayoutInflater.Factory existingFactory = li.getFactory();
			
			// allow the factory to be replaced
		    Field field = LayoutInflater.class.getDeclaredField("mFactorySet");
		    // LayoutInflater allows setFactory only once and throws IllegalStateException on a
		    // second call; clearing the private mFactorySet flag lets a new factory replace one
		    // that is already set. If the field is missing, the exception is caught below and
		    // inflation keeps its existing factory.
		    field.setAccessible(true);
		    field.setBoolean(li, false);
		
			activity.getLayoutInflater().setFactory(new LayoutInflater.Factory() {

				@Override
				public View onCreateView(String name, final Context context, AttributeSet attrs) {
					View v = null;
					
					if(viewCreator!=null)
						v = viewCreator.call(name, context, attrs);
					
					// The caller's creator gets the first chance and the earlier factory is only a
					// fallback. Returning null lets the inflater build the default view.
					if(v==null && existingFactory!=null) {
						v = existingFactory.onCreateView(name, context, attrs);
					}
					
					return v;
				}
			});
		} catch(Throwable e) {
			e.printStackTrace();
		}
		
	}
	
	public static void mapActionToMenuItems(final Activity activity, final Action1<TextView> action) {

		try {
			LayoutInflater li = activity.getLayoutInflater();
			
			// try to pull out existing factory, if there is one
			final LayoutInflater.Factory existingFactory = li.getFactory();
			
			// allow the factory to be replaced
		    Field field = LayoutInflater.class.getDeclaredField("mFactorySet");
		    // This uses the same mFactorySet reset as mapViewsGlobally; calling both on one
		    // activity leaves the last installed factory chained to the earlier one.
		    field.setAccessible(true);
		    field.setBoolean(li, false);
		
			activity.getLayoutInflater().setFactory(new LayoutInflater.Factory() {

				// This matches fully qualified names of internal menu item view classes from any
				// package prefix, ignoring case. Dots in the pattern mean a bare tag name never
				// matches.
				Pattern mPattern = Pattern.compile(".*[.]internal[.]view[.]menu[.](Icon|Action|List)MenuItemView", 
						Pattern.CASE_INSENSITIVE);
				@Override
				public View onCreateView(String name, final Context context, AttributeSet attrs) {

					View v = null;
					
					// Here the earlier factory runs first and this one only post-processes its
					// result, the reverse of mapViewsGlobally.
					if(existingFactory!=null) {

						v = existingFactory.onCreateView(name, context, attrs);
					}
					
					boolean m = mPattern.matcher(name).matches();
					if(m) {

						
						try {
							if(v==null) {

								LayoutInflater from = LayoutInflater.from(context);
								// A null prefix means the name must already be fully qualified,
								// which the pattern guarantees.
								v = from.createView(name, null, attrs);
							}
		
							final View viewRef = v;
							// This is posted so it runs after inflation has finished and the
							// item's child TextViews exist and hold their text. A plain Handler
							// binds to the current thread's Looper, so inflation must happen on a
							// Looper thread.
							new Handler().post(new Runnable() {
								
								@Override
								public void run() {
									try {

										mapViewsRecursively(viewRef, new Action1<View>() {
		
											@Override
											public void call(View v) {
												if(v instanceof TextView) {
		
													action.call((TextView)v);
												}
											}
										});
									} catch(Throwable e) {
										e.printStackTrace();
										//ignore exception
									}
								}
							});
		
						} catch(Throwable e) {
							e.printStackTrace();
							//ignore exception
						}
					}
					
					return v;
				}
			});
		} catch(Throwable e) {
			e.printStackTrace();
		}
		
	}
    
    /**
     * This is a pre-order, depth-first walk: a parent is passed to the action before its children.
     * Recursion depth equals the view tree depth.
     */
    public static void mapViewsRecursively(View topView, Action1<View> action) {
		action.call(topView);
    	if(topView instanceof ViewGroup) {
    		ViewGroup vg = (ViewGroup)topView;
    		vg.getChildCount();
    		for(int i=0; i<vg.getChildCount(); i++) {
    			View child = vg.getChildAt(i);
        		mapViewsRecursively(child, action);
    		}
    	}
    }

	public static DisplayMetrics getDefaultDisplayMetrics(Activity activity) {
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    return displaymetrics;
	}

	public static int pxFromDp(View v, float pDp) {
		// Rounds to the nearest pixel: 10 dp at density 1.5 gives 15.
		final float scale = v.getResources().getDisplayMetrics().density;
		return Math.round(scale * pDp);
	}
	public static int pxFromDp(Context con, float pDp)
	{
		  Resources local_resources = con.getResources();
		  DisplayMetrics local_metrics = local_resources.getDisplayMetrics();
		  return Math.round(local_metrics.density * pDp);
	}

	public static int pxFromSp(Context con, int sp)
	{
		  Resources local_resources = con.getResources();
		  DisplayMetrics local_metrics = local_resources.getDisplayMetrics();
		  // scaledDensity includes the user's font scale, unlike density.
		  return Math.round(sp * local_metrics.scaledDensity);
	}

	public static float dpFromPx(View v, int pPx)
	{
		final float scale = v.getResources().getDisplayMetrics().density;
		return pPx / scale;
	}
	public static float dpFromPx(Context con, int pPx) //return dip = dp (float)
	{
		  Resources local_resources = con.getResources();
		  DisplayMetrics local_metrics = local_resources.getDisplayMetrics();
		  return pPx / local_metrics.density;
	}

	public static float spFromPx(Context con, int pPx)
	{
		  Resources local_resources = con.getResources();
		  DisplayMetrics local_metrics = local_resources.getDisplayMetrics();
		  return pPx / local_metrics.scaledDensity;
	}
	

	public static float pxToSp(Context con, float pPx)
	{
		  Resources local_resources = con.getResources();
		  DisplayMetrics local_metrics = local_resources.getDisplayMetrics();
		  return pPx / local_metrics.scaledDensity;
	}
	public static float dpToSp(Context con, float pPx)
	{
		  Resources local_resources = con.getResources();
		  DisplayMetrics local_metrics = local_resources.getDisplayMetrics();
		  return pPx * local_metrics.density / local_metrics.scaledDensity;
	}
	
	public static void setWH(View v, int w, int h, int weight) {
		// The cast requires the parent to be a LinearLayout; any other LayoutParams type throws
		// ClassCastException.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
		if(params==null)
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		// MATCH_PARENT and WRAP_CONTENT pass through unchanged; any other value is taken as dp,
		// e.g. 100 at density 2.0 becomes 200 px.
		params.width = isSpecificDim(w) ? w : AH.pxFromDp(v, w);
		params.height = isSpecificDim(h) ? h : AH.pxFromDp(v, h);
		params.weight = weight;
	}

	public static void setWH(View v, float w, float h) {
		setWHinPx(v,
				(int)(isSpecificDim(w) ? w : AH.pxFromDp(v, w)),
				(int)(isSpecificDim(h) ? h : AH.pxFromDp(v, h)));
	}

	public static void setWHinPx(View v, int w, int h) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if(params==null) {
			// Mutating existing params in place does not request a layout; the new size shows at
			// the next layout pass.
			v.setLayoutParams(new ViewGroup.LayoutParams(w, h));
		} else {
			params.width = w;
			params.height = h;
		}
	}

	public static void setWidth(View v, int w) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if(params==null)
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		params.width = isSpecificDim(w) ? w : AH.pxFromDp(v, w);
	}

	public static void setHeight(View v, int h) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if(params==null)
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		params.height = isSpecificDim(h) ? h : AH.pxFromDp(v, h);
	}

	public static void setHeightInPx(View v, int h) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if(params==null)
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		params.height = isSpecificDim(h) ? h : h;
	}

	/**
	 * MATCH_PARENT and FILL_PARENT are both -1 and WRAP_CONTENT is -2, so a dp size of -1 or -2
	 * can never be converted.
	 */
	public static boolean isSpecificDim(float w) {
		return w==ViewGroup.LayoutParams.MATCH_PARENT || w==ViewGroup.LayoutParams.FILL_PARENT || w==ViewGroup.LayoutParams.WRAP_CONTENT;
	}
	  /**
	  * Vertically and horizontally repeats View's background.
	  */
	public static void fixTiledBackground(View view) {
		fixTiledBackground(view, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}
	 public static void fixTiledBackground(View view, Shader.TileMode tileMode, Shader.TileMode tileMode2) {
		// Only pre-ICS BitmapDrawable backgrounds are changed; on later versions this does
		// nothing.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			&& view.getBackground() instanceof BitmapDrawable) {
			((BitmapDrawable) view.getBackground()).setTileModeXY(tileMode, tileMode2);
		}
	}
	 
	 /**
	  * 
	  * @param values
	  * @param value
	  * @return position of value in values, or 0(first) if not found
	  */
	 public static int getArrayIndex(Object[] values, Object value) {
		// A null element throws NullPointerException. "Not found" and "found at index 0" both
		// return 0.
		for(int i=0; i<values.length; i++)
			if(values[i].equals(value))
				return i;
		return 0;
	}
	 public static int px(Context ct, float dp) {
		return Math.round(dp * ct.getResources().getDisplayMetrics().density);
	}
	
	public static int px(View v, float dp) {
		return Math.round(dp * v.getResources().getDisplayMetrics().density);
	}
	
	public static void downloadFile(String urlPath, String dstPath) throws MalformedURLException, FileNotFoundException, IOException {
		URL url = new URL(urlPath);
		InputStream srcStream = (InputStream)url.getContent();
		try {
			FileOutputStream dstStream = new FileOutputStream(dstPath);
			try {
				downloadFile(srcStream, dstStream);
			} finally {
				dstStream.close();
			}
		} finally {
			srcStream.close();
		}
	}
	public static void downloadFile(InputStream srcStream, FileOutputStream dstStream) throws IOException {
	    // This copies in 8192-byte chunks until read returns -1 at end of stream.
	    byte[] buffer = new byte[8192];
	    while(true) {
	    	int readBytes = srcStream.read(buffer);
		    if(readBytes==-1)
		    	break;
	    	dstStream.write(buffer, 0, readBytes);
	    }
	    dstStream.close();
	}

	public static String join(Object[] values, String glue) {
		String result = "";
		if(values.length==0)
			;
		else {
			// An empty array gives "". For example, {1, null, "a"} with ", " gives "1, null, a".
			result = String.valueOf(values[0]);
			for(int i=1; i<values.length; i++)
				result += glue + String.valueOf(values[i]);
		}
		return result;
	}
	

	
	 /**
	  * Current implementation uses spaces. Can use anything else as decorator, like "0"
	  * @param str
	  * @param length
	  * @return str with spaces prepended to match length
	  */
	 public static String padLeft(String str, int length) {
		if(str==null)
			throw new IllegalArgumentException("invalid str="+str);
		StringBuilder sb = new StringBuilder();
		// A negative shortfall appends nothing, so longer strings come back unchanged.
		int missing = length-str.length();
		while(missing-->0)
			sb.append(' ');
		sb.append(str);
		return sb.toString();
	}
	 public static String padLeft(String str, int length, String padStr) {
		if(str==null)
			throw new IllegalArgumentException("invalid str="+str);
		StringBuilder sb = new StringBuilder();
		int missing = length-str.length();
		// padStr is appended once per missing character, so a multi-character padStr overshoots
		// length. padLeft("ff", 8, "0") gives "000000ff".
		while(missing-->0)
			sb.append(padStr);
		sb.append(str);
		return sb.toString();
	}
	 public static String padRight(String str, int length) {
		if(str==null)
			throw new IllegalArgumentException("invalid str="+str);
		StringBuilder sb = new StringBuilder();
		sb.append(str);
		int missing = length-str.length();
		while(missing-->0)
			sb.append(' ');
		return sb.toString();
	}

	/**
	 * return a string of "length" characters, padded right or truncated right
	 */
	 public static String fixedRight(String str, int length) {
		// The string is padded first and then truncated, so the result is always exactly length
		// characters.
		return shrink(padRight(str, length), length);
	}
	 
	 public static String shrink(String str, int length) {
		// When truncating, length must be at least 2: length-2 characters are kept plus "..", so
		// shrink("abcdef", 5) gives "abc..".
		if(str.length() > length) {

			return str.substring(0, length - 2)+"..";
		}
		else

			return str;
	}

	 public static String shrinkLeft(String str, int length) {
		if(str.length() > length) {

			// This keeps the last length-2 characters: shrinkLeft("abcdef", 5) gives "..def".
			return ".."+str.substring(str.length()-(length-2));
		}
		else

			return str;
	}
	 
	/**
	 * Starts downloading an image to "Downloads" folder
	 * @param activity
	 * @param urlPath
	 * @param onFinished
	 */
	public static void downloadFileToDownloadsFolderAsync(final Activity activity, final String urlPath, final Runnable2<String, Throwable> onFinished) {
		// The download runs off the UI thread; only the callback is posted back to it.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					//calculate destination path 
					String extension = "jpg";
					String fileName = urlPath;
					int p;
					// The query string is dropped before the name is extracted, so "a/b.png?s=1"
					// yields extension "png".
					p = fileName.indexOf("?");
					if(p>-1)
						fileName = fileName.substring(0, p);
					p = fileName.lastIndexOf("/");
					// A URL ending in "/" keeps the default "jpg".
					if(p>-1 && p<fileName.length()-1) {
						fileName = fileName.substring(p+1);
						if(p>-1) {
							// With no dot, lastIndexOf gives -1 and the whole name becomes the
							// extension, which the check below then replaces with "jpg".
							extension = fileName.substring(fileName.lastIndexOf(".")+1);
							if(!extension.equals("png") && !extension.equals("jpg") && !extension.equals("gif") && !extension.equals("bmp"))
									extension = "jpg"; //unknown file type
						}
					}

					// The file name is the current time in milliseconds, not the name from the
					// URL.
					final String dstPath =
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile()+
							"/"+System.currentTimeMillis()+"."+extension;
					
					AH.downloadFile(urlPath, dstPath);
					
					// onFinished always runs on the UI thread, with exactly one of path and error
					// non-null.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onFinished.run(dstPath, null);
						}
					});				
				} catch(final Throwable e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onFinished.run(null, e);
						}
					});				
				}
			}
			
		});
		t.start();
		
	}
	
	/**
	 * Returns the intent of launching an activity that handles this url. Use with context.startActivity
	 * @param url
	 */
    public static Intent getUrlIntent(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets this intent be started from a non-Activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return i;
    }
	
    public static void launchUrl(Context con, String urlEncoded) {
    	con.startActivity(getUrlIntent(urlEncoded));
    }

    /**
     * Launches the market to show the developer's apps
     */
    public static void launchDeveloperMarketUrl(Context context, String developerNameEncoded) {
    	try {
			// If no app handles market: URIs, startActivity throws ActivityNotFoundException and
			// the https page is opened instead.
			launchUrl(context, "market://developer?id="+developerNameEncoded);
		} catch (Throwable e1) {
			launchUrl(context, "https://play.google.com/store/apps/developer?id="+developerNameEncoded);
		}
    	
    }
    
    /**
     * Launches the market page of the given application
     */
    public static void launchMarketUrl(Context context, String applicationPackageName) {
    	try {
    	    	launchUrl(context, "market://details?id="+applicationPackageName);
    	} catch (Throwable e1) {
    		launchUrl(context, "https://play.google.com/store/apps/details?id="+applicationPackageName);
    	}
    }

    /**
     * Launches the market page of the given application, with this app and the campaign as referrer
     */
    public static void launchMarketUrl(Context context, String applicationPackageName, String campaign) {
    	// The referrer value is itself a query, encoded: utm_source%3D<this package>%26utm_campaign%3D<campaign>
    	String referrer = "&referrer="+Uri.encode("utm_source="+context.getPackageName()+"&utm_campaign="+campaign);
    	try {
    	    	launchUrl(context, "market://details?id="+applicationPackageName+referrer);
    	} catch (Throwable e1) {
    		launchUrl(context, "https://play.google.com/store/apps/details?id="+applicationPackageName+referrer);
    	}
    }
    
    public static boolean isStyledTheme(String misTheme) {
    	return misTheme.equals("DarkStyled")
    			|| misTheme.equals("LightStyled")
    			|| misTheme.equals("DarkBarStyled");
    }
public static boolean isLightActionBar(String misTheme) {
	return misTheme.equals("Light")
		||  misTheme.equals("LightStyled");
}

   public static void msg(Context ct, String message) {
        D.i("message="+message);
        D.printCallers(3);
        Toast.makeText(ct, message, Toast.LENGTH_LONG).show();
    }
    
    public static void msg(final Activity a, final String message) {
        D.i("message="+message);
        D.printCallers(3);
		// A Toast needs a Looper thread, so calls from other threads are moved to the UI thread.
		// On that path a must not be null.
		if(Looper.myLooper()==Looper.getMainLooper()) {
			if(a!=null) {
				Toast t = Toast.makeText(a, message, Toast.LENGTH_LONG);
				if(t!=null)
					t.show();
			}
		}
		else
			a.runOnUiThread(new java.lang.Runnable(){
				@Override
				public void run() {
					Toast t = Toast.makeText(a, message, Toast.LENGTH_LONG);
					if(t!=null)
						t.show();
				}}
			);
    }
    
    public static void hideKeyboard(Activity a, View v) {
    	
    	InputMethodManager imm = (InputMethodManager)a.getSystemService(Activity.INPUT_METHOD_SERVICE);
    	if(imm!=null && v!=null)
    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    

	/**
     * Displays soft keyboard. Must be called after focus has been set to the view.
     * @param a
     * @param v
     */
    public static void showKeyboard(Activity a, View v) {
    	((InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
    }
    
	/*
	 * Generic functions
	 */
	public static int pxFromSp(Context con, float sp)
	{
		// Adding 0.5 before truncation rounds half up for non-negative values: scaledDensity 1.5
		// and 13 sp gives 19.5, which becomes 20.
		return (int)(con.getResources().getDisplayMetrics().scaledDensity*sp+0.5);
	}
	public static int getResIdFromStyleAttr(Context con, int resStyle, int resAttr)
	{
		try {
		  int[] attrs = new int[] { resAttr };
	      TypedArray ta = con.getTheme().obtainStyledAttributes(resStyle, attrs);
	      int resId = ta.getResourceId(0, 0);
	      ta.recycle();
	      
	      return resId;
		} catch(Throwable t) {
			// A failure returns 0, the same as an attribute that is absent from the style.
			return 0;
		}
	}
	public static int getPxFromStyleAttr(Context con, int resStyle, int resAttr)
	{
		try {
		  int[] attrs = new int[] { resAttr };
	      TypedArray ta = con.getTheme().obtainStyledAttributes(resStyle, attrs);
	      int px = ta.getDimensionPixelSize(0, 0);
	      ta.recycle();
	      
	      return px;
		} catch(Throwable t) {
			return 0;
		}
	}
	public static int getResIdFromThemeAttr(Context con, int resAttr)
	{
		try {
	      TypedArray ta = con.getTheme().obtainStyledAttributes(new int[] { resAttr });
	      int resId = ta.getResourceId(0, 0);
	      ta.recycle();
	      return resId;
		} catch(Throwable t) {
			return 0;
		}
		
	}
	public static int getPxFromThemeAttr(Context con, int resAttr)
	{
		try {
	      TypedArray ta = con.getTheme().obtainStyledAttributes(new int[] { resAttr });
	      int px = ta.getDimensionPixelSize(0, 0);
	      ta.recycle();
	      return px;
		} catch(Throwable t) {
			return 0;
		}
		
	}
	public static int getResIdFromThemeStyleAttr(Context con, int styleAttr, int propAttr)
	{
		  // The theme attribute is resolved to a style first, then propAttr is read from that
		  // style.
		  int styleResid = AH.getResIdFromThemeAttr(con, styleAttr);
	      return AH.getResIdFromStyleAttr(con, styleResid, propAttr);
	}
	// ==========================

    public static String getDeviceName() {
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      // The prefix check is case-sensitive; it avoids repeating the manufacturer when the model
      // already starts with it.
      if (model.startsWith(manufacturer)) {
        return Str.capitalize(model);
      } 
      else {
        return Str.capitalize(manufacturer) + " " + model;
      }
    }


    public static Size getDeviceSize(Context con) {
    	final DisplayMetrics displayMetrics = con.getResources().getDisplayMetrics();
    	return new Size(
    		displayMetrics.widthPixels,
    		displayMetrics.heightPixels
    	);
     }


    public static void restartActivity(Activity activity)
    {
        D.w("");
        D.printCallers();
        Intent intent = activity.getIntent();
            // The original intent is reused so the restarted activity gets the same extras, plus
            // "applying_skin". NO_ANIMATION together with overridePendingTransition(0, 0)
            // suppresses the transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("applying_skin", true);
        activity.overridePendingTransition(0, 0);
        activity.finish();
        activity.startActivity(intent);
    }
    public static ContentValues explode(String str, String token) {
		ContentValues cv = new ContentValues();
		// This is the inverse of join(ContentValues, glue). token is a regular expression, and
		// each field must be key="value". A field without "=" throws
		// ArrayIndexOutOfBoundsException, and text after a second "=" is dropped.
		String[] fields = str.split(token);
		String[] parts;
		for(String field : fields) {
			parts = field.split("=");
			String key = parts[0];
			String val = parts[1].substring(1, parts[1].length()-1); //trim ""
			// A literal "null" value is stored as null, mirroring how join writes null values.
			if(val.equals("null"))
				val = null;
			cv.put(key, val);
		}
		return cv;
	}
	
    public static String join(ContentValues cv) {
    	return join(cv, " and ");
    }
	public static String join(ContentValues cv, String glue) {
		if(cv!=null) {
    		String str = "";
    		for(Map.Entry<String, Object> entry : cv.valueSet()) {
    			String key = entry.getKey();
    			String val = AR.getString(cv.get(key));
    			// The separator is rejected in keys and values so explode can split the string
    			// back unambiguously.
    			if(key.indexOf(glue)>-1)
    				throw new Error("separator ["+glue+"] found in key=["+key+"]");
    			if(val!=null && val.indexOf(glue)>-1)
    				throw new Error("separator ["+glue+"] found in val=["+val+"]");
    			// A null value is written as "null".
    			str += key+"=\""+val+"\""+glue;
    		}
    		// This removes the trailing glue; an empty ContentValues gives "".
    		if(str.length()>glue.length())
        		str = str.substring(0, str.length()-glue.length()); //skip final glue
    		return str;
    	} else
    		return null;
    }


	/**
	 *
	 * @param context  In FragmentActivity, that is an Activity!
	 */
	public static SharedPreferences getSettings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void saveSetting(Context context, String property, String newValue) {
		// commit writes synchronously, so the value is persisted before this returns.
		getSettings(context).edit().putString(property, newValue).commit();
	}
	public static void saveSetting(Context context, String property, int newValue) {
		getSettings(context).edit().putInt(property, newValue).commit();
	}
	public static void saveSetting(Context context, String property, boolean newValue) {
		getSettings(context).edit().putBoolean(property, newValue).commit();
	}
	public static void setSetting(Context context, String property, int newValue) {
		saveSetting(context, property, newValue);
	}

	public static String getResIdHex(int id) {
		// This produces eight hex digits: 255 gives "0x000000ff".
		return "0x"+padLeft(Integer.toHexString(id), 8, "0");
	}

	public static void toast(Context ct, String message) {
		Toast.makeText(ct, message, Toast.LENGTH_LONG).show();
	}
	public static void toast(Context ct, int message) {
		Toast.makeText(ct, message, Toast.LENGTH_LONG).show();
	}

	public static String string(Context ct, int resId) {
		return ct.getResources().getString(resId);
	}
	public static String string(Context ct, int resId, Object... formatArgs) {
		return ct.getResources().getString(resId, formatArgs);
	}

	public static boolean isUiThread() {
		return Looper.myLooper()==Looper.getMainLooper();
	}

	public static Uri getIntentFilePath(Intent intent) {
		// Returns the data URI only when its path is non-null and not blank; otherwise null.
		if(intent.getData()!=null && intent.getData()!=null && intent.getData().getPath()!=null && intent.getData().getPath().trim().length()!=0)
			return intent.getData();
		else
			return null;
	}

    public static void updateConfigurationLanguage(Activity activity, String languageCode) {
        Resources res = activity.getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // This mutates the Resources' own Configuration; only resources fetched after this call
        // use the new locale.
        conf.locale = new Locale(languageCode);
        res.updateConfiguration(conf, dm);
    }

    public static boolean appStartedStandard(Activity a) {
        Intent intent = a.getIntent();
        String intentAction = null;
        if(intent!=null)
            intentAction = intent.getAction();
        // A missing intent or a null action also counts as a standard launch.
        return intentAction==null || intentAction.equals(Intent.ACTION_MAIN); // only if started stand-alone
    }

    public static void prepareActivity(Context ct, Runnable1<Context> themesListInitialiser) {
		// The initializer and updateThemesInfo run only while the theme list is empty, so repeated
		// calls do nothing.
		if(ThemeInfo.themes.size()==0) {
			themesListInitialiser.run(ct);
			ThemeInfo.updateThemesInfo(ct);
		}
    }
    
	/**
	 * Posts the runnable to the main thread's queue, so it runs later even when called from the UI thread
	 */
	public static void runOnUI(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Runs the runnable at once on the UI thread, else posts it to the main thread, like Activity.runOnUiThread
	 */
	public static void runOnUiThread(Runnable runnable) {
		if(isUiThread())
			runnable.run();
		else
			runOnUI(runnable);
	}
	public static void runOnUiThread(Activity activity, Runnable runnable) {
		activity.runOnUiThread(runnable);
	}

	public static void showMessage(Context context, String message) {
		toast(context, message);
	}

	/**
	 * Shows the message in a Snackbar on the window of the given view
	 */
	public static void showMessage(View view, String message) {
		Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * For logs: the hex id with its type/entry name, e.g. "0x7f040001 (attr/diskIcon)"
	 */
	public static String getResourceInfo(Context context, int resId) {
		Resources r = context.getResources();
		try {
			return getResIdHex(resId)+" ("+r.getResourceTypeName(resId)+"/"+r.getResourceEntryName(resId)+")";
		} catch(Resources.NotFoundException e) {
			return getResIdHex(resId)+" (not found)";
		}
	}

	/**
	 * Null when the id names no resource, as it is used while reporting another failure
	 */
	public static String getResourceEntryName(Context context, int resId) {
		try {
			return context.getResources().getResourceEntryName(resId);
		} catch(Resources.NotFoundException e) {
			return null;
		}
	}

	/**
	 * True when the id names an attribute (R.attr or android.R.attr), false for any other id
	 */
	public static boolean isAttr(Context context, int id) {
		try {
			return "attr".equals(context.getResources().getResourceTypeName(id));
		} catch(Resources.NotFoundException e) {
			return false;
		}
	}

	/**
	 * The resource id that attrs gives to attribute attr (e.g. android.R.attr.id), or def when it gives none
	 */
	public static int getAttributeSetResourceId(Context context, AttributeSet attrs, int attr, int def) {
		TypedArray ta = context.obtainStyledAttributes(attrs, new int[] { attr });
		int resId = ta.getResourceId(0, def);
		ta.recycle();
		return resId;
	}

	/**
	 * Whether the activity's (AppCompat) theme is dark, from its isLightTheme attribute
	 */
	public static boolean isDarkTheme(Activity activity) {
		TypedArray ta = activity.getTheme().obtainStyledAttributes(new int[] { R.attr.isLightTheme });
		boolean light = ta.getBoolean(0, true);
		ta.recycle();
		return !light;
	}

	public static boolean isLandscapeOrientation(Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Throws NumberFormatException when the text is not a number
	 */
	public static float parseEditFloat(EditText et) {
		return Float.parseFloat(et.getText().toString());
	}

	/**
	 * Gives the field focus and hides the soft keyboard, also on later focus (for a numpad popup)
	 */
	public static void requestFocusWithoutKeyboard(Context context, EditText et) {
		et.setShowSoftInputOnFocus(false);
		et.requestFocus();
		((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	/**
	 * True when cls is superClass, extends it or implements it
	 */
	public static boolean isSubClassOfSuperClass(Class<?> cls, Class<?> superClass) {
		return superClass.isAssignableFrom(cls);
	}

	/**
	 * A file:// Uri can't be given to other apps (FileUriExposedException from API 24), so it becomes
	 * the content:// Uri of this app's FileProvider. Other Uris are returned as they are.
	 */
	public static Uri getShareableUri(Context context, Uri uri) {
		if("file".equals(uri.getScheme()))
			return getIntentFileUri(context, new File(uri.getPath()));
		return uri;
	}

	/**
	 * The content:// Uri of the file for intents to other apps, from the FileProvider that the manifest
	 * declares with authority "<packageName>.fileprovider"
	 */
	public static Uri getIntentFileUri(Context context, File file) {
		return FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", file);
	}

	/**
	 * Flags to start the activity in a task of its own, a separate entry in recents
	 * @param retainInRecents keep the entry in recents after the activity finishes
	 */
	public static void setNewTaskActivityFlags(Intent intent, boolean retainInRecents) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		if(retainInRecents)
			intent.addFlags(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS);
	}

	/**
	 * The storage volumes (internal shared storage, SD cards, USB drives) that StorageManager lists,
	 * or null below API 24, which has no public list.
	 */
	public static ArrayList<VolumeInfo> getVolumesInfo(Activity activity) throws ReflectiveOperationException {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return null;
		StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
		ArrayList<VolumeInfo> volumes = new ArrayList<VolumeInfo>();
		for(StorageVolume sv : sm.getStorageVolumes()) {
			// getDirectory() is public from API 30; before it the path comes from the hidden getPath().
			// A volume that isn't mounted has no path and is left out.
			String path;
			if(Build.VERSION.SDK_INT >= 30)
				path = sv.getDirectory() != null ? sv.getDirectory().getAbsolutePath() : null;
			else
				path = (String) StorageVolume.class.getMethod("getPath").invoke(sv);
			if(path != null)
				volumes.add(new VolumeInfo(sv.getDescription(activity), path, sv.isPrimary(), sv.getState(), true));
		}
		return volumes;
	}

	public static Size getDeviceDPSize(Context con) {
		final DisplayMetrics displayMetrics = con.getResources().getDisplayMetrics();
		return new Size(
			Math.round(displayMetrics.widthPixels / displayMetrics.density),
			Math.round(displayMetrics.heightPixels / displayMetrics.density)
		);
	}

	/**
	 * Milliseconds since this app was installed or last updated
	 */
	public static long getLastAppUpdateElapsedMs(Context context) throws PackageManager.NameNotFoundException {
		long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
		return System.currentTimeMillis() - lastUpdateTime;
	}

	/**
	 * "LITTLE_ENDIAN" or "BIG_ENDIAN", the device's native byte order
	 */
	public static String getByteOrderName() {
		return ByteOrder.nativeOrder().toString();
	}

	/**
	 * Whether the app may manage all files: granted "All files access" on API 30+, always true below
	 */
	public static boolean isExternalStorageManager() {
		return Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager();
	}

	private static final int REQUEST_EXTERNAL_STORAGE_MANAGER = 7302;
	private static final int REQUEST_DOCUMENT_TREE = 7303;

	/**
	 * Told whether the app may manage all files once the user comes back from the settings screen.
	 * It is kept in the activity's state, so it holds no activity: it gets the one that receives
	 * the answer.
	 */
	public interface GetExternalStorageManagerPermissionListener extends StaticRequestCallback {
		void onGetExternalStorageManagerPermission(BaseActivity callerActivity, boolean granted);
	}

	/**
	 * Opens the settings screen where the user grants this app "All files access" (API 30+); the
	 * listener hears at once below API 30, where no such permission exists.
	 */
	public static void getExternalStorageManagerPermission(BaseActivity activity, GetExternalStorageManagerPermissionListener listener) {
		if(Build.VERSION.SDK_INT < 30) {
			listener.onGetExternalStorageManagerPermission(activity, true);
			return;
		}
		activity.state.requestCallbacks.put(REQUEST_EXTERNAL_STORAGE_MANAGER, listener);
		activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
				Uri.parse("package:" + activity.getPackageName())), REQUEST_EXTERNAL_STORAGE_MANAGER);
	}

	/**
	 * A getDocumentFile() request waiting for the folder the user picks
	 */
	private static class DocumentRequest {
		File file;
		boolean read, write;
		Runnable1<DocumentFile> onDocumentFile;
	}
	private static final ArrayList<DocumentRequest> documentRequests = new ArrayList<DocumentRequest>();

	/**
	 * The document of file under a folder tree the user granted this app for good (a persisted
	 * permission of the external storage provider) with read and / or write access; null when no
	 * such tree covers the file or the file is not there.
	 */
	public static DocumentFile getPermissionDocument(BaseActivity activity, File file, boolean read, boolean write) {
		String path = file.getAbsolutePath();
		for(UriPermission permission : activity.getContentResolver().getPersistedUriPermissions()) {
			Uri treeUri = permission.getUri();
			if(!DocumentHelper.AUTHORITY_EXTERNAL_STORAGE.equals(treeUri.getAuthority())
					|| (read && !permission.isReadPermission()) || (write && !permission.isWritePermission()))
				continue;
			// the provider's document ids are "volume:path": "1234-ABCD:Music" is /storage/1234-ABCD/Music
			String treeId = DocumentsContract.getTreeDocumentId(treeUri);
			int colon = treeId.indexOf(':');
			String volume = treeId.substring(0, colon);
			String treePath = ("primary".equals(volume) ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + volume)
					+ (colon < treeId.length() - 1 ? "/" + treeId.substring(colon + 1) : "");
			if(!path.equals(treePath) && !path.startsWith(treePath + "/"))
				continue;
			String relative = path.substring(treePath.length());
			String documentId = treeId.endsWith(":") && relative.length() > 0 ? treeId + relative.substring(1) : treeId + relative;
			DocumentFile document = DocumentFile.fromTreeUri(activity, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
			if(document != null && document.exists())
				return document;
		}
		return null;
	}

	/**
	 * Gives onDocumentFile (which may be null) the document of file under a granted folder tree. With
	 * none, the user is asked to pick the folder to grant (the storage or a folder holding the file);
	 * the grant is kept for good and onDocumentFile then gets the document, or null when the picked
	 * folder doesn't hold the file or the user cancels.
	 */
	public static void getDocumentFile(final BaseActivity activity, File file, boolean read, boolean write, Runnable1<DocumentFile> onDocumentFile) {
		DocumentFile document = getPermissionDocument(activity, file, read, write);
		if(document != null) {
			if(onDocumentFile != null)
				onDocumentFile.run(document);
			return;
		}
		// one picker answers every request made while it is open
		DocumentRequest request = new DocumentRequest();
		request.file = file;
		request.read = read;
		request.write = write;
		request.onDocumentFile = onDocumentFile;
		boolean first;
		synchronized(documentRequests) {
			documentRequests.add(request);
			first = documentRequests.size() == 1;
		}
		if(first)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_DOCUMENT_TREE);
				}
			});
	}

	/**
	 * Takes the results of the requests above; BaseActivity hands every result on.
	 */
	public static void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_EXTERNAL_STORAGE_MANAGER) {
			// the settings screen gives no result: the permission tells the answer
			GetExternalStorageManagerPermissionListener listener = (GetExternalStorageManagerPermissionListener) activity.state.requestCallbacks.get(requestCode);
			activity.state.requestCallbacks.remove(requestCode);
			if(listener != null)
				listener.onGetExternalStorageManagerPermission(activity, isExternalStorageManager());
		} else if(requestCode == REQUEST_DOCUMENT_TREE) {
			if(resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
				activity.getContentResolver().takePersistableUriPermission(data.getData(),
						data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
			ArrayList<DocumentRequest> requests;
			synchronized(documentRequests) {
				requests = new ArrayList<DocumentRequest>(documentRequests);
				documentRequests.clear();
			}
			for(DocumentRequest request : requests)
				if(request.onDocumentFile != null)
					request.onDocumentFile.run(getPermissionDocument(activity, request.file, request.read, request.write));
		}
	}
}
