/*
 * Extends TextView with a font chosen by name, tinting of compound drawables, and manual all-caps
 * for API levels 9 to 13. Construction runs the super constructor, then _init, then
 * AttributesResolver.setActualText. _init reads fontName and tint from the styled attributes,
 * tints the drawables declared in XML, installs the tooltip listener and records textAllCaps. The
 * field attrTintColor is shared by every tint path: a nonzero value overrides the theme's
 * drawableTint color and forces tinting of every present drawable. Every setText(CharSequence,
 * BufferType) call goes through _setTextCompat, which uppercases only when mAllCaps was recorded
 * on those older levels.
 */
package com.solvelin.appsupport.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.components.helper.Typefaces;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;
import com.zalvotec.debug.D;

import java.util.Arrays;
import java.util.Locale;

public class TextViewExt extends TextView {

    /**
     * True below API 14; together with AT_LEAST_GINGERBREAD it limits manual all-caps to levels 9
     * through 13.
     */
    protected static final boolean BEFORE_ICS = Build.VERSION.SDK_INT < 14;
    protected static final boolean AT_LEAST_GINGERBREAD = Build.VERSION.SDK_INT >= 9;
    /**
     * Set only in _init and only on levels 9 to 13; elsewhere it stays false and _setTextCompat
     * passes text through unchanged.
     */
    protected boolean mAllCaps;
    /**
     * Zero means no explicit tint, so a tint attribute of fully transparent 0x00000000 is treated
     * like an absent one and the theme color is used.
     */
    protected int attrTintColor = 0;

    public TextViewExt(Context context) {
        this(context, null);
    }

    /**
     * Tints the compound drawables that are present once the super constructor has applied the
     * XML. With an explicit tint, each non-null slot is tinted. Otherwise DH.isDrawableTintable
     * decides per slot from the matching attribute in ADRA, whose left, top, right, bottom order
     * must match getCompoundDrawables.
     */
    public void _applyTinting(Context context, AttributeSet attrs, int defStyleAttr) {
        int[] ADRA = new int[] {
                android.R.attr.drawableLeft,
                android.R.attr.drawableTop,
                android.R.attr.drawableRight,
                android.R.attr.drawableBottom };

        int tintColor = attrTintColor != 0 ? attrTintColor : AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);

