package com.zalvotec.Computer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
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
		ComputerActivity activity = Robolectric.buildActivity(ComputerActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Accepts the consent screen shown at the first start. */
	public static void acceptConsent() {
		Dialog consent = ShadowDialog.getLatestDialog();
		consent.findViewById(R.id.acceptButton).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Starts the launcher activity and accepts the consent screen. */
	public static ComputerActivity startAccepted(Intent intent) throws IOException {
		ComputerActivity activity = start(intent);
		acceptConsent();
		return activity;
	}
}
