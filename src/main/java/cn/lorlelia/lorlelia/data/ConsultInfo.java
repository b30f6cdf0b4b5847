/*
 * Holds one consultation message, marked by sendType as sent by the user or as a reply. Replies
 * are ConsultInfo objects too, kept in replyList, so a thread can nest. Some fields, such as guid,
 * doctorName, time and status, have getters but no setters in this class.
 */
package cn.lorlelia.lorlelia.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 在线问诊（回复也用此类）
 *
 */
public class ConsultInfo{
	//问诊guid
	private String guid;
	//用户guid
	private String userGuid;
	//医生guid
	private String doctorGuid;
	//医生姓名
	private String doctorName;
	//医生头像
	private String doctorIconPath;
	//标题
	private String title;
	//内容
	private String content;
	//时间
	private String time;
	//状态(3=已结束)
	private int status;
	//类型(1=用户发，2=回复)
	private int sendType;
	//追问的问诊guid
	private String replyTo;
	//年龄
	private int age;
	//性别(1=男，2=女)
	private int gender;
	//图片路径，逗号分隔（本地库中为本地路径）
	private String iconPath;
	//图片
	private List<String> iconList = new ArrayList<String>();
	//回复
	private List<ConsultInfo> replyList = new ArrayList<ConsultInfo>();
	
	public String getGuid() {
		return guid;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
	}

	public String getDoctorGuid() {
		return doctorGuid;
	}

	public void setDoctorGuid(String doctorGuid) {
		this.doctorGuid = doctorGuid;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public String getDoctorIconPath() {
		return doctorIconPath;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public int getStatus() {
		return status;
	}

	public int getSendType() {
		return sendType;
	}

	public void setSendType(int sendType) {
		this.sendType = sendType;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	/**
	 * iconPath and iconList are stored apart; nothing in this class builds one from the other.
	 */
	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	/**
	 * Returns the list itself rather than a copy, so a caller's changes are seen by everyone
	 * holding this object.
	 */
	public List<String> getIconList() {
		return iconList;
	}

	/**
	 * Also the live list, so replies are added by adding to what this returns.
	 */
	public List<ConsultInfo> getReplyList() {
		return replyList;
	}

}
