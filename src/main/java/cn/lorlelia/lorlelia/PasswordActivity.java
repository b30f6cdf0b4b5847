/*
 * Final registration step: it reads a password and its confirmation and, when they are non-empty
 * and equal, posts a register request built around the phone number from the intent extra
 * "phoneNum". The reply is handled by PasswordCallBack, which is given the password.
 */
package cn.lorlelia.lorlelia;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.callback.PasswordCallBack;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

public class PasswordActivity extends BaseActivity {
	@ViewInject(R.id.backText)
	private TextView backText;
	@ViewInject(R.id.titleText)
	private TextView titleText;

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		this.setContentView(R.layout.new_password);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		ViewUtils.inject(this);

		titleText.setText(R.string.register_step3);
		backText.setVisibility(View.VISIBLE);
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		this.finish();
	}

	@OnClick(R.id.comp_password_btn)
	public void regist(View v) {
		EditText pwdText = (EditText) findViewById(R.id.passwordText);
		final String password = pwdText.getText().toString();
		EditText confirmPwdText = (EditText) findViewById(R.id.confirmPasswordText);
		String confirmPassword = confirmPwdText.getText().toString();

		if (TextUtils.isEmpty(password)) {
			Toast.makeText(getApplicationContext(), R.string.input_required, Toast.LENGTH_LONG).show();
		} else if (password.equals(confirmPassword)) {
			JSONObject jsonObj = new JSONObject();
			// If building the JSON throws, jsonStr stays null and is passed to sendHttpRequest as
			// it is.
			String jsonStr = null;
			try {
				// The extra is read as a Serializable and cast to String; the same value fills
				// both userName and phoneNum.
				String phoneNum = (String) getIntent().getSerializableExtra("phoneNum");
				jsonObj.put("userName", phoneNum);
				jsonObj.put("phoneNum", phoneNum);
				jsonObj.put("password", password);
				jsonObj.put("type", 1);
				jsonObj.put("userType", 1);
				jsonObj.put("gender", 1);
				jsonStr = jsonObj.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String url = "https://api.healthapp.example/api/user/register";
			JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url, jsonStr, new PasswordCallBack(this, password));
		} else {
			Toast.makeText(getApplicationContext(), R.string.inconsistent_password, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action taken; other items go to the default
			// handling.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
