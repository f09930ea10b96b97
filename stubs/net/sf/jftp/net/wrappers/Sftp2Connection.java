/*
 * Stand-in for the JFtp library's Sftp2Connection (the app's modified JFtp, which no Maven registry
 * serves), written from the project's calls, handing on to jsch's ChannelSftp.
 */
package net.sf.jftp.net.wrappers;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

import net.sf.jftp.net.AbstractConnection;

public class Sftp2Connection extends AbstractConnection {
    private final JSch jsch = new JSch();
    private final String host;
    private final String address;
    private final int port;
    private Session session;
    private ChannelSftp channel;

    /**
     * @param host the server, with ":port" if not port (as the user typed it)
     */
    public Sftp2Connection(String host, String port, String keyfile) {
        // The keyfile argument is ignored and login() authenticates with the password alone,
        // unlike JFtp, whose Sftp2Connection adds the key file to jsch as an identity for
        // public-key login.
        this.host = host;
        int colon = host.lastIndexOf(':');
        address = colon > -1 ? host.substring(0, colon) : host;
        this.port = Integer.parseInt(colon > -1 ? host.substring(colon + 1) : port);
    }

    /**
     * Connects and logs in. The server's key is taken as it is: there is no list of known hosts.
     *
     * @return 2 when logged in, -6 when the server refused the user or password, -1 when it could
     *         not be reached
     */
    public int login(String user, String pass) {
        disconnect();
        try {
            session = jsch.getSession(user, address, port);
            session.setPassword(pass);
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect();
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            connectionInitialized();
            return LOGIN_OK;
        } catch (JSchException e) {
            disconnect();
            connectionFailed(e);
            return String.valueOf(e.getMessage()).startsWith("Auth") ? LOGIN_REFUSED : FAILURE;
        }
    }

    public boolean isConnected() {
        return session != null && session.isConnected() && channel != null && channel.isConnected();
    }

    public boolean isConnected(String path, boolean retry) {
        return isConnected();
    }

    public void disconnect() {
        if (channel != null)
            channel.disconnect();
        if (session != null)
            session.disconnect();
    }

    public String getHost() {
        return host;
    }

    public String getConType() {
        return "sftp";
    }

    public boolean chdir(String path) {
        try {
            channel.cd(rootPath(path));
            SortedMap<String, long[]> entries = new TreeMap<>();
            for (ChannelSftp.LsEntry entry : channel.ls(".")) {
                SftpATTRS attrs = entry.getAttrs();
                boolean isDir = attrs.isDir();
                entries.put(entry.getFilename() + (isDir ? "/" : ""), new long[] {isDir ? 0 : attrs.getSize(),
                        permission(attrs.getPermissions())});
            }
            setListing(entries);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    public boolean chdirNoRefresh(String path) throws IOException {
        try {
            channel.cd(rootPath(path));
            return true;
        } catch (SftpException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public boolean mkdir(String name) {
        try {
            channel.mkdir(rootPath(name));
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    public boolean rename(String from, String to) {
        try {
            channel.rename(rootPath(from), rootPath(to));
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    public int removeFileOrDir(String path) {
        String rootPath = rootPath(path);
        try {
            if (channel.stat(rootPath).isDir())
                channel.rmdir(rootPath);
            else
                channel.rm(rootPath);
            return SUCCESS;
        } catch (SftpException e) {
            return FAILURE;
        }
    }

    public boolean fileExists(String path) {
        try {
            channel.stat(rootPath(path));
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    /**
     * A transfer's own channel on the session: this connection's commands and other transfers go
     * on while its stream is open.
     */
    private ChannelSftp transferChannel() throws IOException {
        try {
            ChannelSftp c = (ChannelSftp) session.openChannel("sftp");
            c.connect();
            return c;
        } catch (JSchException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    protected InputStream openInput(String path, long start) throws IOException {
        ChannelSftp c = transferChannel();
        try {
            return limit(c.get(rootPath(path), null, start), 0, c::disconnect);
        } catch (SftpException e) {
            c.disconnect();
            throw new IOException(e.getMessage(), e);
        }
    }

    protected OutputStream openOutput(String path) throws IOException {
        ChannelSftp c = transferChannel();
        try {
            return onClose(c.put(rootPath(path)), c::disconnect);
        } catch (SftpException e) {
            c.disconnect();
            throw new IOException(e.getMessage(), e);
        }
    }
}
