/*
 * Shows a doctor's certification profile from a DoctorInfo parcel passed in the intent under
 * "doctorInfo". The fields shown are name, certificate, hospital, introduction, achievements,
 * education, specialty and avatar. The hospital name is underlined and clickable. A click copies
 * the hospital's guid and name into preferences and opens HospitalDetailActivity.
 */
package cn.lorlelia.lorlelia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.lorlelia.utils.ImageLoader;
import cn.lorlelia.lorlelia.utils.SharedPreferenceUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 专家认证信息
 * 
 *
 */
@SuppressLint("InflateParams")
public class DoctorAuthInfoActivity extends BaseActivity {

	/**
	 * 医生姓名
	 */
	@ViewInject(R.id.doctorName)
	private TextView doctorName;
	
	/**
	 * Filled in onCreate from the doctor's icon path, or a gender-based default image.
	 */
	@ViewInject(R.id.doctorIcon)
	private ImageView doctorIcon;

	/**
	 * 认证证书
	 */
	@ViewInject(R.id.certification)
	private TextView certification;
	
	/**
	 * 所属医院
	 */
	@ViewInject(R.id.hospitalName)
	private TextView hospitalName;	
	
	/**
	 * 个人简介
	 */
	@ViewInject(R.id.introduction)
	private TextView introduction;
	
	/**
	 * 个人成就
	 */
	@ViewInject(R.id.authAchievments)
	private TextView authAchievments;
	
	/**
	 * 教育背景
	 */
	@ViewInject(R.id.authEdu)
	private TextView authEdu;
	
	/**
	 * 专长
	 */
	@ViewInject(R.id.authSpeciality)
	private TextView authSpeciality;
	
	/**
	 * 标题控件
	 */
	@ViewInject(R.id.titleText)
	private TextView titleText;
	/**
	 * 返回上一页控件
	 */
	@ViewInject(R.id.backText)
	private TextView backText;
	
	/**
	 * Set in onCreate and read again by showHospital when the hospital name is tapped.
	 */
	private DoctorInfo doctorInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView( R.layout.doctor_auth_info );
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		ViewUtils.inject( this );

		titleText.setText( R.string.doctor_auth );
		backText.setVisibility( View.VISIBLE );
		// The extra must be present; if it is missing, the next line throws on the null value.
		doctorInfo = ( DoctorInfo )getIntent().getParcelableExtra( "doctorInfo" );
		doctorName.setText( doctorInfo.getDisplayName() );
		certification.setText( doctorInfo.getCertification() );
		// The u tag only underlines the name, marking it as the link that showHospital handles.
		hospitalName.setText( Html.fromHtml( "<u>" + doctorInfo.getHospitalName() + "</u>" ) );
		introduction.setText(doctorInfo.getIntroduction());
		authAchievments.setText(doctorInfo.getAuthAchievements());
		authEdu.setText(doctorInfo.getAuthEdu());
		authSpeciality.setText(doctorInfo.getAuthSpeciality());

		ImageLoader imgLoader = new ImageLoader(this);
		// 医生头像
		String iconPath = doctorInfo.getIconPath();
		int defaultImg = R.drawable.doctor_icon_male;
		// Gender 2 selects the female default icon; any other value keeps the male one.
		if ( doctorInfo.getGender() == 2 ) {
			defaultImg = R.drawable.doctor_icon_female;
		}
		if ( iconPath != null && iconPath.length() > 0 ) {
			if ( iconPath.indexOf( "http" ) == -1 ) {
				iconPath = "http://img.clinic-app.example" + iconPath;
			}
			// 兼容处理
			iconPath = iconPath.replaceAll( "(//)(.*?)(\\1)(.*?)", "$1$2/$4" );
		}
		imgLoader.displayImage(iconPath, doctorIcon, defaultImg);
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}

	
	/**
	 * 查看医院信息
	 */
	@OnClick(R.id.hospitalName)
	public void showHospital( View v ) {
		// Writes the same keys DepartmentListActivity2 reads for its hospital header and
		// department query.
		SharedPreferenceUtils.setParam(this, "hospitalGuid" , doctorInfo.getHospitalGuid() );
		SharedPreferenceUtils.setParam(this, "hospitalName" , doctorInfo.getHospitalName() );
		
		Intent itent = new Intent( this , HospitalDetailActivity.class );
		startActivity(itent);
	}
	
}
