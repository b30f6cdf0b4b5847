// Stand-in for OpenTok's PublisherKit: the local camera stream (a plain View, no media).
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

	public interface PublisherListener {

		void onStreamCreated(PublisherKit publisher, Stream stream);

		void onStreamDestroyed(PublisherKit publisher, Stream stream);

		void onError(PublisherKit publisher, OpentokError error);
	}

	private final View view;
	PublisherListener listener;

	PublisherKit(Context context) {
		view = new View(context);
	}

	public void setPublisherListener(PublisherListener listener) {
		this.listener = listener;
	}

	/**
	 * Has no effect in this stub; OpenTok toggles audio-only fallback.
	 */
	public void setAudioFallbackEnabled(boolean enabled) {
	}

	public View getView() {
		return view;
	}
}
