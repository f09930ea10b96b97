/*
 * Builds a zip archive beside the selected files on a background thread while a cancellable
 * progress dialog is shown. zipFiles picks an unused archive name, opens the output stream, shows
 * the dialog, creates a ZipHandler and starts a worker. The worker writes one entry per file or
 * folder, recursing into folders, with paths relative to the first file's parent directory.
 * Progress and the result reach the UI thread through the handler. Cancelling the dialog sets a
 * volatile flag that the worker checks between entries and buffers, and the partial archive is
 * then deleted.
 */
package com.zalvotec.AnyFileManager.helper;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.debug.D;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiver {
    String srcParentDirectoryPath;
    static ZipHandler myHandler;
    ProgressDialog myProgress;
    AnyActivity activity;
    File zipFile;

    public void zipFiles(ArrayList<File> srcFiles, AnyActivity activity, AnyDocument anyDocument) {
        this.activity = activity;
        try {
            // srcFiles must be non-empty: an empty list, or a file with no parent, throws here and
            // is reported by the Throwable catch as a toast.
            File srcFile = srcFiles.get(0);
            File srcParent = srcFile.getParentFile();
            srcParentDirectoryPath = srcParent.getAbsolutePath();

            String name;
            // A single file drops its last extension ("report.pdf" gives "report"), but a
            // leading-dot name such as ".bashrc" is kept because the dot index is 0. Directories
            // keep their full name, and several files take the parent folder's name.
            if (srcFiles.size() == 1) {
                name = srcFile.getName();
                if (!srcFile.isDirectory()) {
                    int lastIndexOfDot = name.lastIndexOf(".");
                    if (lastIndexOfDot > 0)
                        name = name.substring(0, lastIndexOfDot);
                }
            } else {
                name = srcParent.getName();
            }

            zipFile = new File(srcParentDirectoryPath + "/" + name + ".zip");
            int index = 1;
            // The index is pre-incremented, so the first alternative is "name (2).zip", then "name
            // (3).zip".
            while (zipFile.exists())
                zipFile = new File(srcParentDirectoryPath + "/" + name + " (" + (++index) + ").zip");
            // The stream is opened before the dialog, so a failure here shows only the toast and
            // no dialog.
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

            myProgress = ProgressDialog.show(activity, "Archiving files", "Archiving files...", true, true);
            myProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled = true; // makes the archiving thread stop
                    D.w("cancelled=" + cancelled);
                }
            });

            // This must run before the worker is built, because the UnZipRunnable constructor
            // copies the static myHandler.
            myHandler = new ZipHandler(activity, myProgress, anyDocument, "Files archived");

            Thread thread = new Thread(new UnZipRunnable(zos, srcFiles));
            thread.start();
        } catch (Throwable t) {
            Toast.makeText(activity, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            t.printStackTrace();
        }
    }

    /**
     * The flag is volatile so that a write from the UI thread's cancel listener is seen by the
     * worker thread.
     */
    volatile boolean cancelled;

    public class UnZipRunnable implements Runnable {
        ZipOutputStream zos;
        ArrayList<File> srcFiles;
        ZipHandler handler;

        public UnZipRunnable(ZipOutputStream zos, ArrayList<File> srcFiles) {
            // The handler is captured now, so a later archive job that replaces the static field
            // does not redirect this job's messages.
            this.handler = myHandler;
            this.zos = zos;
            this.srcFiles = srcFiles;
        }

        @Override
        public void run() {
            try {
                D.w("srcFiles.size()=" + srcFiles.size());
                for (File srcFile : srcFiles)
                    addFileOrFolder(zos, srcFile);
                // Closing the stream writes the zip's central directory, so it is done even after
                // a cancel.
                zos.close();
                if (cancelled)
                    activity.showMessage("Cancelled");
                // A cancelled run is reported as not successful, so the dialog closes without the
                // completion message.
                handler.endProgress(!cancelled);
            } catch (Exception ex) {
                D.w("Error while archiving files");
                ex.printStackTrace();
                activity.showMessage("Error while archiving files");
                try {
                    zos.close();
                } catch (IOException ignored) {
                }
                handler.endProgress(false);
            } finally {
                // This runs after both the normal and the error path, so a cancelled archive is
                // always removed, including when the cancel caused an exception.
                if (cancelled && zipFile.exists())
                    zipFile.delete();
            }
        }

        private void addFileOrFolder(ZipOutputStream zos, File fileOrFolder) throws IOException {
            if (cancelled)
                return;
            // The parent path plus one separator is removed: with parent "/sd/x",
            // "/sd/x/docs/a.txt" becomes "docs/a.txt".
            String relPath = fileOrFolder.getAbsolutePath().substring(srcParentDirectoryPath.length() + 1);
            D.w("relPath=" + relPath);
            // The trailing slash marks a directory entry inside the zip.
            if (fileOrFolder.isDirectory())
                relPath += "/";
            handler.updateProgress("Archiving " + relPath);
            ZipEntry entry = new ZipEntry(relPath);
            zos.putNextEntry(entry);
            // Directory entries carry no data; each child becomes its own entry through recursion.
            if (fileOrFolder.isDirectory()) {
                for (File file1 : fileOrFolder.listFiles()) {
                    if (cancelled)
                        return;
                    addFileOrFolder(zos, file1);
                }
            } else {
                D.w("Archiving: " + entry);
                InputStream is = new FileInputStream(fileOrFolder);
                // A failed copy is printed and rethrown, which ends archiving with an error.
                try {
                    copyFile(is, zos);
                } catch (Throwable t) {
                    t.printStackTrace();
                    throw new IOException(t);
                } finally {
                    is.close();
                }
            }
        }

        /**
         * Data is copied in 8192-byte chunks. On cancel it returns early and leaves a truncated
         * entry, which is acceptable because the archive is deleted afterwards.
         */
        private void copyFile(InputStream in, OutputStream out) throws Exception {
            byte[] buffer = new byte[8192];
            int readCount = in.read(buffer);
            while (readCount != -1) {
                if (cancelled)
                    return;
                out.write(buffer, 0, readCount);
                readCount = in.read(buffer);
            }
        }
    }
}
