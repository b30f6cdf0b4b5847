/*
 * Parses each text push message as JSON and routes it. A message with a token opens the video call
 * screen. One whose consultGuid matches ConsultDetailActivity.currentConsultGuid is added to that
 * open screen as a reply. Anything else goes to BaseActivity.current. The checks run in that
 * order, so a token wins over a consultGuid, and a message is dropped when no branch applies.
 */
package cn.lorlelia.lorlelia.receiver;

import android.content.Context;
import android.content.Intent;

import cn.lorlelia.lorlelia.BaseActivity;
import cn.lorlelia.lorlelia.ConsultDetailActivity;
import cn.lorlelia.lorlelia.TokboxActivity;

import com.lidroid.xutils.util.LogUtils;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息：医生回复、视频邀请，其他交给当前界面
 */
public class PushMessageReceiver extends XGPushBaseReceiver {

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		try {
			JSONObject json = new JSONObject(message.getContent());
			if (json.has("token")) {
				Intent intent = new Intent(context, TokboxActivity.class);
				// A receiver's context is not an activity, so starting one from it needs a new
				// task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("token", json.getString("token"));
				intent.putExtra("apiKey", json.getString("apiKey"));
				intent.putExtra("sessionID", json.getString("sessionID"));
				// doctorGuid may be absent and then becomes null. token, apiKey and sessionID must
				// all be present, or getString throws and the catch below drops the message.
				intent.putExtra("doctorGuid", json.optString("doctorGuid", null));
				context.startActivity(intent);
			} else if (ConsultDetailActivity.instance != null
					&& json.optString("consultGuid").equals(ConsultDetailActivity.currentConsultGuid)) {
				ConsultDetailActivity.instance.addReply2View(json.getString("content"), false, 2);
			} else if (BaseActivity.current != null) {
				BaseActivity.current.processServerMsg(json);
			}
		} catch (JSONException e) {
			LogUtils.e("parse push message error", e);
		}
	}
}
