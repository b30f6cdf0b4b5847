package cn.lorlelia.lorlelia;

import static cn.lorlelia.lorlelia.HospitalTest.favourite;
import static cn.lorlelia.lorlelia.HospitalTest.pref;
import static cn.lorlelia.lorlelia.HospitalTest.row;
import static cn.lorlelia.lorlelia.HospitalTest.screen;
import static cn.lorlelia.lorlelia.HospitalTest.shown;
import static cn.lorlelia.lorlelia.HospitalTest.started;
import static cn.lorlelia.lorlelia.HospitalTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.lorlelia.lorlelia.data.DoctorInfo;
import cn.lorlelia.server.ClinicServer;

public class DoctorTest extends AppTest {

	static Intent intent(Class<?> c, String key, String value) {
		return new Intent(RuntimeEnvironment.getApplication(), c).putExtra(key, value);
	}

	/** Opens a selector dialog and clicks the row with that name. */
	static void pick(Activity a, int id, String name) {
		click(a, id);
		LinearLayout c = ShadowDialog.getLatestDialog().findViewById(R.id.contentLayout);
		for (int i = 0; i < c.getChildCount(); i++) {
			if (name.equals(text(c.getChildAt(i), R.id.displayName))) {
				c.getChildAt(i).performClick();
				return;
			}
		}
		fail(name);
	}

