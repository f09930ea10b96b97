/*
 * Static helpers for the file manager's UI: formatting file times, sizes, colors and debug
 * strings; looking up string and attribute resources by name and filling $n placeholders; parsing
 * numbers typed into EditText fields; and adjusting windows and view layouts. The methods keep no
 * shared state, so they can be called in any order. The string helpers chain from t(name) to t(id)
 * to replace.
 */
package com.zalvotec.AnyFileManager.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Locale;

public class F{
	/**
	 * Formats with the device's default locale and time zone, so the same timeMs can print
	 * differently on different devices.
	 */
	public static String getFileTime(long timeMs){
	    Date date = new Date(timeMs);
	    SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" , Locale.getDefault() );
	    return format.format(date);
	}
	
	/**
	 * Picks the largest binary unit the size reaches and prints it with two decimals, e.g. 1536
	 * becomes 1536/1024 = 1.5, printed "1.50 K". Sizes under 1024 print as a plain integer
	 * followed by " B".
	 */
	public static String getFileSize(long size) {
		DecimalFormat df = new DecimalFormat("#.00");
		StringBuffer sFilesizeStr = new StringBuffer();
		if (size < 1024) {
			sFilesizeStr.append(size);
			sFilesizeStr.append(" B");
		} else if (size < 1048576) {
			sFilesizeStr.append(df.format((double) size / 1024));
			sFilesizeStr.append(" K");
		} else if (size < 1073741824) {
			sFilesizeStr.append(df.format((double) size / 1048576));
			sFilesizeStr.append(" M");
		} else {
			sFilesizeStr.append(df.format((double) size / 1073741824));
			sFilesizeStr.append(" G");
		}
		return sFilesizeStr.toString();
	}

	/**
	 * Spaces in msgid become underscores before the lookup, so "file name" resolves the string
	 * resource file_name. A missing resource throws an Error instead of returning a fallback.
	 */
	public static String t(Context context, String msgid) {
		int stringId = context.getResources().getIdentifier(msgid.replace(" ", "_"), "string", context.getPackageName());
		if (stringId == 0) {
			throw new Error("no string found for " + msgid);
		}
		return t(context, stringId);
	}
	public static String tl(Context context, int msgid, String...args){
		return t(context, msgid, args).toLowerCase();
	}
	public static String t(Context context, int msgid, String...args){
		String msg = context.getResources().getString(msgid);
		return replace(msg, args);
	}
	/**
	 * Each args[i] replaces every "$"+(i+1), in order, e.g. "$1 of $2" with ("3", "5") gives "3 of
	 * 5". With no args the message comes back unchanged.
	 */
	public static String replace(String msg, String...args){
		if (args.length > 0) {
			for(int i = 0; i< args.length; i++){
				msg = msg.replace("$"+(i+1), args[i]);
			}
		}
		return msg;
	}
	

	/*
	 * Looks up the "<key>Icon" attribute id by name
	 */
	public static int getIconAttrId(Context context, String key){
		return context.getResources().getIdentifier(key + "Icon", "attr", context.getPackageName());
	}
	
	public static Uri getUriFromPath(String fullPath){
	    // Percent-encodes every character except letters, digits, Uri.encode's default set and
	    // ":/._@", so path separators survive while a space becomes %20.
	    return Uri.parse(Uri.encode(fullPath, ":/._@"));
	}
	
