/*
 * Writes a bitmap as a JPEG file under Constants.ICON_PATH and returns the file's path.
 */
package cn.lorlelia.lorlelia.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.lidroid.xutils.util.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片保存
 *
 */
public class PicUtils {

	/**
	 * 保存为jpg到图片目录，返回路径，失败返回null
	 */
	public static String savePicture(Context context, String fileName, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		try {
			File dirFile = new File(Constants.ICON_PATH);
			if (!dirFile.exists()) {
				// mkdirs creates the directory and any missing parents the first time a picture is
				// saved.
				dirFile.mkdirs();
			}
			// Saving under the same fileName replaces the earlier file. Quality 100 is the highest
			// JPEG setting.
			String path = Constants.ICON_PATH + fileName;
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			return path;
		} catch (Exception e) {
			LogUtils.e("save picture error", e);
		}
		return null;
	}
}
