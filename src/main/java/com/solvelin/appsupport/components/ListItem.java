/*
 * A row that builds an optional icon view and an optional text view only when first needed, and
 * redraws their content, grey state and layout in update() after every change to text, icon,
 * enabled state or style. init reads left and right padding from the list item style, taken from
 * the attributes or else the theme. update reuses that padding as the horizontal inset and as the
 * gap between icon and text. Disabling stores the icon's color filter and the text colors before
 * tinting both light grey, and enabling restores them once, so the stored fields always match what
 * was last drawn.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.DO;

public class ListItem extends LinearLayout
{
	/**
	 * Linear lays the row out horizontally, wrapping its width; Hover stacks icon over text across
	 * the full width (see update).
	 */
	protected Style style = Style.Linear;
	CharSequence text;
	Drawable icon;
	/**
	 * The padding read from the style is kept so that setStyle can restore it when leaving Hover,
	 * which overwrites the padding.
	 */
	int iconResource, paddingLeft, paddingRight;
	ColorFilter iconEnabledFilter; // icon filter to restore when enabled again
	/**
	 * Compared by identity with icon, so a newly set drawable counts as never tinted and its own
	 * filter is the one saved.
	 */
	Drawable greyedIcon; // icon currently tinted grey
	ColorStateList textEnabledColors; // text colors to restore when enabled again
	Context context;
	private ImageView mIconView;
	private TextView mTextView;

	public ListItem(Context context)
	{
		super(context, null);
		init(context, null, null);
	}

	public ListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, null);
	}

	public ListItem(Context context, String text)
	{
		// Passing the text lets the first update() create the text view at once; the other
		// constructors leave text null, so no text view exists until setText.
		super(context, null);
		init(context, null, text);
	}

	/**
	 * Used by ListView.selectItem, which selects one row and deselects the rest, so the selected
	 * row keeps the pressed look.
	 */
	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);

		// show the pressed look while selected
		setPressed(selected);
	}

	/**
	 * Setting pressed before each draw re-applies the pressed look to a selected row if pressed
	 * was cleared since the last draw.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		// restore selected state
		if(isSelected())
			setPressed(true);
		super.draw(canvas);
	}

	private void init(Context context, AttributeSet attrs, String text)
	{
		this.context = context;
		this.text = text;
		// A style set on this view in XML wins; getStyleAttribute returns 0 when there is none,
		// and the theme's listItemStyle is used instead.
		int listItemStyle = attrs != null && attrs.getStyleAttribute() > 0 ? attrs.getStyleAttribute()
				: AH.getResIdFromThemeAttr(context, R.attr.listItemStyle);
		paddingLeft = AH.getPxFromStyleAttr(context, listItemStyle, android.R.attr.paddingLeft);
		paddingRight = AH.getPxFromStyleAttr(context, listItemStyle, android.R.attr.paddingRight);
		setGravity(Gravity.CENTER);
		// Only the horizontal padding comes from the style; top and bottom keep their current
		// values.
		setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());
		update();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		update();
	}

	public CharSequence getText()
	{
		return text;
	}

	public void setText(CharSequence text)
	{
		this.text = text;
		update();
	}

	public Drawable getIcon()
	{
		return icon;
	}

	public void setIconResource(int iconResource)
	{
		this.iconResource = iconResource;
		update();
	}

	public void setIcon(Drawable icon)
	{
		this.icon = icon;
		update();
	}

	public TextView getTextView()
	{
		return mTextView;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setStyle(Style style)
	{
		// update's Linear branch never resets the padding or orientation, so leaving Hover must
		// undo the 1dp vertical padding and VERTICAL orientation here.
		if(this.style == Style.Hover && style != Style.Hover)
		{
			setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());
			setOrientation(HORIZONTAL);
		}
		this.style = style;
		update();
	}

	public enum Style
	{
		Linear,
		Hover
	}

	/**
	 * Safe to call repeatedly: views are created only once, and the grey tint is saved and
	 * restored only on a change of state.
	 */
	public void update()
	{

		// setICON
		if(icon != null || iconResource != 0)
		{
			ImageView iv;
			if(null == mIconView)
			{
				iv = new AppCompatImageView(getContext());

				LayoutParams newLp = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				newLp.gravity = Gravity.CENTER;

				iv.setLayoutParams(newLp);
				// Inserted at index 0 so the icon comes before the text even if the text view was
				// added first.
				this.addView(iv, 0);
				mIconView = iv;
			}
			// A drawable takes precedence over iconResource, and only a drawable is greyed when
			// disabled; a resource icon keeps its colors.
			if(icon != null)
			{
				if(isEnabled())
				{
					// Restores the filter that was saved when the item was disabled. An icon that
					// was never tinted keeps its current filter.
					if(greyedIcon == icon)
					{
						icon.setColorFilter(iconEnabledFilter);
						greyedIcon = null;
					}
				}
				else
				{
					// Saving only on the first disabled pass keeps a second setEnabled(false) from
					// storing the grey filter as the enabled one.
					if(greyedIcon != icon)
					{
						iconEnabledFilter = icon.getColorFilter();
						greyedIcon = icon;
					}
					icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
				}
				mIconView.setImageDrawable(icon);
			}
			else
				mIconView.setImageResource(iconResource);
			mIconView.setVisibility(VISIBLE);
		}
		else if(null != mIconView)
		{
			// Hidden and cleared rather than removed, so later updates reuse the same view at
			// index 0.
			mIconView.setVisibility(GONE);
			mIconView.setImageDrawable(null);
		}

		// setTEXT
		if(text != null)
		{
			if(mTextView == null)
			{
				TextView tv;
				mTextView = tv = new TextView(getContext(), null, R.attr.listItemStyle);
				tv.setEllipsize(TextUtils.TruncateAt.END);
				this.addView(tv);
			}
			if(!isEnabled())
			{
				// Saved only once while disabled, so repeated updates never save light grey as the
				// enabled colors.
				if(textEnabledColors == null)
					textEnabledColors = mTextView.getTextColors();
				mTextView.setTextColor(Color.LTGRAY);
			}
			else if(textEnabledColors != null)
			{
				mTextView.setTextColor(textEnabledColors);
				textEnabledColors = null;
			}
			// toString() drops any spans in the text.
			mTextView.setText(text.toString());
			mTextView.setVisibility(VISIBLE);
		}
		else if(mTextView != null)
		{
			mTextView.setVisibility(GONE);
			mTextView.setText(null);
		}

		// content descritpion
		if(mIconView != null)
			mIconView.setContentDescription(text);

		// style = setLAYOUT
		setGravity(Gravity.CENTER);
		// Hover: full width, vertical stacking and 1dp top and bottom padding; Linear: wraps its
		// width and fills the parent's height.
		if(style == Style.Hover)
		{
			// set size
			setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			int px = DIM.px(context, 1f);
			setPadding(0, px, 0, px);
			setOrientation(VERTICAL);
		}
		else
			setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if(mTextView != null)
		{
			// space the text from the icon
			if(style != Style.Hover && icon != null)
				mTextView.setPadding(paddingLeft, mTextView.getPaddingTop(),
						mTextView.getPaddingRight(), mTextView.getPaddingBottom());
			// set size
			LayoutParams lp;
			if(style == Style.Hover)
			{
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				int px = DIM.px(context, 2f);
				mTextView.setPadding(px, 0, 0, 0);
			}
			else
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mTextView.setLayoutParams(lp);
		}
	}

	public String toString()
	{
		return DO.d(this) + "{" +
				"text=" + text +
				"}";
	}
}
