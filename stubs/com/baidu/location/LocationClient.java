// Stand-in for Baidu location SDK's LocationClient: reports the position set with setPosition
// (by default one in 北京市) to its listener on the main thread.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

	private static BDLocation position = new BDLocation(39.9, 116.4, "北京市");

	private BDLocationListener listener;

	public LocationClient(Context context) {
	}

	public static void setPosition(double latitude, double longitude, String city) {
		position = new BDLocation(latitude, longitude, city);
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void start() {
		final BDLocationListener l = listener;
		final BDLocation location = position;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (l != null) {
					l.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
	}
}
