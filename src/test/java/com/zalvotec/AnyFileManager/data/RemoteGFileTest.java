package com.zalvotec.AnyFileManager.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.TextView;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.Computer.AppHost;
import com.zalvotec.Computer.ComputerActivity;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** FTP and SFTP places through GFile, on servers of the test's own on 127.0.0.1, with the connection saved as the connection dialog saves it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteGFileTest {
	/**
	 * Holds home, local and the SSH host key, all removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ComputerActivity activity;
	private File home, local;
	/**
	 * Stays null unless the test started this server, which is why stop() checks it.
	 */
	private FtpServer ftp;
	private SshServer sftp;

	@Before
	public void start() throws Exception {
		home = tmp.newFolder("home");
		local = tmp.newFolder("local");
		// This content is the first listing that exercise() expects: hello.txt at 5 bytes and
		// pics/ at 0.
		Files.write(new File(home, "hello.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		new File(home, "pics").mkdir();
		// AppHost.start also grants all-files access, so the local side of copies can be written.
		activity = AppHost.start(null);
	}

	@After
	public void stop() throws IOException {
		if (ftp != null)
			ftp.stop();
		if (sftp != null)
			sftp.stop(true);
		if (activity != null)
			activity.defaultConHolder.disconnect();
	}

	/** The user has saved a connection in the connection dialog. */
	private void saveConnection(String conType, String host, String pass) {
		ContentValues cv = new ContentValues();
		cv.put("conType", conType);
		cv.put("host", host);
		cv.put("user", "anna");
		cv.put("pass", pass);
		cv.put("domain", "");
		activity.db.insert("connections", cv);
		// Without this reload the activity would not know the new row when a GFile for that host
		// is made.
		activity.reloadConnections();
	}

	private String startFtp() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the OS pick a free port; the real one is read back after start().
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("anna");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission lets the user create, upload, rename and delete, which exercise() needs;
		// the home directory becomes the server's root "/".
		user.setAuthorities(List.of(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		ftp = factory.createServer();
		ftp.start();
		return "127.0.0.1:" + ((DefaultFtpServer) ftp).getListener("default").getPort();
	}

	/** List, mkdir, upload, rename, download and delete on the place at base. */
	private void exercise(String base) throws Throwable {
		// Folder keys end with "/" and have size 0, as built by GFileTest.sizes.
		assertEquals(Map.of("hello.txt", 5L, "pics/", 0L), GFileTest.sizes(activity.newGFile(base).listFiles()));

		assertTrue(activity.newGFile(base + "new").mkdir());
		assertTrue(new File(home, "new").isDirectory());

		byte[] data = new byte[70000];
		// A non-zero last byte makes a copy that stops early fail the byte comparison.
		data[69999] = 9;
		Files.write(new File(local, "up.bin").toPath(), data);
		// Upload: a plain local path copied to the remote place, with a null progress listener.
		assertTrue(activity.newGFile(local + "/up.bin").copyFile(activity.newGFile(base + "new/up.bin"), null));
		assertArrayEquals(data, Files.readAllBytes(new File(home, "new/up.bin").toPath()));

		assertTrue(activity.newGFile(base + "new/up.bin").renameTo(base + "new/moved.bin"));
		// Only moved.bin remains under new/, so the rename did not leave the old name behind.
		assertEquals(Map.of("moved.bin", 70000L), GFileTest.sizes(activity.newGFile(base + "new/").listFiles()));

		// Download: the remote file copied back into the local folder.
		assertTrue(activity.newGFile(base + "hello.txt").copyFile(activity.newGFile(local + "/hello.txt"), null));
		assertEquals("hello", Files.readString(new File(local, "hello.txt").toPath()));

		assertTrue(activity.newGFile(base + "new/moved.bin").delete());
		// The file is deleted first, so the folder is empty when it is deleted.
		assertTrue(activity.newGFile(base + "new/").delete());
		assertFalse(new File(home, "new").exists());
	}

	@Test
	public void ftpPlace() throws Throwable {
		String host = startFtp();
		saveConnection("ftp", host, "secret");
		exercise("ftp://" + host + "/");
	}

	@Test
	public void sftpPlace() throws Throwable {
		sftp = SshServer.setUpDefaultServer();
		sftp.setHost("127.0.0.1");
		// The host key is generated into a file in the temporary folder.
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("hostkey")));
		sftp.setPasswordAuthenticator((user, pass, session) -> "anna".equals(user) && "secret".equals(pass));
		sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Maps the SFTP root to home, so both servers present the same tree.
		sftp.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		sftp.start();
		// The port is read after start(), once the server is listening.
		String host = "127.0.0.1:" + sftp.getPort();
		saveConnection("sftp", host, "secret");
		exercise("sftp://" + host + "/");
	}

	/** A wrong password: the folder can't be listed, and the user is told the login failed. */
	@Test
	public void wrongPasswordReportsFailedLogin() throws Exception {
		String host = startFtp();
		saveConnection("ftp", host, "wrong");
		// With the wrong password, listing throws an Error, not an exception.
		assertThrows(Error.class, () -> activity.newGFile("ftp://" + host + "/").listFiles());
		// Lets the error dialog show before its text is read.
		AppHost.runUi();
		TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.info_text);
		assertEquals("Login or password incorrect!", text.getText().toString());
	}
}
