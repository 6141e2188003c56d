/*
 * Checks that welcomeActivity starts mainActivity, and that the first view in mainActivity's
 * ll_main carries the home screen's pager and goods-type list. The StubServer runs around the test
 * through the Server rule.
 */
package com.velvezo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Rule
	public final TestSupport.Server server = new TestSupport.Server();

	@Test
	public void welcomeLeadsToMainWhoseHomeTabHoldsTheHomeScreen() throws Exception {
		welcomeActivity welcome = Robolectric.buildActivity(welcomeActivity.class).setup().get();
		// Idles the main looper until welcome fires its next intent, and fails after 10 seconds if
		// none comes.
		Intent next = TestSupport.nextStarted(welcome);
		assertEquals(mainActivity.class.getName(), next.getComponent().getClassName());

		// Building main from that intent keeps whatever extras welcome put in it.
		mainActivity main = Robolectric.buildActivity(mainActivity.class, next).setup().get();
		LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main);
		// the tab holds the home screen's window, whose views are found from it
		View home = tabs.getChildAt(0);
		assertNotNull(home.findViewById(R.id.vp_map));
		assertNotNull(home.findViewById(R.id.ll_gt));
	}
}
