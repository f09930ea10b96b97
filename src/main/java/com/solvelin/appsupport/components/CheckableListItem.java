/*
 * A horizontal row with an optional icon, text and check box; each child view is created the first
 * time it is needed and afterwards only hidden or shown. Every setter for text, icon, checked,
 * enabled and inverted theme stores its value and calls update. update then rebuilds the visible
 * children from these fields. A checked row shows its check box and swaps the text colour between
 * normal and inverse primary, and a disabled row greys its icon and text. init takes the
 * horizontal padding from the theme's spinner item style.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;

public class CheckableListItem extends CheckedLinearLayoutCompat
{

    Context context;

    CharSequence text;
    Drawable icon;
    /**
     * These three stay null until update first needs them and are then kept, set to GONE when
     * unused.
     */
    private TextView mTextView;
    private ImageView mIconView;
    private CheckBox mCheckBox;
    int textAppearance;
    /**
     * Combined with the checked state in update: checking the row flips whichever text colour this
     * flag selects.
     */
    boolean invertedTheme;

    public CheckableListItem(Context context)
    {
        super(context, null);
        init(context, null, null);
    }

    public CheckableListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, null);
    }

    public CheckableListItem(Context context, String text)
    {
        super(context, null);
        init(context, null, text);
    }

    @Override
    public void setChecked(boolean checked)
    {
        super.setChecked(checked);
        update();
    }

    /**
     * A checked row is put in the pressed state before each draw, so it draws with its pressed
     * appearance.
     */
    @Override
    public void draw(Canvas canvas)
    {
        if (isChecked())
            setPressed(true);

        super.draw(canvas);
    }

    private void init(Context context, AttributeSet attrs, String text)
    {
        this.context = context;

        this.text = text;
        int popupStyle;
        // The start and end padding come from the spinner item style's paddingLeft and
        // paddingRight; top and bottom padding are left as they were.
        popupStyle = AH.getResIdFromThemeAttr(context, android.R.attr.spinnerItemStyle);
        textAppearance = AH.getResIdFromStyleAttr(context, popupStyle, android.R.attr.textAppearance);

        int paddingStart = AH.getPxFromStyleAttr(context, popupStyle, android.R.attr.paddingLeft);
        int paddingEnd = AH.getPxFromStyleAttr(context, popupStyle, android.R.attr.paddingRight);
        setPadding(paddingStart, getPaddingTop(), paddingEnd, getPaddingBottom());
        setGravity(Gravity.CENTER_VERTICAL);

        update();
    }

    public void setInvertedTheme(boolean flag)
    {
        invertedTheme = flag;
        update();
    }

    @Override
    public void setEnabled(boolean flag)
    {
        super.setEnabled(flag);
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

    public void setIcon(Drawable icon)
    {
        this.icon = icon;
        update();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void update()
    {
        // Example: with invertedTheme false, a checked row uses textColorPrimaryInverse and an
        // unchecked row uses textColorPrimary.
        boolean inverted = invertedTheme;
        if (isChecked())
            inverted = !inverted;

        Drawable iconDrawable;
        CharSequence textString;
        if (isChecked() == true)
        {
            // The check box is appended after the children that exist at that moment, so the order
            // of children depends on which one update creates first.
            if (mCheckBox == null)
            {
                mCheckBox = new CheckBox(getContext());
                // The check box takes no focus or clicks, so touches reach the row itself.
                mCheckBox.setFocusable(false);
                mCheckBox.setFocusableInTouchMode(false);
                mCheckBox.setClickable(false);
                addView(mCheckBox);
            }
            mCheckBox.setChecked(true);
            mCheckBox.setVisibility(VISIBLE);
        } else
        {
            if (mCheckBox != null)
            {
                mCheckBox.setVisibility(GONE);
                mCheckBox.setChecked(false);
            }
        }

        if ((iconDrawable = getIcon()) != null)
        {
            if (mIconView == null)
            {
                ImageView iconView = new ImageView(getContext());
                LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                iconView.setLayoutParams(params);
                // Inserted at index 0 so the icon always leads the row.
                addView(iconView, 0);
                mIconView = iconView;
            }
            // A disabled row tints the drawable itself light grey with SRC_IN; enabling the row
            // removes the filter.
            if (isEnabled())
                iconDrawable.setColorFilter((ColorFilter) null);
            else
                iconDrawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            mIconView.setImageDrawable(getIcon());
            mIconView.setVisibility(VISIBLE);
        } else
        {
            if (mIconView != null)
            {
                mIconView.setVisibility(GONE);
                mIconView.setImageDrawable(null);
            }
        }

        if ((textString = getText()) != null)
        {
            if (mTextView == null)
            {
                // Lets the activity's inflater factory create the TextView, and uses a plain
                // TextView when there is no factory or it returns null.
                if (getContext() instanceof Activity && ((Activity) getContext()).getLayoutInflater().getFactory() != null)
                    mTextView = (TextView) ((Activity) getContext()).getLayoutInflater().getFactory().onCreateView("TextView", getContext(), null);
                if (mTextView == null)
                    mTextView = new TextView(getContext());
                mTextView.setEllipsize(TextUtils.TruncateAt.END);
                addView(mTextView);
            }

            if (isEnabled())
            {
                mTextView.setTextColor(AH.getColorFromThemeAttr(context, inverted ? android.R.attr.textColorPrimaryInverse : android.R.attr.textColorPrimary));
            } else
            {
                mTextView.setTextColor(Color.LTGRAY);
            }
            // The text is converted to a String, so any spans in it are not shown.
            mTextView.setText(this.getText().toString());
            mTextView.setVisibility(VISIBLE);
        } else
        {
            if (mTextView != null)
            {
                mTextView.setVisibility(GONE);
                mTextView.setText(null);
            }
        }

        // The icon's content description follows the text, including null.
        if (mIconView != null)
            mIconView.setContentDescription(text);

        if (mTextView != null)
        {
            // The 8-pixel-style left gap from DIM.px(context, 8) is added only while an icon is
            // present.
            if (getIcon() != null)
                mTextView.setPadding(DIM.px(context, 8), mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom());
            // Weight 1 with full width makes the text take the space left over in the row.
            LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            mTextView.setLayoutParams(params);
        }
    }

}
