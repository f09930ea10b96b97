/*
 * Extracts a .zip file into a folder next to it that is named after it, on a background thread
 * with a cancellable progress dialog. unzipFile checks the extension, shows the dialog, creates a
 * ZipHandler and starts a worker. The worker walks the archive's entries and resolves each path
 * under the output folder, rejecting any path that would escape it. It then creates folders or
 * copies file data. Progress and the result reach the UI thread through the handler, and a
 * volatile cancel flag is checked for each entry and each buffer.
 */
package com.zalvotec.AnyFileManager.helper;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractor {
    static ZipHandler myHandler;
    ProgressDialog myProgress;
    AnyActivity activity;

    public void unzipFile(File zipFile, AnyActivity activity, AnyDocument anyDocument) {
        this.activity = activity;
        // Preparing output folder name
        String zipFileStringPath = zipFile.getParent();
        String zipFileName = zipFile.getName();
        int lastIndexOfDot = zipFileName.lastIndexOf(".");
        // A name with no dot is treated as a folder and refused. A name like ".zip" gives an empty
        // folder name, so the output is the zip's own directory.
        if (lastIndexOfDot != -1) {
            // Output folder name
            String outputDirectory = zipFileName.substring(0, lastIndexOfDot);
            // Example: "/sd/x/a.b.zip" gives extension "zip" and output "/sd/x/a.b/".
            String fileExtension = zipFileName.substring(lastIndexOfDot + 1);
            String zipFileOutputDir = zipFileStringPath + "/" + outputDirectory + "/";

            // Check file extension
            if (fileExtension.equalsIgnoreCase("zip")) {
                myProgress = ProgressDialog.show(activity, "Extract Zip", "Extracting files...", true, true);
                myProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelled = true; // makes the extracting thread stop
                        D.w("cancelled=" + cancelled);
                    }
                });

                // This must come before the worker is created, because the worker's handler field
                // copies the static myHandler when it is initialised.
                myHandler = new ZipHandler(activity, myProgress, anyDocument, "Zip extracted");

                Thread thread = new Thread(new UnZipRunnable(zipFile, zipFileOutputDir));
                thread.start();
            } else {
                Toast.makeText(activity, "Files with the extension *." + fileExtension + " can not be extracted", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, "Folders can not be extracted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * volatile so the worker thread sees the cancel set by the dialog listener on the UI thread.
     */
    volatile boolean cancelled;

    public class UnZipRunnable implements Runnable {
        File archive;
        String outputDir;
        final ZipHandler handler = myHandler;

        public UnZipRunnable(File archive, String outputDir) {
            this.archive = archive;
            this.outputDir = outputDir;
        }

        /// if remove this, need to remove android.util.log import
        public void log(String msg) {
            Log.v("unzip", msg);
        }

        @Override
        public void run() {
            try {
                // ZipFile reads the archive's central directory. A missing or corrupt archive
                // throws here and ends the run through endProgress(false).
                ZipFile zipFile = new ZipFile(archive);
                try {
                    // The loop does not stop on cancel: each remaining entry still posts a
                    // progress message, and unzipEntry then returns at once.
                    for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
                        ZipEntry entry = (ZipEntry) e.nextElement();
                        D.w("entry.getName()=" + entry.getName());
                        handler.updateProgress("Extracting " + entry.getName());
                        unzipEntry(zipFile, entry, outputDir);
                    }
                } finally {
                    // The archive is closed even if an entry fails, before the error reaches the
                    // outer catch.
                    zipFile.close();
                }
                if (cancelled)
                    activity.showMessage("Cancelled");
                handler.endProgress(!cancelled);
            } catch (Exception ex) {
                // On error only the dialog is closed and the document refreshed; unlike the cancel
                // path, no message is shown to the user.
                log("Error while extracting file " + archive);
                ex.printStackTrace();
                handler.endProgress(false);
            }
        }

        private void unzipEntry(ZipFile zipFile, ZipEntry entry, String outputDir) throws IOException {
            if (cancelled)
                return;
            // A directory entry only creates its folder and has no data to copy.
            if (entry.isDirectory()) {
                createDir(resolveEntryFile(entry, outputDir));
                return;
            }

            File outputFile = resolveEntryFile(entry, outputDir);

            // Parent folders are created on demand, because an archive may list a file without
            // listing its directory entry first.
            if (!outputFile.getParentFile().exists())
                createDir(outputFile.getParentFile());

            log("Extracting: " + entry);
            BufferedInputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
            BufferedOutputStream outputStream;
            try {
                // If the output file cannot be opened, the input stream is closed before the
                // exception is rethrown.
                outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            } catch (IOException ex) {
                inputStream.close();
                throw ex;
            }
            boolean copied = false;
            try {
                // Copy errors are printed, the partial file is removed and the extraction stops.
                copyFile(inputStream, outputStream);
                copied = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new IOException(ex);
            } finally {
                // The nested finally deletes a partly written file even when closing a stream
                // throws.
                try {
                    outputStream.close();
                    inputStream.close();
                } finally {
                    if (!copied)
                        outputFile.delete();
                }
            }
        }

        /**
         * Canonical paths resolve ".." and links. With outputDir "/sd/x/a/", the entry "../b.txt"
         * resolves to "/sd/x/b.txt", which lies outside the folder and is rejected with an
         * IOException.
         */
        private File resolveEntryFile(ZipEntry entry, String outputDir) throws IOException {
            File outputFile = new File(outputDir, entry.getName());
            String basePath = new File(outputDir).getCanonicalPath();
            String filePath = outputFile.getCanonicalPath();
            // The separator is added so that a sibling such as "/sd/x/ab" does not pass as being
            // inside "/sd/x/a".
            if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
                String message = "Invalid outputFile.getCanonicalPath()=" + filePath
                        + " not in outputDir=" + outputDir;
                A.sendNonFatalException(new Error(message));
                throw new IOException(message);
            }
            return outputFile;
        }

        private void createDir(File dir) {
            log("Creating dir " + dir.getName());
            // mkdirs returns false when the folder already exists, so the isDirectory check
            // accepts that case. Any other failure throws, and run's catch handles it.
            if (!dir.mkdirs() && !dir.isDirectory())
                throw new RuntimeException("Can not create dir " + dir);
        }

        /**
         * After a complete copy it closes both streams itself. On cancel it returns without
         * closing, and unzipEntry's finally closes them in either case.
         */
        private void copyFile(BufferedInputStream in, BufferedOutputStream out) throws Exception {
            byte[] buffer = new byte[8192];
            int readCount = in.read(buffer);
            while (readCount != -1) {
                if (cancelled)
                    return;
                out.write(buffer, 0, readCount);
                readCount = in.read(buffer);
            }
            in.close();
            out.close();
        }
    }
}
