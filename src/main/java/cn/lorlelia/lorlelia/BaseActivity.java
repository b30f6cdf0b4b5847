/*
 * Base screen that records the foreground activity in a static field and offers an empty hook for
 * server push messages.
 */
package cn.lorlelia.lorlelia;

import android.app.Activity;

import org.json.JSONObject;

/**
 * 页面基类
 *
 */
public class BaseActivity extends Activity {

	/**
	 * 当前显示的页面
	 */
	public static BaseActivity current;

	@Override
	protected void onResume() {
		super.onResume();
		current = this;
	}

	@Override
	protected void onPause() {
		// Clears only its own entry, so it cannot erase another screen already stored in current.
		if (current == this) {
			current = null;
		}
		super.onPause();
	}

	/**
	 * 处理服务器推送消息
	 * @param msg
	 */
	public void processServerMsg(JSONObject msg) {
	}
}
