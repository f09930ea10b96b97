package com.zalvotec.Computer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import com.zalvotec.AnyFileManager.R;

/** The host's part in tests: the device's grants, starting the app and accepting its consent screen. */
public class AppHost {

	/** The device's shared storage: a folder of the test's own. */
	public static File storage() throws IOException {
		if (storage == null) {
			storage = ShadowEnvironment.addExternalDir("emulated");
			StorageManager storageManager = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
			shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("emulated", storage, "Internal shared storage",
					Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
			ShadowStatFs.registerStats(storage, 10000, 4000, 4000);
			ShadowStatFs.registerStats("/", 10000, 2000, 2000);
		}
		return storage;
	}
	private static File storage;

	/** The user has given the app "All files access" in the system settings. */
	public static void grantAllFilesAccess() throws IOException {
		storage();
		Context context = RuntimeEnvironment.getApplication();
		int uid = Binder.getCallingUid();
		shadowOf(context.getPackageManager()).setPackagesForUid(uid, context.getPackageName());
		shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);
	}

	/** Starts the launcher activity with the intent (null: as the launcher does) and lets its main looper run. */
	public static ComputerActivity start(Intent intent) throws IOException {
		grantAllFilesAccess();
		// a frame every 16 ms of the screen's time, as on a device: Robolectric's default runs each frame at once,
		// and the status faders' held animations would then run frames without end
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		ComputerActivity activity = Robolectric.buildActivity(ComputerActivity.class, intent).setup().get();
		runUi();
		return activity;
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
}
