/*
 * Fills a doctor list from a paged reply: each entry under data.data is converted into a
 * DoctorInfo and appended to the adapter. The list view, footer and adapter must be set through
 * the setters before the reply arrives, because both callbacks use them without null checks. The
 * footer is removed on every outcome, whether the request fails, the body can't be read, or
 * processing ends.
 */
package cn.lorlelia.lorlelia.callback;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import cn.lorlelia.lorlelia.adapter.DoctorListAdapter;
import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 医生信息查询回调类
 * 
 */
public class DoctorQueryCallBack extends BaseRequestCallBack {

	private ListView listView;
	private View footer;
	private DoctorListAdapter adapter;

	public DoctorQueryCallBack(Activity activity) {
		super(activity);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setAdapter(DoctorListAdapter adapter) {
		this.adapter = adapter;
	}

	public void setFooter(View footer) {
		this.footer = footer;
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		super.onFailure(error, msg);
		// Also reached from the base onSuccess when the body can't be parsed, so the footer goes
		// away in that case as well.
		listView.removeFooterView(footer);
	}

	@Override
	protected void processResult(JSONObject jsonObj) {
		try {
			JSONObject pageJson = jsonObj.getJSONObject("data");
			JSONArray doctorArray = pageJson.getJSONArray("data");
			for (int i = 0; i < doctorArray.length(); i++) {
				// An entry that is not a JSON object throws ClassCastException here, which ends
				// the loop and is logged below.
				JSONObject doctorJson = (JSONObject) doctorArray.get(i);
				DoctorInfo doctorInfo = JsonUtils.json2Java(DoctorInfo.class, doctorJson.toString());
				adapter.addDoctor(doctorInfo);
			}
		} catch (Exception e) {
			LogUtils.e("query doctor list error", e);
		} finally {
			// also after a bad entry, with the entries added so far
			listView.removeFooterView(footer);
			adapter.notifyDataSetChanged();
		}
	}
}
