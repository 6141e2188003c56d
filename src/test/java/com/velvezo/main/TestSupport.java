package com.velvezo.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velvezo.function.comFunction;
import com.velvezo.server.StubServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** What the tests share: the stand-in server at comFunction.rooturl, and waiting for the app's background work. */
public final class TestSupport {

	private TestSupport() {
	}

	/** A fresh server on the port of velvezo.rooturl, with the SD card mounted for the app. */
	public static StubServer startServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The port comes from rooturl so the app's own URLs reach this server; it keeps its files
		// under target/stub-server, where the uploads tests look.
		return StubServer.start(new URL(comFunction.rooturl).getPort(), new File("target/stub-server"));
	}

	/** Runs the main looper until the condition holds, as the app's background tasks finish. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten seconds in all before the test fails.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// idle delivers the results that background tasks posted to the main looper; the sleep
			// gives their threads time to run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The next activity that the given one starts, once it starts one. */
	public static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity takes the intent off the queue, so each call answers the
				// next one.
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** The app's settings, as SharePreferences keeps them. */
	public static SharedPreferences sp() {
		// The name "velvezo" with mode 0, which is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("velvezo", 0);
	}

	/** Does the WebView's part: where the server sends a GET of url, or a POST of form to it. */
	public static String redirectOf(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location of the server's 3xx answer is what comes
		// back.
		c.setInstanceFollowRedirects(false);
		if (form != null) {
			// Writing a body makes the request a POST.
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return c.getHeaderField("Location");
	}

	/** Logs a member in at the server and stores mid, mtoken, mispush and mpw as the app's login does; answers the token. */
	public static String logIn(String mid, String password) throws Exception {
		String to = redirectOf(comFunction.API_URL + "index?mid=" + mid + "&password=" + password, null);
		SharedPreferences.Editor editor = sp().edit();
		// "...?mid=1&mtoken=ab12&mispush=1&mpw=123456" gives four keys; a pair with an empty value
		// would throw, since split leaves no second part.
		for (String pair : to.substring(to.indexOf('?') + 1).split("&")) {
			editor.putString(pair.split("=")[0], pair.split("=")[1]);
		}
		editor.commit();
		return sp().getString("mtoken", "");
	}

	/** The stand-in server around each test of a class that holds it as a @Rule. */
	public static class Server extends ExternalResource {
		private StubServer stub;
		private HttpServer other;

		@Override
		protected void before() throws Exception {
			stub = startServer();
		}

		@Override
		protected void after() {
			stop();
			// other is set only between replaceWith and restore.
			if (other != null) {
				other.stop(0);
			}
		}

		/**
		 * Puts in the stand-in's place a server that answers every request with 200 and this body; when cut,
		 * it drops the connection before the body ends, as when the network fails partway.
		 */
		public void replaceWith(String body, boolean cut) throws Exception {
			stop();
			byte[] bytes = body.getBytes("UTF-8");
			other = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(comFunction.rooturl).getPort()), 0);
			other.createContext("/", ex -> {
				// In the JDK's HttpServer a length of 0 means a chunked body, so a cut body has no
				// declared end for the client to check against.
				ex.sendResponseHeaders(200, cut ? 0 : bytes.length);
				ex.getResponseBody().write(bytes);
				ex.getResponseBody().flush();
				if (cut) {
					// The exception ends the exchange without its final chunk, and the client
					// reads a body that ends early.
					throw new IOException("connection dropped");
				}
				ex.close();
			});
			other.start();
		}

		/** The stand-in server again, in place of the one that replaceWith put there. */
		public void restore() throws Exception {
			// Must follow a replaceWith, since other is null otherwise.
			other.stop(0);
			other = null;
			stub = startServer();
		}

		/** Takes the server away, as when it or the network fails. */
		public void stop() {
			stub.stop();
		}
	}
}
