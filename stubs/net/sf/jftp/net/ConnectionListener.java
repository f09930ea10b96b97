/*
 * Stand-in for the JFtp library's ConnectionListener (the app's modified JFtp, which no Maven registry
 * serves), written from the project's calls: what a connection tells the code that uses it.
 */
package net.sf.jftp.net;

public interface ConnectionListener {
    /**
     * The connection changed folder and has read its listing.
     */
    void updateRemoteDirectory(BasicConnection con);

    /**
     * Progress of an upload or download: the file's name, its type ("UPLOAD" or "DOWNLOAD", or
     * "FAILED" with the reason as message), the bytes of the file done so far and a message.
     */
    void updateProgress(String name, String type, long bytes, String message);

    void connectionInitialized(BasicConnection con);

    void connectionFailed(BasicConnection con, String message);

    /**
     * An upload or download finished.
     */
    void actionFinished(BasicConnection con);
}
