/*
 * Picks, creates and logs in the backend connection a GFile needs, and receives JFtp
 * connection-listener callbacks, which it mostly just logs. connectionRequest skips a few special
 * file kinds. For local files (empty conType) it installs a DocumentFileConnection or a
 * FileConnection. For remote files it reuses the current connection when host and type match, or
 * builds an SMB, FTP or SFTP connection from stored ConnectionData, then logs in and copies the
 * connection into the file's own holder. Missing credentials and failures are shown as dialogs
 * posted to the activity's UI thread.
 */
package com.zalvotec.AnyFileManager.connection;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.data.AppGFile;
import com.zalvotec.AnyFileManager.data.ConnectionData;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.data.ProcessGFile;
import com.zalvotec.AnyFileManager.data.ProgressGFile;
import com.zalvotec.AnyFileManager.dialog.DialogConnection;
import com.zalvotec.AnyFileManager.dialog.DialogConnectionFailed;
import com.zalvotec.debug.D;

import java.io.File;

import net.sf.jftp.net.BasicConnection;
import net.sf.jftp.net.FileConnection;
import net.sf.jftp.net.FtpConnection;
import net.sf.jftp.net.wrappers.Sftp2Connection;
import net.sf.jftp.net.wrappers.SmbConnection;

public class GConnectionHolder extends ConnectionHolder {

	/**
	 * Owning activity; it serves as the Context and supplies stored connection data, dialogs and
	 * runOnUiThread.
	 */
	AnyActivity frag;

	@SuppressWarnings("ConstantConditions")
	public GConnectionHolder(AnyActivity frag) {
		this.frag = frag;
	}

	/**
	 * Ignores all its arguments and only writes an empty log line.
	 */
	@Override
	public void updateProgress(String which, String element, long percent, String message) {
		D.i("");
	}


	@Override
	public void connectionInitialized(BasicConnection bCon) {
		D.i("con=" + bCon);
	}

	/**
	 * Does nothing; failures are reported from connectionRequest through DialogConnectionFailed
	 * instead.
	 */
	@Override
	public void connectionFailed(BasicConnection bCon, String message) {
	}

	@Override
	public void actionFinished(BasicConnection bCon) {
		D.i("");
	}

	@Override
	public void updateRemoteDirectory(BasicConnection bCon) {
	}


	public Context getContext() {
		return frag;
	}

