package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zalvotec.AnyFileManager.R;

import java.io.File;
import java.util.List;

/** The toolbar's search field: a typed path opens that folder, a text searches the folder and its subfolders. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** The user opens the search field and submits the text typed in it. */
	static void search(ComputerActivity activity, String text) throws InterruptedException {
		AppHost.chooseOption(activity, R.id.action_Search);
		((SearchView) activity.menu_2.findItem(R.id.action_Search).getActionView()).setQuery(text, true);
		AppHost.runUi();
		BrowseTest.waitListed(activity);
	}

	/** A typed path opens that folder. */
	@Test
	public void typedPathOpensTheFolder() throws Exception {
		File dir = new File(AppHost.storage(), "docs/deep");
		BrowseTest.file(dir, "a.txt", 1);
		ComputerActivity activity = AppHost.startAccepted(null);
		BrowseTest.waitListed(activity);

		search(activity, dir.getPath());
		assertEquals(dir.getPath() + "/", activity.getSelectedTab().getDir().path);
		assertEquals(List.of("a.txt"), BrowseTest.listed(activity));
	}

	/** The text finds the files of the folder and its subfolders whose names hold it; they sort by name or by folder. */
	@Test
	public void textFindsFilesInSubfolders() throws Exception {
		File dir = new File(AppHost.storage(), "docs");
		BrowseTest.file(dir, "note_b.txt", 1);
		BrowseTest.file(dir, "other.txt", 1);
		BrowseTest.file(new File(dir, "sub"), "note_a.txt", 1);
		BrowseTest.file(new File(dir, "sub"), "x.txt", 1);
		ComputerActivity activity = BrowseTest.open("docs");

		search(activity, "note");
		assertEquals(List.of("note_b.txt", "note_a.txt"), BrowseTest.listed(activity));
		assertEquals(dir.getPath() + "/", activity.getSelectedTab().getDir().path);
		AppHost.chooseOption(activity, R.id.action_GroupName);
		assertEquals(List.of("note_a.txt", "note_b.txt"), BrowseTest.listed(activity));
		AppHost.chooseOption(activity, R.id.action_SortParent);
		assertEquals(List.of("note_b.txt", "note_a.txt"), BrowseTest.listed(activity));

		// the field's close button clears the text, then closes the search: the folder is listed again
		View close = activity.menu_2.findItem(R.id.action_Search).getActionView().findViewById(androidx.appcompat.R.id.search_close_btn);
		close.performClick();
		close.performClick();
		AppHost.runUi();
		BrowseTest.waitListed(activity);
		assertEquals(List.of("note_b.txt", "other.txt", "sub"), BrowseTest.listed(activity)); // still grouped by name
	}
}
