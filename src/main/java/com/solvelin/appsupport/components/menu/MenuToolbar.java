package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.RH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

/**
 * A toolbar-like widget with support for automatically displaying a menu specified as MenuBuilder instance
 */
public class MenuToolbar extends Toolbar {

	public int backIconRes = R.drawable.baseline_close_24;
	protected View.OnClickListener onBackClickListener;
	Runnable onViewCreatedListener, onMenuShownListener;
	BaseActivity activity;

	public MenuToolbar(Context context) {
		super(context);
	}

	public MenuToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** collapses all menus that don't fit */
	public static void collapseMenu(MenuBuilder mb) {
		int n = mb.size();
		// ni is the last bar slot, kept for the More menu, and adds is n - maxItems. With maxItems
		// 5 and 8 items, ni is 4 and adds is 3. Every visible item from index 4 up to the More
		// menu moves into it, which leaves 5 slots.
		int ni = mb.maxItems - 1;
		int adds = n - 1 - ni;
		if (adds > 0) {
			ButtonMenu last = mb.subitems.get(n - 1);
			MoreSubMenu nm;
			// reuse the last "More" menu if present
			if (last instanceof MoreSubMenu)
				nm = (MoreSubMenu) last;
			else {
				nm = new MoreSubMenu();
				mb.add(nm);
			}
			// move the visible items that don't fit into nm
			int i2 = 0;
			// The bound is read again on each pass because remove shrinks the list. The last entry
			// is always nm, so it is never scanned. Moved items keep their order at the front of
			// nm. Hidden items stay in place and only advance i.
			for (int i = ni; i < mb.size() - 1; ) {
				ButtonMenu bm = mb.get(i);
				if (bm == nm)
					throw new Error("Invalid state: Can not move More menu into itself");
				if (!bm.isVisible) {
					i++;
					continue;
				}
				// move
				mb.remove(i);
				nm.add(i2++, bm);
			}
		}
	}

	/**
	 * Extraction repeats until a pass changes nothing, because extracted items can themselves be
	 * expandable submenus. Whatever still overflows is then collapsed into More.
	 */
	protected static void expandMenu(MenuBuilder mb) {
		// extract submenus while they fit
		while (extractSubMenus(mb))
			;
		// collapse menus if any left
		collapseMenu(mb);
		mb.updateAfterItemsToggledVisibility();
	}

	/** expands submenu items to current menu */
	protected static boolean extractSubMenus(MenuBuilder mb) {
		int n = mb.size();
		boolean ok = false;
		// n is refreshed after each step. The scan stops once the list already holds more than
		// maxItems.
		for (int i = 0; i < mb.maxItems && i < n; n = mb.size(), i++) {
			if (n > mb.maxItems)
				break;
			ButtonMenu bm = mb.get(i);
			if (!(bm instanceof SubMenu) || !((SubMenu) bm).expandable) {
				continue;
			}

			SubMenu submenu = (SubMenu) bm;
			int n2 = submenu.size();
			// space needed for the submenu items plus separators
			int n3 = n2 + (canAddSeparator(mb, i) && !mb.isSeparator(i + 1) ? 2 : 1);
			// For example, with maxItems 6, 3 items and a 2-item submenu with room for a
			// separator, n3 is 4. Since 3 + 4 - 1 = 6, the submenu fits and is expanded.
			if (n2 > 0 && n + n3 - 1 <= mb.maxItems) { // - 1 because removing submenu
				mb.remove(i);
				// separator before submenu
				if (addSeparator(mb, i))
					i++;
				// add items from submenu
				for (int j = 0; j < n2; j++) {
					bm = submenu.get(j);
					// Spinner check items without an icon get numbered icons 1 to 6 by position,
					// and later ones reuse the submenu's icon. The icon stays set on the item.
					if (submenu instanceof AbstractSpinnerMenu
							&& bm instanceof CheckMenu
							&& bm.iconRes == 0) {
						CheckMenu cb = (CheckMenu) bm;
						if (j == 0)
							cb.setIcon(R.drawable.baseline_counter_1_24);
						else if (j == 1)
							cb.setIcon(R.drawable.baseline_counter_2_24);
						else if (j == 2)
							cb.setIcon(R.drawable.baseline_counter_3_24);
						else if (j == 3)
							cb.setIcon(R.drawable.baseline_counter_4_24);
						else if (j == 4)
							cb.setIcon(R.drawable.baseline_counter_5_24);
						else if (j == 5)
							cb.setIcon(R.drawable.baseline_counter_6_24);
						else
							cb.setIcon(submenu.iconRes);
					}
					// i advances with each insert, so it ends just after the inserted items, where
					// the trailing separator goes.
					mb.add(i++, bm);
				}
				// separator after submenu
				if (canAddSeparator(mb, i))
					if (addSeparator(mb, i))
						i++;
				n = mb.size();
				ok = true;
			}

		}
		// This is true if any submenu was extracted, and expandMenu loops until it is false.
		return ok;
	}

