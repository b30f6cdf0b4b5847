/*
 * Shows a video room screen whose info line includes the relationId extra (0 when absent), and
 * tears down the app-wide QavsdkControl session when the user leaves by button or back key.
 */
package cn.lorlelia.lorlelia;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.lorlelia.lorlelia.avsdk.control.QavsdkControl;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 视频诊室界面
 */
public class AvActivity extends BaseActivity {

	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.roomInfo)
	private TextView roomInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.av_room);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		ViewUtils.inject(this);
		titleText.setText(R.string.av_room_label);
		roomInfo.setText(getString(R.string.av_room_info, getIntent().getIntExtra("relationId", 0)));
	}

	// 离开诊室：退出房间并关闭视频上下文
	@OnClick(R.id.leaveRoomBtn)
	public void leaveRoom(View v) {
		// The control is owned by the application object, so the room outlives this screen until
		// these calls run; teardown happens only when an AV context exists, and the screen
		// finishes either way.
		QavsdkControl control = ((JKApplication) getApplication()).getQavsdkControl();
		if (control.getAVContext() != null) {
			control.getAVContext().getAudioCtrl().stopTRAEService();
			control.exitRoom();
			control.stopContext();
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same teardown path rather than only finishing the screen.
		leaveRoom(null);
	}
}
