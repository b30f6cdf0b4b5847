/*
 * Shows the departments of the hospital whose guid is stored in shared preferences, as an
 * expandable list. Top-level departments are groups and their sub-departments are children.
 * onCreate attaches an adapter over an empty list and passes it, with the guid, to
 * DepartmentQueryTask. Choosing a child writes its guid and name under departmentGuid and
 * departmentName, then opens DoctorListActivity.
 */
package cn.lorlelia.lorlelia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.lorlelia.lorlelia.adapter.DepartmentListAdapter;
import cn.lorlelia.lorlelia.data.DepartmentInfo;
import cn.lorlelia.lorlelia.data.HospitalInfo;
import cn.lorlelia.lorlelia.task.DepartmentQueryTask;
import cn.lorlelia.lorlelia.utils.SharedPreferenceUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnChildClick;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

/**
 * 科室列表
 * 
 *
 */
@SuppressLint("InflateParams")
public class DepartmentListActivity extends BaseActivity {

	
	/**
	 * 科室列表 控件
	 */
	@ViewInject(R.id.departmentListView)
	private ExpandableListView listView;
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
	 * Created in onCreate and handed to DepartmentQueryTask together with the hospital guid.
	 */
	private DepartmentListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView( R.layout.department_list );
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		ViewUtils.inject( this );
		titleText.setText( R.string.department_list );
		backText.setVisibility( View.VISIBLE );

		adapter = new DepartmentListAdapter( this , new ArrayList<DepartmentInfo>() );
		listView.setAdapter( adapter );
		
		// 隐藏 父节点图标
		listView.setGroupIndicator( null );
		
		// 加载科室列表
		String hospitalGuid = (String) SharedPreferenceUtils.getParam( this , "hospitalGuid" , "" );
		// If no hospital guid has been stored, the task receives an empty string.
		new DepartmentQueryTask( this , adapter ).execute( hospitalGuid );
	}


	/**
	 * 返回前一页
	 * @param v
	 */
	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}
	
	/**
	 * 点击 子节点
	 */
	@OnChildClick(R.id.departmentListView)
	public boolean onChildClick( ExpandableListView adapterView , View v, int groupPosition,
			int childPosition, long id ) {
		
		// The group item is a DepartmentInfo. The child is taken from its sub-department list by
		// childPosition, not from the adapter's getChild.
		DepartmentInfo dept = (DepartmentInfo)adapterView.getExpandableListAdapter().getGroup( groupPosition );
		DepartmentInfo subDept = dept.getSubDepartment().get( childPosition );
		// Both preferences are written before the next screen starts, so DoctorListActivity can
		// read them.
		SharedPreferenceUtils.setParam( this , "departmentGuid" , subDept.getGuid() );
		SharedPreferenceUtils.setParam( this , "departmentName" , subDept.getDisplayName() );
		
		Intent intent = new Intent();
		intent.setClass( this , DoctorListActivity.class );
		startActivityForResult( intent , 0 );
		
		// Returning true marks the child click as handled.
		return true;
	}
	
	/**
	 * 查看医院详细信息
	 * @param adapterView
	 * @param view
	 * @param position
	 * @param id
	 */
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// Expects the adapter's items to be HospitalInfo. It stores guid and name under the same
		// keys onCreate reads, then opens the hospital detail screen.
		HospitalInfo hospitalInfo = (HospitalInfo) adapterView
				.getAdapter().getItem(position);
		SharedPreferenceUtils.setParam(this, "hospitalGuid",
				hospitalInfo.getGuid());
		SharedPreferenceUtils.setParam(this, "hospitalName",
				hospitalInfo.getDisplayName());
		
		// 查看医院信息
		Intent itent = new Intent(DepartmentListActivity.this,
				HospitalDetailActivity.class);
		startActivity(itent);

	}

	
	
}
