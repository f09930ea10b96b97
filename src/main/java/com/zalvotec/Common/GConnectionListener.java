/*
 * Extends jftp's ConnectionListener with connectionRequest, which GFile.checkConnection calls with
 * its current conn and itself. checkConnection then rereads that GFile's conn, so a restored
 * connection must be stored there.
 */
package com.zalvotec.Common;

import com.zalvotec.AnyFileManager.data.GFile;

import net.sf.jftp.net.BasicConnection;
import net.sf.jftp.net.ConnectionListener;

public interface GConnectionListener extends ConnectionListener {
	public void connectionRequest(BasicConnection bc, GFile gf);
	@Override
	public void connectionInitialized(BasicConnection bc);
	@Override
	public void connectionFailed(BasicConnection bc, String host);
	@Override
	public void actionFinished(BasicConnection bc);
	@Override
	public void updateRemoteDirectory(BasicConnection bc);
	@Override
	public void updateProgress(String name, String label,long data_in, String time);
}
