/*
 * Checks the app's first start: the consent dialog comes before any listing, and once it is
 * accepted the first tab lists the Computer root and the sidebar offers Device and Network. The
 * names helper also serves the other tests for comparing listings.
 */
package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.GFile;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Keeps the order of files and each duplicate name; an empty list gives an empty list.
	 */
	static List<String> names(List<GFile> files) {
		List<String> names = new ArrayList<>();
		for (GFile f : files)
			names.add(f.name);
		return names;
	}

	/** The consent screen first; after Accept the first tab lists the Computer root, and the sidebar shows. */
	@Test
	public void startsWithConsentThenListsComputer() throws Exception {
		final ComputerActivity activity = AppHost.start(null);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.acceptButton));
		assertEquals(0, activity.getSelectedTab().items.size());

		AppHost.acceptConsent();
		// Polls, because the root entries do not appear at once after Accept.
		AppHost.waitUntil(() -> names(activity.getSelectedTab().items).contains("Applications"));
		List<String> root = names(activity.getSelectedTab().items);
		// Uses containsAll, so extra root entries pass; the printed list shows what was listed if
		// the check fails.
		assertTrue(root.toString(), root.containsAll(List.of("Storage", "System", "Pictures", "Downloads")));

		ListAdapter sidebar = ((ListView) activity.findViewById(R.id.sidebar)).getAdapter();
		List<String> sidebarNames = new ArrayList<>();
		for (int i = 0; i < sidebar.getCount(); i++)
			sidebarNames.add(((GFile) sidebar.getItem(i)).name);
		assertTrue(sidebarNames.toString(), sidebarNames.containsAll(List.of("Device", "Network")));
	}
}
