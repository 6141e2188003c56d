/*
 * Stand-in for WeChat's open SDK (a payment and sign-in service, not rebuilt here): its API
 * answers as with no WeChat installed, so registerApp logs the app id and answers false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String registerId) {
				Log.i("WXAPI", "registerApp " + registerId + ": WeChat is not installed");
				return false;
			}
		};
	}
}
