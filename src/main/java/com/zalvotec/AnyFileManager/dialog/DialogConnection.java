/*
 * Shows a form dialog that either edits a stored connection, when dlgprm_id is non-empty, or
 * creates a new one prefilled from conType and host. The OK handler is attached after show, which
 * keeps the dialog open while the host field is empty. On save it writes a row to the connections
 * table and drops the activity's default connection. It then either opens the network folder or
 * refreshes the current tab.
 */
package com.zalvotec.AnyFileManager.dialog;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.data.ConnectionData;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.debug.D;

public class DialogConnection {

	public static void show(final AnyActivity frag, final String conType, final String host,
			final String dlgprm_id,
			final boolean goToNetwork) {
		AlertDialog.Builder adb = new MaterialAlertDialogBuilder(frag);
		LayoutInflater inflater = LayoutInflater.from(frag);
		final View view = inflater.inflate(R.layout.connection, null);

		final Spinner spnConType = view.findViewById(R.id.conType);
		final EditText txtHost = view.findViewById(R.id.host);
		final EditText txtUsername = view.findViewById(R.id.username);
		final EditText txtPassword = view.findViewById(R.id.password);
		final EditText txtDomain = view.findViewById(R.id.domain);

		/*----- fill dialog -----*/
		/* defaults */
		spnConType.setSelection(0);
		txtHost.setText("");
		txtUsername.setText("");
		txtPassword.setText("");
		txtDomain.setText("");

		// An empty id selects new-connection mode; the id must not be null, because length() is
		// called on it.
		if (dlgprm_id.length() > 0) {
			// existing connection
			ConnectionData cd = frag.getConnection(dlgprm_id);
			spnConType.setSelection(frag.getConTypeValueIndex(cd.conType));
			txtHost.setText(cd.host);
			txtUsername.setText(cd.user);
			txtPassword.setText(cd.pass);
			txtDomain.setText(cd.domain);
			adb.setTitle(F.t(frag, R.string.t_Edit) + " " + cd.host);
		} else {
			// new connection
			spnConType.setSelection(frag.getConTypeValueIndex(conType));
			txtHost.setText(host);
			adb.setTitle(R.string.t_NewConnection);
		}

		adb.setView(view);
		// A null listener here; the real handler is set on the button after show so that
		// validation failure does not close the dialog.
		adb.setPositiveButton(R.string.t_Ok, null);
		adb.setNegativeButton(R.string.t_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		final AlertDialog alert = adb.create();
		alert.show();
		// getButton returns the button only once the dialog has been shown, so this must follow
		// alert.show().
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The spinner position indexes connTypesValues, so the spinner entries must be in
				// the same order as that array.
				String conType = frag.connTypesValues[spnConType.getSelectedItemPosition()];
				String host = txtHost.getText().toString().trim();
				String username = txtUsername.getText().toString().trim();
				String password = txtPassword.getText().toString().trim();
				String domain = txtDomain.getText().toString().trim();
				D.w("host=" + host);
				// Only the host is required; empty user, password and domain are stored as empty
				// strings.
				if (host.length() == 0) {
					frag.msg(frag.t(R.string.t_Please_fill_in_the_X, frag.t(R.string.t_Host)));
				} else {

					ContentValues cv = new ContentValues();
					cv.put("conType", conType);
					cv.put("host", host);
					cv.put("user", username);
					cv.put("pass", password);
					cv.put("domain", domain);

					// The same id test as when filling decides between updating the existing row
					// and inserting a new one; the connection list is reloaded only after an
					// insert.
					if (dlgprm_id.length() > 0) {
						frag.db.update("connections", dlgprm_id, cv);
					} else {
						frag.db.insert("connections", cv);
						frag.reloadConnections();
					}
					frag.defaultConHolder.disconnect();
					if (goToNetwork)
						frag.getSelectedTab().openFolderAndCloseSearch(frag.dirNetwork, null);
					else
						frag.getSelectedTab().refresh();
					// Dismissed only after a successful save; the empty-host path keeps the dialog
					// open.
					alert.dismiss();
				}
			}
		});
	}
}
