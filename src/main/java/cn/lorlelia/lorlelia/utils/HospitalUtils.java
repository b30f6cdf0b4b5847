/*
 * Turns numeric hospital type and level codes into display names.
 */
package cn.lorlelia.lorlelia.utils;

/**
 * 医院类型、等级名称
 *
 */
public class HospitalUtils {

	private static final String[] TYPES = { "其他", "综合医院", "专科医院", "中医医院" };

	private static final String[] LEVELS = { "未定级", "三级甲等", "三级乙等", "二级甲等", "二级乙等", "一级" };

	public static String getHospitalType(int type) {
		// Codes above 0 and inside the array index it directly: type 2 gives 专科医院. Zero, negatives
		// and codes past the end, such as type 4 or level 6, fall back to entry 0.
		return type > 0 && type < TYPES.length ? TYPES[type] : TYPES[0];
	}

	public static String getHospitalLevel(int level) {
		return level > 0 && level < LEVELS.length ? LEVELS[level] : LEVELS[0];
	}
}
