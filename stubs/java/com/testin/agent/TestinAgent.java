/*
 * Stand-in for the Testin crash-reporting SDK (an outside reporting service, not rebuilt here):
 * init only notes that it was called.
 */
package com.testin.agent;

import android.content.Context;
import android.util.Log;

public class TestinAgent {

	public static void init(Context context, String appKey, String channel) {
		Log.i("TestinAgent", "init " + channel);
	}
}
