/*
 * Loads one hospital's departments, up to 200 per request, and fills two lists from them. The top
 * list holds the cached parents from TopDepartmentQueryTask.deptMap that have children in the
 * reply, sorted by numeric guid. The sub list holds every returned department in reply order. Like
 * DepartmentQueryTask, it relies on TopDepartmentQueryTask having filled deptList and deptMap
 * first, and it resets each parent's children before the request. Both ListViews must already
 * carry adapters of the expected types. The reply also swaps the tip layout for the department
 * layout.
 */
package cn.lorlelia.lorlelia.task;

import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.lorlelia.lorlelia.DepartmentListActivity2;
import cn.lorlelia.lorlelia.R;
import cn.lorlelia.lorlelia.adapter.SubDeptListAdapter;
import cn.lorlelia.lorlelia.adapter.TopDeptListAdapter;
import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.data.DepartmentInfo;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentQueryTask2 extends AsyncTask<String, Void, Void>{
	private DepartmentListActivity2 activity;
	private ListView listView;
	private ListView subListView;
	
	public DepartmentQueryTask2(DepartmentListActivity2 activity, ListView listView,ListView subListView) {
		this.activity = activity;
		this.listView = listView;
		this.subListView = subListView;
	}
	
	@Override
	protected Void doInBackground(String... hospitalGuid) {
		// Asks for the first page of 200 entries starting at index 0; any departments beyond that
		// are not fetched.
		String url = "http://api.clinic-app.example/api/department?pageSize=200&firstIndex=0&hospitalGuid="+hospitalGuid[0];
		// 清空上次查询得到的子科室
		for(DepartmentInfo dep : TopDepartmentQueryTask.deptList){
			// Without this reset, repeated queries would keep appending children to the shared
			// static parent objects.
			dep.setSubDepartment(new ArrayList<DepartmentInfo>());
		}
		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(activity) {
			@Override
			protected void processResult(JSONObject jsonObj) {
				try{
					JSONObject jobj = jsonObj.getJSONObject("data");
					JSONArray dataArray = jobj.getJSONArray("data");
					List<DepartmentInfo> dataList = new ArrayList<DepartmentInfo>();
					List<DepartmentInfo> subDataList = new ArrayList<DepartmentInfo>();

					Map<String, DepartmentInfo> deptMap = TopDepartmentQueryTask.deptMap;
					for(int i=0;i<dataArray.length();i++){
						JSONObject data = dataArray.getJSONObject(i);
						DepartmentInfo dept = JsonUtils.json2Java(DepartmentInfo.class,data.toString());
						String parent = dept.getParentGuid();
						// Every department goes into subDataList, including orphans whose parent
						// guid is missing from deptMap, which dataList never shows.
						subDataList.add(dept);
						DepartmentInfo parentDept = deptMap.get(parent);
						if(parentDept!=null){
							parentDept.addSubDeptment(dept);
							// Each parent is added to dataList only once, however many children it
							// has.
							if(!dataList.contains(parentDept))
								dataList.add(parentDept);
						}
						
					}
					
					// Integer comparison: guids "12" and "3" give 12-3=9, placing "3" first. A
					// non-numeric guid throws NumberFormatException, which the JSONException
					// handler does not catch.
					Collections.sort(dataList, new Comparator<DepartmentInfo>() {
						@Override
						public int compare(DepartmentInfo dept1, DepartmentInfo dept2) {
							return Integer.parseInt(dept1.getGuid())-Integer.parseInt(dept2.getGuid());
						}
					});
					
					LinearLayout layout = (LinearLayout) activity.findViewById(R.id.tipLayout);
					// INVISIBLE rather than GONE, so the tip layout keeps its space while the
					// department layout is shown.
					layout.setVisibility(View.INVISIBLE);
					layout = (LinearLayout) activity.findViewById(R.id.deptListLayout);
					layout.setVisibility(View.VISIBLE);
					// Casts fail if the ListView has no TopDeptListAdapter set before the reply
					// arrives.
					TopDeptListAdapter adapter = (TopDeptListAdapter) listView.getAdapter();
					adapter.setDepartmentList(dataList);
					adapter.notifyDataSetChanged();
					
					SubDeptListAdapter subDeptAdapter = (SubDeptListAdapter) subListView.getAdapter();
					// The sub list gets the flat list of all departments, not the children of one
					// selected parent.
					subDeptAdapter.setDepartment(subDataList);
					subDeptAdapter.notifyDataSetChanged();
					return ;
				}catch(JSONException e){
					// A parse error leaves both adapters and both layouts unchanged.
					LogUtils.e("query department of hospital error", e);
				}
			}
		});
		return null;
	}
}
