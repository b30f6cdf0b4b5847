/*
 * Fetches one image in the background and, back on the UI thread, shows it in the ImageView given
 * at construction.
 */
package cn.lorlelia.lorlelia.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import cn.lorlelia.lorlelia.utils.JkHttpUtils;

import com.lidroid.xutils.util.LogUtils;

import java.io.InputStream;

/**
 * 下载图片并显示
 *
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;

	public DownloadImageTask(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... url) {
		// Only the first URL is used. Try-with-resources closes the stream even when decoding
		// fails, and any error yields null.
		try (InputStream is = JkHttpUtils.getImageStream(url[0])) {
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			LogUtils.e("download image error", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// On null, whether from a failed download or an undecodable stream, the view keeps
		// whatever image it already had.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
