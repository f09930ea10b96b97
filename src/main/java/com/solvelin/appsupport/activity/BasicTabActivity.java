/*
 * Activity base that pairs a tab fragment with a drawer fragment. It exposes the fragment under
 * its tab type, shows the document menu while tabs are open, closes the current tab from that
 * menu, and opens the drawer when no tabs exist.
 */
package com.solvelin.appsupport.activity;

import android.content.Intent;
import android.view.MenuItem;

import com.solvelin.appsupport.R;
import com.zalvotec.debug.D;

public abstract class BasicTabActivity<T extends BasicTab<?>, TF extends BasicTabFragment<T, ? extends BasicTabActivity<?, ?, ?>>, DF extends BasicDrawerFragment<?>> extends BasicActivity<TF, DF> {

    public TF frag;

    @Override
    protected void initFragment() {
    	super.initFragment();
    	// This field shadows the superclass frag with the narrower TF type, and is valid only
    	// after super.initFragment has assigned the superclass field.
    	frag = (TF)super.frag;
    }
	
	@Override
	protected void inflateMenu() {
		if (frag.tabs.size() > 0) {
			getMenuInflater().inflate(R.menu.menu_document, menu_2);
		} else {
			super.inflateMenu();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = false;
		if (item.getItemId() == R.id.actionClose) {
			frag.closeCurrentTab();
			rv = true;
		} else {
			rv = super.onOptionsItemSelected(item);
		}
		return rv;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After any returning activity result, an empty tab list opens the drawer if the drawer
		// fragment allows it.
		if (frag.tabs.size() == 0) {
			if (fragDrawer.canOpenDrawerOnAppStart()) {
				D.w( "opening drawer" );
				fragDrawer.openDrawer();
			}
		}
	}
	
	@Override
	protected boolean canReopenDrawerOnStart() {
		return fragDrawer != null && frag.tabs != null && fragDrawer.canOpenDrawerOnAppStart() && frag.tabs.size() == 0;
	}
	
}
