// Stand-in for OpenTok's SubscriberKit: a remote stream shown in a plain View (no media).
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

	public interface SubscriberListener {

		void onConnected(SubscriberKit subscriber);

		void onDisconnected(SubscriberKit subscriber);

		void onError(SubscriberKit subscriber, OpentokError error);
	}

	public interface VideoListener {

		void onVideoDataReceived(SubscriberKit subscriber);

		void onVideoDisabled(SubscriberKit subscriber, String reason);

		void onVideoEnabled(SubscriberKit subscriber, String reason);

		void onVideoDisableWarning(SubscriberKit subscriber);

		void onVideoDisableWarningLifted(SubscriberKit subscriber);
	}

	private final View view;
	private final Stream stream;
	SubscriberListener listener;
	VideoListener videoListener;

	SubscriberKit(Context context, Stream stream) {
		// A bare View that shows nothing in this stub, unlike OpenTok, where getView returns the
		// renderer's view displaying the subscribed video.
		view = new View(context);
		this.stream = stream;
	}

	public void setSubscriberListener(SubscriberListener listener) {
		this.listener = listener;
	}

	public void setVideoListener(VideoListener videoListener) {
		this.videoListener = videoListener;
	}

	public View getView() {
		return view;
	}

	public Stream getStream() {
		return stream;
	}
}
