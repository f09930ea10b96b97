package com.zalvotec.AnyFileManager.connection;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.AnyFileManager.activity.AnyActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

import net.sf.jftp.net.AbstractConnection;
import net.sf.jftp.net.ConnectionListener;

/**
 * The connection for local files that are reached through the storage access framework (an SD
 * card or USB drive): each path is the DocumentFile under a folder tree the user granted
 * (AH.getPermissionDocument). Paths are local ones ("/storage/1234-ABCD/Music/a.mp3") or relative
 * to the current folder.
 */
public class DocumentFileConnection extends AbstractConnection {

	AnyActivity activity;
	/** the current folder */
	String dirPath;

	public DocumentFileConnection(AnyActivity activity, String folderPath, ConnectionListener listener) {
		this.activity = activity;
		dirPath = rootPath(folderPath);
		addConnectionListener(listener);
	}

	private String path(String path) {
		return rootPath(path.startsWith("/") ? path : dirPath + "/" + path);
	}

	/**
	 * The document at path; null when it is not there or no granted tree holds it.
	 */
	private DocumentFile document(String path) {
		return AH.getPermissionDocument(activity, new File(path(path)), true, true);
	}

	/**
	 * Whether a granted tree holds path, or its folder for a file still to be made.
	 */
	public boolean isConnected(String path, boolean retry) {
		if (path.contains("://"))
			return false;
		return document(path) != null || document(new File(path(path)).getParent()) != null;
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
		DocumentFile dir = document(path);
		if (dir == null || !dir.isDirectory())
			return false;
		// one query for all the children (DocumentFile asks the provider again for every value)
		Uri dirUri = dir.getUri();
		Cursor c = activity.getContentResolver().query(
				DocumentsContract.buildChildDocumentsUriUsingTree(dirUri, DocumentsContract.getDocumentId(dirUri)),
				new String[] {Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS},
				null, null, null);
		if (c == null)
			return false;
		SortedMap<String, long[]> entries = new TreeMap<>();
		try {
			while (c.moveToNext()) {
				boolean isDir = Document.MIME_TYPE_DIR.equals(c.getString(1));
				boolean canWrite = (c.getInt(3) & (Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE)) != 0;
				entries.put(c.getString(0) + (isDir ? "/" : ""), new long[] {isDir ? 0 : c.getLong(2),
						permission(true, canWrite, false)});
			}
		} finally {
			c.close();
		}
		dirPath = path(path);
		setListing(entries);
		return true;
	}

	public boolean chdirNoRefresh(String path) {
		DocumentFile dir = document(path);
		if (dir == null || !dir.isDirectory())
			return false;
		dirPath = path(path);
		return true;
	}

	public boolean mkdir(String name) {
		File file = new File(path(name));
		DocumentFile parent = document(file.getParent());
		return parent != null && parent.createDirectory(file.getName()) != null;
	}

	/**
	 * Renames within the folder only; a move to another folder fails (for a copy instead).
	 */
	public boolean rename(String from, String to) {
		File target = new File(path(to));
		DocumentFile document = document(from);
		return document != null && new File(path(from)).getParent().equals(target.getParent())
				&& document.renameTo(target.getName());
	}

	public int removeFileOrDir(String path) {
		DocumentFile document = document(path);
		return document != null && document.delete() ? SUCCESS : FAILURE;
	}

	public boolean fileExists(String path) {
		return document(path) != null;
	}

	protected InputStream openInput(String path, long start) throws IOException {
		DocumentFile document = document(path);
		if (document == null)
			throw new FileNotFoundException(path(path));
		InputStream in = activity.getContentResolver().openInputStream(document.getUri());
		try {
			while (start > 0) {
				long skipped = in.skip(start);
				if (skipped <= 0) {
					if (in.read() < 0)
						throw new IOException("End of file before offset " + start);
					skipped = 1;
				}
				start -= skipped;
			}
		} catch (IOException | RuntimeException e) {
			in.close();
			throw e;
		}
		return in;
	}

	protected OutputStream openOutput(String path) throws IOException {
		File file = new File(path(path));
		DocumentFile document = document(path);
		if (document == null) {
			DocumentFile parent = document(file.getParent());
			// this type keeps the name as it is given
			if (parent != null)
				document = parent.createFile("application/octet-stream", file.getName());
		}
		if (document == null)
			throw new FileNotFoundException(file.getPath());
		return activity.getContentResolver().openOutputStream(document.getUri(), "wt");
	}
}
