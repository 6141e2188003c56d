/*
 * Account screen: sets the intent's "to_url" extra to the account URL, replacing any value from
 * the caller, before the parent onCreate runs.
 */
package com.velvezo.main;

import android.os.Bundle;

import com.velvezo.function.comFunction;

/**
 * 功能说明：账户中心
 */
public class accountActivity extends mainTwoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("to_url", comFunction.accounturl);
		super.onCreate(savedInstanceState);
	}
}
