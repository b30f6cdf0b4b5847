/*
 * Two-column department picker for the hospital stored in preferences: top-level departments on
 * one side, the chosen department's sub-departments on the other. DepartmentQueryTask2 receives
 * both list views and the hospital guid. Tapping a top row highlights it and swaps the sub list to
 * that department's children. Tapping a sub row writes its guid and name to preferences and
 * finishes the screen. The caller therefore reads the choice from preferences, not from a result
 * intent.
 */
package cn.lorlelia.lorlelia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorlelia.lorlelia.adapter.SubDeptListAdapter;
import cn.lorlelia.lorlelia.adapter.TopDeptListAdapter;
import cn.lorlelia.lorlelia.data.DepartmentInfo;
import cn.lorlelia.lorlelia.task.DepartmentQueryTask2;
import cn.lorlelia.lorlelia.utils.SharedPreferenceUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

/**
 * 科室列表
 * 
 *
 */
@SuppressLint("InflateParams")
public class DepartmentListActivity2 extends BaseActivity {

	/**
	 * 一级科室 列表 控件
	 */
	@ViewInject(R.id.topDeptListView)
	private ListView topDeptListView;
	/**
	 * 二级科室 列表 控件
	 */
	@ViewInject(R.id.subDeptListView)
	private ListView subDeptListView;
	/**
	 * 标题控件
	 */
	@ViewInject(R.id.titleText)
	private TextView titleText;
	
	/**
	 * 医院名称
	 */
	@ViewInject(R.id.hospitalName)
	private TextView hospitalNameTextVeiw;

	/**
	 * 返回上一页控件
	 */
	@ViewInject(R.id.backText)
	private TextView backText;

	/**
	 * Starts over an empty list. The query task is given the list views, not this field.
	 */
	private TopDeptListAdapter topDeptAdapter;

	/**
	 * Its data is replaced on every top-level click.
	 */
	private SubDeptListAdapter subDeptAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView( R.layout.department_list2 );
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		ViewUtils.inject( this );
		
		// Shows the stored hospital name, or an empty header if none is stored.
		hospitalNameTextVeiw.setText( ( String )SharedPreferenceUtils.getParam( this , "hospitalName" , "" ) );
		titleText.setText( R.string.department_list );
		backText.setVisibility( View.VISIBLE );
		
		// 加载科室列表
		String hospitalGuid = (String) SharedPreferenceUtils.getParam( this , "hospitalGuid" , "" );

		topDeptAdapter =  new TopDeptListAdapter( this , new ArrayList<DepartmentInfo>() );
		topDeptListView.setAdapter( topDeptAdapter );
		
		subDeptAdapter = new SubDeptListAdapter( this , new ArrayList<DepartmentInfo>() );
		subDeptListView.setAdapter( subDeptAdapter );
		
		// The guid read above selects which hospital's departments the task loads.
		new DepartmentQueryTask2( this , topDeptListView , subDeptListView ).execute( hospitalGuid );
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
	 * 查看医院信息
	 */
	@OnClick(R.id.searchHospitalLayout)
	public void searchHospital( View v ) {
		// The detail screen relies on the hospital values already in preferences.
		Intent itent = new Intent( this , HospitalDetailActivity.class);
		startActivity(itent);
	}
	
	/**
	 * 点击 一级子节点
	 */
	@OnItemClick(R.id.topDeptListView)
	public void onItemClick( AdapterView<?> adapterView , View view, int position, long id ) {
		// getChildAt only returns rows currently laid out, so indices beyond them give null and
		// are skipped.
		int count = adapterView.getCount();
		for (int i = 0; i < count; i++) {
			View unSelectedView = adapterView.getChildAt(i);
			if (unSelectedView != null) {
				ImageView imgView = (ImageView) unSelectedView.findViewById(R.id.deptSelectedIcon);
				// The highlighted row is recognised by its visible tick icon. The loop resets only
				// the first one found and stops, since at most one row is highlighted at a time.
				if (imgView.getVisibility() == View.VISIBLE) {
					unSelectedView.setBackgroundColor(getResources().getColor(R.color.bg_gray));
					imgView.setVisibility(View.GONE);
					break;
				}
			}
		}
		DepartmentInfo dept = (DepartmentInfo) adapterView.getAdapter().getItem(position);
		
		ImageView selectedIcon = (ImageView) view.findViewById(R.id.deptSelectedIcon);		
		selectedIcon.setVisibility(View.VISIBLE);
		// The clicked row gets the icon and a white background, marking it as the current
		// selection.
		view.setBackgroundColor(getResources().getColor(R.color.white));
		// 刷新子科室信息
		subDeptAdapter.setDepartment( dept.getSubDepartment() );
		subDeptAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 点击 二级子节点
	 */
	@OnItemClick(R.id.subDeptListView)
	public void onSubItemClick( AdapterView<?> adapterView , View view, int position, long id ) {
		
		DepartmentInfo dept = (DepartmentInfo) adapterView.getAdapter().getItem( position );
		// Uses the same keys DepartmentListActivity writes, so either picker leaves the choice in
		// the same place.
		SharedPreferenceUtils.setParam( this , "departmentGuid" , dept.getGuid() );
		SharedPreferenceUtils.setParam( this , "departmentName" , dept.getDisplayName() );
		
		// Finishes without setResult; the caller picks the choice up from preferences.
		this.finish();
	}
	
}
