/*
 * Handles a successful login reply by turning its "data" object into a UserInfo, working out the
 * numeric age from the birth date and registering the user's guid with XGPush. If the reply has an
 * icon path, a background thread downloads the image, writes it under Constants.ICON_PATH, saves
 * the user with the password to the database and opens the user centre. With no icon path, the
 * save and navigation happen at once on the calling thread. The password must be set through
 * setPassword before the reply arrives, or the saved record has none.
 */
package cn.lorlelia.lorlelia.callback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import cn.lorlelia.lorlelia.MainActivity;
import cn.lorlelia.lorlelia.R;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.lorlelia.utils.Constants;
import cn.lorlelia.lorlelia.utils.DBUtils;
import cn.lorlelia.lorlelia.utils.DateUtils;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.util.LogUtils;
import com.tencent.android.tpush.XGPushManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class LoginCallBack extends BaseRequestCallBack {

	/**
	 * Static, so the last logged-in user stays reachable from other classes and is shared with the
	 * download thread below.
	 */
	public static UserInfo userInfo;
	
	private String password;
	
	public LoginCallBack(Activity activity){
		super(activity);
	}
	
	@Override
	protected void processResult(JSONObject jsonObj) {
		
		try{
			JSONObject data = jsonObj.getJSONObject("data");
			userInfo = JsonUtils.json2Java(UserInfo.class, data.toString());
			userInfo.setType(userInfo.getUserType());
			//计算年龄
			String birthDay = userInfo.getAge();
			if(birthDay!=null&&birthDay.length()>0){
				userInfo.setAgeInt(DateUtils.age(DateUtils.str2Date(birthDay, "yyyy-MM-dd")));
			}
			//获取头像
			XGPushManager.registerPush(getActivity(), userInfo.getGuid());
			if(userInfo.getIconPath()!=null&&userInfo.getIconPath().length()>0){
				new Thread(new Runnable(){

					@Override
					public void run() {
						try{
							File dirFile = new File(Constants.ICON_PATH);
							if  (!dirFile.exists()){
								dirFile.mkdirs();
							}
							String icon = userInfo.getIconPath();
							// The extension picks both the local file name and the compression
							// format, e.g. "/img/a.png" gives "png".
							String postFix = icon.substring(icon.lastIndexOf(".")+1);
							if(icon.indexOf("http")==-1){
								icon = "http://img.healthapp.example"+icon;
							}
							java.io.InputStream is = JkHttpUtils.getImageStream(icon.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4"));
							Bitmap bm = BitmapFactory.decodeStream(is);
							is.close();
							if(bm!=null) {
				     			// The icon is stored as the user's guid plus the original
				     			// extension, so a later login by the same user overwrites it.
				     			String localPath = Constants.ICON_PATH+userInfo.getGuid()+"."+postFix;
				                File myCaptureFile = new File(localPath);
				                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
				                if(postFix.equalsIgnoreCase("png")){
				                	bm.compress(Bitmap.CompressFormat.PNG, 80, bos);
				                }else{
				                	bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				                }
				                bos.flush();
				                bos.close();
								// The local path is only set when decoding worked; the user is
								// still saved without it.
								userInfo.setLocalPath(localPath);
							}
							userInfo.setPassword(password);
							DBUtils.db.save(userInfo);
							changeView();
				      	}catch(Exception e){
				      		 LogUtils.e("save icon error",e);
				      	}
					}
					
				}).start();
			}else{
				userInfo.setPassword(password);
				DBUtils.db.save(userInfo);
				changeView();
			}
		}catch(Exception e){
			LogUtils.e("login error", e);
		}
	}
	
	/**
	 * Opens MainActivity on the user centre tab with index 3 and finishes the login screen, so
	 * Back does not return to it.
	 */
	private void changeView(){
		Activity activity = getActivity();
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), MainActivity.class);
		//跳转至个人中心页面
		Bundle bundleData = new Bundle();
		bundleData.putInt("showPage", R.id.userCenterTab);
		bundleData.putInt("showIndex", 3);
		intent.putExtras(bundleData);
		activity.startActivityForResult(intent, 0);
		activity.finish();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
