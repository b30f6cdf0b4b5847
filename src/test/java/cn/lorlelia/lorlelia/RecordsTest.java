/*
 * Robolectric tests of the records screens: prescriptions, patients, favourites and their paging,
 * and the distance shown for a favourite hospital. Data is seeded through ClinicServer directly or
 * through favor, which posts to the favourites API and asserts returnCode 0. Patient lists are
 * LinearLayouts that end with the add button once loaded. Favourites are a ListView whose footer
 * is the load-more row, so the helpers count and build adapter items without the footer. Results
 * from child screens are handed back by hand with receiveResult, and the parent list reloads after
 * that.
 */
package cn.lorlelia.lorlelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.baidu.location.LocationClient;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.lorlelia.lorlelia.callback.LocationListener;
import cn.lorlelia.lorlelia.data.UserInfo;
import cn.lorlelia.lorlelia.utils.SharedPreferenceUtils;
import cn.lorlelia.server.ClinicServer;

public class RecordsTest extends AppTest {

	/**
	 * The tabs below use type 1 for a doctor and type 2 for a hospital. The check on the raw reply
	 * needs returnCode 0 written in exactly that compact form.
	 */
	static void favor(UserInfo u, int type, String guid) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.healthapp.example/api/favorites/add").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("{\"userGuid\":\"" + u.getGuid() + "\",\"type\":" + type + ",\"guid\":\"" + guid + "\"}").getBytes("UTF-8"));
		assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("\"returnCode\":0"));
	}

	static View view(Activity a, int id) {
		return a.getWindow().getDecorView().findViewById(id);
	}

	/**
	 * The adapter count includes footer views, so they are subtracted: with one footer, 11 entries
	 * mean 10 items.
	 */
	static int items(ListView lv) {
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading a laid-out child, so rows off
	 * screen can still be checked. Position items(lv) is the footer.
	 */
	static View item(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv);
	}

	static boolean patientsLoaded(LinearLayout list) {
		// After a load the add button is the list's last child, so a list whose only child is that
		// button has no patients.
		return list.getChildAt(list.getChildCount() - 1).getId() == R.id.addPatientBtn;
	}

	/** Prescriptions listed with their drugs; a pharmacy one shows its delivery (address only when delivered), a doctor's one the doctor. */
	@Test
	public void showsPrescriptions() throws Exception {
		UserInfo u = login();
		// Pharmacy prescriptions pass null for the doctor. Row 0 below is the prescription issued
		// last, so the list shows the newest first.
		ClinicServer.issuePrescription(u.getGuid(), null, "发热", 1, "退热贴");
		// A drug string can carry name, quantity and instruction separated by colons. The
		// instruction is checked on the detail screen.
		ClinicServer.issuePrescription(u.getGuid(), "d1", "上呼吸道感染", 0, "阿莫西林:2盒:每日三次");
		ClinicServer.issuePrescription(u.getGuid(), null, "咳嗽", 2, "维生素C", "布洛芬");
		PrescriptionListActivity l = open(PrescriptionListActivity.class);
		LinearLayout list = l.findViewById(R.id.prescriptionListLayout);
		waitFor(() -> list.getChildCount() == 3);
		// The list row joins several drug names with the ideographic comma.
		assertEquals("维生素C、布洛芬", text(list.getChildAt(0), R.id.drugName));
		list.getChildAt(0).performClick();
		PrescriptionDetailActivity p = open(PrescriptionDetailActivity.class, next(l));
		LinearLayout drugs = p.findViewById(R.id.drugLayout);
		assertEquals("布洛芬", text(drugs.getChildAt(drugs.getChildCount() - 1), R.id.drugName));
		// getRootView reaches the window's root, so the diagnosis can be found anywhere on the
		// detail screen.
		assertEquals("咳嗽", text(drugs.getRootView(), R.id.diagnose));
		assertEquals("送货上门", text(p.findViewById(R.id.deliveryLayout), R.id.deliveryType));
		assertEquals(View.VISIBLE, p.findViewById(R.id.addressLayout).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.doctorLayout).getVisibility());
		list.getChildAt(1).performClick();
		PrescriptionDetailActivity d = open(PrescriptionDetailActivity.class, next(l));
		// The doctor's details for a doctor's prescription load asynchronously, hence the wait.
		waitFor(() -> "王建国".equals(text(d.findViewById(R.id.doctorLayout), R.id.doctorName)));
		assertEquals("每日三次", text(d.findViewById(R.id.drugLayout), R.id.drugInstruction));
		assertEquals(View.GONE, d.findViewById(R.id.deliveryLayout).getVisibility());
		list.getChildAt(2).performClick();
		PrescriptionDetailActivity s = open(PrescriptionDetailActivity.class, next(l));
		assertEquals("到店自取", text(s.findViewById(R.id.deliveryLayout), R.id.deliveryType));
		assertEquals(View.GONE, s.findViewById(R.id.addressLayout).getVisibility());
	}

	/** Patients: a patient added, edited and deleted (after the confirm popup) over https, the list reloading each time. */
	@Test
	public void managesPatients() throws Exception {
		login();
		PatientListActivity l = open(PatientListActivity.class);
		LinearLayout list = l.findViewById(R.id.patientListLayout);
		waitFor(() -> patientsLoaded(list));
		click(l, R.id.addPatientBtn);
		Intent i = next(l);
		UpdatePatientActivity p = open(UpdatePatientActivity.class, i);
		type(p, R.id.patientName, "张三");
		type(p, R.id.patientPhone, "13900000000");
		p.findViewById(R.id.genderFemale).performClick();
		click(p, R.id.savePatient);
		waitFor(p::isFinishing);
		assertEquals("就诊人已保存", toast());
		// The edit screen's result code is passed back by hand, which makes the list reload.
		shadowOf(l).receiveResult(i, shadowOf(p).getResultCode(), null);
		// Two children mean the new patient's row plus the trailing add button.
		waitFor(() -> patientsLoaded(list) && list.getChildCount() == 2);
		assertEquals("13900000000", text(list.getChildAt(0), R.id.patientPhone));
		list.getChildAt(0).performClick();
		// i is reassigned for each child screen so that receiveResult answers the request that
		// opened it.
		UpdatePatientActivity e = open(UpdatePatientActivity.class, i = next(l));
		assertTrue(((RadioButton) e.findViewById(R.id.genderFemale)).isChecked());
		assertEquals("张三", text(e.findViewById(R.id.topLayout), R.id.patientName));
		type(e, R.id.patientName, "李四");
		click(e, R.id.savePatient);
		waitFor(e::isFinishing);
		shadowOf(l).receiveResult(i, shadowOf(e).getResultCode(), null);
		waitFor(() -> patientsLoaded(list) && list.getChildCount() == 2 && "李四".equals(text(list.getChildAt(0), R.id.patientName)));
		list.getChildAt(0).performClick();
		UpdatePatientActivity d = open(UpdatePatientActivity.class, i = next(l));
		click(d, R.id.deletePatient);
		Application app = RuntimeEnvironment.getApplication();
		// Delete asks first in a popup window, and only its confirm button sends the request.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.confirmBtn).performClick();
		waitFor(d::isFinishing);
		assertEquals("就诊人已删除", toast());
		shadowOf(l).receiveResult(i, shadowOf(d).getResultCode(), null);
		waitFor(() -> patientsLoaded(list) && list.getChildCount() == 1);
		// None of the adding, editing or deleting requests went over plain http.
		assertFalse(ClinicServer.overHttp("/api/user/patient/"));
	}

	/** UpdatePatientActivity: a wrong phone number is refused with a toast and nothing is saved. */
	@Test
	public void refusesWrongPhone() throws Exception {
		login();
		UpdatePatientActivity p = open(UpdatePatientActivity.class);
		type(p, R.id.patientName, "张三");
		// Ten digits, one fewer than the valid number used elsewhere, is refused, and the screen
		// stays open.
		type(p, R.id.patientPhone, "1390000000");
		click(p, R.id.savePatient);
		assertEquals("手机号码格式不正确", toast());
		assertFalse(p.isFinishing());
	}

	/** Favourites: favourite doctors and hospitals in their tabs; a row opens its page; a doctor un-favourited there is gone on return. */
	@Test
	public void showsFavorites() throws Exception {
		UserInfo u = login();
		favor(u, 1, "d1");
		favor(u, 2, "h2");
		FavoritesListActivity f = open(FavoritesListActivity.class);
		ListView lv = f.findViewById(R.id.favoritesListView);
		waitFor(() -> items(lv) == 1);
		assertEquals("王建国", text(item(lv, 0), R.id.favoritesName));
		f.findViewById(R.id.favoritesHospital).performClick();
		// Waiting for both the count and the name avoids reading the doctor list before the
		// hospital list replaces it.
		waitFor(() -> items(lv) == 1 && "北辰中医医院".equals(text(item(lv, 0), R.id.favoritesName)));
		lv.performItemClick(item(lv, 0), 0, 0);
		assertEquals(HospitalDetailActivity.class.getName(), next(f).getComponent().getClassName());
		// Opening a hospital stores its guid in shared preferences under hospitalGuid.
		assertEquals("h2", SharedPreferenceUtils.getParam(f, "hospitalGuid", ""));
		f.findViewById(R.id.favoritesDoctor).performClick();
		waitFor(() -> items(lv) == 1 && "王建国".equals(text(item(lv, 0), R.id.favoritesName)));
		lv.performItemClick(item(lv, 0), 0, 0);
		Intent i = next(f);
		DoctorDetailActivity d = open(DoctorDetailActivity.class, i);
		waitFor(() -> "取消收藏".equals(text(d.findViewById(R.id.doctorLayout), R.id.favoritesText)));
		// The favourite label toggles, so it turns back once the doctor is un-favourited.
		click(d, R.id.favoritesText);
		waitFor(() -> "收藏".equals(text(d.findViewById(R.id.doctorLayout), R.id.favoritesText)));
		d.finish();
		// Once the result reaches the list it reloads, and with no doctors left there is neither
		// an item nor a footer.
		shadowOf(f).receiveResult(i, shadowOf(d).getResultCode(), null);
		waitFor(() -> lv.getFooterViewsCount() == 0 && items(lv) == 0);
	}

	/** FavoritesQueryCallBack paging: 10 doctors fill one page (no load more); 11 offer load more, which adds the 11th and goes; a refresh on return starts at page 1. */
	@Test
	public void pagesFavorites() throws Exception {
		UserInfo u = login();
		// Exactly ten doctors fill one page, so no footer appears.
		for (int i = 1; i <= 10; i++) {
			favor(u, 1, "d" + i);
		}
		FavoritesListActivity f = open(FavoritesListActivity.class);
		ListView lv = f.findViewById(R.id.favoritesListView);
		waitFor(() -> items(lv) == 10);
		assertEquals(0, lv.getFooterViewsCount());
		favor(u, 1, "d11");
		// Switching to hospitals and back reloads doctors from page 1 with eleven on the server,
		// which gives ten rows and a footer.
		f.findViewById(R.id.favoritesHospital).performClick();
		waitFor(() -> lv.getFooterViewsCount() == 0);
		f.findViewById(R.id.favoritesDoctor).performClick();
		waitFor(() -> items(lv) == 10);
		assertEquals(1, lv.getFooterViewsCount());
		// item(lv, 10) is the footer row. Clicking it loads page 2 with the eleventh doctor and
		// removes the footer.
		assertTrue(item(lv, 10).performClick());
		waitFor(() -> items(lv) == 11);
		assertEquals(0, lv.getFooterViewsCount());
		// Each time, returning from a doctor with RESULT_OK refreshes from page 1, so the list
		// drops back to ten items and a footer rather than keeping eleven.
		for (int k = 0; k < 2; k++) {
			lv.performItemClick(item(lv, 0), 0, 0);
			shadowOf(f).receiveResult(next(f), Activity.RESULT_OK, null);
			waitFor(() -> items(lv) == 10);
			assertEquals(1, lv.getFooterViewsCount());
		}
	}

	/** FavoritesListAdapter distances: under 1000 m in metres, from 1000 m in km with one decimal, "未知" without coordinates. */
	@SuppressWarnings("unchecked")
	@Test
	public void showsDistances() throws Exception {
		UserInfo u = login();
		// The server's hospital list is reached by reflection so that coordinates can be set on
		// h1, h2 and h3 before they are favourited.
		Field h = ClinicServer.class.getDeclaredField("hospitals");
		h.setAccessible(true);
		// Each offset is a distance divided by 6371008.8 m, the mean Earth radius, and turned into
		// degrees. This puts h1 999.5 m and h2 1000.5 m due north of the user at 39.9, 116.4. h3
		// gets 0, 0 and is expected to show as unknown.
		double[] lat = { 39.9 + Math.toDegrees(999.5 / 6371008.8), 39.9 + Math.toDegrees(1000.5 / 6371008.8), 0 };
		for (JsonObject o : (List<JsonObject>) h.get(null)) {
			// k is the seeded guid's slot in lat, and hospitals with other guids are left as they
			// are.
			int k = List.of("h1", "h2", "h3").indexOf(o.get("guid").getAsString());
			if (k >= 0) {
				o.addProperty("latitude", lat[k]);
				o.addProperty("longitude", k == 2 ? 0 : 116.4);
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		// Sets the position the location client will report and wires the app's LocationListener
		// to the client, so the user's location is known before distances are computed.
		LocationClient.setPosition(39.9, 116.4, "北京市");
		LocationClient c = new LocationClient(app);
		LocationListener.getInstance().setContext(app);
		LocationListener.getInstance().setClient(c);
		c.registerLocationListener(LocationListener.getInstance());
		c.start();
		favor(u, 2, "h1");
		favor(u, 2, "h2");
		favor(u, 2, "h3");
		FavoritesListActivity f = open(FavoritesListActivity.class);
		f.findViewById(R.id.favoritesHospital).performClick();
		ListView lv = f.findViewById(R.id.favoritesListView);
		waitFor(() -> items(lv) == 3);
		// Rows show the newest favourite first, so h3 is row 0 and h1 is row 2.
		assertEquals("未知", text(item(lv, 0), R.id.distance));
		assertEquals("1.0km", text(item(lv, 1), R.id.distance));
		assertEquals("999m", text(item(lv, 2), R.id.distance));
	}
}
