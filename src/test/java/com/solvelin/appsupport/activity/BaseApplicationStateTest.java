/*
 * Robolectric tests of how the tabbed application keeps its state in a file: tabs and selection
 * written by persistState come back after the in-memory state is dropped, and a corrupt file makes
 * getState throw, keeps no state and leaves resetState to start an empty one.
 */
package com.solvelin.appsupport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationState;
import com.zalvotec.Computer.ComputerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = ComputerApplication.class)
public class BaseApplicationStateTest {

	/** The tabs outlive the process: the state file gives back the tabs and which one was selected. */
	@Test
	public void stateFileRoundTrip() {
		// The Config line makes the running application ComputerApplication; the unchecked cast
		// treats it as a tabbed application whose tabs are strings.
		TabbedBaseApplication<TabbedBaseApplicationState<String>> app = (TabbedBaseApplication<TabbedBaseApplicationState<String>>) RuntimeEnvironment.getApplication();
		TabbedBaseApplicationState<String> state = app.getState();
		state.getTabs().add("first");
		state.getTabs().add("second");
		state.setSelectedTab(state.getTabs().get(1));
		app.persistState();

		// Dropping the cached state makes the next getState build it from the file persistState
		// wrote, not hand back the same object.
		app.state = null;
		TabbedBaseApplicationState<String> read = app.getState();
		assertEquals(state.getTabs(), read.getTabs());
		// assertSame checks that the selected tab is the restored list's own element, not only a
		// string equal to it.
		assertSame(read.getTabs().get(1), read.getSelectedTab());
	}

	/** A broken state file throws and leaves no state, so the activity can drop it and start fresh. */
	@Test
	public void brokenStateFileLeavesNoState() throws Exception {
		TabbedBaseApplication<TabbedBaseApplicationState<String>> app = (TabbedBaseApplication<TabbedBaseApplicationState<String>>) RuntimeEnvironment.getApplication();
		app.getStateFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(app.getStateFile())) {
			// Three bytes that are no valid state file.
			out.write(new byte[] {1, 2, 3});
		}
		app.state = null;
		try {
			app.getState();
			fail("a broken state file was read");
		} catch (RuntimeException expected) {
		}
		// After the failed read nothing is cached, and resetState then gives a fresh state with no
		// tabs.
		assertNull(app.getStateIfAny());
		app.resetState();
		assertTrue(app.getState().getTabs().isEmpty());
	}
}
