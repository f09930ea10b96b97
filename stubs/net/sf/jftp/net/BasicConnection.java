/*
 * Stand-in for the JFtp library's BasicConnection (the app's modified JFtp, which no Maven registry
 * serves), written from the project's calls. Its implementations hand on to java.io, commons-net,
 * jsch and jcifs.
 *
 * Paths may be full ("ftp://host/dir/a.txt"), absolute on the host ("/dir/a.txt") or relative to
 * the current folder ("a.txt").
 */
package net.sf.jftp.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BasicConnection {
    /**
     * Whether this connection can serve path now; with retry it also makes sure the link still
     * answers.
     */
    boolean isConnected(String path, boolean retry);

    void disconnect();

    String getHost();

    /**
     * "ftp", "sftp", "smb", or "" for local files.
     */
    String getConType();

    void addConnectionListener(ConnectionListener listener);

    /**
     * Changes to the folder and reads its listing for sortLs(), sortSize() and getPermissions().
     */
    boolean chdir(String path);

    /**
     * Changes to the folder without reading its listing.
     */
    boolean chdirNoRefresh(String path) throws IOException;

    /**
     * Names of the current folder's entries, sorted; a folder's name ends with "/".
     */
    String[] sortLs();

    /**
     * Sizes in bytes (decimal text) of the entries of sortLs(), in the same order.
     */
    String[] sortSize();

    /**
     * Permissions of the entries of sortLs() as three digits (owner, group, others), like 755.
     */
    int[] getPermissions();

    boolean mkdir(String name);

    boolean rename(String from, String to);

    int removeFileOrDir(String path);

    /**
     * Whether a result code of this connection (removeFileOrDir, upload, download) means success.
     */
    boolean isSuccess(int code);

    boolean fileExists(String path);

    /**
     * The local folder that upload() reads from and relative download() targets go to.
     */
    boolean setLocalPath(String path);

    /**
     * Uploads the local file of the same name from the local folder to path.
     */
    int upload(String path);

    /**
     * Downloads path to the local file localFile.
     */
    int download(String path, String localFile);

    /**
     * Reads path from byte start on, len bytes (to the end if len is 0); null if it can't be read.
     */
    InputStream getDownloadInputStream(String path, long start, long len);

    /**
     * Writes path, replacing it; null if it can't be written. len, the expected size, is not
     * needed by these connections.
     */
    OutputStream getUploadOutputStream(String path, long len);
}
