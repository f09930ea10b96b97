/*
 * Passes progress and completion from the zip worker threads to the thread whose looper the
 * handler was created on, which is the thread that showed the dialog. updateProgress and
 * endProgress only post messages. handleMessage then updates or dismisses the dialog and refreshes
 * the document.
 */
package com.zalvotec.AnyFileManager.helper;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.document.AnyDocument;

public class ZipHandler extends Handler {
    AnyActivity activity;
    ProgressDialog myProgress;
    AnyDocument anyDocument;
    String completedMessage;

    public ZipHandler(AnyActivity activity, ProgressDialog myProgress, AnyDocument anyDocument, String completedMessage) {
        this.activity = activity;
        this.myProgress = myProgress;
        this.anyDocument = anyDocument;
        this.completedMessage = completedMessage;
    }

    void updateProgress(String message) {
        Message msg = new Message();
        // Message codes: 0 updates the dialog text, 1 means success and 2 means failure or cancel.
        msg.what = 0;
        msg.obj = message;
        sendMessage(msg);
    }

    void endProgress(boolean success) {
        Message msg = new Message();
        msg.what = success ? 1 : 2;
        sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                myProgress.setMessage(msg.obj + "");
                break;
            case 1:
                myProgress.dismiss();
                activity.showMessage(completedMessage);
                anyDocument.refresh();
                break;
            // The failure path shows no message of its own; the workers show "Cancelled" or an
            // error message before they call endProgress(false).
            case 2:
                myProgress.dismiss();
                anyDocument.refresh();
                break;
        }
        super.handleMessage(msg);
    }
}
