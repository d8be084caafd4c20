/*
 * Checks command 103 end to end against a loopback HTTP server that plays the login page. The
 * command is sent from a background thread while the test thread runs AppHost.serve, which drives
 * the login screen, until the reply is complete. A 1004 reply carries the cookie as a
 * length-prefixed string; 1005 comes alone.
 */
package com.brileren.shareplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {
	private final AppHost host = new AppHost();
	private HttpServer page;
	private int port;

	@Before
	public void start() throws Exception {
		// The login page: /?VALUE sets the cookie sid=VALUE, / sets none.
		page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		page.createContext("/", exchange -> {
			String value = exchange.getRequestURI().getQuery();
			if (value != null)
				exchange.getResponseHeaders().add("Set-Cookie", "sid=" + value);
			// A length of -1 sends the headers with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		page.start();
		host.start();
		port = AppHost.port();
	}

	@After
	public void stop() {
		host.stop();
		page.stop(0);
	}

	private String login(String path) throws Exception {
		FutureTask<String> reply = new FutureTask<>(() -> {
			DataInputStream input = AirLauncherTest.send(port, 103,
					"http://127.0.0.1:" + page.getAddress().getPort() + path + "@sid");
			// For "/?abc123" the app replies 1004, then 10 and the chars of "sid=abc123", giving
			// "1004 sid=abc123".
			String answer = String.valueOf(input.readInt());
			if (answer.equals("1004")) {
				answer += " ";
				for (int length = input.readInt(); length > 0; length--)
					answer += Character.toString(input.readInt());
			}
			return answer;
		});
		new Thread(reply).start();
		// The test thread has to keep serving the login screen, so it cannot block on the socket
		// itself; serve returns once the reply task is done.
		host.serve(reply::isDone);
		return reply.get();
	}

	@Test
	public void loginAnswersThePagesCookie() throws Exception {
		assertEquals("1004 sid=abc123", login("/?abc123"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void closeButtonCancels() throws Exception {
		// With no cookie set, AppHost clicks the screen's button, and the app answers 1005.
		assertEquals("1005", login("/"));
	}

	@Test
	public void secondLoginAnswersOnlyItsOwnPage() throws Exception {
		assertEquals("1004 sid=first", login("/?first"));
		assertEquals("1004 sid=second", login("/?second"));
	}
}
