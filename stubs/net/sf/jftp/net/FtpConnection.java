/*
 * Stand-in for the JFtp library's FtpConnection (the app's modified JFtp, which no Maven registry
 * serves), written from the project's calls, handing on to commons-net's FTPClient.
 */
package net.sf.jftp.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpConnection extends AbstractConnection {
    private final String host;
    private final FTPClient client = new FTPClient();
    private String user, pass;

    /**
     * @param host the server, with ":port" if not 21
     */
    public FtpConnection(String host) {
        this.host = host;
    }

    /**
     * Connects and logs in.
     *
     * @return 2 when logged in, -6 when the server refused the user or password, -1 when it could
     *         not be reached
     */
    public int login(String user, String pass) {
        this.user = user;
        this.pass = pass;
        try {
            if (client.isConnected())
                client.disconnect();
            if (!login(client)) {
                connectionFailed(failed(client));
                return LOGIN_REFUSED;
            }
            connectionInitialized();
            return LOGIN_OK;
        } catch (IOException e) {
            disconnect();
            connectionFailed(e);
            return FAILURE;
        }
    }

    /**
     * Connects c and logs it in; false when the server refused the user or password.
     */
    private boolean login(FTPClient c) throws IOException {
        c.setAutodetectUTF8(true);
        int colon = host.lastIndexOf(':');
        if (colon > -1)
            c.connect(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
        else
            c.connect(host);
        if (!FTPReply.isPositiveCompletion(c.getReplyCode()))
            throw failed(c);
        if (!c.login(user, pass))
            return false;
        c.enterLocalPassiveMode();
        c.setFileType(FTP.BINARY_FILE_TYPE);
        return true;
    }

    /**
     * A transfer's own client, logged in alike: this connection's commands and other transfers
     * go on while its stream is open.
     */
    private FTPClient transferClient() throws IOException {
        FTPClient c = new FTPClient();
        if (!login(c))
            throw failed(c);
        return c;
    }

    /**
     * The error of c's last reply; c is disconnected.
     */
    private static IOException failed(FTPClient c) throws IOException {
        IOException e = new IOException(c.getReplyString().trim());
        c.disconnect();
        return e;
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * With retry, the server must also answer a NOOP, as it may have closed an idle connection.
     */
    public boolean isConnected(String path, boolean retry) {
        if (!isConnected())
            return false;
        try {
            return !retry || client.sendNoOp();
        } catch (IOException e) {
            disconnect();
            return false;
        }
    }

    public void disconnect() {
        try {
            client.disconnect();
        } catch (IOException e) {
            // the connection is gone either way
        }
    }

    public String getHost() {
        return host;
    }

    public String getConType() {
        return "ftp";
    }

    public boolean chdir(String path) {
        try {
            if (!client.changeWorkingDirectory(rootPath(path)))
                return false;
            SortedMap<String, long[]> entries = new TreeMap<>();
            for (FTPFile f : client.listFiles()) {
                boolean isDir = f.isDirectory();
                entries.put(f.getName() + (isDir ? "/" : ""), new long[] {isDir ? 0 : Math.max(0, f.getSize()),
                        permission(f)});
            }
            setListing(entries);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int permission(FTPFile f) {
        int digits = 0;
        for (int access = FTPFile.USER_ACCESS; access <= FTPFile.WORLD_ACCESS; access++)
            digits = digits * 10 + (f.hasPermission(access, FTPFile.READ_PERMISSION) ? 4 : 0)
                    + (f.hasPermission(access, FTPFile.WRITE_PERMISSION) ? 2 : 0)
                    + (f.hasPermission(access, FTPFile.EXECUTE_PERMISSION) ? 1 : 0);
        return digits;
    }

    public boolean chdirNoRefresh(String path) throws IOException {
        return client.changeWorkingDirectory(rootPath(path));
    }

    public boolean mkdir(String name) {
        try {
            return client.makeDirectory(rootPath(name));
        } catch (IOException e) {
            return false;
        }
    }

    public boolean rename(String from, String to) {
        try {
            return client.rename(rootPath(from), rootPath(to));
        } catch (IOException e) {
            return false;
        }
    }

    public int removeFileOrDir(String path) {
        String rootPath = rootPath(path);
        try {
            return client.deleteFile(rootPath) || client.removeDirectory(rootPath) ? SUCCESS : FAILURE;
        } catch (IOException e) {
            return FAILURE;
        }
    }

    public boolean fileExists(String path) {
        try {
            return client.listFiles(rootPath(path)).length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    protected InputStream openInput(String path, long start) throws IOException {
        FTPClient c = transferClient();
        c.setRestartOffset(start);
        InputStream in = c.retrieveFileStream(rootPath(path));
        if (in == null)
            throw failed(c);
        // its client goes with it, the last reply unread (an error one when closed early)
        return limit(in, 0, c::disconnect);
    }

    protected OutputStream openOutput(String path) throws IOException {
        FTPClient c = transferClient();
        OutputStream out = c.storeFileStream(rootPath(path));
        if (out == null)
            throw failed(c);
        return onClose(out, () -> {
            try {
                if (!c.completePendingCommand())
                    throw new IOException(c.getReplyString().trim());
            } finally {
                c.disconnect();
            }
        });
    }
}
