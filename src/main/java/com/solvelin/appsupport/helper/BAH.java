/*
 * Builds views and attaches them to the activity's top container, which must be an AppBarLayout.
 * insertTabLayout creates a TabLayout and puts it inside the toolbar in landscape; otherwise it
 * goes into the container, first or last depending on tabsOnTop(). The new layout starts hidden
 * with scrollable, centered, inline and transparent settings. insertTasksListView appends a
 * vertical block holding an "Opened" title and a ListView, and returns the list.
 */
package com.solvelin.appsupport.helper;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivity;
import com.solvelin.appsupport.components.ListView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.zalvotec.debug.DIM;

public class BAH
{
	public static TabLayout insertTabLayout(TabbedBaseActivity ca)
	{
		// onTop decides both the indicator gravity and whether the tabs become the container's
		// first or last child.
		boolean onTop = ca.tabsOnTop()
		;
		@SuppressLint("RestrictedApi") ViewGroup topToolbarContainer = ca.findViewById(R.id.top_container);
		// A missing view also fails this check because null is never an instance, so both cases
		// throw Error rather than an Exception.
		if (!(topToolbarContainer instanceof AppBarLayout))
			throw new Error("Not AppBarLayout: topToolbarContainer=" + topToolbarContainer);
		Toolbar toolbar = ca.findViewById(R.id.toolbar);

		TabLayout tl = new TabLayout(ca);
		// Giving the layout R.id.tabsLayout lets other code find it with findViewById.
		tl.setId(R.id.tabsLayout);

		if (onTop)
			tl.setSelectedTabIndicatorGravity(TabLayout.INDICATOR_GRAVITY_TOP);

		// The custom height is in pixels; otherwise the tabs take WRAP_CONTENT height in both
		// placements below.
		int hei = ca.useCustomToolbarHeight() ? ca.getToolbarHeightPx() : ViewGroup.LayoutParams.WRAP_CONTENT;
		// In landscape the tabs go inside the toolbar, otherwise into the top container
		if (AH.isLandscapeOrientation(ca))
			toolbar.addView(tl, ViewGroup.LayoutParams.MATCH_PARENT, hei);
		else
			topToolbarContainer.addView(tl, onTop ? 0 : topToolbarContainer.getChildCount(),
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hei));

		// Set custom default tab layout settings:
		tl.setVisibility(View.GONE); // On start
		// Centered gravity with scrollable mode keeps a few tabs centered while many tabs scroll
		// sideways instead of being squeezed.
		tl.setTabGravity(TabLayout.GRAVITY_CENTER);
		tl.setTabMode(TabLayout.MODE_SCROLLABLE);
		tl.setInlineLabel(true);
		tl.setBackgroundColor(Color.TRANSPARENT);

		return tl;
	}

	public static ListView<View> insertTasksListView(TabbedBaseActivity ca)
	{
		@SuppressLint("RestrictedApi")
		ViewGroup topToolbarContainer = ca.findViewById(R.id.top_container);
		if (!(topToolbarContainer instanceof AppBarLayout))
			throw new Error("Not AppBarLayout: topToolbarContainer=" + topToolbarContainer);
		LinearLayout vLayout = new LinearLayout(ca);
		// Only the left edge is padded, so the title and list are inset while their right edges
		// stay flush.
		vLayout.setPadding(DIM.px(16f), 0, 0, 0);
		vLayout.setOrientation(LinearLayout.VERTICAL);
		TextView tvTitle = new TextView(ca);
		tvTitle.setText("Opened");
		vLayout.addView(tvTitle);
		ListView<View> tlv = new ListView<>(ca);
		vLayout.addView(tlv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Adding at getChildCount() makes this block the last child, below whatever the container
		// already holds, including tabs added at the end.
		topToolbarContainer.addView(vLayout, topToolbarContainer.getChildCount(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return tlv;
	}
}
