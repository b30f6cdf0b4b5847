/*
 * Sends the code the user types, together with the phone number from the starting intent, as a
 * JSON POST to the code-check endpoint. One screen serves two flows, chosen by the
 * "isForgetPassword" extra. The flag sets the request's type field and is also passed to
 * VerificationCallBack, which handles the server's answer.
 */
package cn.lorlelia.lorlelia;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorlelia.lorlelia.callback.VerificationCallBack;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationActivity extends BaseActivity {
	@ViewInject(R.id.backText)
	private TextView backText;
	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.codeText)
	private EditText codeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.verification);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		ViewUtils.inject(this);
		titleText.setText(R.string.verification_label);
		backText.setVisibility(View.VISIBLE);
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}

	@OnClick(R.id.submitCodeBtn)
	public void submit(View v) {
		boolean isForgetPassword = getIntent().getBooleanExtra("isForgetPassword", false);
		String jsonStr = null;
		try {
			JSONObject jsonObj = new JSONObject();
			// The phone number is read as a Serializable extra and put into the JSON as that
			// object.
			jsonObj.put("phoneNum", getIntent().getSerializableExtra("phoneNum"));
			jsonObj.put("code", codeText.getText().toString());
			// Worked: the forgot-password flow sends type 2, while any other start sends type 1,
			// including one with no extra, since the extra defaults to false.
			jsonObj.put("type", isForgetPassword ? 2 : 1);
			jsonStr = jsonObj.toString();
		} catch (JSONException e) {
			LogUtils.e("check code error", e);
		}
		VerificationCallBack callBack = new VerificationCallBack(this);
		callBack.setIsForgetPassword(isForgetPassword);
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, "http://api.healthapp.example/api/user/code/check", jsonStr, callBack);
	}
}
