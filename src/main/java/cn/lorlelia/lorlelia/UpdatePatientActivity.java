/*
 * Adds a new patient or edits one passed in the intent as a parcelable, and sets the title and
 * visible controls for whichever case applies. savePatient checks the phone number, copies the
 * form into the PatientInfo and posts it as JSON to the add endpoint in both cases. deletePatient
 * asks for confirmation in a popup before it calls the delete endpoint. Each successful request
 * sets RESULT_OK for the caller and closes the screen.
 */
package cn.lorlelia.lorlelia;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.components.ConfirmPopupWindow;
import cn.lorlelia.lorlelia.data.PatientInfo;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;
import cn.lorlelia.lorlelia.utils.StringUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

public class UpdatePatientActivity extends BaseActivity {

	@ViewInject(R.id.titleText)
	private TextView titleText;

	@ViewInject(R.id.backText)
	private TextView backText;

	@ViewInject(R.id.patientName)
	private TextView patientName;

	@ViewInject(R.id.patientPhone)
	private TextView patientPhone;

	@ViewInject(R.id.patientID)
	private TextView patientID;

	@ViewInject(R.id.genderMale)
	private RadioButton genderMale;

	@ViewInject(R.id.genderFemale)
	private RadioButton genderFemale;

	@ViewInject(R.id.saveText)
	private TextView saveText;

	@ViewInject(R.id.optImg)
	private LinearLayout optImg;

	@ViewInject(R.id.topLayout)
	private LinearLayout topLayout;

	/**
	 * Null in add mode until the first save creates it; in edit mode it is the object from the
	 * intent, so fields the form does not show are sent back as they came.
	 */
	private PatientInfo patientInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.update_patient);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.save_title);
		ViewUtils.inject(this);
		Intent intent = getIntent();
		if (intent.hasExtra("patientInfo")) {
			patientInfo = (PatientInfo) intent.getParcelableExtra("patientInfo");
		}
		if (patientInfo == null) {
			titleText.setText(R.string.add_patient_label);
			// INVISIBLE rather than GONE keeps the view's space in the layout.
			saveText.setVisibility(View.INVISIBLE);
		} else {
			titleText.setText(R.string.update_patient_label);
			patientName.setText(patientInfo.getRealname());
			patientPhone.setText(patientInfo.getPhoneNum());
			patientID.setText(patientInfo.getIdentityNum());
			// sex: 1 = male, 2 = female
			if (patientInfo.getSex() == 1) {
				genderMale.setChecked(true);
			} else {
				// Any sex value other than 1 checks the female button.
				genderFemale.setChecked(true);
			}
			saveText.setVisibility(View.GONE);
			// Edit mode removes saveText from the layout entirely and reveals optImg.
			optImg.setVisibility(View.VISIBLE);
		}
		backText.setVisibility(View.VISIBLE);
	}

	@OnClick(R.id.savePatient)
	public void savePatient(View v) {
		// The object is created once and kept, so a save rejected for its phone number reuses the
		// same object on the next try.
		if (patientInfo == null) {
			patientInfo = new PatientInfo();
		}
		String phoneNum = patientPhone.getText().toString();
		// Only the phone number is validated; name and ID are sent as typed.
		if (!StringUtils.isMobileNO(phoneNum)) {
			Toast.makeText(this, R.string.wrong_phone_num, Toast.LENGTH_SHORT).show();
		} else {
			patientInfo.setIdentityNum(patientID.getText().toString());
			patientInfo.setPhoneNum(phoneNum);
			patientInfo.setRealname(patientName.getText().toString());
			// An unchecked male button gives sex 2, which matches the mapping used when loading.
			patientInfo.setSex(genderMale.isChecked() ? 1 : 2);
			// Ties the patient to the logged-in user.
			patientInfo.setUserGuid(LoginCallBack.userInfo.getGuid());
			String url = "https://api.clinic-service.example/api/user/patient/add";
			JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url, JsonUtils.java2Json(patientInfo), new BaseRequestCallBack(this) {

				@Override
				protected void processResult(JSONObject jsonObj) {
					Toast.makeText(UpdatePatientActivity.this.getApplicationContext(), R.string.save_patient_success, Toast.LENGTH_LONG).show();
					UpdatePatientActivity.this.setResult(RESULT_OK);
					UpdatePatientActivity.this.finish();
				}
			});
		}
	}

	@OnClick(R.id.deletePatient)
	public void deletePatient(View v) {
		// Nothing is deleted until the confirm button is pressed.
		final ConfirmPopupWindow dialog = new ConfirmPopupWindow(this, getResources().getString(R.string.delete_patient_confirm));
		dialog.setConfirmClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// delete selected patient on the server
				String url = "https://api.clinic-service.example/api/user/patient/delete/" + patientInfo.getGuid() + "?userGuid=" + LoginCallBack.userInfo.getGuid();
				// The popup is dismissed only in the success handler below.
				JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(UpdatePatientActivity.this) {

					@Override
					protected void processResult(JSONObject jsonObj) {
						Toast.makeText(UpdatePatientActivity.this.getApplicationContext(), R.string.delete_patient_success, Toast.LENGTH_LONG).show();
						dialog.dismiss();
						UpdatePatientActivity.this.setResult(RESULT_OK);
						UpdatePatientActivity.this.finish();
					}
				});
			}
		});
		// The popup is anchored to topLayout at the bottom centre of the window.
		dialog.showAtLocation(topLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}

}
