package com.zalvotec.AnyFileManager.data;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;

/**
 * A running process, "process://package/pid": its package is the host, its pid the id, its app's
 * label the name and the memory it uses (PSS) the size.
 */
public class ProcessGFile extends GFile {

	public String packageName;

	public ProcessGFile(AnyActivity activity, ActivityManager am, String processName, int pid, ConnectionHolder connection) {
		// a process named "com.app:service" runs in the package com.app
		super("process://" + processName.split(":")[0] + "/" + pid, false, connection);
		packageName = host;
		id = String.valueOf(pid);
		name = processName;
		try {
			PackageManager pm = activity.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			name = ai.loadLabel(pm).toString();
			icon = ai.loadIcon(pm);
		} catch (PackageManager.NameNotFoundException e) {
			// a process without a package keeps its process name and the memory icon
		}
		fileSize = am.getProcessMemoryInfo(new int[] {pid})[0].getTotalPss() * 1024L;
	}

	@Override
	protected String calculateParentPath(String fullpath, boolean includeHost) {
		return "Memory";
	}

	@Override
	protected void resetType() {
		type = "Process";
	}

	@Override
	protected void resetExtention() {
		extention = "";
	}

	@Override
	protected void resetIcon() {
		iconResId = R.attr.memoryIcon;
	}
}
