/*
 * Handles a successful verification-code reply and chooses the next screen from the
 * isForgetPassword flag, which must be set before the reply arrives. In forgot-password mode, the
 * guid from the "data" object opens UpdatePasswordActivity. If there is no data, a "not
 * registered" toast is shown and nothing opens. Otherwise, the phone number from the current
 * activity's intent is passed on to PasswordActivity.
 */
package cn.lorlelia.lorlelia.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.lorlelia.lorlelia.PasswordActivity;
import cn.lorlelia.lorlelia.R;
import cn.lorlelia.lorlelia.UpdatePasswordActivity;

import com.lidroid.xutils.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationCallBack extends BaseRequestCallBack {

	private boolean isForgetPassword;
	
	public VerificationCallBack(Activity activity){
		super(activity);
	}
	
	public void setIsForgetPassword(boolean isForgetPassword){
		this.isForgetPassword=isForgetPassword;
	}
	
	@Override
	protected void processResult(JSONObject jsonObj) {
		try{
			JSONObject userJson = null;
			// A missing "data" key is allowed here and means no account exists for the number.
			if(jsonObj.has("data")){
				userJson = jsonObj.getJSONObject("data");
			}
			Activity activity = this.getActivity();
			//传递电话号码
			Bundle b = new Bundle();
			Intent nextIntent = new Intent();
			if(this.isForgetPassword){
				if(userJson!=null){
					String userGuid = userJson.getString("guid");
					nextIntent.setClass(activity.getApplicationContext(), UpdatePasswordActivity.class);
					b.putSerializable("userGuid", userGuid);
				}else{
					Toast.makeText(this.getActivity(), this.getActivity().getResources().getText(R.string.un_registered), Toast.LENGTH_LONG).show();
					return;
				}
			}else{
				// Relies on the phone number that RegistrationCallBack put into this activity's
				// intent extras.
				String phoneNum = (String)activity.getIntent().getSerializableExtra("phoneNum");
				b.putSerializable("phoneNum", phoneNum);
				nextIntent.setClass(activity.getApplicationContext(), PasswordActivity.class);
			}
			nextIntent.putExtras(b);
			activity.startActivityForResult(nextIntent, 0);
		}catch(JSONException e){
			LogUtils.e("parse data error", e);
		}
	}
}
