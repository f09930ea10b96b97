package com.solvelin.appsupport.adapter.item;

import android.os.Parcel;

import java.io.Serializable;

/**
 * Named item of a list or tab bar, with its selection state.
 */
public class Item implements Serializable {
	/**
	 * Serial version UID for Item.
	 */
	private static final long serialVersionUID = -5935605872433041078L;

	/**
	 * Name shown for the item.
	 */
	public String name;
	/**
	 * Whether the item is selected (checked).
	 */
	public boolean selected = false;
	/**
	 * Set to ask the list to scroll to this item; the adapter clears it once shown.
	 */
	public boolean focus = false;

	/**
	 * Default constructor.
	 */
	public Item() {}
	/**
	 * Constructor with name and checked status.
	 * @param name
	 * @param checked
	 */
	public Item(String name, boolean checked) {
		this.name = name;
		this.selected = checked;
	}

	/**
	 * Reads the name, then the selected flag as a byte.
	 * @param in
	 */
	protected void readFromParcel(Parcel in) {
		name = in.readString();
		selected = in.readByte() != 0;
	}
}
