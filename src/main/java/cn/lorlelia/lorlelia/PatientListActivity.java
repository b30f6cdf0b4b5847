/*
 * Shows the logged-in user's patients, fetched from a remote API as one page of up to 100 entries
 * and drawn as inflated rows inside patientListLayout. onCreate injects the views and starts the
 * first load. Adding a patient and tapping a row both open UpdatePatientActivity for a result, and
 * an OK result reloads the list.
 */
package cn.lorlelia.lorlelia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.data.PatientInfo;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class PatientListActivity extends BaseActivity {

	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.patientListLayout)
	private LinearLayout patientListLayout;
	@ViewInject(R.id.backText)
	private TextView backText;
	
	private LayoutInflater inflater;
	private View footer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.patient_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);

		ViewUtils.inject(this); // 注入View和事件
		titleText.setText(R.string.patient_list);
		backText.setVisibility(View.VISIBLE);
		
		inflater = getLayoutInflater();
		// Inflated once and reused by every reload as the loading indicator at the end of the
		// list.
		footer = inflater.inflate(R.layout.loading, null);
		
		doSearch();
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}
	
	@OnClick(R.id.addPatientBtn)
	public void addPatient(View v){
		Intent intent = new Intent();
		intent.setClass(this, UpdatePatientActivity.class);
		
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A cancelled or otherwise non-OK return, such as pressing back, keeps the current rows
		// without a new request.
		if (resultCode != RESULT_OK) {
			return;
		}
		doSearch();
	}
	

	private void doSearch() {
		// Clears every row except the layout's last child, which is preserved across reloads.
		patientListLayout.removeViews(0, patientListLayout.getChildCount()-1);
		// addView would throw if the footer were still attached from an earlier unfinished load,
		// so it is only added when detached.
		if(footer.getParent() == null){
			patientListLayout.addView(footer);
		}
		// Relies on the static LoginCallBack.userInfo being filled before this screen opens; only
		// the first 100 patients are requested.
		String url = "https://api.health-app.example/api/user/patient/list?firstIndex=0&pageSize=100&userGuid="
				+ LoginCallBack.userInfo.getGuid();
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET,
				url, new BaseRequestCallBack(this) {
					@Override
					protected void processResult(JSONObject jsonObj) {
						try {
							// The footer is removed before parsing, so it also disappears when the
							// JSON turns out to be malformed.
							patientListLayout.removeView(footer);
							JSONArray patientData = jsonObj.getJSONObject("data")
									.getJSONArray("data");
							for (int i = 0; i < patientData.length(); i++) {
								final PatientInfo patient = JsonUtils.json2Java(PatientInfo.class, patientData.getJSONObject(i).toString());
								View patientItem = inflater.inflate(R.layout.patient_item, null);
								LinearLayout.LayoutParams layoutParam =
										new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								layoutParam.topMargin = 20;
								patientItem.setLayoutParams(layoutParam);
								TextView patientName = (TextView)patientItem.findViewById(R.id.patientName);
								patientName.setText(patient.getRealname());
								
								TextView patientAge = (TextView)patientItem.findViewById(R.id.patientAge);
								TextView patientPhone = (TextView)patientItem.findViewById(R.id.patientPhone);
								patientPhone.setText(patient.getPhoneNum());
								
								TextView patientTreaeCount = (TextView)patientItem.findViewById(R.id.patientTreaeCount);
								patientTreaeCount.setText(String.valueOf(patient.getNum()));
								
								// Any sex value other than 1 gets the female drawable; the age
								// view gets only a background here, never text.
								if(patient.getSex() != 1){
									patientAge.setBackgroundResource(R.drawable.female);
								}
								patientItem.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Intent intent = new Intent();
										Bundle data = new Bundle();
										// Row taps pass the patient as a Parcelable under
										// "patientInfo", while the add button sends no extras,
										// which lets the target tell edit from create.
										data.putParcelable("patientInfo", patient);
										intent.putExtras(data);
										intent.setClass(PatientListActivity.this, UpdatePatientActivity.class);
										
										startActivityForResult(intent, 0);
									}
								});
								
								// Inserting at index i keeps the server's order and places each
								// row before the preserved last child; for example, three patients
								// land at indexes 0, 1 and 2.
								patientListLayout.addView(patientItem, i);
							}
						} catch (JSONException e) {
							LogUtils.e("parse patient data error", e);
						}
					}
				});
	}

}
