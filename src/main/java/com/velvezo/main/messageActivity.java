/*
 * Message screen: sets the intent's "to_url" extra to the message URL, replacing any value from
 * the caller, before the parent onCreate runs.
 */
package com.velvezo.main;

import android.os.Bundle;

import com.velvezo.function.comFunction;

/**
 * 功能说明：消息
 */
public class messageActivity extends mainTwoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("to_url", comFunction.messageurl);
		super.onCreate(savedInstanceState);
	}
}