	/**
	 * The silent flag is only passed on to the file's isConnectionConnected checks.
	 */
	@Override
	public void connectionRequest(BasicConnection bCon, final GFile file, boolean silent) {
		// Directories and app, process, progress and library entries never get a connection.
		if( file.conType.equals("dir") || file instanceof AppGFile || file instanceof ProcessGFile ||
				file instanceof ProgressGFile || file instanceof LibraryGFile )
			return; // don't create connections for these types of files


		// Stays true unless an existing connection matches both the host and the conType of the
		// file.
		boolean must_reconnect = true;
		
		// An empty conType marks a local file.
		if(file.conType.length() == 0) {
			BasicConnection basicCon = getBasicCon();
			if(file.needsDocumentFilePermissions) {
				if(basicCon == null || !(basicCon instanceof DocumentFileConnection)) {
					// A file's connection is rooted at its parent folder, a directory's at itself;
					// for example /sdcard/a/b.txt gives /sdcard/a.
					String fileFolderPath;
					if(file.isFile()) {
						fileFolderPath = file.getParent();
					} else {
						fileFolderPath = file.getAbsolutePath();
					}
					setBasicConnection(new DocumentFileConnection(frag, fileFolderPath, this));
					// The file's own holder gets the same connection instance as this holder.
					file.connHolder.setBasicConnection(getBasicCon());
				}
				if(file.isConnectionConnected(silent)) return;
				
				// When not yet connected, asks AH for the document with no callback, then returns
				// without a further connection attempt.
				AH.getDocumentFile(frag, file.file, true, true, null);
				return;
			} else {
				// When a FileConnection is already held, nothing else happens, because the remote
				// branch below needs a non-empty conType.
				if(basicCon == null || !(basicCon instanceof FileConnection)) {
					String fileFolderPath;
					if(file.isFile()) {
						fileFolderPath = file.getParent();
					} else {
						fileFolderPath = file.getAbsolutePath();
					}
					setBasicConnection(new FileConnection(fileFolderPath, this));
					file.connHolder.setBasicConnection(getBasicCon());
					return;
				}
			}
		}
		if(file.conType.length() > 0) {
			D.w("file.getClass()=" + file.getClass());
			D.w("file.path=" + file.path);
			D.w("file.conType=" + file.conType);

			final String newHost = file.host;
			D.w("newHost=" + newHost);
			if (getBasicCon() == null) {
				D.w("conn is null");
			} else {
				D.w("getBasicCon()=" + getBasicCon());
				// A local FileConnection is never reused for a remote file.
				if (getBasicCon() instanceof FileConnection)
					must_reconnect = true;
				else {
					// A held connection with a null host always forces a reconnect.
					if (getBasicCon().getHost() == null) {
						D.w("conn.getHost() is null");
					} else if (!getBasicCon().getHost().equals(newHost)) {
						D.w("different host: old conn.getHost()=" + getBasicCon().getHost());
					} else if (!getBasicCon().getConType().equals(file.conType)) {
						D.w("different conType: conn.getConType()=" + getBasicCon().getConType());
					} else {
						// same host and connection type: reuse the current connection
						must_reconnect = false;
					}
				}
			}

			D.w("file.getClass()=" + file.getClass());
			D.w("file.path=" + file.path);
			D.w("must_reconnect=" + must_reconnect);
			boolean showing_edit_connection_dialog = false;
			if (must_reconnect) {
				final ConnectionData gc = frag.getConnectionData(file.conType, newHost);
				// No stored credentials for this type and host: the edit-connection dialog is
				// shown and the login step below is skipped.
				if (gc == null) {
					D.w("#must_reconnect# gc=" + gc);
					showing_edit_connection_dialog = true;
					frag.runOnUiThread(new Runnable() {
						public void run() {
							DialogConnection.show(frag, file.conType, newHost, "", false);
						}
					});
				} else {
					try {
						if(file.conType.equals("smb")) {
							String full_host = "smb://";
							D.w("creating new SmbConnection for this=" + this);
							
							SmbConnection smc = new SmbConnection((full_host + newHost + File.separator), gc.domain, gc.user, gc.pass, this);
							setBasicConnection(smc);
						} else if(file.conType.equals("ftp")) {
							D.w("creating new FtpConnection instance.. newHost=" + newHost);
							setBasicConnection(new FtpConnection(newHost));
						} else if(file.conType.equals("sftp")) {
							D.w("creating new Sftp2Connection instance..");
							// SFTP uses port "22" unless the host names one ("host:port").
							setBasicConnection(new Sftp2Connection(newHost, "22", null));
						} else {
							// Any other non-empty conType falls back to a default FileConnection.
							D.w("creating new Sftp2Connection instance..");
							setBasicConnection(new FileConnection());
						}
						// Registers this holder so the new connection's callbacks reach the
						// listener methods above.
						getBasicCon().addConnectionListener(this);

						D.d("conn.getConType()=" + getBasicCon().getConType());
					} catch (final Throwable ex) {
						ex.printStackTrace();
						frag.runOnUiThread(new Runnable() {
							public void run() {
								frag.msg(ex.getMessage());
								DialogConnectionFailed.show(frag, null, ex.getMessage());
							}
						});
						return;
					}
				}
			}
			D.w("showingEditConnectionDialog=" + showing_edit_connection_dialog);
			if (!showing_edit_connection_dialog) {
				try {
					D.w("getBasicCon()=" + getBasicCon());
					String message2 = null;
					String message = null;
					if(getBasicCon() != null) {
						// Logs in only when the file reports its connection as not yet connected,
						// using the credentials stored for this type and host.
						if (!file.isConnectionConnected(getBasicCon(), silent)) {
							ConnectionData gc = frag.getConnectionData(file.conType, newHost);
							if (file.conType.equals("smb")) {
								int status = ((SmbConnection)getBasicCon()).login(gc.domain, gc.user, gc.pass);
								D.w("status=" + status);
							} else if (file.conType.equals("ftp")) {
								D.w("#ftp#");
								FtpConnection ftcon = (FtpConnection) getBasicCon();
								
								int status = ftcon.login(gc.user, gc.pass);
								// -6: login rejected by the server
								if (status == -6) {
									message = "Login or password incorrect!";
									message2 = "Login Failure";
								}
								
								D.w("status=" + status + ", needs to be FtpConstants.LOGIN_OK=2");
								D.w("tCon.isConnected()=" + ftcon.isConnected());
							} else if (file.conType.equals("sftp")) {
								int status = ((Sftp2Connection)getBasicCon()).login(gc.user, gc.pass);
								D.w("status=" + status);
							}
						}
					}
					// The connection is copied into the file's holder whatever the login result
					// was.
					file.connHolder.setBasicConnection(getBasicCon());
					
					// Only an FTP status of -6 sets a title and message; every other failure shows
					// the dialog with null texts.
					if (getBasicCon() == null || !file.isConnectionConnected() ) {
						final String f_message2 = message2;
						final String f_message = message;
						frag.runOnUiThread(new Runnable() {
							public void run() {
								DialogConnectionFailed.show(frag, f_message2, f_message);
							}
						});
						
					}
				} catch (final Throwable ex) {
					ex.printStackTrace();
					frag.runOnUiThread(new Runnable() {
						public void run() {
							DialogConnectionFailed.show(frag, null, ex.getMessage());
						}
					});
				}
			}
		}
	}
	
	/**
	 * Passes true and the document to the listener at once when a permission document already
	 * exists. Otherwise it asks AH for the document and reports through the callback.
	 */
	public void requestWritePermission(final GFile file, final Runnable2<Boolean, DocumentFile> onPermissionGrantedListener) {
		
		D.w("file=" + file);
		
		final DocumentFile connectedDocument = AH.getPermissionDocument(frag, file.file, true, true);
		D.w("connectedDocument=" + connectedDocument);
		if(connectedDocument != null) {
			onPermissionGrantedListener.run(true, connectedDocument);
			return;
		}
		
		
		AH.getDocumentFile(frag, file.file, true, true, new Runnable1<DocumentFile>() {
			@Override
			public void run(DocumentFile connectedDocument) {
				D.w("accessibleDocumentFile=" + connectedDocument);
				// Granted is true exactly when a non-null document came back; the document itself
				// may be null.
				onPermissionGrantedListener.run(connectedDocument != null, connectedDocument);
			}
		});
	}
}
