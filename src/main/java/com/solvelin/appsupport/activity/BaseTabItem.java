/*
 * A tab's document: it owns one content view built by createView and attaches that view to a
 * holder ViewGroup, and a tab shows as selected by having the only visible view. rebuildViews must
 * run before setSelected, because setSelected throws while no view exists. destroy detaches the
 * view and drops every reference.
 */
package com.solvelin.appsupport.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import com.solvelin.appsupport.adapter.item.ThumbItem;

@Deprecated
public class BaseTabItem<TF extends TabbedBaseContentFragment<? extends BaseTabItem<?>,
		?, ? extends TabbedContentBaseActivity<?, ?, ?, ?, ?>>>
		extends ThumbItem {
	/**
	 * document view
	 */
	protected View view;
	/**
	 * document view parent
	 */
	protected ViewGroup parentView;
	public TF frag;
	public Context ct;
	public TabbedContentBaseActivity<?, ?, ?, ?, ?> activity;

	public BaseTabItem(final TF frag, final String name) {
		this.frag = frag;
		// The fragment's activity is cast to the tabbed activity type and also kept as the Context
		// used to create views.
		ct = activity = (TabbedContentBaseActivity<?, ?, ?, ?, ?>) frag.activity;
		this.name = name;
	}

	public View createView() {
		EditText et = new EditText(ct);
		et.setText("Sample content\nfor " + name);
		return et;
	}

	public void destroy() {
		if (parentView != null) {
			parentView.removeView(view);
			parentView = null;
		}
		ct = null;
		frag = null;
		view = null;
		activity = null;
	}

	public View getView() {
		return view;
	}

	protected ViewGroup.LayoutParams getViewLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * By default, when viewing a single tab, all others need to be set invisible
	 */
	protected boolean isViewVisible() {
		return selected;
	}

	public void rebuildViews(final ViewGroup parentView) {
		rebuildViews(parentView, false);
	}

	@Override
	public void setSelected(boolean selected) {
		// Callers must build the view first through rebuildViews.
		if (view == null)
			throw new Error("invalid view=" + view);
		this.selected = selected;
		setVisibility(isViewVisible());
	}

	public void setVisibility(final boolean visible) {
		if (view != null)
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void rebuildViews(final ViewGroup parentView, final boolean toBegin) {
		// Any earlier view is detached, so a rebuild does not leave two copies in the holder.
		if (view != null && view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		view = createView();
		if (view == null)
			throw new Error("invalid view=" + view);
		final ViewParent currentParentView = view.getParent();
		// With a null parentView argument, the new view's own parent, if it has one, is adopted;
		// otherwise the argument is used.
		this.parentView = parentView == null
                && currentParentView != null ? (ViewGroup) currentParentView
				: parentView;
		if (this.parentView != null
                && this.parentView != currentParentView) {
            if (currentParentView != null)
                ((ViewGroup) currentParentView).removeView(view);
            // toBegin inserts at index 0; otherwise the view is appended after the existing
            // children.
            this.parentView.addView(view, toBegin ? 0 : this.parentView.getChildCount(),
					getViewLayoutParams());
        }
		// Reapplies the stored selection so that the new view gets the right visibility.
		setSelected(selected);
	}
}
