// Stand-in for OpenTok's Session (no cloud): connect succeeds when apiKey, session id and token are
// given; runs and tests make a doctor's stream arrive or drop with receiveStream/dropStream.
// Callbacks run on the main thread.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class Session {

	public interface SessionListener {

		void onConnected(Session session);

		void onDisconnected(Session session);

		void onError(Session session, OpentokError error);

		void onStreamReceived(Session session, Stream stream);

		void onStreamDropped(Session session, Stream stream);
	}

	private static Session connected;

	private final String apiKey;
	private final String sessionId;
	private SessionListener listener;
	private PublisherKit publisher;

	public Session(Context context, String apiKey, String sessionId) {
		this.apiKey = apiKey;
		this.sessionId = sessionId;
	}

	public void setSessionListener(SessionListener listener) {
		this.listener = listener;
	}

	public void connect(String token) {
		if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(token)) {
			main().postDelayed(new Runnable() {
				@Override
				public void run() {
					listener.onError(Session.this, new OpentokError("apiKey, session id and token are required"));
				}
			}, 1000);
			return;
		}
		connected = this;
		main().post(new Runnable() {
			@Override
			public void run() {
				listener.onConnected(Session.this);
			}
		});
	}

	public void publish(PublisherKit publisher) {
		this.publisher = publisher;
		if (publisher.listener != null) {
			// The stub reports the published stream at once, on the caller's thread, with the id
			// made from the session id plus "-me", whereas OpenTok reports it later, once its
			// servers have created the stream.
			publisher.listener.onStreamCreated(publisher, new Stream(sessionId + "-me"));
		}
	}

	public void subscribe(SubscriberKit subscriber) {
		// The subscriber's connected and first-video callbacks fire at once here, with no media,
		// whereas OpenTok fires them asynchronously once the stream's media arrives.
		if (subscriber.listener != null) {
			subscriber.listener.onConnected(subscriber);
		}
		if (subscriber.videoListener != null) {
			subscriber.videoListener.onVideoDataReceived(subscriber);
		}
	}

	public void unsubscribe(SubscriberKit subscriber) {
		if (subscriber.listener != null) {
			subscriber.listener.onDisconnected(subscriber);
		}
	}

	public void disconnect() {
		if (connected == this) {
			connected = null;
		}
		if (publisher != null && publisher.listener != null) {
			publisher.listener.onStreamDestroyed(publisher, new Stream(sessionId + "-me"));
		}
		listener.onDisconnected(this);
	}

	public static void receiveStream(String streamId) {
		post(streamId, true);
	}

	public static void dropStream(String streamId) {
		post(streamId, false);
	}

	private static Handler main() {
		return new Handler(Looper.getMainLooper());
	}

	private static void post(final String streamId, final boolean received) {
		main().post(new Runnable() {
			@Override
			public void run() {
				Session s = connected;
				if (s == null) {
					return;
				}
				if (received) {
					s.listener.onStreamReceived(s, new Stream(streamId));
				} else {
					s.listener.onStreamDropped(s, new Stream(streamId));
				}
			}
		});
	}
}
