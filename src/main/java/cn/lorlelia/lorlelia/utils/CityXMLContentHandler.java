/*
 * SAX handler that gathers city names from a cities file into the static cityList, optionally
 * keeping only the hot ones.
 */
package cn.lorlelia.lorlelia.utils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析城市文件：&lt;cities&gt;&lt;city name="北京市" hot="true"/&gt;...&lt;/cities&gt;
 *
 */
public class CityXMLContentHandler extends DefaultHandler {

	//城市名称
	public static List<String> cityList = new ArrayList<String>();

	//只取热门城市
	private boolean hot;

	public CityXMLContentHandler(boolean hot) {
		this.hot = hot;
	}

	@Override
	public void startDocument() {
		// Each parse starts from an empty list, so the list, shared by every instance, holds only
		// the latest document's cities.
		cityList.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// With hot true, only city elements whose hot attribute is exactly "true" are kept. With
		// hot false, every city is added, and one lacking a name adds null.
		if ("city".equals(qName) && (!hot || "true".equals(attributes.getValue("hot")))) {
			cityList.add(attributes.getValue("name"));
		}
	}
}
