// Stands in for xUtils 2's LogUtils: writes to android.util.Log.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

	private static final String TAG = "lorlelia";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
