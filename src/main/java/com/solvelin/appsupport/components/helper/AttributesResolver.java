package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.solvelin.appsupport.helper.AH;

/**
 * Reads attribute values for the Ext widgets, from the current theme, from a given theme or from
 * a view's AttributeSet.
 */
public class AttributesResolver {

    /**
     * Sets the text that android:text names as a string resource again, read through
     * context.getResources(), so a user's translation override applies. Literal text stays as inflated.
     */
    public static void setActualText(Context context, AttributeSet attrs, TextView tv) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        if (resId != 0)
            tv.setText(context.getResources().getText(resId));
    }

    /**
     * The color the current theme gives to attr, 0 if it gives none
     */
    public static int resolveAttrColor(Context context, int attr) {
        return AH.getColorFromThemeAttr(context, attr);
    }

    /**
     * The string at index: a string resource is read through context.getResources() (so a user's
     * translation override applies), any other value as the TypedArray holds it.
     */
    public static String getString(Context context, TypedArray a, int index) {
        int resId = a.getResourceId(index, 0);
        return resId != 0 ? context.getResources().getString(resId) : a.getString(index);
    }

    // The getTheme*FromIndex methods read attrs[index] from the theme built from style resTheme alone,
    // not from the context's theme.

    public static int getThemeResIdFromIndex(Context context, int resTheme, int[] attrs, int index) {
        TypedArray a = AH.getTheme(context, resTheme).obtainStyledAttributes(attrs);
        int result = a.getResourceId(index, 0);
        a.recycle();
        return result;
    }

    public static int getThemeColorFromIndex(Context context, int resTheme, int[] attrs, int index) {
        TypedArray a = AH.getTheme(context, resTheme).obtainStyledAttributes(attrs);
        int result = a.getColor(index, 0);
        a.recycle();
        return result;
    }

    public static ColorStateList getThemeColorStateListFromIndex(Context context, int resTheme, int[] attrs, int index) {
        TypedArray a = AH.getTheme(context, resTheme).obtainStyledAttributes(attrs);
        ColorStateList result = a.getColorStateList(index);
        a.recycle();
        return result;
    }

    public static float getThemeDimensionFromIndex(Context context, int resTheme, int[] attrs, int index) {
        TypedArray a = AH.getTheme(context, resTheme).obtainStyledAttributes(attrs);
        float result = a.getDimension(index, 0);
        a.recycle();
        return result;
    }

    public static float getThemeFloatFromIndex(Context context, int resTheme, int[] attrs, int index) {
        TypedArray a = AH.getTheme(context, resTheme).obtainStyledAttributes(attrs);
        float result = a.getFloat(index, 0);
        a.recycle();
        return result;
    }

    public static String getThemeTextFromIndex(Context context, int resTheme, int[] attrs, int index) {
        TypedArray a = AH.getTheme(context, resTheme).obtainStyledAttributes(attrs);
        String result = a.getString(index);
        a.recycle();
        return result;
    }

    /**
     * The value's type is TYPE_NULL when the theme doesn't set the attribute
     */
    public static TypedValue getThemeTypedValueFromIndex(Context context, int resTheme, int[] attrs, int index) {
        TypedArray a = AH.getTheme(context, resTheme).obtainStyledAttributes(attrs);
        TypedValue result = new TypedValue();
        a.getValue(index, result);
        a.recycle();
        return result;
    }
}
