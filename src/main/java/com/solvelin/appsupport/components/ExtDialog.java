/*
 * Adds dialog helpers. ExtDialog routes dismiss() through AH.runOnUI and catches errors thrown
 * while dismissing. Its Builder makes a title, message and single OK button dialog and shows it
 * inside a runnable passed to AH.runOnUI. The static showDialog methods wrap Builder construction
 * plus createAndShow() in one call, from either resource ids or strings.
 */
package com.solvelin.appsupport.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;

public class ExtDialog extends Dialog {
	public ExtDialog(Context context){
		super(context);
	}
	
	public ExtDialog(Context context, int theme){
        super(context, theme);
    }

    /**
     * Returns the builder and not the dialog, because createAndShow() creates the dialog inside
     * the runnable.
     */
    public static ExtDialog.Builder showDialog(final Context context,int string_res,int title_res){
        return new ExtDialog.Builder(context , string_res , title_res).createAndShow();
    }
    public static ExtDialog.Builder showDialog(final Context context,final String text,String title){
        return new ExtDialog.Builder(context , text , title).createAndShow();
    }

    @Override
    public void dismiss() {

        // The actual dismissal runs inside the runnable handed to AH.runOnUI, not directly in this
        // call.
        AH.runOnUI(new Runnable() {
            @Override
            public void run() {
                _dismissDialogSafeOnlyOnUI();
            }
        });

    }

    /**
     * Catches every Throwable, so dismiss() never throws from here. Only an
     * IllegalArgumentException whose message contains "not attached to window manager" skips
     * A.sendNonFatalException; any other error, including one with a null message, is passed to
     * it.
     */
    void _dismissDialogSafeOnlyOnUI(){
        try{
            super.dismiss();
        }
        catch(Throwable error){
            // Dialogs already detached from the window manager are not reported
            if(!(error instanceof IllegalArgumentException && error.getMessage() != null && error.getMessage().contains("not attached to window manager")))
                A.sendNonFatalException(error);
            // Runs for every caught error, including the filtered detached-window case.
            error.printStackTrace();
        }
    }

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context , int message_res , int title_res) {
            // getText() keeps any styling in the message and title resources; the button label
            // defaults to the t_Ok string.
            this(context , context.getText(message_res) , context.getText(title_res) , context.getString(R.string.t_Ok));
        }
        public Builder(Context context , CharSequence message , CharSequence title) {
            this(context , message , title , context.getString(R.string.t_Ok));
        }
        public Builder(Context context , CharSequence message , CharSequence title , CharSequence buttonOk_Title) {
            super(context);
            final CharSequence final_buttonOk_Title = buttonOk_Title;
            setTitle(title);
            setMessage(message);
            // The single positive button only dismisses; callers wanting more must set their own
            // listener after construction.
            setPositiveButton(final_buttonOk_Title , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog , int which) {
                    // This is the dialog built by AlertDialog.Builder, so the ExtDialog.dismiss()
                    // override does not apply here.
                    dialog.dismiss();
                }
            });
        }
        public Builder(Context context , int theme)
        {
            super(context, theme);
        }
        public Builder(Context context)
        {
            super(context);
        }
        @Deprecated // Use createAndShow() instead
        @Override
        public AlertDialog create() {
            return super.create();
        }
        /**
         * A new AlertDialog is created on each call. It is built and shown later inside the
         * runnable, so this returns at once and gives back no dialog reference.
         */
        public ExtDialog.Builder createAndShow() {
            AH.runOnUI(new Runnable() {
                @Override
                public void run() {
                    create().show();
                }
            });
            return this;
        }
        // Returns this class for chaining
        @Override
        public ExtDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener onDismiss) {
            super.setOnDismissListener(onDismiss);
            return this;
        }
    }

}
