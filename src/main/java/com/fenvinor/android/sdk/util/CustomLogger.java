/*
 * Writes debug messages to Logcat, under the AppDavis tag unless another tag is given.
 */
package com.fenvinor.android.sdk.util;

import android.util.Log;

/** Debug log of the SDK. */
public class CustomLogger {

	static public final String TAG = "AppDavis";

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String msg) {
		d(TAG, msg);
	}
}
