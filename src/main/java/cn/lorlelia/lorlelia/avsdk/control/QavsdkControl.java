/*
 * Wraps an AVContext and reports each step as a broadcast whose "av_error_result" extra carries
 * the step's result code. enterRoom and exitRoom call straight through mAVContext, so startContext
 * must have succeeded first. stopContext drops the context and always reports 0.
 */
package cn.lorlelia.lorlelia.avsdk.control;

import android.content.Context;
import android.content.Intent;

import com.tencent.av.sdk.AVContext;

/**
 * 视频SDK控制：结果以广播通知（av_error_result，0为成功）
 */
public class QavsdkControl {

	private Context context;
	private AVContext mAVContext;
	private boolean mIsInStopContext;
	private boolean mCreateRoomStatus;
	private boolean mCloseRoomStatus;

	public QavsdkControl(Context context) {
		this.context = context;
	}

	public void startContext(String identifier, String sign) {
		AVContext avContext = new AVContext();
		int result = avContext.start(identifier, sign);
		// The context is kept only when start returns 0. Any other code leaves mAVContext null and
		// is still broadcast, so listeners can tell the start failed.
		mAVContext = result == 0 ? avContext : null;
		sendResult("cn.lorlelia.lorlelia.ACTION_START_CONTEXT_COMPLETE", result);
	}

	public void stopContext() {
		mIsInStopContext = true;
		mAVContext = null;
		sendResult("cn.lorlelia.lorlelia.ACTION_CLOSE_CONTEXT_COMPLETE", 0);
	}

	public void enterRoom(int roomId, String role) {
		mCreateRoomStatus = true;
		// The SDK's room result is broadcast as it comes, so receivers must treat any nonzero code
		// as a failure.
		sendResult("cn.lorlelia.lorlelia.ACTION_ROOM_CREATE_COMPLETE", mAVContext.enterRoom(roomId, role));
	}

	public void exitRoom() {
		mCloseRoomStatus = true;
		sendResult("cn.lorlelia.lorlelia.ACTION_CLOSE_ROOM_COMPLETE", mAVContext.exitRoom());
	}

	private void sendResult(String action, int result) {
		// Every broadcast goes through the Context given to the constructor.
		context.sendBroadcast(new Intent(action).putExtra("av_error_result", result));
	}

	public AVContext getAVContext() {
		return mAVContext;
	}

	public void setIsInStopContext(boolean isInStopContext) {
		mIsInStopContext = isInStopContext;
	}

	public void setCreateRoomStatus(boolean createRoomStatus) {
		mCreateRoomStatus = createRoomStatus;
	}

	public void setCloseRoomStatus(boolean closeRoomStatus) {
		mCloseRoomStatus = closeRoomStatus;
	}
}
