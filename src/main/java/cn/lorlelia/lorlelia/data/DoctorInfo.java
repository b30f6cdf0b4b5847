/*
 * Doctor profile that can travel between Android components as a Parcelable. writeToParcel writes
 * the fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order. A field added to one side must go in the same place on the other, or
 * every later field reads the wrong data. Only getters are offered, so outside code cannot change
 * a profile through this class.
 */
package cn.lorlelia.lorlelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 医生
 *
 */
public class DoctorInfo implements Parcelable{
	//医生guid
	private String guid;
	//姓名
	private String displayName;
	//性别(1=男，2=女)
	private int gender;
	//头像
	private String iconPath;
	//职称
	private String certification;
	//医院guid
	private String hospitalGuid;
	//医院名称
	private String hospitalName;
	//科室名称
	private String departmentName;
	//简介
	private String introduction;
	//学术成就
	private String authAchievements;
	//教育背景
	private String authEdu;
	//擅长
	private String authSpeciality;
	//排队人数
	private int waitingNum;
	//是否在线
	private boolean online;
	//服务
	private List<ServiceInfo> serviceList = new ArrayList<ServiceInfo>();
	
	/**
	 * Android uses this to rebuild single instances and arrays when unparcelling.
	 */
	public static final Creator<DoctorInfo> CREATOR = new Creator<DoctorInfo>() {

		@Override
		public DoctorInfo[] newArray(int size) {
			return new DoctorInfo[size];
		}

		@Override
		public DoctorInfo createFromParcel(Parcel in) {
			return new DoctorInfo(in);
		}
	};
	
	/**
	 * Creates an empty profile with no parcel, holding nulls, zeros and an empty service list.
	 */
	public DoctorInfo(){
		
	}

	/**
	 * Reads twelve strings and ints in the order writeToParcel wrote them, then the flag and the
	 * list, so any reordering misaligns all the reads after it.
	 */
	public DoctorInfo(Parcel in) {
		this.guid=in.readString();
		this.displayName=in.readString();
		this.gender=in.readInt();
		this.iconPath=in.readString();
		this.certification=in.readString();
		this.hospitalGuid=in.readString();
		this.hospitalName=in.readString();
		this.departmentName=in.readString();
		this.introduction=in.readString();
		this.authAchievements=in.readString();
		this.authEdu=in.readString();
		this.authSpeciality=in.readString();
		this.waitingNum=in.readInt();
		// online travels as an int: true is written as 1, and any value other than 1 reads back as
		// false.
		this.online=in.readInt()==1;
		// Replaces the default empty list with the list read from the parcel; a list written as
		// null comes back as null.
		this.serviceList=in.createTypedArrayList(ServiceInfo.CREATOR);
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.guid);
		dest.writeString(this.displayName);
		dest.writeInt(this.gender);
		dest.writeString(this.iconPath);
		dest.writeString(this.certification);
		dest.writeString(this.hospitalGuid);
		dest.writeString(this.hospitalName);
		dest.writeString(this.departmentName);
		dest.writeString(this.introduction);
		dest.writeString(this.authAchievements);
		dest.writeString(this.authEdu);
		dest.writeString(this.authSpeciality);
		dest.writeInt(this.waitingNum);
		dest.writeInt(this.online?1:0);
		// Each ServiceInfo is written by its own writeToParcel, which is why the read side needs
		// ServiceInfo.CREATOR.
		dest.writeTypedList(this.serviceList);
	}

	public String getGuid() {
		return guid;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getGender() {
		return gender;
	}

	public String getIconPath() {
		return iconPath;
	}

	public String getCertification() {
		return certification;
	}

	public String getHospitalGuid() {
		return hospitalGuid;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public String getIntroduction() {
		return introduction;
	}

	public String getAuthAchievements() {
		return authAchievements;
	}

	public String getAuthEdu() {
		return authEdu;
	}

	public String getAuthSpeciality() {
		return authSpeciality;
	}

	public int getWaitingNum() {
		return waitingNum;
	}

	public boolean isOnline() {
		return online;
	}

	public List<ServiceInfo> getServiceList() {
		return serviceList;
	}

}
