/*
 * One saved favorite, either a doctor or a hospital as favoritesType tells; doctor and hospital
 * details share the class, so which fields mean anything depends on that type. Only getters are
 * offered.
 */
package cn.lorlelia.lorlelia.data;

/**
 * 收藏
 *
 */
public class FavoritesInfo{
	//收藏的医生或医院guid
	private String favoritesGuid;
	//类型(1=医生，2=医院)
	private int favoritesType;
	//医生姓名
	private String doctorName;
	//医院名称
	private String hospitalName;
	//医院地址
	private String address;
	//图片
	private String iconPath;
	//纬度
	private double latitude;
	//经度
	private double longitude;
	
	public String getFavoritesGuid() {
		return favoritesGuid;
	}

	public int getFavoritesType() {
		return favoritesType;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public String getAddress() {
		return address;
	}

	public String getIconPath() {
		return iconPath;
	}

	/**
	 * Latitude and longitude are plain doubles with no range checks.
	 */
	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

}
