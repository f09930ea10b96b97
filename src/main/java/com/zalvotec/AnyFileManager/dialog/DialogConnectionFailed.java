/*
 * Shows a one-off connection-failure alert built from an inflated info layout. A null title
 * selects a generic failure, with default title and appended possible causes.
 */
package com.zalvotec.AnyFileManager.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.helper.F;

public class DialogConnectionFailed {
	public static void show(Context ctx, String title, String message) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx);
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.info, null);
		// A null message becomes empty so the appends below work; title null and message null
		// yields just the causes list, with no leading blank lines.
		if(message == null) message = "";
		if(title == null) {
			// Separates caller text from the causes list: message Timeout becomes Timeout, a blank
			// line, then the causes header.
			message += message.length() > 0 ? "\n\n" : "";
			message += F.t(ctx, R.string.t_This_may_be_caused_by)+":\n";
			message += "- "+F.t(ctx, R.string.t_Wireless_is_turned_off)+"\n";
			message += "- "+F.t(ctx, R.string.t_Computer_is_not_connected)+"\n";
			message += "- "+F.t(ctx, R.string.t_You_mistyped)+"\n";
			message += "- "+F.t(ctx, R.string.t_Blocked_by_firewall)+"\n";
			message += "- "+F.t(ctx, R.string.t_File_sharing_off)+"";
		}
		((TextView)view.findViewById(R.id.info_text)).setText(message);
		// A supplied title leaves the message exactly as passed.
		builder.setTitle(title == null ? F.t(ctx, R.string.t_Connection_Failure) : title);
		builder.setView(view);
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
	    	    dialog.cancel();
	    	}
    	});
    	builder.create().show();
	}
}
