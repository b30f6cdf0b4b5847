/*
 * Shows one doctor's profile, fetched by the doctorGuid intent extra. For a logged-in user it also
 * asks whether the doctor is a favorite (type 1) and lets the user toggle that. The loaded
 * DoctorInfo is kept in a field and passed to the auth, consult and order screens. The order
 * buttons first filter the doctor's services by type. Login state is read from the static
 * LoginCallBack.userInfo before the consult, order and favorite actions. Both requests are
 * asynchronous, so doctorInfo stays null until the detail response arrives.
 */
package cn.lorlelia.lorlelia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.lorlelia.data.ServiceInfo;
import cn.lorlelia.lorlelia.utils.ImageLoader;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生详细信息
 *
 */
public class DoctorDetailActivity extends BaseActivity {

	private String doctorGuid;
	/**
	 * Filled only by the detail response, then handed to the following screens as an intent extra.
	 */
	private DoctorInfo doctorInfo;
	/**
	 * Mirrors the server's favorite state. It is set from the exist query and flipped after each
	 * successful add or delete, and it decides which endpoint the next toggle calls.
	 */
	private boolean favorite;

	@ViewInject(R.id.titleText)
	private TextView titleText;

	@ViewInject(R.id.backText)
	private TextView backText;

	@ViewInject(R.id.doctorLayout)
	private LinearLayout doctorLayout;

	@ViewInject(R.id.doctorIcon)
	private ImageView doctorIcon;

	@ViewInject(R.id.doctorName)
	private TextView doctorName;

	@ViewInject(R.id.certification)
	private TextView certification;

	@ViewInject(R.id.hospitalName)
	private TextView hospitalName;

	@ViewInject(R.id.departmentName)
	private TextView departmentName;

	@ViewInject(R.id.introduction)
	private TextView introduction;

	@ViewInject(R.id.favoritesText)
	private TextView favoritesText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.doctor_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		ViewUtils.inject(this);
		titleText.setText(R.string.doctor_detail_title);
		backText.setVisibility(View.VISIBLE);

		doctorGuid = getIntent().getStringExtra("doctorGuid");
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, "http://api.healthapp.example/api/doctor/" + doctorGuid,
				new BaseRequestCallBack(this) {

					@Override
					protected void processResult(JSONObject jsonObj) {
						try {
							// The profile sits under the response's data key. If that key is
							// missing, JSONException skips the rest of the block, so this callback
							// never makes doctorLayout visible.
							doctorInfo = JsonUtils.json2Java(DoctorInfo.class, jsonObj.getJSONObject("data").toString());
							doctorName.setText(doctorInfo.getDisplayName());
							certification.setText(doctorInfo.getCertification());
							hospitalName.setText(doctorInfo.getHospitalName());
							departmentName.setText(doctorInfo.getDepartmentName());
							introduction.setText(doctorInfo.getIntroduction());
							String iconPath = doctorInfo.getIconPath();
							// Paths with no "http" anywhere in them get the image host prefixed.
							// For example, "/a/b.png" becomes host + "/a/b.png", while a full URL
							// is left as it is.
							if (iconPath != null && iconPath.indexOf("http") == -1) {
								iconPath = "http://img.healthapp.example" + iconPath;
							}
							new ImageLoader(DoctorDetailActivity.this).displayImage(iconPath, doctorIcon,
									doctorInfo.getGender() == 2 ? R.drawable.doctor_icon_female : R.drawable.doctor_icon_male);
							doctorLayout.setVisibility(View.VISIBLE);
						} catch (JSONException e) {
							LogUtils.e("query doctor error", e);
						}
					}
				});

		// Without a logged-in user no favorite query is sent, and favorite keeps its default of
		// false.
		if (LoginCallBack.userInfo != null) {
			String url = "http://api.healthapp.example/api/favorites/exist?type=1&userGuid="
					+ LoginCallBack.userInfo.getGuid() + "&guid=" + doctorGuid;
			JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(this) {

				@Override
				protected void processResult(JSONObject jsonObj) {
					// optBoolean gives false when data is missing or is not a boolean, so a
					// malformed answer shows the add label.
					favorite = jsonObj.optBoolean("data");
					favoritesText.setText(favorite ? R.string.favorites_remove : R.string.favorites_add);
				}
			});
		}
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}

	/**
	 * 未登录时提示登录
	 */
	private boolean checkLogin() {
		if (LoginCallBack.userInfo == null) {
			Toast.makeText(this, getResources().getText(R.string.login_hit), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	@OnClick(R.id.doctorAuth)
	public void showAuthInfo(View v) {
		Intent intent = new Intent(this, DoctorAuthInfoActivity.class);
		intent.putExtra("doctorInfo", doctorInfo);
		startActivity(intent);
	}

	@OnClick(R.id.askOnline)
	public void askOnline(View v) {
		if (checkLogin()) {
			Intent intent = new Intent(this, AddConsultActivity.class);
			intent.putExtra("doctorInfo", doctorInfo);
			startActivity(intent);
		}
	}

	@OnClick(R.id.phoneOrder)
	public void phoneOrder(View v) {
		addOrder(1);
	}

	@OnClick(R.id.videoOrder)
	public void videoOrder(View v) {
		addOrder(2);
	}

	/**
	 * Keeps only the services whose type equals the requested one: 1 from the phone button, 2 from
	 * the video button. For example, services of types [1, 2, 1] with type 1 leave two entries.
	 * The order screen opens only when at least one matches; otherwise a toast says there is no
	 * such service.
	 */
	private void addOrder(int type) {
		if (!checkLogin()) {
			return;
		}
		List<ServiceInfo> services = new ArrayList<ServiceInfo>();
		for (ServiceInfo service : doctorInfo.getServiceList()) {
			if (service.getType() == type) {
				services.add(service);
			}
		}
		if (services.isEmpty()) {
			Toast.makeText(this, getResources().getText(R.string.no_doctor_service), Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, DoctorOrderAddActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("doctorInfo", doctorInfo);
		intent.putExtra("serviceList", services.toArray(new ServiceInfo[services.size()]));
		startActivity(intent);
	}

	@OnClick(R.id.favoritesText)
	public void changeFavorites(View v) {
		if (!checkLogin()) {
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("userGuid", LoginCallBack.userInfo.getGuid());
			json.put("type", 1);
			json.put("guid", doctorGuid);
		} catch (JSONException e) {
			LogUtils.e("favorites json error", e);
		}
		// The current flag picks delete or add, so the request always reverses the state shown on
		// the label.
		String url = "http://api.healthapp.example/api/favorites/" + (favorite ? "delete" : "add");
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url, json.toString(), new BaseRequestCallBack(this) {

			@Override
			protected void processResult(JSONObject jsonObj) {
				// The flag is flipped locally instead of re-querying the server. RESULT_OK tells
				// the calling screen that the favorites changed.
				favorite = !favorite;
				favoritesText.setText(favorite ? R.string.favorites_remove : R.string.favorites_add);
				setResult(RESULT_OK);
			}
		});
	}
}
