package com.solvelin.appsupport.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ISTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] data(int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}

	/** A copy between files: every byte arrives, the listener is told the running count, both streams end closed. */
	@Test
	public void copyStreamCopiesAllAndClosesBoth() throws Exception {
		byte[] data = data(20000);
		File src = tmp.newFile("src.bin"), dest = tmp.newFile("dest.bin");
		Files.write(src.toPath(), data);
		InputStream in = new FileInputStream(src);
		long[] told = {0};
		IS.copyStream(in, new FileOutputStream(dest), copied -> {
			told[0] = copied;
			return true;
		});
		assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
		assertEquals(20000, told[0]);
		assertThrows(IOException.class, in::read);
	}

	/** A listener that cancels (a transfer cancelled by the user) stops the copy with an IOException. */
	@Test
	public void cancelledCopyThrowsAndStops() throws Exception {
		File dest = tmp.newFile("dest.bin");
		assertThrows(IOException.class, () -> IS.copyStream(new ByteArrayInputStream(data(100000)),
				new FileOutputStream(dest), copied -> false));
		assertTrue(dest.length() < 100000);
	}

	/** file:// Uris are written from the start (old content dropped) and read back as files. */
	@Test
	public void fileUriStreamsReplaceAndReadBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = tmp.newFile("notes.txt");
		Files.write(file.toPath(), "an older and longer content".getBytes(StandardCharsets.UTF_8));
		Uri uri = Uri.fromFile(file);
		try (OutputStream out = IS.getOutputStream(context, uri)) {
			out.write("new".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = IS.getInputStream(context, uri)) {
			assertEquals("new", new String(IS.getByteArrayFromFile(in), StandardCharsets.UTF_8));
		}
	}

	/** Transfer rows show sizes in B below 1 K, then with one decimal in the largest unit. */
	@Test
	public void fileSizeTakesTheLargestUnit() {
		assertEquals("1023 B", IS.fileSize(1023));
		assertEquals(String.format("%.1f KB", 1.5), IS.fileSize(1536));
		assertEquals(String.format("%.1f GB", 3.0), IS.fileSize(3L << 30));
	}
}
