/*
 * Lays out a scrollable strip of tabs, horizontal by default or vertical on request, with an
 * optional one-pixel-high divider along the bottom. The tabs live in the inner LinearLayout ll,
 * which sits inside a HorizontalScrollView or a ScrollView. They are interleaved with separator
 * views so that tab n sits at child index 2n and its separator follows it; the add, remove, lookup
 * and select methods all rely on this layout. Whichever scroll view field is non-null decides the
 * orientation for separators, scrolling and touch handling. selectTab marks one tab as selected
 * and can center it by smooth scrolling.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

public class TabsView<T extends View> extends RelativeLayout {

	public interface OnSizeChangeListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	/**
	 * The separator margins and width start in dp and are scaled to pixels once in init.
	 */
	protected int mDividerMarginBefore = 12;
	protected int mDividerMarginAfter = 12;
	protected int mDividerWidth = 1;
	protected boolean useSeparators = true;
	protected boolean smallSeparator = true;
	protected LinearLayout ll;
	protected ScrollView scrollViewV;
	protected LinearLayout bl;
	protected Context context;
	public HorizontalScrollView scrollViewH;
	OnSizeChangeListener onSizeChangeListener = null;

	public TabsView(Context context) {
		this(context, null);
	}

	public TabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, false, true, false);
	}

	public TabsView(Context context, AttributeSet attrs, boolean hideDivider, boolean smallSeparator) {
		super(context, attrs);
		init(context, attrs, hideDivider, smallSeparator, false);
	}

	public TabsView(Context context, AttributeSet attrs, boolean hideDivider, boolean smallSeparator, boolean vertical) {
		super(context, attrs);
		init(context, attrs, hideDivider, smallSeparator, vertical);
	}

	public void addTab(View v) {
		addTab(v, getTabCount());
	}

	/**
	 * Trace: appending to one tab [t0, s0] gives pos 1, so the new separator goes to index 1 and
	 * the tab to index 2, giving [t0, s1, t1, s0]. Inserting at 0 puts the separator and then the
	 * tab at 0, giving [t, s, t0, s0, ...]. Either way, the tabs stay on even indices with one
	 * separator each.
	 */
	public void addTab(View v, int newPosition) {
		int count = getTabCount();
		int pos = newPosition * 2;
		if (newPosition > 0 && newPosition >= count)
			pos--;
		ll.addView(getSeparator(), pos);
		ll.addView(v, newPosition * 2);
	}

	public LinearLayout getItemsHolder() {
		return ll;
	}

	public int getScroll() {
		if (scrollViewH != null)
			return scrollViewH.getScrollX();
		else if (scrollViewV != null)
			return scrollViewV.getScrollY();
		return 0;
	}

	/**
	 * When separators are off, a bare View is still returned so the even/odd child layout holds;
	 * it gets the LinearLayout's default params when added.
	 */
	public View getSeparator() {
		LinearLayout.LayoutParams llp;
		View separator = new View(context);
		if (useSeparators) {
			if (scrollViewV != null)
				llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mDividerWidth);
			else
				llp = new LinearLayout.LayoutParams(mDividerWidth, LayoutParams.MATCH_PARENT);
			// Small separators are shortened by margins across the strip: top and bottom margins
			// for a horizontal strip, left and right for a vertical one.
			if (smallSeparator) {
				if (scrollViewV != null)
					llp.setMargins(mDividerMarginBefore, 0, mDividerMarginAfter, 0);
				else
					llp.setMargins(0, mDividerMarginBefore, 0, mDividerMarginAfter);
			}
			separator.setLayoutParams(llp);
			separator.setBackgroundResource(AH.getResIdFromThemeAttr(context, R.attr.dividerVertical));
		}
		return separator;
	}

	@SuppressWarnings("unchecked")
	public T getTabAt(int position) {
		return (T) ll.getChildAt(position * 2);
	}

	private int getTabIndex(int childIndex) {
		// This maps a child index to a tab index by rounding half up, e.g. 4 -> 2 and 5 -> 3; for
		// a tab at even index 2n, the result is n.
		return (int) Math.ceil(childIndex / 2f);
	}

	public int getTabCount() {
		// With tab/separator pairs the child count is even, so 6 children mean 3 tabs; while ll is
		// null the count is 0.
		return ll != null ? getTabIndex(ll.getChildCount()) : 0;
	}

	public int indexOfTab(View tab) {
		final int indexOfChild = ll.indexOfChild(tab);
		if (indexOfChild > -1)
			return getTabIndex(indexOfChild);
		return -1;
	}

	protected void init(Context context, AttributeSet attrs, boolean hideDivider, boolean smallSeparator, boolean vertical) {
		maxClickMovePx = AH.px(context, 2);
		this.context = context;
		this.smallSeparator = smallSeparator;
		// The compound assignment truncates the scaled float to an int, e.g. 12 at density 1.5
		// gives 18. At density 0.75 the width of 1 becomes 0, which the next line raises back to
		// 1.
		mDividerMarginBefore *= getResources().getDisplayMetrics().density;
		mDividerMarginAfter *= getResources().getDisplayMetrics().density;
		mDividerWidth *= getResources().getDisplayMetrics().density;
		mDividerWidth = Math.max(1, mDividerWidth);
		if (vertical) {
			scrollViewV = new ScrollView(context);
			scrollViewV.setVerticalScrollBarEnabled(true);
			scrollViewV.setVerticalFadingEdgeEnabled(false);
			addView(scrollViewV, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			scrollViewH = new HorizontalScrollView(context);
			scrollViewH.setHorizontalScrollBarEnabled(false);
			scrollViewH.setHorizontalFadingEdgeEnabled(false);
			addView(scrollViewH, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		ll = new LinearLayout(context);
		ll.setBaselineAligned(false);
		if (vertical) {
			ll.setOrientation(LinearLayout.VERTICAL);
			// The content keeps the full width and grows vertically so the ScrollView can scroll
			// it; the horizontal case below does the reverse.
			scrollViewV.addView(ll, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			ll.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			ll.setOrientation(LinearLayout.HORIZONTAL);
			scrollViewH.addView(ll, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			ll.setGravity(Gravity.CENTER_VERTICAL);
		}

		if (!hideDivider) {
			bl = new LinearLayout(context);
			int dividerRId = AH.getResIdFromThemeAttr(context, R.attr.dividerVertical);
			bl.setBackgroundResource(dividerRId);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AH.px(context, 1));
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			addView(bl, rlp);
		}


	}

	/**
	 * These are the raw screen coordinates of the previous event seen by onInterceptTouchEvent,
	 * used to compute the movement per event.
	 */
	float lastEventX;
	float lastEventY;
	float maxClickMovePx = 0;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Intercept moves that the scroll view can no longer follow in that direction
		if (scrollViewH != null) {
			float dX = event.getRawX() - lastEventX;
			// A move of at least maxClickMovePx toward an edge the scroll view has already reached
			// is taken away from the child tab. For example, a finger moving left (dX < 0) when
			// there is no more content to the right is intercepted. Returning true here also skips
			// updating lastEventX.
			if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(dX) >= maxClickMovePx && !scrollViewH.canScrollHorizontally(dX < 0 ? 1 : -1)) {
				D.w("cancelling touch: dx=" + dX);
				return true;
			}
			// This is recorded for every event that is not intercepted, including ACTION_DOWN,
			// whose stale delta is ignored because only moves are checked.
			lastEventX = event.getRawX();

		} else if (scrollViewV != null) {
			float dY = event.getRawY() - lastEventY;
			if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(dY) >= maxClickMovePx && !scrollViewV.canScrollVertically(dY < 0 ? 1 : -1)) {
				D.w("cancelling touch: dy=" + dY);
				return true;
			}
			lastEventY = event.getRawY();
		}
		return super.onInterceptTouchEvent(event);
	}

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void onPageSelected(int position) {
		selectTab(position);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (onSizeChangeListener != null)
			onSizeChangeListener.onSizeChanged(w, h, oldw, oldh);
	}

	public void removeAllTabs() {
		ll.removeAllViews();
	}

	public void removeTab(View v) {
		removeTab(indexOfTab(v));
	}

	@Override
	public void scrollBy(int x, int y) {
		if (scrollViewH != null)
			scrollViewH.scrollBy(x, y);
		else if (scrollViewV != null)
			scrollViewV.scrollBy(x, y);
	}

	@Override
	public void scrollTo(int x, int y) {
		if (scrollViewH != null) {
			AH.setWH(scrollViewH, -1, -2);
			scrollViewH.scrollTo(x, y);
		} else if (scrollViewV != null)
			scrollViewV.scrollTo(x, y);
	}

	public void selectTab(View v) {
		selectTab(getTabIndex(ll.indexOfChild(v)));
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
		// A null background also removes the bottom divider line and drops the reference to it.
		if (background == null) {
			// Remove the divider
			removeView(bl);
			bl = null;
		}
	}

	public void setOnSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {
		this.onSizeChangeListener = onSizeChangeListener;
	}

	/**
	 * This setter and setUseSeparators affect only separators made afterwards by getSeparator;
	 * existing ones keep their look.
	 */
	public void setSmallSeparator(boolean smallSeparator) {
		this.smallSeparator = smallSeparator;
	}

	public void setUseSeparators(boolean useSeparators) {
		this.useSeparators = useSeparators;
	}

	public void removeTab(int index) {
		if (index > -1) {
			// The separator after the tab is removed first, so the tab's own index 2n is still
			// correct for the second removal.
			ll.removeViewAt(index * 2 + 1);
			ll.removeViewAt(index * 2);
		}
	}

	/**
	 * Also scrolls the tab to visible
	 */
	public void selectTab(final int position) {
		selectTab(position, true);
	}

	/**
	 * Optionally also scrolls the tab to visible
	 */
	public void selectTab(final int position, boolean scrollToVisible) {
		if (position >= getTabCount())
			return;
		int j = 0;
		// The loop visits only the even children, which are the tabs, with j counting tab
		// positions.
		for (int i = 0; i < ll.getChildCount(); i += 2, j++) {
			ll.getChildAt(i).setSelected(j == position);
		}

		if (scrollToVisible) {
			final View tv = ll.getChildAt(position * 2);
			if (scrollViewV != null) {
				int height = tv.getMeasuredHeight();
				// This centers the tab, e.g. a tab at top 300 with height 100 in a 400-high view
				// gives 300 - 200 + 50 = 150.
				int scrollPos = tv.getTop() - getHeight() / 2 + height / 2;
				scrollViewV.smoothScrollTo(getScrollX(), scrollPos);
			} else {
				int width = tv.getMeasuredWidth();
				int scrollPos = tv.getLeft() - getWidth() / 2 + width / 2;
				scrollViewH.smoothScrollTo(scrollPos, getScrollX());
			}
		}
	}

}
