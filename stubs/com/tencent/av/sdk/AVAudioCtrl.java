// Stand-in for the video SDK's audio control (no audio here).
package com.tencent.av.sdk;

public class AVAudioCtrl {

	public void startTRAEService() {
	}

	public void stopTRAEService() {
	}
}
