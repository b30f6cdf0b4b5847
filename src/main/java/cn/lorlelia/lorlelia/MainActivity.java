/*
 * Home screen with a tab bar. The home and user-center tabs switch panels in place, while the
 * doctor and hospital tabs open separate screens. On create it starts location lookup through the
 * shared LocationListener. It fills the hot-city and hot-department grids from lists already
 * parsed by the XML handlers, then selects a tab given by intent extras. The user panel is
 * refreshed on every resume and whenever a child screen returns result code 100. Changing the
 * avatar chains three result requests: pick (2) or capture (1), then crop (3), then save and
 * upload.
 */
package cn.lorlelia.lorlelia;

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
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlelia.lorlelia.callback.LocationListener;
import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.components.SelectPicPopupWindow;
import cn.lorlelia.lorlelia.data.DepartmentInfo;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.lorlelia.task.UploadIconTask;
import cn.lorlelia.lorlelia.utils.CityXMLContentHandler;
import cn.lorlelia.lorlelia.utils.HotDeptXMLContentHandler;
import cn.lorlelia.lorlelia.utils.PicUtils;
import cn.lorlelia.lorlelia.utils.SharedPreferenceUtils;
import cn.lorlelia.lorlelia.utils.Utils;

import com.baidu.location.LocationClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;

public class MainActivity extends BaseExistActivity implements View.OnClickListener {

