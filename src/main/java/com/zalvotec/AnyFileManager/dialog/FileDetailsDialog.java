/*
 * Fills a details dialog for one GFile with its name, location, size and modified time. For
 * directories the size is computed on a background thread by a recursive walk. Each folder reports
 * its own direct counts, which are summed into one running total. The total is pushed to the UI at
 * most every 50 ms, with one final update. Closing or cancelling the dialog interrupts the thread,
 * and the walk stops at its next interrupt check. The throttle timestamp is static, so it is
 * shared by all open dialogs.
 */
package com.zalvotec.AnyFileManager.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solvelin.appsupport.helper.AH;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.analytics.A;

import java.text.NumberFormat;
import java.util.Locale;

public class FileDetailsDialog {

    private static long lastUpdateMs = 0;
    private static long updateDelayMs = 50;

    public static void show(Context ctx, final GFile file) {

        A.sendBehaviorEvent("new text file dialog", "open", false, 0.1f);
        // The analytics event is sent even for a null file, which then shows no dialog.
        if (null == file) return;
        // dialog builder
        MaterialAlertDialogBuilder adb = new MaterialAlertDialogBuilder(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        final View view = inflater.inflate(R.layout.file_info, null);
        ((TextView) view.findViewById(R.id.file_name)).setText(file.name);

        String file_location = file.parentPath;
        // When disk info is present, the location line is replaced by the disk's total size, with
        // a US-grouped byte count such as 1,000,000.
        if (null != file.disk) {
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
            file_location = F.getFileSize(file.disk.total) + "B disk\n(" + numberFormat.format(file.disk.total) + " Bytes)";
        }
        ((TextView) view.findViewById(R.id.file_location)).setText(file_location);
        final TextView sizeTextView = (TextView) view.findViewById(R.id.file_size);
        Thread t = null;
        // Library entries show their info text instead of a size.
        if (file instanceof LibraryGFile)
            sizeTextView.setText(file.info);
        else if (file.isDir) {
            sizeTextView.setText("Calculating...");
            // The thread passes itself to the walk so the walk can poll its interrupt flag.
            t = new Thread() {
                @Override
                public void run() {
                    calculateFolderContents(sizeTextView, file, this);
                }
            };
            t.start();
        } else {
            long length = file.length();
            String length_str = F.getFileSize(length);
            sizeTextView.setText(length_str);
        }
        final long modified = file.lastModified();
        // A non-positive timestamp is shown as n/a.
        String modified_date = modified > 0 ? F.getFileTime(modified) : "n/a";
        ((TextView) view.findViewById(R.id.file_modified)).setText(modified_date);
        adb.setTitle(R.string.t_dialog_file_details_title);
        adb.setView(view);
        adb.setPositiveButton(R.string.t_Close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cancel, unlike dismiss, fires the OnCancelListener, so closing the dialog also
                // interrupts the size thread.
                dialog.cancel();
            }
        });
        // A final copy so the anonymous listener can capture the thread, which stays null for
        // files and libraries.
        final Thread calcThread = t;
        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (null != calcThread) {
                    calcThread.interrupt();
                }
            }
        });

        adb.create().show();
    }

    private static void calculateFolderContents(final TextView sizeTextView, final GFile file, Thread t) {
        try {
            final FolderContents total = new FolderContents();
            // Resets the throttle so the first UI update waits at least 50 ms after the walk
            // starts.
            lastUpdateMs = System.currentTimeMillis();
            calculateContents(file, t, new OnFolderContentUpdateListener() {
                @Override
                public void onFolderContentUpdate(FolderContents fc, GFile fileInCalculation) {
                    // Each callback carries only one folder's direct counts, so summing gives the
                    // tree total; a root with 2 files and one subfolder holding 3 files reports 3
                    // files, then 2 files and 1 folder, for a total of 5 files and 1 folder.
                    total.totalFolders += fc.totalFolders;
                    total.totalFiles += fc.totalFiles;
                    total.totalSize += fc.totalSize;
                    if (System.currentTimeMillis() - lastUpdateMs > updateDelayMs) {
                        lastUpdateMs = System.currentTimeMillis();
                        updateSizeTextView(sizeTextView, total);
                    }
                }
            });
            // A final update outside the throttle so the last partial interval is always shown.
            updateSizeTextView(sizeTextView, total);
        } catch (InterruptedException e) {
            // intentional
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure is shown as Error in the size field, posted to the UI thread.
            AH.runOnUI(new Runnable() {
                @Override
                public void run() {
                    sizeTextView.setText("Error");
                }
            });
        }
    }

    static void updateSizeTextView(final TextView sizeTextView, final FolderContents total) {
        AH.runOnUI(new Runnable() {
            @Override
            public void run() {
                String str = F.getFileSize(total.totalSize) + " (" + total.totalFiles + " Files, " + total.totalFolders + " Folders)";
                sizeTextView.setText(str);
            }
        });
    }

    public static void calculateContents(GFile file, Thread t, OnFolderContentUpdateListener listener) throws Exception {
        // An interrupted walk returns without reporting, so the partial counts of this folder are
        // never added.
        if (t.isInterrupted()) return;
        FolderContents fc = new FolderContents();
        GFile[] files = file.listFiles();
        if (null != files) {
            for (GFile child : files) {
                if (t.isInterrupted()) return;
                // When the listed folder is itself a folder link, its subdirectories are neither
                // walked nor counted, and only plain files add to the totals.
                if (child.isDirectory()) {
                    if (file.isFolderLink()) {
                        // TODO check if target is already in list and only then search (avoid long traversal or endless traversal)
                    } else {
                        calculateContents(child, t, listener);
                        fc.totalFolders++;
                    }
                } else {
                    long length = child.length();
                    fc.totalFiles++;
                    fc.totalSize += length;
                }
            }
        }
        // Reported after all children, so subfolders always report before their parent.
        listener.onFolderContentUpdate(fc, file);
    }

    /**
     * Used both as one folder's counts and as the running total across the tree.
     */
    public static class FolderContents {
        public long totalSize = 0;
        public long totalFiles = 0;
        public long totalFolders = 0;
    }

    public interface OnFolderContentUpdateListener {
        void onFolderContentUpdate(FolderContents fc, GFile fileInCalculation);
    }
}
