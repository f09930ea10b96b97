/*
 * Builds a raised, theme-colored card that acts as a button, holding a single TextViewExt that
 * shows the layout's text (or "Button"), an optional left icon and a tint. Every constructor first
 * builds the CardView and then calls init, which reads the layout attributes once and creates the
 * child view.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import androidx.cardview.widget.CardView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

import java.util.Locale;

public class MaterialButton extends CardView {
	protected int attrTintColor = 0;

	public MaterialButton(Context context) {
		super(context);
		init(context, null);
	}

	public MaterialButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MaterialButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	protected void init(Context context, AttributeSet attrs) {
		// The four attributes are read back by their position in this array, so indices 0 to 3
		// below must stay in this order; R.style.CardView supplies values the layout leaves unset.
		final TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.drawableLeft, android.R.attr.textAllCaps, R.attr.tint}, 0, R.style.CardView);
		String text = ta.getString(0);
		Drawable drawableIcon = ta.getDrawable(1);
		Boolean allCaps = ta.getBoolean(2, false);
		// Kept in a field and defaults to white when the attribute is absent.
		attrTintColor = ta.getColor(3, Color.WHITE);
		ta.recycle();
		if (allCaps && text != null) {
			text = text.toUpperCase(Locale.US);
		}
		this.setCardBackgroundColor(AH.getCurrentThemeAttrColor(context, R.attr.colorPrimary));
		this.setCardElevation(AH.px(context, 1));
		TextViewExt v = new TextViewExt(context);
		v.setText(text != null ? text : "Button");
		v.setPadding(AH.px(context, 8), AH.px(context, 4), AH.px(context, 8), AH.px(context, 5));
		v.setTypeface(Typeface.create("sans-serif-medium", 0));
		v.setGravity(Gravity.CENTER);
		v.setTint(attrTintColor);
		v.setTextAppearance(context, AH.getCurrentThemeAttrRid(context, android.R.attr.textAppearanceSmallInverse));
		// This is set after setTextAppearance because the appearance would otherwise replace the
		// color.
		v.setTextColor(AH.getCurrentThemeAttrColor(context, android.R.attr.textColorPrimaryInverse));
		if (drawableIcon != null) {
			v.setCompoundDrawablesWithIntrinsicBounds(drawableIcon, null, null, null);
		}
		this.addView(v);
	}
}
