/*
 * Checks for exactly 11 digits: a 1, then a digit from 3 to 9, then nine more digits. Null gives
 * false.
 */
package cn.lorlelia.lorlelia.utils;

/**
 * 字符串工具
 *
 */
public class StringUtils {

	/**
	 * 是否为手机号码
	 */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}
}
