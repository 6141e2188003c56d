/*
 * Checks that WeChat's refresh broadcast, delivered to the receiver declared in the manifest,
 * makes the app call registerApp once with Constants.APP_ID, as seen through the WeChat API's log
 * lines.
 */
package com.velvezo.wxpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The receiver that the manifest registers registers the app with WeChat. */
@RunWith(RobolectricTestRunner.class)
public class AppRegisterTest {

	@Test
	public void theWeChatRefreshBroadcastRegistersTheAppId() {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		// Idling the main looper delivers the broadcast before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WXAPI")) {
			// Everything from the first colon is cut away, so "registerApp ID: WeChat is not
			// installed" becomes "registerApp ID".
			calls.add(item.msg.replaceFirst(":.*", ""));
		}
		// The list must hold exactly one call, so a repeated registration also fails the test.
		assertEquals("[registerApp " + Constants.APP_ID + "]", calls.toString());
	}
}
