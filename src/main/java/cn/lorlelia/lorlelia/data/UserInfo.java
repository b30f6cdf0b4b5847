/*
 * Models a user whose record has a table in the local database, which DBUtils creates. The birth
 * date is held as a yyyy-MM-dd string in age, and a whole-year figure is held separately in
 * ageInt. Several fields, such as phoneNum and iconPath, have getters only. getDisplayName is the
 * one method with logic: it chooses which name to show.
 */
package cn.lorlelia.lorlelia.data;

import android.text.TextUtils;

/**
 * 用户（本地库表UserInfo，id为guid）
 *
 */
public class UserInfo{
	//用户guid
	private String guid;
	//手机号
	private String phoneNum;
	//密码
	private String password;
	//旧密码
	private String oldPassword;
	//类型
	private int type;
	//用户类型
	private int userType;
	//姓名
	private String realName;
	//性别(1=男，2=女)
	private int gender;
	//出生日期(yyyy-MM-dd)
	private String age;
	//年龄
	private int ageInt;
	//科室
	private String department;
	//病症
	private String sickness;
	//地址
	private String address;
	//过敏史
	private String allergy;
	//头像
	private String iconPath;
	//头像本地路径
	private String localPath;
	
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getUserType() {
		return userType;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	/**
	 * Nothing in this class derives this from the birth-date string; it holds whatever setAgeInt
	 * last stored, or 0 before that.
	 */
	public int getAgeInt() {
		return ageInt;
	}

	public void setAgeInt(int ageInt) {
		this.ageInt = ageInt;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getSickness() {
		return sickness;
	}

	public void setSickness(String sickness) {
		this.sickness = sickness;
	}

	public String getAddress() {
		return address;
	}

	public String getAllergy() {
		return allergy;
	}

	public String getIconPath() {
		return iconPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/**
	 * TextUtils.isEmpty treats null and zero-length alike, so an unset or blank real name shows
	 * the phone number instead. With both unset, it returns null.
	 */
	public String getDisplayName() {
		return TextUtils.isEmpty(realName) ? phoneNum : realName;
	}


}
