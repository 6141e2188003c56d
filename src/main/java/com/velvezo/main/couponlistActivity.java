/*
 * Coupon list screen: sets the intent's "to_url" extra to the coupon list URL, replacing any value
 * from the caller, before the parent onCreate runs.
 */
package com.velvezo.main;

import android.os.Bundle;

import com.velvezo.function.comFunction;

/**
 * 功能说明：优惠券列表
 */
public class couponlistActivity extends mainTwoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("to_url", comFunction.couponlisturl);
		super.onCreate(savedInstanceState);
	}
}
