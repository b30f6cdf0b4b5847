/*
 * Base callback for xUtils string requests: it dismisses an optional progress dialog when a
 * request ends, then branches on the JSON reply. A failure shows the http_error string as a long
 * toast and logs it. A readable reply with returnCode 0 is passed to the subclass's processResult,
 * and any other code shows the server's message as a toast. A body that can't be parsed is sent
 * through onFailure, so a subclass that overrides onFailure also sees unreadable replies. The
 * activity passed to the constructor must not be null, because both callbacks read its context and
 * resources.
 */
package cn.lorlelia.lorlelia.callback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import cn.lorlelia.lorlelia.R;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * http请求返回基础回调类
 * 
 */
public abstract class BaseRequestCallBack extends RequestCallBack<String> {

	private Activity activity;

	/**
	 * Optional; when null or not showing, nothing is dismissed.
	 */
	private ProgressDialog progressDialog;

	public BaseRequestCallBack(Activity activity) {
		super();

		setActivity(activity);
	}

	public BaseRequestCallBack(Activity activity, ProgressDialog progressDialog) {
		super();

		setActivity(activity);
		this.progressDialog = progressDialog;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Toast.makeText(activity.getApplicationContext(), activity.getResources().getText(R.string.http_error), Toast.LENGTH_LONG).show();
		LogUtils.e(activity.getResources().getString(R.string.http_error), error);
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		String result = responseInfo.result;
		JSONTokener jsonParser = new JSONTokener(result);
		try {
			// The body must be a JSON object with an integer returnCode; 0 passes it to
			// processResult, anything else shows its message field. A body that can't be read
			// is handled as a failed request.
			JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
			int returnCode = jsonObj.getInt("returnCode");
			if (returnCode != 0) {
				String message = jsonObj.getString("message");
				Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
			} else {
				processResult(jsonObj);
			}
		} catch (JSONException | ClassCastException e) {
			e.printStackTrace();
			// Going through onFailure instead of only logging lets subclass overrides of onFailure
			// clean up their views for unreadable bodies too.
			onFailure(new HttpException(e.toString(), e), e.getMessage());
		}
	}

	/**
	 * Receives the whole reply object, returnCode and message included, and is only called when
	 * returnCode is 0.
	 */
	protected abstract void processResult(JSONObject jsonObj);
}
