/*
 * Image button that, outside the layout editor, reads an optional tint from its style and tints
 * its source drawable once during construction. The explicit tint wins. Otherwise the drawable
 * gets the theme's drawableTint only when DH reports the src attribute as tintable. Images set
 * later are not tinted by this class.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;

/**
 * Extended image button to support tinting
 *
 * @see com.solvelin.appsupport.helper.DH#tintDrawable(Drawable, int)
 *
 */
public class ImageButtonExt extends AppCompatImageButton {

    /**
     * 0 means no explicit tint, so a fully transparent tint counts as unset.
     */
    int attrTintColor = 0;

    public ImageButtonExt(Context context) {
        this(context, null);
    }

    public ImageButtonExt(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.buttonExtStyle);
    }

    public ImageButtonExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _readExtAttributes(context, attrs, defStyleAttr);
    }

    private void _readExtAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        // In the layout editor no attributes are read, and no tint or tooltip listener is set.
        if (isInEditMode()) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageButtonExt, defStyleAttr, R.style.Widget_ImageButtonExt);
        try {
            if (a.hasValue(R.styleable.ImageButtonExt_tint))
                attrTintColor = a.getColor(R.styleable.ImageButtonExt_tint, 0);

            _applyTinting(context, attrs, defStyleAttr);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // The TypedArray is recycled even when tinting fails.
            a.recycle();
        }

        WH.setToolTipListener(this, attrs);
    }

    public void _applyTinting(Context context, AttributeSet attrs, int defStyleAttr) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            boolean tintThis = attrTintColor != 0 ||
                    DH.isDrawableTintable(context, attrs, defStyleAttr, R.style.Widget_ImageButtonExt, android.R.attr.src);

            if (tintThis) {
                int drawableTintColor = attrTintColor != 0 ? attrTintColor :
                        AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
                // The current drawable is replaced by the tinted one that DH returns.
                setImageDrawable(DH.tintDrawable(getDrawable(), drawableTintColor));
            }
        }
    }
}
