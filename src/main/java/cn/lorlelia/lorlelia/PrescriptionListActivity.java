/*
 * Lists the logged-in user's prescriptions as cards inside a vertical LinearLayout. On creation, a
 * loading footer is inflated once and doSearch is called. doSearch adds the footer, requests the
 * list for the current user GUID, and in the callback removes the footer before adding one card
 * per returned prescription. Each card shows ID, diagnosis, creation time and the joined drug
 * names. Tapping a card opens PrescriptionDetailActivity with the parsed PrescriptionInfo as a
 * Parcelable.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class PrescriptionListActivity extends BaseActivity {
	@ViewInject(R.id.backText)
	private TextView backText;
	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.prescriptionListLayout)
	private LinearLayout prescriptionListLayout;
	@ViewInject(R.id.loadMore)
	private TextView loadMore;
	
	/**
	 * Loading indicator view that is inflated once and then added to or removed from the list
	 * layout around each request.
	 */
	private View footer;
	/**
	 * Shared by onCreate and the response callback, so it is set before doSearch runs.
	 */
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.prescription_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        ViewUtils.inject(this);
        
        titleText.setText(R.string.prescription_label);
        backText.setVisibility(View.VISIBLE);
        
        inflater = getLayoutInflater();
        // Inflated with no parent so it can be attached to and detached from
        // prescriptionListLayout as needed.
        footer = inflater.inflate(R.layout.loading, null);
        
        doSearch();
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		this.finish();
	}
	
	private void doSearch() {
		loadMore.setVisibility(View.GONE);
		// 加载等待效果
		if (footer.getParent() == null) {
			prescriptionListLayout.addView(footer);
		}
    	
    	// Depends on LoginCallBack.userInfo already being set by a login; the user GUID is sent as
    	// a query parameter.
    	final String url = "http://api.rxcare.example/api/prescription/list?"
    			+ "userGuid=" + LoginCallBack.userInfo.getGuid();
    	JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(PrescriptionListActivity.this) {
			@Override
			protected void processResult(JSONObject jsonObj) {
				try {
					// The footer comes off before parsing, so a JSONException still leaves the
					// loading indicator removed.
					prescriptionListLayout.removeView(footer);
					JSONArray prescriptionData = jsonObj.getJSONArray("data");
					for (int i = 0; i < prescriptionData.length(); i++) {
						PrescriptionInfo prescription = JsonUtils.json2Java(PrescriptionInfo.class, prescriptionData.getJSONObject(i).toString());
						View prescriptionItem = inflater.inflate(R.layout.prescription_item, null);
						// Every card gets fresh params; only cards after the first get a 25-pixel
						// top margin, so the first sits flush with the top of the list.
						LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						if (i > 0) {
							layoutParam.topMargin = 25;
						}
						prescriptionItem.setLayoutParams(layoutParam);
						
						// 处方ID
						TextView prescriptionID = (TextView)prescriptionItem.findViewById(R.id.prescriptionID);
						prescriptionID.setText(prescription.getPrescriptionID());
						
						// 处方诊断结果
						TextView prescriptionDiagnose = (TextView)prescriptionItem.findViewById(R.id.prescriptionDiagnose);
						prescriptionDiagnose.setText(prescription.getDiagnose());
						
						// 处方创建时间
						TextView createTime = (TextView)prescriptionItem.findViewById(R.id.createTime);
						createTime.setText(prescription.getCreateTime());
						
						// 药品名称
						TextView drugNameTextView = (TextView)prescriptionItem.findViewById(R.id.drugName);
						List<PrescriptionDrugInfo> drugList = prescription.getPrescriptionDrugList();
						// Each name is followed by the one-character separator "、", and the last
						// separator is then cut off: drugs A and B give "A、B、" and are shown as
						// "A、B". An empty drug list shows "".
						StringBuffer drugName = new StringBuffer();
						for (PrescriptionDrugInfo drugInfo : drugList) {
							drugName.append(drugInfo.getDrugName()).append("、");
						}
						drugNameTextView.setText(drugName.length() > 0 ? drugName.substring(0, drugName.length() - 1) : "");
						
						// The listener captures this iteration's parsed prescription, so each card
						// opens its own record.
						prescriptionItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
    		                    Bundle data = new Bundle();
    		                    data.putParcelable("prescription", prescription);
    		                    intent.putExtras(data);
    		                    intent.setClass(PrescriptionListActivity.this, PrescriptionDetailActivity.class);
    		                    // Request code 0; this activity does not override
    		                    // onActivityResult, so any result from the detail screen is not
    		                    // handled here.
    		                    startActivityForResult(intent, 0);
							}
						});
						
						prescriptionListLayout.addView(prescriptionItem);
					}
				} catch (JSONException e) {
					// A parse error stops adding cards at that point, while cards added earlier
					// stay visible.
					LogUtils.e("parse prescription data error", e);
				}
			}
		});
		
	}

}
