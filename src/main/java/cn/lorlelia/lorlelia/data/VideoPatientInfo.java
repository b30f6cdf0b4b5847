/*
 * Holds the details of the person a video consultation is for, exposed through getters only.
 */
package cn.lorlelia.lorlelia.data;

/**
 * 视频问诊就诊人
 *
 */
public class VideoPatientInfo{
	//姓名
	private String patientName;
	//电话
	private String phoneNum;
	//性别(1=男，2=女)
	private int gender;
	//年龄
	private int age;
	//婚否(1=已婚)
	private int married;
	//籍贯
	private String nativePlace;
	//地址
	private String address;
	//过敏史
	private String allergy;
	
	public String getPatientName() {
		return patientName;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public int getGender() {
		return gender;
	}

	public int getAge() {
		return age;
	}

	public int getMarried() {
		return married;
	}

	public String getNativePlace() {
		return nativePlace;
	}

	public String getAddress() {
		return address;
	}

	public String getAllergy() {
		return allergy;
	}

	/**
	 * Returns just the patient name, so any text built from the object by toString is the name
	 * alone, or null when it is unset.
	 */
	@Override
	public String toString() {
		return patientName;
	}


}
