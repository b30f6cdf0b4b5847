// Stand-in for Tencent XG push's XGPushService: a plain service; messages arrive as broadcasts
// with action com.tencent.android.tpush.action.PUSH_MESSAGE.
package com.tencent.android.tpush.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XGPushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
