/*
 * Robolectric tests of the main screen: which page shows for the tabs and for the showIndex and
 * showPage extras, the home page's city and department links, the about-us web pages, and how
 * broadcast push messages reach whichever screen is open. The static helpers let the tests talk to
 * the app's API directly, find views by text or id and send push intents. Each test opens
 * activities through the base class and then checks the intents those activities started, in the
 * order they were started.
 */
package cn.lorlelia.lorlelia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.lorlelia.lorlelia.utils.SharedPreferenceUtils;

public class MainScreenTest extends AppTest {

	/**
	 * Setting doOutput makes HttpURLConnection send a POST, and reading the input stream completes
	 * the request. The reply is parsed as JSON, and its data field must be a string or getString
	 * throws.
	 */
	static String post(String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.healthapp.example/api/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.getOutputStream().write(json.getBytes("UTF-8"));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("data");
	}

	/**
	 * Only direct children are scanned, and each is cast to TextView, so a child that is not a
	 * TextView throws ClassCastException. When no child matches, the test fails with the missing
	 * text as the message.
	 */
	static View cell(Activity a, int layout, String text) {
		ViewGroup g = a.findViewById(layout);
		for (int i = 0; i < g.getChildCount(); i++) {
			if (text.equals(((TextView) g.getChildAt(i)).getText().toString())) {
				return g.getChildAt(i);
			}
		}
		throw new AssertionError(text);
	}

	/**
	 * Passes the window's decor view to the base class's view-based text, so the id is found
	 * anywhere in the activity.
	 */
	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Sends the action the app listens on for push messages, so its receiver handles the JSON in
	 * the content extra as if the server had sent it.
	 */
	static void push(String json) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").putExtra("content", json));
	}

	/**
	 * Returns View.VISIBLE, INVISIBLE or GONE. If the id is not in the layout, findViewById
	 * returns null and this throws.
	 */
	static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** Main screen: showIndex and showPage pick the page; the tabs switch pages or open their screens. */
	@Test
	public void tabsPickPages() {
		MainActivity m = open(MainActivity.class);
		assertEquals(View.VISIBLE, shown(m, R.id.homeLayout));
		assertEquals(View.GONE, shown(m, R.id.userCenterLayout));
		// The doctor and hospital tabs start other activities instead of swapping pages, so the
		// check is on the next started intent.
		click(m, R.id.famousDoctorTab);
		assertEquals(FamousDoctorActivity.class.getName(), next(m).getComponent().getClassName());
		click(m, R.id.networkHospitalTab);
		assertEquals(NetworkHospitalActivity.class.getName(), next(m).getComponent().getClassName());
		// No login has happened in this test, and the user centre is expected to show its login
		// entry.
		click(m, R.id.userCenterTab);
		assertEquals(View.VISIBLE, shown(m, R.id.userCenterLayout));
		assertEquals(View.VISIBLE, shown(m, R.id.loginEntry));
		click(m, R.id.homeTab);
		assertEquals(View.VISIBLE, shown(m, R.id.homeLayout));
		// showIndex 3 alone opens straight on the user centre. In the next open, a showPage extra
		// holding the home tab's id is added, and it wins over showIndex.
		m = open(MainActivity.class, new Intent(m, MainActivity.class).putExtra("showIndex", 3));
		assertEquals(View.VISIBLE, shown(m, R.id.userCenterLayout));
		m = open(MainActivity.class, new Intent(m, MainActivity.class).putExtra("showIndex", 3).putExtra("showPage", R.id.homeTab));
		assertEquals(View.GONE, shown(m, R.id.userCenterLayout));
	}

	/** The home shows the located city, switches to a hot city, opens a hot department's doctors and the hospitals. */
	@Test
	public void homeLocatesAndLinks() {
		// The main screen is opened with the intent the launcher started, so the start-up data is
		// loaded. The located city arrives asynchronously, hence the wait.
		MainActivity m = open(MainActivity.class, next(open(FirstScreenActivity.class)));
		waitFor(() -> text(m, R.id.locationText).equals("北京市"));
		// Picking a hot city relabels the location and also stores the city under the city
		// preference key.
		cell(m, R.id.hotCityLayout, "上海市").performClick();
		assertEquals("上海市", text(m, R.id.locationText));
		assertEquals("上海市", SharedPreferenceUtils.getParam(m, "city", ""));
		// The department is passed to the doctor list as a string extra, here "2" for the
		// department clicked.
		cell(m, R.id.hotDeptLayout, "外科").performClick();
		Intent i = next(m);
		assertEquals(DoctorListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("2", i.getStringExtra("departmentType"));
		click(m, R.id.hospitalEntry);
		assertEquals(HospitalListActivity.class.getName(), next(m).getComponent().getClassName());
	}

	/** About us shows the version, and each entry loads its page. */
	@Test
	public void aboutUsLoadsPages() {
		MainActivity m = open(MainActivity.class, new Intent().putExtra("showIndex", 3));
		click(m, R.id.aboutusEntry);
		AboutusActivity a = open(AboutusActivity.class, next(m));
		assertEquals("1.0", text(a, R.id.appVersion));
		String base = "https://www.health-app.example/";
		// ids and urls are parallel arrays: entry k must load base plus urls[k]. For example, the
		// contact entry loads base plus the contact anchor of the about-us page.
		int[] ids = { R.id.showIntroduction, R.id.showProtocol, R.id.showContact };
		String[] urls = { "aboutusContent.do#jk-intro", "patientAgreement.do", "aboutusContent.do#jk-swlx" };
		for (int k = 0; k < ids.length; k++) {
			click(a, ids[k]);
			AboutusWebviewActivity w = open(AboutusWebviewActivity.class, next(a));
			assertEquals(base + urls[k], shadowOf((WebView) w.findViewById(R.id.aboutusWebView)).getLastLoadedUrl());
		}
	}

	/** Push messages: a doctor's reply reaches the open consultation, an invitation opens the video consult, other messages go to the front screen. */
	@Test
	public void pushMessagesReachScreens() throws Exception {
		// The consultation is created on the server first, so the detail screen has a guid to
		// load. Its title appearing shows that the load has finished.
		String user = login().getGuid();
		String guid = post("user/consult/send", "{userGuid:'" + user + "',doctorGuid:'d1',title:'头痛',content:'三天'}");
		ConsultDetailActivity d = open(ConsultDetailActivity.class, new Intent().putExtra("consultGuid", guid));
		waitFor(() -> text(d, R.id.consultDetailTitle).equals("头痛"));
		ViewGroup list = d.findViewById(R.id.consultDetailLayout);
		// The child count before the push is kept so that the reply can be checked as exactly one
		// new row at index n.
		int n = list.getChildCount();
		push("{consultGuid:'" + guid + "',content:'多喝水'}");
		waitFor(() -> list.getChildCount() == n + 1);
		assertEquals("多喝水", text(list.getChildAt(n), R.id.consultContent));
		// Earlier started activities are cleared so that next returns the one the invitation push
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		push("{token:'t',apiKey:'k',sessionID:'s',doctorGuid:'d1'}");
		// A push carrying token, apiKey, sessionID and doctorGuid starts TokboxActivity, with the
		// session id passed on as an extra.
		Intent i = next(d);
		assertEquals(TokboxActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("s", i.getStringExtra("sessionID"));
		open(TokboxActivity.class, i);
		// Toasts are reset so that the toast checked is the one from the prescription push, which
		// arrives while TokboxActivity is open.
		ShadowToast.reset();
		push("{prescriptionGuid:'p1'}");
		assertEquals("医生已为您开具处方", toast());
	}
}
