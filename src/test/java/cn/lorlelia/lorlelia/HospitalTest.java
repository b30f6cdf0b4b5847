/*
 * Checks the hospital and department screens against the server, and holds helpers that DoctorTest
 * also uses. These screens read the chosen hospital and department from shared preferences, so the
 * tests write hospitalGuid and related keys with pref before opening a screen, then read them back
 * to see what a click stored. started() opens the launcher only while its static start lists are
 * empty. The location is reset after every test.
 */
package cn.lorlelia.lorlelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import com.baidu.location.LocationClient;

import cn.lorlelia.lorlelia.data.DepartmentInfo;
import cn.lorlelia.lorlelia.task.TopDepartmentQueryTask;
import cn.lorlelia.lorlelia.utils.SharedPreferenceUtils;

public class HospitalTest extends AppTest {

	@After
	public void homePosition() {
		// hospitalsNearMe moves the position, so it is put back here, keeping distances and the
		// city the same for whatever test runs next.
		LocationClient.setPosition(39.9, 116.4, "北京市");
	}

	/** The app's start lists (top departments), loaded once by the launcher as the app starts. */
	static void started() {
		if (TopDepartmentQueryTask.deptMap.isEmpty() || FirstScreenActivity.networkHospitalList.isEmpty()) {
			// next() waits until the launcher starts its next screen.
			next(open(FirstScreenActivity.class));
		}
	}

	/** Logs in, stores a favourite on the server as another session would, and answers its query path. */
	static String favourite(int type, String guid) throws Exception {
		String user = login().getGuid();
		// The body is JSON built by hand. Type 1 is used with doctor d5 and type 2 with hospital
		// h1; the returned path, passed to call(), answers whether the favourite exists as the
		// boolean "data".
		call("/api/favorites/add", "{\"userGuid\":\"" + user + "\",\"type\":" + type + ",\"guid\":\"" + guid + "\"}");
		return "/api/favorites/exist?type=" + type + "&guid=" + guid + "&userGuid=" + user;
	}

	static Object pref(String key) {
		return SharedPreferenceUtils.getParam(RuntimeEnvironment.getApplication(), key, "");
	}

	static void pref(String key, String value) {
		SharedPreferenceUtils.setParam(RuntimeEnvironment.getApplication(), key, value);
	}

