/*
 * Shows an input dialog prefilled with defaultValue. OK passes the trimmed text to onConfirmFunc,
 * and the return value decides whether the dialog closes, so a caller can keep it open on bad
 * input.
 */
package com.zalvotec.AnyFileManager.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.AnyFileManager.R;

public class DialogInput
{

    public static void show(Context ct, final String title, final String defaultValue, final Function1<Boolean, String> onConfirmFunc)
    {
        // A missing callback fails at once with an Error, before any view is built.
        if(onConfirmFunc == null)
            throw new Error("onConfirmFunc=" + onConfirmFunc);
        AlertDialog.Builder builder = new AlertDialog.Builder(ct);
        View layout = LayoutInflater.from(ct).inflate(R.layout.input_dialog, null);
        final EditText etValue = (EditText)layout.findViewById(R.id.input_value);

        builder.setTitle(title);
        etValue.setText(defaultValue);
        builder.setView(layout);

        final AlertDialog alertDialog;

        // OK gets no listener here. Its real listener is set after show(), because the builder's
        // listener always dismisses the dialog and getButton returns the button only once it is
        // shown.
        builder.setPositiveButton(R.string.OK, null);

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id){}
        });

        alertDialog = builder.create();
        alertDialog.show();
        Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Input such as "  a.txt " is passed as "a.txt". Returning false keeps the dialog
                // open, while null or true closes it.
                Boolean canClose = onConfirmFunc.run(etValue.getText().toString().trim());
                if((canClose == null) || (canClose))
                    alertDialog.dismiss();
            }
        });
    }
}
