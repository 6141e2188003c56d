package com.velvezo.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.velvezo.function.comFunction;
import com.velvezo.server.StubServer;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowEnvironment;

/** What the tests share: the stand-in server at comFunction.rooturl, and waiting for the app's background work. */
final class TestSupport {

	private TestSupport() {
	}

	/** A fresh server on the port of velvezo.rooturl, with the SD card mounted for the app. */
	static StubServer startServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return StubServer.start(new URL(comFunction.rooturl).getPort(), new File("target/stub-server"));
	}

	/** Runs the main looper until the condition holds, as the app's background tasks finish. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The next activity that the given one starts, once it starts one. */
	static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}
}