	/** Lays the list out tall enough to show every row, as scrolling to its end does. */
	static void showAll(ListView l) {
		int w = MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), h = MeasureSpec.makeMeasureSpec(100000, MeasureSpec.EXACTLY);
		l.measure(w, h);
		l.layout(0, 0, 480, 100000);
	}

	static Intent opened(Activity a, Class<?> c) {
		Intent i = next(a);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Doctor list: consultable doctors a page of 10 at a time, the next page only when the end shows after a full page; a row opens the doctor. */
	@Test
	public void doctorList() {
		DoctorListActivity a = open(DoctorListActivity.class, intent(DoctorListActivity.class, "consultType", "4"));
		ListView l = a.findViewById(R.id.doctorListView);
		waitFor(() -> l.getFooterViewsCount() == 0);
		assertEquals(10, l.getCount());
		assertEquals("不限科室", shown(a, R.id.deptName));
		showAll(l);
		waitFor(() -> l.getFooterViewsCount() == 0 && l.getCount() == 17);
		showAll(l);
		assertEquals(0, l.getFooterViewsCount());
		tap(l, 16);
		assertEquals("d19", opened(a, DoctorDetailActivity.class).getStringExtra("doctorGuid"));
	}

	/** Famous doctors' grid, the department filter, the orderable and consultable lists of that department, a doctor's detail. */
	@Test
	public void famousDoctors() {
		started();
		FamousDoctorActivity a = open(FamousDoctorActivity.class);
		GridLayout g = a.findViewById(R.id.doctorGridLayout);
		waitFor(() -> g.getChildCount() == 9);
		pick(a, R.id.deptLayout, "内科");
		waitFor(() -> g.getChildCount() == 4);
		assertEquals("内科", shown(a, R.id.deptName));
		assertEquals("李秀兰", text(g.getChildAt(1), R.id.doctorName));
		click(a, R.id.orderableDoctor);
		Intent i = opened(a, DoctorListActivity.class);
		assertEquals("2", i.getStringExtra("consultType"));
		assertEquals("1", i.getStringExtra("departmentType"));
		click(a, R.id.consultableDoctor);
		assertEquals("4", opened(a, DoctorListActivity.class).getStringExtra("consultType"));
		g.getChildAt(1).performClick();
		assertEquals("d2", opened(a, DoctorDetailActivity.class).getStringExtra("doctorGuid"));
	}

	/** FamousDoctorActivity paging: load more while pages remain, none on the last page, none when the total is exactly one page. */
	@Test
	public void famousDoctorPaging() {
		started();
		FamousDoctorActivity a = open(FamousDoctorActivity.class);
		GridLayout g = a.findViewById(R.id.doctorGridLayout);
		View more = a.findViewById(R.id.loadMore);
		waitFor(() -> g.getChildCount() == 9);
		assertEquals(View.VISIBLE, more.getVisibility());
		click(a, R.id.loadMore);
		waitFor(() -> g.getChildCount() == 15);
		assertEquals(View.GONE, more.getVisibility());
		pick(a, R.id.deptLayout, "五官科");
		waitFor(() -> g.getChildCount() == 9);
		assertEquals(View.GONE, more.getVisibility());
	}

	/** Doctor detail: the doctor shown; credentials, ask online, booking only the services it has; the stored favourite off and on with RESULT_OK. */
	@Test
	public void doctorDetail() throws Exception {
		String exist = favourite(1, "d5");
		DoctorDetailActivity a = open(DoctorDetailActivity.class, intent(DoctorDetailActivity.class, "doctorGuid", "d5"));
		waitFor(() -> a.findViewById(R.id.doctorLayout).getVisibility() == View.VISIBLE && "取消收藏".equals(shown(a, R.id.favoritesText)));
		assertEquals("陈明", shown(a, R.id.doctorName));
		assertEquals("北辰中医医院", shown(a, R.id.hospitalName));
		assertEquals("呼吸内科", shown(a, R.id.departmentName));
		click(a, R.id.doctorAuth);
		assertEquals("d5", ((DoctorInfo) opened(a, DoctorAuthInfoActivity.class).getParcelableExtra("doctorInfo")).getGuid());
		click(a, R.id.askOnline);
		assertEquals("d5", ((DoctorInfo) opened(a, AddConsultActivity.class).getParcelableExtra("doctorInfo")).getGuid());
		click(a, R.id.phoneOrder);
		assertEquals("该医生暂未开通此服务", toast());
		click(a, R.id.videoOrder);
		Intent i = opened(a, DoctorOrderAddActivity.class);
		assertEquals(2, i.getIntExtra("type", 0));
		assertEquals(1, i.getParcelableArrayExtra("serviceList").length);
		click(a, R.id.favoritesText);
		waitFor(() -> "收藏".equals(shown(a, R.id.favoritesText)));
		assertFalse(call(exist, null).getBoolean("data"));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		click(a, R.id.favoritesText);
		waitFor(() -> "取消收藏".equals(shown(a, R.id.favoritesText)));
		assertTrue(call(exist, null).getBoolean("data"));
	}

	/** Credentials, and the doctor detail's login check: credentials and the downloaded icon; the hospital name opens that hospital. */
	@Test
	public void credentials() {
		DoctorDetailActivity d = open(DoctorDetailActivity.class, intent(DoctorDetailActivity.class, "doctorGuid", "d5"));
		waitFor(() -> d.findViewById(R.id.doctorLayout).getVisibility() == View.VISIBLE);
		click(d, R.id.askOnline);
		assertEquals("请先登录", toast());
		assertNull(shadowOf(d).getNextStartedActivity());
		click(d, R.id.doctorAuth);
		DoctorAuthInfoActivity a = open(DoctorAuthInfoActivity.class, next(d));
		assertEquals("主任医师", shown(a, R.id.certification));
		assertEquals("医学博士", shown(a, R.id.authEdu));
		assertEquals("呼吸内科常见病、多发病的诊治", shown(a, R.id.authSpeciality));
		assertEquals("发表学术论文多篇", shown(a, R.id.authAchievments));
		ImageView icon = a.findViewById(R.id.doctorIcon);
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.doctor_icon_male);
		click(a, R.id.hospitalName);
		assertEquals(".HospitalDetailActivity", screen(a));
		assertEquals("h2", pref("hospitalGuid"));
		assertEquals("北辰中医医院", pref("hospitalName"));
	}

	/** Network hospital: online doctors first; hospital and department filters apply on search, a search still loading giving way to the next; a row needs a login, then opens an online doctor's case and refuses an offline one. */
	@Test
	public void networkHospital() throws Exception {
		started();
		NetworkHospitalActivity a = open(NetworkHospitalActivity.class);
		ListView l = a.findViewById(R.id.networkDoctorListView);
		waitFor(() -> l.getCount() == 17);
		tap(l, 0);
		assertEquals("请先登录", toast());
		pick(a, R.id.selectHospitalLayout, "北辰中医医院");
		click(a, R.id.searchTextView);
		pick(a, R.id.selectDeptLayout, "内科");
		click(a, R.id.searchTextView);
		waitFor(() -> l.getFooterViewsCount() == 0);
		assertEquals(1, l.getCount());
		assertEquals("陈明", text(row(l, 0), R.id.doctorName));
		login();
		NetworkHospitalActivity b = open(NetworkHospitalActivity.class);
		ListView m = b.findViewById(R.id.networkDoctorListView);
		waitFor(() -> m.getCount() == 17);
		tap(m, 0);
		assertEquals("d1", ((DoctorInfo) opened(b, ConsultCaseActivity.class).getParcelableExtra("doctorInfo")).getGuid());
		tap(m, 5);
		assertEquals("医生不在线", toast());
	}

	/** NetworkHospitalActivity paging: load more under a full first page, back after a failed load, none after the last page. */
	@Test
	public void networkDoctorPaging() throws Exception {
		NetworkHospitalActivity a = open(NetworkHospitalActivity.class);
		ListView l = a.findViewById(R.id.networkDoctorListView);
		waitFor(() -> l.getCount() == 17 && l.getFooterViewsCount() == 1);
		assertEquals("加载更多", ((TextView) row(l, 16)).getText().toString());
		ClinicServer.stop();
		row(l, 16).performClick();
		waitFor(() -> row(l, 16) instanceof TextView);
		ClinicServer.start();
		row(l, 16).performClick();
		waitFor(() -> l.getFooterViewsCount() == 0);
		assertEquals(17, l.getCount());
		assertEquals("韩雪", text(row(l, 16), R.id.doctorName));
	}
}
