package com.solvelin.appsupport.activity.tabbed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zalvotec.Computer.AppHost;
import com.zalvotec.Computer.ComputerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StateRecoveryTest {

	/** A state file that can't be read (a broken write, or one of an older state class) is dropped: the app starts with fresh tabs and tells the user. */
	@Test
	public void unreadableStateFileStartsFresh() throws Exception {
		TabbedBaseApplication<?> app = (TabbedBaseApplication<?>) RuntimeEnvironment.getApplication();
		File stateFile = app.getStateFile();
		stateFile.getParentFile().mkdirs();
		Files.write(stateFile.toPath(), new byte[] {(byte) 0xAC, (byte) 0xED, 0, 5, 's', 'r', 0, 1, 'X'});

		final ComputerActivity activity = AppHost.startAccepted(null);
		AppHost.waitUntil(() -> activity.getSelectedTab() != null && activity.getSelectedTab().items.size() > 0);
		assertEquals(1, activity.getTabs().size());

		TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
		assertNotNull(message);
		assertEquals("Documents were closed due to error. Please open file again.", message.getText().toString());
		assertTrue(!stateFile.exists() || stateFile.length() != 9);
	}
}
