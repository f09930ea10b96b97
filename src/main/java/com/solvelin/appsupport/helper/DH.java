package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.solvelin.appsupport.R;

/**
 * Drawable helper: loading and tinting of icons.
 */
public class DH {

    public static Drawable getDrawable(Context context, @DrawableRes int res) {
        return AppCompatResources.getDrawable(context, res);
    }

    /**
     * Tints a mutated copy, so other users of the same resource keep their color. Null gives null.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null)
            return null;
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    /**
     * @return null for res 0
     */
    public static Drawable getTintedDrawable(Context context, @DrawableRes int res, int color) {
        if (res == 0)
            return null;
        return tintDrawable(getDrawable(context, res), color);
    }

    /**
     * Tinted with the color the theme sets for the color attribute attr.
     */
    public static Drawable getAttrTintedDrawable(Context context, @DrawableRes int res, int attr) {
        return getTintedDrawable(context, res, AH.getCurrentThemeAttrColor(context, attr));
    }

    /**
     * Tinted with the theme's drawableTintMenuAction, the tint of action bar and action mode icons.
     */
    public static Drawable getDrawableTintedMenuAction(Context context, @DrawableRes int res) {
        return getAttrTintedDrawable(context, res, R.attr.drawableTintMenuAction);
    }

    /**
     * Whether the drawable that the view's attribute attr (e.g. android:src, android:drawableLeft)
     * gets from the layout or the style is tintable: an XML drawable (a vector icon) is, a bitmap
     * keeps its own colors.
     */
    public static boolean isDrawableTintable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int attr) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { attr }, defStyleAttr, defStyleRes);
        try {
            // A file resource resolves to its path, e.g. "res/drawable/baseline_edit_24.xml".
            TypedValue tv = a.peekValue(0);
            return tv != null && tv.string != null && tv.string.toString().endsWith(".xml");
        } finally {
            a.recycle();
        }
    }

    /**
     * The icon with a drop-down arrow in its lower right quarter, which marks an item that opens a
     * submenu. The arrow gets the tint color, or the color of tintAttr when tint is 0
     * (ButtonMenu.AUTO_TINT). A null icon gives null.
     */
    public static Drawable getSubmenuDrawable(Context context, Drawable icon, int tint, int tintAttr) {
        if (icon == null)
            return null;
        int color = tint != 0 ? tint : AH.getCurrentThemeAttrColor(context, tintAttr);
        Drawable arrow = getTintedDrawable(context, R.drawable.mtrl_ic_arrow_drop_down, color);
        LayerDrawable ld = new LayerDrawable(new Drawable[] { icon, arrow });
        ld.setLayerInset(1, icon.getIntrinsicWidth() / 2, icon.getIntrinsicHeight() / 2, 0, 0);
        return ld;
    }
}
