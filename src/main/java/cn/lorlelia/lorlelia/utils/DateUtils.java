/*
 * Parses date strings and turns a birth date into an age in whole years.
 */
package cn.lorlelia.lorlelia.utils;

import com.lidroid.xutils.util.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 *
 */
public class DateUtils {

	public static Date str2Date(String str, String pattern) {
		try {
			// Logs and returns null when str does not fit pattern.
			return new SimpleDateFormat(pattern).parse(str);
		} catch (ParseException e) {
			LogUtils.e("parse date error", e);
		}
		return null;
	}

	/**
	 * 年龄: the year difference, less one while this year's birthday is still to come
	 */
	public static int age(Date birthday) {
		// Moves the birthday into the current year and compares it with now. For someone born in
		// May and checked in March thirty years later: 30, minus 1, gives 29; checked in June, it
		// stays 30. The birthday's time of day takes part, so a date parsed at midnight counts as
		// reached on the birthday itself.
		Calendar birthCal = Calendar.getInstance();
		birthCal.setTime(birthday);
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR);
		birthCal.set(Calendar.YEAR, now.get(Calendar.YEAR));
		if (birthCal.after(now)) {
			age--;
		}
		return age;
	}
}
