/*
 * Cart screen: sets the intent's "to_url" extra to the cart URL, replacing any value from the
 * caller, before the parent onCreate runs.
 */
package com.velvezo.main;

import android.os.Bundle;

import com.velvezo.function.comFunction;

/**
 * 功能说明：购物车
 */
public class cartActivity extends mainTwoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("to_url", comFunction.carturl);
		super.onCreate(savedInstanceState);
	}
}