	/** can add separator in parent menu
	 * @param mb
	 * @param x
	 * @return true if x is inside the menu (but not first), the item isn't a separator and the previous item isn't a separator. */
	protected static boolean canAddSeparator(MenuBuilder mb, int x) {
		int n = mb.size();
		// A separator is never placed at index 0 or at the end, and never next to another
		// separator.
		return x > 0 && x < n
				&& !mb.isSeparator(x)
				&& !mb.isSeparator(x - 1);
	}

	/** adds separator at position x in parent menu
	 * @param mb
	 * @param x
	 * @return true if the separator was added. */
	protected static boolean addSeparator(MenuBuilder mb, int x) {
		if (canAddSeparator(mb, x)) {
			mb.add(x, new SeparatorMenu());
			return true;
		} else
			return false;
	}

	public void showMenu(final Context context, final MenuBuilder mb, final boolean wrapMenu, final OnClickListener onBackClickListener) {
		showMenu(context, mb, wrapMenu, true, onBackClickListener);
	}

	/**
	 * @param mb
	 * @param wrapMenu wrap menu to width
	 * @param expandMenu extract submenus and collapse the items that don't fit
	 */
	public void showMenu(final Context context, final MenuBuilder mb, final boolean wrapMenu, final boolean expandMenu, final OnClickListener onBackClickListener) {
		// This must run first because it sets or clears the navigation icon, which decides below
		// whether a slot is reserved for it.
		setBackIcon(onBackClickListener);
		int btnWidth = DIM.px(context, 48);
		int w = getWidth();
		// A width of 0 means the toolbar is not laid out yet, so no menu is built.
		if (w == 0) {
			A.sendNonFatalException(new Error("skipped showMenu because w=" + w));
			D.wc("skipped showMenu because w=" + w);
			return;
		}
		// For example, 1080 px at density 3 gives 144 px buttons, so 7 slots, or 6 when a
		// navigation icon is shown.
		mb.maxItems = w / btnWidth;
		// remove one for back button!
		if (getNavigationIcon() != null)
			mb.maxItems--;

		if (expandMenu) {
			// With maxItems 0, collapseMenu would start scanning at index -1.
			if (mb.maxItems > 0)
				expandMenu(mb);
			else
				D.e("Warning: menu not expanded because mb.maxItems=" + mb.maxItems);
		}
		// update menu
		if (wrapMenu) {
			AH.setWidth(this, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		showMenu(context, mb);
	}

	public void showMenu(Context context, MenuBuilder mb) {
		Menu m = getMenu();
		// The menu is rebuilt from scratch, and onViewCreatedListener runs after every rebuild.
		m.clear();
		mb.addToMenu(context, m, this);
		if (onViewCreatedListener != null)
			onViewCreatedListener.run();
	}

	public interface MenuBuilderGetter {
		public MenuBuilder getMenuBuilder();
	}

	MenuBuilderGetter menuBuilderGetter;
	RelativeLayout holder;
	boolean wrapInCenter, reset;

	/**
	 * Show menu asynchronously after layout size change to get the correct size of the toolbar
	 * @param menuBuilderGetter menu builder may change after layout update
	 * @param holder which will contain this toolbar
	 * @param wrapInCenter wrap toolbar menu (and holder) to show in center
	 * @param reset reset holder content before attaching this view
	 */
	public void showMenuAsync(MenuBuilderGetter menuBuilderGetter, RelativeLayout holder, boolean wrapInCenter, boolean reset, OnClickListener onBackClickListener, Runnable onMenuShownListener) {
		if (holder == null)
			throw new Error("invalid holder=" + holder);
		// save params for later
		this.menuBuilderGetter = menuBuilderGetter;
		this.holder = holder;
		this.wrapInCenter = wrapInCenter;
		this.reset = reset;
		this.onBackClickListener = onBackClickListener;
		this.onMenuShownListener = onMenuShownListener;
		// If the toolbar already has a size, the menu is shown now; otherwise onSizeChanged shows
		// it once a size arrives.
		D.w("getWidth()=" + getWidth());
		D.w("getHeight()=" + getHeight());
		// otherwise showMenuAsyncAfterSizeChanged will be triggered in onSizeChanged
		if (getWidth() != 0 && getHeight() != 0)
			showMenuAsyncAfterSizeChanged();
	}

	@Override
	protected void onSizeChanged(int w1, int h1, int w2, int h2) {
		super.onSizeChanged(w1, h1, w2, h2);

		// holder stays set after showMenuAsync, so every later size change ensures the toolbar is
		// attached and rebuilds the menu for the new width.
		if (holder != null)
			showMenuAsyncAfterSizeChanged();
	}

	public void showMenuAsyncAfterSizeChanged() {
		D.w();
		if (holder == null)
			throw new Error("invalid holder=" + holder);
		if (wrapInCenter)
			holder.setGravity(Gravity.CENTER_HORIZONTAL);
		if (reset)
			holder.removeAllViews();
		// attach toolbar to holder
		if (getParent() != holder)
			holder.addView(this, 0);
		AH.setWidth(this, LinearLayout.LayoutParams.MATCH_PARENT);
		// showMenu asynchronously
		showMenuAsync(menuBuilderGetter, wrapInCenter, onBackClickListener);
	}

	public void showMenuAsync(final MenuBuilderGetter menuBuilderGetter, final boolean wrapMenu, final OnClickListener onBackClickListener) {
		D.w();
		// This is posted so it runs after pending layout. The builder is fetched when the task
		// runs, because it may change meanwhile.
		post(new Runnable() {
			@Override
			public void run() {
				D.w();
				showMenu(getContext(), menuBuilderGetter.getMenuBuilder(), wrapMenu, onBackClickListener);
				if (onMenuShownListener != null) {
					// The listener is cleared before it runs, so it fires once per showMenuAsync
					// call.
					Runnable r = onMenuShownListener;
					onMenuShownListener = null;
					r.run();
				}
			}
		});
	}

	public void setActionBackIconVisibility(boolean visible) {
		// Visible shows the arrow. Otherwise backIconRes is shown when a back listener exists, and
		// no icon when none does.
		if (visible || onBackClickListener != null)
			if (visible)
				setNavigationIcon(R.drawable.baseline_arrow_back_24);
			else
				setNavigationIcon(backIconRes);
		else
			setNavigationIcon(null);
	}

	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	public void setOnViewCreatedListener(Runnable onViewCreatedListener) {
		this.onViewCreatedListener = onViewCreatedListener;
	}

	public View.OnClickListener getOnBackClickListener() {
		return onBackClickListener;
	}
	public void setOnBackClickListener(OnClickListener onBackClickListener) {
		this.onBackClickListener = onBackClickListener;
	}

	public void setBackIcon(OnClickListener onBackClickListener) {
		this.onBackClickListener = onBackClickListener;
		setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A pending action-expand listener takes the back press and is dropped after one
				// use. onBackClickListener is read at click time, so later changes to it apply.
				if (onActionExpandListener != null) {
					onActionExpandListener.onMenuItemActionCollapse(null);
					onActionExpandListener = null;
				} else
					MenuToolbar.this.onBackClickListener.onClick(v);
			}
		});
		setActionBackIconVisibility(false);
	}

	public MenuItemCompat.OnActionExpandListener onActionExpandListener;

	public void setMultilineSubtitle(CharSequence s) {
		super.setSubtitle(s);
		TextView subtitleTextView = null;
		try {
			// Toolbar's private subtitle view is read by reflection after super.setSubtitle. Any
			// failure is printed and the remaining steps are skipped, but the subtitle text stays
			// set.
			subtitleTextView = (TextView) RH.getField(Toolbar.class, this, "mSubtitleTextView");
			subtitleTextView.setSingleLine(false);
			AH.setHeight(this, LinearLayout.LayoutParams.WRAP_CONTENT);
			int px = DIM.px(16);
			subtitleTextView.setPadding(0, px, 0, px);
		} catch (Throwable exc) {
			exc.printStackTrace();
		}
	}
}
