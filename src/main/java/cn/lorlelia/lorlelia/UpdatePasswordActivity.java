/*
 * Changes or resets a password, choosing the mode from the intent. With a userGuid extra, the
 * old-password field is hidden and the new password is posted to the forget endpoint, after which
 * the login screen opens and this one closes. Without it, the first stored UserInfo is loaded and
 * its old and new passwords are posted to the update endpoint. On success the new password is
 * written to the local database before the screen closes. Both paths first require the two
 * new-password fields to match.
 */
package cn.lorlelia.lorlelia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.lorlelia.utils.DBUtils;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

public class UpdatePasswordActivity extends BaseActivity {

	@ViewInject(R.id.titleText)
	private TextView titleText;

	@ViewInject(R.id.backText)
	private TextView backText;

	@ViewInject(R.id.oldPwd)
	private TextView oldPwdText;

	@ViewInject(R.id.newPwd)
	private TextView newPwdText;

	@ViewInject(R.id.confirmPwd)
	private TextView confirmPwdText;

	@ViewInject(R.id.oldPwdLayout)
	private LinearLayout oldPwdLayout;

	/**
	 * Set only when the intent carries it; a non-null value selects the reset path in
	 * updatePassword.
	 */
	private String userGuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.update_password);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.save_title);
		ViewUtils.inject(this);
		titleText.setText(R.string.modify_pwd_label);
		backText.setVisibility(View.VISIBLE);
		Intent intent = getIntent();
		if (intent.hasExtra("userGuid")) {
			userGuid = (String) intent.getSerializableExtra("userGuid");
			// Reset mode has no old password to check, so its field is hidden.
			oldPwdLayout.setVisibility(View.GONE);
		}
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}

	@OnClick(R.id.save)
	public void updatePassword(View v) {
		String newPwd = newPwdText.getText().toString();
		String confirmPwd = confirmPwdText.getText().toString();
		// Only equality is checked, so two empty fields match and are sent.
		if (!newPwd.equals(confirmPwd)) {
			Toast.makeText(this, getResources().getString(R.string.pwd_different), Toast.LENGTH_LONG).show();
		} else {
			try {
				if (userGuid != null) {
					final UserInfo userInfo = new UserInfo();
					userInfo.setGuid(userGuid);
					userInfo.setPassword(newPwd);
					// Type 1 is set only on the reset request.
					userInfo.setType(1);
					String url = "https://api.clinic-service.example/api/user/password/forget";
					JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url, JsonUtils.java2Json(userInfo), new BaseRequestCallBack(this) {

						@Override
						protected void processResult(JSONObject jsonObj) {
							Toast.makeText(UpdatePasswordActivity.this, getActivity().getResources().getString(R.string.pwd_reset_success), Toast.LENGTH_LONG)
									.show();
							Intent intent = new Intent();
							intent.setClass(UpdatePasswordActivity.this, LoginActivity.class);
							// The login screen is started before this one finishes, so the user
							// lands there instead of on the previous screen.
							UpdatePasswordActivity.this.startActivityForResult(intent, 0);
							UpdatePasswordActivity.this.finish();
						}
					});
				} else {
					// Needs a user row already saved locally; a DbException here is caught by the
					// outer handler.
					final UserInfo userInfo = DBUtils.db.findFirst(UserInfo.class);
					userInfo.setOldPassword(oldPwdText.getText().toString());
					userInfo.setPassword(newPwd);
					String url = "https://api.clinic-service.example/api/user/password/update";
					JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url, JsonUtils.java2Json(userInfo), new BaseRequestCallBack(this) {

						@Override
						protected void processResult(JSONObject jsonObj) {
							Toast.makeText(UpdatePasswordActivity.this, getActivity().getResources().getString(R.string.pwd_update_success), Toast.LENGTH_LONG)
									.show();
							try {
								// Only the PASSWORD column is written; the screen closes only if
								// this succeeds, otherwise the error is logged and it stays open.
								DBUtils.db.update(userInfo, "PASSWORD");
								UpdatePasswordActivity.this.finish();
							} catch (DbException e) {
								LogUtils.e("保存用户信息出错", e);
							}
						}
					});
				}
			} catch (DbException e) {
				LogUtils.e("修改用户密码出错", e);
			}
		}
	}
}
