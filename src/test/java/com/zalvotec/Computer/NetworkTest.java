package com.zalvotec.Computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.GFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Network places against servers on 127.0.0.1: FTP and SFTP started here, SMB the Samba that .ci/run starts
 * (its "host:port", its share's name as shown, without the share's "$", the share's folder, user and password in the
 * SMB_TEST_* environment variables). The host the user types includes the port.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	static final String USER = "user", PASS = "secret";

	Runnable stopServer;

	@After
	public void stopServer() {
		if (stopServer != null)
			stopServer.run();
	}

	/** An FTP server on 127.0.0.1 serving root; its "host:port". */
	String ftpServer(Path root) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASS);
		user.setHomeDirectory(root.toString());
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		stopServer = server::stop;
		return "127.0.0.1:" + ((DefaultFtpServer) server).getListener("default").getPort();
	}

	/** An SFTP server on 127.0.0.1 serving root; its "host:port". */
	String sftpServer(Path root) throws Exception {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("key").resolve("host.ser")));
		server.setPasswordAuthenticator((user, pass, session) -> user.equals(USER) && pass.equals(PASS));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));
		server.start();
		stopServer = () -> {
			try {
				server.stop();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
		return "127.0.0.1:" + server.getPort();
	}

	/** A variable that .ci/run sets for the SMB test. */
	static String env(String name) {
		String value = System.getenv(name);
		assertNotNull(name + " is not set: .ci/run starts the Samba server and sets it", value);
		return value;
	}

	/** The server's folder "docs" with remote.txt. */
	static Path docs(Path root) throws Exception {
		Path docs = Files.createDirectories(root.resolve("docs"));
		Files.writeString(docs.resolve("remote.txt"), "remote");
		return docs;
	}

	@Test
	public void ftp() throws Exception {
		Path docs = docs(Files.createTempDirectory("ftp"));
		copiesRenamesAndDeletes("FTP", ftpServer(docs.getParent()), USER, PASS, List.of(), docs);
	}

	@Test
	public void sftp() throws Exception {
		Path docs = docs(Files.createTempDirectory("sftp"));
		copiesRenamesAndDeletes("SFTP", sftpServer(docs.getParent()), USER, PASS, List.of(), docs);
	}

	@Test
	public void smb() throws Exception {
		Path docs = docs(Files.createTempDirectory(Path.of(env("SMB_TEST_DIR")), "smb"));
		copiesRenamesAndDeletes("SMB (Windows share)", env("SMB_TEST_HOST"), env("SMB_TEST_USER"), env("SMB_TEST_PASS"),
				List.of(env("SMB_TEST_SHARE"), docs.getParent().getFileName().toString()), docs);
	}

	/** A server's folder pasted into its own folder: the paste ends, with the folder's copy. */
	@Test
	public void folderPastedInItsOwnFolder() throws Exception {
		Path docs = docs(Files.createTempDirectory("ftp"));
		String host = ftpServer(docs.getParent());
		ComputerActivity activity = newConnection("FTP", host, USER, PASS);
		AppHost.tap(activity, host);
		AppHost.longPress(activity, "docs");
		AppHost.chooseAction(activity, R.id.action_Copy);
		paste(activity);
		AppHost.position(activity, "docs - Copy");
		assertEquals("remote", Files.readString(docs.resolveSibling("docs - Copy").resolve("remote.txt")));
	}

	/**
	 * A wrong password: the connection-failed dialog says so. The connection, edited with the right password, lists
	 * the server's folder; deleted, it leaves the Network view.
	 */
	@Test
	public void wrongPasswordThenEditedAndDeleted() throws Exception {
		Path docs = docs(Files.createTempDirectory("ftp"));
		String host = ftpServer(docs.getParent());
		ComputerActivity activity = newConnection("FTP", host, USER, "wrong");
		AppHost.tap(activity, host);
		AppHost.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.info_text) != null);
		AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Login Failure", ((TextView) failed.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
		assertEquals("Login or password incorrect!", ((TextView) failed.findViewById(R.id.info_text)).getText());
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		sidebar(activity, "Network");
		AppHost.longPress(activity, host);
		AppHost.chooseAction(activity, R.id.action_Rename);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(host, ((EditText) edit.findViewById(R.id.host)).getText().toString());
		((EditText) edit.findViewById(R.id.password)).setText(PASS);
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		openDocs(activity, host, List.of());

		sidebar(activity, "Network");
		AppHost.longPress(activity, host);
		AppHost.chooseAction(activity, R.id.action_Delete);
		FileOpsTest.confirm();
		AppHost.waitUntil(() -> !activity.getSelectedTab().items.isEmpty()
				&& !StartTest.names(activity.getSelectedTab().items).contains(host));
	}

	/**
	 * The address of a server with no stored connection, typed in the search field: the New Connection dialog asks,
	 * with its type and host filled in; saved, the folder lists.
	 */
	@Test
	public void unknownServerAsksForTheConnection() throws Exception {
		Path docs = docs(Files.createTempDirectory("ftp"));
		String host = ftpServer(docs.getParent());
		ComputerActivity activity = AppHost.startAccepted(null);
		AppHost.position(activity, "Applications");
		SearchView search = (SearchView) activity.menu_2.findItem(R.id.action_Search).getActionView();
		search.setIconified(false);
		search.setQuery("ftp://" + host + "/docs/", true);
		AppHost.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.conType) != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("FTP", ((Spinner) dialog.findViewById(R.id.conType)).getSelectedItem());
		assertEquals(host, ((EditText) dialog.findViewById(R.id.host)).getText().toString());
		((EditText) dialog.findViewById(R.id.username)).setText(USER);
		((EditText) dialog.findViewById(R.id.password)).setText(PASS);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.position(activity, "remote.txt");
	}

	/**
	 * Through the app: the connection made in the New Connection dialog shows in the Network view; opening it and
	 * the folders on the way lists docs, whose name the tab shows again on Back from its folder sub; remote.txt is
	 * copied down to the device and a file of the device up, the uploaded one renamed, remote.txt copied in its own
	 * folder and deleted.
	 */
	void copiesRenamesAndDeletes(String type, String host, String user, String pass, List<String> way, Path docs)
			throws Exception {
		File storage = AppHost.storage();
		Files.writeString(new File(storage, "up.txt").toPath(), "local");
		Files.writeString(Files.createDirectory(docs.resolve("sub")).resolve("in.txt"), "in");
		ComputerActivity activity = newConnection(type, host, user, pass);
		openDocs(activity, host, way);
		AppHost.tap(activity, "sub");
		AppHost.position(activity, "in.txt");
		CopyPasteTest.back(activity);
		AppHost.position(activity, "remote.txt");
		assertEquals("docs", activity.getSelectedTab().getDir().name);

		AppHost.longPress(activity, "remote.txt");
		AppHost.chooseAction(activity, R.id.action_Copy);
		sidebar(activity, "Device");
		AppHost.tap(activity, "Storage");
		AppHost.position(activity, "up.txt");
		paste(activity);
		AppHost.position(activity, "remote.txt");
		assertEquals("remote", Files.readString(new File(storage, "remote.txt").toPath()));

		AppHost.longPress(activity, "up.txt");
		AppHost.chooseAction(activity, R.id.action_Copy);
		sidebar(activity, "Network");
		openDocs(activity, host, way);
		paste(activity);
		AppHost.position(activity, "up.txt");
		assertEquals("local", Files.readString(docs.resolve("up.txt")));

		AppHost.longPress(activity, "up.txt");
		AppHost.chooseAction(activity, R.id.action_Rename);
		FileOpsTest.prompt("renamed.txt");
		AppHost.position(activity, "renamed.txt");
		assertEquals("local", Files.readString(docs.resolve("renamed.txt")));

		AppHost.longPress(activity, "remote.txt");
		AppHost.chooseAction(activity, R.id.action_Copy);
		paste(activity);
		AppHost.position(activity, "remote - Copy.txt");
		assertEquals("remote", Files.readString(docs.resolve("remote - Copy.txt")));

		AppHost.longPress(activity, "remote.txt");
		AppHost.chooseAction(activity, R.id.action_Delete);
		FileOpsTest.confirm();
		AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(Files.exists(docs.resolve("remote.txt")));
		// the folder's listing after the delete ends before the server stops
		AppHost.waitUntil(() -> !BrowseTest.listed(activity).contains("remote.txt"));
		BrowseTest.waitListed(activity);
	}

	/** Starts the app and adds the connection in the New Connection dialog; the tab then shows the Network view. */
	static ComputerActivity newConnection(String type, String host, String user, String pass) throws Exception {
		ComputerActivity activity = AppHost.startAccepted(null);
		AppHost.position(activity, "Applications");
		AppHost.chooseOption(activity, R.id.action_NewConnection);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.conType)).setSelection(
				Arrays.asList(activity.getResources().getStringArray(R.array.conn_types)).indexOf(type));
		((EditText) dialog.findViewById(R.id.host)).setText(host);
		((EditText) dialog.findViewById(R.id.username)).setText(user);
		((EditText) dialog.findViewById(R.id.password)).setText(pass);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.runUi();
		return activity;
	}

	/** Paste from the options menu; the progress dialog closes when done. */
	static void paste(ComputerActivity activity) throws Exception {
		AppHost.chooseOption(activity, R.id.action_Paste);
		AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** From the Network view: taps the connection, the folders on the way and docs, which lists remote.txt. */
	static void openDocs(ComputerActivity activity, String host, List<String> way) throws Exception {
		AppHost.tap(activity, host);
		for (String folder : way)
			AppHost.tap(activity, folder);
		AppHost.tap(activity, "docs");
		AppHost.position(activity, "remote.txt");
	}

	/** A tap on the sidebar's entry. */
	static void sidebar(ComputerActivity activity, String name) {
		ListView sidebar = activity.findViewById(R.id.sidebar);
		for (int i = 0; i < sidebar.getCount(); i++)
			if (((GFile) sidebar.getItemAtPosition(i)).name.equals(name)) {
				sidebar.performItemClick(null, i, 0);
				AppHost.runUi();
				return;
			}
		throw new AssertionError("no " + name + " in the sidebar");
	}
}
