package com.zalvotec.Computer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.document.AnyDocument;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsWithConsentThenListsComputer() throws Exception {
		ComputerActivity activity = AppHost.start(null);
		Dialog consent = ShadowDialog.getLatestDialog();
		assertNotNull(consent);
		View accept = consent.findViewById(R.id.acceptButton);
		accept.performClick();
		ShadowLooper.idleMainLooper();
		AnyDocument tab = activity.getSelectedTab();
		assertNotNull(tab);
		for (GFile f : tab.items) System.out.println("ITEM " + f.name + " " + f.path);
		assertTrue(tab.items.size() > 0);
	}
}
