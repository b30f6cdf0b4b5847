/*
 * Login screen that checks the phone number on the device before any request. It then posts
 * credentials with type 1 to log in, or requests a verification code with type 1 for registration
 * or type 2 for a password reset. Login results go to LoginCallBack together with the password and
 * a progress dialog. Registration code results go to RegistrationCallBack. The reset path opens
 * the verification screen itself once the code has been sent.
 */
package cn.lorlelia.lorlelia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.callback.RegistrationCallBack;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.StringUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	@ViewInject(R.id.backText)
	private TextView backText;
	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.phoneNumText)
	private EditText phoneNumText;
	@ViewInject(R.id.passwordText)
	private EditText passwordText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		ViewUtils.inject(this);
		titleText.setText(R.string.login_label);
		backText.setVisibility(View.VISIBLE);
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}

	/**
	 * Shows a toast and returns null when StringUtils.isMobileNO rejects the number, so every
	 * caller stops on null.
	 */
	private String getPhoneNum() {
		String phoneNum = phoneNumText.getText().toString();
		if (!StringUtils.isMobileNO(phoneNum)) {
			Toast.makeText(this, getResources().getText(R.string.wrong_phone_num), Toast.LENGTH_LONG).show();
			return null;
		}
		return phoneNum;
	}

	@OnClick(R.id.loginBtn)
	public void login(View v) {
		String phoneNum = getPhoneNum();
		if (phoneNum == null) {
			return;
		}
		String password = passwordText.getText().toString();
		String jsonStr = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("phoneNum", phoneNum);
			jsonObj.put("password", password);
			jsonObj.put("type", 1);
			jsonStr = jsonObj.toString();
		} catch (JSONException e) {
			LogUtils.e("login error", e);
		}
		// The dialog is indeterminate and not cancelable (the last two arguments), so it blocks
		// the screen until dismissed. The callback holds the only reference to it.
		ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_login), true, false);
		LoginCallBack callBack = new LoginCallBack(this);
		callBack.setPassword(password);
		callBack.setProgressDialog(dialog);
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, "https://api.healthapp.example/api/user/login", jsonStr, callBack);
	}

	/**
	 * Posts the phone number and purpose type to the code endpoint. The callback passed in decides
	 * what happens after the code is sent.
	 */
	private void sendCode(String phoneNum, int type, BaseRequestCallBack callBack) {
		String jsonStr = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("phoneNum", phoneNum);
			jsonObj.put("type", type);
			jsonStr = jsonObj.toString();
		} catch (JSONException e) {
			LogUtils.e("send code error", e);
		}
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, "http://api.healthapp.example/api/user/code", jsonStr, callBack);
	}

	@OnClick(R.id.registerBtn)
	public void register(View v) {
		String phoneNum = getPhoneNum();
		if (phoneNum != null) {
			// Type 1 requests a registration code; RegistrationCallBack handles the next step.
			sendCode(phoneNum, 1, new RegistrationCallBack(this));
		}
	}

	@OnClick(R.id.forgetPasswordBtn)
	public void forgetPassword(View v) {
		// Declared final so the anonymous callback below can capture it.
		final String phoneNum = getPhoneNum();
		if (phoneNum == null) {
			return;
		}
		// Type 2 requests a password-reset code.
		sendCode(phoneNum, 2, new BaseRequestCallBack(this) {
			@Override
			protected void processResult(JSONObject jsonObj) {
				Toast.makeText(LoginActivity.this, getResources().getText(R.string.code_sent), Toast.LENGTH_LONG).show();
				Intent intent = new Intent(LoginActivity.this, VerificationActivity.class);
				// The verification screen gets the number and the forgot-password flag, so it
				// knows which case started it.
				intent.putExtra("phoneNum", phoneNum);
				intent.putExtra("isForgetPassword", true);
				startActivityForResult(intent, 0);
			}
		});
	}
}
