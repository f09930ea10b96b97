/*
 * Wraps one toolbar menu item. It stores a label, given either as a string or as a resource, an
 * icon resource and listeners, and it creates the real MenuItem only when added to a Menu. The
 * expected order is: onBeforeAddToSubMenu stores the context, toolbar, top item id and parent;
 * addToSubMenu builds menuItem, shows it always as an action and sets its icon; then
 * onAddedToSubMenu applies visibility, the click listener and the created callback.
 * setMenuActionView installs expand and collapse handling that hides the sibling items of a
 * MenuBuilder and places an inflated action view on the toolbar. The stored-value methods return
 * defaults here and can be overridden.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.DH;
import com.zalvotec.debug.D;

import java.util.ArrayList;

/**
 * A {@link MenuItem} button menu
 * Creates top toolbar icon or action menu
 */
public class ButtonMenu {

    /**
     * A tint of 0 selects tinting from the theme attribute, so a literal color value of 0 (fully
     * transparent black) cannot be requested as a tint.
     */
    public static final int AUTO_TINT = 0;

    /**
     * A static counter shared by every instance of this class and its subclasses; each
     * construction takes the current value for menuItemId and increments it.
     */
    protected static int UNIQUE_ID = 1;

    /**
     * The desired visibility is kept separately, so setVisible works before menuItem exists and
     * collapsing an action view can restore each item to its own state.
     */
    protected boolean isVisible = true;

    /**
     * When label is non-null it wins over labelRes in both buildMenuItem and getLabel.
     */
    public int labelRes;
    public String label;

    protected int iconRes;

    protected MenuItem.OnMenuItemClickListener onMenuItemClickListener;
    protected OnMenuItemCreatedListener onMenuItemCreatedListener;

    // vars set from outside
    protected Context context;       // Set before onAddedToSubMenu()
    protected MenuToolbar toolbar; // Set before onAddedToSubMenu()
    protected int topMenuItemId;       // Set before onAddedToSubMenu()
    protected Menu parent;
    /**
     * Defaults to 0, which is AUTO_TINT, until something assigns a color.
     */
    protected int tint;

    // vars set from inside
    protected MenuItem menuItem;

    protected View actionView;
    protected int menuItemId = UNIQUE_ID++;   // Unique per instance, used as the menu item id

    // Settings
    String dbName;

    /**
     * Becomes true when the click listener installed by setMenuActionView expands the action view.
     */
    boolean expanded = false;
    MenuItemCompat.OnActionExpandListener onActionExpandListener;

    /**
     * Every public constructor goes through this one; a string label makes labelRes 0, and a
     * resource label makes label null.
     */
    private ButtonMenu(int labelRes, String label, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener onMenuItemCreatedListener) {
        this.labelRes = labelRes;
        this.label = label;
        this.iconRes = iconRes;

        this.onMenuItemClickListener = onMenuItemClickListener;
        this.onMenuItemCreatedListener = onMenuItemCreatedListener;
    }

    public ButtonMenu(String label, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
        this(label, iconRes, onMenuItemClickListener, null);
    }

    public ButtonMenu(String label, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener onMenuItemCreatedListener) {
        this(0, label, iconRes, onMenuItemClickListener, onMenuItemCreatedListener);
    }

    public ButtonMenu(int labelRes, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener onMenuItemCreatedListener) {
        this(labelRes, null, iconRes, onMenuItemClickListener, onMenuItemCreatedListener);
    }

    /**
     * @param tint AUTO_TINT to tint by the tintAttr attribute, or a tint color
     */
    public static Drawable getMenuItemIcon(Context context, int iconRes, int tint, int tintAttr) {

        // An iconRes of 0 or below yields null, and setMenuItemIcon(Drawable) ignores null, so the
        // item keeps no icon.
        if (iconRes > 0) {
            Drawable d;
            // For example, a tint of 0 takes the theme color from tintAttr, while any non-zero
            // color such as Color.RED is applied directly.
            if (tint != AUTO_TINT) {
                d = DH.getTintedDrawable(context, iconRes, tint);
            } else {
                d = DH.getAttrTintedDrawable(context, iconRes, tintAttr);
            }

            return d;
        }

        return null;
    }

    protected int getTintAttr() {
        return R.attr.drawableTintMenuDropdown;
    }

    /**
     * Only c and subMenu are used here. The icon comes from setMenuItemIcon(c), which reads the
     * iconRes field.
     */
    public void addToSubMenu(Context c, MenuBuilder mb, Menu m, MenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
        addMenuItem(c, subMenu, iconRes);
    }

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    /**
     * Called before being added to a menu
     */
    public void onBeforeAddToSubMenu(Context c, MenuToolbar toolbar, int topMenuItemId, Menu parent) {
        // An Error is thrown at once for a null context, because getActivity later casts this
        // field to BaseActivity.
        if (c == null) {
            throw new Error("Invalid context=" + c);
        }
        this.context = c;
        this.toolbar = toolbar;
        this.topMenuItemId = topMenuItemId;
        this.parent = parent;
    }

