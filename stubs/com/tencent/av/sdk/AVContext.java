// Stand-in for the video SDK's context (no media, no cloud): starts for an identifier and a sign,
// enters and leaves a room; results are 0 when all went well.
package com.tencent.av.sdk;

import android.text.TextUtils;

public class AVContext {

	private static final int ERR_INVALID_ARGUMENT = 1004;

	private final AVAudioCtrl audioCtrl = new AVAudioCtrl();

	public int start(String identifier, String sign) {
		return TextUtils.isEmpty(identifier) || TextUtils.isEmpty(sign) ? ERR_INVALID_ARGUMENT : 0;
	}

	public int enterRoom(int roomId, String role) {
		return roomId == 0 || TextUtils.isEmpty(role) ? ERR_INVALID_ARGUMENT : 0;
	}

	public int exitRoom() {
		return 0;
	}

	public AVAudioCtrl getAudioCtrl() {
		return audioCtrl;
	}
}
