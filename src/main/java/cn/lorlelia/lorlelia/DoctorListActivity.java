/*
 * Paged doctor search list that builds its query from hospital, department, consult-type and
 * department-type filters. Each page is appended through one shared DoctorQueryCallBack, which is
 * given the list view, footer and adapter. The scroll listener treats an attached footer as a
 * request in flight. It asks for page N+1 only when no footer is attached and the adapter holds
 * exactly currentPage*pageSize rows. Picking another department resets paging and reloads from
 * page 1.
 */
package cn.lorlelia.lorlelia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorlelia.lorlelia.adapter.DoctorListAdapter;
import cn.lorlelia.lorlelia.callback.DoctorQueryCallBack;
import cn.lorlelia.lorlelia.data.DepartmentInfo;
import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.lorlelia.task.TopDepartmentQueryTask;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.SharedPreferenceUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

/**
 * 医生列表，滚动到底部时加载下一页
 *
 */
@SuppressLint("InflateParams")
public class DoctorListActivity extends BaseActivity {

	/**
	 * Rows per page, sent with each request and also used to tell whether the last page came back
	 * full.
	 */
	private static final int pageSize = 10;
	/**
	 * 1-based page number, sent as firstIndex.
	 */
	private int currentPage = 1;
	private String hospitalGuid;
	private String departmentGuid;
	private String consultType;
	private String departmentType;
	private DoctorListAdapter adapter;
	private DoctorQueryCallBack callBack;
	private View footer;

	@ViewInject(R.id.titleText)
	private TextView titleText;

	@ViewInject(R.id.backText)
	private TextView backText;

	@ViewInject(R.id.deptName)
	private TextView deptName;

	@ViewInject(R.id.doctorListView)
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.doctor_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		ViewUtils.inject(this);
		titleText.setText(R.string.doctor_list_title);
		backText.setVisibility(View.VISIBLE);

		// 科室列表进入时无参数，医院与科室取自SharedPreferences
		Intent intent = getIntent();
		consultType = intent.getStringExtra("consultType");
		departmentType = intent.getStringExtra("departmentType");
		// Looked up in the cached top-level department map; null when no type was passed or the
		// map has no entry for it.
		DepartmentInfo topDept = departmentType == null ? null : TopDepartmentQueryTask.deptMap.get(departmentType);
		if (intent.getExtras() == null) {
			hospitalGuid = (String) SharedPreferenceUtils.getParam(this, "hospitalGuid", "");
			departmentGuid = (String) SharedPreferenceUtils.getParam(this, "departmentGuid", "");
			deptName.setText((String) SharedPreferenceUtils.getParam(this, "departmentName", ""));
		} else if (topDept != null) {
			deptName.setText(topDept.getDisplayName());
		} else {
			deptName.setText(R.string.un_limited_department);
		}

		// Inflated once and reused. It is attached before the first request and re-attached before
		// each later page.
		footer = getLayoutInflater().inflate(R.layout.loading, null);
		listView.addFooterView(footer);
		adapter = new DoctorListAdapter(this, new ArrayList<DoctorInfo>());
		listView.setAdapter(adapter);
		// The callback receives the list, footer and adapter so it can fill rows and manage the
		// footer once a page arrives.
		callBack = new DoctorQueryCallBack(this);
		callBack.setListView(listView);
		callBack.setFooter(footer);
		callBack.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 上一页已加载完且满页时才加载下一页
				if (firstVisibleItem + visibleItemCount >= totalItemCount && listView.getFooterViewsCount() == 0
						&& adapter.getCount() == currentPage * pageSize) {
					// With pageSize 10, page 1 returning 10 rows gives 10 == 1*10, so page 2 is
					// requested. A page that leaves 17 rows gives 17 != 20, and loading stops. The
					// page number is raised before searchDoctor so the URL carries the new page.
					currentPage++;
					listView.addFooterView(footer);
					searchDoctor();
				}
			}
		});
		// First page load. The footer is already attached, so scrolling cannot start a second load
		// meanwhile.
		searchDoctor();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String guid = (String) SharedPreferenceUtils.getParam(this, "departmentGuid", "");
		// The result code is ignored. Request 1 together with a non-empty stored guid is the only
		// sign of a fresh pick.
		if (requestCode != 1 || guid.length() == 0) {
			return;
		}
		departmentGuid = guid;
		// departmentType is cleared so the new department guid alone filters the search.
		departmentType = null;
		deptName.setText((String) SharedPreferenceUtils.getParam(this, "departmentName", ""));
		currentPage = 1;
		adapter.clearDoctor();
		adapter.notifyDataSetChanged();
		// Removing first stops a second copy of the footer being attached if the previous one is
		// still present.
		listView.removeFooterView(footer);
		listView.addFooterView(footer);
		searchDoctor();
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}

	@OnClick(R.id.deptLayout)
	public void chooseDept(View v) {
		// 清空后返回时有值即为新选的科室
		SharedPreferenceUtils.setParam(this, "departmentGuid", "");
		startActivityForResult(new Intent(this, DepartmentListActivity2.class), 1);
	}

	@OnItemClick(R.id.doctorListView)
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		DoctorInfo doctorInfo = (DoctorInfo) adapterView.getAdapter().getItem(position);
		// Footer rows carry no DoctorInfo, so tapping the loading row does nothing.
		if (doctorInfo == null) {
			return;
		}
		Intent intent = new Intent(this, DoctorDetailActivity.class);
		intent.putExtra("doctorGuid", doctorInfo.getGuid());
		startActivity(intent);
	}

	private void searchDoctor() {
		// For example, page 2 with only a department guid set gives
		// firstIndex=2&pageSize=10&departmentGuid=<guid>.
		StringBuffer url = new StringBuffer("http://api.healthapp.example/api/doctor?firstIndex=")
				.append(currentPage).append("&pageSize=").append(pageSize);
		appendParam(url, "hospitalGuid", hospitalGuid);
		appendParam(url, "departmentGuid", departmentGuid);
		appendParam(url, "consultType", consultType);
		appendParam(url, "departmentType", departmentType);
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url.toString(), callBack);
	}

	private void appendParam(StringBuffer url, String name, String value) {
		// Null or empty filters are left out of the query entirely.
		if (value != null && value.length() > 0) {
			url.append("&").append(name).append("=").append(value);
		}
	}
}
