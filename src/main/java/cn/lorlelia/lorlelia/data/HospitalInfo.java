/*
 * Hospital record with getters only, except displayName, which is the one field that can be set.
 */
package cn.lorlelia.lorlelia.data;

/**
 * 医院
 *
 */
public class HospitalInfo{
	//医院guid
	private String guid;
	//名称
	private String displayName;
	//类型
	private int type;
	//等级
	private int level;
	//区县
	private String district;
	//地址
	private String address;
	//距离(米)
	private int distance;
	//图片
	private String iconPath;
	
	public String getGuid() {
		return guid;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getType() {
		return type;
	}

	public int getLevel() {
		return level;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Distance is a whole number of meters.
	 */
	public int getDistance() {
		return distance;
	}

	public String getIconPath() {
		return iconPath;
	}

}
