/*
 * Stand-in for WeChat's open SDK (a payment and sign-in service, not rebuilt here): only what the
 * app calls.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);
}
