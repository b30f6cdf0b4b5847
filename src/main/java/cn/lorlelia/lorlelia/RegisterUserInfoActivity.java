/*
 * Collects profile data (name, gender, birthday, department, sickness and an optional avatar) and
 * posts it to the user update endpoint. The screen runs in two modes, chosen by the "isUpdate"
 * extra. In register mode, a successful save continues to login, and "nextTime" skips the profile
 * and logs in right away. In update mode, existing values are fetched first, and a successful save
 * updates the local database and the logged-in user object, then finishes with result code 100.
 * The avatar comes from the gallery or the camera, passes through a 1:1 crop, and is saved to a
 * file; it is uploaded before the profile POST.
 */
package cn.lorlelia.lorlelia;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.components.SelectPicPopupWindow;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.lorlelia.utils.DBUtils;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;
import cn.lorlelia.lorlelia.utils.PicUtils;
import cn.lorlelia.lorlelia.utils.Utils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserInfoActivity extends BaseActivity {
	@ViewInject(R.id.backText)
	private TextView backText;
	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.nextTime)
	private TextView nextTime;
	@ViewInject(R.id.userName)
	private EditText userName;
	@ViewInject(R.id.genderMale)
	private RadioButton genderMale;
	@ViewInject(R.id.genderFemale)
	private RadioButton genderFemale;
	@ViewInject(R.id.userAge)
	private EditText userAge;
	@ViewInject(R.id.department)
	private EditText departmentText;
	@ViewInject(R.id.sickness)
	private EditText sicknessText;
	@ViewInject(R.id.userImg)
	private ImageView userIcon;
	@ViewInject(R.id.topLayout)
	private LinearLayout topLayout;
	
	/**
	 * Intent extras and state shared across callbacks: userGuid keys every request, password and
	 * phoneNum are used only by login, picPath is set once a cropped avatar has been saved, and
	 * isUpdate picks the mode.
	 */
	private String userGuid;
	private String password;
	private String phoneNum;
	private String picPath;
	private boolean isUpdate;
	
	/**
	 * mMonth is zero-based (January = 0), matching Calendar and DatePickerDialog; only
	 * updateDateDisplay adds 1 for display.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.register_user_info);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        ViewUtils.inject(this);
        
        titleText.setText(R.string.register_user_info);
        backText.setVisibility(View.VISIBLE);
        
        userGuid = this.getIntent().getStringExtra("userGuid");
        password = this.getIntent().getStringExtra("password");
        phoneNum = this.getIntent().getStringExtra("phoneNum");
        isUpdate = this.getIntent().getBooleanExtra("isUpdate", false);

        // Update mode hides the avatar picker and the skip link, and requests the current profile
        // with type=1 to fill in the form.
        if (isUpdate) {
        	// 隐藏注册按钮
        	userIcon.setVisibility(View.GONE);
        	nextTime.setVisibility(View.GONE);
        	StringBuffer url = new StringBuffer("http://api.rxcare.example/")
        		.append("api/user/").append(userGuid).append("?type=1");
        	JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url.toString(), new BaseRequestCallBack(this) {
				protected void processResult(JSONObject jsonObj) {
					try {
						// 设置初始值
						UserInfo userInfo = JsonUtils.json2Java(UserInfo.class, jsonObj.getJSONObject("data").toString());
						userName.setText(userInfo.getRealName());
						departmentText.setText(userInfo.getDepartment());
						sicknessText.setText(userInfo.getSickness());
						// Gender 2 checks female; any other value, including a missing one, checks
						// male.
						if (userInfo.getGender() == 2) {
							genderMale.setChecked(false);
							genderFemale.setChecked(true);
						} else {
							genderMale.setChecked(true);
							genderFemale.setChecked(false);
						}
						String birthday = userInfo.getAge();
						// The birthday is read from the age field as "year-month-day"; for example
						// "1990-05-07" gives mYear 1990, mMonth 4 and mDay 7. Any other shape
						// leaves the date unchanged, and a non-numeric part throws
						// NumberFormatException, which this catch does not handle.
						if (birthday != null && birthday.split("-").length == 3) {
							mYear = Integer.parseInt(birthday.split("-")[0]);
							mMonth = Integer.parseInt(birthday.split("-")[1]) - 1;
							mDay = Integer.parseInt(birthday.split("-")[2]);
							updateDateDisplay();
						}
					} catch (JSONException e) {
						LogUtils.e("get user info error", e);
					}
				}
			});
        }
        
        // Sets today's date as the default; these fields are written on the UI thread, so a
        // profile response handled later will overwrite them.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // 显示缺省日期
        updateDateDisplay();
	}
	
	@OnClick(R.id.userAge)
	public void choseAge(View v) {
		// Opens the picker on the currently held date, so it reflects either the default or the
		// loaded birthday.
		Dialog dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		dialog.show();
	}
	
	@OnClick(R.id.userImg)
	public void uploadIcon(View v) {
		SelectPicPopupWindow dialog = new SelectPicPopupWindow(this);
		// Gallery pick uses request code 2; the returned content URI is passed to the crop step in
		// onActivityResult.
		dialog.setPickPhotoListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();  
		        intent.setType("image/*");  
		        intent.setAction(Intent.ACTION_GET_CONTENT);
		        startActivityForResult(intent, 2);
		        dialog.dismiss();
			}
		});
		dialog.setTakePhotoListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 调用android的相机
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to a fixed external-storage file, and case 1 of
				// onActivityResult reopens that same path, so both places must use the same name.
				Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, 1);
			    dialog.dismiss();
			}
		});
		dialog.showAtLocation(topLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDateDisplay();
		}
	};
	
	private void updateDateDisplay() {
		// Zero-pads month and day to two digits: mMonth 4 and mDay 7 give "1990-05-07", while
		// mMonth 10 and mDay 12 give "1990-11-12". Save sends this text as the age.
		userAge.setText(new StringBuilder().append(mYear).append("-").append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("-").append((mDay < 10) ? "0" + mDay : mDay));
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 is the camera, 2 is the gallery, 3 is the crop result. Both 1 and 2
        // lead into the crop, so the avatar is set only from case 3.
        if (resultCode == RESULT_OK) {
        	switch (requestCode) {
        		case 1: {
        			startPhotoZoom(Uri.fromFile(new File(Environment
                            .getExternalStorageDirectory(), "image.jpg")));
        			break;
        		}
        		case 2: {
        			if (data != null) {
        				startPhotoZoom(data.getData());
        			}
        			break;
        		}
        		case 3: {
        			// With return-data requested, the cropped bitmap arrives in the "data" extra
        			// and is written to "userIcon.jpg"; its path becomes picPath, which gates the
        			// upload in saveUserInfo.
        			Bundle bundle = data.getExtras();  
        	        if (bundle != null) {  
        	            Bitmap photo = bundle.getParcelable("data");
        	            picPath = PicUtils.savePicture(this, "userIcon.jpg", photo);
        	        }
        	        
        	     // 把返回数据显示在iv控件上  
                	if (picPath != null) {
                		Bitmap bitmap = Utils.getDiskBitmap(picPath);
                		if (bitmap != null) {
                			userIcon.setImageBitmap(bitmap);
                		}
                	}
                	break;
        		}
        	}  
        }
        // Called for every result, including cancelled ones, after any local handling.
        super.onActivityResult(requestCode, resultCode, data);  
    }  
    
    private void startPhotoZoom(Uri uri) {  
        // Asks the system crop activity for a square 300x300 crop and returns it as inline data
        // under request code 3.
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(uri, "image/*");  
        // 设置裁剪  
        intent.putExtra("crop", "true");  
        // aspectX,aspectY宽高比例  
        intent.putExtra("aspectX", 1);  
        intent.putExtra("aspectY", 1);  
        // outputX,outputY为裁剪图片宽高  
        intent.putExtra("outputX", 300);  
        intent.putExtra("outputY", 300);  
        intent.putExtra("return-data", true);  
        startActivityForResult(intent, 3);  
    }
    
    @OnClick(R.id.nextTime)
    public void login(View v) {
    	// Logs in with the phone number and password from the intent, as type 1; the click view is
    	// not used, so save can call this with null.
    	String url = "https://api.rxcare.example/" + "api/user/login";
    	
    	// If building the JSON fails, jsonStr stays null and that null is still sent as the body.
    	String jsonStr = null;
    	try {
	    	JSONObject jsonObj = new JSONObject();
	    	jsonObj.put("phoneNum", phoneNum);
	    	jsonObj.put("password", password);
	    	jsonObj.put("type", 1);
	    	jsonStr = jsonObj.toString();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
    	
		ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_login), true,false);
		// The password and progress dialog are handed to LoginCallBack, which handles the
		// response.
		LoginCallBack callBack = new LoginCallBack(this);
		callBack.setPassword(password);
		callBack.setProgressDialog(dialog);
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url, jsonStr, callBack);
    }
    
    @OnClick(R.id.nextButton)
    public void saveUserInfo(View v) {
		// Non-cancelable progress dialog that is passed to save, and dismissed there when
		// validation fails.
		final ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_save_user_info), true, false);
		
		// If an avatar was saved, it is uploaded as multipart field "file" with signed parameters
		// first, and the profile is saved after that.
		if (picPath != null) {
			RequestParams params = JkHttpUtils.getSignParameter();
			params.addBodyParameter("file", new File(picPath));
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.rxcare.example/" + "api/userIcon/" + userGuid + "?type=1", params, new RequestCallBack<String>() {
				// An upload failure only shows a toast, and the profile is still saved.
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(RegisterUserInfoActivity.this, R.string.icon_upload_failed, Toast.LENGTH_SHORT).show();
					save(dialog);
				}
				
				public void onSuccess(ResponseInfo<String> responseInfo) {
					save(dialog);
				}
			});
		} else {
			save(dialog);
		}
	}
    
    private void save(final ProgressDialog dialog) {
    	String name = userName.getText().toString();
		String age = userAge.getText().toString();
		String department = departmentText.getText().toString();
		String sickness = sicknessText.getText().toString();
		// Gender is sent as 1 unless the female button is checked, in which case it is 2.
		String gender = "1";
		if (genderFemale.isChecked()) {
			gender = "2";
		}
		
		// All four text fields are required; an empty one shows a toast, dismisses the progress
		// dialog and sends nothing.
		if (name == null || name.length() == 0 || 
				age == null || age.length() == 0 ||
				department == null || department.length() == 0 ||
				sickness == null || sickness.length() == 0) {
			Toast.makeText(this, getResources().getText(R.string.input_required), Toast.LENGTH_LONG).show();
			dialog.dismiss();
			return;
		}
		
		// The request always carries type 1 and the birthday text from userAge as the age.
		final UserInfo userInfo = new UserInfo();
		userInfo.setGuid(userGuid);
		userInfo.setAge(age);
		userInfo.setRealName(name);
		userInfo.setGender(Integer.parseInt(gender));
		userInfo.setType(1);
		userInfo.setDepartment(department);
		userInfo.setSickness(sickness);
		
		try {
			StringBuffer url = new StringBuffer("http://api.rxcare.example/").append("api/user/update");
			JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, url.toString(), JsonUtils.java2Json(userInfo), new BaseRequestCallBack(this, dialog) {
				@Override
				protected void processResult(JSONObject jsonObj) {
					// Register mode ignores the response body and logs in right away.
					if (!isUpdate) {
						// 下次再说
						login(null);
					} else {
						try {
							// Only the REAL_NAME and GENDER columns of the local record are
							// written; department, sickness and age are not stored locally.
							DBUtils.db.update(userInfo, "REAL_NAME", "GENDER");
						} catch (DbException e) {
							LogUtils.e("update user info error", e);
						}
						
						// Keeps the in-memory logged-in user in step with the saved name and
						// gender, so other screens show the new values without logging in again.
						LoginCallBack.userInfo.setRealName(userInfo.getRealName());
						LoginCallBack.userInfo.setGender(userInfo.getGender());
						// Result code 100 tells the caller that the profile was changed.
						setResult(100);
						finish();
					}
				}
			});
		} catch (Exception e) {
			LogUtils.e("update user info error", e);
		}
	}
	
	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}
}
