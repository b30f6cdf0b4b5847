/*
 * SAX handler that turns each dept element of a hot-departments file into a DepartmentInfo,
 * collected in the static deptList.
 */
package cn.lorlelia.lorlelia.utils;

import cn.lorlelia.lorlelia.data.DepartmentInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析热门科室文件：&lt;depts&gt;&lt;dept guid="1" name="内科"/&gt;...&lt;/depts&gt;
 *
 */
public class HotDeptXMLContentHandler extends DefaultHandler {

	//热门科室
	public static List<DepartmentInfo> deptList = new ArrayList<DepartmentInfo>();

	@Override
	public void startDocument() {
		// Cleared when each parse starts, so the list shared by all instances reflects only the
		// last file read.
		deptList.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("dept".equals(qName)) {
			// Every dept element becomes an entry whatever attributes it has; a missing guid or
			// name is stored as null.
			DepartmentInfo dept = new DepartmentInfo();
			dept.setGuid(attributes.getValue("guid"));
			dept.setDisplayName(attributes.getValue("name"));
			deptList.add(dept);
		}
	}
}
