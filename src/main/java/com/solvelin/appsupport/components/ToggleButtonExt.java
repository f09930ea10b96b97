/*
 * Extends ToggleButton with the same compound-drawable tinting and tooltip setup as the text view,
 * read from the ButtonExt styleable with Widget_ButtonExt as the default style. Each constructor
 * that takes attributes calls super, then _init, then AttributesResolver.setActualText; the
 * four-argument form hands defStyleRes only to super. attrTintColor is set once in _init and read
 * by _getTintColor and _applyTinting.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;

import java.util.Arrays;

public class ToggleButtonExt extends ToggleButton {

    /**
     * Zero means no explicit tint: the theme's drawableTint color is then used, and only drawables
     * marked tintable are tinted.
     */
    protected int attrTintColor = 0;

    public ToggleButtonExt(Context context) {
        super(context);
        _init(context, null, 0);
    }

    public ToggleButtonExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init(context, attrs, 0);
        AttributesResolver.setActualText(context, attrs, this);
    }

    public ToggleButtonExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init(context, attrs, defStyle);
        AttributesResolver.setActualText(context, attrs, this);
    }

    public ToggleButtonExt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        _init(context, attrs, defStyleAttr);
        AttributesResolver.setActualText(context, attrs, this);
    }

    /**
     * Unlike the text view, there is no edit-mode check, so this also runs in the layout editor. A
     * failure while reading or tinting is only logged, the TypedArray is always recycled, and the
     * tooltip listener is still installed.
     */
    protected void _init(Context context, AttributeSet attrs, int defStyleAttr) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonExt, defStyleAttr, R.style.Widget_ButtonExt);
        try {
            if (a.hasValue(R.styleable.ButtonExt_tint)) {
                attrTintColor = a.getColor(R.styleable.ButtonExt_tint, 0);
            }
            _applyTinting(context, attrs, defStyleAttr);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }

        WH.setToolTipListener(this, attrs);

    }

    protected int _getTintColor() {
        int tintColor = attrTintColor != 0 ? attrTintColor : AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
        return tintColor;
    }

    public void _applyTinting(Context context, AttributeSet attrs, int defStyleAttr) {
        // Goes through _getTintColor, so a subclass that overrides it changes the color used here.
        int tintColor = _getTintColor();

        int[] ADRA = new int[] {
                android.R.attr.drawableLeft,
                android.R.attr.drawableTop,
                android.R.attr.drawableRight,
                android.R.attr.drawableBottom };

        Drawable[] ds = getCompoundDrawables();
        for (int i = 0; i < ds.length; i++) {
            // With an explicit tint every non-null slot is tinted; otherwise the attribute at the
            // same index in ADRA, ordered left, top, right, bottom like getCompoundDrawables,
            // decides.
            boolean doTinting = ds[i] != null && (attrTintColor != 0 || DH.isDrawableTintable(context, attrs, defStyleAttr, R.style.Widget_ButtonExt, ADRA[i]));
            if (doTinting)
                ds[i] = DH.tintDrawable(ds[i], tintColor);
        }
        // Drawables are compared by reference, so they are reapplied only when a slot now holds a
        // different object.
        if (!Arrays.equals(ds, getCompoundDrawables()))
            setCompoundDrawables(ds[0], ds[1], ds[2], ds[3]);
    }
}
