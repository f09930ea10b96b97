/*
 * Image view that tints its source drawable during construction, like ImageButtonExt but with no
 * default style. It also tints any image set later through setImageResource. The explicit tint
 * attribute wins over the theme's drawableTint. The action-mode close button instead takes the
 * theme's drawableTintMenuAction color, but only for images set after construction.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;

/**
 * Extended image view to support tinting
 *
 * @see com.solvelin.appsupport.helper.DH#tintDrawable(Drawable, int)
 *
 */
public class ImageViewExt extends AppCompatImageView {

    int attrTintColor = 0;

    public ImageViewExt(Context context) {
        this(context, null);
    }

    public ImageViewExt(Context context, AttributeSet attrs) {
        // Passing 0 means no theme style attribute supplies defaults.
        this(context, attrs, 0);
    }

    public ImageViewExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _readExtAttributes(context, attrs, defStyleAttr);
    }

    private void _readExtAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        // In the layout editor nothing is read, so attrTintColor stays 0 and setImageResource
        // falls back to the theme tint.
        if (isInEditMode()) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewExt, defStyleAttr, 0);
        try {
            if (a.hasValue(R.styleable.ImageViewExt_tint))
                attrTintColor = a.getColor(R.styleable.ImageViewExt_tint, 0);

            _applyTinting(context, attrs, defStyleAttr);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            a.recycle();
        }

        // This runs after _applyTinting, so the tint applied during construction keeps the earlier
        // color. The menu-action color applies only to later setImageResource calls.
        if (AH.getAttributeSetResourceId(context, attrs, android.R.attr.id, 0) == R.id.action_mode_close_button) {
            attrTintColor = AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTintMenuAction);
        }

        WH.setToolTipListener(this, attrs);
    }

    public void _applyTinting(Context context, AttributeSet attrs, int defStyleAttr) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Without an explicit tint, DH decides from the src attribute whether to tint.
            boolean tintThis = attrTintColor != 0 ||
                    DH.isDrawableTintable(context, attrs, defStyleAttr, 0, android.R.attr.src);

            if (tintThis) {
                int drawableTintColor = attrTintColor != 0 ? attrTintColor :
                        AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
                setImageDrawable(DH.tintDrawable(getDrawable(), drawableTintColor));
            }
        }
    }

    protected Drawable _getDrawable(int drawableId) {
        return DH.getTintedDrawable(getContext(), drawableId, _getTintColor());
    }

    protected int _getTintColor() {
        return attrTintColor != 0 ? attrTintColor : AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
    }

    // image resources are set as tinted drawables
    @Override
    public void setImageResource(int resourceId) {
        // The resource is passed to setImageDrawable already tinted, so the superclass never sees
        // the raw resource.
        super.setImageDrawable(_getDrawable(resourceId));
    }
}