    /**
     * Must run after addToSubMenu, because menuItem is dereferenced here without a null check.
     */
    public void onAddedToSubMenu(Context c, MenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
        menuItem.setVisible(isVisible);
        setOnMenuItemClickListener(c, topMenuItemId);
        if (onMenuItemCreatedListener != null) {
            onMenuItemCreatedListener.onMenuItemCreated(menuItem, actionView);
        }
    }

    /**
     * c and topMenuItemId are not used in this version. A null listener leaves the item's existing
     * click listener in place.
     */
    protected void setOnMenuItemClickListener(Context c, int topMenuItemId) {
        if (onMenuItemClickListener != null) {
            menuItem.setOnMenuItemClickListener(onMenuItemClickListener);
        }
    }

    protected void addMenuItem(Context c, Menu subMenu, int iconRes) {
        menuItem = buildMenuItem(subMenu);
        // SHOW_AS_ACTION_ALWAYS puts the item directly on the toolbar as an icon instead of in the
        // overflow menu.
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        setMenuItemIcon(c);
    }

    protected Drawable getMenuItemIcon(Context c) {
        return getMenuItemIcon(c, iconRes, tint, getTintAttr());
    }

    protected void setMenuItemIcon(Context c) {
        // The icon tinted by getMenuItemIcon(Context), which subclasses may override.
        setMenuItemIcon(getMenuItemIcon(c));
    }

    /**
     * A null drawable leaves the current icon unchanged.
     */
    protected void setMenuItemIcon(Drawable d) {
        if (d != null) {
            menuItem.setIcon(d);
        }
    }

    protected void setMenuItemIcon(int iconRes) {
        if (iconRes != 0) {
            menuItem.setIcon(iconRes);
        }
    }

    /**
     * menuItemId is the item id, so toolbar.findViewById(topMenuItemId) can later find the view
     * for a top-level item.
     */
    protected MenuItem buildMenuItem(Menu menu) {
        if (label != null) {
            return menu.add(Menu.NONE, menuItemId, Menu.NONE, label);
        } else {
            return menu.add(Menu.NONE, menuItemId, Menu.NONE, labelRes);
        }

    }

    public String getLabel(Context c) {
        if (label != null) return label;

        return c.getString(labelRes);
    }

    protected void setMenuActionView(Context c, MenuBuilder mb, Menu m, MenuItem menuItem, int menuActionViewLayoutRes) {
        // The layout is inflated with no parent, so its root layout parameters are not applied
        // until the toolbar adds the view.
        setMenuActionView(mb, menuItem, LayoutInflater.from(c).inflate(menuActionViewLayoutRes, null));
    }

    protected void setMenuActionView(MenuBuilder mb, MenuItem item, View v) {
        // On expand, every sibling in mb.subitems is hidden and the action view and back icon are
        // shown. On collapse, each sibling gets back its own isVisible flag rather than simply
        // true.
        onActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                D.w();
                for (ButtonMenu bm : mb.subitems) {
                    bm.menuItem.setVisible(false);
                }

                mb.toolbar.addView(actionView);
                mb.toolbar.setActionBackIconVisibility(true);

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                D.w();
                for (ButtonMenu bm : mb.subitems) {
                    bm.menuItem.setVisible(bm.isVisible);   // Only make visible if supposed to be visible
                }
                mb.toolbar.removeView(actionView);
                mb.toolbar.setActionBackIconVisibility(false);

                return true;
            }
        };

        // Expand the action view on click
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                expanded = true;

                onActionExpandListener.onMenuItemActionExpand(menuItem);

                mb.toolbar.onActionExpandListener = onActionExpandListener;

                return true;
            }
        });

        // The inflated layout must contain R.id.menu_action_text; without it tv is null and
        // setText throws.
        TextView tv = v.findViewById(R.id.menu_action_text);
        tv.setText(item.getTitle());
        // actionView is assigned after the listeners are created, but they read the field only
        // when they run, so by then it holds this view.
        this.actionView = v;
    }

    /**
     * The flag is stored even when no item exists yet, and onAddedToSubMenu applies it later.
     */
    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
        if (menuItem != null) menuItem.setVisible(isVisible);
    }

    public View getView() {
        return null;
    }

    protected boolean hasDbSubItems() {
        return false;
    }

    ArrayList<? extends ButtonMenu> getDbSubItems() {
        return null;
    }

    void showMessage(String msg) {
        getActivity().showMessage(msg, true);
    }

    BaseActivity getActivity() {
        // Throws ClassCastException unless the context given to onBeforeAddToSubMenu is a
        // BaseActivity.
        return (BaseActivity) context;
    }

    /**
     * Null means there is no value to store; setDbValue does nothing in this version.
     */
    protected String getDbValue() {
        return null;
    }

    protected void setDbValue(String v) {
        // not implemented
    }

    public interface OnMenuItemCreatedListener {
        void onMenuItemCreated(MenuItem menuItem, View actionView);
    }

}
