/*
 * A tab item that owns one content view inside a parent ViewGroup, shown or hidden by the
 * inherited selected flag. rebuildViews must run before setSelected, which uses view directly;
 * destroy detaches the view and drops all references.
 */
package com.solvelin.appsupport.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.solvelin.appsupport.helper.AH;

public class BasicTab<F extends BasicTabFragment<? extends BasicTab<?>, ? extends BasicTabActivity<?, ?, ?>>> extends ThumbItem {
	
	public F frag;
	public BasicTabActivity<?, ?, ?> activity; // allow cast in case activity uses more custom params
	public Context ct;
	
	protected View view;
	protected ViewGroup parentView;
	
	@SuppressWarnings("unchecked")
	public BasicTab(F frag, String title) {
		this.frag = frag;
		this.activity = (BasicTabActivity<?, ?, ?>)frag.activity;
		this.ct = frag.activity;
		this.name = title;
	}

	
    /**
     * Creates a fresh view on every call, for example when the fragment view is recreated, and
     * reapplies the current selection to it.
     */
    public void rebuildViews(ViewGroup parentView) {
    	this.parentView = parentView;
    	view = createView();
    	
		if (parentView != null) {
			parentView.addView(view);
			AH.setWH(view, -1f, -1f);
		}
    	
    	setSelected(selected);
    }
    
    public void setSelected(boolean on) {
    	selected = on;
    	view.setVisibility(selected ? View.VISIBLE : View.GONE);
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
    
	/**
	 * Default content for subclasses that don't override it: an EditText naming the tab.
	 */
	public View createView() {
		EditText et = new EditText(ct);
		et.setText("Sample content\nfor "+name);
		return et;
	}

}
