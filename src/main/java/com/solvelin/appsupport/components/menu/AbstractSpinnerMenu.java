package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.MenuItem;

import com.solvelin.appsupport.R;

import java.util.ArrayList;

/**
 * checkMenus and values are parallel lists. An index into one is valid for the other, so both are
 * only appended together in add.
 */
public class AbstractSpinnerMenu<T> extends SubMenu {
  private ArrayList<CheckMenu> checkMenus = new ArrayList<CheckMenu>();
  /** True to use icon from selected submenu item into SubMenu top button
   */
  private boolean useIconFromSelectedItem = false;
  private ArrayList<T> values = new ArrayList<T>();
  private OnItemSelectedListener<T> onItemSelectedListener;
  private T selectedValue;
  CheckMenu selectedCheckMenu;

  public AbstractSpinnerMenu(String dbName, String name, int icon, T selectedValue) {
    super(name, icon);
    this.dbName = dbName;
    this.selectedValue = selectedValue;
    // Without its own icon, the top button takes the icon of the selected item.
    this.useIconFromSelectedItem = icon==0;
  }

  public AbstractSpinnerMenu(String dbName, String name, T selectedValue) {
    this(dbName, name, 0, selectedValue);
  }

  @Override
  protected boolean hasDbSubItems() {
    return false;
  }

  @Override
  protected String getDbValue() {
    // Saving requires a selected item. setDbValue with an unknown name leaves none selected.
    if(selectedCheckMenu == null)
      throw new Error("Invalid selectedCheckMenu="+ selectedCheckMenu +" for this="+ this);
    return selectedCheckMenu.dbName;
  }

  @Override
  protected void setDbValue(String value) {
    selectedCheckMenu = null;
    for(CheckMenu cm : checkMenus) {
      // Matches by dbName. At most one item stays checked unless dbNames repeat, in which case the
      // last match is selected.
      if(cm.dbName.equals(value)) {
        selectedCheckMenu = cm;
        cm.setChecked(true);
      } else {
        cm.setChecked(false);
      }
    }
    // Notifies the listener even for restored values, but only when one of them matched,
    // since indexOf gives -1 otherwise.
    if(selectedCheckMenu != null)
      onChanged();
  }

  public AbstractSpinnerMenu<T> add(String dbName, String name, T value, int icon) {
    return add(dbName, name, value, icon, icon);
  }

  public AbstractSpinnerMenu<T> add(String dbName, final String name, final T value, final int itemIcon, final int itemTint) {
    values.add(value);
    // value must be non-null. When several values equal selectedValue, the last one added becomes
    // selected.
    final boolean checked = value.equals(selectedValue);
    // If new checked item
    if(useIconFromSelectedItem && checked) {
      // Use this as main menu icon
      iconRes = itemIcon;
    }
    final CheckMenu checkMenu = new CheckMenu(dbName, name, itemIcon, itemTint, checked, null, null) {
      @Override
      protected void setOnMenuItemClickListener(final Context context, int index) {
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            // Check the item if it isn't already
            if(!item.isChecked())
              setChecked(!item.isChecked());
            // Notify click
            String msg = label +" "+ context.getString(item.isChecked() ? R.string.t_enabled : R.string.t_disabled);
            showMessage(msg);
            // Call supplied listener
            if(onMenuItemClickListener != null)
              onMenuItemClickListener.onMenuItemClick(item);
            // Skip default processing
            return true;
          }
        });
      }
    };
    // Enable listening for selection
    checkMenu.onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        selectedCheckMenu = checkMenu;
        selectedValue = value;
        // Uncheck all others
        uncheckOthers();
        // If new checked item
        if(useIconFromSelectedItem) {
          // If parent is a sub-menu
          if(checkMenu.parent instanceof android.view.SubMenu) {
            // Only a parent SubMenu has a top item whose icon can mirror the selection.
            android.view.SubMenu parent = (android.view.SubMenu) checkMenu.parent;
            MenuItem pmi = parent.getItem();
            // Apply new selected icon
            pmi.setIcon(item.getIcon());
          }
        }
        // Notify change
        onChanged();
        // Allow default processing so this can set the checked state
        return false;
      }
    };
    checkMenus.add(checkMenu);
    super.add(checkMenu);
    // No onChanged here, so building the menu never notifies the listener.
    if(checked) {
      // Preselect
      selectedCheckMenu = checkMenu;
    }
    // No listener, since we don't want to notify while building
    return this;
  }

  private void uncheckOthers() {
    for(CheckMenu cm : checkMenus)
      if(cm != selectedCheckMenu)
        cm.setChecked(false);
  }

  private void onChanged() {
    // Notify listener
    if(onItemSelectedListener != null) {
      // pos indexes values because both lists are filled together in add.
      int pos = checkMenus.indexOf(selectedCheckMenu);
      T value = values.get(pos);
      onItemSelectedListener.onItemSelected(pos, value);
    }
  }

  public AbstractSpinnerMenu setOnItemSelectedListener(OnItemSelectedListener<T> onItemSelectedListener) {
    this.onItemSelectedListener = onItemSelectedListener;
    return this;
  }

  /**
   * Only changes check marks. selectedCheckMenu and selectedValue stay as they were, and no
   * listener is called.
   */
  public void setSelectedIndex(int selectedIndex) {
    for(int i = 0; i < checkMenus.size(); i++)
      checkMenus.get(i).setChecked(i == selectedIndex);
  }

  /**
   * Index must be within checkMenus, or get throws. The listener is not notified.
   */
  public void selectRadioButton(int index) {
    // Uncheck all
    for(CheckMenu m : checkMenus)
      m.setChecked(false);
    // Check this one
    selectedCheckMenu = checkMenus.get(index);
    selectedCheckMenu.setChecked(true);
  }

  public interface OnItemSelectedListener<T> {
    void onItemSelected(int pos, T value);
  }

  @Override
  public String toString() {
    return "AbstractSpinnerMenu{" +
        "dbName='" + dbName + '\'' +
        ",selectedValue='" + selectedValue + '\'' +
        ",selectedCheckMenu='" + selectedCheckMenu + '\'' +
        '}';
  }
}
