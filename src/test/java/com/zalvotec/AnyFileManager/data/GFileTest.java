package com.zalvotec.AnyFileManager.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvotec.Computer.AppHost;
import com.zalvotec.Computer.ComputerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/** The device's own files through GFile, as the app makes them (activity.newGFile, its default connection holder). */
@RunWith(RobolectricTestRunner.class)
public class GFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ComputerActivity activity;
	private File root;

	@Before
	public void startApp() throws Exception {
		activity = AppHost.start(null);
		root = tmp.getRoot();
	}

	private GFile gfile(String name) {
		return activity.newGFile(new File(root, name).getAbsolutePath());
	}

	static Map<String, Long> sizes(GFile[] files) {
		Map<String, Long> sizes = new TreeMap<>();
		for (GFile f : files)
			sizes.put(f.name + (f.isDir ? "/" : ""), f.fileSize);
		return sizes;
	}

	/** New folder and new file, written through the file's stream, then listed with their sizes. */
	@Test
	public void createsAndLists() throws Throwable {
		GFile folder = gfile("Docs");
		assertTrue(folder.mkdir());
		GFile file = gfile("Docs/notes.txt");
		assertTrue(file.mkfile());
		try (OutputStream out = file.getOutputStream()) {
			out.write("hello".getBytes(StandardCharsets.UTF_8));
		}

		assertEquals(Map.of("Docs/", 0L), sizes(activity.newGFile(root.getAbsolutePath()).listFiles()));
		assertEquals(Map.of("notes.txt", 5L), sizes(gfile("Docs").listFiles()));
		assertNull(gfile("Missing").listFiles());
	}

	/** A copy has the same bytes; a rename moves the file; a delete removes it; a folder is not copied as a file. */
	@Test
	public void copiesRenamesDeletes() throws Throwable {
		byte[] data = new byte[100000];
		data[99999] = 7;
		Files.write(new File(root, "a.bin").toPath(), data);
		new File(root, "sub").mkdir();

		assertTrue(gfile("a.bin").copyFile(gfile("b.bin"), copied -> true));
		assertArrayEquals(data, Files.readAllBytes(new File(root, "b.bin").toPath()));
		assertFalse(gfile("sub").copyFile(gfile("sub2"), copied -> true));

		assertTrue(gfile("b.bin").renameTo(new File(root, "sub/c.bin").getAbsolutePath()));
		assertEquals(Map.of("c.bin", 100000L), sizes(gfile("sub").listFiles()));

		assertTrue(gfile("sub/c.bin").delete());
		assertTrue(gfile("sub").delete());
		assertEquals(Map.of("a.bin", 100000L), sizes(activity.newGFile(root.getAbsolutePath()).listFiles()));
	}
}
