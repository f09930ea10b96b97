/*
 * Keeps a shared list of ProgressGFile processes and shows them in a list dialog. init must run
 * before show, notifyDataSetChanged or dismissIfNoProcesses, because it creates the adapter and
 * the dialog. addProcess may be called earlier, since it skips the refresh while the adapter is
 * null. The pause and cancel actions on each row are forwarded to the listener and then redraw the
 * list. The Cancel button calls onCancelAll, while Hide, back or an outside tap calls onHide.
 * Removing the last process dismisses the dialog.
 */
package com.zalvotec.AnyFileManager.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.adapter.ProgressAdapter;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.ProgressGFile;
import com.zalvotec.debug.D;

import java.util.ArrayList;

/**
 * a dialog that shows and manages all running processes
 */

public class DialogProgress {

	public static interface DialogProgressListener {
		public void onProcessPaused(final ProgressGFile process);

		public void onProcessCanceled(final ProgressGFile process);

		public void onCancelAll();

		public void onHide();
	}

	ProgressAdapter adapter;

	/**
	 * The adapter gets this same list, so adding or removing items shows up on the next
	 * notifyDataSetChanged.
	 */
	public ArrayList<ProgressGFile> items = new ArrayList<ProgressGFile>();
	AlertDialog alertDialog;
	AnyActivity activity;

	Action onCancelListener;

	public DialogProgress(AnyActivity activity) {
		this.activity = activity;
	}

	public void init(final DialogProgressListener dialogProgressListener) {
		ListView lv = new ListView(activity);
		adapter = new ProgressAdapter(activity, items);
		// The row action is reported first and the list is redrawn afterwards, so the row reflects
		// whatever state the listener changed.
		adapter.setOnPauseListener(new Runnable1<ProgressGFile>() {
			public void run(final ProgressGFile process) {
				dialogProgressListener.onProcessPaused(process);
				notifyDataSetChanged();
			}
		});
		adapter.setOnCancelListener(new Runnable1<ProgressGFile>() {
			public void run(ProgressGFile process) {
				D.w("");
				dialogProgressListener.onProcessCanceled(process);
				notifyDataSetChanged();
			}
		});

		MaterialAlertDialogBuilder adb = new MaterialAlertDialogBuilder(activity);
		adb.setCancelable(true);
		adb.setTitle("1 running action");
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long id) {
				D.w("");
			}
		});
		adb.setView(lv);

		adb.setNegativeButton(R.string.t_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int whichButton) {
				dialogProgressListener.onCancelAll();
			}
		});
		adb.setPositiveButton("Hide", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogProgressListener.onHide();
			}
		});
		// Cancelling by back or an outside tap is treated like Hide, not like cancelling all
		// processes.
		adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				dialogProgressListener.onHide();
			}
		});
		alertDialog = adb.create();
		notifyDataSetChanged();

	}

	public void notifyDataSetChanged() {
		// Adapter updates must happen on the UI thread; calls from worker threads are posted there
		// instead of running directly.
		if (AH.isUiThread())
			adapter.notifyDataSetChanged();
		else
			activity.runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
	}

	public void show() {
		alertDialog.show();
	}



	public void dismissIfNoProcesses() {
		// Dismisses only when nothing is left and the dialog is visible; any exception from
		// dismiss is printed and ignored.
		if (items.size() == 0 && alertDialog.isShowing()) {
			try {
				alertDialog.dismiss();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public ProgressGFile addProcess() {
		// Every process gets the same placeholder path and the activity's default connection
		// holder.
		ProgressGFile process = new ProgressGFile("progress://dummy", activity.defaultConHolder);
		items.add(process);
		// Before init there is no adapter; init calls notifyDataSetChanged itself, so processes
		// added earlier still appear.
		if (null != adapter) {
			notifyDataSetChanged();
		}
		return process;
	}

	public void removeProcess(GFile process) {
		items.remove(process);
		dismissIfNoProcesses();
	}

}