        Drawable[] ds = getCompoundDrawables();
        for (int i = 0; i < ds.length; i++) {
            boolean doTinting = ds[i] != null && (attrTintColor != 0 || DH.isDrawableTintable(context, attrs, defStyleAttr, R.style.Widget_TextViewExt, ADRA[i]));
            if (doTinting)
                ds[i] = DH.tintDrawable(ds[i], tintColor);
        }
        // Drawable does not override equals, so this compares slot by slot by reference and
        // reapplies only when some slot now holds a different object; setCompoundDrawables keeps
        // each drawable's own current bounds.
        if (!Arrays.equals(ds, getCompoundDrawables()))
            setCompoundDrawables(ds[0], ds[1], ds[2], ds[3]);
    }

    /**
     * Used by the WithIntrinsicBounds overrides, so drawables set from code are always tinted with
     * _getTintColor, without the per-slot tintable check that XML drawables get.
     */
    protected Drawable _getDrawable(int drawableRes) {
        return DH.getTintedDrawable(getContext(), drawableRes, _getTintColor());
    }

    protected Drawable _getDrawable(Drawable drawable) {
        return DH.tintDrawable(drawable, _getTintColor());
    }

    /**
     * An explicit tint wins: after setTint(0xFF2196F3) that value is returned. With attrTintColor
     * 0, the theme's drawableTint attribute is resolved again on each call.
     */
    protected int _getTintColor() {
        int tintColor = attrTintColor != 0 ? attrTintColor : AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
        return tintColor;
    }

    protected void _init(Context context, AttributeSet attrs, int defStyleAttr) {

        // In the layout editor nothing below runs: no font, no tint, no tooltip and no all-caps.
        if (isInEditMode()) return;

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextViewExt, defStyleAttr, R.style.Widget_TextViewExt);
        try {
            try {
                if (a.hasValue(R.styleable.TextViewExt_fontName)) {
                    String fName = a.getString(R.styleable.TextViewExt_fontName);
                    // A value ending in ".xml" or containing "res/raw" is not applied by name
                    // here, so only plain names such as "Roboto" reach setTypeface(String).
                    if (fName != null && !fName.endsWith(".xml") && !fName.contains("res/raw"))
                        setTypeface(AttributesResolver.getString(context, a, R.styleable.TextViewExt_fontName));
                }
            } catch (IndexOutOfBoundsException e) {
                // Caught on its own so that a failing font lookup still lets the tint be read and
                // applied below.
                e.printStackTrace();
            }

            if (a.hasValue(R.styleable.TextViewExt_tint)) {
                attrTintColor = a.getColor(R.styleable.TextViewExt_tint, 0);
            }
            _applyTinting(context, attrs, defStyleAttr);

        } catch (Throwable e) {
            // Any failure while tinting is only logged. The finally block still recycles the
            // TypedArray, and the tooltip and all-caps steps after it run regardless.
            e.printStackTrace();
        } finally {
            a.recycle();
        }

        WH.setToolTipListener(this, attrs);

        if (BEFORE_ICS && AT_LEAST_GINGERBREAD)
            mAllCaps = _isAllCaps(context, attrs, defStyleAttr);
    }

    @TargetApi(14)
    protected boolean _isAllCaps(Context context, AttributeSet attrs, int defStyleAttr) {
        // A single attribute is requested, so index 0 is textAllCaps, with false as the default.
        // defStyleRes 0 means only the XML, the given style attribute and the theme contribute.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textAllCaps}, defStyleAttr, 0);
        boolean result = a.getBoolean(0, false);
        a.recycle();
        return result;
    }

    protected void _setTextCompat(CharSequence text) {
        // Example on API 10 with mAllCaps true: "Menu" is set as "MENU". Null text, or any level
        // from 14 up, leaves the text untouched.
        if (BEFORE_ICS && mAllCaps && text != null) {
            if (AT_LEAST_GINGERBREAD) {
                super.setText(_uppercaseGingerbread(text));
            } else {
                super.setText(text.toString().toUpperCase(Locale.ENGLISH));
            }
        } else {
            super.setText(text);
        }
    }

    /**
     * Same rule as the one-argument form; the setText(CharSequence, BufferType) override calls
     * this one. A setText call made inside the super constructor happens while mAllCaps is still
     * false, so such text is not uppercased.
     */
    protected void _setTextCompat(CharSequence text, BufferType type) {
        if (BEFORE_ICS && mAllCaps && text != null) {
            if (AT_LEAST_GINGERBREAD) {
                super.setText(_uppercaseGingerbread(text), type);
            } else {
                super.setText(text.toString().toUpperCase(Locale.ENGLISH), type);
            }
        } else {
            super.setText(text, type);
        }
    }

    @TargetApi(9)
    protected String _uppercaseGingerbread(CharSequence text) {
        try {
            // Locale.ROOT keeps the result independent of the device language; under a Turkish
            // default locale, for instance, "i" would otherwise become a dotted capital I.
            return text.toString().toUpperCase(Locale.ROOT);
        } catch (NoSuchFieldError e) {
            // Locale.ROOT not available on this platform
            return text.toString().toUpperCase(Locale.ENGLISH);
        }
    }

    /**
     * Retints all four slots with the new color, skipping the tintable check. Passing 0 returns to
     * the theme's drawableTint color for these and later drawables.
     */
    public void setTint(int color) {
        attrTintColor = color;
        Drawable[] cds = getCompoundDrawables();
        setCompoundDrawables(_getDrawable(cds[0]), _getDrawable(cds[1]), _getDrawable(cds[2]), _getDrawable(cds[3]));
    }

    public TextViewExt(Context context, AttributeSet attrs) {
        // When the XML carries a style, its id is passed on as defStyleAttr; otherwise
        // R.attr.textViewExtStyle is used.
        this(context, attrs, attrs != null && attrs.getStyleAttribute() > 0 ? attrs.getStyleAttribute() : R.attr.textViewExtStyle);
        AttributesResolver.setActualText(context, attrs, this);
    }

    public TextViewExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init(context, attrs, defStyleAttr);
        AttributesResolver.setActualText(context, attrs, this);
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(_getDrawable(start), _getDrawable(top), _getDrawable(end), _getDrawable(bottom));
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(_getDrawable(left), _getDrawable(top), _getDrawable(right), _getDrawable(bottom));
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(_getDrawable(left), _getDrawable(top), _getDrawable(right), _getDrawable(bottom));
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        _setTextCompat(text, type);
    }

    /**
     * Null is ignored. If Typefaces.get throws, the error is logged with the current text and the
     * typeface is left as it was.
     */
    public void setTypeface(String fontName) {
        if (fontName == null) return;

        try {
            Typeface tf = Typefaces.get(getContext(), fontName);
            super.setTypeface(tf);
        } catch (Exception e) {
            D.e("error setting typeface: " + fontName + " for tv.getText()=" + getText());
        }
    }

}
