/*
 * Robolectric tests for the app's two background services, each started through its manifest
 * action. The tests drive them with simulated GPS fixes, preference values and network state. They
 * check the results through what the services log with the "tag sss" prefixes, the unread badge on
 * the main screens, the stored preferences and toasts. TestSupport.logIn signs a member in and
 * returns the token, and the Server rule supplies the server the services talk to. Every service
 * started goes into started, so tearDown can stop whatever a test leaves running.
 */
package com.velvezo.service;

import static com.velvezo.main.TestSupport.logIn;
import static com.velvezo.main.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velvezo.main.R;
import com.velvezo.main.TestSupport;
import com.velvezo.main.mainActivity;
import com.velvezo.main.mainActivity_del;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Location reporting (appLocationService) and notice polling (appNoticeService), started by their manifest actions, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The app's private preferences file, where the tests set or read mid, mtoken, mispush and
	 * nncnt.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("velvezo", Context.MODE_PRIVATE);
	/**
	 * A test that stops a service itself removes it from this list first, so tearDown never
	 * destroys a controller twice.
	 */
	private final List<ServiceController<?>> started = new ArrayList<ServiceController<?>>();
	@Rule
	public final TestSupport.Server server = new TestSupport.Server();
	/**
	 * Elapsed-realtime nanoseconds of the last simulated fix; it starts at 0 and each fix adds 5
	 * s.
	 */
	private long fixTime;

	@Before
	public void setUp() throws Exception {
		// With GPS enabled, a listener that asks the GPS provider for updates receives the fixes
		// that fix() simulates.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		// Destroying the services stops their location updates and polling, so they cannot add log
		// lines or toasts during a later test.
		for (ServiceController<?> c : started) {
			c.destroy();
		}
	}

	// ---- location reporting

	@Test
	public void aFixReachesTheServerAsTheMembersCoordinates() throws Exception {
		logIn("1", "123456");
		start(appLocationService.class);
		fix(39.915, 116.404);
		// the service logs the server's reply, which holds what it stored for member 1
		assertEquals("{\"state\":1,\"data\":{\"dLatitude\":\"39.915\",\"dLongitude\":\"116.404\"}}",
				replies("tag sss=", 1).get(0));
	}

	@Test
	public void onlyAFixThatMovesIsSentAndOnlyWithAStoredMid() throws Exception {
		start(appLocationService.class);
		fix(10.0, 20.0);                // no mid yet: not sent
		logIn("1", "123456");
		fix(30.0, 40.0);
		fix(30.0, 40.0);                // the same again: not sent
		fix(30.0, 41.0);                // one coordinate moved: sent
		List<String> sent = replies("tag sss=", 2);
		assertTrue(sent.get(0), sent.get(0).contains("\"dLatitude\":\"30.0\",\"dLongitude\":\"40.0\""));
		assertTrue(sent.get(1), sent.get(1).contains("\"dLatitude\":\"30.0\",\"dLongitude\":\"41.0\""));
		// After half a second of idling, the count is still two, which shows that the repeated fix
		// drew no late third reply.
		idle(500);
		assertEquals(2, replies("tag sss=", 0).size());
		// This test started only the location service, so index 0 is that service's controller.
		started.remove(0).destroy();    // a stopped service takes no more fixes
		fix(50.0, 60.0);
		idle(500);
		assertEquals(2, replies("tag sss=", 0).size());
	}

	// ---- notice polling

	@Test
	public void theUnreadCountShowsOnMainActivitysBadge() throws Exception {
		logIn("1", "123456");
		// setup() takes the activity through create, start and resume, so its badge view exists
		// and it is showing while the service polls.
		mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();
		final TextView badge = (TextView) main.findViewById(R.id.tv_new_cnt);
		start(appNoticeService.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.VISIBLE;
			}
		});
		// Member 1's count of 3 comes from the test server, and the service also stores it under
		// nncnt.
		assertEquals("3", badge.getText().toString());
		assertEquals(3, prefs.getInt("nncnt", -1));
	}

	@Test
	public void aCountOfZeroHidesTheBadge() throws Exception {
		logIn("2", "abc789");
		prefs.edit().putString("mispush", "1").commit();
		// A stale count of 5 is stored first, so the 0 read at the end proves the service
		// overwrote it.
		prefs.edit().putInt("nncnt", 5).commit();
		mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();
		final TextView badge = (TextView) main.findViewById(R.id.tv_new_cnt);
		// Making the badge visible first means that waiting for GONE shows the service actually
		// hid it.
		badge.setVisibility(View.VISIBLE);
		start(appNoticeService.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.GONE;
			}
		});
		assertEquals(0, prefs.getInt("nncnt", -1));
	}

	@Test
	public void theOlderMainScreenShowsTheCountTooAndClosesCleanly() {
		prefs.edit().putInt("nncnt", 4).commit();
		ActivityController<mainActivity_del> old = Robolectric.buildActivity(mainActivity_del.class).setup();
		// No service runs here: the broadcast alone makes the older screen show the nncnt value
		// set above.
		app.sendBroadcast(new Intent("com.velvezo.main.mainActivity"));
		// Idling the main looper delivers the broadcast to the activity's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		TextView badge = (TextView) old.get().findViewById(R.id.tv_new_cnt);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("4", badge.getText().toString());
		old.destroy();
	}

	@Test
	public void nothingIsAskedWithoutTokenOrWithPushOffOrWithoutNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		String token = logIn("1", "123456");
		// Each condition is tried in turn, and the one before is undone each time: first an empty
		// token, then the token back with push off, then push on with no active network.
		prefs.edit().putString("mtoken", "").commit();
		checkNothingAsked();
		prefs.edit().putString("mtoken", token).putString("mispush", "0").commit();
		checkNothingAsked();
		prefs.edit().putString("mispush", "1").commit();
		shadowOf(cm).setActiveNetworkInfo(null);
		checkNothingAsked();
	}

	@Test
	public void codes101And102ClearTheTokenWithTheirMessages() throws Exception {
		logIn("1", "123456");
		// The server never issued this token, so the poll is refused and the login-expired message
		// is expected.
		prefs.edit().putString("mtoken", "expired").commit();
		endsSession(R.string.tv_login_outtime);
		String first = logIn("1", "123456");
		// The second login replaces the first token, so polling with the first one draws the
		// logged-in-elsewhere message.
		logIn("1", "123456");
		prefs.edit().putString("mtoken", first).commit();
		endsSession(R.string.tv_login_other);
		// Neither refused poll left a notice count in the preferences.
		assertFalse(prefs.contains("nncnt"));
	}

	// ---- helpers

	/** Starts a service by its action, as the app does, once the manifest resolves that action to the class. */
	private <T extends Service> void start(Class<T> cls) {
		Intent intent = new Intent().setAction(cls.getName());
		// Fails when the manifest does not map the action to this class, because the app starts
		// its services by action.
		assertEquals(cls.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		// Arguments 0 and 1 are the start flags and the start id.
		started.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
	}

	/** A GPS fix given to the platform, each a few seconds after the last. */
	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// 5,000,000,000 ns is 5 s, so the third fix carries 15,000,000,000 ns and a time of 15,000
		// ms.
		fixTime += 5000000000L;
		location.setElapsedRealtimeNanos(fixTime);
		location.setTime(fixTime / 1000000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Idling runs the location callbacks that were posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The replies that the services logged with this prefix, once there are at least n. */
	private List<String> replies(final String prefix, final int n) throws Exception {
		final List<String> found = new ArrayList<String>();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll rescans the whole log, so found is cleared to hold only the latest
				// scan.
				found.clear();
				for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
					if (item.msg.startsWith(prefix)) {
						// Only the text after the prefix is kept: a message "tag sss={...}" gives
						// "{...}".
						found.add(item.msg.substring(prefix.length()));
					}
				}
				// With n at 0 this is true at once, so callers use it to count what is already
				// logged.
				return found.size() >= n;
			}
		});
		return found;
	}

	private void checkNothingAsked() throws Exception {
		start(appNoticeService.class);
		idle(2000); // the first check runs 1 s after onCreate
		// No log line with this prefix means the service asked the server nothing.
		assertEquals(0, replies("tag sss mdm", 0).size());
		// The next call starts a fresh service, so this one is stopped and removed.
		started.remove(0).destroy();
	}

	private void endsSession(int message) throws Exception {
		final String text = app.getString(message);
		start(appNoticeService.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends when the latest toast shows the expected message.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The refused poll leaves the stored token empty.
		assertEquals("", prefs.getString("mtoken", null));
		started.remove(0).destroy();
	}

	private static void idle(long millis) throws Exception {
		// This loop counts wall-clock time, not the looper's clock, and runs the main looper every
		// 20 ms, so replies that arrive on other threads get handled.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
