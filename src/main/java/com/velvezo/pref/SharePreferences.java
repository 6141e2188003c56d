/*
 * Wraps one private preferences file. Each update writes a single key with commit(), which saves
 * synchronously, and getSp exposes the file for reads.
 */
package com.velvezo.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 功能说明：应用属性，保存在一个SharedPreferences文件中
 */
public class SharePreferences {
	private final SharedPreferences sp;

	public SharePreferences(Context context) {
		sp = context.getSharedPreferences("velvezo", Context.MODE_PRIVATE);
	}

	public SharedPreferences getSp() {
		return sp;
	}

	public void updateSp(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public void updateSp(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}
}
