package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.AnyRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.zalvotec.analytics.A;

public class ATR {

    // region ...DRAWABLE
    /** Resource drawable {@code @drawable/...}
     * @param id {@code R.drawable.<whatever>}, must be a {@code R.drawable.*}
     * @return
     */
    public static Drawable getResDrawable(Context context, @DrawableRes int id) {
        // The id is used as is, with no theme attribute resolution.
        return androidx.core.content.ContextCompat.getDrawable(context, id);
    }

    /** Theme drawable, can be {@code ?attr/...} or {@code @drawable/...}
     * @param id attribute or drawable
     * @return
     * @throws Error if an attribute is not set (search in [module]\build\intermediates\runtime_symbol_list\debug\R.txt)
     */
    public static Drawable getDrawable(Context context, @DrawableRes int id) {
        return getDrawable(context, context.getTheme(), id);
    }

    /** Theme drawable, can be {@code ?attr/...} or {@code @drawable/...}
     * @param id attribute or drawable
     * @return
     * @throws Error if an attribute is not set (search in [module]\build\intermediates\runtime_symbol_list\debug\R.txt)
     */
    public static Drawable getDrawable(Context context, Resources.Theme theme, @DrawableRes int id) {
        // Attribute ids are resolved through the given theme first, so ?attr references work here.
        return androidx.core.content.ContextCompat.getDrawable(context, getResource(context, theme, id));
    }
    // endregion

    // region ...COLOR
    public static int getColor(Context context, @ColorRes int id) {
        return getColor(context, context.getTheme(), id);
    }

    /** Get color as 6-digit hex */
    public static String getColorHex(Context context, @ColorRes int id) {
        // The color must resolve like in getColor, otherwise the Error from attribute resolution
        // propagates.
        return COL.getColor6Hex(getColor(context, id));
    }

    /**
     * Same as {@link #getColor(Context, int)} but catches the error to prevent FC, replacing it with defaultValue.
     */
    public static int getColorOrDefault(Context context, @ColorRes int id, int defaultValue) {
        // Catches Throwable so the Error thrown for an unset attribute is caught too. It is
        // reported as a non-fatal exception and defaultValue is returned.
        try {
            return getColor(context, context.getTheme(), id);
        } catch (Throwable e) {
            A.sendNonFatalException(e);
            e.printStackTrace();
            return defaultValue;
        }
    }

    /** Theme color, can be {@code ?attr/...} or {@code @color/...}
     * @param id attribute or color
     * @return
     * @throws Error if an attribute is not set (search in [module]\build\intermediates\runtime_symbol_list\debug\R.txt)
     */
    public static int getColor(Context context, Resources.Theme theme, @ColorRes int id) {
        // An attribute holding a literal color has no resourceId, so its value is the color.
        if (AH.isAttr(context, id)) {
            TypedValue tv = getTypedValue(context, theme, id);
            if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT)
                return tv.data;
        }
        return ContextCompat.getColor(context, getResource(context, theme, id));
    }
    // endregion

    // region ...RESOURCE RESOLVER
    /** Returns the resourceId of a theme attribute reference or the id itself if it is a real resourceId<br/>
     * <strong>- Sample usage:</strong>
     * <ul>
     * <li>{@code int resourceId = getResource(context, R.drawable.foo);} <i>// Returns R.drawable.foo</i></li>
     * <li>{@code int resourceId = getResource(context, android.R.attr.textColor);} <i>// Returns the resource the theme sets for the attribute</i></li>
     * </ul>
     * @param id id = {@code android.R.attr... or @android:color/... or @color/...}
     * @return {@code @android:color/... or @color/...}
     * @throws Error if an attribute is not set (search in [module]\build\intermediates\runtime_symbol_list\debug\R.txt)
     */
    @AnyRes
    public static int getResource(Context context, @AnyRes int id) {
        return getResource(context, context.getTheme(), id);
    }

    /** Returns the resourceId of a theme attribute reference or the id itself if it is a real resourceId<br/>
     * <strong>- Sample usage:</strong>
     * <ul>
     * <li>{@code int resourceId = getResource(context, R.drawable.foo);} <i>// Returns R.drawable.foo</i></li>
     * <li>{@code int resourceId = getResource(context, android.R.attr.textColor);} <i>// Returns the resource the theme sets for the attribute</i></li>
     * </ul>
     *
     * @param theme usually context.getTheme()
     * @param id    id = {@code android.R.attr... or @android:color/... or @color/...}
     * @return {@code @android:color/... or @color/...}
     * @throws Error if an attribute is not set (search in [module]\build\intermediates\runtime_symbol_list\debug\R.txt)
     */
    @AnyRes
    public static int getResource(Context context, Resources.Theme theme, @AnyRes int id) {
        // Only attribute ids go through the theme. Any other id is returned unchanged, even if it
        // names no resource.
        if (AH.isAttr(context, id))
            return getTypedValue(context, theme, id).resourceId;
        else
            return id;
    }

    /** Returns the TypedValue of a theme attribute reference<br/>
     * <i>- Sample usage:</i>
     * TypedValue tv = getTypedValue(context, theme, android.R.attr.textAppearanceLarge);
     *
     * @param context
     * @param theme
     * @param id
     * @return
     * @throws Error if not set (search in [module]\build\intermediates\runtime_symbol_list\debug\R.txt)
     */
    public static TypedValue getTypedValue(Context context, Resources.Theme theme, @AnyRes int id) {
        // Fails early with a message naming which argument was missing.
        if (context == null)
            throw new NullPointerException("invalid context=" + context);
        if (theme == null)
            throw new NullPointerException("invalid theme=" + theme);

        TypedValue tv = new TypedValue();
        // Seeds the loop: resolveAttribute reads the id to look up from tv.resourceId.
        tv.resourceId = id;
        // While the result is still a reference (an attribute pointing at another attribute), its
        // resourceId is resolved again. The first non-reference value is returned. If the theme
        // does not set the attribute, the loop exits and the code below throws.
        while (theme.resolveAttribute(tv.resourceId, tv, true))
            if (tv.type != TypedValue.TYPE_REFERENCE)
                return tv;

        // Dumps the theme's attributes to the log before throwing, to help find the missing one.
        theme.dump(1, "Debug", "###");
        // The message names the context's theme, which may differ from the theme argument.
        throw new Error("Attribute with id " + AH.getResourceInfo(context, id) + " not set (search in [module]\\build\\intermediates\\runtime_symbol_list\\debug\\R.txt), theme=" + context.getTheme().toString());
    }
    // endregion
}
