/*
 * Base fragment that keeps typed references to the hosting activity and application, inflates a
 * root layout and rebuilds the toolbar menu. onAttach must run before onCreateView, which reads
 * the activity's toolbar and needs createView to set fragRootLayout. Subclasses call
 * onInitFinished when a two-phase initialisation completes. onDestroyView resets initialised,
 * while initialisedFirstTime persists. After onDetach the activity is null, so isFinishing returns
 * true and getAttachedActivity throws.
 */
package com.solvelin.appsupport.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;

@Deprecated
public class BaseContentFragment<APP extends BaseApplication, ACT extends ContentBaseActivity> extends Fragment implements BaseFragmentInterface {

	public ACT activity;
	public APP app;
	@Deprecated
	public Context ct;


	public boolean exiting = false;

	// used when initialisation process is 2 phased
	protected boolean initialised = false, initialisedFirstTime = false;

	protected boolean tabsHaveIcons = true;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The generic casts erase to their bounds, so a host that is not a ContentBaseActivity
		// fails here with ClassCastException.
		this.activity = (ACT) activity;
		this.app = (APP) activity.getApplication();
	}

	@Override
	public void onCreate(final android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final android.os.Bundle savedInstanceState) {
		// When the activity has a toolbar, its menu is cleared and rebuilt, so this fragment's
		// items replace the previous fragment's.
		menuToolbar = activity.menuToolbar;
		this.ct = activity;
		actionModeCompat = new ActionModeCompat(this.activity);

		createView(inflater, container);

		// An overridden createView that does not assign fragRootLayout is caught here with an
		// Error.
		if (fragRootLayout == null)
			throw new Error("fragRootLayout was not set");

		if (menuToolbar != null) {
			menuToolbar.getMenu().clear();
			this.onCreateOptionsMenu(menuToolbar.getMenu(), activity.getMenuInflater());
		}
		return fragRootLayout;
	}

	protected ViewGroup fragRootLayout;

	@Override
	public void onActivityCreated(android.os.Bundle arg0) {
		if (fragRootLayout == null)
			throw new Error("fragRootLayout was not set");

		super.onActivityCreated(arg0);
	}

	protected void onInitFinished() {
		initialised = true;
		// The first-time hook runs until it sets initialisedFirstTime, so an override that skips
		// super runs again on every init.
		if (!initialisedFirstTime)
			onInitFinishedFirstTime();
	}

	protected void onInitFinishedFirstTime() {
		initialisedFirstTime = true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	protected void createView(final LayoutInflater inflater, final ViewGroup container) {
		// attachToRoot is false: the container only supplies layout params, and the fragment
		// manager adds the view.
		fragRootLayout = (ViewGroup) inflater.inflate(getFragmentLayoutId(), container, false);
		if (fragRootLayout == null)
			throw new Error();
	}

	public int getFragmentLayoutId() {
		return R.layout.fragment_basic_tab;
	}

	@Override
	public boolean isInitialised() {
		return initialised;
	}

	public Toolbar menuToolbar;
	public Menu menu;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (menu == null)
			throw new Error("invalid menu=" + menu);
		super.onCreateOptionsMenu(menu, inflater);
		this.menu = menu;
		// Menu items are only inflated when the activity reports a toolbar.
		if (activity.hasToolbar())
			inflateMenu();
	}

	protected void inflateMenu() {
		if (activity == null)
			return;

		activity.getMenuInflater().inflate(R.menu.menu_main, menu);

		MenuItem item = menu.findItem(R.id.actionSettings);
		if (item != null)
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					activity.openSettings();
					// Returning false leaves the click unconsumed, so other menu handling still
					// runs after settings opens.
					return false;
				}
			});
	}

	public ActionModeCompat actionModeCompat;

	@Override
	public void onDrawerItemSelected(int position) {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		exiting = true;
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Recreating the view reruns onInitFinished but not onInitFinishedFirstTime, since only
		// initialised is reset.
		initialised = false;
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		activity = null;
		actionModeCompat = null;
		super.onDetach();
	}

	public boolean isFinishing() {
		// True after detach, once the host is finishing, or after this fragment's onDestroy.
		return activity == null || activity.isFinishing() || exiting;
	}

	// drag n drop test
	@TargetApi(3)
	protected void registerForDrag(View view) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// The clip starts with a plain-text item, and a URI item is added next.
				String[] mimes = { "text/plain", "text/uri-list" };
				ClipData.Item item = new ClipData.Item("Drag & Drop");
				ClipData cd = new ClipData(activity.getLocalClassName(), mimes, item);
				cd.addItem(new ClipData.Item(Uri.parse("http://www.samsung.net/")));

				// without shadow
				return view.startDrag(cd, new View.DragShadowBuilder(), null, 0);
			}
		});
	}

	protected void onDropDraggedText(String txt) {
		activity.showMessage("Dropped: " + txt);
	}

	public void handleProcessError(Throwable e) {
		// After detach, errors are dropped without even printing the stack trace.
		if (activity == null)
			return;

		e.printStackTrace();
		String msg = e.getMessage();
		// if there is no message display the name of the exception for better identification
		if (msg == null || msg.length() == 0 || msg.equals("null"))
			msg = e.getClass().getSimpleName();
		activity.showMessage("Error: " + msg);
	}

	public ACT getAttachedActivity() {
		// Throws instead of returning null, so detached use fails loudly with an unchecked
		// exception.
		if (activity == null)
			throw new ActivityDetachedRuntimeException();
		return activity;
	}

	public static class ActivityDetachedRuntimeException extends RuntimeException {
	}

	public void onConsentDialogClosed() {
	}

}
