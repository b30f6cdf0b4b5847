/*
 * Lists the orders of the user in LoginCallBack.userInfo one page at a time, filtered by four
 * status tabs, and lets the user pay a new order or join a video room for a confirmed one.
 * doSearch builds a GET request from status, currentPage and pageSize, and its callback inserts
 * one inflated row per order into orderListLayout. Joining a room takes several steps: a row's
 * button starts the AV context, the receiver enters the room when the start broadcast reports
 * success, and the room-created broadcast opens AvActivity. A handler message ends the wait after
 * MAX_TIMEOUT ms, and meetingID, orderGuid and doctorGuid carry the clicked order between these
 * steps.
 */
package cn.lorlelia.lorlelia;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.avsdk.Util;
import cn.lorlelia.lorlelia.avsdk.control.QavsdkControl;
import cn.lorlelia.lorlelia.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.callback.LoginCallBack;
import cn.lorlelia.lorlelia.data.OrderInfo;
import cn.lorlelia.lorlelia.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.utils.JsonUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class OrderListActivity extends BaseActivity {
	/**
	 * Posted to handler when the room wait starts and removed when the room-create broadcast
	 * arrives, so handling it means the wait timed out.
	 */
	public static final int MSG_CREATEROOM_TIMEOUT = 1;
	/**
	 * Delay in milliseconds before the timeout message fires.
	 */
	public static final int MAX_TIMEOUT = 5000;

	@ViewInject(R.id.backText)
	private TextView backText;
	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.orderListLayout)
	private LinearLayout orderListLayout;
	@ViewInject(R.id.loadMore)
	private TextView loadMore;
	@ViewInject(R.id.allOrder)
	private RadioButton allOrderRb;
	@ViewInject(R.id.newOrder)
	private RadioButton newOrderRb;
	@ViewInject(R.id.confirmedOrder)
	private RadioButton confirmedOrderRb;
	@ViewInject(R.id.payedOrder)
	private RadioButton payedOrderRb;

	/**
	 * Pixel widths of the four tab labels, measured once in onCreate and used as the underline
	 * width for whichever tab is checked.
	 */
	private int allWidth;
	private int newWidth;
	private int confirmedWidth;
	private int payedWidth;
	/**
	 * A single underline drawable is shared by all tabs; each checked handler resets its bounds to
	 * that tab's width and moves it onto that button.
	 */
	private Drawable bottomDrawable;

	/**
	 * Sent as the "status" query parameter; null leaves the parameter out, which is what the all
	 * tab uses.
	 */
	private String status = null;
	/**
	 * Loading view that is the last child of orderListLayout while a request is pending and is
	 * removed when the reply arrives.
	 */
	private View footer;
	private LayoutInflater inflater;

	/**
	 * Sent as firstIndex. It is reset to 1 on a tab change and after a room closes, and
	 * incremented by loadMore.
	 */
	private int currentPage = 1;
	private int pageSize = 10;
	// counts the searches, so that a reply to an earlier one is dropped
	private int searchCount;

	private ProgressDialog loginDialog;
	private ProgressDialog enterRoomDialog;
	private QavsdkControl mQavsdkControl;

	/**
	 * Set when an enter-room button is clicked and read later by the broadcast receiver; a
	 * meetingID of 0 means enterRoom is never called.
	 */
	private int meetingID;
	private String orderGuid;
	private String doctorGuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		this.setContentView(R.layout.order_list);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		ViewUtils.inject(this);
		titleText.setText(R.string.order_list);
		backText.setVisibility(View.VISIBLE);

		inflater = getLayoutInflater();
		footer = inflater.inflate(R.layout.loading, null);

		// The paint copies the tab's text size, so measureText gives each label's drawn width,
		// rounded up to whole pixels.
		Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextSize(allOrderRb.getTextSize());
		allWidth = (int) Math.ceil(mTextPaint.measureText(allOrderRb.getText().toString()));
		newWidth = (int) Math.ceil(mTextPaint.measureText(newOrderRb.getText().toString()));
		confirmedWidth = (int) Math.ceil(mTextPaint.measureText(confirmedOrderRb.getText().toString()));
		payedWidth = (int) Math.ceil(mTextPaint.measureText(payedOrderRb.getText().toString()));

		// The underline starts under the all tab, matching the null status used by the first
		// doSearch below.
		bottomDrawable = getResources().getDrawable(R.drawable.bottom_blue);
		bottomDrawable.setBounds(0, 0, allWidth, bottomDrawable.getMinimumHeight());
		allOrderRb.setCompoundDrawables(null, null, null, bottomDrawable);

		mQavsdkControl = ((JKApplication) getApplication()).getQavsdkControl();

		// Registered here and unregistered in onDestroy, so broadcasts are only handled while this
		// activity exists.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_START_CONTEXT_COMPLETE");
		intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_CLOSE_CONTEXT_COMPLETE");
		intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_ROOM_CREATE_COMPLETE");
		intentFilter.addAction("cn.lorlelia.lorlelia.ACTION_CLOSE_ROOM_COMPLETE");
		registerReceiver(mBroadcastReceiver, intentFilter);

		doSearch();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Unchecking only clears this tab's underline. Checking moves the underline, sets the filter
	 * and reloads from page 1. The other three tabs do the same with status "3", "1" and "2".
	 */
	@OnCompoundButtonCheckedChange(R.id.allOrder)
	public void queryAllOrder(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			bottomDrawable.setBounds(0, 0, allWidth, bottomDrawable.getMinimumHeight());
			allOrderRb.setCompoundDrawables(null, null, null, bottomDrawable);
			status = null;
			currentPage = 1;
			doSearch();
		} else {
			allOrderRb.setCompoundDrawables(null, null, null, null);
		}
	}

	@OnCompoundButtonCheckedChange(R.id.newOrder)
	public void queryNewOrder(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			bottomDrawable.setBounds(0, 0, newWidth, bottomDrawable.getMinimumHeight());
			newOrderRb.setCompoundDrawables(null, null, null, bottomDrawable);
			status = "3";
			currentPage = 1;
			doSearch();
		} else {
			newOrderRb.setCompoundDrawables(null, null, null, null);
		}
	}

	@OnCompoundButtonCheckedChange(R.id.confirmedOrder)
	public void queryConfirmedOrder(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			bottomDrawable.setBounds(0, 0, confirmedWidth, bottomDrawable.getMinimumHeight());
			confirmedOrderRb.setCompoundDrawables(null, null, null, bottomDrawable);
			status = "1";
			currentPage = 1;
			doSearch();
		} else {
			confirmedOrderRb.setCompoundDrawables(null, null, null, null);
		}
	}

	@OnCompoundButtonCheckedChange(R.id.payedOrder)
	public void queryPayedOrder(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			bottomDrawable.setBounds(0, 0, payedWidth, bottomDrawable.getMinimumHeight());
			payedOrderRb.setCompoundDrawables(null, null, null, bottomDrawable);
			status = "2";
			currentPage = 1;
			doSearch();
		} else {
			payedOrderRb.setCompoundDrawables(null, null, null, null);
		}
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		this.finish();
	}

	/**
	 * Because currentPage is no longer 1, doSearch keeps the existing rows and appends the next
	 * page below them.
	 */
	@OnClick(R.id.loadMore)
	public void loadMore(View v) {
		currentPage++;
		doSearch();
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The AV context start has finished: the login dialog is closed, and on error 0 room
			// entry begins with a timeout running.
			if (action.equals("cn.lorlelia.lorlelia.ACTION_START_CONTEXT_COMPLETE")) {
				loginDialog.dismiss();
				int mLoginErrorCode = intent.getIntExtra("av_error_result", 0);
				if (mLoginErrorCode == 0) {
					String roomRoleValue = "patient";
					if (Util.isNetworkAvailable(getApplicationContext())) {
						enterRoomDialog = ProgressDialog.show(OrderListActivity.this, "",
								getResources().getString(R.string.loading_enter_room), true, false);
						// The timeout is posted before the guard below. If the guard fails,
						// enterRoom is not called and the timeout later closes the dialog and
						// shows a network error.
						handler.sendEmptyMessageDelayed(MSG_CREATEROOM_TIMEOUT, MAX_TIMEOUT);
						if (meetingID != 0 && mQavsdkControl != null && mQavsdkControl.getAVContext() != null
								&& mQavsdkControl.getAVContext().getAudioCtrl() != null) {
							mQavsdkControl.getAVContext().getAudioCtrl().startTRAEService();
							mQavsdkControl.enterRoom(meetingID, roomRoleValue);
						}
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.notify_no_network), Toast.LENGTH_SHORT)
								.show();
					}
				} else if (mLoginErrorCode == 1502) {
					// 1502: the AV login rejected the phone number
					Toast.makeText(getApplicationContext(), getString(R.string.av_login_error_wrong_phone),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.av_login_error), Toast.LENGTH_SHORT)
							.show();
				}
			} else if (action.equals("cn.lorlelia.lorlelia.ACTION_CLOSE_CONTEXT_COMPLETE")) {
				// Clears the control's stopping flag once the context has closed.
				mQavsdkControl.setIsInStopContext(false);
			} else if (action.equals("cn.lorlelia.lorlelia.ACTION_ROOM_CREATE_COMPLETE")) {
				// Room entry finished, so the pending timeout is cancelled. On error 0, AvActivity
				// is opened with the stored order fields.
				enterRoomDialog.dismiss();
				handler.removeMessages(MSG_CREATEROOM_TIMEOUT);
				int mLoginErrorCode = intent.getIntExtra("av_error_result", 0);
				if (mLoginErrorCode == 0) {
					OrderListActivity.this.startActivityForResult(
							new Intent(OrderListActivity.this, AvActivity.class)
									.putExtra("relationId", meetingID)
									.putExtra("selfIdentifier", LoginCallBack.userInfo.getGuid())
									.putExtra("doctorGuid", doctorGuid)
									.putExtra("caseGuid", orderGuid), 0);
				}else{
					// On failure the audio service started before enterRoom is stopped again.
					enterRoomDialog.dismiss();
					if (mQavsdkControl != null && mQavsdkControl.getAVContext() != null && mQavsdkControl.getAVContext().getAudioCtrl() != null) {
						mQavsdkControl.getAVContext().getAudioCtrl().stopTRAEService();
					}
				}
			}else if (action.equals("cn.lorlelia.lorlelia.ACTION_CLOSE_ROOM_COMPLETE")) {
				// After a room closes, the first page is reloaded so the order statuses are
				// current.
				currentPage=1;
				doSearch();
			}
		}
	};
	/**
	 * Runs on the thread that created the activity. On timeout it closes the dialog and resets the
	 * control's create and close flags.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CREATEROOM_TIMEOUT:
				enterRoomDialog.dismiss();
				if (mQavsdkControl != null) {
					mQavsdkControl.setCreateRoomStatus(false);
					mQavsdkControl.setCloseRoomStatus(false);
					Toast.makeText(getApplicationContext(), R.string.notify_network_error, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	private void doSearch() {
		// Each call takes a new number, and the callback compares it with searchCount to drop
		// replies to superseded searches.
		final int search = ++searchCount;
		orderListLayout.removeView(footer);
		// On page 1 every child except the last is removed. For example, 11 children gives
		// removeViews(0, 10), and the last child stays as the anchor that rows are inserted
		// before.
		if (currentPage == 1 && orderListLayout.getChildCount() > 1) {
			orderListLayout.removeViews(0, orderListLayout.getChildCount() - 1);
		}

		loadMore.setVisibility(View.GONE);
		orderListLayout.addView(footer);

		// firstIndex carries the page number (1, 2, ...), not a row offset.
		String url = "http://api.healthapp.example/api/order" + "?type=2" + "&guid=" + LoginCallBack.userInfo.getGuid()
				+ "&pageSize=" + pageSize + "&firstIndex=" + currentPage;

		if (this.status != null)
			url += "&status=" + this.status;

		JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.GET, url, new BaseRequestCallBack(this) {
			@SuppressLint("SimpleDateFormat")
			@Override
			protected void processResult(JSONObject jsonObj) {
				// A newer doSearch has started since this request, so this reply is ignored and
				// leaves the list untouched.
				if (search != searchCount) {
					return;
				}
				try {
					// Removes the loading footer, so getChildCount() - 1 below again points just
					// before the anchor child.
					orderListLayout.removeView(footer);

					JSONObject pageData = jsonObj.getJSONObject("data");
					int totalSize = pageData.getInt("totalSize");
					int totalPage = 1;
					// Rounds the page count up: totalSize 25 with pageSize 10 gives 3, and 20
					// gives 2. A totalSize of 0 gives 0, so loadMore stays hidden.
					if (totalSize % pageSize == 0) {
						totalPage = totalSize / pageSize;
					} else {
						totalPage = totalSize / pageSize + 1;
					}

					if (currentPage < totalPage) {
						loadMore.setVisibility(View.VISIBLE);
					} else {
						loadMore.setVisibility(View.GONE);
					}

					JSONArray orderData = pageData.getJSONArray("data");
					for (int i = 0; i < orderData.length(); i++) {
						final JSONObject obj = orderData.getJSONObject(i);
						final OrderInfo order = JsonUtils.json2Java(OrderInfo.class, obj.toString());

						View orderItem = inflater.inflate(R.layout.order_item, null);
						LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						// Rows are spaced 25 px apart, but the first row of each page gets no top
						// margin.
						if (i > 0)
							layoutParam.topMargin = 25;
						orderItem.setLayoutParams(layoutParam);

						TextView doctorName = (TextView) orderItem.findViewById(R.id.doctorName);
						doctorName.setText(order.getDoctorName());

						TextView serviceTitle = (TextView) orderItem.findViewById(R.id.serviceTitle);
						serviceTitle.setText(order.getServiceTitle());

						TextView price = (TextView) orderItem.findViewById(R.id.price);
						price.setText(getResources().getString(R.string.currency_sign) + order.getPrice());

						TextView createTime = (TextView) orderItem.findViewById(R.id.createTime);
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						createTime.setText(format.format(order.getCreateTime()));

						TextView orderTime = (TextView) orderItem.findViewById(R.id.orderTime);
						// The confirmed time is shown when present; otherwise the requested order
						// time is shown.
						if (TextUtils.isEmpty(order.getConfirmedTime()))
							orderTime.setText(order.getOrderTime());
						else
							orderTime.setText(order.getConfirmedTime());

						TextView orderStatus = (TextView) orderItem.findViewById(R.id.orderStatus);

						final ImageView payBtn = (ImageView) orderItem.findViewById(R.id.payBtn);

						final ImageView enterRoomBtn = (ImageView) orderItem.findViewById(R.id.enterRoomBtn);

						String statusStr;
						// Status 1 shows a pay button. Status 2 shows an enter-room button only
						// when the order has a meetingID. Codes 3–5 only set their label, and any
						// other code is shown as canceled.
						switch (order.getStatus()) {
						case 1:
							statusStr = getResources().getString(R.string.order_status_new);
							payBtn.setVisibility(View.VISIBLE);
							payBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(OrderListActivity.this, PayActivity.class);
									Bundle data = new Bundle();
									data.putParcelable("orderInfo", order);
									intent.putExtras(data);
									startActivity(intent);
									// This list is finished after opening PayActivity, so
									// returning from payment does not come back to it.
									OrderListActivity.this.finish();
								}
							});
							break;
						case 2:
							statusStr = getResources().getString(R.string.order_status_confirmed);
							if (order.getMeetingID() != 0) {
								enterRoomBtn.setVisibility(View.VISIBLE);
								enterRoomBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Shows a dialog, stores the order fields, and starts the
										// AV context. The result arrives as
										// ACTION_START_CONTEXT_COMPLETE in the receiver, which
										// dismisses this dialog.
										loginDialog = ProgressDialog.show(OrderListActivity.this, "", getResources()
												.getString(R.string.loading_av_login), true, false);
										meetingID = order.getMeetingID();
										orderGuid = order.getGuid();
										doctorGuid = order.getDoctorGuid();
										mQavsdkControl.startContext(LoginCallBack.userInfo.getGuid(),
												order.getMeetingPwd());
									}
								});
							}
							break;
						case 3:
							statusStr = getResources().getString(R.string.order_status_payed);
							break;
						case 4:
							statusStr = getResources().getString(R.string.order_status_consumed);
							break;
						case 5:
							statusStr = getResources().getString(R.string.order_status_evaluated);
							break;
						default:
							statusStr = getResources().getString(R.string.order_status_canceled);
							break;
						}
						orderStatus.setText(statusStr);

						// Inserting before the last child keeps the anchor child below all rows.
						orderListLayout.addView(orderItem, orderListLayout.getChildCount() - 1);
					}
				} catch (JSONException e) {
					// A parse error only logs; rows already added from this reply stay on screen.
					LogUtils.e("parse order data error", e);
				}
			}
		});
	}

}
