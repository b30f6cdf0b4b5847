/*
 * Handles the automatic login at app start, and every outcome ends by opening MainActivity and
 * finishing the current activity. A failed request, a nonzero returnCode or an unreadable reply
 * first deletes all stored UserInfo rows. A successful reply stores the parsed user in the static
 * LoginCallBack.userInfo and derives an age from the birthday. If the icon path is unchanged, the
 * user keeps the stored local icon. Otherwise the icon is downloaded on a background thread, saved
 * under Constants.ICON_PATH and written to the database before the screen changes. Push
 * registration uses the user's guid.
 */
package cn.lorlelia.lorlelia.callback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.lorlelia.lorlelia.MainActivity;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.lorlelia.utils.Constants;
import cn.lorlelia.lorlelia.utils.DBUtils;
import cn.lorlelia.lorlelia.utils.DateUtils;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.android.tpush.XGPushManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 首页登录回调类
 * 
 */
public class FirstScreenCallBack extends BaseRequestCallBack {

	private String password;

	public FirstScreenCallBack(Activity activity) {
		super(activity);
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		// Removes the stored user, so MainActivity opens with no saved login.
		try {
			DBUtils.db.deleteAll(UserInfo.class);
		} catch (DbException e) {
			LogUtils.e("delete user info from db error", e);
		}
		Activity activity = getActivity();
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), MainActivity.class);
		activity.startActivityForResult(intent, 0);
		activity.finish();
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		// Replaces the base handling: a nonzero returnCode, or a reply that can't be read, is
		// treated like a failure.
		String result = responseInfo.result;
		JSONTokener jsonParser = new JSONTokener(result);
		try {
			JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
			int returnCode = jsonObj.getInt("returnCode");
			if (returnCode != 0) {
				DBUtils.db.deleteAll(UserInfo.class);
				Activity activity = getActivity();
				Intent intent = new Intent();
				intent.setClass(activity.getApplicationContext(), MainActivity.class);
				activity.startActivityForResult(intent, 0);
				activity.finish();
			} else {
				processResult(jsonObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A null error is harmless here, because this class's onFailure never reads it.
			onFailure(null, e.getMessage());
		}
	}

	@Override
	protected void processResult(JSONObject jsonObj) {
		try {
			JSONObject data = jsonObj.getJSONObject("data");
			LoginCallBack.userInfo = JsonUtils.json2Java(UserInfo.class, data.toString());
			// getAge holds a yyyy-MM-dd birth date, and ageInt receives the age in years computed
			// from it.
			String birthDay = LoginCallBack.userInfo.getAge();
			if (birthDay != null && birthDay.length() > 0) {
				LoginCallBack.userInfo.setAgeInt(DateUtils.age(DateUtils.str2Date(birthDay, "yyyy-MM-dd")));
			}

			UserInfo oldUser = DBUtils.db.findFirst(UserInfo.class);
			// The icon is fetched again unless a stored user exists with an equal icon path, where
			// two nulls count as equal; for example, no stored row, or an old path a.png with a
			// new path b.png, both lead to a download.
			boolean needUpdateIcon = true;
			if (oldUser != null) {
				String oldPath = oldUser.getIconPath();
				String newPath = LoginCallBack.userInfo.getIconPath();
				if ((oldPath == null && newPath == null) || (oldPath != null && oldPath.equals(newPath))) {
					needUpdateIcon = false;
				}
			}
			if (needUpdateIcon) {
				// The download runs on its own thread, and changeView is called from that thread
				// once the download ends or fails.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							File dirFile = new File(Constants.ICON_PATH);
							if (!dirFile.exists()) {
								dirFile.mkdirs();
							}
							String iconPath = LoginCallBack.userInfo.getIconPath();
							if (TextUtils.isEmpty(iconPath)) {
								LoginCallBack.userInfo.setLocalPath(null);
							} else {
								// The text after the last dot, e.g. png for /icons/u1.png, or the
								// whole path if it has no dot; it chooses the compress format and
								// the file extension.
								String postFix = iconPath.substring(iconPath.lastIndexOf(".") + 1);
								// Paths without "http" are treated as relative and get the fixed
								// host prepended.
								if(iconPath.indexOf("http")==-1){
									iconPath = "http://img.iconhost.example"+iconPath;
								}
								// collapse a doubled slash after the host into a single one
								InputStream is = JkHttpUtils.getImageStream(iconPath.replaceAll("(//)(.*?)(\\1)(.*?)",
										"$1$2/$4"));
								Bitmap bm = BitmapFactory.decodeStream(is);
								is.close();
								// If decoding fails, no file is written and localPath is left
								// unchanged.
								if (bm != null) {
									// The file is named by the user's guid, so a new download
									// replaces that user's earlier icon that has the same
									// extension.
									String localPath = Constants.ICON_PATH + LoginCallBack.userInfo.getGuid() + "." + postFix;
									File myCaptureFile = new File(localPath);
									BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
									if (postFix.equalsIgnoreCase("png")) {
										bm.compress(Bitmap.CompressFormat.PNG, 80, bos);
									} else {
										bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
									}
									bos.flush();
									bos.close();
									LoginCallBack.userInfo.setLocalPath(localPath);
								}
							}
							// Writes only the LOCAL_PATH and ICON_PATH columns. If anything above
							// throws, the main screen still opens.
							DBUtils.db.update(LoginCallBack.userInfo, "LOCAL_PATH", "ICON_PATH");
							changeView();
						} catch (Exception e) {
							LogUtils.e("save icon error", e);
							changeView();
						}
					}
				}).start();
			} else {
				// oldUser is non-null here because needUpdateIcon only turns false inside that
				// check; the icon file already saved for it is reused.
				LoginCallBack.userInfo.setLocalPath(oldUser.getLocalPath());
				changeView();
			}
			// Runs right after the download thread starts, so registration does not wait for the
			// icon.
			XGPushManager.registerPush(getActivity(), LoginCallBack.userInfo.getGuid());
		} catch (Exception e) {
			// Any parse or database error still opens the main screen.
			LogUtils.e("login error", e);
			changeView();
		}
	}

	/**
	 * Opens MainActivity with request code 0 and finishes the current activity, the same steps the
	 * failure paths run.
	 */
	private void changeView() {
		
		Activity activity = getActivity();
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), MainActivity.class);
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
