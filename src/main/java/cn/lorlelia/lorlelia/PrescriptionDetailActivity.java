/*
 * Shows one prescription passed in by the list screen: patient details, diagnosis and one inflated
 * row per drug. The bottom section depends on whether the prescription carries a doctor GUID. If
 * it does, a doctor panel is shown and the doctor's display name is fetched over HTTP. If not, a
 * delivery panel is shown with the hospital name, the delivery type and, for home delivery, the
 * address. The back text closes the screen.
 */
package cn.lorlelia.lorlelia;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.lorlelia.data.PrescriptionDrugInfo;
import cn.lorlelia.lorlelia.data.PrescriptionInfo;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class PrescriptionDetailActivity extends BaseActivity {
	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.backText)
	private TextView backText;
	@ViewInject(R.id.prescriptionID)
	private TextView prescriptionID;
	@ViewInject(R.id.name)
	private TextView patientName;
	@ViewInject(R.id.patientAge)
	private TextView patientAge;
	@ViewInject(R.id.gender)
	private TextView patientGender;
	@ViewInject(R.id.phone)
	private TextView patientPhone;
	@ViewInject(R.id.diagnose)
	private TextView diagnose;
	@ViewInject(R.id.doctorLayout)
	private LinearLayout doctorLayout;
	@ViewInject(R.id.doctorName)
	private TextView doctorName;
	@ViewInject(R.id.drugLayout)
	private LinearLayout drugLayout;
	@ViewInject(R.id.deliveryLayout)
	private LinearLayout deliveryLayout;
	@ViewInject(R.id.drugstoreName)
	private TextView drugstoreName;
	@ViewInject(R.id.deliveryType)
	private TextView deliveryType;
	@ViewInject(R.id.addressLayout)
	private LinearLayout addressLayout;
	@ViewInject(R.id.receiverAddress)
	private TextView receiverAddress;
	
	/**
	 * Read from the intent's "prescription" Parcelable extra; the same key is used by the list
	 * screen when it starts this activity.
	 */
	private PrescriptionInfo prescription;
	/**
	 * Set only when there is at least one drug, which is also the only case in which the drug loop
	 * uses it.
	 */
	private LayoutInflater inflater;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom-title feature has to be requested before setContentView, and the title layout
        // can only be set after it; swapping these steps breaks the custom title.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.prescription_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        // Injection has to come after both layouts are in place, or the @ViewInject fields would
        // not find their views.
        ViewUtils.inject(this);
        
        titleText.setText(R.string.prescription_label);
        backText.setVisibility(View.VISIBLE);

        prescription = (PrescriptionInfo)this.getIntent().getParcelableExtra("prescription");
        // With no prescription extra, the screen keeps only the title and back button and shows no
        // details.
        if (prescription == null) {
        	return;
        }
        
        // 显示处方信息
        prescriptionID.setText("(" + getResources().getString(R.string.prescription_id) + prescription.getPrescriptionID() + ")");
        patientName.setText(prescription.getPatientName());
        patientAge.setText(String.valueOf(prescription.getAge()));
        // Gender code 1 shows the male label; any other value, not just 2, shows the female label.
        patientGender.setText(prescription.getGender() == 1 ? getResources().getString(R.string.gender_male) : getResources().getString(R.string.gender_female));
        patientPhone.setText(prescription.getPatientPhone());
        diagnose.setText(prescription.getDiagnose());
        
        // 显示药品信息
        List<PrescriptionDrugInfo> drugList = prescription.getPrescriptionDrugList();
        if (drugList.size() > 0) {
        	inflater = getLayoutInflater();
        }
        for (int i = 0; i < drugList.size(); i++) {
        	View drugView = inflater.inflate(R.layout.prescription_drug_detail, null);
        	PrescriptionDrugInfo drugInfo = drugList.get(i);
        	
        	TextView drugID = (TextView)drugView.findViewById(R.id.drugID);
        	// Rows are numbered from 1 by list position, not by any ID in the drug data.
        	drugID.setText(String.valueOf(i + 1));
        	
        	TextView drugName = (TextView)drugView.findViewById(R.id.drugName);
        	drugName.setText(drugInfo.getDrugName());
        	
        	TextView drugCount = (TextView)drugView.findViewById(R.id.drugCount);
        	drugCount.setText(drugInfo.getDrugCount());
        	
        	TextView drugInstruction = (TextView)drugView.findViewById(R.id.drugInstruction);
        	drugInstruction.setText(drugInfo.getInstruction());
        	
        	drugLayout.addView(drugView);
        }
        
        // 是否是医生开的处方
        String doctorGuid = prescription.getDoctorGuid();
        // A non-null doctor GUID selects the doctor panel; the delivery panel stays in its layout
        // default state and is not filled in.
        if (doctorGuid != null) {
        	doctorLayout.setVisibility(View.VISIBLE);
        	String url = "http://api.rxcare.example/api/doctor/" + doctorGuid;
        	JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(this) {
				protected void processResult(JSONObject jsonObj) {
					try {
						// The doctor record is read from the response's "data" object; if that key
						// is missing, the JSONException is logged and the doctor name stays blank.
						DoctorInfo doctorInfo = JsonUtils.json2Java(DoctorInfo.class, jsonObj.getJSONObject("data").toString());
						doctorName.setText(doctorInfo.getDisplayName());
					} catch (JSONException e) {
						LogUtils.e("query doctor error", e);
					}
				}
        	});
        } else {
        	deliveryLayout.setVisibility(View.VISIBLE);
        	// In this branch the hospital name fills the drugstore field.
        	drugstoreName.setText(prescription.getHospitalName());
        	// Type 1 shows the pick-up label and every other value shows the deliver label, but
        	// only type 2 also reveals the address row below.
        	deliveryType.setText(prescription.getDeliveryType() == 1 ? getResources().getString(R.string.delivery_type_pick_up) : getResources().getString(R.string.delivery_type_deliver));
        	if (prescription.getDeliveryType() == 2) {
        		addressLayout.setVisibility(View.VISIBLE);
        		receiverAddress.setText(prescription.getAddress());
        	} 
        }
	}
	
	@OnClick(R.id.backText)
	public void previousPage(View v) {
		// No result is set before finishing, so a caller using startActivityForResult receives its
		// default result.
		finish();
	}

}
