/*
 * Button that reads its own style attributes after the AppCompat constructor runs: an optional
 * font file path and a tint color. It then tints the compound drawables already loaded from XML,
 * sets the text through AttributesResolver and installs a tooltip listener. Drawables set later by
 * resource id are tinted the same way, and the explicit tint wins over the theme's drawableTint.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.AppCompatButton;
import android.util.AttributeSet;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.components.helper.Typefaces;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;
import com.zalvotec.debug.D;

import java.util.Arrays;

public class ButtonExt extends AppCompatButton {

    /**
     * Color.TRANSPARENT (0) stands for "no explicit tint", so a tint attribute set to fully
     * transparent behaves as if unset.
     */
    protected int attrTintColor = Color.TRANSPARENT;

    public ButtonExt(Context context) {
        this(context, null);
    }

    public ButtonExt(Context context, AttributeSet attrs) {
        // Defaults come from the buttonExtStyle theme attribute.
        this(context, attrs, R.attr.buttonExtStyle);
    }

    public ButtonExt(Context context, AttributeSet attrs, int defStyleAttr) {
        // The superclass must run first so the XML compound drawables exist before _applyTinting
        // reads them.
        super(context, attrs, defStyleAttr);

        _readExtAttributes(context, attrs, defStyleAttr);
        AttributesResolver.setActualText(context, attrs, this);
    }

    private void _readExtAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Widget_ButtonExt supplies defaults when neither the layout nor the theme style sets a
        // value.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonExt, defStyleAttr, R.style.Widget_ButtonExt);
        try {
            try {
                if (a.hasValue(R.styleable.ButtonExt_fontName)) {
                    String fontName = a.getString(R.styleable.ButtonExt_fontName);
                    // Only a plain font path is loaded through Typefaces; values ending in .xml or
                    // containing res/raw leave the typeface unchanged.
                    if (fontName != null && !fontName.endsWith(".xml") && !fontName.contains("res/raw"))
                        setTypeface(AttributesResolver.getString(context, a, R.styleable.ButtonExt_fontName));
                }
            } catch (IndexOutOfBoundsException x) {
                // ignored, the default typeface is kept
            }
            // If anything here fails, the outer catch prints it and skips the rest, and finally
            // still recycles the TypedArray.
            if (a.hasValue(R.styleable.ButtonExt_tint))
                attrTintColor = a.getColor(R.styleable.ButtonExt_tint, Color.TRANSPARENT);

            _applyTinting(context, attrs, defStyleAttr);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            a.recycle();
        }

        // Runs after the try, so the tooltip listener is installed even if reading the attributes
        // failed.
        WH.setToolTipListener(this, attrs);
    }

    public void _applyTinting(Context context, AttributeSet attrs, int defStyleAttr) {

        int drawableTintColor = _getTintColor();

        // The order matches getCompoundDrawables (left, top, right, bottom), so drawableIDs[i]
        // names the attribute of drws[i].
        int[] drawableIDs = new int[] {
                android.R.attr.drawableLeft, android.R.attr.drawableTop, android.R.attr.drawableRight, android.R.attr.drawableBottom
        };

        Drawable[] drws = getCompoundDrawables();
        for (int i = 0; i < drws.length; ++i) {
            if (drws[i] == null)
                continue;
            // An explicit tint tints every drawable; otherwise DH decides for each attribute
            // separately.
            boolean tintThis = attrTintColor != Color.TRANSPARENT ||
                    DH.isDrawableTintable(context, attrs, defStyleAttr, R.style.Widget_ButtonExt, drawableIDs[i]);
            if (tintThis)
                drws[i] = DH.tintDrawable(drws[i], drawableTintColor);

        }
        // getCompoundDrawables returns a new array each time, so this tells whether any drawable
        // was replaced; the setter is skipped when none was.
        if (!Arrays.equals(drws, getCompoundDrawables()))
            setCompoundDrawables(drws[0], drws[1], drws[2], drws[3]);
    }

    protected Drawable _getDrawable(int drawableId) {
        return DH.getTintedDrawable(getContext(), drawableId, _getTintColor());
    }

    /**
     * Uses the explicit tint first, otherwise the theme's drawableTint.
     */
    protected int _getTintColor() {
        return attrTintColor != Color.TRANSPARENT ?
                attrTintColor :
                AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
    }

    /**
     * Resource ids are turned into tinted drawables before the superclass sees them.
     */
    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end,
                                                                int bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(
                _getDrawable(start), _getDrawable(top), _getDrawable(end), _getDrawable(bottom)
        );
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(
                _getDrawable(left), _getDrawable(top), _getDrawable(right), _getDrawable(bottom)
        );
    }

    public void setTypeface(String filePath) {
        if (filePath != null) {
            try {
                Typeface tf = Typefaces.get(getContext(), filePath);
                setTypeface(tf);
            } catch (Exception e) {
                // An exception while loading the font is logged, and the current typeface is kept.
                D.e("error setting typeface: " + filePath);
            }
        }
    }
}
