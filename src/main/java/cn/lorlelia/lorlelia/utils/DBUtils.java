/*
 * Keeps the app's single xUtils database handle in a static field. createDB must run before
 * initData or any other use of db, which is null until then.
 */
package cn.lorlelia.lorlelia.utils;

import android.content.Context;

import cn.lorlelia.lorlelia.data.ConsultInfo;
import cn.lorlelia.lorlelia.data.UserInfo;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

/**
 * 本地数据库
 *
 */
public class DBUtils {

	public static DbUtils db;

	public static void createDB(Context context) {
		db = DbUtils.create(context);
	}

	/**
	 * 创建用户表和问诊表
	 */
	public static void initData(Context context) {
		try {
			// Tables are created only when missing, so repeat calls do no harm. If the UserInfo
			// table fails, the error is logged and the ConsultInfo table is not attempted.
			db.createTableIfNotExist(UserInfo.class);
			db.createTableIfNotExist(ConsultInfo.class);
		} catch (DbException e) {
			LogUtils.e("init db error", e);
		}
	}
}
