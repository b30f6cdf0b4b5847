/*
 * After a registration request succeeds, shows the "code sent" toast and opens
 * VerificationActivity, passing it the phone number typed on the current screen. The current
 * screen is not finished, so the user can go back to it.
 */
package cn.lorlelia.lorlelia.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import cn.lorlelia.lorlelia.R;
import cn.lorlelia.lorlelia.VerificationActivity;

import org.json.JSONObject;

public class RegistrationCallBack extends BaseRequestCallBack {

	public RegistrationCallBack(Activity activity){
		super(activity);
	}
	
	@Override
	protected void processResult(JSONObject json){
		Activity activity = this.getActivity();
		//弹出提示消息
		Toast.makeText(activity.getApplicationContext(), activity.getResources().getText(R.string.code_sent), Toast.LENGTH_LONG).show();
		Bundle b = new Bundle();
		// The calling activity must contain a phoneNumText EditText; the number is read from it at
		// reply time rather than stored when the request was made.
		EditText et = (EditText)activity.findViewById(R.id.phoneNumText);
		String phoneNum = et.getText().toString();
		b.putSerializable("phoneNum", phoneNum);
		Intent i = new Intent();
		i.setClass(activity.getApplicationContext(), VerificationActivity.class);
		i.putExtras(b);
		activity.startActivityForResult(i, 0);
	}
}
