package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.zalvotec.AnyFileManager.R;

import java.io.File;

/** The app as a picker of other apps: GET_CONTENT (open and save), POST_CONTENT, the popup form. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	/** Another app asks for content; the user accepted the consent screen in an earlier run (the picker shows none). */
	static ComputerActivity startPicker(Class<? extends ComputerActivity> activityClass, Intent intent) throws Exception {
		((ComputerApplication) RuntimeEnvironment.getApplication()).updatePPConsent(true);
		return AppHost.start(activityClass, intent);
	}

	static Intent getContent(String type) {
		return new Intent(Intent.ACTION_GET_CONTENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE);
	}

	/** The picker finished with RESULT_OK and the file's content Uri. */
	static void assertResult(ComputerActivity activity, File file) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		OpenTest.assertFileUri(file, shadowOf(activity).getResultIntent().getData());
	}

	/** The user types the name into the Save bar and taps Save. */
	static void save(ComputerActivity activity, String name) {
		((EditText) activity.findViewById(R.id.txtFilename)).setText(name);
		activity.findViewById(R.id.btnSave).performClick();
		AppHost.runUi();
	}

	/** GET_CONTENT: the tapped file goes back to the asking app; no Save bar, no Applications entry. */
	@Test
	public void getContentReturnsTheTappedFile() throws Exception {
		File dir = OpenTest.makeDocs();
		ComputerActivity activity = startPicker(ComputerActivity.class, getContent("*/*"));
		AppHost.position(activity, "Storage");
		assertFalse(StartTest.names(activity.getSelectedTab().items).contains("Applications"));
		assertEquals(View.GONE, activity.findViewById(R.id.llSaveAsBar).getVisibility());

		AppHost.tap(activity, "Storage");
		AppHost.tap(activity, "Docs");
		AppHost.tap(activity, "note.txt");
		AppHost.waitUntil(activity::isFinishing);
		assertResult(activity, new File(dir, "note.txt"));
	}

	/** GET_CONTENT of images: the picker starts in the Pictures library, in the thumb view. */
	@Test
	public void imagePickerStartsInPictures() throws Exception {
		ComputerActivity activity = startPicker(ComputerActivity.class, getContent("image/*"));
		assertEquals("library://Pictures/", activity.getSelectedTab().getDir().path);
		assertEquals("thumb", activity.getSelectedTab().viewType);
	}

	/** GET_CONTENT with operation 1: the Save bar; the typed name in the chosen folder goes back. */
	@Test
	public void saveFormReturnsTheTypedName() throws Exception {
		File dir = OpenTest.makeDocs();
		ComputerActivity activity = startPicker(ComputerActivity.class, getContent("text/plain").putExtra("operation", 1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llSaveAsBar).getVisibility());

		AppHost.tap(activity, "Storage");
		AppHost.tap(activity, "Docs");
		AppHost.position(activity, "note.txt");
		save(activity, "new.txt");
		assertResult(activity, new File(dir, "new.txt"));
	}

	/** POST_CONTENT with a filepath: the picker starts in its folder with its name typed in. */
	@Test
	public void postContentStartsAtTheFilepath() throws Exception {
		File dir = OpenTest.makeDocs();
		File report = new File(dir, "report.txt");
		ComputerActivity activity = startPicker(ComputerActivity.class,
				new Intent("android.intent.action.POST_CONTENT").setType("text/plain").putExtra("filepath", report.getPath()));
		AppHost.position(activity, "note.txt");
		assertEquals("report.txt", ((EditText) activity.findViewById(R.id.txtFilename)).getText().toString());

		activity.findViewById(R.id.btnSave).performClick();
		AppHost.runUi();
		assertResult(activity, report);
	}

	/** A picker request with no MIME type starts in the list view and tells of no missing image. */
	@Test
	public void pickerWithNoType() throws Exception {
		ComputerActivity activity = startPicker(ComputerActivity.class, new Intent(Intent.ACTION_GET_CONTENT));
		assertEquals("list", activity.getSelectedTab().viewType);
		assertFalse(ShadowToast.showedToast("No image to open."));
	}

	/** Save with no name typed: the user is asked for one. */
	@Test
	public void saveWithNoName() throws Exception {
		OpenTest.makeDocs();
		ComputerActivity activity = startPicker(ComputerActivity.class, getContent("text/plain").putExtra("operation", 1));
		AppHost.tap(activity, "Storage");
		AppHost.tap(activity, "Docs");
		save(activity, "");
		assertEquals("Please enter the new file name", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	/** Save in the Device view, which is no folder: refused. */
	@Test
	public void saveInTheDeviceView() throws Exception {
		ComputerActivity activity = startPicker(ComputerActivity.class, getContent("text/plain").putExtra("operation", 1));
		AppHost.position(activity, "Storage");
		save(activity, "new.txt");
		assertEquals("You can not save here", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	/** ComputerActivityPopup: the same picker in a dimmed dialog-sized window. */
	@Test
	public void popupPicksInADialogWindow() throws Exception {
		File dir = OpenTest.makeDocs();
		ComputerActivity activity = startPicker(ComputerActivityPopup.class, getContent("*/*"));
		assertEquals(Math.round(300 * activity.getResources().getDisplayMetrics().density), activity.getWindow().getAttributes().width);
		assertEquals(0.5f, activity.getWindow().getAttributes().dimAmount, 0);

		AppHost.tap(activity, "Storage");
		AppHost.tap(activity, "Docs");
		AppHost.tap(activity, "note.txt");
		AppHost.waitUntil(activity::isFinishing);
		assertResult(activity, new File(dir, "note.txt"));
	}
}