	/**
	 * I/O failures are only printed and never rethrown, so callers cannot tell whether the file
	 * was written. The writer uses the platform default charset.
	 */
	public static void saveToFile(String file, CharSequence output) {
		OutputStreamWriter oos;
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			oos = new OutputStreamWriter(os);
			oos.append(output);
			oos.close();
			os.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void setWindowPosition(Window window, int x, int y){
	    // TOP|LEFT gravity makes x and y offsets from the screen's top-left corner instead of from
	    // the default centred placement.
	    window.setGravity(Gravity.TOP | Gravity.LEFT);
	    WindowManager.LayoutParams wl = window.getAttributes();
	    wl.width  = ViewGroup.LayoutParams.WRAP_CONTENT;
	    wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	    wl.x = x;
	    wl.y = y;
	    D.w("x="+x);
	    D.w("y="+y);
	
	    window.setAttributes(wl);
	
	}
	/**
	 * Sets WRAP_CONTENT width on every View ancestor but not on v itself, and stops at the first
	 * parent that is not a View. It then requests layout from the topmost View reached.
	 */
	public static void forceWrapContent(View v) {
		ViewParent parent;
		// walk up the view hierarchy while the parents are views
		while ((parent = v.getParent()) != null) {
			View parentView;
			try {
				parentView = (View) parent;
			} catch (ClassCastException e) {
				break;
			}
			parentView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			v = parentView;
		}
		v.requestLayout();
	}
	/**
	 * mapRect overwrites rect with the axis-aligned bounds of the rotated rectangle, so the
	 * caller's rect is changed. The returned point is the top-left corner of that box.
	 */
	static public PointF rotateRect(RectF rect, float rotation, float rx, float ry){
		Matrix matrix= new Matrix();
		matrix.setRotate(rotation,rx, ry);
		matrix.mapRect( rect );
		return new PointF(Math.min(rect.left,rect.right), Math.min(rect.top,rect.bottom));
	}
	public static String shrink(String text, int maxTxLength) {
		if (text == null) return null;
		// Longer text is cut to maxTxLength-2 characters plus "...", e.g. "abcdefghij" with 8
		// gives "abcdef...", which is nine characters.
		return text.length() > maxTxLength	? text.substring(0, maxTxLength-2) + "..." : text;
	}
	public static String hex(int color) {
		// toHexString drops leading zeros, so 0xFF0000FF gives "#ff0000ff" but 0x0000FF00 gives
		// "#ff00".
		return "#"+Integer.toHexString(color);
	}
	public static int getIndexOf(LinearLayout linear, View child) {
		int n = linear.getChildCount();
		for (int i=0; i<n; i++) {
			// Matches by reference, not by equals. Returns -1 when child is not a direct child of
			// linear.
			if (child == linear.getChildAt(i)) return i;
		}
		return -1;
	}
	public static int parseEditInt(EditText txt) {
		return Integer.parseInt(txt.getText().toString());
	}
	/**
	 * The bounds are inclusive. Text that is not an integer throws NumberFormatException, and a
	 * value out of range throws InputMismatchException.
	 */
	public static int parseEditInt(EditText txt, int min, int max) {
		int v = Integer.parseInt(txt.getText().toString());
		if (v<min || v>max) throw new InputMismatchException();
		return v;
	}

	public static float parseEditFloat(EditText txt) {
		return Float.parseFloat(txt.getText().toString());
	}
	public static float parseEditFloat(EditText txt, float min, float max) {
		float v = Float.parseFloat(txt.getText().toString());
		if (v<min || v>max) throw new InputMismatchException();
		return v;
	}

	public static float[] getColorHSV(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return hsv;
	}
	public static float parseFloat(String string) {
		/**
		 * accepts a decimal comma as well as a decimal point
		 */
		return Float.parseFloat(string.replace(',', '.'));
	}
	/**
	 * Only a NumberFormatException falls back to defaultReturn, e.g. "abc" gives defaultReturn
	 * while "2,5" gives 2.5.
	 */
	public static float parseFloat(String string, float defaultReturn) {
		try{
			return parseFloat(string);
		} catch(NumberFormatException e){
			return defaultReturn;
		}
	}
	public static void __(String msg, Bitmap bitmap){
		D.e(msg + __s(bitmap));
	}
	public static String __s(Bitmap bitmap) {
		if (bitmap==null) return "null";
		// Besides the size, this includes only the pixel at (0,0), printed as ARGB hex.
		return String.format(Locale.ENGLISH, "{LogBitmap %dx%d px=%s}", bitmap.getWidth(), bitmap.getHeight(), Integer.toHexString(bitmap.getPixel(0, 0)));
	}
	public static String __s(PointF point) {
		if (point==null) return "null";
		return String.format(Locale.ENGLISH, "PointF(%.2f, %.2f)", point.x, point.y);
	}
	public static String __s(Matrix matrix) {
		if (matrix==null) return "null";
		final int SIZE = 9;
		float[] values = new float[SIZE];
		matrix.getValues(values);
		List<String> l = new ArrayList<String>();
		for(int i=0; i<SIZE;i++){
			l.add(values[i] + "");
		}
		return String.format(Locale.ENGLISH, "{Matrix %s}", Str.join(", ", l));
	}
	public static void compatFullScreen(Activity activity, boolean enable){
		View decorView = activity.getWindow().getDecorView();
		if (enable) {
			// LOW_PROFILE dims the system bars and HIDE_NAVIGATION hides the navigation bar.
			// Passing false clears every flag with 0, not just these two.
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			return;
		}
		decorView.setSystemUiVisibility(0);
	}
	public static int miliSec(double value) {
		// The cast truncates toward zero, e.g. 1.2345 s gives 1234 ms. Results beyond the int
		// range are clamped to Integer.MAX_VALUE or MIN_VALUE.
		return (int)(value * 1000);
	}
	public static double nanoSec(double value) {
		/***
		 * seconds to nanoseconds
		 */
		return value * 1000000000;
	}
	
}
