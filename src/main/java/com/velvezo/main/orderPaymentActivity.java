/*
 * Payment screen: once any checked URL contains the payback address, it marks the result OK, which
 * later URLs do not undo. It then hands the URL to the parent as usual.
 */
package com.velvezo.main;

import android.webkit.WebView;

import com.velvezo.function.comFunction;

/**
 * 功能说明：订单支付，回到订单列表地址时返回结果，让订单列表刷新
 */
public class orderPaymentActivity extends mainTwoActivity {

	@Override
	public void checkUrl(WebView view, String url) {
		if (url.indexOf(comFunction.paybackurl) != -1) {
			setResult(RESULT_OK);
		}
		super.checkUrl(view, url);
	}
}
