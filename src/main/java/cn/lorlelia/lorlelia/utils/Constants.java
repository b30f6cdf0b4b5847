package cn.lorlelia.lorlelia.utils;

import android.os.Environment;

/**
 * 常量
 *
 */
public class Constants {
	//图片保存目录
	public static final String ICON_PATH = Environment.getExternalStorageDirectory() + "/lorlelia/icon/";
}
