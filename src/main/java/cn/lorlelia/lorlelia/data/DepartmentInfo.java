/*
 * Department node in a tree. Each node holds its sub-departments directly and names its parent
 * only by parentGuid.
 */
package cn.lorlelia.lorlelia.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 科室
 *
 */
public class DepartmentInfo{
	//科室guid
	private String guid;
	//名称
	private String displayName;
	//上级科室guid
	private String parentGuid;
	//下级科室
	private List<DepartmentInfo> subDepartment = new ArrayList<DepartmentInfo>();
	
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getParentGuid() {
		return parentGuid;
	}

	public List<DepartmentInfo> getSubDepartment() {
		return subDepartment;
	}

	/**
	 * The given list is kept rather than copied, so later addSubDeptment calls add to the caller's
	 * list. Passing null makes the next addSubDeptment throw.
	 */
	public void setSubDepartment(List<DepartmentInfo> subDepartment) {
		this.subDepartment = subDepartment;
	}

	public void addSubDeptment(DepartmentInfo dept) {
		subDepartment.add(dept);
	}


}
