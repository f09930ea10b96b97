package com.zalvotec.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvotec.debug.D;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ATest {

	private static void start(boolean enabledByUser) {
		Context context = RuntimeEnvironment.getApplication();
		A.contextStart(context, new ArrayList<>(List.of("FIREBASE_ANALYTICS")), enabledByUser);
		// Clears whatever start-up logged, so sent() sees only the two calls below.
		ShadowLog.reset();
		A.sendBehaviorEvent("open", "folder");
		A.sendNonFatalException(new IllegalStateException("broken"));
	}

	private static List<ShadowLog.LogItem> sent() {
		// Analytics logs come first and Crashlytics logs second, which is why the event is
		// expected at index 0 and the exception at index 1.
		List<ShadowLog.LogItem> sent = new ArrayList<>(ShadowLog.getLogsForTag("FirebaseAnalytics"));
		sent.addAll(ShadowLog.getLogsForTag("FirebaseCrashlytics"));
		return sent;
	}

	@After
	public void releaseBuild() {
		// D.isDebugBuild is static and outlives a test; resetting it keeps debugBuildSendsNothing
		// from muting the tests after it.
		D.isDebugBuild = false;
	}

	/** With the user's consent on a release build, events and non-fatal exceptions reach the providers. */
	@Test
	public void enabledSendsToProviders() {
		start(true);
		assertEquals(Boolean.TRUE, A.isOn());
		List<ShadowLog.LogItem> sent = sent();
		assertEquals(2, sent.size());
		assertTrue(sent.get(0).msg, sent.get(0).msg.startsWith("event beh ") && sent.get(0).msg.contains("name=open_folder"));
		assertEquals("broken", sent.get(1).throwable.getMessage());
	}

	/** The user's "no" sends nothing. */
	@Test
	public void disabledByUserSendsNothing() {
		start(false);
		assertEquals(Boolean.FALSE, A.isOn());
		assertTrue(sent().isEmpty());
	}

	/** A debug build sends nothing, even with the user's consent. */
	@Test
	public void debugBuildSendsNothing() {
		D.isDebugBuild = true;
		start(true);
		assertEquals(Boolean.FALSE, A.isOn());
		assertTrue(sent().isEmpty());
	}
}
