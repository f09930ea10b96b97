/*
 * Part of the stand-in for the JFtp library (see BasicConnection), not a class the app names: what
 * the stand-in connections share - their listeners, the local folder, the last folder listing and
 * the transfers with progress.
 */
package net.sf.jftp.net;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractConnection implements BasicConnection {
    protected static final int SUCCESS = 1;
    protected static final int FAILURE = -1;
    protected static final int LOGIN_OK = 2;
    protected static final int LOGIN_REFUSED = -6;

    static final String UPLOAD = "UPLOAD";
    static final String DOWNLOAD = "DOWNLOAD";
    static final String FAILED = "FAILED";
    static final String CANCELED = "Operation canceled by user";

    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private String localPath = "";
    private String[] names = new String[0];
    private String[] sizes = new String[0];
    private int[] permissions = new int[0];

    /**
     * Opens path for reading from byte start on.
     */
    protected abstract InputStream openInput(String path, long start) throws IOException;

    /**
     * Opens path for writing, replacing it.
     */
    protected abstract OutputStream openOutput(String path) throws IOException;

    public void addConnectionListener(ConnectionListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public boolean setLocalPath(String path) {
        localPath = path;
        return new File(path).isDirectory();
    }

    public String[] sortLs() {
        return names;
    }

    public String[] sortSize() {
        return sizes;
    }

    public int[] getPermissions() {
        return permissions;
    }

    public boolean isSuccess(int code) {
        return code > 0;
    }

    public InputStream getDownloadInputStream(String path, long start, long len) {
        try {
            return limit(openInput(path, start), len, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public OutputStream getUploadOutputStream(String path, long len) {
        try {
            return openOutput(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int upload(String path) {
        String name = name(path);
        try {
            InputStream in = new FileInputStream(new File(localPath, name));
            OutputStream out;
            try {
                out = openOutput(path);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            return copy(name, UPLOAD, in, out);
        } catch (IOException e) {
            return failed(name, 0, e);
        }
    }

    public int download(String path, String localFile) {
        String name = name(path);
        File file = new File(localFile);
        if (!file.isAbsolute())
            file = new File(localPath, localFile);
        try {
            InputStream in = openInput(path, 0);
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            return copy(name, DOWNLOAD, in, out);
        } catch (IOException e) {
            return failed(name, 0, e);
        }
    }

    /**
     * Copies in to out and closes both, telling the listeners of the bytes done. An interrupt of
     * the thread stops it.
     */
    private int copy(String name, String type, InputStream in, OutputStream out) {
        long bytes = 0;
        IOException error = null;
        try {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException(CANCELED);
                out.write(buffer, 0, n);
                bytes += n;
                for (ConnectionListener listener : listeners)
                    listener.updateProgress(name, type, bytes, "");
            }
        } catch (IOException e) {
            error = e;
        }
        try {
            in.close();
        } catch (IOException e) {
            // the data is read; only the output's close says whether it arrived
        }
        try {
            out.close();
        } catch (IOException e) {
            if (error == null)
                error = e;
        }
        if (error != null)
            return failed(name, bytes, error);
        for (ConnectionListener listener : listeners)
            listener.actionFinished(this);
        return SUCCESS;
    }

    /**
     * Tells the listeners of a failed transfer; on an interrupted thread, whatever broke it, as
     * canceled by the user.
     */
    private int failed(String name, long bytes, IOException e) {
        String message = Thread.currentThread().isInterrupted() ? CANCELED
                : e.getMessage() != null ? e.getMessage() : e.toString();
        for (ConnectionListener listener : listeners)
            listener.updateProgress(name, FAILED, bytes, message);
        return FAILURE;
    }

    protected void connectionInitialized() {
        for (ConnectionListener listener : listeners)
            listener.connectionInitialized(this);
    }

    protected void connectionFailed(Exception e) {
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        for (ConnectionListener listener : listeners)
            listener.connectionFailed(this, message);
    }

    /**
     * Keeps the current folder's listing: each name (a folder's ending in "/") with {size,
     * permission}.
     */
    protected void setListing(SortedMap<String, long[]> entries) {
        String[] newNames = entries.keySet().toArray(new String[0]);
        String[] newSizes = new String[newNames.length];
        int[] newPermissions = new int[newNames.length];
        int i = 0;
        for (long[] entry : entries.values()) {
            newSizes[i] = Long.toString(entry[0]);
            newPermissions[i++] = (int) entry[1];
        }
        names = newNames;
        sizes = newSizes;
        permissions = newPermissions;
        for (ConnectionListener listener : listeners)
            listener.updateRemoteDirectory(this);
    }

    /**
     * A Unix mode's permission bits as three digits: 0755 gives 755.
     */
    protected static int permission(int mode) {
        return ((mode >> 6) & 7) * 100 + ((mode >> 3) & 7) * 10 + (mode & 7);
    }

    /**
     * What this program may do with an entry, as the owner digit: read and write give 600.
     */
    protected static int permission(boolean read, boolean write, boolean execute) {
        return ((read ? 4 : 0) + (write ? 2 : 0) + (execute ? 1 : 0)) * 100;
    }

    /**
     * The path on the host: "ftp://host/a//b/" gives "/a/b"; a path without a host stays as it is
     * but for doubled and trailing slashes.
     */
    protected static String rootPath(String path) {
        int protocol = path.indexOf("://");
        if (protocol > -1) {
            int slash = path.indexOf('/', protocol + 3);
            path = slash > -1 ? path.substring(slash) : "/";
        }
        path = path.replaceAll("/{2,}", "/");
        if (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /**
     * The last part of a path: "/a/b.txt" and "/a/b.txt/" give "b.txt".
     */
    protected static String name(String path) {
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * in, ending after len bytes (never if len is 0); closing it closes in, then runs after.
     */
    protected static InputStream limit(InputStream in, final long len, final Closeable after) {
        return new FilterInputStream(in) {
            long left = len > 0 ? len : Long.MAX_VALUE;
            boolean closed;

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int n) throws IOException {
                if (left <= 0)
                    return -1;
                int read = super.read(b, off, (int) Math.min(n, left));
                if (read > 0)
                    left -= read;
                return read;
            }

            @Override
            public long skip(long n) throws IOException {
                long skipped = super.skip(Math.min(n, left));
                left -= skipped;
                return skipped;
            }

            @Override
            public void close() throws IOException {
                if (closed)
                    return;
                closed = true;
                try {
                    super.close();
                } finally {
                    if (after != null)
                        after.close();
                }
            }
        };
    }

    /**
     * out; closing it closes out, then runs after.
     */
    protected static OutputStream onClose(OutputStream out, final Closeable after) {
        return new FilterOutputStream(out) {
            boolean closed;

            @Override
            public void write(byte[] b, int off, int n) throws IOException {
                out.write(b, off, n);
            }

            @Override
            public void close() throws IOException {
                if (closed)
                    return;
                closed = true;
                try {
                    super.close();
                } finally {
                    after.close();
                }
            }
        };
    }
}
