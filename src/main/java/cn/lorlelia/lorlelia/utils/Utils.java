/*
 * Small helpers that read the app's version name and load a bitmap from a local file path.
 */
package cn.lorlelia.lorlelia.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lidroid.xutils.util.LogUtils;

import java.io.File;

/**
 * 工具类
 *
 */
public class Utils {

	/**
	 * 版本名称
	 */
	public static String getVersion(Context context) {
		try {
			// On NameNotFoundException, the error is logged and an empty string is returned.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			LogUtils.e("get version error", e);
		}
		return "";
	}

	/**
	 * 读取本地图片，不存在时返回null
	 */
	public static Bitmap getDiskBitmap(String path) {
		// A missing file gives null without decoding. An existing file that decodeFile cannot read
		// as an image also yields null.
		if (!new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}
}
