/*
 * Feeds a two-level expandable list of departments: each entry of departmentList is a group row,
 * and the entries from its getSubDepartment() are that group's child rows. Group rows are inflated
 * from a layout whose indicator image depends on whether the group is expanded. Child rows are
 * plain TextViews built in code and reused through convertView. Row ids are just positions, and
 * the whole list can be swapped later through setDepartmentList.
 */
package cn.lorlelia.lorlelia.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlelia.lorlelia.DepartmentListActivity;
import cn.lorlelia.lorlelia.R;
import cn.lorlelia.lorlelia.data.DepartmentInfo;

import java.util.List;

public class DepartmentListAdapter extends BaseExpandableListAdapter {

	/**
	 * Used only for its application context and resources when child rows are built.
	 */
	private DepartmentListActivity activity;
	private List<DepartmentInfo> departmentList;
	private LayoutInflater inflater;

	public DepartmentListAdapter(DepartmentListActivity activity,
			List<DepartmentInfo> departmentList) {
		this.activity = activity;
		this.departmentList = departmentList;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getGroupCount() {
		return this.departmentList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return departmentList.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group's sub-department list must be non-null, since its size is read here and its
		// items are indexed in getChild and getChildView.
		return this.departmentList.get(groupPosition).getSubDepartment().size();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.departmentList.get(groupPosition).getSubDepartment()
				.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is the child's position inside its group, so the same id value appears in every
		// group that has that many children.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		DepartmentInfo department = this.departmentList
				.get(groupPosition);
		// A new row is inflated on every call and convertView is not reused, so the indicator
		// always reflects the current isExpanded value.
		View view = this.inflater.inflate(R.layout.department_item, null);
		TextView nameText = (TextView) view.findViewById(R.id.departmentName);
		ImageView indicator = (ImageView) view.findViewById(R.id.deptIndicator);
		if (isExpanded) {
			indicator.setImageResource(R.drawable.indicator_up);
		} else {
			indicator.setImageResource(R.drawable.indicator_down_press);
		}
		nameText.setText(department.getDisplayName());
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		DepartmentInfo subDept = this.departmentList.get(
				groupPosition).getSubDepartment().get(childPosition);
		TextView subDeptText;
		// Child views only ever come from createView, so a recycled convertView is a TextView and
		// only its text needs updating.
		if (convertView != null) {
			subDeptText = (TextView) convertView;
			subDeptText.setText(subDept.getDisplayName());
		} else {
			subDeptText = createView(subDept.getDisplayName());
		}
		return subDeptText;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private TextView createView(String content) {
		Context context = activity.getApplicationContext();
		// The row is 80 pixels high with 80 pixels of left padding, and setTextSize(16) is in
		// scaled pixels; no XML layout backs these rows.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 80);
		TextView subDeptText = new TextView(context);
		subDeptText.setLayoutParams(layoutParams);
		subDeptText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		subDeptText.setPadding(80, 0, 0, 0);
		subDeptText.setText(content);
		subDeptText.setTextSize(16);
		subDeptText.setTextColor(activity.getResources().getColor(R.color.txt_gray));
		subDeptText.setBackgroundColor(activity.getResources().getColor(R.color.white));
		return subDeptText;
	}
	
	/**
	 * Only the reference is replaced; the caller has to notify the list for rows already drawn to
	 * change.
	 */
	public void setDepartmentList(List<DepartmentInfo> departmentList){
		this.departmentList = departmentList;
	}
}
