/*
 * Shows a booking screen for one doctor. It fills the header from the DoctorInfo and the
 * ServiceInfo array passed in the Intent, loads the logged-in user's patients from the server, and
 * lets the user pick a service, a patient, a day and time periods. Click listeners keep the chosen
 * service and patient in shared fields, and addOrder reads those fields to build an OrderInfo.
 * addOrder posts that order as JSON; on returnCode 0 it hands the order to PayActivity and closes.
 * When the add-patient screen returns OK, the patient list is reloaded.
 */
package cn.lorlelia.lorlelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.components.CustomDialog;
import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.lorlelia.data.OrderInfo;
import cn.lorlelia.lorlelia.data.PatientInfo;
import cn.lorlelia.lorlelia.data.ServiceInfo;
import cn.lorlelia.lorlelia.task.DownloadImageTask;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorOrderAddActivity extends BaseActivity {

	@ViewInject(R.id.backText)
	private TextView backText;
	
	@ViewInject(R.id.titleText)
	private TextView titleText;
	
	@ViewInject(R.id.doctorIcon)
	private ImageView doctorIcon;
	
	@ViewInject(R.id.doctorName)
	private TextView doctorName;
	
	@ViewInject(R.id.certification)
	private TextView certification;
	
	@ViewInject(R.id.hospitalName)
	private TextView hospitalName;
	
	@ViewInject(R.id.deptName)
	private TextView deptName;
	
	@ViewInject(R.id.systemHint)
	private TextView systemHint;
	
	@ViewInject(R.id.doctorServiceLayout)
	private LinearLayout doctorServiceLayout;
	
	@ViewInject(R.id.patientListLayout)
	private GridLayout patientListLayout;
	
	@ViewInject(R.id.yearOfDate)
	private TextView yearOfDate;
	
	@ViewInject(R.id.monthOfDate)
	private TextView monthOfDate;
	
	@ViewInject(R.id.dayOfDate)
	private TextView dayOfDate;
	
	@ViewInject(R.id.contentText)
	private EditText contentText;
	
	@ViewInject(R.id.previousDay)
	private Button previousDay;
	
	@ViewInject(R.id.nextDay)
	private Button nextDay;
	
	@ViewInject(R.id.dateAfternoon)
	private CheckBox dateAfternoon;
	
	@ViewInject(R.id.dateMorning)
	private CheckBox dateMorning;
	
	@ViewInject(R.id.dateNight)
	private CheckBox dateNight;
	
	@ViewInject(R.id.dateNotLimited)
	private CheckBox dateNotLimited;
	
	/**
	 * Screen width in pixels, read in onCreate; each patient radio button is given a third of it,
	 * so rows hold about three names.
	 */
	private int width;
	
	/**
	 * Tomorrow at the time of day the screen was created; it is the earliest selectable day and
	 * the base of the booking window.
	 */
	private Calendar now;
	
	/**
	 * Starts as a copy of now and moves one day per arrow press, so its time-of-day fields always
	 * stay equal to those of now.
	 */
	private Calendar selectedDate;
	
	/**
	 * Number of selectable days counted from now: offsets 0 to 13.
	 */
	private static final int orderDateLength = 14;
	
	private DoctorInfo doctorInfo;
	
	/**
	 * Stays null until a loaded patient list has at least one entry, and addOrder refuses to
	 * submit while it is null.
	 */
	private String patientGuid;
	
	private String serviceGuid;
	
	private double servicePrice;
	
	private String serviceTitle;
	
	private int serviceType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom-title feature must be requested before setContentView, and setFeatureInt must
		// run after it, or the title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// 定制标题能使用的背景
		setContentView(R.layout.add_doctor_order);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		// Binds the @ViewInject fields and @OnClick methods, so no view can be touched before this
		// call.
		ViewUtils.inject(this);
		
		now = Calendar.getInstance();
		now.add(Calendar.DAY_OF_MONTH, 1);
		
		selectedDate = (Calendar) now.clone();
		
		// Needs both the injected date views and selectedDate, which is why it runs after inject
		// and after the clone.
		setDateDisplay();

		Intent intent = getIntent();
		
		// The type defaults to 1. Types 1 and 2 pick different title strings, and any other value
		// leaves the title as the layout sets it.
		int type = intent.getIntExtra("type", 1);
		
		if (type == 1)
			titleText.setText(R.string.phone_order_count_label);
		else if (type == 2)
			titleText.setText(R.string.video_order_count_label);
		
		backText.setVisibility(View.VISIBLE);
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		
		doctorInfo = intent.getParcelableExtra("doctorInfo");
		
		doctorName.setText(doctorInfo.getDisplayName());
		certification.setText(doctorInfo.getCertification());
		hospitalName.setText(doctorInfo.getHospitalName());
		deptName.setText(doctorInfo.getDepartmentName());
		
		SpannableString ss = new SpannableString("如您不熟悉网络操作,可拨打:400-555-0100\n由客服人员替您完成申请");
		// Offsets 0 to 14 and 26 to 38 of the hint are drawn black, and the hotline number between
		// 14 and 26 is drawn orange. The offsets are tied to this exact text, so they must change
		// with it.
		ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 14, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.BLACK), 26, 38, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.rgb(253, 125, 64)), 14, 26, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		systemHint.setText(ss);
		
		String iconPath = doctorInfo.getIconPath();
		
		if (iconPath == null || iconPath.length() <= 0) {
			// With no icon path, gender 2 gets the female placeholder and every other value gets
			// the male one.
			if (doctorInfo.getGender() == 2)
				doctorIcon.setImageResource(R.drawable.doctor_icon_female);
			else
				doctorIcon.setImageResource(R.drawable.doctor_icon_male);
		} else {
			// A path with no "http" anywhere is treated as relative and gets the image host
			// prepended.
			if (iconPath.indexOf("http") == -1)
				iconPath = "http://img.healthcare.example" + iconPath;
			
			// Collapses the first doubled slash after the scheme's slashes, for example "//h//p"
			// becomes "//h/p"; a string with no second "//" is left unchanged.
			iconPath = iconPath.replaceAll("(//)(.*?)(\\1)(.*?)", "$1$2/$4");
			
			DownloadImageTask task = new DownloadImageTask(doctorIcon);
			task.execute(iconPath);
		}
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		final Parcelable[] serviceList = intent.getParcelableArrayExtra("serviceList");
		
		final List<RadioButton> rbList = new ArrayList<RadioButton>();
		
		// Each service gets an inflated row. The rows are separate layouts rather than one
		// RadioGroup, so single selection is enforced by hand below.
		for (int i = 0; i < serviceList.length; i++) {
			ServiceInfo serviceInfo = (ServiceInfo) serviceList[i];
			
			View view = inflater.inflate(R.layout.doctor_service_item, null);
			TextView serviceTitleTv = (TextView) view.findViewById(R.id.serviceTitle);
			serviceTitleTv.setText(serviceInfo.getTitle());
			TextView servicePriceTv = (TextView) view.findViewById(R.id.servicePrice);
			servicePriceTv.setText(String.valueOf(serviceInfo.getPrice()));
			servicePriceTv.setTextColor(Color.rgb(253, 125, 64));
			TextView serviceIntro = (TextView) view.findViewById(R.id.serviceIntro);
			serviceIntro.setText(String.valueOf(serviceInfo.getRemark()));
			
			final RadioButton rb = (RadioButton) view.findViewById(R.id.doctorServiceRadio);
			
			// The first service starts selected and fills the service fields. With an empty array
			// they stay null or zero.
			if (i == 0) {
				rb.setChecked(true);
				serviceGuid = serviceInfo.getGuid();
				servicePrice = serviceInfo.getPrice();
				serviceTitle = serviceInfo.getTitle();
				serviceType = serviceInfo.getType();
			}
			
			rbList.add(rb);
			
			LinearLayout serviceLayout = (LinearLayout) view.findViewById(R.id.serviceLayout);
			serviceLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicking anywhere on the row forwards to the radio button, so the same
					// listener added in the next loop handles both.
					rb.performClick();
				}
			});
				
			doctorServiceLayout.addView(view);
		}
		
		for (RadioButton rb : rbList) {
			rb.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Unchecks every other button and copies the clicked one's service. The list
					// index matches the serviceList index because both were filled in the same
					// order.
					for (RadioButton rb : rbList) {
						if (v != rb)
							rb.setChecked(false);
						else {
							rb.setChecked(true);
							ServiceInfo serviceInfo = (ServiceInfo) serviceList[rbList.indexOf(rb)];
							serviceGuid = serviceInfo.getGuid();
							servicePrice = serviceInfo.getPrice();
							serviceTitle = serviceInfo.getTitle();
							serviceType = serviceInfo.getType();
						}
					}
				}
			});
		}
		
		searchPatientList();
		
		// Checking "not limited" clears the three periods. Clearing them fires the shared listener
		// with false, which does nothing, so the two listeners never loop.
		dateNotLimited.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					dateMorning.setChecked(false);
					dateAfternoon.setChecked(false);
					dateNight.setChecked(false);
				}
			}
		});
		
		OnCheckedChangeListener listener = new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					dateNotLimited.setChecked(false);
			}
		};
		
		dateMorning.setOnCheckedChangeListener(listener);
		dateAfternoon.setOnCheckedChangeListener(listener);
		dateNight.setOnCheckedChangeListener(listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The only activity started for a result is the add-patient screen, so requestCode is not
		// checked; any OK result reloads the list.
		if (resultCode == Activity.RESULT_OK) {
			searchPatientList();
		}
	}

	@OnClick(R.id.systemHint)
	public void dial(View v) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(R.string.dial_confirm);
		
		builder.setTitle(R.string.tips);
		
		builder.setPositiveButton(R.string.button_sure, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:4005550100"));
						startActivity(intent);
					}
				});
		
		builder.setNegativeButton(R.string.cancel_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		builder.create().show();
	}
	
	private void searchPatientList() {
		// The dialog is passed to BaseRequestCallBack, which is expected to close it when the
		// request finishes.
		ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_search_patient), true, false);
		
		// Fetches at most the first 100 patients of the logged-in user.
		String url = "https://api.healthcare.example/api" + "/user/patient/list" 
				+ "?firstIndex=0&pageSize=100" 
				+ "&userGuid=" + LoginCallBack.userInfo.getGuid();
		
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url,
				new BaseRequestCallBack(this, dialog) {

			@Override
			protected void processResult(JSONObject jsonObj) {
				// Removes the old buttons first, so a reload after adding a patient does not
				// duplicate names.
				patientListLayout.removeViews(0, patientListLayout.getChildCount());
				try {
					JSONArray patientData = jsonObj.getJSONObject("data").getJSONArray("data");
					
					final List<PatientInfo> patientList = new ArrayList<PatientInfo>();
					final List<RadioButton> rbList = new ArrayList<RadioButton>();
					
					for (int i = 0; i < patientData.length(); i++) {
						PatientInfo patient = JsonUtils.json2Java(PatientInfo.class, patientData.getJSONObject(i).toString());
						
						patientList.add(patient);
						
						RadioButton radioButton = (RadioButton) LayoutInflater.from(getActivity()).inflate(R.layout.radio_button, null);
						radioButton.setWidth(width / 3);
						radioButton.setText(patient.getRealname());
						radioButton.setTextColor(getActivity().getResources().getColor(R.color.black));
						patientListLayout.addView(radioButton, i);
						
						// The first patient is preselected and becomes patientGuid. With an empty
						// array no button is added and patientGuid is not touched.
						if (i == 0) {
							radioButton.setChecked(true);
							
							patientGuid = patient.getGuid();
						}
						
						rbList.add(radioButton);
					}
					
					for (RadioButton rb : rbList) {
						rb.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Same manual single selection as the service rows. patientList
								// and rbList are filled in step, so an index in one matches the
								// other.
								for (RadioButton rb : rbList) {
									if (v != rb)
										rb.setChecked(false);
									else {
										rb.setChecked(true);
										PatientInfo patientInfo = patientList.get(rbList.indexOf(rb));
										patientGuid = patientInfo.getGuid();
									}
								}
							}
						});
					}
				} catch (JSONException e) {
					LogUtils.e("parse patient data error", e);
				}
			}
		});
	}
	
	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}
	
	@OnClick(R.id.previousDay)
	public void previousDay(View v) {
		// A Calendar is lenient by default, so day 0 rolls back to the last day of the previous
		// month.
		selectedDate.set(Calendar.DAY_OF_MONTH, selectedDate.get(Calendar.DAY_OF_MONTH) - 1);
		setDateDisplay();
		nextDay.setVisibility(View.VISIBLE);
		
		// An exact compareTo match is reliable here because both calendars differ only in whole
		// days, so reaching now hides the back arrow.
		if (selectedDate.compareTo(now) == 0)
			previousDay.setVisibility(View.INVISIBLE);
	}
	
	@OnClick(R.id.nextDay)
	public void nextDay(View v) {
		selectedDate.add(Calendar.DAY_OF_MONTH, 1);
		setDateDisplay();
		previousDay.setVisibility(View.VISIBLE);
		
		// Whole days since now, for example 13 after thirteen presses, which equals
		// orderDateLength - 1 and hides the forward arrow, the last of the 14 days.
		long mSecond = selectedDate.getTimeInMillis() - now.getTimeInMillis();
		
		long day = mSecond / (1000 * 60 * 60 * 24);
		
		if (day == (orderDateLength - 1))
			nextDay.setVisibility(View.INVISIBLE);
	}
	
	@OnClick(R.id.addPatient)
	public void addPatient(View v) {
		Intent intent = new Intent();
		intent.setClass(this, UpdatePatientActivity.class);
		startActivityForResult(intent, 0);
	}
	
	private void setDateDisplay() {
		dayOfDate.setText(String.valueOf(selectedDate.get(Calendar.DAY_OF_MONTH)));
		// Calendar.MONTH is zero-based, hence the +1 before the month suffix.
		monthOfDate.setText(String.valueOf(selectedDate.get(Calendar.MONTH) + 1) + "月");
		yearOfDate.setText(String.valueOf(selectedDate.get(Calendar.YEAR)));
	}
	
	@OnClick(R.id.addOrderButton)
	public void addOrder(View v) {
		
		// No patient selected means the list was empty or still loading, so the order is not
		// built.
		if (patientGuid == null) {
			Toast.makeText(getApplicationContext(), R.string.no_patient, Toast.LENGTH_LONG).show();
		} else {
			final OrderInfo order = new OrderInfo();
			order.setPatientGuid(patientGuid);
			order.setDoctorGuid(doctorInfo.getGuid());
			order.setUserGuid(LoginCallBack.userInfo.getGuid());
			order.setServiceGuid(serviceGuid);
			order.setPrice(servicePrice);
			order.setDescription(contentText.getText().toString());
			
			String year = String.valueOf(selectedDate.get(Calendar.YEAR));
			String month = String.valueOf(selectedDate.get(Calendar.MONTH) + 1);
			String date = String.valueOf(selectedDate.get(Calendar.DAY_OF_MONTH));
			
			// Builds year-month-day without zero padding, for example 2 March gives "Y-3-2". "Not
			// limited" excludes the periods; otherwise each checked period is appended in morning,
			// afternoon, night order, and none checked leaves the bare date.
			StringBuffer orderDate = new StringBuffer(year).append("-")
					.append(month).append("-").append(date);
			
			if (dateNotLimited.isChecked())
				orderDate.append(" 不限");
			else {
				if (dateMorning.isChecked())
					orderDate.append(" 上午");
				
				if (dateAfternoon.isChecked())
					orderDate.append(" 下午");
				
				if (dateNight.isChecked())
					orderDate.append(" 晚上");
			}
			
			order.setOrderTime(orderDate.toString());
			
			order.setType(serviceType);
			
			String url = "https://api.healthcare.example/api" + "/order";
			ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_save_order), true, false);
			
			JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url, JsonUtils.java2Json(order),
					new BaseRequestCallBack(this, dialog) {

						@Override
						protected void processResult(JSONObject jsonObj) {
							
							try {
								// Only returnCode 0 continues. The server-assigned guid and
								// orderID, plus display-only doctor name and service title, are
								// added before the order goes to PayActivity; any other code
								// leaves the user on this screen.
								if (jsonObj.getInt("returnCode") == 0) {
									JSONObject orderObj = jsonObj.getJSONObject("data");
									
									order.setGuid(orderObj.getString("guid"));
									order.setOrderID(orderObj.getString("orderID"));
									order.setDoctorName(doctorInfo.getDisplayName());
									order.setServiceTitle(serviceTitle);
									
									Intent intent = new Intent(DoctorOrderAddActivity.this, PayActivity.class);
									Bundle data = new Bundle();
									data.putParcelable("orderInfo", order);
									intent.putExtras(data);
									
									startActivity(intent);
									
									// Finishing removes this screen from the back stack, so
									// leaving the payment screen does not return to a form already
									// submitted.
									finish();
								}
							} catch (Exception e) {
								LogUtils.e("parse add order data error", e);
							}
						}
					});
		}
	}
}
