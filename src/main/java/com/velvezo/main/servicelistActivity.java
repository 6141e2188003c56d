/*
 * More-services screen: sets the intent's "to_url" extra to the services list URL, replacing any
 * value from the caller, before the parent onCreate runs.
 */
package com.velvezo.main;

import android.os.Bundle;

import com.velvezo.function.comFunction;

/**
 * 功能说明：更多服务
 */
public class servicelistActivity extends mainTwoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("to_url", comFunction.manyserviceurl);
		super.onCreate(savedInstanceState);
	}
}
