/*
 * Holds one doctor service (title, call type, price and remark) and moves it across Android
 * components as a Parcelable, with writeToParcel and the Parcel constructor sharing one field
 * order.
 */
package cn.lorlelia.lorlelia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 医生服务
 *
 */
public class ServiceInfo implements Parcelable{
	//服务guid
	private String guid;
	//名称
	private String title;
	//类型(1=电话，2=视频)
	private int type;
	//价格
	private double price;
	//说明
	private String remark;
	
	public static final Creator<ServiceInfo> CREATOR = new Creator<ServiceInfo>() {

		@Override
		public ServiceInfo[] newArray(int size) {
			return new ServiceInfo[size];
		}

		@Override
		public ServiceInfo createFromParcel(Parcel in) {
			return new ServiceInfo(in);
		}
	};
	
	public ServiceInfo(){
		
	}

	/**
	 * Must match writeToParcel: two strings, an int, a double, then a string. Price travels as a
	 * double, so it arrives with no rounding.
	 */
	public ServiceInfo(Parcel in) {
		this.guid=in.readString();
		this.title=in.readString();
		this.type=in.readInt();
		this.price=in.readDouble();
		this.remark=in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.guid);
		dest.writeString(this.title);
		dest.writeInt(this.type);
		dest.writeDouble(this.price);
		dest.writeString(this.remark);
	}

	public String getGuid() {
		return guid;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public double getPrice() {
		return price;
	}

	public String getRemark() {
		return remark;
	}

}
