/*
 * Carries one electronic prescription, with patient, diagnosis, pharmacy, delivery choice and drug
 * list, between Android components as a Parcelable. writeToParcel flattens the fields in one fixed
 * order, and the Parcel constructor, reached through CREATOR, reads them back in that same order.
 * A Parcel holds no field names, so the two sequences must stay in step.
 */
package cn.lorlelia.lorlelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 电子处方
 *
 */
public class PrescriptionInfo implements Parcelable{
	//处方号
	private String prescriptionID;
	//开具时间
	private String createTime;
	//患者姓名
	private String patientName;
	//年龄
	private int age;
	//性别(1=男，2=女)
	private int gender;
	//患者电话
	private String patientPhone;
	//诊断
	private String diagnose;
	//开方医生guid（药店处方为空）
	private String doctorGuid;
	//药店名称
	private String hospitalName;
	//配送方式(1=自取，2=配送)
	private int deliveryType;
	//收货地址
	private String address;
	//药品
	private List<PrescriptionDrugInfo> prescriptionDrugList = new ArrayList<PrescriptionDrugInfo>();
	
	/**
	 * Used by the Android runtime to rebuild single instances and arrays from a Parcel; Parcelable
	 * requires it to be a public static field named CREATOR.
	 */
	public static final Creator<PrescriptionInfo> CREATOR = new Creator<PrescriptionInfo>() {

		@Override
		public PrescriptionInfo[] newArray(int size) {
			return new PrescriptionInfo[size];
		}

		@Override
		public PrescriptionInfo createFromParcel(Parcel in) {
			return new PrescriptionInfo(in);
		}
	};
	
	public PrescriptionInfo(){
		
	}

	/**
	 * Reads in exactly the order writeToParcel writes. createTypedArrayList replaces the default
	 * empty list, so a list written as null comes back as null, not empty.
	 */
	public PrescriptionInfo(Parcel in) {
		this.prescriptionID=in.readString();
		this.createTime=in.readString();
		this.patientName=in.readString();
		this.age=in.readInt();
		this.gender=in.readInt();
		this.patientPhone=in.readString();
		this.diagnose=in.readString();
		this.doctorGuid=in.readString();
		this.hospitalName=in.readString();
		this.deliveryType=in.readInt();
		this.address=in.readString();
		this.prescriptionDrugList=in.createTypedArrayList(PrescriptionDrugInfo.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any change here must be mirrored in the Parcel constructor. Three ints (age, gender,
		// deliveryType) sit between the strings, so one slip in order misreads every later value.
		dest.writeString(this.prescriptionID);
		dest.writeString(this.createTime);
		dest.writeString(this.patientName);
		dest.writeInt(this.age);
		dest.writeInt(this.gender);
		dest.writeString(this.patientPhone);
		dest.writeString(this.diagnose);
		dest.writeString(this.doctorGuid);
		dest.writeString(this.hospitalName);
		dest.writeInt(this.deliveryType);
		dest.writeString(this.address);
		dest.writeTypedList(this.prescriptionDrugList);
	}

	public String getPrescriptionID() {
		return prescriptionID;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getPatientName() {
		return patientName;
	}

	public int getAge() {
		return age;
	}

	public int getGender() {
		return gender;
	}

	public String getPatientPhone() {
		return patientPhone;
	}

	public String getDiagnose() {
		return diagnose;
	}

	public String getDoctorGuid() {
		return doctorGuid;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public int getDeliveryType() {
		return deliveryType;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Returns the field itself, so a caller's changes show in this object and in what it later
	 * writes to a Parcel.
	 */
	public List<PrescriptionDrugInfo> getPrescriptionDrugList() {
		return prescriptionDrugList;
	}

}
