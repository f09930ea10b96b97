package com.solvelin.appsupport.adapter.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;

/**
 * Thumb with name and icon.
 */
public class ThumbItem extends Item {
	/**
	 * Serial version UID for ThumbItem.
	 */
	private static final long serialVersionUID = 917592839547211339L;

	/**
	 * <p>[optional] Icon set by int id</p>
	 * <p>Higher priority. Takes over icon.</p>
	 */
	public int iconResId = android.R.drawable.ic_menu_edit;
	/**
	 * <p>[optional] Icon set by Drawable</p>
	 * <p>[optional] Lower priority than iconResId if both used</p>
	 */
	@Deprecated
	public transient Drawable icon = null;

	/**
	 * Default constructor.
	 */
	public ThumbItem() {}
	/**
	 * Constructor with parcel.
	 * @param in
	 */
    protected ThumbItem(Parcel in) {
        readFromParcel(in);
    }
	/**
	 * Constructor with name, checked status and icon.
	 * @param name
	 * @param checked
	 * @param icon
	 */
	public ThumbItem(String name, boolean checked, Drawable icon) {
		super(name, checked);
		this.icon = icon;
		this.iconResId = 0;
	}
	/**
	 * Constructor with name, checked status and icon id.
	 * @param name
	 * @param checked
	 * @param iconResId
	 */
	public ThumbItem(String name, boolean checked, int iconResId) {
		super(name, checked);
		this.iconResId = iconResId;
	}

	/**
	 * Gets the icon of the ThumbItem.
	 * @param context The context in which the call is being made.
	 * @return The icon of the ThumbItem. If an iconResId is set, it returns the iconResId. Otherwise, it returns
	 * the icon.
	 */
	public Object getIcon(Context context) {
		// iconResId wins whenever it is positive. It defaults to ic_menu_edit; the Drawable
		// constructor sets it to 0 so that the given Drawable is returned unless iconResId is
		// later set above 0.
		if(iconResId > 0) {
			return iconResId;
		}
		// Returns null when no Drawable was set. The Object result is either an Integer id or a
		// Drawable, so callers must check its type.
		return icon;
	}

}
