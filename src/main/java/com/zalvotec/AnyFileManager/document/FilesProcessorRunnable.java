package com.zalvotec.AnyFileManager.document;

import android.os.SystemClock;

import com.solvelin.appsupport.helper.IS;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.sf.jftp.net.BasicConnection;
import net.sf.jftp.net.ConnectionListener;

/**
 * Copies (UserAction.DUPLICATE), moves (MOVE) or deletes (DELETE) the files, folders with their
 * contents, one after the other on the thread that runs it. The files work through the connection
 * holder given by setConnectionHolder: the bytes of a transfer go to its updateProgress, and its
 * pause and cancel are followed between files and during transfers. A file copied into its own
 * folder gets a " - Copy" name. The start of each file is told to onProgress, a failure to onError
 * (and the run goes on with the next file), the end of the run to onEndProgress.
 */
public class FilesProcessorRunnable implements Runnable {

    protected List<GFile> files;
    protected GFile destDir;
    protected AnyActivity.UserAction action;
    protected ConnectionHolder connHolder;

    private String verb;
    private String currentName;
    private boolean transferFailed;

    public FilesProcessorRunnable(List<GFile> files, GFile destDir, AnyActivity.UserAction action) {
        this.files = files;
        this.destDir = destDir;
        this.action = action;
        verb = action == AnyActivity.UserAction.DELETE ? "Deleting" : action == AnyActivity.UserAction.MOVE ? "Moving" : "Duplicating";
    }

    public void setConnectionHolder(ConnectionHolder connHolder) {
        this.connHolder = connHolder;
    }

    /**
     * A file starts; verb tells what is done to it, like "Moving docs/a.txt".
     */
    public void onProgress(GFile file, long progressBytes, String verb) {
    }

    public void onEndProgress() {
    }

    public void onError(Throwable e) {
    }

