/*
 * Robolectric tests of booking, listing, paying for and paging orders, run against ClinicServer,
 * which the tests seed and inspect directly. The helpers create a patient and orders through the
 * same API the booking screen uses, and open the booking screen from a doctor's page. They also
 * read the order list: a load counts as finished once the load-more view is the list's last child,
 * and the rows are the children before it. Every test logs in first, because patients and orders
 * are stored per user guid. ClinicServer.confirmOrder moves an order into the confirmed tab.
 */
package cn.lorlelia.lorlelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.lorlelia.lorlelia.data.OrderInfo;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.server.ClinicServer;

public class OrderTest extends AppTest {

	static String patient(UserInfo u) throws Exception {
		// Adds one patient for the user and returns the new patient's guid, read from data.guid.
		return call("/api/user/patient/add", "{\"userGuid\":\"" + u.getGuid() + "\",\"realname\":\"张三\",\"phoneNum\":\"13900000000\",\"sex\":1}")
				.getJSONObject("data").getString("guid");
	}

	/** Places n phone orders with doctor d1 on the server, as the booking screen does; returns their guids. */
	static List<String> orders(UserInfo u, int n) throws Exception {
		// All n orders share one patient, doctor d1 and service d1-1, so they differ only in their
		// guids.
		String p = patient(u);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			l.add(call("/api/order", "{\"userGuid\":\"" + u.getGuid() + "\",\"patientGuid\":\"" + p
					+ "\",\"doctorGuid\":\"d1\",\"serviceGuid\":\"d1-1\",\"orderTime\":\"2026-12-20 上午\"}").getJSONObject("data").getString("guid"));
		}
		return l;
	}

	/** The booking screen as the doctor's page opens it with its phone button, patients loaded. */
	static DoctorOrderAddActivity orderScreen() {
		DoctorDetailActivity d = open(DoctorDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DoctorDetailActivity.class).putExtra("doctorGuid", "d1"));
		// The doctor layout becomes visible once the doctor has loaded. The phone button is only
		// clicked after that.
		waitFor(() -> d.findViewById(R.id.doctorLayout).getVisibility() == View.VISIBLE);
		click(d, R.id.phoneOrder);
		DoctorOrderAddActivity a = open(DoctorOrderAddActivity.class, next(d));
		// The booking screen shows a progress dialog while its patients load, and the dialog
		// closing marks them loaded.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static boolean loaded(LinearLayout list) {
		// The load-more view being last is what the tests take as the end of a load.
		return list.getChildAt(list.getChildCount() - 1).getId() == R.id.loadMore;
	}

	static int rows(LinearLayout list) {
		// Counts order rows by leaving out the trailing load-more view, so the count only means
		// something once loaded is true.
		return list.getChildCount() - 1;
	}

	/** Booking: a patient added on the way, a day and time slot picked: the order is stored over https and PayActivity opens with it. */
	@Test
	public void booksOrder() throws Exception {
		UserInfo u = login();
		DoctorOrderAddActivity a = orderScreen();
		// Booking with no patient is refused with a toast before any order is stored.
		click(a, R.id.addOrderButton);
		assertEquals("请先添加就诊人", toast());
		click(a, R.id.addPatient);
		Intent add = next(a);
		UpdatePatientActivity p = open(UpdatePatientActivity.class, add);
		type(p, R.id.patientName, "张三");
		type(p, R.id.patientPhone, "13900000000");
		click(p, R.id.savePatient);
		waitFor(p::isFinishing);
		// Robolectric does not deliver the child's result by itself, so the result
		// UpdatePatientActivity set is handed to the booking screen, which then reloads its
		// patients.
		shadowOf(a).receiveResult(add, shadowOf(p).getResultCode(), null);
		GridLayout g = a.findViewById(R.id.patientListLayout);
		waitFor(() -> g.getChildCount() == 1);
		// After this single nextDay click, the stored date is expected to be today plus two days.
		click(a, R.id.nextDay);
		// Both slots are picked. The stored orderTime joins the date and the slots with spaces.
		// The month is Calendar's zero-based month plus one, and neither the month nor the day is
		// zero-padded.
		tap(a, R.id.dateMorning);
		tap(a, R.id.dateNight);
		type(a, R.id.contentText, "咳嗽");
		click(a, R.id.addOrderButton);
		Intent pay = next(a);
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		OrderInfo o = pay.getParcelableExtra("orderInfo");
		assertEquals("王建国", o.getDoctorName());
		// type=2 with the user's guid lists the stored orders. The first entry of data.data is the
		// only order this user has.
		JSONObject s = call("/api/order?type=2&guid=" + u.getGuid(), null).getJSONObject("data").getJSONArray("data").getJSONObject(0);
		assertEquals(o.getOrderID(), s.getString("orderID"));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 2);
		assertEquals(c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + " 上午 晚上", s.getString("orderTime"));
		assertEquals("咳嗽", s.getString("description"));
		assertEquals("d1-1", s.getString("serviceGuid"));
		// overHttp reports whether a path was requested over plain http, and both patient and
		// order requests must not have been.
		assertFalse(ClinicServer.overHttp("/api/user/patient/") || ClinicServer.overHttp("/api/order"));
	}

	/** OrderListActivity: a tab picked while another still loads lists only its own orders; the receiver goes with the screen. */
	@Test
	public void switchesTabWhileLoading() throws Exception {
		// Of two new orders the first is confirmed, so the confirmed tab should hold exactly one.
		ClinicServer.confirmOrder(orders(login(), 2).get(0), 1234, "pwd");
		ActivityController<OrderListActivity> c = Robolectric.buildActivity(OrderListActivity.class).setup();
		OrderListActivity l = c.get();
		LinearLayout list = l.findViewById(R.id.orderListLayout);
		// The new-order tab is tapped and then, before its load returns, the confirmed tab. Only
		// the last tab's orders may end up in the list.
		tap(l, R.id.newOrder);
		tap(l, R.id.confirmedOrder);
		waitFor(() -> loaded(list));
		assertEquals(1, rows(list));
		assertEquals("已确认", text(list.getChildAt(0), R.id.orderStatus));
		// Destroying the activity must unregister its close-room receiver, so no receiver is left
		// for that action.
		c.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("cn.lorlelia.lorlelia.ACTION_CLOSE_ROOM_COMPLETE")).isEmpty());
	}

	/** Paying (and the order list's pay button): a new order's pay button opens PayActivity; the payment answers unpaid and the app says so. */
	@Test
	public void paysUnpaid() throws Exception {
		orders(login(), 1);
		OrderListActivity l = open(OrderListActivity.class);
		LinearLayout list = l.findViewById(R.id.orderListLayout);
		waitFor(() -> loaded(list));
		View row = list.getChildAt(0);
		assertEquals("待支付", text(row, R.id.orderStatus));
		// performClick returns true only when a click listener ran, so this also checks that the
		// pay button is wired.
		assertTrue(row.findViewById(R.id.payBtn).performClick());
		PayActivity p = open(PayActivity.class, next(l));
		assertTrue(l.isFinishing());
		assertEquals("医生：王建国", text(p, R.id.doctorName));
		assertEquals("服务：电话咨询", text(p, R.id.serviceTitle));
		assertEquals("金额：¥50.0", text(p, R.id.price));
		click(p, R.id.payBtn);
		// The server answers that the order is unpaid, so the screen stays open and shows the
		// toast.
		assertEquals("订单未支付", toast());
		assertFalse(p.isFinishing());
	}

	/** My orders: each tab lists its orders (new, confirmed, paid); a confirmed order's room opens AvActivity; leaving it refreshes the list. */
	@Test
	public void listsOrdersAndEntersRoom() throws Exception {
		List<String> g = orders(login(), 2);
		ClinicServer.confirmOrder(g.get(0), 1234, "pwd");
		OrderListActivity l = open(OrderListActivity.class);
		LinearLayout list = l.findViewById(R.id.orderListLayout);
		waitFor(() -> loaded(list));
		// The list opens on the all tab, which shows both orders.
		assertEquals(2, rows(list));
		tap(l, R.id.newOrder);
		waitFor(() -> loaded(list));
		assertEquals(1, rows(list));
		assertEquals("待支付", text(list.getChildAt(0), R.id.orderStatus));
		tap(l, R.id.payedOrder);
		waitFor(() -> loaded(list));
		assertEquals(0, rows(list));
		tap(l, R.id.confirmedOrder);
		waitFor(() -> loaded(list));
		assertEquals(1, rows(list));
		assertEquals("已确认", text(list.getChildAt(0), R.id.orderStatus));
		assertTrue(list.getChildAt(0).findViewById(R.id.enterRoomBtn).performClick());
		Intent av = next(l);
		assertEquals(AvActivity.class.getName(), av.getComponent().getClassName());
		// relationId is the room number given to confirmOrder, and caseGuid is the confirmed
		// order's guid.
		assertEquals(1234, av.getIntExtra("relationId", 0));
		assertEquals(g.get(0), av.getStringExtra("caseGuid"));
		// The second order is confirmed before leaving the room, so the refresh after leaving
		// shows two rows in the confirmed tab.
		ClinicServer.confirmOrder(g.get(1), 5678, "pwd");
		click(open(AvActivity.class, av), R.id.leaveRoomBtn);
		waitFor(() -> loaded(list) && rows(list) == 2);
	}

	/** OrderListActivity paging: 10 orders fill one page (no load more); an 11th offers load more, which adds the oldest below and hides. */
	@Test
	public void pagesOrders() throws Exception {
		UserInfo u = login();
		// Ten orders, the oldest of them confirmed, fill exactly one page, so load more stays
		// hidden.
		ClinicServer.confirmOrder(orders(u, 10).get(0), 1, "pwd");
		OrderListActivity l = open(OrderListActivity.class);
		LinearLayout list = l.findViewById(R.id.orderListLayout);
		View more = l.findViewById(R.id.loadMore);
		waitFor(() -> loaded(list));
		assertEquals(10, rows(list));
		assertEquals(View.GONE, more.getVisibility());
		// An eleventh order is added. Switching to another tab and back to all loads the first
		// page afresh, now with a next page behind it.
		orders(u, 1);
		tap(l, R.id.newOrder);
		waitFor(() -> loaded(list));
		tap(l, R.id.allOrder);
		waitFor(() -> loaded(list));
		assertEquals(10, rows(list));
		assertEquals(View.VISIBLE, more.getVisibility());
		// Page 2 holds only the oldest order, the confirmed one, appended at index 10. Nothing
		// lies beyond it, so load more hides.
		assertTrue(more.performClick());
		waitFor(() -> loaded(list) && rows(list) == 11);
		assertEquals("已确认", text(list.getChildAt(10), R.id.orderStatus));
		assertEquals(View.GONE, more.getVisibility());
	}

	/** BaseRequestCallBack: a refusal (returnCode != 0) toasts the server's message, a failed request http_error; the progress dialog goes both times. */
	@Test
	public void showsRefusalAndFailure() throws Exception {
		UserInfo u = login();
		String p = patient(u);
		DoctorOrderAddActivity a = orderScreen();
		// The patient is deleted on the server after the screen loaded it, so the booking names a
		// missing patient and the server refuses it with a non-zero returnCode.
		call("/api/user/patient/delete/" + p + "?userGuid=" + u.getGuid(), null);
		click(a, R.id.addOrderButton);
		waitFor(() -> "预约信息不完整".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With the server stopped, the request fails outright instead of being refused. In both
		// cases the progress dialog must close and the screen must stay open.
		ClinicServer.stop();
		click(a, R.id.addOrderButton);
		waitFor(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
	}
}
