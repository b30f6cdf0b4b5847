/*
 * Shows a paged list of doctors fetched by POST from a remote endpoint, optionally filtered by a
 * hospital and a department picked from two pop-up dialogs. onCreate wires the adapter and list
 * footers, fires the first request and builds the two pick lists; searchDoctor sends the current
 * page and filters, appends the parsed doctors and swaps the loading footer for a load-more footer
 * while pages remain. currentPage, searchCount and the two filter guids are shared state:
 * load-more advances the page, while search resets it and bumps searchCount so older replies are
 * ignored. Tapping a doctor opens a consultation screen only for a logged-in user and an online
 * doctor.
 */
package cn.lorlelia.lorlelia;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.adapter.NetworkDoctorListAdapter;
import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.data.DepartmentInfo;
import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.lorlelia.data.HospitalInfo;
import cn.lorlelia.lorlelia.task.TopDepartmentQueryTask;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 网络医院医生展示
 */
@SuppressLint("InflateParams")
public class NetworkHospitalActivity extends BaseExistActivity {
	/**
	 * Accumulates rows across pages; only search clears it.
	 */
	private NetworkDoctorListAdapter adapter;
	/**
	 * Filter guids from the dialogs; when null the parameter is left out of the request.
	 */
	private String hospitalGuid;
	private String departmentGuid;
	/**
	 * Read once in onCreate; null blocks consulting in onItemClick.
	 */
	private String userGuid;
	/**
	 * Pick lists copied from shared static lists, with an extra first entry standing for no
	 * filter.
	 */
	private List<HospitalInfo> hospitalList;
	private List<DepartmentInfo> departmentList;
	@ViewInject(R.id.selectHospitalTextView)
	private TextView selectHospitalTextView;
	@ViewInject(R.id.selectDeptTextView)
	private TextView selectDeptTextView;
	//每页16条医生信息
	private int currentPage = 1;
	/**
	 * Not sent with the request; it only feeds the local totalPage calculation.
	 */
	private int pageSize = 16;
	// counts the searches, so that a reply to an earlier one is dropped
	private int searchCount;
	@ViewInject(R.id.networkDoctorListView)
	private ListView listView;
	/**
	 * In the normal flow at most one of these footers is attached at a time.
	 */
	private View loadMoreFooter;
	private View loadingFooter;
	/**
	 * Screen size in pixels, used to size and place both dialogs.
	 */
	private int width;
	private int height;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.network_hospital);
        ViewUtils.inject(this);
        adapter = new NetworkDoctorListAdapter(this,new ArrayList<DoctorInfo>());
        loadingFooter = getLayoutInflater().inflate(R.layout.loading, null);
        loadMoreFooter = getLayoutInflater().inflate(R.layout.load_more, null);
        loadMoreFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The footer is swapped before the page is advanced so the list shows loading
				// while the next page is fetched.
				listView.removeFooterView(loadMoreFooter);
				listView.addFooterView(loadingFooter);
				currentPage++;
				searchDoctor();
			}
		});
        // The footer is added before setAdapter, as older Android versions require.
        listView.addFooterView(loadingFooter);
        listView.setAdapter(adapter);
        //得到用户ID
        if(LoginCallBack.userInfo != null){
        	userGuid =  LoginCallBack.userInfo.getGuid();
        }
        // The first request does not depend on the pick lists built below, so it can start before
        // them.
        searchDoctor();
        DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        hospitalList = new ArrayList<HospitalInfo>();
        // Copying keeps the added no-filter entry out of the shared static list.
        hospitalList.addAll(FirstScreenActivity.networkHospitalList);
        HospitalInfo unlimited = new HospitalInfo();
        unlimited.setDisplayName(getResources().getString(R.string.un_limited_hospital));
        // Index 0 places the no-filter entry at the top of the dialog.
        hospitalList.add(0, unlimited);
        departmentList = new ArrayList<DepartmentInfo>();
        departmentList.addAll(TopDepartmentQueryTask.deptList);
        DepartmentInfo dept = new DepartmentInfo();
        dept.setDisplayName(getResources().getString(R.string.un_limited_department));
        departmentList.add(0, dept);
    }
	private void searchDoctor(){
		StringBuffer url = new StringBuffer("https://www.health-consult.example").append("/networkDoctors.do");
		RequestParams params = new RequestParams();
		params.addBodyParameter("currentPage",String.valueOf(currentPage));
        if(hospitalGuid != null){
        	params.addBodyParameter("hospitalGuid",hospitalGuid);
        }
        if(departmentGuid != null){
        	params.addBodyParameter("departmentGuid",departmentGuid);
        }
        // Captured so each callback can tell whether a newer search has started since this
        // request.
        final int search = searchCount;
        HttpUtils httpUtils = new HttpUtils();
        // Cache expiry 0 makes every page request go to the server.
        httpUtils.configCurrentHttpCacheExpiry(0);
	    // Socket timeout of 30 seconds, after which onFailure runs.
	    httpUtils.configSoTimeout(30000);
		httpUtils.send(HttpRequest.HttpMethod.POST, url.toString(), params, new RequestCallBack<String>(){
        	@Override
			public void onFailure(HttpException error, String msg) {
				// The loading footer is removed; after a failed next page, load-more is put back
				// for that page.
				LogUtils.e("get network hospital doctor error", error);
				if (search != searchCount) {
					return;
				}
				NetworkHospitalActivity.this.listView.removeFooterView(loadingFooter);
				if (currentPage > 1) {
					currentPage--;
					NetworkHospitalActivity.this.listView.addFooterView(loadMoreFooter);
				}
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// A reply to an older search is dropped whole, so its rows never mix with the new
				// search.
				if (search != searchCount) {
					return;
				}
				JSONTokener jsonParser = new JSONTokener(responseInfo.result);
				try{
					JSONObject result = (JSONObject) jsonParser.nextValue();
					// Page count is totalSize divided by pageSize, rounded up: 33 gives 33/16 = 2
					// with remainder 1, so 3 pages; 32 gives exactly 2.
					int totalSize = result.getInt("totalSize");
					int totalPage;
					if(totalSize%NetworkHospitalActivity.this.pageSize==0){
						totalPage = totalSize/NetworkHospitalActivity.this.pageSize;
					}else{
						totalPage = totalSize/NetworkHospitalActivity.this.pageSize+1;
					}
					JSONArray doctorArray = result.getJSONArray("data");
					// Rows are appended, not replaced, so earlier pages stay visible above the new
					// ones.
					for(int i=0;i<doctorArray.length();i++){
						JSONObject doctorJson = (JSONObject)doctorArray.get(i);
						DoctorInfo doctorInfo = JsonUtils.json2Java(DoctorInfo.class,doctorJson.toString());
						adapter.addDoctor(doctorInfo);
					}
					//当前页面小于总页数  显示加载更多
					if(currentPage < totalPage){
						NetworkHospitalActivity.this.listView.addFooterView(loadMoreFooter);
					}
					adapter.notifyDataSetChanged();
				}catch (Exception e) {
					LogUtils.e("parse network hospital doctor data error", e);
				}finally{
					// Runs on every non-stale reply, parsed or not, so the loading footer never
					// stays stuck.
					NetworkHospitalActivity.this.listView.removeFooterView(loadingFooter);
				}
        	}
        });
	}
	@OnClick(R.id.selectHospitalLayout)
	@SuppressLint("NewApi")
	public void chooseHospital(View v){
		 final Dialog dialog = new Dialog(NetworkHospitalActivity.this,R.style.selectDialogTheme);
		 dialog.setContentView(R.layout.select_hospital);
		 Window dialogWindow = dialog.getWindow();
		 WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		 dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);  
	     // An offset of 10% plus a width of 80% leaves equal side margins: on a 1080-pixel screen
	     // x is 108 and width 864; vertically the offset is 12.5% with height 75%.
	     lp.x = (int)(width*0.2/2); // 新位置X坐标  
	     lp.y = (int)(height*0.25/2); // 新位置Y坐标  
	     lp.width = (int)(width*0.8); // 宽度  
	     lp.height = (int)(height*0.75); // 高度  
	     // Pushes the edited attributes to the window so the position and size take effect.
	     dialog.onWindowAttributesChanged(lp);  
	     LinearLayout hospitalLayout = (LinearLayout) dialog.findViewById(R.id.contentLayout);
	     LayoutInflater inflater = LayoutInflater.from(this);
		 // One tappable row per hospital, built fresh each time the dialog opens.
		 for(final HospitalInfo hospital:hospitalList){
			 View hospitalView = inflater.inflate(R.layout.select_hospital_item,null);
			 TextView hospitalNameView = (TextView) hospitalView.findViewById(R.id.displayName);
			 hospitalNameView.setText(hospital.getDisplayName());
			 hospitalLayout.addView(hospitalView);
			 hospitalView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Picking only stores the filter; no request is made until search is tapped.
					hospitalGuid = hospital.getGuid();
					selectHospitalTextView.setText(hospital.getDisplayName());
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}
	@OnClick(R.id.selectDeptLayout)
	public void chooseDept(View v){
		// Same layout and sizing as chooseHospital, filled from the department list instead.
		final Dialog dialog = new Dialog(NetworkHospitalActivity.this,R.style.selectDialogTheme);
		 dialog.setContentView(R.layout.select_hospital);
		 Window dialogWindow = dialog.getWindow();
		 WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		 dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);  
	     lp.x = (int)(width*0.2/2); // 新位置X坐标  
	     lp.y = (int)(height*0.25/2); // 新位置Y坐标  
	     lp.width = (int)(width*0.8); // 宽度  
	     lp.height = (int)(height*0.75); // 高度  
	     dialog.onWindowAttributesChanged(lp);
	     LinearLayout departmentLayout = (LinearLayout) dialog.findViewById(R.id.contentLayout);
	     LayoutInflater inflater = LayoutInflater.from(this);
		 for(final DepartmentInfo department:departmentList){
			 View hospitalView = inflater.inflate(R.layout.select_hospital_item,null);
			 TextView hospitalNameView = (TextView) hospitalView.findViewById(R.id.displayName);
			 hospitalNameView.setText(department.getDisplayName());
			 departmentLayout.addView(hospitalView);
			 hospitalView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stored for the next search only; the current list is left unchanged.
					departmentGuid = department.getGuid();
					selectDeptTextView.setText(department.getDisplayName());
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}
	@OnClick(R.id.searchTextView)
	public void search(View v){
		// A new search restarts at page 1 and drops the old rows, any load-more footer and the
		// reply of a search still running before requesting.
		searchCount++;
		currentPage = 1;
		adapter.clearDoctor();
		adapter.notifyDataSetChanged();
		listView.removeFooterView(loadMoreFooter);
		listView.removeFooterView(loadingFooter);
		// Removing the loading footer first prevents a second copy when a previous request is
		// still showing it.
		listView.addFooterView(loadingFooter);
		searchDoctor();
	}
	@OnItemClick(R.id.networkDoctorListView)
	public void onItemClick(AdapterView<?> adapterView,View view, int position, long id) {
		 //判断是否登录 用户登录 才能进行咨询
		 if(userGuid == null){
			 Toast.makeText(this, getResources().getText(R.string.login_hit), Toast.LENGTH_LONG).show();
		 }else{
			 // The list's adapter also covers footer rows, so the item can be null and is checked
			 // before use.
			 DoctorInfo doctorInfo = (DoctorInfo) adapterView.getAdapter().getItem(position);
			 if(doctorInfo!=null){
				//判断医生是否已经登录
			   if(doctorInfo.isOnline()){
			     Intent intent = new Intent();
			     Bundle data = new Bundle();
			     data.putParcelable("doctorInfo", doctorInfo);
			     intent.putExtras(data);
			     intent.setClass(this, ConsultCaseActivity.class);
			     this.startActivityForResult(intent, 0);
			   }else{
				   Toast.makeText(this, getResources().getText(R.string.doctor_off_line), Toast.LENGTH_LONG).show();
			   }
			}
		 }
	}
}
