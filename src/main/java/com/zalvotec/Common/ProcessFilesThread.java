/*
 * Copies, moves or deletes a list of GFile entries on a background thread and reports progress and
 * errors to a Handler as Messages. run passes each entry to processFile, which recurses into
 * folders and carries the relative source and target subpaths so that children land under the
 * matching target folder. A move is a copy followed by a delete of the source. When the target
 * folder is the source's own parent, top-level names that already exist get a " - Copy" name from
 * getNextCopyName. unzipArchive separately extracts a zip into a folder and rejects entries that
 * would resolve outside it.
 */
package com.zalvotec.Common;

import android.os.Handler;
import android.os.Message;

import com.zalvotec.Apps.Computer_Activity;
import com.zalvotec.debug.D;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ProcessFilesThread implements Runnable {

	private static final int ACTION_COPY = 2;

	private static final int ACTION_CUT = 1;

	private static final int ACTION_DELETE = 3;

	private static final int ACTION_NONE = 0;
	
	List<GFile> mFiles;

	String mDestDir;

	int mAction = ACTION_NONE;

	private static final String TAG = "ProcessFilesThread";

	/**
	 * True when the target folder is the first entry's parent; only then are clashing top-level
	 * names renamed.
	 */
	private boolean makeCopies = false;

	private GConnectionListener conLis;

	/**
	 * Static, so every instance sends through the handler passed to the most recently constructed
	 * ProcessFilesThread.
	 */
	static Handler myHandler;

	public ProcessFilesThread(List<GFile> filesToProcess, String destDirectory, int actionToPerform, Handler handler, GConnectionListener newConLis) {
		D.i("ProcessFilesThread(filesToProcess, destDirectory=" + destDirectory + ", actionToPerform, handler, newConLis)");
		mFiles = filesToProcess;
		mDestDir = destDirectory;
		mAction = actionToPerform;
		myHandler = handler;
		conLis = newConLis;
		// Trailing separators are normalised first, so "/sdcard/a" and "/sdcard/a/" compare equal.
		// Only element 0 is checked, and the list must be non-empty.
		makeCopies = addSlash(mDestDir).equals(addSlash(filesToProcess.get(0).getParent()));
		D.w("conLis=" + conLis);
	}

	private String addSlash(String path) {
		if (!path.endsWith(GFile.s))
			return path + GFile.s;
		else
			return path;
	}

	public void run() {
		D.w("mFiles.size()=" + mFiles.size());
		for (int i = 0; i < mFiles.size(); i++) {
			GFile f = mFiles.get(i);
			D.w("f=" + f);
			// A null entry stops the remaining entries, and the completion message is not sent.
			if (f == null) {
				sendMsg( ACTION_COPY, "mFiles.get(" + i + ") is null!");
				return;
			}
			// Each top-level call starts with empty relative paths. The boolean result is not
			// checked, so a failed entry does not stop later ones.
			processFile(f, "", "");
		}
		sendMsg( ACTION_CUT, mFiles.size() + " files processed");
	}

	/**
	 * Message codes in this class: 0 carries progress text, 3 the GFile being processed, 1 the
	 * final count text and 2 an error text. Codes 1 and 2 share their values with ACTION_CUT and
	 * ACTION_COPY.
	 */
	public void sendMsg(int type, Object message) {
		Message msg = new Message();
		msg.what = type;
		msg.obj = message;
		myHandler.sendMessage(msg); // send message to the UI
	}

	public boolean processFile(GFile src, String relDir, String relDestDir) {
		D.i("processFile(" + src + ", " + relDir + ", " + relDestDir + ")");
		String action = null;
		if (mAction == ACTION_COPY)
			action = "Duplicating";
		if (mAction == ACTION_CUT)
			action = "Moving";
		if (mAction == ACTION_DELETE)
			action = "Deleting";
		sendMsg(0,
				action + " " + relDir + GFile.s + src.getName());
		sendMsg(3, src);

		if (src.isDirectory()) {

			// check source and target path, infinite loops
			String srcPath = src.getAbsolutePath();
			if (mDestDir.equals(srcPath)) {
				sendMsg(ACTION_COPY, "The destination folder can not be the folder itself.");
				return false;
			}
			// The appended separator keeps a sibling such as "/a/bc" from matching source "/a/b",
			// while "/a/b/c" is still rejected.
			if (mDestDir.startsWith(srcPath + GFile.s)) {
				sendMsg(ACTION_COPY, "The destination folder is a subfolder of the source folder.");
				return false;
			}
			String srcFileName = src.getName();
			String destFileName = src.getName();

			// get the target folder
			String tarPath = mDestDir;
			// The target is mDestDir, then relDestDir for nested entries, then the folder name,
			// with one separator between parts.
			if (relDir.length() > 0)
				tarPath += (tarPath.endsWith(GFile.s) ? "" : GFile.s) + relDestDir;
			tarPath += (tarPath.endsWith(GFile.s) ? "" : GFile.s) + destFileName;

			// create the target file
			GFile tar = new GFile(tarPath, conLis);

			// make a copy of the folder if the destination dir is the same as the source dir
			if (mAction != ACTION_DELETE && tar.exists() && makeCopies && relDir.equals("") && relDestDir.equals("") && relDir.equals("")) {
				tar = getNextCopyName(tar, 0);
				D.w("#1# tar=" + tar);
				destFileName = tar.getName();
				D.w("#1# destFileName=" + destFileName);
			}

			// create the target folder
			if (mAction == ACTION_COPY || mAction == ACTION_CUT)
				tar.mkdir();

			// list all files and folders in the current folder
			GFile[] f = null;
			try {
				f = src.listFiles();
			} catch (Throwable e) {
				sendMsg(ACTION_COPY, e.getMessage());
				return false;
			}

			// process the child files and folders
			if (f != null) {
				for (int i = 0; i < f.length; i++) {
					D.w("srcFileName=" + srcFileName);
					D.w("destFileName=" + destFileName);
					// Children get relDir extended with the source folder name and relDestDir with
					// the target name. For example, copying "Docs" into its own parent sends child
					// "a.txt" to "Docs - Copy/a.txt".
					processFile(f[i], relDir.length() > 0 ? relDir + GFile.s
							+ srcFileName : srcFileName, relDir.length() > 0 ? relDestDir + GFile.s + destFileName : destFileName);
				}
			}

			// remove the (now empty) current folder after move and delete
			// action
			if (mAction == ACTION_CUT || mAction == ACTION_DELETE) {
				try {
					if (!src.delete())
						throw new IOException("Can not delete " + src);
				} catch (Throwable e) {
					handle_process_error(e);
					return false;
				}
			}

		} else if (src.isFile()) {
			String destFileName = src.getName(); // Input.txt
			D.e("destFileName=" + destFileName);
			String destFile = mDestDir;
			D.e("#1# destFile=" + destFile);
			D.e("GFile.s=" + GFile.s);
			if (relDir.length() > 0) {
				destFile += destFile.endsWith(GFile.s) ? "" : GFile.s;
				D.e("#2# destFile=" + destFile);
				destFile += relDestDir;
				D.e("#3# destFile=" + destFile);
			}
			destFile += destFile.endsWith(GFile.s) ? "" : GFile.s;
			D.e("#4# destFile=" + destFile);
			destFile += destFileName;
			D.e("#5# destFile=" + destFile);
			GFile destF = new GFile(destFile, conLis);
			D.e("destF=" + destF);
			D.e("destF.conType=" + destF.conType);
			D.e("src.conType=" + src.conType);

			// make a copy of the file if source and destination directory are
			// the same
			if (mAction != ACTION_DELETE && destF.exists() && makeCopies && relDir.equals("") && relDestDir.equals("") && relDir.equals("")) {
				destF = getNextCopyName(destF, 0);
			}

			// copy the file to the destination folder
			if (mAction == ACTION_COPY || mAction == ACTION_CUT) {
				// lastFileProcessed is set only on success; a false result ends this entry with an
				// error message.
				if (src.copyFile(destF)) {
					// set last processed object name
					Computer_Activity.lastFileProcessed = destF;
				} else {
					sendMsg(ACTION_COPY, "Error duplicating file " + src + " to " + destF);
					return false;
				}
			}

			// remove the copied file
			if (mAction == ACTION_CUT || mAction == ACTION_DELETE) {
				// For a move, the source is kept when the copy is missing at the destination.
				if(mAction == ACTION_CUT && !destF.exists()) {
					sendMsg(ACTION_COPY, "Error moving file " + src + " to " + destF);
					return false;
				}
				try {
					if (!src.delete())
						throw new IOException("Can not delete " + src);
				} catch (Throwable e) {
					handle_process_error(e);
					return false;
				}
			}

		}
		return true;
	}

	protected void handle_process_error(Throwable e) {
		e.printStackTrace();
		// build error msg string
		String errMsg = e.getMessage();
		// Falls back to the class name, so an exception without a message is reported as "Error:
		// NullPointerException".
		if ( errMsg == null || errMsg.length() == 0 || errMsg.equals("null"))
			errMsg = e.getClass().getSimpleName();

		// send to main thread
		sendMsg(ACTION_COPY, "Error: " + errMsg);
	}

	/**
	 * Builds " - Copy" names next to f and returns the first one that does not exist yet. If f's
	 * conType is longer than one character, f is returned unchanged.
	 */
	GFile getNextCopyName(GFile f, int copyNo) {
		D.i("getNextCopyName()");
		D.d("f=" + f);
		D.d("copyNo=" + copyNo);
		// only handled for connection types of at most one character
		if (f.conType.length() > 1)
			return f;
		copyNo++;
		String fileName = f.getName();
		String name = fileName;
		String ext = "";
		// Only files split off an extension, at the last dot, so a folder "Docs.old" becomes
		// "Docs.old - Copy".
		if (f.isFile()) {
			int p = fileName.lastIndexOf(".");
			if (p >= 0) {
				name = fileName.substring(0, p);
				ext = fileName.substring(p);
			}
		}
		// For example, "report.pdf" becomes "report - Copy.pdf" first and "report - Copy(2).pdf"
		// on the next try.
		if (copyNo == 1)
			fileName = name + " - Copy" + ext;
		else
			fileName = name + " - Copy(" + copyNo + ")" + ext;
		String dir = f.getParent();
		String destFile = dir + GFile.s + fileName;
		D.w("destFile=" + destFile);
		GFile copyF = new GFile(destFile, conLis);
		D.w("copyF.name=" + copyF.name + ", copyF=" + copyF);
		if (copyF.exists()) {
			// Retries with the original f and the raised number, so each call tests one candidate
			// name.
			f = getNextCopyName(f, copyNo);
		} else {
			f = copyF;
		}
		return f;
	}

	public void unzipArchive(GFile archive, String outputDir) {
		ZipFile zipfile = null;
		try {
			// Any failing entry, including one rejected by checkEntryInsideDir or a createDir
			// failure, leaves this loop. The remaining entries are then not extracted, and the
			// error is logged and sent to the UI.
			zipfile = new ZipFile(archive.file);
			for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e
					.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				unzipEntry(zipfile, entry, outputDir);
			}
		} catch (Throwable e) {
			D.w("Error while extracting file " + archive);
			handle_process_error(e);
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir)
			throws IOException {

		// Runs before anything is created, so a rejected entry writes nothing.
		checkEntryInsideDir(outputDir, entry.getName());

		if (entry.isDirectory()) {
			createDir(new GFile(outputDir + GFile.s + entry.getName(), conLis));
			return;
		}

		GFile outputFile = new GFile(outputDir + GFile.s + entry.getName(), conLis);
		if (!outputFile.getParentFile().exists()) {
			createDir(outputFile.getParentFile());
		}

		D.w("Extracting: " + entry);
		BufferedInputStream inputStream = new BufferedInputStream(zipfile
				.getInputStream(entry));
		BufferedOutputStream outputStream;
		// If the output cannot be opened, the input that is already open is closed before the
		// exception is rethrown.
		try {
			outputStream = new BufferedOutputStream(
					new FileOutputStream(outputFile.file));
		} catch (IOException e) {
			inputStream.close();
			throw e;
		}

		try {
			copyFile(inputStream, outputStream);
		} catch (Throwable e) {
			// Wraps any copy failure with the output path, so the UI error names the file being
			// extracted.
			throw new IOException("Error extracting " + outputFile, e);
		} finally {
			outputStream.close();
			inputStream.close();
		}
	}

	private static void checkEntryInsideDir(String outputDir, String entryName)
			throws IOException {
		// Canonical paths resolve ".." and symbolic links, so an entry such as "../x" resolves
		// above outputDir and is rejected. The trailing separator keeps "/out2/x" from passing as
		// inside "/out".
		File base = new File(outputDir + GFile.s).getCanonicalFile();
		File target = new File(outputDir + GFile.s + entryName).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		if (!target.equals(base) && !target.getPath().startsWith(basePath))
			throw new IOException("Entry is outside of the target dir: " + entryName);
	}

	private void createDir(GFile dir) {
		D.w("Creating dir " + dir.getName());
		// mkdirs also returns false for an existing folder, so that case is accepted. The
		// RuntimeException is caught by the Throwable handler in unzipArchive.
		if (!dir.mkdirs() && !dir.isDirectory())
			throw new RuntimeException("Can not create dir " + dir);
	}

	private void copyFile(BufferedInputStream bis, BufferedOutputStream bos)
			throws Exception {
		// Copies in 8192-byte chunks until read returns -1, writing only the len bytes that were
		// read.
		final int BUFFER = 8192;
		byte buffer[] = new byte[BUFFER];
		int len;
		len = bis.read(buffer);
		while (len != -1) {
			bos.write(buffer, 0, len);
			len = bis.read(buffer);
		}
		bis.close();
		bos.close();
	}

}
