/*
 * Reads the user from the "data" object of the reply and opens RegisterUserInfoActivity, passing
 * the guid, the password given to the constructor and the phone number. Then it closes the current
 * screen. If reading the reply fails, the exception is caught and nothing happens.
 */
package cn.lorlelia.lorlelia.callback;

import android.app.Activity;
import android.content.Intent;

import cn.lorlelia.lorlelia.RegisterUserInfoActivity;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import org.json.JSONObject;

public class PasswordCallBack extends BaseRequestCallBack {

	private String password;
	
	public PasswordCallBack(Activity activity,String password){
		super(activity);
		this.password = password;
	}
	
	@Override
	protected void processResult(JSONObject jsonObj) {
		try{
			JSONObject data = jsonObj.getJSONObject("data");
			UserInfo userInfo = JsonUtils.json2Java(UserInfo.class, data.toString());
			Intent itent = new Intent(this.getActivity(), RegisterUserInfoActivity.class);
	        itent.putExtra("userGuid", userInfo.getGuid());
	        itent.putExtra("password", this.password);
	        itent.putExtra("phoneNum", userInfo.getPhoneNum());
	        this.getActivity().startActivity(itent);
            //关闭当前页面
            this.getActivity().finish();	
		}catch(Exception e){
		
		}
	}

}
