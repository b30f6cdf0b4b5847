/*
 * Shows a hospital whose guid and name were stored in SharedPreferences (HospitalListActivity
 * writes them on item tap), with its details fetched from the server. For a logged-in user it also
 * reads and toggles the favorite state, using type 2. HospitalUtils turns the type and level codes
 * into display text. The departments entry opens the department list screen.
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
import cn.lorlelia.lorlelia.data.HospitalInfo;
import cn.lorlelia.lorlelia.utils.HospitalUtils;
import cn.lorlelia.lorlelia.utils.ImageLoader;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;
import cn.lorlelia.lorlelia.utils.SharedPreferenceUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医院详细信息
 *
 */
public class HospitalDetailActivity extends BaseActivity {

	private String hospitalGuid;
	private boolean favorite;

	@ViewInject(R.id.titleText)
	private TextView titleText;

	@ViewInject(R.id.backText)
	private TextView backText;

	@ViewInject(R.id.hospitalLayout)
	private LinearLayout hospitalLayout;

	@ViewInject(R.id.hospitalIcon)
	private ImageView hospitalIcon;

	@ViewInject(R.id.hospitalName)
	private TextView hospitalName;

	@ViewInject(R.id.hospitalLevel)
	private TextView hospitalLevel;

	@ViewInject(R.id.district)
	private TextView district;

	@ViewInject(R.id.address)
	private TextView address;

	@ViewInject(R.id.favoritesText)
	private TextView favoritesText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.hospital_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		ViewUtils.inject(this);
		// The title comes from the stored name, so it shows before the request returns.
		titleText.setText((String) SharedPreferenceUtils.getParam(this, "hospitalName", ""));
		backText.setVisibility(View.VISIBLE);

		// If the entry is absent, an empty guid is appended to the request path.
		hospitalGuid = (String) SharedPreferenceUtils.getParam(this, "hospitalGuid", "");
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, "http://api.healthapp.example/api/hospital/" + hospitalGuid,
				new BaseRequestCallBack(this) {

					@Override
					protected void processResult(JSONObject jsonObj) {
						try {
							// The data object is mapped to HospitalInfo. A missing data key
							// throws, which skips the fill, so this callback never reveals
							// hospitalLayout.
							HospitalInfo hospital = JsonUtils.json2Java(HospitalInfo.class, jsonObj.getJSONObject("data").toString());
							hospitalName.setText(hospital.getDisplayName());
							// The result renders as "<type text> | <level text>".
							hospitalLevel.setText(HospitalUtils.getHospitalType(hospital.getType()) + " | "
									+ HospitalUtils.getHospitalLevel(hospital.getLevel()));
							district.setText(hospital.getDistrict());
							address.setText(hospital.getAddress());
							String iconPath = hospital.getIconPath();
							// Same rule as the doctor screen: paths without "http" get the image
							// host prefixed.
							if (iconPath != null && iconPath.indexOf("http") == -1) {
								iconPath = "http://img.healthapp.example" + iconPath;
							}
							// The default hospital drawable is given to the loader's constructor
							// instead of being passed per call.
							new ImageLoader(HospitalDetailActivity.this, R.drawable.hospital_icon_default).displayImage(iconPath, hospitalIcon);
							hospitalLayout.setVisibility(View.VISIBLE);
						} catch (JSONException e) {
							LogUtils.e("query hospital error", e);
						}
					}
				});

		// The favorite query uses type 2 and is sent only for a logged-in user; otherwise favorite
		// stays false.
		if (LoginCallBack.userInfo != null) {
			String url = "http://api.healthapp.example/api/favorites/exist?type=2&userGuid="
					+ LoginCallBack.userInfo.getGuid() + "&guid=" + hospitalGuid;
			JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(this) {

				@Override
				protected void processResult(JSONObject jsonObj) {
					// A missing or non-boolean data value reads as false, which shows the add
					// label.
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

	@OnClick(R.id.departmentEntry)
	public void showDepartments(View v) {
		startActivity(new Intent(this, DepartmentListActivity.class));
	}

	@OnClick(R.id.favoritesText)
	public void changeFavorites(View v) {
		// Inline login check: it shows the login hint toast and stops when nobody is logged in.
		if (LoginCallBack.userInfo == null) {
			Toast.makeText(this, getResources().getText(R.string.login_hit), Toast.LENGTH_LONG).show();
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("userGuid", LoginCallBack.userInfo.getGuid());
			json.put("type", 2);
			json.put("guid", hospitalGuid);
		} catch (JSONException e) {
			LogUtils.e("favorites json error", e);
		}
		// The current flag picks delete or add, so the request reverses the state shown on the
		// label.
		String url = "http://api.healthapp.example/api/favorites/" + (favorite ? "delete" : "add");
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url, json.toString(), new BaseRequestCallBack(this) {

			@Override
			protected void processResult(JSONObject jsonObj) {
				// The flag is flipped locally after success. Unlike the doctor screen, no result
				// is set for the caller.
				favorite = !favorite;
				favoritesText.setText(favorite ? R.string.favorites_remove : R.string.favorites_add);
			}
		});
	}
}
