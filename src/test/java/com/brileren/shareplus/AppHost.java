package com.brileren.shareplus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the app in its host, Robolectric, standing in for the Android system and for the login
 * screen's browser engine: mvn -q test -Dtest=AppHost [-Dhost.seconds=N]. It stops after
 * host.seconds (default 3600), when the file target/host.stop exists, or when interrupted.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	static final File STORAGE = new File("target/storage").getAbsoluteFile();
	private ActivityController<AirLauncher> airLauncher;

	@Test
	public void run() throws Exception {
		File stopFile = new File("target/host.stop");
		stopFile.delete();
		long end = System.currentTimeMillis() + 1000 * Long.getLong("host.seconds", 3600);
		start();
		System.out.println("port " + port() + " in " + STORAGE + "/SharePlus/bridge.data");
		try {
			serve(() -> stopFile.exists() || System.currentTimeMillis() > end);
		} finally {
			stop();
		}
	}

	AirLauncher start() {
		STORAGE.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		airLauncher = Robolectric.buildActivity(AirLauncher.class).setup();
		return airLauncher.get();
	}

	/** The port that the app wrote to its bridge file. */
	static int port() throws IOException {
		return Integer.parseInt(Files.readString(new File(STORAGE, "SharePlus/bridge.data").toPath()));
	}

	void stop() {
		airLauncher.destroy();
	}

	/** Does the system's part for what the app starts, until done, or until interrupted. */
	void serve(BooleanSupplier done) throws Exception {
		while (!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			IntentForResult started = shadowOf(airLauncher.get()).getNextStartedActivityForResult();
			if (started == null) {
				Thread.sleep(20);
			} else if (started.requestCode >= 0) {
				login(started);
			} else {
				System.out.println("started " + describe(started.intent));
			}
		}
	}

	private static String describe(Intent intent) {
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		return intent.getAction() + " " + intent.getData() + " " + intent.getType() + (inner == null ? ""
				: " \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" holding " + describe(inner));
	}

	/** Plays the browser engine for the login screen, then hands its result back. */
	private void login(IntentForResult started) throws Exception {
		ActivityController<WebView> screen = Robolectric.buildActivity(WebView.class, started.intent).setup();
		android.webkit.WebView view = screen.get().findViewById(R.id.webView);
		String url = shadowOf(view).getLastLoadedUrl();
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		for (int i = 1; page.getHeaderFieldKey(i) != null; i++)
			if (page.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie"))
				CookieManager.getInstance().setCookie(url, page.getHeaderField(i));
		page.disconnect();
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, url, null);
		client.onPageFinished(view, url);
		shadowOf(Looper.getMainLooper()).idle();
		if (!screen.get().isFinishing()) { // no cookie: the user gives up
			ViewGroup root = screen.get().findViewById(R.id.layout_root);
			for (int i = 0; i < root.getChildCount(); i++)
				if (root.getChildAt(i) instanceof Button)
					root.getChildAt(i).performClick();
		}
		// A result handed back before the server thread waits for it is lost.
		Thread server = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("Server thread")).findFirst().get();
		while (WebView.cookie == null && server.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		shadowOf(airLauncher.get()).receiveResult(started.intent,
				shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
		screen.destroy();
	}
}
