package com.zalvotec.AnyFileManager.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.solvelin.appsupport.helper.SerializableHelper;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AppGFile extends GFile {

	transient Context ct;
	transient PackageManager pm;

	public String packageName;
	transient PackageInfo pi;

	public AppGFile(Context ct, PackageManager pm, PackageInfo pi, ConnectionHolder connection) {
		// The display label is loaded through the given PackageManager, so building an entry
		// touches the package manager once per app.
		super("app://" + pi.packageName, false, pi.applicationInfo.loadLabel(pm).toString(), false, connection,
				false, 0);
		this.ct = ct;
		this.pm = pm;
		this.pi = pi;
		packageName = pi.packageName;
		info = pi.versionName;
		// Left null so getIcon loads and scales the real icon only on first request.
		icon = null;
		parentName = "Applications";
	}

	private AppGFile() {
		super();
	}

	@Override
	GFile createNewInstance() {
		return new AppGFile();
	}

	@Override
	public GFile clone() {
		D.w("");
		AppGFile file = new AppGFile();
		// copyFrom fills the base fields; the subclass fields are then assigned here, and the
		// clone shares the same PackageInfo and manager references.
		file.copyFrom(this);
		file.ct = ct;
		file.pm = pm;
		file.packageName = packageName;
		file.pi = pi;
		return file;
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public Object getIcon(final Context ct) {
		if (icon == null)
			try {
				// pm is transient, so it is null after deserialization and is taken from the
				// caller's Context.
				if (pm == null)
					pm = ct.getPackageManager();
				icon = pi.applicationInfo.loadIcon(pm);
				// Only bitmap icons are rescaled, to a 32 dp square; any other drawable type is
				// kept at its own size.
				if (icon instanceof BitmapDrawable) {
					int iconSize = DIM.px(ct, 32.0F);
					Bitmap iconBitmap = ((BitmapDrawable) icon).getBitmap();
					icon = new BitmapDrawable(ct.getResources(), Bitmap.createScaledBitmap(iconBitmap, iconSize,
							iconSize, true));
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		return icon;
	}

	@Override
	protected String calculateParentPath(String pp, boolean isOnExternalSDcard) {
		return "Applications";
	}

	@Override
	protected void resetType() {
		type = "Application";
	}

	@Override
	protected void resetExtention() {
		extention = "";
	}

	@Override
	protected void resetIcon() {
		iconResId = R.attr.memoryIcon;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			out.defaultWriteObject();
			// Must stay after defaultWriteObject, because readObject reads the parcelable only
			// after the default fields.
			SerializableHelper.writeParcelable(out, pi);
		} catch (Throwable e) {
			A.sendNonFatalException(e);
			throw e;
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		try {
			in.defaultReadObject();
			try {
				pi = (PackageInfo) SerializableHelper.readParcelable(in);
			} catch (Throwable e) {
				// Wrapping in Error lets any failure, checked or not, reach the outer catch, which
				// reports it and rethrows.
				throw new Error(e);
			}
		} catch (Throwable e) {
			A.sendNonFatalException(e);
			throw e;
		}
	}

}
