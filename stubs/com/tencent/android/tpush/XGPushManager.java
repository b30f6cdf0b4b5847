// Stand-in for Tencent XG push's XGPushManager: registration only logs (no push server here).
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushManager {

	public static void registerPush(Context context) {
		Log.i("XGPush", "registered device");
	}

	public static void registerPush(Context context, String account) {
		Log.i("XGPush", "registered account " + account);
	}
}
