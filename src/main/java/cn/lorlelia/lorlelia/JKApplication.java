/*
 * Creates one QavsdkControl when the process starts and hands it to screens such as the video
 * room.
 */
package cn.lorlelia.lorlelia;

import android.app.Application;

import cn.lorlelia.lorlelia.avsdk.control.QavsdkControl;

public class JKApplication extends Application {

	private QavsdkControl mQavsdkControl;

	@Override
	public void onCreate() {
		super.onCreate();
		mQavsdkControl = new QavsdkControl(this);
	}

	public QavsdkControl getQavsdkControl() {
		return mQavsdkControl;
	}
}
