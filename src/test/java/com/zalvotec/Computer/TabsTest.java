package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Instrumentation;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.document.AnyDocument;

import java.io.File;
import java.util.List;

/** Tabs: the new-tab button, Close, and the tabs recovered by the next start of the app. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/** The new-tab button opens a tab on the folder shown; Close closes the selected tab and leaves the other one. */
	@Test
	public void newTabOpensAndCloseLeavesOne() throws Exception {
		ComputerActivity activity = BrowseTest.open();
		AnyDocument first = activity.getSelectedTab();

		activity.findViewById(R.id.new_tab).performClick();
		AppHost.runUi();
		BrowseTest.waitListed(activity);
		assertEquals(2, activity.getTabs().size());
		AnyDocument second = activity.getSelectedTab();
		assertSame(activity.getTabs().get(1), second);
		assertEquals(first.getDir().path, second.getDir().path);
		assertEquals(BrowseTest.listed(activity), StartTest.names(first.items));

		AppHost.chooseOption(activity, R.id.action_close);
		assertEquals(List.of(first), activity.getTabs());
		assertSame(first, activity.getSelectedTab());
	}

	/** The tabs outlive the app's process: the next start recovers them from the saved state, with their folders. */
	@Test
	public void tabsRecoveredAfterRestart() throws Exception {
		File dir = new File(AppHost.storage(), "browse");
		BrowseTest.file(dir, "a.txt", 1);
		ComputerActivity activity = BrowseTest.open();
		activity.findViewById(R.id.new_tab).performClick();
		AppHost.runUi();
		BrowseTest.waitListed(activity);
		AppHost.tap(activity, "browse");
		BrowseTest.waitListed(activity);
		AppHost.chooseOption(activity, R.id.action_GroupName);

		ComputerActivity restarted = restart(activity);
		BrowseTest.waitListed(restarted);
		assertEquals(2, restarted.getTabs().size());
		assertEquals(AppHost.storage().getPath() + "/", restarted.getTabs().get(0).getDir().path);
		assertSame(restarted.getTabs().get(1), restarted.getSelectedTab());
		assertEquals(dir.getPath() + "/", restarted.getSelectedTab().getDir().path);
		assertEquals(List.of("a.txt"), BrowseTest.listed(restarted));
		// grouped by name as before: the grid's first row is the header "A in <folder>"
		TextView header = (TextView) restarted.getSelectedTab().gridView.getChildAt(0).getTag();
		assertEquals("A in " + dir.getPath(), header.getText().toString());

		// the recovered tab browses on: Back goes up to Storage
		restarted.getOnBackPressedDispatcher().onBackPressed();
		BrowseTest.waitListed(restarted);
		assertEquals(AppHost.storage().getPath() + "/", restarted.getSelectedTab().getDir().path);
		assertEquals(List.of("browse"), BrowseTest.listed(restarted));
	}

	/** A second start within a minute of a recovery asks first; Restore brings the tabs back with their folders. */
	@Test
	public void quickRestartRestoresTabsOnRestore() throws Exception {
		ComputerActivity activity = BrowseTest.open();
		activity.findViewById(R.id.new_tab).performClick();
		AppHost.runUi();
		BrowseTest.waitListed(activity);
		ComputerActivity restarted = restart(activity);
		BrowseTest.waitListed(restarted);

		ComputerActivity again = restart(restarted);
		FileOpsTest.confirm();
		BrowseTest.waitListed(again);
		assertEquals(2, again.getTabs().size());
		assertSame(again.getTabs().get(1), again.getSelectedTab());
		assertEquals(StartTest.names(again.getSelectedTab().items), BrowseTest.listed(again));
	}

	/** The user leaves the app; the system destroys it and, later, its process; the app starts again on the saved state. */
	static ComputerActivity restart(ComputerActivity activity) throws Exception {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		instrumentation.callActivityOnDestroy(activity);
		activity.app.state = null;
		return AppHost.start(null);
	}
}
