/*
 * Lets the user pick a language, and optionally one of its regional variants, from
 * activity.app.availableLocaleLanguages, then passes the chosen LanguageItem to onConfirmFunc.
 * Choosing in the language spinner rebuilds the list behind the country spinner. Choosing a
 * specific region asks for confirmation, and the OK handler decides which item to return.
 * onConfirmFunc receives null on cancel, and its Boolean result decides whether the dialog closes
 * after OK.
 */
package com.solvelin.appsupport.dialogs;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.LocalesAdapter;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.runnables.Function1;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.DIM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class DialogChooseLocale {

	public static void show(final BaseActivity activity, final CharSequence title, final Function1<Boolean,LanguageItem> onConfirmFunc) {
		show(activity, title, null, onConfirmFunc);
	}


	public static void show(final BaseActivity activity, final CharSequence titleToSet, final String otherText, final Function1<Boolean, LanguageItem> onConfirmFunc) {

		// A null callback fails at once with an Error, before any view is built.
		if(onConfirmFunc == null)
			throw new Error("onConfirmFunc=" + onConfirmFunc);


		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.dialog_locale, null);


		builder.setTitle(titleToSet);


		if(otherText != null) {
			TextView tv = new TextView(activity);
			tv.setText(otherText);
			int px = DIM.px(12f);
			tv.setPadding(px, px, px, px);
			layout.addView(tv);
		}

		final Spinner languagesSpinner = (Spinner)layout
				.findViewById(R.id.languagesSpinner);

		final Spinner countriesSpinner = (Spinner)layout
				.findViewById(R.id.countriesSpinner);

		final ArrayList<LanguageItem> languages = new ArrayList<>();
		final ArrayList<LanguageItem> countries = new ArrayList<>();

		final LocalesAdapter languagesAdapter = new LocalesAdapter(activity, languages);
		final LocalesAdapter countriesAdapter = new LocalesAdapter(activity, countries);

		// Build languages list
		final HashMap<String, BaseApplication.LocaleLanguage> textMap = activity.app.availableLocaleLanguages;
		// This placeholder has a null code and priority -100, so sort puts it first and the
		// spinner starts on it. The OK handler treats a null code as nothing chosen.
		languages.add(new LanguageItem(null, "Select language", "Tap here to select", false, -100));
		for(BaseApplication.LocaleLanguage tm : textMap.values())
			languages.add(new LanguageItem(tm.generalLocale));
		sort(languages);
		languagesSpinner.setAdapter(languagesAdapter);


		// Row selection
		languagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

				// Picking the placeholder only hides the country spinner; the countries list keeps
				// whatever it held.
				LanguageItem liSelected = languages.get(pos);

				if(liSelected.code == null)
					countriesSpinner.setVisibility(View.GONE);
				else {
					countries.clear();

					LanguageItem liAll = new LanguageItem(null, "All regions", "(optional)", false, -100);
					countries.add(liAll);

					// Process countries
					BaseApplication.LocaleLanguage tm = textMap.get(liSelected.code);
					// tm is looked up by the selected item's code. The country spinner is shown
					// only when the language has more than one regional locale; otherwise the list
					// holds just "All regions" and stays hidden.
					ArrayList<Locale> arr = tm.countriesLocales;
					if(arr.size() > 1) {
						countriesSpinner.setVisibility(View.VISIBLE);

						for(Locale fl : arr)
							countries.add(new LanguageItem(fl));
					}
					else countriesSpinner.setVisibility(View.GONE);

					sort(countries);
					countriesAdapter.notifyDataSetChanged();
					// The country spinner resets to "All regions" each time the language changes,
					// so a region chosen for the previous language does not carry over.
					countriesSpinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});


		countriesSpinner.setAdapter(countriesAdapter);

		countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

				// Position 0 is "All regions" and needs no confirmation. Declining the warning
				// returns the spinner to it.
				if(pos > 0) {
					DialogConfirm.show(activity, activity.getString(R.string.t_Warning), "Translating a regional language before 'All regions' is completely translated, is not allowed. " +
							"Are you sure you want to translate only for this region?", new LIS.OnFinishedListener() {
						@Override
						public void onFinished(boolean result) {

							if(!result) {
								countriesSpinner.setSelection(0);
							}
						}
					});
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});


		builder.setView(layout);

		// OK's real listener is attached after show() so that a rejected choice can keep the
		// dialog open.
		builder.setPositiveButton("Ok", null); // Leave null here, we override below
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirmFunc.run(null);
			}
		});
		builder.setCancelable(true);
		// Back, outside-touch and the Cancel button all report null to onConfirmFunc.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onConfirmFunc.run(null);
			}
		});

		final AlertDialog d = builder.create();
		d.show();

		Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(((LanguageItem)languagesSpinner.getSelectedItem()).code != null) {
					LanguageItem li = (LanguageItem)countriesSpinner.getSelectedItem();

					// If no regional - take default/first
					if(li.sortPriority != 0) {
						// Any item with a nonzero priority is replaced by the selected language
						// item. That includes "All regions" at -100, which is also the only item
						// while the country spinner is hidden. Only an item with priority 0 is
						// returned as itself.
						li = (LanguageItem)languagesSpinner.getSelectedItem();
					}

					if(li.code == null) {
						activity.showMessage("Error processing regional language "+li.toString());
						return;
					}

					// An item whose code is exactly "en" is refused with a message, and the dialog
					// stays open.
					if(li.code.equals("en")) {
						activity.showMessage("You can not choose English (All regions)");
						return;
					}

					// A null or true result dismisses the dialog; false keeps it open for another
					// choice.
					Boolean continueNormal = onConfirmFunc.run(li);
					if(continueNormal == null || continueNormal)
						d.dismiss();
				}
				else {
					activity.showMessage("Please select a language");
				}
			}
		});
	}


	private static void sort(ArrayList<LanguageItem> list) {

		// Items are ordered by sortPriority ascending, then by title in String.compareTo order.
		// For example, -100 - 0 = -100 puts a placeholder before every priority-0 entry.
		Collections.sort(list, new Comparator<LanguageItem>() {
			public int compare(LanguageItem o1, LanguageItem o2) {
				if (o1.sortPriority != o2.sortPriority)
					return o1.sortPriority - o2.sortPriority;
				return o1.title.compareTo(o2.title);
			}
		});
	}
}
