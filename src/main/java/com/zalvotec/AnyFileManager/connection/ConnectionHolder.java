package com.zalvotec.AnyFileManager.connection;

import com.zalvotec.AnyFileManager.data.GFile;

import net.sf.jftp.net.BasicConnection;
import net.sf.jftp.net.ConnectionListener;

/**
 * Holds the connection that the files sharing this holder work through, and the pause / cancel
 * state of the transfer that runs on it. The listener callbacks are left to the subclass.
 */
public abstract class ConnectionHolder implements ConnectionListener {

	private BasicConnection basicCon = null;
	private volatile boolean paused = false;
	private volatile boolean canceled = false;

	public BasicConnection getBasicCon() {
		return basicCon;
	}

	public void setBasicConnection(BasicConnection basicCon) {
		this.basicCon = basicCon;
	}

	/**
	 * Makes sure the held connection can serve file, creating and logging in a new one if needed.
	 * The result is read back through getBasicCon().
	 */
	public abstract void connectionRequest(BasicConnection bc, GFile file, boolean silent);

	/**
	 * Closes and drops the held connection, so the next request opens a new one.
	 */
	public void disconnect() {
		BasicConnection bc = basicCon;
		basicCon = null;
		if (bc != null)
			bc.disconnect();
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

	public void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}
}
