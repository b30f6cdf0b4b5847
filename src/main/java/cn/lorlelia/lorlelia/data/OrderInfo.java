/*
 * Booking order that PayActivity receives from an intent extra, made Parcelable so it can be
 * passed that way. Seventeen fields mix strings, ints, a double and a long, and writeToParcel and
 * the Parcel constructor must list them in exactly the same order with the same types. Getters and
 * setters cover only some fields: the user, patient and service IDs, type and description can be
 * set but not read back through this class. The confirmed time, creation time, status and meeting
 * details can be read but not set.
 */
package cn.lorlelia.lorlelia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 预约订单
 *
 */
public class OrderInfo implements Parcelable{
	//订单guid
	private String guid;
	//订单号
	private String orderID;
	//用户guid
	private String userGuid;
	//就诊人guid
	private String patientGuid;
	//医生guid
	private String doctorGuid;
	//医生姓名
	private String doctorName;
	//服务guid
	private String serviceGuid;
	//服务名称
	private String serviceTitle;
	//类型(1=电话，2=视频)
	private int type;
	//价格
	private double price;
	//病情描述
	private String description;
	//预约时间
	private String orderTime;
	//确认时间
	private String confirmedTime;
	//创建时间(毫秒)
	private long createTime;
	//状态(1=新建，2=已确认，3=已支付，4=已消费，5=已评价)
	private int status;
	//会议号
	private int meetingID;
	//会议密码
	private String meetingPwd;
	
	/**
	 * Lets Android rebuild orders and order arrays from a parcel.
	 */
	public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {

		@Override
		public OrderInfo[] newArray(int size) {
			return new OrderInfo[size];
		}

		@Override
		public OrderInfo createFromParcel(Parcel in) {
			return new OrderInfo(in);
		}
	};
	
	/**
	 * Creates an empty order to be filled through the setters.
	 */
	public OrderInfo(){
		
	}

	/**
	 * Reads the seventeen fields back in writeToParcel's order; a single read out of place leaves
	 * every later field holding the wrong bytes.
	 */
	public OrderInfo(Parcel in) {
		this.guid=in.readString();
		this.orderID=in.readString();
		this.userGuid=in.readString();
		this.patientGuid=in.readString();
		this.doctorGuid=in.readString();
		this.doctorName=in.readString();
		this.serviceGuid=in.readString();
		this.serviceTitle=in.readString();
		this.type=in.readInt();
		// price stays a double from end to end; PayActivity shows it and passes it to
		// PayService.pay unchanged.
		this.price=in.readDouble();
		this.description=in.readString();
		this.orderTime=in.readString();
		this.confirmedTime=in.readString();
		// createTime is a long count of milliseconds and needs readLong; reading it as an int
		// would take only part of its bytes and shift every field after it.
		this.createTime=in.readLong();
		this.status=in.readInt();
		this.meetingID=in.readInt();
		this.meetingPwd=in.readString();
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the contract the Parcel constructor follows; change both
		// together or neither.
		dest.writeString(this.guid);
		dest.writeString(this.orderID);
		dest.writeString(this.userGuid);
		dest.writeString(this.patientGuid);
		dest.writeString(this.doctorGuid);
		dest.writeString(this.doctorName);
		dest.writeString(this.serviceGuid);
		dest.writeString(this.serviceTitle);
		dest.writeInt(this.type);
		dest.writeDouble(this.price);
		dest.writeString(this.description);
		dest.writeString(this.orderTime);
		dest.writeString(this.confirmedTime);
		dest.writeLong(this.createTime);
		dest.writeInt(this.status);
		dest.writeInt(this.meetingID);
		dest.writeString(this.meetingPwd);
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
	}

	public void setPatientGuid(String patientGuid) {
		this.patientGuid = patientGuid;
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

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public void setServiceGuid(String serviceGuid) {
		this.serviceGuid = serviceGuid;
	}

	public String getServiceTitle() {
		return serviceTitle;
	}

	public void setServiceTitle(String serviceTitle) {
		this.serviceTitle = serviceTitle;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public String getConfirmedTime() {
		return confirmedTime;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getStatus() {
		return status;
	}

	public int getMeetingID() {
		return meetingID;
	}

	public String getMeetingPwd() {
		return meetingPwd;
	}

}
