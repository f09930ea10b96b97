/*
 * Runs a navigation drawer fragment: it inflates a layout of clickable action items plus optional
 * language and theme spinners, then hooks an ActionBarDrawerToggle to the activity's drawer_layout
 * once the view exists. Clicks are logged to analytics and routed through selectItem and
 * onItemSelected to the attached activity's onDrawerItemSelected, closing the drawer first. A
 * shared-preferences flag records whether the user has opened the drawer by hand, and until then
 * the drawer opens automatically on a fresh start. The lifecycle order matters: onAttach sets
 * activity, onCreate reads the flag, onCreateView builds fragRootLayout, and onViewCreated runs
 * init.
 */
package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.LanguagesAdapter;
import com.solvelin.appsupport.adapter.ThemesAdapter;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class BaseDrawerFragment<ACT extends BaseActivity<?, ?, ?>>
		extends Fragment {
	/**
	 * Key under which onSaveInstanceState stores whether the drawer was open.
	 */
	public static String DRAWER_IS_OPENED = "DRAWER_IS_OPENED";
	protected static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	protected ACT activity;
	/**
	 * True when the fragment is recreated from saved state; it suppresses the automatic opening in
	 * init.
	 */
	protected boolean initialised;
	protected boolean mUserLearnedDrawer;
	protected DrawerLayout mDrawerLayout;
	protected ActionBarDrawerToggle mDrawerToggle;
	protected View mFragmentContainerView;
	protected ViewGroup fragRootLayout;
	@Deprecated
	protected Context ct;
	protected Spinner languageSpinner;

	public static void initThemeSpinner(
			final BaseActivity<?, ?, ?> activity, final Spinner themesSpinner) {
		// Stays -1 if no theme in the adapter matches the current setting.
		int themeItemPosition = -1;
		final ThemesAdapter themesAdapter = new ThemesAdapter(activity,
				activity.app.settTheme);
		for (int i = 0; i < themesAdapter.getCount(); i++) {
			if (themesAdapter.getItem(i).resourceId
					.equals(activity.app.settTheme)) {
				themeItemPosition = i;
				break;
			}
		}
		themesSpinner.setAdapter(themesAdapter);
		themesSpinner.setSelection(themeItemPosition);

		final int _themeItemPosition = themeItemPosition;
		themesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			/**
			 * bug: first time spinner called
			 */
			boolean fisrtTimeSpinnerCalling = true;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
			                           int position, long id) {
				// The listener also fires for the selection made above once the spinner is laid
				// out, so the first call is ignored; without this skip, that initial callback
				// would be handled as a user choice.
				if (fisrtTimeSpinnerCalling) {
					fisrtTimeSpinnerCalling = false;
					return;
				}
				if (!activity.isInitialised())
					return;
				ThemeInfo item = themesAdapter.getItem(position);
				// Picking the theme already in use does nothing; otherwise the choice is saved
				// under "sett_theme" before the restart is requested, so a reload picks it up.
				if (item != null
						&& !item.resourceId.equals(activity.currentTheme)) {
					activity.getSettings().edit()
							.putString("sett_theme",
									item.resourceId)
							.apply();
					activity.requestRestartActivityPermission(new Runnable1<Boolean>() {
						@Override
						public void run(final Boolean isAcceptedToRestart) {
							if (isAcceptedToRestart)
								activity.reload();
							else {
								// If the restart is refused, the spinner goes back to the position
								// found at setup, for example 2, so it again shows the applied
								// theme; the check avoids a redundant setSelection.
								if (themesSpinner.getSelectedItemPosition() != _themeItemPosition)
									themesSpinner
											.setSelection(_themeItemPosition);
							}
						}
					});
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	/**
	 * The language spinner is optional: with a layout that lacks R.id.language_spinner,
	 * languageSpinner stays null.
	 */
	void _initLanguageSpinner(final View v) {
		final View spinnerView = v.findViewById(R.id.language_spinner);
		if (spinnerView != null) {
			languageSpinner = (Spinner) spinnerView;
			LanguagesAdapter.initLanguageSpinner(activity, languageSpinner);
		}
	}

	void _initThemeSpinner(final View v) {
		final View spinnerView = v.findViewById(R.id.theme_spinner);
		if (spinnerView != null)
			BaseDrawerFragment.initThemeSpinner(activity, (Spinner) spinnerView);
	}

	/**
	 * Subclasses can override this; by default the drawer opens on start only until the user has
	 * opened it once.
	 */
	protected boolean canOpenDrawerOnAppStart() {
		return !mUserLearnedDrawer;
	}

	public void closeDrawer() {
		if (mDrawerLayout != null)
			mDrawerLayout.closeDrawer(mFragmentContainerView);
	}

	public int getFragmentLayoutId() {
		return R.layout.fragment_basic_drawer;
	}

	/**
	 * Called from onViewCreated, so getView() is already set; throws an Error if the activity
	 * layout has no R.id.drawer_layout.
	 */
	public void init() {
		// check for dependencies
		mFragmentContainerView = getView();
		if (mFragmentContainerView == null)
			throw new Error("mFragmentContainerView is null");
		mDrawerLayout = (DrawerLayout) activity
				.findViewById(R.id.drawer_layout);
		if (mDrawerLayout == null)
			throw new Error(
					"mDrawerLayout is null (maybe activity_basic_tab.xml was overridden?)");
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), /*
																 * host Activity
																 */
				mDrawerLayout, /* nav bar wrapping view */
				R.string.t_navigation_drawer_open, R.string.t_navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// These callbacks can arrive after the fragment is removed, and work that touches
				// getActivity() is skipped then.
				if (!BaseDrawerFragment.this.isAdded()) {
					return;
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!BaseDrawerFragment.this.isAdded()) {
					return;
				}
				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag to
					// prevent auto-showing
					// the navigation drawer automatically in the future.
					mUserLearnedDrawer = true;
					// onCreate reads this same key on later starts, so canOpenDrawerOnAppStart
					// then returns false.
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true)
							.apply();
				}
				BaseDrawerFragment.this.onDrawerOpened();
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce
		// them to the drawer.
		if (initialised == false && canOpenDrawerOnAppStart())
			mDrawerLayout.openDrawer(mFragmentContainerView);

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				// syncState runs in a posted Runnable so that it sees the drawer state after
				// restoration; called directly here, it could show the wrong indicator.
				mDrawerToggle.syncState();
			}
		});

		// The toggle becomes the drawer listener last, so its onDrawerOpened override records the
		// learned flag and calls the subclass hook.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	protected void listenItem(final int id) {
		listenItem(fragRootLayout.findViewById(id));
	}

	/**
	 * The event category is the activity's simple class name plus " drawer", for example
	 * "MainActivity drawer", and the label is the clicked view's id name.
	 */
	public void logDrawerSelected(String k) {
		A.sendBehaviorEvent(activity.getClass().getSimpleName() + " drawer", k);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast is unchecked because of erasure, so a host of the wrong type is not caught at
		// this point.
		this.activity = (ACT) activity;
		ct = activity;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Requires init to have run, since mDrawerToggle is created there.
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated
		// awareness of the
		// drawer.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		// A non-null bundle means the fragment is being recreated, so init does not open the
		// drawer again.
		if (savedInstanceState != null)
			initialised = true;
		// A failure here is logged and reported to analytics, and creation continues.
		try {
			setHasOptionsMenu(true);
		} catch (Throwable e) {
			D.e("e=" + e);
			e.printStackTrace();
			A.sendCustomException("setHasOptionsMenu e=" + e.getMessage(),
					false);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container, final Bundle savedInstanceState) {
		fragRootLayout = (ViewGroup) inflater.inflate(getFragmentLayoutId(),
				container, false);

		// actionNewTab and actionOpen may be absent from the layout; findViewById then returns
		// null, listenItem throws, and the throw is swallowed. actionSettings is not guarded, so
		// every layout from getFragmentLayoutId must contain it.
		try {
			listenItem(R.id.actionNewTab);
		} catch (Throwable e) {
		}

		try {
			listenItem(R.id.actionOpen);
		} catch (Throwable e) {
		}

		listenItem(R.id.actionSettings);

		_initLanguageSpinner(fragRootLayout);
		_initThemeSpinner(fragRootLayout);

		return fragRootLayout;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that later clicks find a null activity, and onItemSelected skips forwarding.
		activity = null;
	}

	protected void onDrawerOpened() {

	}

	protected void onItemSelected(final int id) {
		closeDrawer();
		if (activity != null)
			activity.onDrawerItemSelected(id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {
		// The toggle consumes the home/up press that opens or closes the drawer; other items go to
		// the superclass.
		if (mDrawerToggle.onOptionsItemSelected(menu))
			return true;
		return super.onOptionsItemSelected(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(DRAWER_IS_OPENED, isDrawerOpen());
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		// init needs getView(), which is set by this point.
		init();
		super.onViewCreated(view, savedInstanceState);
	}

	public void openDrawer() {
		mDrawerLayout.openDrawer(mFragmentContainerView);
	}

	@Deprecated
	protected void selectItem(final int id) {
		onItemSelected(id);
	}

	/**
	 * Looks up the id on the view itself and attaches a click listener that logs the id name and
	 * passes the id to selectItem; v must be non-null.
	 */
	protected void listenItem(final View v) {
		final int id = v.getId();
		v.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logDrawerSelected(AH.getIdName(v));
				selectItem(id);
			}
		});
	}
}
