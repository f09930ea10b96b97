package com.zalvotec.AnyFileManager.helper;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds the mount paths of the storage volumes: the primary external storage and the
 * removable or emulated volumes mounted under /storage or /mnt.
 */
public class StorageOptions {
	public static String[] paths = new String[0];

	public static void determineStorageOptions() {
		ArrayList<String> found = new ArrayList<String>();
		found.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				// device, mount point, file system type, options...
				String[] parts = line.split(" ");
				if (parts.length < 3)
					continue;
				String mountPoint = parts[1];
				boolean storageFs = parts[0].startsWith("/dev/block/vold/") || parts[2].equals("vfat")
						|| parts[2].equals("exfat") || parts[2].equals("sdcardfs") || parts[2].equals("fuse");
				if (storageFs && (mountPoint.startsWith("/storage/") || mountPoint.startsWith("/mnt/"))
						&& !found.contains(mountPoint))
					found.add(mountPoint);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		paths = found.toArray(new String[found.size()]);
	}
}
