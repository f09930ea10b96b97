/*
 * Stand-in for the JFtp library's SmbConnection (the app's modified JFtp, which no Maven registry
 * serves), written from the project's calls, handing on to jcifs (SMB1).
 */
package net.sf.jftp.net.wrappers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.SortedMap;
import java.util.TreeMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import net.sf.jftp.net.AbstractConnection;
import net.sf.jftp.net.ConnectionListener;

public class SmbConnection extends AbstractConnection {
    private static final String PROTOCOL = "smb://";

    private final String url;
    private final String host;
    private NtlmPasswordAuthentication auth;
    private String dir;
    private boolean connected;

    /**
     * @param url the server, as "smb://host/"
     */
    public SmbConnection(String url, String domain, String user, String pass, ConnectionListener listener) {
        this.url = url;
        dir = url;
        String rest = url.substring(PROTOCOL.length());
        host = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
        auth = new NtlmPasswordAuthentication(domain, user, pass);
        addConnectionListener(listener);
    }

    /**
     * Logs in to the server by listing its shares.
     *
     * @return 2 when logged in, -6 when the server refused the user or password, -1 when it could
     *         not be reached
     */
    public int login(String domain, String user, String pass) {
        auth = new NtlmPasswordAuthentication(domain, user, pass);
        try {
            new SmbFile(url, auth).list();
            connected = true;
            connectionInitialized();
            return LOGIN_OK;
        } catch (IOException e) {
            connected = false;
            connectionFailed(e);
            return e instanceof SmbAuthException ? LOGIN_REFUSED : FAILURE;
        }
    }

    /**
     * A full "smb://" URL, a path on the server ("/share/dir") or one relative to the current
     * folder.
     */
    private SmbFile file(String path) throws MalformedURLException {
        String rest;
        if (path.startsWith(PROTOCOL))
            rest = path.substring(PROTOCOL.length());
        else if (path.startsWith("/"))
            rest = host + path;
        else
            rest = dir.substring(PROTOCOL.length()) + path;
        return new SmbFile(PROTOCOL + rest.replaceAll("/{2,}", "/"), auth);
    }

    private SmbFile folder(String path) throws MalformedURLException {
        return file(path.endsWith("/") ? path : path + "/");
    }

    /**
     * jcifs opens the link again itself when it is needed.
     */
    public boolean isConnected(String path, boolean retry) {
        return connected;
    }

    /**
     * jcifs closes idle links itself.
     */
    public void disconnect() {
        connected = false;
    }

    public String getHost() {
        return host;
    }

    public String getConType() {
        return "smb";
    }

    public boolean chdir(String path) {
        try {
            SmbFile newDir = folder(path);
            SortedMap<String, long[]> entries = new TreeMap<>();
            for (SmbFile f : newDir.listFiles()) {
                boolean isDir = f.isDirectory();
                String name = f.getName();
                if (isDir && !name.endsWith("/"))
                    name += "/";
                entries.put(name, new long[] {isDir ? 0 : f.length(), permission(f)});
            }
            dir = newDir.getPath();
            setListing(entries);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int permission(SmbFile f) {
        try {
            return permission(f.canRead(), f.canWrite(), false);
        } catch (SmbException e) {
            return 0; // shares such as IPC$ have no file attributes to ask for
        }
    }

    public boolean chdirNoRefresh(String path) throws IOException {
        SmbFile newDir = folder(path);
        if (!newDir.isDirectory())
            return false;
        dir = newDir.getPath();
        return true;
    }

    public boolean mkdir(String name) {
        try {
            file(name).mkdir();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean rename(String from, String to) {
        try {
            file(from).renameTo(file(to));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int removeFileOrDir(String path) {
        try {
            file(path).delete();
            return SUCCESS;
        } catch (IOException e) {
            return FAILURE;
        }
    }

    public boolean fileExists(String path) {
        try {
            return file(path).exists();
        } catch (IOException e) {
            return false;
        }
    }

    protected InputStream openInput(String path, long start) throws IOException {
        InputStream in = new SmbFileInputStream(file(path));
        in.skip(start);
        return in;
    }

    protected OutputStream openOutput(String path) throws IOException {
        return new SmbFileOutputStream(file(path));
    }
}
