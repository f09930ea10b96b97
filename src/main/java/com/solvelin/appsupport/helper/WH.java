/*
 * Widget helpers for tooltips, the action-bar SearchView and popup menu icons. A tooltip shows
 * either as a Toast placed near a view or on long-click. initSearchView builds a SearchView for a
 * menu item and keeps its query in a SearchViewState, so a saved query reopens the view expanded
 * and runs the search again. Open, close and submit events update that state, close the drawer and
 * report to OnSearchListener and OnToggleVisibilityListener. fixShowPopupIcons makes popup icons
 * visible and pads them with InsetDrawables so they line up.
 */
package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

public class WH {

  /**
   * Places a short Toast relative to the view inside the visible window frame: 30sp right of its
   * left edge and 45sp above its top, or just below its bottom when above would leave the frame.
   * Example at scale 1: a view top at y=100 puts the toast at y=55; a top at y=20 puts it at 20
   * plus the view height.
   */
  public static void showTip(View view, CharSequence text) {
    int[] location = new int[2];
    view.getLocationOnScreen(location);

    Rect rect = new Rect();
    view.getWindowVisibleDisplayFrame(rect);

    DisplayMetrics metrics = view.getResources().getDisplayMetrics();

    int xPos = location[0] - rect.left;
    int yPos = location[1] - rect.top;

    int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 45, metrics);
    int offset2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, metrics);

    Toast t = Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT);
    if (yPos - offset >= 0)
      t.setGravity(Gravity.START | Gravity.TOP, xPos + offset2, yPos - offset);
    else
      t.setGravity(Gravity.START | Gravity.TOP, xPos + offset2, yPos + view.getHeight());

    // show() may throw; fall back to a message
    try {
      t.show();
    }
    catch (Throwable e) {
      e.printStackTrace();
      A.sendNonFatalException(e);

      AH.msg(view.getContext(), text.toString());
    }
  }

  public static void applyToolTipListener(View view, final CharSequence tip) {
    View.OnLongClickListener on = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        AH.showMessage(v, tip.toString());
        // Returning true consumes the long click, so no other long-click handling runs.
        return true;
      }
    };
    view.setOnLongClickListener(on);
  }

  /**
   * Reads the custom tip attribute from the layout attributes and installs the long-click tooltip
   * only when it is non-empty; a null view or null attrs do nothing.
   */
  public static void setToolTipListener(View v, AttributeSet attrs) {
    if (v == null || attrs == null)
      return;

    Context context = v.getContext();
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WidgetExt);
    String tip = a.getString(R.styleable.WidgetExt_tip);
    if (!Str.isEmpty(tip))
      WH.applyToolTipListener(v, tip);
    // The TypedArray is recycled after reading whether or not a tip was found.
    a.recycle();
  }

  public static void setBackground(View v, Drawable drawable) {
    v.setBackground(drawable);
  }

  public static SearchView initSearchView(final BaseActivity activity, final SearchViewState fragment, int menuItemId, final OnSearchListener onSearchListener) {
    return initSearchView(activity, fragment, menuItemId, onSearchListener, null);
  }

  public static SearchView initSearchView(final BaseActivity activity, final SearchViewState fragment, int menuItemId, final OnSearchListener onSearchListener, final OnToggleVisibilityListener onToggleVisibilityListener) {
    MenuItem menuItem = activity.optionsMenu.findItem(menuItemId);
    return initSearchView(activity, fragment, menuItem, onSearchListener, onToggleVisibilityListener);
  }

  public static SearchView initSearchView(final BaseActivity activity, final SearchViewState fragment, MenuItem menuItem, final OnSearchListener onSearchListener) {
    return initSearchView(activity, fragment, menuItem, onSearchListener, null);
  }

  /**
   * The saved query sets the starting state: a non-null query opens the view expanded, fills in
   * the text and calls onSearch(query, false) once; null leaves it iconified with empty text.
   * fragment and onToggleVisibilityListener may be null, but every close and submit calls
   * onSearchListener.
   */
  public static SearchView initSearchView(final BaseActivity activity, final SearchViewState fragment, MenuItem menuItem, final OnSearchListener onSearchListener, final OnToggleVisibilityListener onToggleVisibilityListener) {
    // Load initial saved query
    String query = null;
    if (fragment != null)
      query = fragment.getSearchViewQuery();

    final SearchView retSearchView = new SearchView(activity.getActionbarContext());

    retSearchView.setMaxWidth(DIM.pxFromDp(activity, 220f));
    retSearchView.setIconified(query == null);
    MenuItemCompat.setActionView(menuItem, retSearchView);

    _setSearchViewQuery(activity, fragment, query);
    _getSearchViewTextView(retSearchView).setText(query != null ? query : "");

    // Captured when the view is built, so opening from the search icon restores that starting
    // query, not the last one submitted.
    final String finalQuery = query;
    retSearchView.setOnSearchClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        _setSearchViewQuery(activity, fragment, finalQuery);

        // Trigger visibility event
        if (onToggleVisibilityListener != null)
          onToggleVisibilityListener.onToggleVisibility(true);
      }
    });

    retSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override
      public boolean onClose() {
        _setSearchViewQuery(activity, fragment, null);

        // Trigger visibility event
        if (onToggleVisibilityListener != null)
          onToggleVisibilityListener.onToggleVisibility(false);

        onSearchListener.onSearch(null, false);
        // Returning false lets SearchView run its default close behavior after the query has been
        // cleared and reported.
        return false;
      }
    });

    retSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextChange(String newText) {
        // Typing alone does not search; only a submitted query reaches onSearch.
        return false;
      }

      @Override
      public boolean onQueryTextSubmit(String query) {
        if (activity != null)
          activity.closeDrawer();

        if (fragment != null)
          fragment.setSearchViewQuery(query);

        onSearchListener.onSearch(query, true);
        // Returning false lets SearchView carry out its default submit action after the listener
        // has run.
        return false;
      }
    });

    // Load initial search
    if (query != null)
      onSearchListener.onSearch(query, false);

    return retSearchView;
  }

  /**
   * Stores the query and closes the drawer only when going from no query to a query, so setting a
   * query again leaves the drawer as it is; without a fragment nothing happens.
   */
  protected static void _setSearchViewQuery(BaseActivity activity, SearchViewState fragment, String query) {
    if (fragment != null) {
      // Close drawer only if opening a new query
      if (activity != null && fragment.getSearchViewQuery() == null && query != null)
        activity.closeDrawer();

      fragment.setSearchViewQuery(query);
    }
  }

  /**
   * Expands the view and fills in the query without submitting it, moves the cursor to the start
   * and hides the keyboard, so the query is shown but not edited.
   */
  public static void _openSearchViewWithQuery(Activity activity, SearchView searchView, String query) {
    searchView.setIconified(false);
    searchView.setQuery(query, false);

    EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
    searchEditText.setSelection(0);

    KB.hideKeyboard(activity, searchView);
  }

  /**
   * Holds the current search query for initSearchView; null means no search is active and the view
   * starts iconified.
   */
  public interface SearchViewState {
    String getSearchViewQuery();

    void setSearchViewQuery(String query);
  }

  /**
   * Follows a fixed child-index path (0, then 2, 1, 0) into the SearchView layout; any difference
   * in structure or type gives null instead of an exception.
   */
  public static AutoCompleteTextView _getSearchViewTextView(SearchView searchView) {
    AutoCompleteTextView textView = null;
    try {
      // Walks the SearchView's child layouts down to its text field
      textView = (AutoCompleteTextView) ((LinearLayout) ((LinearLayout) ((LinearLayout) searchView.getChildAt(0))
          .getChildAt(2)).getChildAt(1)).getChildAt(0);
    } catch (Throwable e) {
      textView = null;
    }

    return textView;
  }

  /**
   * Shows icons in popup menus
   *
   * @param menu
   * @param counterItemSize if > 0, icons are centered in a box of this size
   */
  public static void fixShowPopupIcons(PopupMenu menu, int counterItemSize) {
    // Only a MenuBuilder has setOptionalIconsVisible; other menu types are left unchanged.
    if (menu.getMenu() instanceof MenuBuilder) {
      MenuBuilder m = (MenuBuilder) menu.getMenu();
      m.setOptionalIconsVisible(true);

      int padding = DIM.px(4f);
      int counterItemPadding = DIM.px(counterItemSize);
      for (MenuItem mi : m.getVisibleItems()) {
        Drawable drawable = mi.getIcon();
        D.w("drawable=" + drawable);
        if (drawable != null) {
          int imgSize = counterItemPadding;
          int imgCurrSize = drawable.getIntrinsicWidth();
          int itemPadding = padding;
          if (counterItemSize > 0) {
            // Centers the icon in a box of counterItemSize: for example a 48 px box and a 24 px
            // icon give an offset of 24, so each side gets 12 px plus the base padding. Without a
            // box size only the base padding is used.
            int imgOffset = imgSize - imgCurrSize;
            itemPadding = imgOffset / 2 + padding;
          }

          // Set padding
          drawable = getDrawable(drawable, itemPadding, 0);

          mi.setIcon(drawable);
        }
      }
    }
  }

  /**
   * Wraps the icon with equal left/right and top/bottom insets. On API 21 and below, the override
   * adds both horizontal insets to the intrinsic width, so the padded icon reserves its full
   * width.
   */
  private static Drawable getDrawable(Drawable drawable, final int padX, final int padY) {
    final Drawable d;
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      d = new InsetDrawable(drawable, padX, padY, padX, padY);
    }
    else {
      d = new InsetDrawable(drawable, padX, padY, padX, padY) {
        @Override
        public int getIntrinsicWidth() {
          return super.getIntrinsicWidth() + padX + padX;
        }
      };
    }
    return d;
  }

  public interface OnToggleVisibilityListener {
    /**
     * @param visible whether the SearchView is shown
     */
    void onToggleVisibility(Boolean visible);
  }

  public interface OnSearchListener {
    /**
     * @param query           Query to search, null when the search is closed
     * @param onTextSubmitted True if the query was submitted,
     *                        False for the initial search or when the search is closed
     */
    void onSearch(String query, Boolean onTextSubmitted);
  }
}
