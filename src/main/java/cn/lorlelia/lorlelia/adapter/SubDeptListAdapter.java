/*
 * Feeds a flat list of departments to DepartmentListActivity2 as one code-built TextView per row,
 * reusing those TextViews through convertView. The list can be replaced with setDepartment, after
 * which the caller must notify the list view.
 */
package cn.lorlelia.lorlelia.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorlelia.lorlelia.DepartmentListActivity2;
import cn.lorlelia.lorlelia.R;
import cn.lorlelia.lorlelia.data.DepartmentInfo;

import java.util.List;

public class SubDeptListAdapter extends BaseAdapter {

	/**
	 * Kept only for its application context and resources in createView.
	 */
	private DepartmentListActivity2 activity;
	private List<DepartmentInfo> departmentList;

	public SubDeptListAdapter(DepartmentListActivity2 activity,
			List<DepartmentInfo> departmentList) {
		this.activity = activity;
		this.departmentList = departmentList;
	}

	@Override
	public int getCount() {
		return this.departmentList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.departmentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DepartmentInfo dept = this.departmentList.get(position);
		TextView subDeptText;
		// Every row view comes from createView, so a non-null convertView is always a TextView and
		// only its text needs changing.
		if (convertView != null) {
			subDeptText = (TextView) convertView;
			subDeptText.setText(dept.getDisplayName());
		} else {
			subDeptText = createView(dept.getDisplayName());
		}
		return subDeptText;
	}

	private TextView createView(String content) {
		Context context = activity.getApplicationContext();
		// Sizes are raw pixels, 80 high with 40 pixels of left padding, while setTextSize(17) is
		// in scaled pixels.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 80);
		TextView subDeptText = new TextView(context);
		subDeptText.setLayoutParams(layoutParams);
		subDeptText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		subDeptText.setPadding(40, 0, 0, 0);
		subDeptText.setText(content);
		subDeptText.setTextSize(17);
		subDeptText.setTextColor(activity.getResources().getColor(R.color.txt_gray));
		subDeptText.setBackgroundColor(activity.getResources().getColor(R.color.white));
		return subDeptText;
	}
	
	/**
	 * Only the reference is swapped; no redraw is triggered here.
	 */
	public void setDepartment(List<DepartmentInfo> departmentList){
		this.departmentList = departmentList;
	}
}
