/*
 * Shows a modal Yes/No alert with the given title and message. onOkListener runs only when Yes is
 * tapped, and No just closes the dialog.
 */
package com.zalvotec.AnyFileManager.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalvotec.AnyFileManager.R;

public class DialogConfirm
{

    public static void show(final Context ct, String title, String message, final Runnable onOkListener)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(ct);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The listener is not checked up front, so a null onOkListener only matters once
                // Yes is tapped.
                onOkListener.run();
            }
        }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id){}
        });
        AlertDialog alertLocate = builder.create();

        alertLocate.show();

    }

}
