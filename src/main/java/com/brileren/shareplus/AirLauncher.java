/*
 * Runs a loopback socket server inside the AIR entry activity so that a local client can open
 * files in other apps and run a web login. start binds an ephemeral port, writes it to
 * SharePlus/bridge.data on external storage, and starts a thread that answers one request per
 * connection. File requests build VIEW intents through openFile or openFileWith. A login request
 * fills WebView's static fields, launches that activity, and blocks on responseLock until
 * onActivityResult notifies it. onDestroy stops the loop by closing the socket, then joins the
 * thread.
 */
package com.brileren.shareplus;

import air.app.AppEntry;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class AirLauncher extends AppEntry {
	/**
	 * Reply codes, each written back as one int; PONG and the login outcomes share this range with
	 * the error codes.
	 */
	private static final int NO_ERROR = 0;
	private static final int BAD_COMMAND_ERROR = 1000;
	private static final int INVALID_PATH_ERROR = 1001;
	private static final int FILE_NOT_FOUND_ERROR = 1002;
	private static final int PONG = 1003;
	private static final int LOGIN_SUCCEED = 1004;
	private static final int CANCEL = 1005;

	/**
	 * Request codes: the first int a client sends picks one of these, and any other value gets
	 * BAD_COMMAND_ERROR.
	 */
	private static final int OPEN_FILE_DEFAULT = 100;
	private static final int OPEN_FILE_WITH = 101;
	private static final int PING = 102;
	private static final int WEBVIEW_LOGIN = 103;

	/**
	 * The server thread waits on this monitor in openWebView until onActivityResult notifies it
	 * that the login activity has returned.
	 */
	private static final Object responseLock = new Object();
	private ServerSocket serverSocket;
	/**
	 * Checked only between connections, so a blocked accept is ended by closing the socket, not by
	 * this flag alone.
	 */
	private boolean stopped = false;
	private Thread serverThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("AirLouncher Start");
		try {
			// Runs before super.onCreate, and its failures are only printed, so the activity still
			// starts when the bridge could not be set up.
			start();
		} catch (Exception e) {
			System.out.println("AirLouncher Error: " + e);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		stopped = true;

		try {
			// Closing the socket makes a pending accept throw, which ends the server loop.
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException ignore) {
		}

		if (serverThread == null)
			return;
		// The interrupt wakes the thread if it is waiting in openWebView; join then blocks until
		// the thread has closed the socket and returned.
		serverThread.interrupt();
		try {
			serverThread.join();
		} catch (InterruptedException ignore) {
		}
	}

	private void start() {
		try {
			// Port 0 lets the system pick a free port and 50 is the backlog. A null host name
			// resolves to the loopback address, so only clients on the same device can connect.
			serverSocket = new ServerSocket(0, 50, InetAddress.getByName(null));

			File sharedDir = new File(Environment.getExternalStorageDirectory(),
					"SharePlus");
			// A plain file named SharePlus is removed so the directory can be created in its
			// place.
			if (sharedDir.exists() && sharedDir.isDirectory() == false)
				sharedDir.delete();
			if (!sharedDir.exists()) {
				sharedDir.mkdir();
			}
			File bridgeFile = new File(sharedDir, "bridge.data");

			// The port is written as decimal text, such as 41523, replacing any earlier contents,
			// so the file always holds the port of the current run.
			FileOutputStream fout = new FileOutputStream(bridgeFile, false);
			OutputStreamWriter osw = new OutputStreamWriter(fout);

			int port = serverSocket.getLocalPort();
			osw.write(String.valueOf(port));
			osw.close();
			fout.close();

		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		serverThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Gives this thread a Looper; loop is never called, so no messages are
					// processed on it.
					Looper.prepare();

					serverSocket.setReuseAddress(true);
					serverSocket.setPerformancePreferences(100, 100, 1);
					// Serves one connection at a time: the next accept runs only after the current
					// request, including a blocking login, has been answered and closed.
					while (!stopped) {
						Socket clientSocket = serverSocket.accept();
						clientSocket.setPerformancePreferences(10, 100, 1);
						clientSocket.setKeepAlive(true);
						try {
							DataInputStream input = new DataInputStream(
									new BufferedInputStream(clientSocket
											.getInputStream(), 1024));
							DataOutputStream output = new DataOutputStream(
									new BufferedOutputStream(clientSocket
											.getOutputStream(), 1024));
							// Each request is a big-endian int code followed by its own data. The
							// reply is a single int result, except for WEBVIEW_LOGIN, which writes
							// its own reply.
							int method = input.readInt();
							int result = NO_ERROR;

							switch (method) {
							case OPEN_FILE_DEFAULT:
								result = openFile(input);
								break;
							case OPEN_FILE_WITH:
								result = openFileWith(input);
								break;
							case PING:
								result = PONG;
								break;
							case WEBVIEW_LOGIN:
								// The payload is split on '@' into URL and cookie name. Without an
								// '@' the second index throws, the catch below logs it, and the
								// socket closes with no reply sent.
								String[] urlAndCookieName = readString(input)
										.split("@");
								WebView.url = urlAndCookieName[0];
								WebView.cookieEntryName = urlAndCookieName[1];
								// Cleared before launch so a value from an earlier login cannot be
								// taken for this one.
								WebView.cookie = null;
								openWebView();
								// The reply is LOGIN_SUCCEED followed by the cookie string, or
								// just CANCEL when the activity returned without a cookie.
								output
										.writeInt((WebView.cookie != null) ? LOGIN_SUCCEED
												: CANCEL);
								if (WebView.cookie != null) {
									writeString(output, WebView.cookie);
									Log.d("cookie", "after writerChars");
								}
								break;
							default:
								result = BAD_COMMAND_ERROR;
							}
							// The login branch has already written its reply, so the result int is
							// sent only for the other requests.
							if (method != WEBVIEW_LOGIN)
								output.writeInt(result);
							output.flush();
							Log.d("cookie", "after flush");
							input.close();
							output.close();
							Log.d("cookie", "after closes");
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Closed on every path, including failures, so a bad request does not
							// leave its connection open.
							clientSocket.close();
						}
					}
				} catch (Throwable tr) {
					tr.printStackTrace();
					Log.e(this.getClass().getSimpleName(),
							"Error in Listener", tr);
				}
				// Reached once the loop ends or accept fails, for example after onDestroy closed
				// the socket.
				try {
					serverSocket.close();
				} catch (IOException e) {
					Log.e(this.getClass().getSimpleName(), "keep it simple");
				}
			}
		}, "Server thread");
		serverThread.start();
	}

	/**
	 * Reads an int code-point count, then that many int code points; for example 3, 97, 98, 99
	 * gives "abc". A count of zero or less gives the empty string, and an invalid code point makes
	 * toChars throw.
	 */
	private String readString(DataInputStream input) throws IOException {
		int len = input.readInt();
		String s = "";
		for (int i = 0; i < len; ++i) {
			int codePoint = input.readInt();
			char[] character = Character.toChars(codePoint);
			s += new String(character);
		}
		return s;
	}

	private void writeString(DataOutputStream output, String s)
			throws IOException {
		// Mirror of readString: the count is of code points, not chars, so a character outside the
		// Basic Multilingual Plane goes out as one int while the index advances past its two
		// chars.
		int len = s.length();
		output.writeInt(s.codePointCount(0, len));
		for (int i = 0, codePoint; i < len; i += Character.charCount(codePoint)) {
			codePoint = s.codePointAt(i);
			output.writeInt(codePoint);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the one openWebView uses. The notify releases the server thread
		// whatever the result code, and the cookie field carries the outcome.
		if (requestCode == 0) {
			synchronized (responseLock) {
				responseLock.notify();
			}
			Log.d("cookie", "after notify");
		}
	}

	private boolean openWebView() {
		Intent intent = new Intent(this, WebView.class);
		this.startActivityForResult(intent, 0);
		Log.d("cookie", "about to open");
		// The check under the lock skips the wait when the login activity has already stored a
		// cookie. An interrupt, such as one from onDestroy, becomes a RuntimeException that ends
		// the current request.
		synchronized (responseLock) {
			Log.d("cookie",
					"locked");
			if (WebView.cookie == null) // Check again under the lock
										// before waiting.
			{
				try {
					Log.d("cookie", "before wait");
					responseLock.wait();
					Log.d("cookie", "after wait");
				} catch (InterruptedException e) {
					Log.d("cookie", "ooopsssss " + e);
					throw new RuntimeException(e);
				}
			}
		}
		return WebView.cookie != null;
	}

	private String getMimeTypeForPath(String path) {
		// The extension is the lowercased text after the last dot, so "/sdcard/Report.PDF" gives
		// "pdf". With no dot, lastIndexOf returns -1 and the whole lowercased path is looked up;
		// an unknown extension gives a null type.
		String typeOfPath = path.toLowerCase();
		int idx = typeOfPath.lastIndexOf(".");
		String extension = typeOfPath.substring(idx + 1);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	private int openFile(DataInputStream input) {
		// Stays INVALID_PATH_ERROR if reading the path or starting the activity throws, for
		// example when no installed app handles the intent.
		int result = INVALID_PATH_ERROR;
		try {
			String filePath = readString(input);
			Log.d("FileOpen", "filePath " + filePath);
			File file = new File(filePath);
			if (!file.exists()) {
				Log.d("FileOpen", "file doesn't exist");
				result = FILE_NOT_FOUND_ERROR;
			} else {
				Intent intent = new Intent();
				// The viewer is started in a new task, apart from this activity's task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file),
						getMimeTypeForPath(filePath));

				startActivity(intent);
				result = NO_ERROR;
			}
		} catch (Exception e) {

		}
		return result;

	}

	private int openFileWith(DataInputStream input) {
		// Same checks and result codes as openFile, but the intent is wrapped in a system chooser
		// so that the user picks the app.
		int result = INVALID_PATH_ERROR;
		try {
			String filePath = readString(input);
			Log.d("FileOpen", "filePath " + filePath);
			File file = new File(filePath);
			if (!file.exists()) {
				Log.d("FileOpen", "file doesn't exist");
				result = FILE_NOT_FOUND_ERROR;
			} else {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file),
						getMimeTypeForPath(filePath));

				Intent chooser = Intent.createChooser(intent,
						getApplicationContext().getString(
								R.string.open_with_title));
				// createChooser returns a new Intent, so the new-task flag has to be set on it as
				// well.
				chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(chooser);
				result = NO_ERROR;
			}

		} catch (Exception e) {

		}
		return result;
	}

}
