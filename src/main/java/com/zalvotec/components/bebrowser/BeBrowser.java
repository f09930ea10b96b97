/*
 * A vertical LinearLayout that inflates an address bar, a WebView, a start page listing saved
 * favorites and a toolbar, and wires them into a small browser. Favorites live in a "favorites"
 * table reached through db and are mirrored in favoritesArray, which the list adapter and the star
 * toggle both read. goTo configures the WebView on first use, and setActionModeCompat must run
 * before goHome or updateBrowserFavourites, because it creates the adapter they notify. WebView
 * client callbacks keep the address bar, favicon and star in step with the page, and forward
 * progress to the optional Events callback.
 */
package com.zalvotec.components.bebrowser;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.solvelin.appsupport.adapter.item.Item;
import com.solvelin.appsupport.components.CheckableListItem;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.components.actionbar.ListActionModeListener;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.runnables.Runnable2;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.components.R;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class BeBrowser extends LinearLayout {
	/**
	 * When onPageStarted sees this URL it leaves the address bar untouched and switches to the
	 * start page if it is not already showing.
	 */
	static final String BLANK_PAGE_URL = "about:blank";
	/**
	 * Tag handed to ListActionModeListener to identify the multi-select mode of the favorites
	 * list.
	 */
	public static final String ACTION_MODE_FAVORITES = "browser favorites";

	private Context context;
	/**
	 * Assigned in init; if the helper's constructor throws, the error is only shown as a toast and
	 * this stays null.
	 */
	BeBrowser_SQLoh db = null;
	/**
	 * Cursor field shared by updateBrowserFavourites and ShowEditDialog; each closes it once it
	 * has read its rows.
	 */
	Cursor row = null;
	/**
	 * Set by init_browser so that goTo runs the WebView setup once.
	 */
	protected boolean browser_initialised = false;
	public WebIconDatabase wid;

	private OnUrlChangedListener urlChangedListener;
	protected ActionModeCompat actionModeCompat;

	private WebView browserWebView;
	private EditText browser_address;
	private ImageView browser_favicon;
	private View browser_startpage;
	private View favoriteOffView;
	private View favoriteOnView;
	private ListView favoritesListView;

	private BaseAdapter favoritesAdapter;
	/**
	 * In-memory mirror of the favorites table. updateBrowserFavourites rebuilds it from the
	 * database, and the star buttons edit it directly so the toggle reflects a change without a
	 * reload.
	 */
	protected ArrayList<Favorite> favoritesArray = new ArrayList<>();
	/**
	 * Captured by the long-press listener just before the "urls" action mode starts; that mode's
	 * onCreateActionMode reads it to build its menu.
	 */
	WebView.HitTestResult hitTestResult;

	private RelativeLayout browser_toolbar;

	public int getToolbarVisibility() {
		return browser_toolbar.getVisibility();
	}

	public void setToolbarVisibility(int visibilite) {
		browser_toolbar.setVisibility(visibilite);
	}

	/**
	 * One favorites row; id is the database row id used in the delete and update calls, while name
	 * and selected come from Item and are read by the list adapter.
	 */
	class Favorite extends Item {
		int id;
		String url;
		public Favorite(int id, String name, String url) {
			this.id = id;
			this.name = name;
			this.url = url;
		}
		@Override public String toString() {
			return name;
		}
	}
	/**
	 * Only this constructor forces vertical orientation; the XML constructor leaves orientation to
	 * the attributes, and LinearLayout defaults to horizontal.
	 */
	public BeBrowser(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		init(context);
	}

	public BeBrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@Override protected void onFinishInflate() {
		super.onFinishInflate();
	}


	@Override public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
	}

	/**
	 * XML children get LinearLayout params so weight and gravity attributes apply;
	 * checkLayoutParams accepts only that type.
	 */
	@Override public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LinearLayout.LayoutParams(getContext(), attrs);
	}

	@Override protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LinearLayout.LayoutParams;
	}

	@Override protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Inflation must come before the findViewById lookups. In the layout editor the method stops
	 * right after inflating, so no icon database or listeners are set up there.
	 */
	private void init(Context context) {
		this.context = context;
		try {
			db = new BeBrowser_SQLoh(context);
		} catch(Throwable e) {
			handle_process_error(e);
		}
		inflate(context, R.layout.bebrowser, this);
		if(isInEditMode())
			return;

		wid = WebIconDatabase.getInstance();
		// Mode 0 is Context.MODE_PRIVATE, so the icon database sits in an app-private "icons"
		// directory.
		wid.open(context.getDir("icons", 0).getPath());

		browser_toolbar = findViewById(R.id.browser_toolbar);
		browserWebView = findViewById(R.id.browser_web);
		browser_address = findViewById(R.id.browser_address);
		browser_favicon = findViewById(R.id.browser_favicon);
		browser_startpage = findViewById(R.id.browser_startpage);
		favoriteOffView = findViewById(R.id.browser_favorite);
		favoriteOnView = findViewById(R.id.browser_favorite_on);
		favoritesListView = findViewById(R.id.favoritesListView);


		// Uses the theme's colorBackground so the area behind the page matches the theme until
		// content paints.
		browserWebView.setBackgroundColor(ATR.getColor(getContext(), android.R.attr.colorBackground));

		// This navigates only on the press of an Enter key, not its release. Enter is consumed, so
		// the EditText does not turn it into a Done action that navigates again; other keys go on.
		browser_address.setOnKeyListener(new View.OnKeyListener() {@Override public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
			boolean enter = keyCode == android.view.KeyEvent.KEYCODE_ENTER || keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER;
			if(enter && event.getAction() == android.view.KeyEvent.ACTION_DOWN)
				gotoAddress();
			return enter;
		}});

		// The soft keyboard's Done action navigates and is consumed; any other action returns
		// false so default handling continues.
		browser_address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					gotoAddress();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.browser_home).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			if(!isHome())
				goHome();
			else
				msg("You are already on the homepage");
		}});
		findViewById(R.id.browser_favorite).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			String url = browser_address.getText().toString();
			if(url.length() > 0 && !url.endsWith("://")) {
				String title = browserWebView.getTitle();
				D.w("title=" + title);
				if(title != null && title.length() > 0)
					title = shrink(title, 50);
				else
					title = "New link";

				ContentValues values = new ContentValues();
				values.put("name", title);
				values.put("url", url);
				// The new row id is kept in the Favorite so later deletes and edits match this
				// row. The list and the star are updated in place rather than by reloading from
				// the database.
				long newRowId = db.insert("favorites", values);
				D.w("inserted id=" + newRowId);

				favoritesArray.add(new Favorite((int)newRowId, title, url));
				favoriteOffView.setVisibility(View.GONE);
				favoriteOnView.setVisibility(View.VISIBLE);
			} else {
				msg("Invalid link. No favorite added");
			}
		}});
		// The favorite is looked up by the exact text in the address bar; if no favorite matches,
		// the click does nothing.
		findViewById(R.id.browser_favorite_on).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			String url = browser_address.getText().toString();
			Favorite fav = getFavWithUrl(url);
			if(fav != null) {
				db.delete("favorites", "id=" + fav.id);
				favoritesArray.remove(fav);
				favoriteOffView.setVisibility(View.VISIBLE);
				favoriteOnView.setVisibility(View.GONE);
				msg("Favorite removed");
			}
		}});
	}

	/**
	 * Reached from both the Enter key and the Done action; the keyboard is hidden after navigation
	 * starts.
	 */
	private void gotoAddress() {
		goTo(browser_address.getText().toString());
		hideKeyboard();
	}

	/**
	 * Home means the start page is visible. goHome shows it, while loadUrl and openFavorite hide
	 * it.
	 */
	private boolean isHome() {
		boolean res = browser_startpage.getVisibility() == View.VISIBLE;
		D.w("isHome=" + res);
		return res;
	}

	public String getTitle() {
		return browserWebView.getTitle();
	}

	/**
	 * A linear scan with exact string equality that returns the first match, so with duplicate
	 * URLs the earliest-added favorite wins; it returns null when nothing matches.
	 */
	Favorite getFavWithUrl(String url) {
		for(Favorite f : favoritesArray)
			if(f.url.equals(url))
				return f;
		return null;
	}

	protected void clearBrowser() {
		browserWebView.loadUrl("");
		browserWebView.clearHistory();
		browserWebView.clearCache(false);
		browser_address.setText("http://");
		D.w("set default icon");
		browser_favicon.setImageResource(R.drawable.baseline_insert_drive_file_24);
	}

	/**
	 * Without an ActionModeCompat this only shows a toast and returns. Reloading favorites comes
	 * last so edits and deletes made just before the call show in the list.
	 */
	protected void goHome() {
		if(actionModeCompat == null) {
			msg("actionModeCompat not set! actionModeCompat=" + actionModeCompat);
			return;
		}
		browser_favicon.setImageResource(R.drawable.baseline_insert_drive_file_24);
		browser_startpage.setVisibility(View.VISIBLE);

		try {
			browserWebView.setVisibility(View.GONE);
		} catch(Throwable e) {
			handle_process_error(e);
		}
		favoriteOffView.setVisibility(View.VISIBLE);
		favoriteOnView.setVisibility(View.GONE);
		clearBrowser();
		updateBrowserFavourites();
	}

	@Deprecated
	public void setActionMode(ActionModeCompat actionModeCompat) {
		setActionModeCompat(actionModeCompat);
	}

	/**
	 * A null argument throws an Error. This creates the adapter over favoritesArray and enables
	 * multi-select: a tap opens a favorite, and a selection offers Edit and Delete. Calling it
	 * again replaces the adapter.
	 */
	public void setActionModeCompat(ActionModeCompat actionModeCompat) {
		if(actionModeCompat == null)
			throw new Error("actionModeCompat=" + actionModeCompat);
		this.actionModeCompat = actionModeCompat;
		favoritesAdapter = new BaseAdapter() {
			@Override public int getCount() { return favoritesArray.size(); }
			@Override public Object getItem(int position) { return favoritesArray.get(position); }
			// The item id is the list position, not the database id.
			@Override public long getItemId(int position) { return position; }
			@Override public View getView(int position, View view, ViewGroup list) {
				CheckableListItem item;
				// Recycled rows are reused as CheckableListItem, and the icon is set only when a
				// row is first created.
				if(view == null) {
					item = new CheckableListItem(context);
					item.setIcon(DH.getDrawable(context, android.R.drawable.ic_menu_directions));
				} else
					item = (CheckableListItem)view;
				Favorite fav = favoritesArray.get(position);
				item.setText(fav.name);
				item.setChecked(fav.selected);
				return item;
			}
		};
		favoritesListView.setAdapter(favoritesAdapter);
		actionModeCompat.prepareListViewForMultiSelect(
				new ActionModeCompat.OnListItemClickListener<Favorite>() {@Override public void onListItemClick(Favorite favorite) {
					D.w();
					openFavorite(favorite);
				}},
				new ListActionModeListener(actionModeCompat, ACTION_MODE_FAVORITES, favoritesListView, favoritesAdapter) {
			@Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuItem item1 = menu.add("Edit");
				item1.setIcon(DH.getDrawableTintedMenuAction(context, R.drawable.baseline_edit_24));
				item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {@Override public boolean onMenuItemClick(MenuItem item) {
					D.w("");
					// Only the first selected favorite is edited.
					Favorite fav = getSelectedItems(Favorite.class).get(0);
					ShowEditDialog(fav);
					closeListActionMode();
					return true;
				}});
				MenuItem item2 = menu.add("Delete");
				item2.setIcon(DH.getDrawableTintedMenuAction(context, R.drawable.baseline_delete_24));
				item2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {@Override public boolean onMenuItemClick(MenuItem item) {
					D.w("");
					for(Favorite fav : getSelectedItems(Favorite.class))
						db.delete("favorites", "id=" + fav.id);
					goHome();
					browser_refresh_favorite(browser_address.getText().toString());
					msg("Favorite removed");
					closeListActionMode();
					return true;
				}});
				return true;
			}
		});
	}

	/**
	 * Favorites are ordered by ascending id, so the list shows them in insertion order. Columns
	 * are read by position (0 id, 1 name, 2 url), which depends on the table's column order. An
	 * empty table skips the loop, and the final notify needs the adapter built by
	 * setActionModeCompat.
	 */
	protected void updateBrowserFavourites() {
		D.w("");
		favoritesArray.clear();

		row = db.query("SELECT * FROM favorites ORDER BY id asc");
		row.moveToFirst();

		if(row.getCount() > 0) {
			do {
				int id = Integer.parseInt(row.getString(0));
				String  name = row.getString(1);
				String  url  = row.getString(2);
				favoritesArray.add(new Favorite(id, name, url));
			} while(row.moveToNext());
		}
		row.close();
		favoritesAdapter.notifyDataSetChanged();
	}

	/**
	 * Strings up to maxsize characters are returned unchanged. Longer ones keep maxsize-2
	 * characters plus "...", so maxsize 50 gives 51 characters. maxsize must be at least 2, or
	 * substring receives a negative end index and throws.
	 */
	public static String shrink(String s, final int maxsize) {
		if(s.length() > maxsize)
			s = s.substring(0, maxsize -2) + "...";
		return s;
	}

	protected void openFavorite(Favorite favorite) {
		browser_startpage.setVisibility(View.GONE);
		browserWebView.setVisibility(View.VISIBLE);
		loadUrl(favorite.url);
	}

	/**
	 * With enabled set, the text from the first "(" through the first ")" of the current user
	 * agent is replaced, so "Mozilla/5.0 (A; B) Rest" becomes "Mozilla/5.0 (X11; Linux x86_64)
	 * Rest". A repeat call replaces that section with itself, and if there are no parentheses the
	 * exception keeps the current string. Wide viewport and overview mode follow the flag, so
	 * pages lay out at desktop width and start zoomed out.
	 */
	public void setDesktopMode(boolean enabled) {
		String newUserAgent = browserWebView.getSettings().getUserAgentString();

		if(enabled) {
			try {
				String ua = browserWebView.getSettings().getUserAgentString();
				String currentAndroidVersion = browserWebView.getSettings().getUserAgentString().substring(
						ua.indexOf("("),
						ua.indexOf(")") + 1);

				newUserAgent = browserWebView.getSettings().getUserAgentString().replace(currentAndroidVersion, "(X11; Linux x86_64)");

			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			// null restores the default user agent
			newUserAgent = null;
		}

		browserWebView.getSettings().setUserAgentString(newUserAgent);
		browserWebView.getSettings().setUseWideViewPort(enabled);
		browserWebView.getSettings().setLoadWithOverviewMode(enabled);
	}

	/**
	 * One-time WebView setup, called from goTo; the WebView stays hidden until loadUrl shows it.
	 * JavaScript is on, zoom works by gesture without on-screen controls, force-dark follows the
	 * theme where supported, and desktop mode is on by default.
	 */
	protected void init_browser() {
		browser_initialised = true;
		browserWebView.setVisibility(View.GONE);
		browserWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		browserWebView.setScrollbarFadingEnabled(false);
		WebSettings settings = browserWebView.getSettings();
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);

		settings.setSupportZoom(true);
		if(WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
			D.w("calling setForceDark");
			WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_AUTO);
		}

		setDesktopMode(true);

		// Built once. Its onCreateActionMode reads hitTestResult each time the mode starts, so the
		// menu matches the latest long-press. Open and Copy appear only when the hit has a URL,
		// and Save only for image hits.
		if(urlsActionModeState == null) {
			urlsActionModeState = new ActionModeListener(actionModeCompat, "urls") {
				@Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					D.w("");
					final String url = hitTestResult.getExtra();
					mode.setTitle(url == null ? "unknown" : url);
					menu.clear();
					if(url != null) {
						MenuItem item1 = menu.add("Open");
						item1.setIcon(R.drawable.baseline_open_in_browser_24);
						item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override public boolean onMenuItemClick(MenuItem item) {
								actionModeCompat.closeActionMode();
								loadUrl(url);
								return true;
							}
						});

						MenuItem item2 = menu.add("Copy address");
						item2.setIcon(R.drawable.baseline_content_copy_24);
						item2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override public boolean onMenuItemClick(MenuItem item) {
								actionModeCompat.closeActionMode();
								ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
								if(url.length() > 0)
									clipboard.setText(url);
								msg("Address has been copied to Clipboard");
								return true;
							}
						});
					}
					if(hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
						MenuItem item3 = menu.add("Save");
						item3.setIcon(R.drawable.baseline_save_24);
						item3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override public boolean onMenuItemClick(MenuItem item) {
								// context is cast to Activity here, so this browser must sit in an
								// Activity. The download runs asynchronously, and the callback
								// closes the mode and toasts either the saved path or the error
								// message.
								AH.downloadFileToDownloadsFolderAsync((Activity)context, url, new Runnable2<String, Throwable>() {@Override public void run(String path, Throwable err) {
									actionModeCompat.closeActionMode();
									if(path != null && err == null)
										msg("Saved to " + path);
									else if(err != null)
										msg("Error: " + err.getMessage());
								}});

								return true;
							}
						});
					}

					return true;
				}
			};
		}
		// Only hits of a known type start the action mode. Returning false leaves the event
		// unconsumed, so the WebView's own long-press handling still runs.
		browserWebView.setOnLongClickListener(new View.OnLongClickListener() {@Override public boolean onLongClick(View v) {
			D.w("");
			hitTestResult = browserWebView.getHitTestResult();
			if(hitTestResult.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
				D.w("actionModeCompat=" + actionModeCompat);
				actionModeCompat.startActionMode(urlsActionModeState, false, true);
			}
			return false;
		}});


		browserWebView.setWebChromeClient(new WebChromeClient() {
			@Override public void onProgressChanged(WebView view, int progress) {
				// If the Events callback throws an exception whose class name contains
				// "Interrupt", loading stops; any other throwable is rethrown as a
				// RuntimeException.
				if(event != null) {
					try {
						event.onProgress(progress);
					} catch(Throwable err) {
						if(isInterruptException(err))
							browserWebView.stopLoading();
						else
							throw new RuntimeException(err);
					}
				}
			}
			@Override public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				D.i("");
			}
			@Override public void onReceivedIcon(WebView view, Bitmap icon) {
				super.onReceivedIcon(view, icon);
				// Only a live, non-recycled bitmap replaces the default icon that onPageStarted
				// set.
				if(icon != null && !icon.isRecycled())
					browser_favicon.setImageBitmap(icon);
			}
		});

		browserWebView.setWebViewClient(new WebViewClient() {
			@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(context, failingUrl + "\n" + description, Toast.LENGTH_SHORT).show();
			}
			// Errors thrown by the Events callback are swallowed here and in onPageStarted.
			@Override public void onPageFinished(WebView view, String url) {
				if(event != null) {
					try {
						event.onEndProgress();
					} catch(Throwable ignored) {
					}
				}
			}
			// Each page start resets the favicon to the default until onReceivedIcon replaces it,
			// mirrors the URL into the address bar, and re-evaluates the star for the new URL.
			@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
				D.e("favicon=" + favicon);
				if(event != null) {
					try {
						event.onStartProgress("Loading page...", 100);
					} catch(Throwable ignored) {
					}
				}
				final boolean isBlank = url.equals(BLANK_PAGE_URL);
				if(!isBlank)
					browser_address.setText(url);

				browser_favicon.setImageResource(R.drawable.baseline_insert_drive_file_24);
				browser_refresh_favorite(url);
				if(isBlank && !isHome())
					goHome();
			}
			@Override public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
		});
	}

	/**
	 * Matching is by simple class name and null gives false. For example, InterruptedException
	 * matches, and IllegalStateException does not.
	 */
	protected boolean isInterruptException(Throwable err) {
		return err != null && err.getClass().getSimpleName().contains("Interrupt");
	}


	protected void browser_refresh_favorite(String url) {
		// Mostrar estado del favorito
		boolean isFavorite = getFavWithUrl(url) != null;
		if(isFavorite) {
			favoriteOnView.setVisibility(View.VISIBLE);
			favoriteOffView.setVisibility(View.GONE);
		} else {
			favoriteOffView.setVisibility(View.VISIBLE);
			favoriteOnView.setVisibility(View.GONE);
		}
	}

	protected void loadUrl(String url) {
		D.wc("url=" + url);
		try {
			if(!url.contains("://")) {
				if(url.contains(".") && !url.contains(" "))
					url = "http://" + url;
				else
					url = "https://www.google.com/search?q=" + Uri.encode(url);
			}
			if(browser_startpage.getVisibility() != View.GONE)
				browser_startpage.setVisibility(View.GONE);
			if(browserWebView.getVisibility() == View.GONE)
				browserWebView.setVisibility(View.VISIBLE);
			browserWebView.loadUrl(url);
			browser_address.setText(url);
			if(urlChangedListener != null)
				urlChangedListener.onUrlChanged(url);

		} catch(Throwable e) {
			handle_process_error(e);
		}
	}


	/**
	 * The current name and url are read from the database by id, not from the Favorite object.
	 * Save writes both back through update keyed by that id, and goHome then reloads the list. The
	 * padding values are in pixels.
	 */
	public void ShowEditDialog(final Favorite fav) {
		MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(context);
		alert.setTitle("Edit favorite");

		final ScrollView sv = new ScrollView(context);
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setPadding(20, 20, 20, 20);
		sv.addView(container);

		row = db.query("SELECT name, url FROM favorites WHERE id=" + fav.id, true);
		row.moveToFirst();

		final String name = row.getString(0);
		final String url = row.getString(1);
		row.close();
		ArrayList<String>fields = new ArrayList<String>();
		fields.add("Name");
		fields.add("Url");

		ArrayList<String>values = new ArrayList<String>();
		values.add(name);
		values.add(url);

		EditText dlg_url = null;
		EditText dlg_name = null;

		// Labels and values are paired by index. Each EditText is captured by its label so the
		// Save handler can read it through the final copies below.
		for(int i = 0; i < fields.size(); i ++) {
			final String field = fields.get(i);
			TextView v = new TextView(context);
			v.setHint(field);
			container.addView(v);

			EditText editText = new EditText(context);
			editText.setHint(field);
			editText.setText(values.get(i));
			container.addView(editText);
			if(field.equals("Name")) dlg_name=editText;
			if(field.equals("Url")) dlg_url=editText;
		}
		alert.setView(sv);
		final EditText dlg_url2 = dlg_url;
		final EditText dlg_name2 = dlg_name;
		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int whichButton) {
				ContentValues values = new ContentValues();
				values.put("name", dlg_name2.getText().toString());
				values.put("url",  dlg_url2.getText().toString());
				db.update("favorites", fav.id, values);
				goHome();
				dialog.cancel();
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
		});
		alert.create().show();
	}

	/**
	 * The string resource's "$1", "$2" and so on are replaced in order by the arguments, so "Saved
	 * $1 of $2" with ("3", "5") gives "Saved 3 of 5". With no arguments the resource is returned
	 * as is.
	 */
	protected String t(int resId, String... replacements) {
		String res = getResources().getString(resId);
		int limit = replacements.length;
		int i;
		if(limit > 0) {
			D.w("str=" + res);
			for(i = 0; i < limit; i ++) {
				D.w("replacements[" + i + "]=" + replacements[i]);
				String patern = "$" + (i + 1);
				D.w("patern=" + patern);
				res = res.replace(patern, replacements[i]);
			}
			D.w("str=" + res);
		}
		return res;
	}

	private void registerForContextMenu(View view) {
		((Activity)context).registerForContextMenu(view);
	}

	private void hideKeyboard() {
		D.i("");
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(browser_address.getWindowToken(), 0);
	}

	private void msg(int id) {
		msg(getResources().getString(id));
	}

	/**
	 * Any failure while showing the toast is swallowed, so a message can never break the caller.
	 */
	private void msg(String message) {
		D.e("(" + message + ")");
		try {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		} catch(Throwable ignored) {
		}
	}

	protected void handle_process_error(Throwable e) {
		msg("Error: " + e.getMessage());
		e.printStackTrace();
	}

	public String getText() {
		return browser_address.getText().toString();
	}

	public void clear() {
		clearBrowser();
	}

	public void recycle() {
		browserWebView.clearCache(true);
	}

	public void goTo(String url) {
		if(!browser_initialised)
			init_browser();
		if(url == null || url.equals("") || url.equals("http://"))
			goHome();
		else
			loadUrl(url);
	}

	/**
	 * Reports whether the WebView is visible, not whether loading has finished.
	 */
	public boolean isPageLoaded() {
		return browserWebView.getVisibility() == View.VISIBLE;
	}

	/**
	 * This is true whenever the start page is hidden, because goBack falls back to the start page
	 * once the WebView history is exhausted.
	 */
	public boolean canGoBack() {
		return !isHome();
	}

	public void goBack() {
		if(browserWebView.canGoBack())
			browserWebView.goBack();
		else if(!isHome())
			goHome();
	}

	public boolean canGoForward() {
		return browserWebView.canGoForward();
	}

	public void goForward() {
		browserWebView.goForward();
	}

	public void zoomIn() {
		browserWebView.zoomIn();
	}

	public void zoomOut() {
		browserWebView.zoomOut();
	}

	/**
	 * Called only from loadUrl; navigation that starts inside the page does not reach it.
	 */
	public interface OnUrlChangedListener {
		void onUrlChanged(String url);
	}

	ActionModeListener urlsActionModeState;

	/**
	 * onStartProgress fires when a page starts, onProgress receives the WebChromeClient progress
	 * from 0 to 100, and onEndProgress fires when the page finishes.
	 */
	public interface Events {
		void onStartProgress(String title, int size);
		void onProgress(int value);
		void onEndProgress();
	}

	/**
	 * May be null; each WebView callback checks it before calling.
	 */
	Events event;

	public void setEvents(Events event) {
		this.event = event;
	}

	public void setOnUrlChangedListener(OnUrlChangedListener urlChangedListener) {
		this.urlChangedListener = urlChangedListener;
	}

}
