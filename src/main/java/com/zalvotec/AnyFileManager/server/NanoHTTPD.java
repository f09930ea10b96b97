package com.zalvotec.AnyFileManager.server;

import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Streams files to the media player on 127.0.0.1, with Range requests so that it can seek. A request
 * path is /&lt;fileSize&gt;/&lt;type&gt;/&lt;host&gt;&lt;path&gt;: type "file" is a local file under
 * the root folder, any other type is a connection type (smb, ftp, sftp) whose file is read through
 * getConnectionListener(). Serving starts in the constructor.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

	File root;

	public NanoHTTPD(int port, File root) throws IOException {
		super("127.0.0.1", port);
		this.root = root;
		start(SOCKET_READ_TIMEOUT, true);
	}

	/**
	 * The holder that remote files are opened through.
	 */
	public abstract ConnectionHolder getConnectionListener();

	@Override
	public Response serve(IHTTPSession session) {
		try {
			// "", fileSize, type, host + path
			String[] parts = session.getUri().split("/", 4);
			long fileSize = Long.parseLong(parts[1]);
			long start = 0, end = fileSize - 1;
			String range = session.getHeaders().get("range");
			if (range != null && range.startsWith("bytes=")) {
				// "bytes=start-", "bytes=start-end" or "bytes=-lastBytes"
				String[] se = range.substring(6).split("-", 2);
				if (se[0].trim().length() == 0)
					start = Math.max(0, fileSize - Long.parseLong(se[1].trim()));
				else {
					start = Long.parseLong(se[0].trim());
					if (se[1].trim().length() > 0)
						end = Math.min(end, Long.parseLong(se[1].trim()));
				}
			}
			if (start < 0 || start > end) {
				Response res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
				res.addHeader("Content-Range", "bytes */" + fileSize);
				return res;
			}

			InputStream is;
			if (parts[2].equals("file")) {
				is = new FileInputStream(new File(root, parts[3]));
				is.skip(start);
			} else {
				GFile file = new GFile(parts[2] + GFile.protocolSep + parts[3], false, getConnectionListener());
				is = file.getInputStream(end - start + 1, start);
			}

			Response res = newFixedLengthResponse(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
				getMimeTypeForFile(parts[3]), is, end - start + 1);
			res.addHeader("Accept-Ranges", "bytes");
			if (range != null)
				res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileSize);
			return res;
		} catch (Throwable e) {
			// GFile throws an Error when it cannot connect; it must not end the server's thread.
			D.e(e);
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
		}
	}
}
