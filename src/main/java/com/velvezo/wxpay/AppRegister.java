/*
 * On every broadcast it receives, creates a WeChat API instance for the context and registers the
 * app with Constants.APP_ID.
 */
package com.velvezo.wxpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
		

		msgApi.registerApp(Constants.APP_ID);
	}
	
}
