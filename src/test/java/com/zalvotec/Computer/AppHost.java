package com.zalvotec.Computer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.GFile;

/** The host's part in tests: the device's grants, starting the app and accepting its consent screen. */
public class AppHost {

	/** The device's shared storage: a folder of the test's own. */
	public static File storage() throws IOException {
		// each test has a device of its own, with empty storage (Robolectric resets the storage between tests)
		if (storage == null || storageDevice != RuntimeEnvironment.getApplication()) {
			storageDevice = RuntimeEnvironment.getApplication();
			storage = ShadowEnvironment.addExternalDir("emulated" + ++devices);
			StorageManager storageManager = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
			shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("emulated", storage, "Internal shared storage",
					Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
			ShadowStatFs.registerStats(storage, 10000, 4000, 4000);
			ShadowStatFs.registerStats("/", 10000, 2000, 2000);
		}
		return storage;
	}
	private static File storage;
	private static Context storageDevice;
	private static int devices;

	/** The user has given the app "All files access" in the system settings. */
	public static void grantAllFilesAccess() throws IOException {
		storage();
		Context context = RuntimeEnvironment.getApplication();
		int uid = Binder.getCallingUid();
		shadowOf(context.getPackageManager()).setPackagesForUid(uid, context.getPackageName());
		shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);
	}

	/**
	 * Another app is installed on the device, its activity's intent filter given (with the DEFAULT category, or LAUNCHER
	 * for ACTION_MAIN). From then on, as on a device, starting an activity that no app handles fails; the system's
	 * chooser is there.
	 */
	public static void installApp(String packageName, String label, IntentFilter filter) {
		Context context = RuntimeEnvironment.getApplication();
		ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		packageManager.installPackage(info);
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		packageManager.addActivityIfNotPresent(component);
		filter.addCategory(filter.hasAction(Intent.ACTION_MAIN) ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
		packageManager.addIntentFilterForActivity(component, filter);

		ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
		packageManager.addActivityIfNotPresent(chooser);
		IntentFilter chooserFilter = new IntentFilter(Intent.ACTION_CHOOSER);
		chooserFilter.addCategory(Intent.CATEGORY_DEFAULT);
		packageManager.addIntentFilterForActivity(chooser, chooserFilter);
		shadowOf((Application) context).checkActivities(true);
	}

	/** Starts the launcher activity with the intent (null: as the launcher does) and lets its main looper run. */
	public static ComputerActivity start(Intent intent) throws IOException {
		return start(ComputerActivity.class, intent);
	}

	/** Starts the activity (the launcher activity, or its popup form that other apps start by name) with the intent. */
	public static ComputerActivity start(Class<? extends ComputerActivity> activityClass, Intent intent) throws IOException {
		grantAllFilesAccess();
		// a frame every 16 ms of the screen's time, as on a device: Robolectric's default runs each frame at once,
		// and the status faders' held animations would then run frames without end
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// a new device shows no message bars: Material's static queue of them would keep an earlier test's bar
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppHost.class.getClassLoader(),
				"com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
		if (intent == null)
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		controller = Robolectric.buildActivity(activityClass, intent).setup();
		runUi();
		return controller.get();
	}
	static ActivityController<? extends ComputerActivity> controller;

	/** Another app starts the running (singleTop) activity again with the intent. */
	public static void newIntent(Intent intent) {
		controller.newIntent(intent);
		runUi();
	}

	/** Another screen comes over the app's (the app's activity pauses and stops). */
	public static void leave() {
		controller.pause().stop();
		runUi();
	}

	/** The user comes back to the app's screen (its activity restarts and resumes). */
	public static void comeBack() {
		controller.restart().resume();
		runUi();
	}

	/** Lets the main looper run for a while, as the screen's time goes by. */
	public static void runUi() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Runs the main looper until the condition holds: work of background threads comes back through it. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			runUi();
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("condition not met in time");
	}

	/** Accepts the consent screen shown at the first start. */
	public static void acceptConsent() {
		Dialog consent = ShadowDialog.getLatestDialog();
		consent.findViewById(R.id.acceptButton).performClick();
		runUi();
	}

	/** Starts the launcher activity and accepts the consent screen. */
	public static ComputerActivity startAccepted(Intent intent) throws IOException {
		ComputerActivity activity = start(intent);
		acceptConsent();
		return activity;
	}

	/** The position of the named item in the selected tab's grid (headers included), once the tab lists it. */
	public static int position(ComputerActivity activity, String name) throws InterruptedException {
		final int[] position = {-1};
		waitUntil(() -> {
			GridView grid = activity.getSelectedTab().gridView;
			for (position[0] = grid.getCount() - 1; position[0] >= 0; position[0]--) {
				Object item = grid.getItemAtPosition(position[0]);
				if (item instanceof GFile && name.equals(((GFile) item).name))
					break;
			}
			return position[0] >= 0;
		});
		return position[0];
	}

	/** The user taps the named item in the selected tab's grid. */
	public static void tap(ComputerActivity activity, String name) throws InterruptedException {
		activity.getSelectedTab().gridView.performItemClick(null, position(activity, name), 0);
		runUi();
	}

	/** The user long-presses the named item in the selected tab's grid (it selects the item, with the action mode). */
	public static void longPress(ComputerActivity activity, String name) throws InterruptedException {
		GridView grid = activity.getSelectedTab().gridView;
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position(activity, name), 0);
		runUi();
	}

	/** The user taps an item of the open action mode's bar (or its overflow). */
	public static void chooseAction(ComputerActivity activity, int id) {
		choose(activity.actionModeCompat.getActionModeListener().actionMode.getMenu(), id);
	}

	/** The user taps an item of the toolbar's options menu (or of one of its submenus). */
	public static void chooseOption(ComputerActivity activity, int id) {
		choose(activity.menu_2, id);
	}

	private static void choose(Menu menu, int id) {
		MenuItem item = menu.findItem(id);
		if (!item.isVisible())
			throw new AssertionError(item.getTitle() + " is not shown");
		menu.performIdentifierAction(id, 0);
		runUi();
	}
}