	/**
	 * Tab view ids. The showIndex extra indexes into this array.
	 */
	private static final int[] TABS = { R.id.homeTab, R.id.famousDoctorTab, R.id.networkHospitalTab, R.id.userCenterTab };

	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.homeLayout)
	private View homeLayout;
	@ViewInject(R.id.userCenterLayout)
	private View userCenterLayout;
	@ViewInject(R.id.locationText)
	private TextView locationText;
	@ViewInject(R.id.hotCityLayout)
	private GridLayout hotCityLayout;
	@ViewInject(R.id.hotDeptLayout)
	private GridLayout hotDeptLayout;
	@ViewInject(R.id.loginEntry)
	private TextView loginEntry;
	@ViewInject(R.id.userInfoLayout)
	private LinearLayout userInfoLayout;
	@ViewInject(R.id.userEntriesLayout)
	private LinearLayout userEntriesLayout;
	@ViewInject(R.id.userImg)
	private ImageView userImg;
	@ViewInject(R.id.userName)
	private TextView userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main_tabs);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		ViewUtils.inject(this);

		// 定位当前城市
		locationText.setText((String) SharedPreferenceUtils.getParam(this, "city", ""));
		// The singleton listener is given this screen's context, client and label before the
		// client starts. The hospital list later reads its coordinates from the same instance.
		LocationClient client = new LocationClient(getApplicationContext());
		LocationListener listener = LocationListener.getInstance();
		listener.setContext(this);
		listener.setClient(client);
		listener.setLocationText(locationText);
		client.registerLocationListener(listener);
		client.start();

		// 热门城市
		for (final String city : CityXMLContentHandler.cityList) {
			addItem(hotCityLayout, city).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Choosing a hot city overwrites the stored city that the hospital search
					// reads.
					SharedPreferenceUtils.setParam(MainActivity.this, "city", city);
					locationText.setText(city);
				}
			});
		}

		// 热门科室
		for (final DepartmentInfo dept : HotDeptXMLContentHandler.deptList) {
			addItem(hotDeptLayout, dept.getDisplayName()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, DoctorListActivity.class);
					// The department guid goes in as departmentType, which the doctor list
					// resolves through its top-department map.
					intent.putExtra("departmentType", dept.getGuid());
					startActivityForResult(intent, 0);
				}
			});
		}

		for (int tab : TABS) {
			findViewById(tab).setOnClickListener(this);
		}
		// If present, showPage names a view id directly. Otherwise showIndex (default 0) picks
		// from TABS, so an intent with no extras selects the home tab.
		int index = getIntent().getIntExtra("showIndex", 0);
		// Calling onClick directly reuses the tab switching. For the doctor or hospital tab this
		// immediately opens that screen.
		onClick(findViewById(getIntent().getIntExtra("showPage", TABS[index])));
	}

	private TextView addItem(GridLayout layout, String text) {
		// Inflating with the parent but not attaching gives the grid's layout params; addView then
		// attaches the item.
		TextView item = (TextView) getLayoutInflater().inflate(R.layout.main_grid_item, layout, false);
		item.setText(text);
		layout.addView(item);
		return item;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The user panel is redrawn on each resume so that a login or logout done on another
		// screen shows up.
		showUser();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Tabs that open another screen return early and leave the panels and tab colours
		// unchanged.
		if (id == R.id.famousDoctorTab) {
			startActivityForResult(new Intent(this, FamousDoctorActivity.class), 0);
			return;
		}
		if (id == R.id.networkHospitalTab) {
			startActivityForResult(new Intent(this, NetworkHospitalActivity.class), 0);
			return;
		}
		// Any other id, such as the home tab or a view passed via showPage, shows the home panel.
		boolean userCenter = id == R.id.userCenterTab;
		homeLayout.setVisibility(userCenter ? View.GONE : View.VISIBLE);
		userCenterLayout.setVisibility(userCenter ? View.VISIBLE : View.GONE);
		titleText.setText(userCenter ? R.string.tab_user_center : R.string.tab_home);
		for (int tab : TABS) {
			((TextView) findViewById(tab)).setTextColor(getResources().getColor(tab == id ? R.color.blue : R.color.black));
		}
	}

	private void showUser() {
		UserInfo user = LoginCallBack.userInfo;
		loginEntry.setVisibility(user == null ? View.VISIBLE : View.GONE);
		userInfoLayout.setVisibility(user == null ? View.GONE : View.VISIBLE);
		userEntriesLayout.setVisibility(user == null ? View.GONE : View.VISIBLE);
		if (user == null) {
			return;
		}
		// The phone number is used when no real name is set.
		userName.setText(user.getRealName() != null ? user.getRealName() : user.getPhoneNum());
		// Prefers the locally saved avatar file. When there is no path or the file can't be read,
		// it falls back to a gendered default image.
		Bitmap bm = user.getLocalPath() == null ? null : Utils.getDiskBitmap(user.getLocalPath());
		if (bm != null) {
			userImg.setImageBitmap(bm);
		} else {
			userImg.setImageResource(user.getGender() == 2 ? R.drawable.user_icon_female : R.drawable.user_icon_male);
		}
	}

	@OnClick(R.id.hospitalEntry)
	public void showHospitals(View v) {
		startActivityForResult(new Intent(this, HospitalListActivity.class), 0);
	}

	@OnClick(R.id.loginEntry)
	public void login(View v) {
		startActivityForResult(new Intent(this, LoginActivity.class), 0);
	}

	@OnClick(R.id.userImg)
	public void changeIcon(View v) {
		final SelectPicPopupWindow dialog = new SelectPicPopupWindow(this);
		dialog.setPickPhotoListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request 2: pick an existing image from the gallery.
				startActivityForResult(intent, 2);
				dialog.dismiss();
			}
		});
		dialog.setTakePhotoListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Request 1: the camera writes to a fixed file on external storage, and the result
				// handler reads that same path back.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg")));
				startActivityForResult(intent, 1);
				dialog.dismiss();
			}
		});
		dialog.showAtLocation(userCenterLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 100 is checked before RESULT_OK and whatever the request code was, so any child
		// returning it refreshes the user panel.
		if (resultCode == 100) {
			showUser();
		} else if (resultCode == RESULT_OK) {
			// Both capture and pick feed the crop step. The crop result (request 3) is then saved
			// and uploaded.
			if (requestCode == 1) {
				startPhotoZoom(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg")));
			} else if (requestCode == 2 && data != null) {
				startPhotoZoom(data.getData());
			} else if (requestCode == 3 && data != null && data.getExtras() != null) {
				// The crop returns the bitmap inline under the data extra, because return-data is
				// set to true.
				Bitmap photo = data.getExtras().getParcelable("data");
				String picPath = PicUtils.savePicture(this, "userIcon.jpg", photo);
				if (picPath != null) {
					ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_upload_icon), true, false);
					// The saved file path and the user guid go to the upload task, which also
					// receives the progress dialog.
					new UploadIconTask(this, dialog).execute(picPath, LoginCallBack.userInfo.getGuid());
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startPhotoZoom(Uri uri) {
		// Asks for a square crop (1:1) scaled to 300x300. The bitmap comes back in the result,
		// under request 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	@OnClick(R.id.editProfileEntry)
	public void editProfile(View v) {
		Intent intent = new Intent(this, RegisterUserInfoActivity.class);
		intent.putExtra("isUpdate", true);
		// This reads userInfo directly; the entry sits in userEntriesLayout, which showUser
		// displays only when someone is logged in.
		intent.putExtra("userGuid", LoginCallBack.userInfo.getGuid());
		startActivityForResult(intent, 0);
	}

	@OnClick(R.id.changePasswordEntry)
	public void changePassword(View v) {
		startActivityForResult(new Intent(this, UpdatePasswordActivity.class), 0);
	}

	@OnClick(R.id.patientsEntry)
	public void showPatients(View v) {
		startActivityForResult(new Intent(this, PatientListActivity.class), 0);
	}

	@OnClick(R.id.consultsEntry)
	public void showConsults(View v) {
		startActivityForResult(new Intent(this, ConsultListActivity.class), 0);
	}

	@OnClick(R.id.ordersEntry)
	public void showOrders(View v) {
		startActivityForResult(new Intent(this, OrderListActivity.class), 0);
	}

	@OnClick(R.id.prescriptionsEntry)
	public void showPrescriptions(View v) {
		startActivityForResult(new Intent(this, PrescriptionListActivity.class), 0);
	}

	@OnClick(R.id.favoritesEntry)
	public void showFavorites(View v) {
		startActivityForResult(new Intent(this, FavoritesListActivity.class), 0);
	}

	@OnClick(R.id.aboutusEntry)
	public void showAboutus(View v) {
		startActivityForResult(new Intent(this, AboutusActivity.class), 0);
	}
}
