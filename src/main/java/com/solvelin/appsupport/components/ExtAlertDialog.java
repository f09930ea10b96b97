/*
 * AlertDialog whose dismiss always runs on the owning activity's UI thread and absorbs failures.
 * Its Builder sets a title, a message and an OK button that dismisses the dialog. The static
 * showDialog helpers build such a Builder and call createAndShow. That call creates and shows the
 * dialog on the UI thread and returns the builder, not the dialog.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class ExtAlertDialog extends AlertDialog {
    /**
     * Kept so that dismiss can run on this activity's UI thread.
     */
    Activity activity;
    public ExtAlertDialog(Activity context) {
        super(context);
        this.activity = context;
    }

    @NonNull
    public static ExtAlertDialog.Builder showDialog(@NonNull Context context, @StringRes int messageString, @StringRes int titleString) {
        ExtAlertDialog.Builder builder = new ExtAlertDialog.Builder(context, messageString, titleString);
        return builder.createAndShow();
    }
    @NonNull
    public static ExtAlertDialog.Builder showDialog(@NonNull Context context, @NonNull String message, @NonNull String title) {
        ExtAlertDialog.Builder builder = new ExtAlertDialog.Builder(context, message, title);
        return builder.createAndShow();
    }

    @Override
    public void dismiss() {
        // runOnUiThread runs the code at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _dismissDialogSafeOnlyOnUI();
            }
        });
    }

    void _dismissDialogSafeOnlyOnUI() {
        try {
            super.dismiss();
        } catch (Throwable ex) {
            // An IllegalArgumentException mentioning "not attached to window manager" arises when
            // the window is already gone, and it is not reported. Every failure is still printed.
            boolean errorInDismissedDialogs = ex instanceof IllegalArgumentException &&
                    ex.getMessage() != null && ex.getMessage().contains("not attached to window manager");
            if (!errorInDismissedDialogs)
                A.sendDebugEvent("ExtAlertDialog._dismissDialogSafeOnlyOnUI()", "e=" + D.getExceptionInfo(ex));
            ex.printStackTrace();
        }
    }

    public static class Builder extends AlertDialog.Builder {

        public Builder(@NonNull Context context, @StyleRes int themeResId) {
            super(context, themeResId);
        }

        /**
         * Overridden only to narrow the return type, so chained calls stay on
         * ExtAlertDialog.Builder.
         */
        @Override
        public ExtAlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            super.setOnDismissListener(onDismissListener);
            return this;
        }

        /**
         * Returns the plain result of AlertDialog.Builder.create without showing it; createAndShow
         * is the call that also shows it.
         */
        @Override
        @Deprecated
        public AlertDialog create() {
            return super.create();
        }

        public ExtAlertDialog.Builder createAndShow() {
            AH.runOnUiThread(new Runnable() {
                public void run() {
                    // Creation and showing both run inside AH.runOnUiThread, so they happen on the
                    // UI thread.
                    Builder.super.create().show();
                }
            });
            return this;
        }

        public Builder(@NonNull Context context) {
            super(context);
        }

        public Builder(@NonNull Context context, @StringRes int messageRes, @StringRes int titleRes) {
            // Both resources are resolved here, and the OK label comes from R.string.t_Ok.
            this(context, context.getText(messageRes), context.getText(titleRes), context.getString(R.string.t_Ok));
        }

        public Builder(Context context, @NonNull CharSequence message, @NonNull CharSequence title) {
            this(context, message, title, context.getString(R.string.t_Ok));
        }

        public Builder(Context context, @NonNull CharSequence message, @NonNull CharSequence title, @NonNull CharSequence okButtonText) {
            super(context);
            setTitle(title);
            setMessage(message);
            // The OK button only dismisses; callers add any other buttons or listeners on the
            // builder.
            setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }
    }
}
