/*
 * Patient record, parcelled as seven fields: five strings followed by two ints. guid and num have
 * no setters, so in this class they are filled only from a parcel. The sex codes follow the
 * field's note: 1 for male, 2 for female.
 */
package cn.lorlelia.lorlelia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 就诊人
 *
 */
public class PatientInfo implements Parcelable{
	//就诊人guid
	private String guid;
	//用户guid
	private String userGuid;
	//姓名
	private String realname;
	//电话
	private String phoneNum;
	//身份证号
	private String identityNum;
	//性别(1=男，2=女)
	private int sex;
	//就诊次数
	private int num;
	
	/**
	 * Lets Android rebuild patients and patient arrays from a parcel.
	 */
	public static final Creator<PatientInfo> CREATOR = new Creator<PatientInfo>() {

		@Override
		public PatientInfo[] newArray(int size) {
			return new PatientInfo[size];
		}

		@Override
		public PatientInfo createFromParcel(Parcel in) {
			return new PatientInfo(in);
		}
	};
	
	public PatientInfo(){
		
	}

	/**
	 * Must mirror writeToParcel exactly: guid, userGuid, realname, phoneNum and identityNum as
	 * strings, then sex and num as ints.
	 */
	public PatientInfo(Parcel in) {
		this.guid=in.readString();
		this.userGuid=in.readString();
		this.realname=in.readString();
		this.phoneNum=in.readString();
		this.identityNum=in.readString();
		this.sex=in.readInt();
		this.num=in.readInt();
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any field added here needs a matching read at the same position in the constructor.
		dest.writeString(this.guid);
		dest.writeString(this.userGuid);
		dest.writeString(this.realname);
		dest.writeString(this.phoneNum);
		dest.writeString(this.identityNum);
		dest.writeInt(this.sex);
		dest.writeInt(this.num);
	}

	public String getGuid() {
		return guid;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getIdentityNum() {
		return identityNum;
	}

	public void setIdentityNum(String identityNum) {
		this.identityNum = identityNum;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getNum() {
		return num;
	}

}
