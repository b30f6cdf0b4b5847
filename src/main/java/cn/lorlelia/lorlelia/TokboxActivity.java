/*
 * Runs a video consultation over an OpenTok session. onCreate reads the API key, session ID and
 * token from the intent and connects, and onConnected then publishes the local camera into myVideo
 * and asks the server for the queue position. Remote streams are subscribed as they arrive and
 * kept in two parallel lists, but their views join remoteVideo only once video data flows. Queue
 * counts and prescription IDs also arrive through processServerMsg. A double back press or the
 * evaluate button opens a rating dialog, and submitting it posts the marks and closes the screen,
 * which disconnects the session in onDestroy.
 */
package cn.lorlelia.lorlelia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.callback.LoginCallBack;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TokboxActivity extends BaseActivity implements Session.SessionListener, PublisherKit.PublisherListener, SubscriberKit.SubscriberListener,
		SubscriberKit.VideoListener {

	/**
	 * Loading dialog from onCreate; it stays up until the session connects or the reconnect
	 * attempts run out.
	 */
	private ProgressDialog dialog;

	/**
	 * Kept so onError can call connect again with the same token.
	 */
	private String token;

	private String doctorGuid;

	/**
	 * Null until a server message carries one; it decides whether the rating dialog shows the
	 * prescription tip and is posted as-is when the consult ends.
	 */
	private String prescriptionGuid;

	@ViewInject(R.id.waitingNum)
	private TextView waitingNumTv;

	// Native access to the Vonage OpenTok Library is provided through the
	// Session class
	private Session mSession;
	// Native access to a device's publishing capabilities is provided through
	// the Publisher class
	private Publisher mPublisher;

	/**
	 * Parallel to subList: the stream ID at index i belongs to the subscriber at index i, which
	 * onStreamDropped relies on to find what to remove.
	 */
	List<String> streamIDList;

	List<Subscriber> subList;

	/**
	 * Time of the last back press that showed the exit tip; 0 makes the first press always show
	 * it.
	 */
	private long mPressedTime = 0;

	/**
	 * Count of consecutive session errors; onConnected resets it to 0.
	 */
	private int reconnectCount;

	@ViewInject(R.id.myVideo)
	private LinearLayout myVideo;
	@ViewInject(R.id.remoteVideo)
	private LinearLayout remoteVideo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tokbox);
		ViewUtils.inject(this);
		// The last argument false makes it non-cancelable, so the user cannot dismiss it while the
		// session connects.
		dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_video_info), true, false);

		token = (String) getIntent().getSerializableExtra("token");
		String apiKey = (String) getIntent().getSerializableExtra("apiKey");
		String sessionID = (String) getIntent().getSerializableExtra("sessionID");
		streamIDList = new ArrayList<String>();
		subList = new ArrayList<Subscriber>();
		mSession = new Session(this, apiKey, sessionID);
		mSession.setSessionListener(this);
		mSession.connect(token);
		doctorGuid = (String) getIntent().getSerializableExtra("doctorGuid");
	}

	// 等待人数
	private void getWaitingNum() {
		String userGuid = LoginCallBack.userInfo.getGuid();
		StringBuffer url = new StringBuffer("https://www.clinic-service.example").append("/waitingNum.do");
		HttpUtils httpUtils = new HttpUtils();
		// A cache expiry of 0 makes every call reach the server, so the count never comes from a
		// cached reply.
		httpUtils.configCurrentHttpCacheExpiry(0);
		RequestParams params = new RequestParams();
		params.addBodyParameter("userGuid", userGuid);
		params.addBodyParameter("guid", doctorGuid);
		httpUtils.send(HttpRequest.HttpMethod.POST, url.toString(), params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException e, String msg) {
				// ignore all errors
				LogUtils.e("get waiting number error", e);
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				int waitingNum = 0;
				// The body must be a plain integer; anything else is logged and the label keeps
				// its previous text.
				try {
					waitingNum = Integer.parseInt(response.result);
				} catch (Exception e) {
					LogUtils.e("get waiting number error", e);
					return;
				}
				// A count of 0 means the user is next and shows the head-of-queue text; e.g. 3
				// shows the waiting label followed by "3".
				if (waitingNum != 0) {
					waitingNumTv.setText(new StringBuilder(getResources().getString(R.string.waiting_num_label)).append(waitingNum).toString());
				} else {
					waitingNumTv.setText(getResources().getString(R.string.head_of_queue));
				}
			}

		});
	}

	@OnClick(R.id.evaluate)
	public void evaluate(View v) {
		final Dialog dialog = new Dialog(this, R.style.selectDialogTheme);
		dialog.setContentView(R.layout.doctor_evaluate);
		// The tip appears only after processServerMsg has stored a prescription ID.
		if (prescriptionGuid != null) {
			TextView prescriptionTip = (TextView) dialog.findViewById(R.id.prescriptionTip);
			prescriptionTip.setVisibility(View.VISIBLE);
		}
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button submitBtn = (Button) dialog.findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				RatingBar levelRate = (RatingBar) dialog.findViewById(R.id.levelRate);
				// The cast drops any fraction, so a rating of 3.5 stars is sent as "3".
				String levelMark = String.valueOf((int) levelRate.getRating());
				RatingBar abilityRate = (RatingBar) dialog.findViewById(R.id.abilityRate);
				String abilityMark = String.valueOf((int) abilityRate.getRating());
				RatingBar attitudeRate = (RatingBar) dialog.findViewById(R.id.attitudeRate);
				String attitudeMark = String.valueOf((int) attitudeRate.getRating());
				// Closed before the request so that finishConsult's own progress dialog takes its
				// place.
				dialog.dismiss();
				finishConsult(levelMark, abilityMark, attitudeMark);
			}
		});
		dialog.show();
	}

	private void finishConsult(String levelMark, String abilityMark, String attitudeMark) {
		try {
			StringBuffer url = new StringBuffer("https://www.clinic-service.example").append("/finishOnlineConsult.do");
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.configCurrentHttpCacheExpiry(0);
			RequestParams params = new RequestParams();
			params.addBodyParameter("userGuid", LoginCallBack.userInfo.getGuid());
			params.addBodyParameter("guid", doctorGuid);
			params.addBodyParameter("attitudeMark", attitudeMark);
			params.addBodyParameter("abilityMark", abilityMark);
			params.addBodyParameter("level", levelMark);
			params.addBodyParameter("prescriptionGuid", prescriptionGuid);
			final ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_finish_video_consult), true, false);
			httpUtils.send(HttpRequest.HttpMethod.POST, url.toString(), params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException e, String msg) {
					// ignore all errors
					LogUtils.e("leave chat room error", e);
					// Failure ends the consult just like success, so the user always leaves the
					// screen even when the server does not record the marks.
					dialog.dismiss();
					finish();
				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					dialog.dismiss();
					finish();
				}

			});
		} catch (Exception e) {
			LogUtils.e("leave chat room error", e);
		}
	}

	// 监听返回键,双击后评价并结束咨询
	@Override
	public void onBackPressed() {
		long mNowTime = System.currentTimeMillis();
		// Two presses within 2000 ms open the rating dialog; e.g. presses at 10000 and 11500 ms
		// (gap 1500) do, while a second press at 12500 ms (gap 2500) only shows the tip again and
		// restarts the window.
		if (mNowTime - mPressedTime > 2000L) {
			Toast.makeText(this, R.string.exist_consult_tip, Toast.LENGTH_SHORT).show();
			mPressedTime = mNowTime;
		} else {
			evaluate(null);
		}
	}

	@Override
	public void onConnected(Session session) {
		LogUtils.i("connected");
		// A successful connect restores the full retry budget for later errors.
		reconnectCount = 0;
		dialog.dismiss();
		// The null check keeps a reconnect from creating and publishing a second publisher while
		// the first one still exists.
		if (mPublisher == null) {
			mPublisher = new Publisher(this, LoginCallBack.userInfo.getDisplayName());
			mPublisher.setPublisherListener(this);
			mPublisher.setAudioFallbackEnabled(false);
			myVideo.addView(mPublisher.getView());
			mSession.publish(mPublisher);
		}
		// The queue position is requested on every connect, reconnects included.
		getWaitingNum();
	}

	@Override
	public void onDisconnected(Session session) {
		// Setting mSession to null makes onError return early and makes onDestroy skip disconnect.
		mPublisher = null;
		subList.clear();
		streamIDList.clear();
		mSession = null;
	}

	@Override
	public void onError(Session session, OpentokError error) {
		LogUtils.e("error: " + error.getMessage());
		// no session is left after a disconnect; else it reconnects at most three times in a
		// row, then frees the screen
		if (mSession == null) {
			return;
		}
		// The post-increment means counts 0, 1 and 2 each retry; the error seen at count 3
		// dismisses the loading dialog and shows the network toast instead.
		if (reconnectCount++ < 3) {
			mSession.connect(token);
		} else {
			dialog.dismiss();
			Toast.makeText(this, R.string.notify_network_error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onStreamDropped(Session session, Stream stream) {
		// The same index is used in both lists, so they must stay in step; the subscriber is
		// unsubscribed before its view is removed.
		int index = streamIDList.indexOf(stream.getStreamId());
		streamIDList.remove(index);
		session.unsubscribe(subList.get(index));
		remoteVideo.removeView(subList.remove(index).getView());
		// When exactly one child is left in remoteVideo, the waiting label is shown again with the
		// offline text.
		if (remoteVideo.getChildCount() == 1) {
			waitingNumTv.setVisibility(View.VISIBLE);
			waitingNumTv.setText(R.string.doctor_video_offline);
		}
	}

	@Override
	public void onStreamReceived(Session session, Stream stream) {
		Subscriber mSubscriber = new Subscriber(this, stream);
		mSubscriber.setSubscriberListener(this);
		mSubscriber.setVideoListener(this);
		// The subscriber is stored now, but its view is attached only in onVideoDataReceived.
		mSession.subscribe(mSubscriber);
		String streamID = stream.getStreamId();
		streamIDList.add(streamID);
		subList.add(mSubscriber);

	}

	@Override
	public void onError(PublisherKit publisherKit, OpentokError error) {
		LogUtils.i("publish error");
	}

	@Override
	public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
		LogUtils.i("publish stream created");

	}

	@Override
	public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
		LogUtils.i("publish stream destroyed");
	}

	@Override
	public void onConnected(SubscriberKit subscriberKit) {
		LogUtils.i("subscribe connected");
	}

	@Override
	public void onDisconnected(SubscriberKit subscriber) {
	}

	@Override
	public void onError(SubscriberKit subscriberKit, OpentokError error) {
		LogUtils.i("subscribe error");
	}

	@Override
	public void onVideoDataReceived(SubscriberKit subscriberKit) {
		// The label is hidden as soon as any remote video starts playing.
		waitingNumTv.setVisibility(View.GONE);
		// Width 0 with weight 1 shares remoteVideo's width evenly among the views added here; e.g.
		// two remote videos get half each.
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		remoteVideo.addView(subscriberKit.getView(), layoutParam);
	}

	@Override
	public void onVideoDisableWarning(SubscriberKit subscriber) {
		// no ops
	}

	@Override
	public void onVideoDisableWarningLifted(SubscriberKit subscriber) {
		// no ops

	}

	@Override
	public void onVideoDisabled(SubscriberKit subscriber, String reason) {
		// no ops
	}

	@Override
	public void onVideoEnabled(SubscriberKit subscriber, String reason) {
		// no ops
	}

	@Override
	protected void onDestroy() {
		// mSession is null after onDisconnected, and then there is nothing left to disconnect.
		if (mSession != null) {
			mSession.disconnect();
		}
		super.onDestroy();
	}

	@Override
	public void processServerMsg(JSONObject json) {
		try {
			// The prescription key is checked first, so a message carrying both keys only updates
			// the prescription.
			if (json.has("prescriptionGuid")) {
				prescriptionGuid = json.getString("prescriptionGuid");
				Toast.makeText(this, R.string.new_prescription, Toast.LENGTH_SHORT).show();
			} else if (json.has("waitingNum")) {
				// Same rule as the HTTP reply: 0 shows the head-of-queue text, any other count
				// shows the label followed by the count.
				int waitingNum = json.getInt("waitingNum");
				if (waitingNum != 0) {
					waitingNumTv.setText(new StringBuilder(getResources().getString(R.string.waiting_num_label)).append(waitingNum).toString());
				} else {
					waitingNumTv.setText(getResources().getString(R.string.head_of_queue));
				}
			}

		} catch (JSONException e) {
			LogUtils.e("get prescriptionGuid error", e);
		}
	}

}
