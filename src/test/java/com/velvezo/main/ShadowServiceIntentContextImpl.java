package com.velvezo.main;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric refuses every implicit service intent whatever the targetSdk; the platform accepts
 * them below 21, which the manifest targets, and the app starts its services that way.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowServiceIntentContextImpl extends ShadowContextImpl {

	/**
	 * The empty body lets every service intent through, implicit ones included, as the platform
	 * does below targetSdk 21.
	 */
	@Implementation
	protected void validateServiceIntent(Intent service) {
	}
}
