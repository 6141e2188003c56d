package com.velvezo.main;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's host has no system context for this check, so mainActivity's
 * LocalActivityManager.startActivity would fail: no intent of this app is an SDK sandbox one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Answering false for every intent sends mainActivity's startActivity down the normal path
		// without the system context that Robolectric lacks.
		return false;
	}
}