    @Override
    public void run() {
        try {
            for (GFile file : files) {
                if (connHolder.isCanceled())
                    break;
                // the listed file stays on its own holder
                GFile src = file.clone();
                src.connHolder = connHolder;
                try {
                    processTopFile(src);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!connHolder.isCanceled())
                        onError(e);
                }
            }
        } finally {
            onEndProgress();
        }
    }

    protected void processTopFile(GFile src) throws Throwable {
        if (action == AnyActivity.UserAction.DELETE) {
            process(src, null, fileName(src));
            return;
        }
        if (src.isDir && GFile.getFolderValidPath(destDir.path).startsWith(GFile.getFolderValidPath(src.path)))
            throw new IOException("The destination folder can not be the folder itself or one of its subfolders.");

        boolean sameFolder = GFile.getFolderValidPath(destDir.path).equals(GFile.getFolderValidPath(src.parentPath));
        if (sameFolder && action == AnyActivity.UserAction.MOVE)
            return; // already there

        GFile dest = subfile(destDir, fileName(src), src.isDir);
        if (sameFolder && dest.exists())
            dest = getNextCopyName(src);
        process(src, dest, fileName(src));
    }

    /**
     * Handles src and, for a folder, its contents; dest is where it goes (null on DELETE).
     *
     * @return false when canceled or when a transfer failed, which the connection has told
     * @throws IOException when an operation fails
     */
    protected boolean process(GFile src, GFile dest, String relName) throws Throwable {
        if (!waitWhilePaused())
            return false;
        D.w("src=" + src.path + ", dest=" + (dest != null ? dest.path : null));
        onProgress(src, 0, verb + " " + relName);

        if (action == AnyActivity.UserAction.MOVE && rename(src, dest))
            return true;

        if (src.isDir) {
            if (dest != null)
                dest.mkdir(); // it may be there already
            GFile[] children = src.listFiles();
            if (children == null)
                throw new IOException("Error accessing " + src.path);
            for (GFile child : children) {
                GFile childDest = dest != null ? subfile(dest, fileName(child), child.isDir) : null;
                if (!process(child, childDest, relName + GFile.s + fileName(child)))
                    return false;
            }
        } else if (dest != null) {
            if (!copy(src, dest))
                return false;
            if (action == AnyActivity.UserAction.MOVE && !dest.exists())
                throw new IOException("Error moving file " + src.path + " to " + dest.path);
        }

        if (action != AnyActivity.UserAction.DUPLICATE && !src.delete())
            throw new IOException("Error deleting " + src.path);
        return true;
    }

    /**
     * Copies the file src to dest through GFile.copyFile: an upload or download on the remote
     * side's connection, or a copy of the streams.
     */
    protected boolean copy(GFile src, GFile dest) throws IOException {
        currentName = src.name;
        transferFailed = false;
        if ((src.conType.length() > 0) != (dest.conType.length() > 0)) {
            GFile remote = src.conType.length() > 0 ? src : dest;
            if (remote.isConnected())
                connHolder.getBasicCon().addConnectionListener(transferWatch);
        }
        boolean copied = src.copyFile(dest, copyListener);
        Thread.interrupted(); // a cancel during the transfer interrupts the thread to stop it
        if (connHolder.isCanceled() || transferFailed)
            return false;
        if (!copied)
            throw new IOException("Error duplicating file " + src.path + " to " + dest.path);
        return true;
    }

    /**
     * A move within one connection is a rename; false where it can't be, for a copy and a delete.
     */
    protected boolean rename(GFile src, GFile dest) {
        return src.conType.equals(dest.conType) && (src.conType.length() == 0 || src.host.equals(dest.host))
                && src.needsDocumentFilePermissions == dest.needsDocumentFilePermissions && src.renameTo(dest.path);
    }

    /**
     * Waits while the holder is paused.
     *
     * @return false when the run is canceled
     */
    protected boolean waitWhilePaused() {
        while (connHolder.isPaused() && !connHolder.isCanceled())
            SystemClock.sleep(200);
        return !connHolder.isCanceled();
    }

    /**
     * The file's name on its connection (the shown name may be another)
     */
    protected String fileName(GFile file) {
        return new File(file.rootPath).getName();
    }

    protected GFile subfile(GFile dir, String name, boolean isDir) {
        return new GFile(GFile.getFolderValidPath(dir.path) + name, dir.needsDocumentFilePermissions, name, isDir,
                connHolder, false, 0);
    }

    /**
     * The first free name of src's copy in its own folder: "a.txt" gives "a - Copy.txt", then
     * "a - Copy(2).txt"... A folder keeps its whole name before the suffix. A remote folder, which
     * always exists() as GFile has it, takes the first name.
     */
    protected GFile getNextCopyName(GFile src) {
        String name = fileName(src);
        String ext = "";
        int p = name.lastIndexOf(".");
        if (!src.isDir && p >= 0) {
            ext = name.substring(p);
            name = name.substring(0, p);
        }
        GFile copy;
        int copyNo = 1;
        do {
            copy = subfile(destDir, name + (copyNo == 1 ? " - Copy" : " - Copy(" + copyNo + ")") + ext, src.isDir);
            copyNo++;
        } while (copy.exists() && (!src.isDir || src.conType.length() == 0) && !connHolder.isCanceled());
        return copy;
    }

    /**
     * Progress of a stream copy, told to the holder as a connection's transfer would be
     */
    private final IS.CopyStreamListener copyListener = new IS.CopyStreamListener() {
        @Override
        public boolean onProgress(long copiedBytes) {
            if (!waitWhilePaused())
                return false;
            connHolder.updateProgress(currentName, "UPLOAD", copiedBytes, "");
            return true;
        }
    };

    /**
     * Follows an upload or download on the thread that runs it: waits while paused, stops it on
     * cancel and notes a failure.
     */
    private final ConnectionListener transferWatch = new ConnectionListener() {
        @Override
        public void updateProgress(String name, String type, long bytes, String message) {
            if ("FAILED".equals(type))
                transferFailed = true;
            else if (!waitWhilePaused())
                Thread.currentThread().interrupt();
        }

        @Override
        public void updateRemoteDirectory(BasicConnection con) {
        }

        @Override
        public void connectionInitialized(BasicConnection con) {
        }

        @Override
        public void connectionFailed(BasicConnection con, String message) {
        }

        @Override
        public void actionFinished(BasicConnection con) {
        }
    };
}
