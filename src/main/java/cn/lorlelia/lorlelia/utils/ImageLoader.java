/*
 * Loads each image URL on its own new thread and hands the bitmap to the main thread to set on an
 * ImageView. Views in lists are reused, so imageViews records the latest URL asked for each view.
 * A finished download is shown only if it still matches that URL, so a slow earlier request cannot
 * overwrite a newer one. The map holds views weakly and is synchronized, because worker and main
 * threads both touch it.
 */
package cn.lorlelia.lorlelia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lidroid.xutils.util.LogUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 后台下载并显示图片，无地址或下载失败时显示默认图片
 *
 */
public class ImageLoader {

	private Handler handler;

	private int defaultImg;

	//图片控件当前要显示的地址（列表中控件会重用）
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		this(context, 0);
	}

	public ImageLoader(Context context, int defaultImg) {
		// Results are posted to the main looper, where view updates must happen.
		this.handler = new Handler(context.getMainLooper());
		this.defaultImg = defaultImg;
	}

	public void displayImage(String url, ImageView imageView) {
		displayImage(url, imageView, defaultImg);
	}

	public void displayImage(final String url, final ImageView imageView, int defaultImg) {
		// A default of 0 leaves the current image in place until the download finishes.
		if (defaultImg != 0) {
			imageView.setImageResource(defaultImg);
		}
		if (TextUtils.isEmpty(url)) {
			// Removing the entry makes any download still running for this view fail the URL
			// check.
			imageViews.remove(imageView);
			return;
		}
		imageViews.put(imageView, url);
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream is = JkHttpUtils.getImageStream(url);
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					LogUtils.e("load image error", e);
				}
				final Bitmap bm = bitmap;
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (bm != null && url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bm);
						}
					}
				});
			}
		}).start();
	}
}
