/*
 * Fetches the top-level departments and caches them in two static collections that
 * DepartmentQueryTask and DepartmentQueryTask2 read and modify. The cache is rebuilt in
 * processResult each time a reply arrives.
 */
package cn.lorlelia.lorlelia.task;

import android.app.Activity;
import android.os.AsyncTask;

import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.data.DepartmentInfo;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopDepartmentQueryTask extends AsyncTask<Void, Void, Void>{

	private Activity activity;
	/**
	 * Holds the parents in reply order; the other department tasks iterate it to reset children.
	 */
	public static List<DepartmentInfo> deptList = new ArrayList<DepartmentInfo>();
	/**
	 * Maps guid to the same DepartmentInfo instances held in deptList; for a duplicate guid, the
	 * map keeps the later entry while the list keeps both.
	 */
	public static Map<String, DepartmentInfo> deptMap = new HashMap<String, DepartmentInfo>();
	
	
	public TopDepartmentQueryTask (Activity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		String url = "http://api.clinic-app.example/api/department/allParent";
			 JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url,new BaseRequestCallBack(activity) {
			@Override
			protected void processResult(JSONObject jsonObj) {
				try {
					JSONArray dataArray = jsonObj.getJSONArray("data");
					int length = dataArray.length();
					// The cache is cleared only after the "data" array is read, so a reply without
					// it keeps the old cache. A failure inside the loop leaves it partly filled.
					deptList.clear();
					deptMap.clear();
					for(int i=0;i<length;i++){
						JSONObject data = dataArray.getJSONObject(i);
						DepartmentInfo dept  = JsonUtils.json2Java(DepartmentInfo.class, data.toString());
						deptList.add(dept);
						deptMap.put(dept.getGuid(), dept);
					}
				} catch(JSONException e){
					LogUtils.e("query top department error", e);
				}
			}
		});
		// Returns at once; the cache is filled only when the callback runs.
		return null;
	}

}
