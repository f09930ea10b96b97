/*
 * Runs the app once under Robolectric and reports its screen. run builds an optional Intent from
 * system properties, starts the activity through AppHost, and prints the state with print. If a
 * dialog is showing, it accepts that dialog and prints again. It then renders the window, and any
 * dialog, to PNG files with png. print walks the tabs and the selected tab's items, and gets a
 * dialog's visible text from texts.
 */
package com.zalvotec.Computer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.document.AnyDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app with Robolectric as its Android host (README: "Start the app"): an optional intent from the
 * properties run.action, run.data (a path or a URI) and run.type; the consent screen is accepted unless run.accept
 * is false. Prints what the screen shows and writes target/screen.png (and target/dialog.png for a dialog).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

	@Test
	public void run() throws Exception {
		// Stays null when neither run.action nor run.data is set, so AppHost.start receives null.
		Intent intent = null;
		String action = System.getProperty("run.action"), data = System.getProperty("run.data");
		if (action != null || data != null) {
			// With only run.data given, the action falls back to ACTION_VIEW.
			intent = new Intent(action != null ? action : Intent.ACTION_VIEW);
			if (data != null) {
				Uri uri = data.contains("://") ? Uri.parse(data) : Uri.fromFile(new File(data));
				intent.setDataAndType(uri, System.getProperty("run.type"));
			}
		}
		ComputerActivity activity = AppHost.start(intent);
		print(activity);
		// Only the exact string "false" skips the acceptance; an absent or any other value
		// accepts, and only while a dialog is actually showing.
		if (!"false".equals(System.getProperty("run.accept")) && ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()) {
			AppHost.acceptConsent();
			// Alternates 20 ms sleeps with AppHost.runUi calls, 30 times (about 600 ms in all),
			// before the screen is printed again.
			for (int i = 0; i < 30; i++) {
				Thread.sleep(20);
				AppHost.runUi();
			}
			print(activity);
		}
		png(activity.getWindow().getDecorView(), "target/screen.png");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			png(dialog.getWindow().getDecorView(), "target/dialog.png");
	}

	static void print(ComputerActivity activity) {
		System.out.println("== title: " + activity.menuToolbar.getTitle());
		StringBuilder tabs = new StringBuilder();
		// Brackets the selected tab: tabs a and b with b selected print as " a [b]".
		for (AnyDocument tab : activity.getTabs())
			tabs.append(tab == activity.getSelectedTab() ? " [" + tab.getName() + "]" : " " + tab.getName());
		System.out.println("== tabs:" + tabs);
		AnyDocument tab = activity.getSelectedTab();
		if (tab != null) {
			// Prints an empty path when the tab has no directory.
			System.out.println("== " + (tab.getDir() == null ? "" : tab.getDir().path) + ":");
			for (GFile file : tab.items)
				System.out.println("   " + file.name + (file.isDir ? "/" : "") + (file.fileSize > 0 ? "  " + file.fileSize + " bytes" : ""));
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			StringBuilder texts = new StringBuilder();
			texts(dialog.getWindow().getDecorView(), texts);
			System.out.println("== dialog:" + texts);
		}
	}

	/**
	 * Depth-first in child order. A view that is INVISIBLE or GONE skips its whole subtree, and
	 * empty TextViews add nothing; each text is prefixed with " | ".
	 */
	static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(" | ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	static void png(View view, String path) throws IOException {
		// Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out
		// still yields a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== wrote " + path);
	}
}
