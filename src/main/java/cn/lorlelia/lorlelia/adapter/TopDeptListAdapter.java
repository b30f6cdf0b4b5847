/*
 * Adapts a list of DepartmentInfo to rows that show each department's display name. The list is
 * held by reference, so the count, items and rows follow whichever list was last given to the
 * constructor or setDepartmentList.
 */
package cn.lorlelia.lorlelia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorlelia.lorlelia.DepartmentListActivity2;
import cn.lorlelia.lorlelia.R;
import cn.lorlelia.lorlelia.data.DepartmentInfo;

import java.util.List;

/**
 * 一级科室列表, 选中行显示 deptSelectedIcon
 */
public class TopDeptListAdapter extends BaseAdapter {

	private List<DepartmentInfo> departmentList;
	private LayoutInflater inflater;

	public TopDeptListAdapter(DepartmentListActivity2 activity,
			List<DepartmentInfo> departmentList) {
		this.departmentList = departmentList;
		this.inflater = LayoutInflater.from(activity);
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
		// The position doubles as the ID, so an ID matches the same department only while the list
		// order stays the same.
		return position;
	}

	/**
	 * convertView is ignored, so a new row always starts unselected.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Passing parent with attachToRoot false gives the row the parent's layout params without
		// adding it; the list view adds the row itself.
		View view = this.inflater.inflate(R.layout.top_dept_item, parent, false);
		TextView nameText = (TextView) view.findViewById(R.id.topDeptName);
		nameText.setText(this.departmentList.get(position).getDisplayName());
		return view;
	}

	/**
	 * Swaps the list that getCount, getItem and getView read on their next calls.
	 */
	public void setDepartmentList(List<DepartmentInfo> departmentList) {
		this.departmentList = departmentList;
	}
}
