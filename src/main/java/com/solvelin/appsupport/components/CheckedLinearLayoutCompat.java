/*
 * A LinearLayoutCompat that also acts as a Checkable: it holds a checked flag and adds the checked
 * state to its drawable state, so state-list drawables and colors on this layout can react to
 * setChecked() and toggle().
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.LinearLayoutCompat;

@Deprecated
public class CheckedLinearLayoutCompat extends LinearLayoutCompat implements Checkable{

    /**
     * Starts false in both constructors and changes only through setChecked(), which toggle() also
     * calls.
     */
    private boolean mChecked;

    public CheckedLinearLayoutCompat(Context context){
        super(context);
        mChecked = false;
    }

    public CheckedLinearLayoutCompat(Context context , AttributeSet attrs){
        super(context , attrs);
        mChecked = false;
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
    }

    @Override
    public boolean isChecked(){
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked){
        mChecked = checked;
        // Makes the view rebuild its drawable state through onCreateDrawableState(), so
        // backgrounds pick up the new checked value.
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace){
        // One extra slot is reserved so there is room to merge the single checked state without
        // overflowing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
            mergeDrawableStates(drawableState , CHECKED_STATE_SET);
        return drawableState;
    }

    @Override
    public void toggle(){
        setChecked(!mChecked);
    }

    /**
     * Holds only the checked attribute, so it fits in the one slot reserved above.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };
}
