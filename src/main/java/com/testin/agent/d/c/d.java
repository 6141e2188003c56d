package com.testin.agent.d.c;

import android.util.Log;

/**
 * Stands in for the Testin monitoring service, which is not rebuilt: each report is logged as one
 * line with every field, under the tag TAG.
 */
public final class d {

	public static final String TAG = "TestinNet";
	/**
	 * A single shared instance, created when the class loads.
	 */
	private static final d instance = new d();

	public static d a() {
		return instance;
	}

	// a redirect
	public void a(String url, String redirectUrl, long startTime) {
		// Each call writes one log line and keeps nothing, so a report can only be read back from
		// the log.
		Log.i(TAG, "redirect url=" + url + " location=" + redirectUrl + " start=" + startTime);
	}

	// a request and its answer
	public void a(String url, String type, String responseType, String protocol, long start, long end,
			int status, long bytesSent, long bytesReceived) {
		Log.i(TAG, "request url=" + url + " type=" + type + " responseType=" + responseType
				+ " protocol=" + protocol + " start=" + start + " end=" + end + " status=" + status
				+ " sent=" + bytesSent + " received=" + bytesReceived);
	}
}
