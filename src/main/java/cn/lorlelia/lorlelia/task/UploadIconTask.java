/*
 * Uploads a chosen image file as the logged-in user's icon through an xUtils HttpUtils POST. On
 * success, it records the local path in LoginCallBack.userInfo, shows the image in the activity's
 * userImg view and sets result code 100. Every outcome dismisses the supplied ProgressDialog and
 * shows a toast. Failures from send itself are moved to the UI thread through runOnUiThread.
 */
package cn.lorlelia.lorlelia.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.R;
import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.Utils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 登录后修改头像异步提交
 * 
 *
 */
public class UploadIconTask extends AsyncTask<String, Void, String> {
	private Activity activity;
	private ProgressDialog dialog;
	
	public UploadIconTask(Activity activity, ProgressDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	protected String doInBackground(String... param) {
		// Expects two arguments: param[0] is the image file path, param[1] the user guid placed in
		// the URL.
		final String filePath = param[0];
		String guid = param[1];
		RequestParams params = JkHttpUtils.getSignParameter();
		params.addBodyParameter("file", new File(filePath));
		HttpUtils httpUtils = new HttpUtils();
		try {
			httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.clinic-app.example/api/userIcon/"+guid+"?type=1", params, new RequestCallBack<String>(){
	
				@Override
				public void onFailure(HttpException exception, String msg) {
					dialog.dismiss();
					Toast.makeText(activity, R.string.icon_upload_failed, Toast.LENGTH_SHORT).show();
				}
	
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject jsonObj;
					boolean uploaded = false;
					try {
						jsonObj = (JSONObject) jsonParser.nextValue();
						// 获取返回码
						int returnCode = jsonObj.getInt("returnCode");
						// A non-zero returnCode is a server-side rejection; its message is shown
						// instead of the generic failure text.
						if (0 != returnCode) { // 上传失败
							String message = jsonObj.getString("message");
							Toast.makeText(activity.getApplicationContext(),message,Toast.LENGTH_LONG).show();
						} else { // 上传成功,更新头像
							// Updating the cached user's local path lets other screens reuse the
							// new icon without downloading it.
							LoginCallBack.userInfo.setLocalPath(filePath);
							ImageView headIcon = (ImageView) activity.findViewById(R.id.userImg);
							Bitmap bm = Utils.getDiskBitmap(filePath);
							// If the file cannot be decoded, the old image stays in the view, but
							// the upload still counts as successful.
							if(bm!=null)
								headIcon.setImageBitmap(bm);
							// Result code 100 tells the calling activity that the icon changed.
							activity.setResult(100);
							uploaded = true;
						}
					} catch (JSONException | ClassCastException e) {
						e.printStackTrace();
						Toast.makeText(activity, R.string.icon_upload_failed, Toast.LENGTH_SHORT).show();
					}
	
					// The dialog is dismissed on every path through onSuccess; the success toast
					// follows only when the return code was 0 and parsing succeeded.
					dialog.dismiss();
					if(uploaded)
						Toast.makeText(activity, R.string.icon_upload_success, Toast.LENGTH_SHORT).show();
				}
				
			});
		} catch (Exception e) {
			// This handles exceptions thrown by send itself. Because doInBackground runs off the
			// UI thread, the dialog and toast work is posted with runOnUiThread.
			LogUtils.e("upload icon error", e);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dialog.dismiss();
					Toast.makeText(activity, R.string.icon_upload_failed, Toast.LENGTH_SHORT).show();
				}
			});
		}
		// The task's own result is always null; the outcome is reported only through the callbacks
		// above.
		return null;
	}
}
