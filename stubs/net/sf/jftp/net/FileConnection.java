/*
 * Stand-in for the JFtp library's FileConnection (the app's modified JFtp, which no Maven registry
 * serves), written from the project's calls: the connection for the device's own files, handing on
 * to java.io.
 */
package net.sf.jftp.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

public class FileConnection extends AbstractConnection {
    private File dir = new File("/");

    public FileConnection() {
    }

    public FileConnection(String folderPath, ConnectionListener listener) {
        dir = new File(folderPath);
        addConnectionListener(listener);
    }

    private File file(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(dir, path);
    }

    /**
     * Local paths only: one with a protocol ("ftp://...") is not served here.
     */
    public boolean isConnected(String path, boolean retry) {
        return !path.contains("://");
    }

    public void disconnect() {
    }

    public String getHost() {
        return "";
    }

    public String getConType() {
        return "";
    }

    public boolean chdir(String path) {
        File newDir = file(path);
        File[] files = newDir.listFiles();
        if (files == null)
            return false;
        SortedMap<String, long[]> entries = new TreeMap<>();
        for (File f : files) {
            boolean isDir = f.isDirectory();
            entries.put(f.getName() + (isDir ? "/" : ""), new long[] {isDir ? 0 : f.length(),
                    permission(f.canRead(), f.canWrite(), f.canExecute())});
        }
        dir = newDir;
        setListing(entries);
        return true;
    }

    public boolean chdirNoRefresh(String path) {
        File newDir = file(path);
        if (!newDir.isDirectory())
            return false;
        dir = newDir;
        return true;
    }

    public boolean mkdir(String name) {
        return file(name).mkdir();
    }

    public boolean rename(String from, String to) {
        return file(from).renameTo(file(to));
    }

    public int removeFileOrDir(String path) {
        return file(path).delete() ? SUCCESS : FAILURE;
    }

    public boolean fileExists(String path) {
        return file(path).exists();
    }

    protected InputStream openInput(String path, long start) throws IOException {
        InputStream in = new FileInputStream(file(path));
        in.skip(start);
        return in;
    }

    protected OutputStream openOutput(String path) throws IOException {
        return new FileOutputStream(file(path));
    }
}
