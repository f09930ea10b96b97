/*
 * Builds a tab-styled horizontal row whose children are created lazily: an ImageView for the icon
 * is placed first and a TextViewExt for the text goes after it. At construction, the background
 * and side padding come from the theme's action bar tab style, and the row's height is fixed. Each
 * setter stores its value and calls update(), which adds, shows or hides the two child views and
 * grays them while disabled. Padding goes through updatePadding(), where a custom padding pair
 * overrides the style values.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

import java.util.Locale;

/**
 * Button styled as an ActionBar tab, with an optional icon and text.
 */
@SuppressWarnings("ResourceType")
public class TabButton extends LinearLayout {
	/**
	 * Below API 14, the library's own tab style attributes are used instead of the platform ones.
	 */
	boolean compat = Build.VERSION.SDK_INT < 14;
	Context context;
	Drawable icon;
	CharSequence text;
	int textColor = Color.GREEN;
	ColorFilter iconEnabledFilter;
	/**
	 * This is true while the icon carries the gray disabled filter, and it makes sure
	 * iconEnabledFilter is saved only once per disable.
	 */
	private boolean iconDisabledTint;
	/**
	 * These colors are captured when the text view is first created, before any gray is applied,
	 * so re-enabling restores them.
	 */
	private ColorStateList textEnabledColors;
	@Nullable
	TextView textView = null;
	private TextView mTextView;
	private ImageView mIconView;
	/**
	 * When this is non-null, element 0 is the left and element 1 the right padding in pixels, and
	 * it overrides the style values.
	 */
	int[] customPadding;
	int paddingLeft, paddingRight;

	public TabButton(Context context) {
		super(context, null);
		init(context, null, null);
	}

	@SuppressWarnings("NullableProblems")
	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, null, null);
	}

	public TabButton(Context context, String text) {
		super(context, null);
		init(context, text, null);
	}

	public TabButton(Context context, String text, int[] customPadding) {
		super(context, null);
		init(context, text, customPadding);
	}

	private void init(Context context, String text, int[] customPadding) {
		this.context = context;
		this.text = text;
		this.customPadding = customPadding;
		int styleId = AH.getResIdFromThemeAttr(context, compat ? R.attr.actionBarTabStyle : android.R.attr.actionBarTabStyle);
		int backgroundId =  AH.getResIdFromStyleAttr(context, styleId, android.R.attr.background);
		int padding =  AH.getPxFromStyleAttr(context, styleId, android.R.attr.padding);
		paddingLeft =  AH.getPxFromStyleAttr(context, styleId, android.R.attr.paddingLeft);
		paddingRight =  AH.getPxFromStyleAttr(context, styleId, android.R.attr.paddingRight);
		// A zero side padding falls back to the style's general padding, e.g. paddingLeft 0 with
		// padding 16 gives 16 on the left.
		if (paddingLeft == 0) paddingLeft = padding;
		if (paddingRight == 0) paddingRight = padding;
		this.setBackgroundResource(backgroundId);
		setGravity(Gravity.CENTER);
		// Existing layout params are kept if there are any, otherwise the row wraps its content;
		// either way the height is then forced.
		ViewGroup.LayoutParams params = this.getLayoutParams();
		if (params == null) params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.height = AH.px(context, 48);
		this.setLayoutParams(params);
		update();
		updatePadding();
	}

	private void updatePadding() {
		if (customPadding != null) {
			paddingLeft = customPadding[0];
			paddingRight = customPadding[1];
		}
		this.setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());
	}

	public Drawable getIcon() {
		return icon;
	}

	public CharSequence getText() {
		return text;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setCustomPadding(int[] customPadding) {
		this.customPadding = customPadding;
		updatePadding();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		update();
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
		update();
	}

	/**
	 * This clears customPadding, since updatePadding would otherwise overwrite the value with
	 * customPadding[0].
	 */
	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
		this.customPadding = null;
		updatePadding();
	}

	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
		this.customPadding = null;
		updatePadding();
	}

	/**
	 * This has no effect until a non-null text has made update() create the text view.
	 */
	public void setSingleLine(boolean singleLine) {
		if (textView != null) textView.setSingleLine(singleLine);
	}

	public void setText(CharSequence text) {
		this.text = text;
		update();
	}

	public void update() {
		// Show or hide the icon view depending on whether an icon is set
		if (this.icon != null) {
			if (mIconView == null) {
				// Make the new ImageView
				ImageView iconView = new ImageView(getContext());

				// Center the icon vertically
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				iconView.setLayoutParams(lp);
				// Add it in as the first
				addView(iconView, 0);
				mIconView = iconView;
			}
			if (this.isEnabled()) {
				// When the row is re-enabled after being disabled, the filter the icon had before
				// graying is put back.
				if (iconDisabledTint) {
					icon.setColorFilter(iconEnabledFilter);
					iconDisabledTint = false;
				}
			} else {
				// The pre-disable filter is saved only on the first disabled update, so later
				// updates never store the gray filter as the enabled one.
				if (!iconDisabledTint) {
					iconEnabledFilter = icon.getColorFilter();
					iconDisabledTint = true;
				}
				// SRC_IN keeps the icon's shape but paints its opaque pixels light gray.
				icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
			}
			mIconView.setImageDrawable(this.icon);
			mIconView.setVisibility(View.VISIBLE);
		} else if (mIconView != null) {
			mIconView.setVisibility(View.GONE);
			mIconView.setImageDrawable(null);
		}

		if (this.text != null) {
			if (mTextView == null) {
				// Make the text view
				textView = new TextViewExt(getContext(), null,
						compat ? R.attr.actionBarTabTextStyle
								: android.R.attr.actionBarTabTextStyle);
				textView.setEllipsize(TextUtils.TruncateAt.END);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				textView.setLayoutParams(lp);
				addView(textView);
				mTextView = textView;
				textEnabledColors = mTextView.getTextColors();
			}
			if (!this.isEnabled()) {
				mTextView.setTextColor(Color.LTGRAY);
			} else {
				mTextView.setTextColor(textEnabledColors);
			}
			// The text is shown upper-cased with Locale.US, so device-locale casing rules do not
			// apply.
			mTextView.setText(this.text.toString().toUpperCase(Locale.US));
			mTextView.setVisibility(View.VISIBLE);
			// When an icon is present, the text gets the row's left padding as a gap after the
			// icon.
			if (this.icon != null)
				mTextView.setPadding(paddingLeft, mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom());
		} else if (mTextView != null) {
			mTextView.setVisibility(View.GONE);
			mTextView.setText(null);
		}
		if (mIconView != null) {
			// The icon's accessibility description follows the text, and it is null when no text
			// is set.
			mIconView.setContentDescription(this.text);
		}
	}

}
