// Stand-in for Tencent XG push's XGPushBaseReceiver: a push message arrives as a broadcast
// (action com.tencent.android.tpush.action.PUSH_MESSAGE, extra "content") and goes to onTextMessage.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("content")));
	}

	public abstract void onTextMessage(Context context, XGPushTextMessage message);
}
