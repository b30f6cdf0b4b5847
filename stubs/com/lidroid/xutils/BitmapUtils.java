// Stands in for xUtils 2's BitmapUtils: loads a file path or an http(s) URL off the main thread and
// sets it on the ImageView on the main thread.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lidroid.xutils.util.LogUtils;

import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {

	public BitmapUtils(Context context) {
	}

	public void display(final ImageView imageView, final String uri) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bitmap bm = null;
				try {
					if (uri.startsWith("http")) {
						try (InputStream in = new URL(uri).openStream()) {
							bm = BitmapFactory.decodeStream(in);
						}
					} else {
						bm = BitmapFactory.decodeFile(uri);
					}
				} catch (Exception e) {
					LogUtils.e("load image error: " + uri, e);
				}
				final Bitmap bitmap = bm;
				if (bitmap != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			}
		}).start();
	}
}
