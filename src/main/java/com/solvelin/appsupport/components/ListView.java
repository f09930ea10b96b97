/*
 * A scrollable list: one scroll view, vertical or horizontal as chosen at construction, wraps a
 * LinearLayout (ll) that holds the items. Only one of scrollViewV and scrollViewH is ever created,
 * and scrolling, selection scrolling and touch interception each branch on which one exists. Items
 * are added, counted, looked up and selected through ll. setMargins sets padding on ll along the
 * scroll axis and the left and right margins given to items added later. Touch interception takes
 * over a drag once the scroll view cannot scroll any further in that direction.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;

public class ListView<T extends View> extends RelativeLayout
{

	protected Context context;
	protected LinearLayout ll;
	protected int itemMarginBefore, itemMarginAfter;
	/**
	 * Minimum move, 2dp, between events that counts as a drag in onInterceptTouchEvent.
	 */
	float maxClickMovePx = 0;
	/**
	 * Raw screen coordinates of the previous intercepted event; not updated on an event that is
	 * taken over.
	 */
	float lastEventX, lastEventY;
	boolean isVerticalScroll;
	private ScrollView scrollViewV;
	private HorizontalScrollView scrollViewH;

	public ListView(Context context)
	{
		this(context, null);
	}

	public ListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The two-argument constructor builds a horizontal list whose items are not centered.
		init(context, attrs, true, false, false);
	}

	public ListView(Context context, AttributeSet attrs, boolean borderless, boolean isVerticalScroll, boolean centered)
	{
		super(context, attrs);
		init(context, attrs, borderless, isVerticalScroll, centered);
	}

	protected void init(Context context, AttributeSet attrs, boolean borderless, boolean isVerticalScroll, boolean centered)
	{
		maxClickMovePx = DIM.px(context, 2f);

		this.context = context;
		this.isVerticalScroll = isVerticalScroll;

		// createVIEWs
		if(isVerticalScroll)
		{
			setGravity(Gravity.CENTER_HORIZONTAL);

			scrollViewV = new ScrollView(context);
			scrollViewV.setVerticalScrollBarEnabled(true);
			scrollViewV.setVerticalFadingEdgeEnabled(false);

			addView(scrollViewV, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// fillViewport stretches ll to the viewport, so its CENTER gravity can center items
			// that don't fill it.
			if(centered)
				scrollViewV.setFillViewport(true);
		}
		else
		{
			setGravity(Gravity.CENTER_VERTICAL);

			scrollViewH = new HorizontalScrollView(context);
			scrollViewH.setHorizontalScrollBarEnabled(false);
			scrollViewH.setHorizontalFadingEdgeEnabled(false);

			addView(scrollViewH, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if(centered)
				scrollViewH.setFillViewport(true);
		}
		ll = new LinearLayout(context);
		// Without baseline alignment, items of different heights are not shifted to line up their
		// text.
		ll.setBaselineAligned(false);
		if(isVerticalScroll)
		{
			ll.setOrientation(LinearLayout.VERTICAL);
			scrollViewV.addView(ll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ll.setGravity(centered ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL);
		}
		else
		{
			ll.setOrientation(LinearLayout.HORIZONTAL);
			scrollViewH.addView(ll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Horizontal items sit on the bottom edge, and are also centered horizontally when
			// centered is set.
			ll.setGravity(centered ? Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM : Gravity.BOTTOM);
		}
	}

	@Override
	public void scrollTo(int x, int y)
	{
		if (scrollViewH != null)
		{
			// The horizontal scroll view is reset to full width before scrolling.
			AH.setWH(scrollViewH, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			scrollViewH.scrollTo(x, y);
		}
		else if(scrollViewV != null)
			scrollViewV.scrollTo(x, y);
	}

	@Override
	public void scrollBy(int x, int y)
	{
		if (scrollViewH != null)
			scrollViewH.scrollBy(x, y);
		else if(scrollViewV != null)
			scrollViewV.scrollBy(x, y);
	}

	public void selectItem(View v)
	{
		selectItem(ll.indexOfChild(v));
	}

	public void selectItem(int id)
	{
		selectItem(id, true);
	}

	public void selectItem(int id, boolean scroll)
	{
		// An id at or past the count does nothing; -1 (from indexOfChild on a view not in the
		// list) matches no child, so every item is deselected and no scroll happens.
		if(id < getItemsCount())
		{
			// select
			View selV = null;
			for(int ii = 0; ii < ll.getChildCount(); ++ii)
			{
				View v = ll.getChildAt(ii);
				if(ii == id)
					selV = v;
				// Selects at most one child and deselects the others.
				v.setSelected(v == selV);
			}

			// scrollToItem
			if(scroll && selV != null)
			{
				if(scrollViewV != null)
				{
					int h = selV.getMeasuredHeight();
					// Centers the item: top 300, height 100, list height 400 gives y = 300 - 200 +
					// 50 = 150.
					int y = selV.getTop() - getHeight() / 2 + h / 2;
					scrollViewV.smoothScrollTo(getScrollX(), y);
				}
				else
				{
					int w = selV.getMeasuredWidth();
					// Same centering on the horizontal axis: left 500, width 80, list width 300
					// gives x = 500 - 150 + 40 = 390.
					int x = selV.getLeft() - getWidth() / 2 + w / 2;
					scrollViewH.smoothScrollTo(x, getScrollX());
				}
			}
		}
	}

	public void addItem(View v)
	{
		addItem(v, getItemsCount());
	}

	public void addItem(View v, int to)
	{
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Every item gets a 2dp bottom margin whatever the orientation.
		lp.bottomMargin = DIM.px(2f);
		ll.addView(v, to, lp);

		// setMargins
		ViewGroup.MarginLayoutParams llp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		llp.leftMargin = itemMarginBefore;
		llp.rightMargin = itemMarginAfter;
	}

	public void removeAllItems()
	{
		ll.removeAllViews();
	}

	public int getItemsCount()
	{
		// Returns 0 while ll is null.
		return ll != null ? ll.getChildCount() : 0;
	}

	public T getItemAt(int pos)
	{
		// Unchecked cast: an item of another type fails only where the caller uses it as T.
		return (T)ll.getChildAt(pos);
	}

	public int indexOfItem(View v)
	{
		int ret = ll.indexOfChild(v);
		if(ret > -1)
			return ret;
		return -1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		if(scrollViewH != null)
		{
			float x = event.getRawX();
			float deltaX = x - lastEventX;
			// propagates drag to root view if we reached the left or right end
			if(event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(deltaX) >= maxClickMovePx)
				if(!scrollViewH.canScrollHorizontally(deltaX < 0 ? 1 : -1))
					return true;
			lastEventX = x;
		}
		else if(scrollViewV != null)
		{
			float y = event.getRawY();
			float deltaY = y - lastEventY;

			// propagates drag to root view if we reached end top or bottom
			if(event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(deltaY) >= maxClickMovePx)
				if(!scrollViewV.canScrollVertically(deltaY < 0 ? 1 : -1))
					return true;
			lastEventY = y;
		}
		// forward event to childs
		return super.onInterceptTouchEvent(event);
	}

	public void setSpacing(int px)
	{
		// Half goes on each side of each item: setSpacing(10) gives 5 + 5 = 10 between neighbours,
		// and 5 padding at each end of ll.
		setMargins(px / 2);
	}

	public void setMargins(int margins)
	{
		setMargins(margins, margins);
	}

	public void setMargins(int before, int after)
	{
		itemMarginBefore = before;
		itemMarginAfter = after;
		// The padding on ll goes along the scroll axis: top and bottom when vertical, left and
		// right when horizontal.
		if(isVerticalScroll)
			ll.setPadding(0, before, 0, after);
		else
			ll.setPadding(before, 0, after, 0);
	}

	public static interface OnSizeChangeListener
	{
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	}
}
