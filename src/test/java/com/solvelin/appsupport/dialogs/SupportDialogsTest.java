/*
 * Robolectric tests that drive the support library's bug-report and feedback dialogs the way a
 * user would, then check what each dialog asks the host activity to start. Each test starts the
 * app with consent accepted through AppHost, opens a dialog with its static show method, and picks
 * it up as the latest dialog shown. The email intent is read from the EXTRA_INTENT extra of the
 * intent the activity started. tapStars presses and releases on one point of the rating bar.
 */
package com.solvelin.appsupport.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.solvelin.appsupport.R;
import com.zalvotec.Computer.AppHost;
import com.zalvotec.Computer.ComputerActivity;

/** The support library's bug-report and feedback dialogs over the app's screen; what they hand to the host. */
@RunWith(RobolectricTestRunner.class)
public class SupportDialogsTest {

	/** The user taps the rating bar at fraction of its width. */
	static void tapStars(RatingBar stars, float fraction) {
		// Runs the main looper first, so queued work has run before the bar's width and height are
		// read.
		AppHost.runUi();
		long now = SystemClock.uptimeMillis();
		// The tap lands at mid-height, a fraction of the width from the left: 0.99 hits the last
		// star, and 0.55 hits the third, which the second test checks as a rating of 3.
		float x = stars.getWidth() * fraction, y = stars.getHeight() / 2f;
		stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The release comes 50 ms after the press, at the same point, so the two events make a
		// tap.
		stars.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Lets the rating change be handled, such as starting an activity or closing the dialog,
		// before the caller checks.
		AppHost.runUi();
	}

	@Test
	public void bugReportWantsADescriptionThenHandsAnEmailToTheHost() throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		DialogBugReportFragment.show(activity);
		// The bug-report dialog is an AppCompat AlertDialog, so it is fetched through ShadowDialog
		// rather than ShadowAlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText description = dialog.findViewById(R.id.description);
		description.setText("It hangs");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The short first description is not accepted: the dialog stays open and no activity is
		// started.
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		description.setText("Copying to the SD card stops at half");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dismissal and the activity start go through on the main looper.
		AppHost.runUi();
		assertFalse(dialog.isShowing());
		// The started intent wraps the email intent in EXTRA_INTENT.
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:", email.getDataString());
		// The body ends with a newline and the description, so other text comes before it.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nCopying to the SD card stops at half"));
	}

	@Test
	public void feedbackOpensTheStorePageForFiveStarsElseAnEmail() throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		DialogFeedbackFragment.show(activity);
		// The feedback dialog is a framework android.app.AlertDialog, unlike the bug-report one.
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Five stars act at once, with no button press: the store page opens and the dialog
		// closes.
		tapStars(dialog.findViewById(R.id.rating), 0.99f);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The trailing "&" shows that more query parameters follow the package name.
		assertTrue(store.getDataString().startsWith("market://details?id=" + activity.getPackageName() + "&"));
		assertFalse(dialog.isShowing());

		DialogFeedbackFragment.show(activity);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		RatingBar stars = dialog.findViewById(R.id.rating);
		tapStars(stars, 0.55f);
		assertEquals(3f, stars.getRating(), 0f);
		// A rating below five starts nothing; the email is only sent from the positive button.
		assertNull(shadowOf(activity).getNextStartedActivity());
		((EditText) dialog.findViewById(R.id.comment)).setText("Needs a dark theme");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runUi();
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The subject carries the rating out of five, here 3/5.
		assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(3/5)"));
		assertEquals("Needs a dark theme", email.getStringExtra(Intent.EXTRA_TEXT));
	}
}
