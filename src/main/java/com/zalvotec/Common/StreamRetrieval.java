package com.zalvotec.Common;

import java.io.InputStream;

/**
 * Opens the stream of an image each time it is asked, so a loader can read the source more than
 * once (bounds first, then pixels). The caller closes the stream.
 */
public interface StreamRetrieval {
	InputStream get();
}