	static String shown(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static View row(AbsListView l, int i) {
		// Asks the adapter for a new view rather than reading an on-screen child, so rows that are
		// not laid out can still be read. On a ListView with footers, getAdapter returns the
		// wrapping adapter, so a footer position also gives the footer view.
		return l.getAdapter().getView(i, null, l);
	}

	static void tap(AbsListView l, int i) {
		// The position doubles as the item id.
		l.performItemClick(row(l, i), i, i);
	}

	static String screen(Activity a) {
		// Gives a short name such as ".HospitalDetailActivity".
		return next(a).getComponent().getShortClassName();
	}

	static String groups(ExpandableListAdapter e) {
		StringBuilder s = new StringBuilder();
		for (int g = 0; g < e.getGroupCount(); g++) {
			// Flattens the adapter into "group:child,child," text, as compared in
			// departmentGroups.
			s.append(((DepartmentInfo) e.getGroup(g)).getDisplayName()).append(":");
			for (int c = 0; c < e.getChildrenCount(g); c++) {
				s.append(((DepartmentInfo) e.getChild(g, c)).getDisplayName()).append(",");
			}
		}
		return s.toString();
	}

	/** Home and HospitalListAdapter: the located city's hospitals nearest first, metres under 1 km else km; a row opens its detail. */
	@Test
	public void hospitalsNearMe() {
		// This position is near 京华医院, so it shows as 278m, while the farther hospitals show in km
		// with one decimal, such as 6.3km.
		LocationClient.setPosition(39.914, 116.42, "北京市");
		MainActivity m = open(MainActivity.class);
		waitFor(() -> "北京市".equals(shown(m, R.id.locationText)));
		click(m, R.id.hospitalEntry);
		HospitalListActivity a = open(HospitalListActivity.class, next(m));
		ListView l = a.findViewById(R.id.hospitalListView);
		// No footer left and three rows means the list has finished loading.
		waitFor(() -> l.getFooterViewsCount() == 0 && l.getCount() == 3);
		assertEquals("京华医院", text(row(l, 0), R.id.hospitalName));
		assertEquals("东城区 278m", text(row(l, 0), R.id.hospitalDistance));
		assertEquals("北辰中医医院", text(row(l, 1), R.id.hospitalName));
		assertEquals("朝阳区 6.3km", text(row(l, 1), R.id.hospitalDistance));
		assertEquals("海淀区 12.9km", text(row(l, 2), R.id.hospitalDistance));
		tap(l, 1);
		assertEquals(".HospitalDetailActivity", screen(a));
		// Tapping row 1 stores h2 before the detail opens, which is how the detail learns which
		// hospital to show.
		assertEquals("h2", pref("hospitalGuid"));
	}

	/** Hospital detail: hospital shown, its departments entry, and the stored favourite shown, then turned off and on on the server. */
	@Test
	public void hospitalDetail() throws Exception {
		String exist = favourite(2, "h1");
		pref("hospitalGuid", "h1");
		HospitalDetailActivity a = open(HospitalDetailActivity.class);
		// Waits for both the hospital layout and the favourite text, since each is filled in by a
		// separate reply.
		waitFor(() -> a.findViewById(R.id.hospitalLayout).getVisibility() == View.VISIBLE && "取消收藏".equals(shown(a, R.id.favoritesText)));
		assertEquals("京华医院", shown(a, R.id.hospitalName));
		assertEquals("东城区", shown(a, R.id.district));
		assertEquals("北京市东城区健康路1号", shown(a, R.id.address));
		click(a, R.id.departmentEntry);
		assertEquals(".DepartmentListActivity", screen(a));
		click(a, R.id.favoritesText);
		waitFor(() -> "收藏".equals(shown(a, R.id.favoritesText)));
		// The server confirms that the favourite was removed.
		assertEquals(false, call(exist, null).getBoolean("data"));
		click(a, R.id.favoritesText);
		waitFor(() -> "取消收藏".equals(shown(a, R.id.favoritesText)));
		assertEquals(true, call(exist, null).getBoolean("data"));
	}

	/** Departments of a hospital: with 内科 expanded, a child of the later group 外科 opens the doctor list for that child. */
	@Test
	public void departmentsOpenDoctorList() {
		started();
		pref("hospitalGuid", "h1");
		DepartmentListActivity a = open(DepartmentListActivity.class);
		ExpandableListView l = a.findViewById(R.id.departmentListView);
		waitFor(() -> l.getExpandableListAdapter().getGroupCount() == 4);
		tap(l, 0);
		// Tapping 0 expands 内科, whose children then take flat positions 1 and 2, so position 3 is
		// the group 外科; once that is expanded, position 5 is its child 骨科.
		tap(l, 3);
		assertEquals("骨科", ((TextView) row(l, 5)).getText().toString());
		tap(l, 5);
		assertEquals(".DoctorListActivity", screen(a));
		// The picked child's guid and name are stored for the doctor list to read.
		assertEquals("104", pref("departmentGuid"));
		assertEquals("骨科", pref("departmentName"));
	}

	/** DepartmentQueryTask: groups are the hospital's top departments sorted by guid, holding only that hospital's departments. */
	@Test
	public void departmentGroups() {
		started();
		pref("hospitalGuid", "h1");
		ExpandableListView l1 = open(DepartmentListActivity.class).findViewById(R.id.departmentListView);
		waitFor(() -> l1.getExpandableListAdapter().getGroupCount() == 4);
		pref("hospitalGuid", "h4");
		ExpandableListView l4 = open(DepartmentListActivity.class).findViewById(R.id.departmentListView);
		waitFor(() -> l4.getExpandableListAdapter().getGroupCount() == 4);
		// Shows h4's groups sorted by guid, each holding only h4's departments, even though h1 was
		// loaded first.
		assertEquals("内科:心血管内科,外科:骨科,五官科:眼科,皮肤科:皮肤科门诊,", groups(l4.getExpandableListAdapter()));
	}

	/** Department picker: the doctor list's department picker shows two panes; a pick stores the department, returns, and the list reloads. */
	@Test
	public void departmentPicker() {
		started();
		pref("hospitalGuid", "h1");
		pref("hospitalName", "京华医院");
		pref("departmentGuid", "101");
		DoctorListActivity d = open(DoctorListActivity.class);
		ListView doctors = d.findViewById(R.id.doctorListView);
		waitFor(() -> doctors.getFooterViewsCount() == 0);
		click(d, R.id.deptLayout);
		IntentForResult i = shadowOf(d).getNextStartedActivityForResult();
		// The department picker is started for a result with request code 1.
		assertEquals(1, i.requestCode);
		DepartmentListActivity2 a = open(DepartmentListActivity2.class, i.intent);
		ListView top = a.findViewById(R.id.topDeptListView), sub = a.findViewById(R.id.subDeptListView);
		waitFor(() -> top.getCount() == 4);
		assertEquals("京华医院", shown(a, R.id.hospitalName));
		assertEquals(6, sub.getCount());
		tap(top, 1);
		// The sub pane lists six departments before any pick and two once top row 1 is chosen.
		assertEquals(2, sub.getCount());
		tap(sub, 1);
		// Picking sub row 1 stores guid 104 and closes the picker.
		assertTrue(a.isFinishing());
		assertEquals("104", pref("departmentGuid"));
		// A cancelled result is still followed by a reload under 骨科, so the list goes by the
		// stored preference, not by the result code.
		shadowOf(d).receiveResult(i.intent, Activity.RESULT_CANCELED, null);
		waitFor(() -> doctors.getFooterViewsCount() == 0);
		assertEquals("骨科", shown(d, R.id.deptName));
		assertEquals(1, doctors.getCount());
		assertEquals("张伟", text(row(doctors, 0), R.id.doctorName));
	}
}
