/*
 * Shows a rating dialog whose star bar starts from the value saved under "store_user_rating" in
 * the default shared preferences. A user's star change logs an analytics event and picks a
 * description label. A five-star pick opens the app's store page. Submit saves the rounded rating
 * and passes an email, with the rating in its subject and the typed comment as its body, to a
 * chooser. The anonymous listeners share the captured views, the preferences and the built dialog.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;

public class DialogFeedbackFragment extends DialogFragment {

	public static void show(final Activity activity) {

		A.sendBehaviorEvent("review", "opened dialog");

		final Resources res = activity.getResources();
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

		final View view = activity.getLayoutInflater().inflate(R.layout.dialog_feedback, null);

		final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating);
		final EditText comment = (EditText) view.findViewById(R.id.comment);
		final TextView ratingDescription = (TextView) view.findViewById(R.id.rating_description);
		final String[] descs = res.getStringArray(R.array.t_review_rating_description);
		AlertDialog.Builder builder = new ExtAlertDialog.Builder(activity);
		builder.setTitle(R.string.t_Rate_this_app);
		builder.setView(view);
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				A.sendBehaviorEvent("review", "cancelled");
			}
		});

		builder.setPositiveButton(R.string.t_Submit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				A.sendBehaviorEvent("review", "submitted");

				try {
					// Rounding turns a half-star such as 3.5 into 4. A rating of 0 shows as "-" in
					// the subject, giving "(-/5)", while 4 gives "(4/5)".
					final int rating = Math.round(ratingBar.getRating());
					settings.edit().putInt("store_user_rating", rating).commit();
					final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@appmaker.example"});
					sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(R.string.t_Review) + ": " + res.getString(R.string.t_app_title) + " (" + (rating == 0 ? "-" : rating) + "/5)");
					sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, comment.getText().toString());
					activity.startActivity(Intent.createChooser(sendIntent, res.getString(R.string.t_Send_Email)));
					dialog.dismiss();
				} catch (Throwable e) {
					Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		// The dialog is created here, before the rating listener is registered, because that
		// listener hides it.
		final AlertDialog alertDialog = builder.create();

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser) {

				// Only touch changes count. The setRating call below passes fromUser as false, so
				// restoring a saved 5 neither logs an event nor opens the store.
				if (fromUser) {
					A.sendBehaviorEvent("review", "set rating to " + ratingBar.getRating());
					// Maps the rating to a 0-based index: 2.5 rounds to 3 and shows descs[2]. A
					// rating of 0 gives -1 and leaves the label unchanged. The array needs at
					// least five entries.
					final int position = Math.round(ratingBar.getRating()) - 1;
					if (position >= 0 && position <= 4)
						ratingDescription.setText(descs[position]);

					if (Math.round(rating) >= 5) {
						try {
							AH.launchMarketUrl(activity, activity.getApplicationInfo().packageName, "Drawer FeedbackDialog");
						} catch (Throwable e) {
							Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
						}
						// With no comment typed, the five-star choice is final: it is saved, and
						// the dialog is hidden rather than cancelled, so no cancel event is
						// logged.
						if (comment.getText().length() == 0) {
							settings.edit().putInt("store_user_rating", Math.round(rating)).commit();
							alertDialog.hide();
						}
					}
				}
			}
		});

		// Restores the saved rating, or 0 when none is stored, and sets its label the same way the
		// listener does.
		ratingBar.setRating(settings.getInt("store_user_rating", 0));
		final int position = Math.round(ratingBar.getRating()) - 1;
		if (position >= 0 && position <= 4)
			ratingDescription.setText(descs[position]);

		alertDialog.show();

	}

}
