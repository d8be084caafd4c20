/*
 * Drives AirLauncher through its host and its loopback socket protocol. Each test starts the
 * activity with AppHost and reads the port the app wrote to its bridge file. It then sends a
 * command int, optionally followed by a length-prefixed string, and reads back an int reply.
 * Activities the app launches are checked through the application shadow's queue of started
 * activities.
 */
package com.brileren.shareplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AirLauncherTest {
	private final AppHost host = new AppHost();
	private AirLauncher airLauncher;
	private int port;

	/**
	 * Must run before reply, since reply connects to the port read from the bridge file that start
	 * makes the app write.
	 */
	private void start() throws IOException {
		airLauncher = host.start();
		port = AppHost.port();
	}

	@After
	public void stop() {
		// Skips tests that never started the activity, or that already destroyed it themselves.
		if (airLauncher != null && !airLauncher.isDestroyed())
			host.stop();
	}

	/**
	 * Each char goes out as a full four-byte int after the char count, so "ab" is sent as command,
	 * 2, 97, 98. A null argument sends the command alone. The socket stays open so that the caller
	 * can read the reply from the returned stream.
	 */
	static DataInputStream send(int port, int command, String argument) throws IOException {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
		DataOutputStream output = new DataOutputStream(socket.getOutputStream());
		output.writeInt(command);
		if (argument != null) {
			output.writeInt(argument.length());
			for (char c : argument.toCharArray())
				output.writeInt(c);
		}
		output.flush();
		return new DataInputStream(socket.getInputStream());
	}

	private int reply(int command, String argument) throws IOException {
		return send(port, command, argument).readInt();
	}

	@Test
	public void startWritesThePortOfALoopbackServerOverAPlainFile() throws IOException {
		// SharePlus is made a plain file, yet port() later reads SharePlus/bridge.data, so start
		// only passes if the app replaces that file with a directory. bridge.data is deleted first
		// so the directory left by an earlier run is empty and can be removed.
		File shared = new File(AppHost.STORAGE, "SharePlus");
		new File(shared, "bridge.data").delete();
		shared.delete();
		AppHost.STORAGE.mkdirs();
		assertTrue(shared.createNewFile());
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(AirLauncher.class.getName(), app.getPackageManager()
				.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		start();
		// Connecting proves the server is listening; a refused connection fails the test.
		new Socket(InetAddress.getLoopbackAddress(), port).close();
	}

	@Test
	public void pingAnswersPong() throws IOException {
		start();
		assertEquals(1003, reply(102, null));
	}

	@Test
	public void openFileStartsItsViewerAndRefusesAMissingFile() throws IOException {
		start();
		File file = new File(AppHost.STORAGE, "report.pdf");
		file.createNewFile();
		assertEquals(0, reply(100, file.getPath()));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Comparing the whole flag set checks that FLAG_ACTIVITY_NEW_TASK is the only flag set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals("application/pdf", intent.getType());
		// A missing path is answered with 1002, and nothing is started.
		assertEquals(1002, reply(100, file.getPath() + ".missing"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void openFileWithShowsAChooserAndRefusesAMissingFile() throws IOException {
		start();
		File file = new File(AppHost.STORAGE, "report.pdf");
		file.createNewFile();
		assertEquals(0, reply(101, file.getPath()));
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Open with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		// The chooser carries the same view intent as command 100 inside EXTRA_INTENT.
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals(1002, reply(101, file.getPath() + ".missing"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void unknownCommandIsRefused() throws IOException {
		start();
		assertEquals(1000, reply(99, null));
	}

	@Test(expected = ConnectException.class)
	public void stopClosesTheServer() throws IOException {
		start();
		host.stop();
		// The port still holds the value read before stop, so the refusal shows the server socket
		// was closed.
		new Socket(InetAddress.getLoopbackAddress(), port).close();
	}

	@Test
	public void stopAfterAStartThatCouldNotWriteThePortEndsQuietly() {
		File bridge = new File(AppHost.STORAGE, "SharePlus/bridge.data");
		// A directory at the bridge file's path makes writing the port fail; the test passes if
		// start and stop throw nothing. The finally block removes it so later tests can write the
		// file.
		bridge.delete();
		bridge.mkdirs();
		try {
			airLauncher = host.start();
			host.stop();
		} finally {
			bridge.delete();
		}
	}

	@Test
	public void extensionActivityIsDeclaredAndOpens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Throws NameNotFoundException, failing the test, unless the manifest declares the
		// activity.
		app.getPackageManager().getActivityInfo(new ComponentName(app, SharePlusNativeExtsActivity.class), 0);
		assertFalse(Robolectric.buildActivity(SharePlusNativeExtsActivity.class).setup().get().isFinishing());
	}
}
